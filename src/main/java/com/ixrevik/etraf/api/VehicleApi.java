package com.ixrevik.etraf.api;

import android.util.ArrayMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixrevik.etraf.billing.VehicleForm;
import com.ixrevik.etraf.billing.VehicleRecord;

/**
 * 车辆相关API封装
 *
 * <p>通过接口完成绑定车辆的增、删、改、查操作：
 * <ul>
 *   <li>{@link #listVehicles(ResponseCallback)} - 查询已绑定的车辆列表</li>
 *   <li>{@link #changeVehicle(VehicleForm, ResponseCallback)} - API 更新车辆信息</li>
 *   <li>{@link #checkVehicle(String, int, ResponseCallback)} - 校验车辆存在性</li>
 *   <li>{@link #bindVehicle(VehicleForm, ResponseCallback)} - API 绑定新车辆</li>
 *   <li>{@link #deleteVehicle(String, int, ResponseCallback)} - 删除车辆</li>
 * </ul>
 * </p>
 *
 * @see com.ixrevik.etraf.billing.VehicleRecord
 * @see com.ixrevik.etraf.billing.VehicleForm
 */
public class VehicleApi {

    /**
     * 查询已绑定的车辆列表
     * @param callback 结果回调
     */
    public static void listVehicles(ResponseCallback<VehicleListResponse> callback) {
        // A fresh VehicleListResponse is created for every call, so its list never carries records
        // over from an earlier request.
        HttpClient.request("/api/v1/vehicle/list",
                new HttpCallback<VehicleListResponse>(callback, new VehicleListResponse()));
    }

    /**
     * 将 {@link com.ixrevik.etraf.billing.VehicleForm} 转换为 API 请求参数 Map
     *
     * <p>字段映射关系：
     * <ul>
     *   <li>vehicle_plate ← plateNumber (大写)</li>
     *   <li>vehicle_color ← colorIndex</li>
     *   <li>invoice_cardno 始终为空字符串</li>
     *   <li>owner ← vehicleInfo.owner</li>
     *   <li>vehicle_flag: {@code isTruck() == true} → "2", 否则 → "1"</li>
     *   <li>vehicle_class ← vehicleInfo.vehicleType (车辆类型名)</li>
     *   <li>vehicle_capacity ← capacityInfo.passengerCount</li>
     *   <li>func_type ← vehicleInfo.usage (使用性质)</li>
     *   <li>engine_code ← vehicleInfo.engineNumber</li>
     *   <li>factory_code ← vehicleInfo.model</li>
     *   <li>vehicle_code ← vehicleInfo.vehicleCode (识别代号)</li>
     *   <li>address ← vehicleInfo.address</li>
     * </ul>
     * </p>
     *
     * @param form 车辆登记表单数据
     * @return API 请求参数 Map
     */
    private static Map<String, String> buildParams(VehicleForm form) {
        // Bind and change both build their fields here, so the two requests always send the same
        // keys. A null plate number throws before any request is made.
        Map<String, String> params = new ArrayMap<String, String>();
        // 车牌号码：大写
        params.put("vehicle_plate", form.getPlateNumber().toUpperCase());
        // 车辆颜色编号
        params.put("vehicle_color", String.valueOf(form.getColorIndex()));
        // invoice_cardno：始终为空
        params.put("invoice_cardno", "");
        // owner → vehicleInfo.owner
        params.put("owner", form.vehicleInfo.owner);
        // vehicle_flag: isTruck() 为真时发 "2"，否则发 "1"
        params.put("vehicle_flag",
                form.vehicleInfo.isTruck() ? "2" : "1");
        // vehicle_class → vehicleInfo.vehicleType (车辆类型名)
        params.put("vehicle_class", form.vehicleInfo.vehicleType);
        // vehicle_capacity → capacityInfo.passengerCount
        params.put("vehicle_capacity", form.capacityInfo.passengerCount);
        // func_type → vehicleInfo.usage (使用性质)
        params.put("func_type", form.vehicleInfo.usage);
        // engine_code → vehicleInfo.engineNumber
        params.put("engine_code", form.vehicleInfo.engineNumber);
        // factory_code → vehicleInfo.model
        params.put("factory_code", form.vehicleInfo.model);
        // vehicle_code → vehicleInfo.vehicleCode (识别代号)
        params.put("vehicle_code", form.vehicleInfo.vehicleCode);
        // address → vehicleInfo.address
        params.put("address", form.vehicleInfo.address);
        return params;
    }

    /**
     * 校验车辆是否存在
     * @param plateNumber 车牌号
     * @param colorIndex  车牌颜色编号
     * @param callback    结果回调
     */
    public static void checkVehicle(String plateNumber, int colorIndex,
                                     ResponseCallback<BaseResponse> callback) {
        // The plate and color are normalised the same way as in buildParams, so this request
        // matches a vehicle sent by bind.
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("vehicle_plate", plateNumber.toUpperCase());
        params.put("vehicle_color", String.valueOf(colorIndex));
        HttpClient.requestWithParams("/api/v1/vehicle/check", params,
                new HttpCallback<BaseResponse>(callback, new BaseResponse()));
    }

    /**
     * 绑定新车辆
     *
     * <p>使用 multipart 方式上传登记信息和两张证件照片
     *（license_pic1、license_pic2）</p>
     * @param form     车辆登记表单数据
     * @param callback 结果回调
     */
    public static void bindVehicle(VehicleForm form,
                                    ResponseCallback<BaseResponse> callback) {
        Map<String, String> params = buildParams(form);
        // The capacity of 2 matches the two picture entries added below.
        Map<String, File> files = new ArrayMap<String, File>(2);
        // Both pictures go to requestWithFiles as File objects, keyed by the form field names the
        // server reads.
        files.put("license_pic1", form.vehicleInfo.photoFile);
        files.put("license_pic2", form.capacityInfo.imageFile);
        HttpClient.requestWithFiles("/api/v1/vehicle/bind", params, files,
                new HttpCallback<BaseResponse>(callback, new BaseResponse()));
    }

    /**
     * 修改车辆信息，参数字段与 bindVehicle 一致
     * @param form     车辆登记表单数据
     * @param callback 结果回调
     */
    public static void changeVehicle(VehicleForm form,
                                      ResponseCallback<BaseResponse> callback) {
        // This request sends params only, so a change never uploads pictures, unlike bindVehicle.
        Map<String, String> params = buildParams(form);
        HttpClient.requestWithParams("/api/v1/vehicle/change", params,
                new HttpCallback<BaseResponse>(callback, new BaseResponse()));
    }

    /**
     * 删除车辆
     * @param plateNumber 车牌号
     * @param colorIndex  车牌颜色编号
     * @param callback    结果回调
     */
    public static void deleteVehicle(String plateNumber, int colorIndex,
                                      ResponseCallback<BaseResponse> callback) {
        // A vehicle is identified by upper-cased plate plus color index, the same pair
        // checkVehicle sends.
        Map<String, String> params = new ArrayMap<String, String>();
        params.put("vehicle_plate", plateNumber.toUpperCase());
        params.put("vehicle_color", String.valueOf(colorIndex));
        HttpClient.requestWithParams("/api/v1/vehicle/delete", params,
                new HttpCallback<BaseResponse>(callback, new BaseResponse()));
    }

    /**
     * 车辆列表响应模型
     *
     * <p>请求成功时从响应体的 "data" 数组解析车辆列表。</p>
     */
    public static class VehicleListResponse extends BaseResponse {
        /** 已绑定的车辆列表 */
        public ArrayList<VehicleRecord> vehicles;

        /**
         * The list starts empty, so callers get an empty list, not null, when the request fails.
         */
        public VehicleListResponse() {
            vehicles = new ArrayList<VehicleRecord>();
        }

        @Override
        public void parseJson(JSONObject json) throws JSONException {
            super.parseJson(json);
            // "data" is read only on success. A successful body without a "data" array throws
            // JSONException from getJSONArray.
            if (isSuccess()) {
                JSONArray arr = json.getJSONArray("data");
                int size = arr.length();
                for (int i = 0; i < size; i++) {
                    // Records are appended in server order, so parsing the same object twice would
                    // duplicate them.
                    vehicles.add(new VehicleRecord(
                            arr.getJSONObject(i)));
                }
            }
        }
    }
}
