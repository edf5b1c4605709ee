package com.sytetec.skineticsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/*! @class SkineticSDK
 * @brief Skinetic SDK main class.
 *
 * This class contains all the API related to the Skinetic SDK.
 * It does the link between the JNI and the java.
 */
public class SkineticSDK {
    static {
        // Loads the native library once, when the class is loaded. Every native method below
        // throws UnsatisfiedLinkError if this has not run.
        System.loadLibrary("SkineticSDK");
        // The list is created here, before its declaration further down. That declaration has no
        // initializer, so it does not reset the list. It holds every open instance so the static
        // callbacks can find the one that owns a native handle.
        instances = new ArrayList();
    }

    /*! @enum OUTPUT_TYPE
     * @brief An enumeration containing the different type of outputs that the SDK may scan for.
     *
     * This enumeration is useful when trying to scan for the different type of device.
     */
    public enum OUTPUT_TYPE {
        /*! @brief Scan on any supported output.*/
        E_AUTODETECT(0),
        /*! @brief Enable the usage of bluetooth.*/
        E_BLUETOOTH(1),
        /*! @brief Enable the usage of usb.*/
        E_USB(2),
        /*! @brief Enable the usage of wifi.*/
        E_WIFI(3);
        private int value;

        OUTPUT_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unrecognized value maps to E_AUTODETECT instead of throwing.
         */
        public static OUTPUT_TYPE get(int value) {
            for (OUTPUT_TYPE v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            return E_AUTODETECT;
        }
    }

    public enum DEVICE_TYPE {
        /*! @brief Unknown device*/
        E_UNKNOWN(-1),
        /*! @brief Skinetic vest device*/
        E_VEST(0x01100101);
        private int value;

        DEVICE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value other than the vest's code, including -1, yields E_UNKNOWN.
         */
        public static DEVICE_TYPE get(int value) {
            for (DEVICE_TYPE v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            return E_UNKNOWN;
        }
    }

    /*! @enum ERROR
     * @brief An enumeration containing all the error codes returned by the native layer.
     *
     * This enumeration is useful when trying to interprete a value returned by the native layer.
     */
    public enum ERROR {
        /*! @brief No error occured.*/
        E_NO_ERROR(0),
        /*! @brief Other error.*/
        E_OTHER(-1),
        /*! @brief A parameter provided to the function is not valid.*/
        E_INVALID_PARAM(-2),
        /*! @brief No device connected.*/
        E_NOT_CONNECTED(-3),
        /*! @brief Output provided is not supported on this platform.*/
        E_OUTPUT_NOT_SUPPORTED(-4),
        /*! @brief Json provided is not valid.*/
        E_INVALID_JSON(-5),
        /*! @brief Device not reachable.*/
        E_DEVICE_NOT_REACHABLE(-6),
        /*! @brief A priority command is waiting to be processed.*/
        E_PENDING_COMMAND(-7),
        /*! @brief No available slot on the board.*/
        E_NO_MORE_SLOT(-8),
        /*! @brief This Skinetic instance have not been created.*/
        E_NO_INSTANCE(-9),
        /*! @brief the message received is not valid.*/
        E_INVALID_MESSAGE(-10),
        /*! @brief Cannot execute process, as it is already running.*/
        E_ALREADY_RUNNING(-11),
        /*! @brief Cannot connect if already connected.*/
        E_DEVICE_ALREADY_CONNECTED(-12),
        /*! @brief Initialization was interrupted.*/
        E_INITIALIZATION_INTERRUPTED(-13),
        /*! @brief Play command was ignored.*/
        E_PLAY_IGNORED(-14),
        /*! @brief Error in the jni layer.*/
        E_JNI_ERROR(-50),
        /*! @brief Permission denied when using USB.*/
        E_USB_PERMISSION_DENIED(-51);
        private int value;

        ERROR(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /*! @brief Convert Error to a human readable String.
         \return A string corresponding to the error.
         */
        String getMessage() {
            // Every declared constant has a case. The default throws only if a constant is added
            // without a matching message here.
            switch (this) {
                case E_NO_ERROR:
                    return "No error";
                case E_OTHER:
                    return "Other";
                case E_INVALID_PARAM:
                    return "Invalid parameter";
                case E_NOT_CONNECTED:
                    return "No device connected";
                case E_OUTPUT_NOT_SUPPORTED:
                    return "Output is not supported on this platform";
                case E_INVALID_JSON:
                    return "Invalid Json";
                case E_DEVICE_NOT_REACHABLE:
                    return "Device not reachable";
                case E_PENDING_COMMAND:
                    return "A priority command is waiting to be processed";
                case E_NO_MORE_SLOT:
                    return "No available slot on the board";
                case E_NO_INSTANCE:
                    return "No Skinetic instance created";
                case E_JNI_ERROR:
                    return "Error in JNI layer";
                case E_INVALID_MESSAGE:
                    return "Received an invalid message";
                case E_ALREADY_RUNNING:
                    return "Process is already running";
                case E_DEVICE_ALREADY_CONNECTED:
                    return "A device is already connected";
                case E_INITIALIZATION_INTERRUPTED:
                    return "Initialization was interrupted";
                case E_PLAY_IGNORED:
                    return "Play command was ignored";
                case E_USB_PERMISSION_DENIED:
                    return "Permission to use USB denied";
                default:
                    throw new RuntimeException("Error code " + value + " unknown.");
            }
        }

        /**
         * Unlike the other enum lookups, an unrecognized code throws a RuntimeException instead of
         * falling back. A native code missing from this enum therefore surfaces as an exception at
         * the caller.
         */
        public static ERROR get(int value) {
            for (ERROR v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            throw new RuntimeException("Error code " + value + " unknown.");
        }
    }

    /*! @enum CONNECTION_STATE
     * @brief An enumeration of the connection states.
     *
     * This enumeration is useful when trying to interprete a returned value by
     * the connectionStatus() function.
     */
    public enum CONNECTION_STATE {
        E_RECONNECTING(3),
        E_DISCONNECTING(2),
        E_CONNECTING(1),
        E_CONNECTED(0),
        E_DISCONNECTED(-1);
        private int value;

        CONNECTION_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any unrecognized native value is reported as E_DISCONNECTED.
         */
        public static CONNECTION_STATE get(int value) {
            for (CONNECTION_STATE v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            return E_DISCONNECTED;
        }
    }

    /*! @enum EFFECT_STATE
     * @brief An enumeration containing the different states an effect can be in.
     *
     * This enumeration is useful when trying to interprete a returned value by the effectState() function.
     */
    public enum EFFECT_STATE {
        /*! @brief This effect is actively playing.*/
        E_PLAY(2),
        /*! @brief This effect is not playing, but has not ended.*/
        E_MUTE(1),
        /*! @brief This effect has been initialized but not yet played.*/
        E_INITIALIZED(0),
        /*! @brief This effect is not playing and has ended.*/
        E_STOP(-1);
        private int value;

        EFFECT_STATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any unrecognized native value is reported as E_STOP, so the effect is treated as ended.
         */
        public static EFFECT_STATE get(int value) {
            for (EFFECT_STATE v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            return E_STOP;
        }
    }

    /**
     * This method is static, so it works without an instance or a native handle.
     */
    public static String serialNumberToString(long serialNumber) {
        return serialNumberToStringNative(serialNumber);
    }

    /*! @brief Constructor of the SkineticSDK class.
     *  @param context The android context given to the messengers.
     *  @param activity The android activity given to the messengers.
     *   \sa close()
     */
    public SkineticSDK(@NonNull Context context, @NonNull Activity activity) {
        // The native instance is created first so its handle exists before it is copied into the
        // Experimental API.
        _handle = createSDKInstance();
        _context = context;
        _activity = activity;
        _experimental = new Experimental();
        // Experimental keeps its own copy of the handle, set here and reset by close().
        _experimental._handle = _handle;

        bluetoothMessenger = new BluetoothMessenger(context, activity);
        hidMessenger = new HIDMessenger(context, activity);
        comWifi = new ComWifi(context, activity);
        // Registering makes this instance reachable from the static native callbacks. Until then,
        // they skip it.
        instances.add(this);
        System.out.println("Constructor Called");
    }

    /*! @brief Releases the native instance of the SkineticSDK class.
     */
    public void close() {
        // The instance is removed first so the static callbacks stop dispatching to it before its
        // handle is freed.
        instances.remove(this);
        // The zero check and reset make a second close() a no-op instead of a second free of the
        // same handle. After close, every other method passes a handle of 0 to the native layer.
        if (_handle != 0) {
            freeSDKInstance(_handle);
            _handle = 0;
            _experimental._handle = 0;
        }
    }

    private long _handle = 0;
    private Context _context;
    private Activity _activity;
    private Experimental _experimental;

    public BluetoothMessenger bluetoothMessenger;
    public HIDMessenger hidMessenger;
    public ComWifi comWifi;

    /*! \cond jni_callback */
    private static List<SkineticSDK> instances;
    /**
     * These procedures and loops are reached only through the static callbacks at the end of the
     * class, which look up the instance by its handle.
     */
    private native void scanningProcedure(long handle, int outputType);
    private native void connectionProcedure(long handle, long serialNumber);
    private native void sequencingLoop(long handle);
    private native void listeningLoop(long handle);
    private static native int setLogCallbackNative(long callback);
    private native String getSDKVersion(long handle);
    private native String getDeviceVersion(long handle);
    private native long getDeviceSerialNumber(long handle);
    private native String getDeviceSerialNumberAsString(long handle);
    private native int getDeviceType(long handle);
    private static native String serialNumberToStringNative(long serialNumber);

    private static native long createSDKInstance();

    private static native void freeSDKInstance(long handle);
    /*! \endcond */

    /*! @brief Start a scan of devices on the given output.
     *
     * \param outputType the output on which to scan.
     * \return an error code.
     */
    private native int scanDevices(long handle, int outputType);
    /**
     * outputType must not be null, because getValue() is called on it. Only its integer value
     * crosses to the native layer.
     */
    public int scanDevices(OUTPUT_TYPE outputType) {
        return scanDevices(_handle, outputType.getValue());
    }

    /*! @brief Scanning status call associated to the scanDevices() function
     * \return the scanning status.
     */
    private native int scanStatus(long handle);
    public int scanStatus() {
        return scanStatus(_handle);
    }

    private native int getNumberOfScannedDevices(long handle);

    /*! @brief Retrieve the list of all devices found by the last scan.
     *  \return The list of scanned devices, empty if the native layer reported an error.
     *   \sa scanDevices()
    */
    private native int getScannedDevices(long handle, Object[] devices);
    public ArrayList<DeviceInfo> getScannedDevices() {
        ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();

        // One empty DeviceInfo is allocated per scanned device, and the native call then fills
        // them in place. The count is re-read from the native layer on each iteration.
        for (int i = 0; i < getNumberOfScannedDevices(_handle); i++) {
            deviceList.add(new DeviceInfo(_context));
        }

        // toArray() builds a new array, but it holds the same DeviceInfo references, so native
        // writes land on the objects in deviceList. A negative return empties the list, so an
        // error reaches the caller as an empty result rather than as unfilled entries.
        if (getScannedDevices(_handle, deviceList.toArray()) < 0) {
            deviceList.clear();
        }
        return deviceList;
    }

    private native int connect(long handle, int outputType, long serialNumber);
    public int connect(OUTPUT_TYPE outputType, long serialNumber) {
        return connect(_handle, outputType.getValue(), serialNumber);
    }

    /*! @brief Disconnects the currently connected device, if there is one.
     *
     * \return an error code.
     * \sa connect()
     */
    private native int disconnect(long handle);
    public int disconnect() {
        return disconnect(_handle);
    }

    /*! @brief Retrieve the connection status of the SDK.
     *
     *  \return An enumeration of the current connected state of a device
     *  \sa CONNECTION_STATE
     */
    private native int connectionStatus(long handle);
    public CONNECTION_STATE connectionStatus() {
        return CONNECTION_STATE.get(connectionStatus(_handle));
    }

    private native int setConnectionCallback(long handle, long callback, long userData);

    /*! @brief Set the native function called on change of state of the connection.
    * \param callback Pointer to the native callback.
    * \param userData Pointer given back to the callback.
    * \sa connectionStatus()
    */
    public int setConnectionCallback(long callback, long userData) {
        // Logs the raw callback pointer at error level, under tag SKINETICSDK, on every call.
        Log.e("SKINETICSDK", String.valueOf(callback));
        return setConnectionCallback(_handle, callback, userData);
    }

    /*! @brief Set the native function receiving the SDK logs.
    * \param callback Pointer to the native callback.
    */
    public static int setLogCallback(long callback) { return setLogCallbackNative(callback);}

    /*! @brief Return the SDK version currently used.
    * \return returns the SDK version.
    */
    public String getSDKVersion()
    {
        return getSDKVersion(_handle);
    }

    public String getDeviceVersion()
    {
        return getDeviceVersion(_handle);
    }

    public long getDeviceSerialNumber()
    {
        return getDeviceSerialNumber(_handle);
    }
    public String getDeviceSerialNumberAsString()
    {
        return getDeviceSerialNumberAsString(_handle);
    }
    public DEVICE_TYPE getDeviceType()
    {
        return DEVICE_TYPE.get(getDeviceType(_handle));
    }

    /*! @brief get the global intensity boost of the current device.
     * \return integer.
     */
    private native int getGlobalIntensityBoost(long handle);
    public int getGlobalIntensityBoost() {
        return getGlobalIntensityBoost(_handle);
    }
    /*! @brief set an intensity boost which applies to every motors intensities.
     * \param globalBoost the boost value.
     */
    private native int setGlobalIntensityBoost(long handle, int globalBoost);
    public int setGlobalIntensityBoost(int globalBoost) {
        return setGlobalIntensityBoost(_handle, globalBoost);
    }

    /*! @brief Load a Skinetic pattern in json format.
     *
     * \param json The pattern in json format.
     * \return the result of the native call.
     */
    private native int loadPatternFromJSON(long handle, String json);
    public int loadPatternFromJSON(String json) {
        return loadPatternFromJSON(_handle, json);
    }

    /*! @brief remove a pattern from the memory.
     * \param patternID ID of the pattern that need to be removed.
     * \return an error code.
     */
    private native int unloadPattern(long handle, int patternID);
    public int unloadPattern(int patternID) {
        return unloadPattern(_handle, patternID);
    }

    /*! @brief get the intensity boost of a pattern
    * \param patternID ID of the specified pattern.
    * \return integer.
    */
    private native int getPatternIntensityBoost(long handle, int patternID);
    public int getPatternIntensityBoost(int patternID) {
        return getPatternIntensityBoost(_handle, patternID);
    }

    private native int setAccumulationWindowToPattern(long handle, int mainPatternID, int fallbackPatternID,
                                                     float timeWindow, int maxAccumulation);
    public int setAccumulationWindowToPattern(int mainPatternID, int fallbackPatternID,
                                              float timeWindow, int maxAccumulation){
        return setAccumulationWindowToPattern(_handle, mainPatternID, fallbackPatternID, timeWindow, maxAccumulation);

    }

    private native int eraseAccumulationWindowToPattern(long handle, int mainPatternID);
    public int eraseAccumulationWindowToPattern(int mainPatternID){

        return eraseAccumulationWindowToPattern(_handle, mainPatternID);
    }

    /*! @brief play a pattern that has previously been loaded using loadPatternFromJSON().
     * \param patternID ID of the pattern to play.
     * \param effectProperties the properties of the effect.
     * @return the result of the native call.
     */
    private native int playEffect(long handle, int patternID, float volume, float speed, int repeatCount, float repeatDelay, float playAtTime, float maxDuration, int effectBoost, boolean overridePatternBoost, int priority, float height, float heading, float tilting, boolean frontBackInversion, boolean upDownInversion, boolean rightLeftInversion, boolean frontBackAddition, boolean upDownAddition, boolean rightLeftAddition);
    public int playEffect(int patternID, EffectProperties effectProperties) {
        // The fields are passed in the exact order of the native signature. Adding or reordering
        // an EffectProperties field requires the same change on both sides.
        return playEffect(_handle, patternID, effectProperties.volume, effectProperties.speed, effectProperties.repeatCount,
                effectProperties.repeatDelay, effectProperties.playAtTime, effectProperties.maxDuration, effectProperties.effectBoost,
                effectProperties.overridePatternBoost, effectProperties.priority, effectProperties.height, effectProperties.heading,
                effectProperties.tilting, effectProperties.frontBackInversion, effectProperties.upDownInversion,
                effectProperties.rightLeftInversion, effectProperties.frontBackAddition, effectProperties.upDownAddition,
                effectProperties.rightLeftAddition);
    }

    /*! @brief play a pattern with the effect properties given as a pointer to native memory.
     * \param patternID ID of the pattern to play.
     * \param ptrEffectProperties pointer to the native effect properties.
     */
    private native int playEffectByPtr(long handle, int patternID, long ptrEffectProperties);
    public int playEffectByPtr(int patternID, long ptrEffectProperties) {
        return playEffectByPtr(_handle, patternID, ptrEffectProperties);
    }

    /*! @brief get the current state of an effect.
     * \param effectID ID of the specified effect.
     * \return EFFECT_STATE enum.
     */
    private native int effectState(long handle, int effectID);
    public EFFECT_STATE effectState(int effectID) {
        return EFFECT_STATE.get(effectState(_handle, effectID));
    }

    /*! @brief stop an effect being played.
     * \param effectID ID of the effect to stop.
     * \param time delay after which the effect should be stopped.
     * @return an error code.
     */
    private native int stopEffect(long handle, int effectID, float time);
    public int stopEffect(int effectID, float time) {
        return stopEffect(_handle, effectID, time);
    }

    /*! @brief will pause all effects currently played.
     * @return an error code.
     */
    private native int pauseAll(long handle);
    public int pauseAll() {
        return pauseAll(_handle);
    }
    /*! @brief will resume all effects currently paused.
     * @return an error code.
     */
    private native int resumeAll(long handle);
    public int resumeAll() {
        return resumeAll(_handle);
    }
    /*! @brief stop all effects currently running.
     *
     * @return an error code.
     */
    private native int stopAll(long handle);
    public int stopAll() {
        return stopAll(_handle);
    }

    /*! @brief get Experimental API
     * \return Experimental class.
     */
    public Experimental ExperimentalAPI()
    {
        return _experimental;
    }
    public class Experimental
    {
        private long _handle = 0;
        private native void enableLegacyBackend(long handle, boolean enable);
        public void enableLegacyBackend(boolean enable){enableLegacyBackend(_handle, enable);}
        /**
         * The constructor is private, so only SkineticSDK creates this object, and the outer
         * constructor sets its handle right after creating it.
         */
        private Experimental(){}
    }
    /**
     * Entry point invoked by the native layer with a handle. It runs the procedure on every
     * registered instance whose handle matches. A handle with no registered instance, for example
     * after close(), does nothing.
     */
    public static void scanningCallback(long handle, int outputType)
    {
        for(int i = 0; i < instances.size(); i++){
            if(instances.get(i)._handle == handle){
                instances.get(i).scanningProcedure(handle, outputType);
            }
        }
    }
    /**
     * This uses the same lookup by handle as scanningCallback, and a handle that matches no
     * instance is ignored.
     */
    public static void connectionCallback(long handle, long serialNumber)
    {
        for(int i = 0; i < instances.size(); i++){
            if(instances.get(i)._handle == handle){
                instances.get(i).connectionProcedure(handle, serialNumber);
            }
        }
    }
    /**
     * This uses the same lookup by handle, and the loop runs on the thread that made the callback.
     */
    public static void sequencingCallback(long handle)
    {
        for(int i = 0; i < instances.size(); i++){
            if(instances.get(i)._handle == handle){
                instances.get(i).sequencingLoop(handle);
            }
        }
    }

    /**
     * This uses the same lookup by handle, and the loop runs on the thread that made the callback.
     */
    public static void listeningCallback(long handle)
    {
        for(int i = 0; i < instances.size(); i++){
            if(instances.get(i)._handle == handle){
                instances.get(i).listeningLoop(handle);
            }
        }
    }
}
