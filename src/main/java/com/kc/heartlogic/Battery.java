/*
 * Converts a battery reading in millivolts into a display percentage and clamps readings to the
 * coin-cell range. It uses one step table for a rechargeable pack and another for a coin cell,
 * selected by the voltage itself.
 */
package com.kc.heartlogic;

public abstract class Battery {

    public static final int RechargeablBatterMaxVoltage = 3720;
    public static final int CoinCellMaxVoltage = 3000;
    public static final int CoinCellMinVoltage = 2600;

    /**
     * Readings above 3720 and readings from 3000 to 3250 all return 100. For example, 3600 falls
     * in the rechargeable table and returns 50, and 2870 falls in the coin-cell table and returns
     * 70.
     */
    public static int batteryValue(int batteryLevelMv) {
        if (batteryLevelMv > 3250) {
            // Rechargeable steps work on strict thresholds: above 3640 gives 75, above 3570 gives
            // 50, above 3420 gives 25, and anything down to 3251 gives 1.
            if (batteryLevelMv <= RechargeablBatterMaxVoltage) {
                // 2s recharge battery
                if (batteryLevelMv > 3640)
                    return 75;
                else if (batteryLevelMv > 3570)
                    return 50;
                else if (batteryLevelMv > 3420)
                    return 25;
                else if (batteryLevelMv >= 0)
                    return 1;
                else
                    return -1;
            }
        } else if (batteryLevelMv < CoinCellMaxVoltage) {
            // Coin-cell steps of 50 mV work on inclusive thresholds, so exactly 2950 gives 90.
            // Readings at or below 2600 give 0.
            if (batteryLevelMv >= 2950)
                return 90;
            else if (batteryLevelMv >= 2900)
                return 80;
            else if (batteryLevelMv >= 2850)
                return 70;
            else if (batteryLevelMv >= 2800)
                return 60;
            else if (batteryLevelMv >=2750)
                return 50;
            else if (batteryLevelMv >=2700)
                return 40;
            else if (batteryLevelMv >= 2650)
                return 20;
            else if (batteryLevelMv > CoinCellMinVoltage)
                return 10;
            else
                return 0;
        }
        // max battery
        return 100;
    }


    /**
     * Clamps the reading to the range 2600 to 3000; for example, 3500 becomes 3000, 2500 becomes
     * 2600, and 2800 is returned unchanged.
     */
    public static int checkBatteryIsInValidRange(int batteryLevelMv){
        if (batteryLevelMv > CoinCellMaxVoltage)
            batteryLevelMv = CoinCellMaxVoltage;
        else if (batteryLevelMv < CoinCellMinVoltage)
            batteryLevelMv = CoinCellMinVoltage;

        return batteryLevelMv;
    }

}
