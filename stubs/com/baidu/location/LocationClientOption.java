// Stand-in for the Baidu location SDK's client options. The stand-in reports plain GPS fixes, so
// only the scan span counts; the other options shape what it does not report.
package com.baidu.location;

public final class LocationClientOption {
    int scanSpan;

    /**
     * The time between fixes, in milliseconds.
     */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coordinateType) {
    }

    /**
     * Ignored, so no fix carries an address, where the SDK adds one to each fix.
     */
    public void setIsNeedAddress(boolean need) {
    }

    public void setOpenGps(boolean open) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIsNeedLocationDescribe(boolean need) {
    }

    public void setIsNeedLocationPoiList(boolean need) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }

    public enum LocationMode {
        Hight_Accuracy, Device_Sensors
    }
}
