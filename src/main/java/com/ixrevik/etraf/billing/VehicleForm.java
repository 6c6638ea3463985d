/*
 * Gathers the input for registering a vehicle: a plate number, a plate color index, and nested
 * VehicleInfo and CapacityInfo objects. The color index decides the plate length the form accepts,
 * 7 characters below index 4 and 8 from index 4 up, so setColorIndex should come before
 * setPlateNumber. toBundle stores the color and the two nested bundles. fromBundle rebuilds them
 * and takes the plate number from the nested VehicleInfo rather than from a key of its own.
 */
package com.ixrevik.etraf.billing;

import android.content.Context;
import android.os.Bundle;

import com.ixrevik.etraf.R;

public class VehicleForm {
    private String plateNumber;
    private int colorIndex;

    public VehicleInfo vehicleInfo;
    public CapacityInfo capacityInfo;

    /**
     * The plate starts as a single province character, so isValid stays false until a full plate
     * is set.
     */
    public VehicleForm() {
        plateNumber = "粤";
        colorIndex = 0;
        vehicleInfo = new VehicleInfo();
        capacityInfo = new CapacityInfo();
    }

    public static VehicleForm fromBundle(Bundle bundle) {
        VehicleForm vehicle = new VehicleForm();
        // A missing key falls back to color index 0.
        vehicle.colorIndex = bundle.getInt("co", 0);
        vehicle.vehicleInfo = VehicleInfo.fromBundle(bundle.getBundle("mm"));
        vehicle.capacityInfo = CapacityInfo.fromBundle(bundle.getBundle("sm"));
        // toBundle writes no plate key, so the plate survives a round trip only through
        // vehicleInfo.
        vehicle.plateNumber = vehicle.vehicleInfo.plateNumber;
        return vehicle;
    }

    /**
     * Accepts 0 through 6.
     */
    private static boolean isValidColorIndex(int index)
    {
        return index >= 0 && index < 7;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * colorIndex is used directly as the position in the PlateColors string array.
     */
    public String getColorName(Context context)
    {
        String[] plateColors = context.getResources().getStringArray(R.array.PlateColors);
        return  plateColors[colorIndex];
    }

    /**
     * An out-of-range value returns false and leaves the current index unchanged.
     */
    public boolean setColorIndex(int colorIndex) {
        if (isValidColorIndex(colorIndex)) {
            this.colorIndex = colorIndex;
            return true;
        } else
            return false;
    }

    /**
     * The length is checked against the current color, so with index 2 an 8-character plate is
     * rejected and with index 5 it is accepted. The characters themselves are not checked.
     */
    public boolean setPlateNumber(String plateNumber)
    {
        // 颜色序号小于4时车牌为7位，否则为8位
        if (plateNumber.length() == 7 && colorIndex < 4
                || plateNumber.length() == 8 && colorIndex >= 4)
        {
            this.plateNumber = plateNumber;
            return true;
        }
        else
            return false;
    }
    /**
     * Repeats the setter's checks because the color can change after the plate is set, for example
     * a 7-character plate followed by setColorIndex(5).
     */
    public boolean isValid() {
        return isValidColorIndex(colorIndex)
                && (plateNumber.length() == 7 && colorIndex < 4
                    || plateNumber.length() == 8 && colorIndex >= 4);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("co", colorIndex);
        bundle.putBundle("mm", vehicleInfo.toBundle());
        bundle.putBundle("sm", capacityInfo.toBundle());
        return bundle;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    /**
     * A plate built from the form starts with signType 0, meaning no sign type.
     */
    public PlateInfo toPlateInfo() {
        PlateInfo plate = new PlateInfo();
        plate.plateNumber = plateNumber;
        plate.color = colorIndex;
        plate.signType = 0;
        return plate;
    }
}
