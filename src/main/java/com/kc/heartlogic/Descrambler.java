package com.kc.heartlogic;

public class Descrambler {

    /**
     * Strips spaces and colons from id. The result must have at least 12 hex digits, or parsing or
     * charAt throws.
     */
    public static int getKey(String id, int sampleIndex){
        String s = id.trim().replace(" ", "").replace(":", "");
        // The key repeats every 12 samples. For example, sampleIndex 14 uses digit 2 and shifts by
        // 8, so the key is at most 0xF00. Other positions give at most 0xF0.
        int mapIdx = sampleIndex % 12;
        int decVal =  Integer.parseInt(String.valueOf(s.charAt(mapIdx)),16);
        int res = 0;

        switch (mapIdx) {
            case 0: case 1: case 3:  case 4 :
            case 6: case 7: case 9: case 10: case 11:
                res = decVal << 4;
                break;
            case 2: case 5: case 8:
                res = decVal << 8;
                break;
        }

        return res;
    }

}
