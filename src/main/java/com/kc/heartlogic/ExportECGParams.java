package com.kc.heartlogic;

import java.util.ArrayList;

/**
 * What ExportECG draws: one trace of millivolt samples per entry, each on pages of its own.
 */
public class ExportECGParams {
    public ArrayList<Float[]> ecgList;

    public ExportECGParams(ArrayList<Float[]> ecgList) {
        this.ecgList = ecgList;
    }
}
