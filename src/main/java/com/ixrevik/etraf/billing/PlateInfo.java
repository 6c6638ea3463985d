/*
 * Holds a plate number, a color code and a sign type, and passes them through a Bundle with
 * matching short keys. The sign-type checks treat 0 as no sign type and compare against 1, 2 and 3
 * for three named signing channels.
 */
package com.ixrevik.etraf.billing;

import android.os.Bundle;

public class PlateInfo {
    public String plateNumber;
    public int color;
    public int signType;

    public PlateInfo() {
    }

    /**
     * Missing keys leave color and signType at 0, which hasSignType reads as no sign type.
     */
    public static PlateInfo fromBundle(Bundle bundle) {
        PlateInfo plate = new PlateInfo();
        plate.plateNumber = bundle.getString("nu");
        plate.color = bundle.getInt("co");
        plate.signType = bundle.getInt("si");
        return plate;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("nu", plateNumber);
        bundle.putInt("co", color);
        bundle.putInt("si", signType);
        return bundle;
    }

    public boolean hasSignType()
    {
        return signType != 0;
    }

    public boolean isWeixinSigned()
    {
        return signType == 1;
    }

    public boolean isAlipaySigned()
    {
        return signType == 2;
    }

    public boolean isCmbSigned()
    {
        return signType == 3;
    }
}
