package com.ixroria.wirelessbackupcam;

import android.os.Build;

public class Utilites {
    /**
     * True on the in-car units that WBCService knows by their model name.
     */
    public static boolean isOverDryve() {
        // An exact, case-sensitive match on the model name; another unit must be added here by
        // name.
        switch (Build.MODEL) {
            case "OD7RV":
            case "OD7Pro":
            case "OD8Pro":
            case "OD7":
            case "OD7CLE":
            case "OD7c":
                return true;
            default:
                return false;
        }
    }
}
