/*
 * Holds a vehicle's registration details as strings, moves them through a Bundle with short keys,
 * and reports the first missing field as a message for the user. photoFile is not part of the
 * bundle. isTruck classifies the vehicle by characters in its type text.
 */
package com.ixrevik.etraf.billing;

import android.os.Bundle;

import java.io.File;

public class VehicleInfo {
    public String plateNumber;
    public String vehicleType;
    public String owner;
    public String address;
    public String usage;
    public String model;
    public String vehicleCode;
    public String engineNumber;

    public File photoFile;

    public VehicleInfo()
    {
    }

    public static VehicleInfo fromBundle(Bundle bundle)
    {
        VehicleInfo info = new VehicleInfo();
        info.readBundle(bundle);
        return info;
    }

    /**
     * Only null and the empty string count as blank; a string of spaces passes.
     */
    private static boolean isBlank(String string)
    {
        return string == null || string.length() == 0;
    }

    /**
     * The keys must match those written by toBundle, and any missing key becomes null.
     */
    private void readBundle(Bundle bundle)
    {
        this.plateNumber = bundle.getString("no");
        this.vehicleType = bundle.getString("vt");
        this.owner = bundle.getString("ow");
        this.address = bundle.getString("ad");
        this.usage = bundle.getString("uc");
        this.model = bundle.getString("mo");
        this.vehicleCode = bundle.getString("vi");
        this.engineNumber = bundle.getString("en");
    }

    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        bundle.putString("no", plateNumber);
        bundle.putString("vt", vehicleType);
        bundle.putString("ow", owner);
        bundle.putString("ad", address);
        bundle.putString("uc", usage);
        bundle.putString("mo", model);
        bundle.putString("vi", vehicleCode);
        bundle.putString("en", engineNumber);
        return bundle;
    }

    /**
     * Checks the fields in a fixed order and returns the message for the first blank one, or null
     * when all eight are filled. A form missing both owner and model reports only owner.
     */
    public String getValidationError()
    {
        if (isBlank(plateNumber))
            return "号牌号码 不能为空";
        else if (isBlank(vehicleType))
            return "车辆类型 不能为空";
        else if (isBlank(owner))
            return "所有人 不能为空";
        else if (isBlank(address))
            return "住址 不能为空";
        else if (isBlank(usage))
            return "使用性质 不能为空";
        else if (isBlank(model))
            return "品牌型号 不能为空";
        else if (isBlank(vehicleCode))
            return "车辆识别代号 不能为空";
        else if (isBlank(engineNumber))
            return "发动机号码 不能为空";

        return null;
    }

    /**
     * True when the type text contains either 货 or 重; a null type counts as not a truck.
     */
    public boolean isTruck()
    {
        return vehicleType != null && (vehicleType.contains("货")|| vehicleType.contains("重"));
    }
}
