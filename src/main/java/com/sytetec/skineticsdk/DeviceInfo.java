/*
 * Plain data holder for one device's serial number, type, output type and version; the constructor
 * sets nothing.
 */
package com.sytetec.skineticsdk;

import android.content.Context;

/**
 * Device data
 * */
public class DeviceInfo{

    public long serialNumber;
    public SkineticSDK.DEVICE_TYPE deviceType;
    public SkineticSDK.OUTPUT_TYPE outputType;
    String deviceVersion;

    public DeviceInfo(Context context) { }

}
