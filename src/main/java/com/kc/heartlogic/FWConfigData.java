package com.kc.heartlogic;

public class FWConfigData {
    public boolean LEDBlinking        ; //data[2], D0
    public boolean Scrambling           ; //data[3].MSB, D7
    public boolean IncrementalSamples;    //data[3].MSB, D6
    public boolean LeadDetectionAD;    //data[3].MSB, D5
    public boolean EnableAnalogeDevice ; // data[3].MSB, D4
    public boolean RealTimeTag ;          //data[3].MSB, D3
    public boolean StorageMode    ;  //data[3].MSB, D2
    public boolean Interleaving           ;//data[3].MSB, D1
    public boolean FWEcgPocket         ;//data[3].MSB, D0

    /**
     * Reads flags from bytes 2 and 3. Returns null when the array is null or shorter than 4 bytes.
     * Bytes 0 and 1 are not read.
     */
    public static FWConfigData extractConfig(byte[] configData){

        // bytes up to index 3 are read below
        if (configData == null || configData.length < 4)
            return null;


        FWConfigData d = new FWConfigData();

        // Only bit D0 of byte 2 is used; the other bits are ignored.
        d.LEDBlinking           = ((configData[2] & 0b00000001) == 0b00000001);                //data[2], D0
        d.Scrambling           = ((configData[3] & 0b10000000) == 0b10000000);                //data[3].MSB, D7
        d.IncrementalSamples  = ((configData[3] & 0b01000000) == 0b01000000);                 //data[3].MSB, D6
        d.LeadDetectionAD      = ((configData[3] & 0b00100000) == 0b00100000);                //data[3].MSB, D5
        d.EnableAnalogeDevice   = ((configData[3] & 0b00010000) == 0b00010000);                //data[3].MSB, D4
        d.RealTimeTag        = ((configData[3] & 0b00001000) == 0b00001000);                  //data[3].MSB, D3
        d.StorageMode           = ((configData[3] & 0b00000100) == 0b00000100);              //data[3].MSB, D2
        d.Interleaving          = ((configData[3] & 0b00000010) == 0b00000010);             //data[3].MSB, D1
        // This flag is inverted compared with the others: FWEcgPocket is true when D0 of byte 3 is
        // clear.
        d.FWEcgPocket   = ((configData[3] & 0b00000001) == 0b00000000);                   //data[3].MSB, D0

        return d;
    }
}
