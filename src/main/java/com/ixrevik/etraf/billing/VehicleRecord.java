/*
 * Wraps one vehicle entry from the server's plate-list response and converts it into the app's
 * form and plate models. The constructor parses every field at once and turns any JSON format
 * problem into an IllegalStateException, so a constructed record has all eleven fields set.
 * toVehicleForm and toPlateInfo copy those fields across under the other classes' field names.
 */
package com.ixrevik.etraf.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleRecord {
    private String plate;
    private int color;
    private int capacity;
    private int signType;
    private String vehicleClass;
    private String owner;
    private String address;
    private String funcType;
    private String factoryCode;
    private String vehicleCode;
    private String engineCode;

    /**
     * Callers get an unchecked exception instead of a half-filled record when a key is missing or
     * has the wrong type.
     */
    public VehicleRecord(JSONObject vInfo) {
            try {
                parseFields(vInfo);
            } catch (JSONException e) {
                throw new IllegalStateException("服务器查询车牌列表返回的消息格式发生了改变");
            }
    }

    /**
     * getString and getInt throw on a missing key, which is what makes the constructor fail as a
     * whole.
     */
    private void parseFields(JSONObject vInfo) throws JSONException
    {
        this.plate = vInfo.getString("vehicle_plate");
        this.color = vInfo.getInt("vehicle_color");
        this.signType = vInfo.getInt("sign_type");
        this.capacity = vInfo.getInt("vehicle_capacity");
        this.vehicleClass = vInfo.getString("vehicle_class");
        this.owner = vInfo.getString("owner");
        this.address = vInfo.getString("address");
        this.funcType = vInfo.getString("func_type");
        this.factoryCode = vInfo.getString("factory_code");
        this.vehicleCode = vInfo.getString("vehicle_code");
        this.engineCode = vInfo.getString("engine_code");
    }

    public String getPlate() {
        return plate;
    }

    public int getColor() {
        return color;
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

    /**
     * Changes only this record; PlateInfo objects made earlier keep their own copy of the value.
     */
    public void clearSignType()
    {
        signType = 0;
    }

    /**
     * setColorIndex ignores colors outside 0 to 6, which leaves index 0. The plate goes only into
     * vehicleInfo, and the form's own plateNumber stays "粤", so isValid fails until setPlateNumber
     * is called.
     */
    public VehicleForm toVehicleForm() {
        VehicleForm form = new VehicleForm();
        form.setColorIndex(getColor());
        // A capacity of 5 becomes "5", which passes CapacityInfo.validate, while 0 becomes "0",
        // which fails it.
        form.capacityInfo.passengerCount = String.valueOf(capacity);
        form.vehicleInfo.plateNumber = plate;
        form.vehicleInfo.vehicleType = vehicleClass;
        form.vehicleInfo.owner = owner;
        form.vehicleInfo.address = address;
        form.vehicleInfo.usage = funcType;
        form.vehicleInfo.model = factoryCode;
        form.vehicleInfo.vehicleCode = vehicleCode;
        form.vehicleInfo.engineNumber = engineCode;
        return form;
    }

    /**
     * Unlike VehicleForm.toPlateInfo, this keeps the server's sign type.
     */
    public PlateInfo toPlateInfo() {
        PlateInfo plate = new PlateInfo();
        plate.plateNumber = this.plate;
        plate.color = this.color;
        plate.signType = this.signType;
        return plate;
    }
}
