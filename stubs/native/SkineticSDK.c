/*
 * Stand-in for the native engine of the Skinetic SDK (libSkineticSDK.so), which is not in this
 * repository. It answers the native methods of SkineticSDK, SkineticSDK.Experimental and ComWifi
 * from plain state kept per instance, and talks to the vest only through the Java messengers
 * (BluetoothMessenger, HIDMessenger, ComWifi). It never writes to stdout.
 *
 * Its bytes:
 *   Wi-Fi discovery request:  "SKINETIC_DISCOVER", sent to UDP port 41000 (getBroadcastPorts)
 *   Wi-Fi discovery reply:    "SKINETIC_VEST" (the only message checkMessageValidity accepts)
 *   identify request:         "IDENTIFY", sent once a link is up; the device's first message
 *                             after it is its version (getDeviceVersion)
 *   frame, every 10 ms while an effect plays:
 *     "FRAME boost=<global boost> legacy=<0|1>" then " effect=<id> pattern=<id> volume=<v>" for
 *     each playing effect, then "\n"
 *
 * playEffectByPtr reads this struct, playEffect's arguments after the pattern id in their order:
 *   struct EffectProperties { jfloat volume; jfloat speed; jint repeatCount; jfloat repeatDelay;
 *     jfloat playAtTime; jfloat maxDuration; jint effectBoost; jboolean overridePatternBoost;
 *     jint priority; jfloat height; jfloat heading; jfloat tilting; jboolean frontBackInversion;
 *     jboolean upDownInversion; jboolean rightLeftInversion; jboolean frontBackAddition;
 *     jboolean upDownAddition; jboolean rightLeftAddition; };
 *
 * Callbacks, given as C function pointers:
 *   setConnectionCallback: void (*)(int state, int error, long long serialNumber, void *userData)
 *   setLogCallback:        void (*)(const char *message)
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#ifndef SDK_VERSION
#define SDK_VERSION "unknown"
#endif

enum { E_NO_ERROR = 0, E_OTHER = -1, E_INVALID_PARAM = -2, E_NOT_CONNECTED = -3, E_INVALID_JSON = -5,
       E_DEVICE_NOT_REACHABLE = -6, E_NO_INSTANCE = -9, E_ALREADY_RUNNING = -11,
       E_DEVICE_ALREADY_CONNECTED = -12 };
enum { S_CONNECTED = 0, S_CONNECTING = 1, S_DISCONNECTING = 2, S_DISCONNECTED = -1 };
enum { FX_PLAY = 2, FX_MUTE = 1, FX_STOP = -1 };
enum { OUT_AUTO = 0, OUT_BT = 1, OUT_USB = 2, OUT_WIFI = 3 };
#define DEVICE_VEST 0x01100101
#define DEVICE_UNKNOWN (-1)
#define WIFI_PORT 41000
#define BUFFER_SIZE 1024
static const char DISCOVER[] = "SKINETIC_DISCOVER", VEST_REPLY[] = "SKINETIC_VEST", IDENTIFY[] = "IDENTIFY";

typedef void (*ConnectionCallback)(int state, int error, long long serialNumber, void *userData);
typedef void (*LogCallback)(const char *message);

struct EffectProperties {
    jfloat volume; jfloat speed; jint repeatCount; jfloat repeatDelay; jfloat playAtTime; jfloat maxDuration;
    jint effectBoost; jboolean overridePatternBoost; jint priority; jfloat height; jfloat heading;
    jfloat tilting; jboolean frontBackInversion; jboolean upDownInversion; jboolean rightLeftInversion;
    jboolean frontBackAddition; jboolean upDownAddition; jboolean rightLeftAddition;
};

typedef struct { int output; char *identifier; jlong serial; } Device;
typedef struct {
    int id, boost, hasWindow, fallback, max, plays;
    float window;
    double *playTimes;
} Pattern;
typedef struct { int id, pattern, state; double stopAt; struct EffectProperties props; } Effect;

typedef struct {
    pthread_mutex_t lock;
    int scanning, scanOutput, connectionState, lastError, running, globalBoost, legacy;
    Device *devices; int deviceCount;
    Device target, connected;
    char *version;
    jobject messenger; /* global ref of the connected output's messenger */
    pthread_t scanThread, connectThread, sequencingThread, listeningThread;
    int scanJoinable, connectJoinable, loopsJoinable;
    ConnectionCallback connectionCallback; void *userData;
    Pattern *patterns; int patternCount, nextPatternId;
    Effect *effects; int effectCount, nextEffectId;
    char outMemory[BUFFER_SIZE], inMemory[BUFFER_SIZE];
} Instance;

/* One messenger class an output: the SDK's field holding it and the methods that are called. */
typedef struct {
    const char *className, *field, *connect, *send, *read, *disconnect;
    jclass cls; jfieldID fid;
    jmethodID identifiers, connectId, sendId, readId, disconnectId;
} Link;
static Link links[4] = {
    {0},
    {"com/sytetec/skineticsdk/BluetoothMessenger", "bluetoothMessenger", "connectBT", "sendMessageToBT",
     "readMessageFromBT", "disconnectBT"},
    {"com/sytetec/skineticsdk/HIDMessenger", "hidMessenger", "connectUSB", "sendMessageToUSB",
     "readMessageFromUSB", "disconnectUSB"},
    {"com/sytetec/skineticsdk/ComWifi", "comWifi", "connect", "write", "read", "disconnect"},
};

static JavaVM *jvm;
static jclass sdkClass, jsonClass, deviceTypeClass, outputTypeClass;
static jmethodID scanningCb, connectionCb, sequencingCb, listeningCb, jsonInit, jsonOptInt, deviceTypeGet,
        outputTypeGet;
static jfieldID infoSerial, infoType, infoOutput, infoVersion;
static volatile LogCallback logCallback;

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void logf_(const char *format, ...) __attribute__((format(printf, 1, 2)));
static void logf_(const char *format, ...) {
    LogCallback callback = logCallback;
    if (!callback) return;
    char message[256];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    callback(message);
}

static jclass globalClass(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    return local ? (*env)->NewGlobalRef(env, local) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    sdkClass = globalClass(env, "com/sytetec/skineticsdk/SkineticSDK");
    jsonClass = globalClass(env, "org/json/JSONObject");
    deviceTypeClass = globalClass(env, "com/sytetec/skineticsdk/SkineticSDK$DEVICE_TYPE");
    outputTypeClass = globalClass(env, "com/sytetec/skineticsdk/SkineticSDK$OUTPUT_TYPE");
    jclass info = (*env)->FindClass(env, "com/sytetec/skineticsdk/DeviceInfo");
    if (!sdkClass || !jsonClass || !deviceTypeClass || !outputTypeClass || !info) return JNI_ERR;
    scanningCb = (*env)->GetStaticMethodID(env, sdkClass, "scanningCallback", "(JI)V");
    connectionCb = (*env)->GetStaticMethodID(env, sdkClass, "connectionCallback", "(JJ)V");
    sequencingCb = (*env)->GetStaticMethodID(env, sdkClass, "sequencingCallback", "(J)V");
    listeningCb = (*env)->GetStaticMethodID(env, sdkClass, "listeningCallback", "(J)V");
    jsonInit = (*env)->GetMethodID(env, jsonClass, "<init>", "(Ljava/lang/String;)V");
    jsonOptInt = (*env)->GetMethodID(env, jsonClass, "optInt", "(Ljava/lang/String;I)I");
    deviceTypeGet = (*env)->GetStaticMethodID(env, deviceTypeClass, "get",
                                              "(I)Lcom/sytetec/skineticsdk/SkineticSDK$DEVICE_TYPE;");
    outputTypeGet = (*env)->GetStaticMethodID(env, outputTypeClass, "get",
                                              "(I)Lcom/sytetec/skineticsdk/SkineticSDK$OUTPUT_TYPE;");
    infoSerial = (*env)->GetFieldID(env, info, "serialNumber", "J");
    infoType = (*env)->GetFieldID(env, info, "deviceType", "Lcom/sytetec/skineticsdk/SkineticSDK$DEVICE_TYPE;");
    infoOutput = (*env)->GetFieldID(env, info, "outputType", "Lcom/sytetec/skineticsdk/SkineticSDK$OUTPUT_TYPE;");
    infoVersion = (*env)->GetFieldID(env, info, "deviceVersion", "Ljava/lang/String;");
    for (int i = OUT_BT; i <= OUT_WIFI; i++) {
        Link *l = &links[i];
        char signature[64];
        if (!(l->cls = globalClass(env, l->className))) return JNI_ERR;
        snprintf(signature, sizeof signature, "L%s;", l->className);
        l->fid = (*env)->GetFieldID(env, sdkClass, l->field, signature);
        l->identifiers = (*env)->GetMethodID(env, l->cls, "getDevicesIdentifiers", "()[Ljava/lang/Object;");
        l->connectId = (*env)->GetMethodID(env, l->cls, l->connect, "(Ljava/lang/String;)I");
        l->sendId = (*env)->GetMethodID(env, l->cls, l->send, "(Ljava/nio/ByteBuffer;I)I");
        l->readId = (*env)->GetMethodID(env, l->cls, l->read, "(Ljava/nio/ByteBuffer;)I");
        l->disconnectId = (*env)->GetMethodID(env, l->cls, l->disconnect, "()I");
    }
    if ((*env)->ExceptionCheck(env)) return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* A Java exception thrown by a messenger is cleared and counts as that call failing. */
static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static int callInt(JNIEnv *env, jobject object, jmethodID method, const char *name, int errorValue, ...) {
    va_list args;
    va_start(args, errorValue);
    int result = (*env)->CallIntMethodV(env, object, method, args);
    va_end(args);
    if (failed(env)) result = errorValue;
    if (result < 0) logf_("%s failed: %d", name, result);
    return result;
}

#define INSTANCE(handle, missing) Instance *inst = (Instance *) (intptr_t) (handle); \
    if (!inst) return missing

/* Runs on a thread of this library: attaches it, calls a static callback of SkineticSDK, detaches. */
static void callBack(jmethodID callback, ...) {
    JNIEnv *env;
    va_list args;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    va_start(args, callback);
    (*env)->CallStaticVoidMethodV(env, sdkClass, callback, args);
    va_end(args);
    failed(env);
    (*jvm)->DetachCurrentThread(jvm);
}

/* ---------------- instances and versions ---------------- */

JNIEXPORT jlong JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_createSDKInstance(JNIEnv *env, jclass cls) {
    Instance *inst = calloc(1, sizeof(Instance));
    pthread_mutex_init(&inst->lock, NULL);
    inst->connectionState = S_DISCONNECTED;
    return (jlong) (intptr_t) inst;
}

static void joinLoops(Instance *inst) {
    if (inst->loopsJoinable) {
        pthread_join(inst->sequencingThread, NULL);
        pthread_join(inst->listeningThread, NULL);
        inst->loopsJoinable = 0;
    }
}

static void freeDevices(Device *devices, int count) {
    for (int i = 0; i < count; i++) free(devices[i].identifier);
    free(devices);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_disconnect(JNIEnv *env, jobject thiz, jlong handle);

JNIEXPORT void JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_freeSDKInstance(JNIEnv *env, jclass cls, jlong handle) {
    INSTANCE(handle, );
    if (inst->scanJoinable) pthread_join(inst->scanThread, NULL);
    if (inst->connectJoinable) pthread_join(inst->connectThread, NULL);
    Java_com_sytetec_skineticsdk_SkineticSDK_disconnect(env, NULL, handle);
    joinLoops(inst);
    if (inst->messenger) (*env)->DeleteGlobalRef(env, inst->messenger);
    freeDevices(inst->devices, inst->deviceCount);
    free(inst->target.identifier);
    free(inst->connected.identifier);
    free(inst->version);
    for (int i = 0; i < inst->patternCount; i++) free(inst->patterns[i].playTimes);
    free(inst->patterns);
    free(inst->effects);
    pthread_mutex_destroy(&inst->lock);
    free(inst);
}

JNIEXPORT jstring JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getSDKVersion(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, NULL);
    return (*env)->NewStringUTF(env, SDK_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_serialNumberToStringNative(JNIEnv *env, jclass cls, jlong serial) {
    char text[24];
    snprintf(text, sizeof text, "%lld", (long long) serial);
    return (*env)->NewStringUTF(env, text);
}

/* ---------------- scanning ---------------- */

static void *scanningThread(void *arg) {
    Instance *inst = arg;
    callBack(scanningCb, (jlong) (intptr_t) inst, inst->scanOutput);
    pthread_mutex_lock(&inst->lock);
    inst->scanning = 0;
    pthread_mutex_unlock(&inst->lock);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_scanDevices(JNIEnv *env, jobject thiz, jlong handle, jint output) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    if (inst->scanning || inst->connectionState == S_CONNECTING) {
        pthread_mutex_unlock(&inst->lock);
        return E_ALREADY_RUNNING;
    }
    inst->scanning = 1;
    inst->scanOutput = output;
    pthread_mutex_unlock(&inst->lock);
    if (inst->scanJoinable) pthread_join(inst->scanThread, NULL);
    pthread_create(&inst->scanThread, NULL, scanningThread, inst);
    inst->scanJoinable = 1;
    return E_NO_ERROR;
}

static jlong fnv1a(const char *text) {
    uint32_t hash = 2166136261u;
    for (; *text; text++) hash = (hash ^ (unsigned char) *text) * 16777619u;
    return (jlong) hash;
}

JNIEXPORT void JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_scanningProcedure(JNIEnv *env, jobject thiz, jlong handle, jint output) {
    INSTANCE(handle, );
    Device *devices = NULL;
    int count = 0;
    for (int o = output == OUT_AUTO ? OUT_BT : output; o <= (output == OUT_AUTO ? OUT_WIFI : output); o++) {
        jobject messenger = (*env)->GetObjectField(env, thiz, links[o].fid);
        jobjectArray identifiers = messenger ? (*env)->CallObjectMethod(env, messenger, links[o].identifiers) : NULL;
        if (failed(env) || !identifiers) {
            logf_("getDevicesIdentifiers failed on output %d", o);
            continue;
        }
        jsize n = (*env)->GetArrayLength(env, identifiers);
        devices = realloc(devices, (count + n) * sizeof(Device));
        for (jsize i = 0; i < n; i++) {
            jstring id = (*env)->GetObjectArrayElement(env, identifiers, i);
            const char *text = (*env)->GetStringUTFChars(env, id, NULL);
            devices[count++] = (Device) {o, strdup(text), fnv1a(text)};
            (*env)->ReleaseStringUTFChars(env, id, text);
            (*env)->DeleteLocalRef(env, id);
        }
        (*env)->DeleteLocalRef(env, identifiers);
        (*env)->DeleteLocalRef(env, messenger);
    }
    pthread_mutex_lock(&inst->lock);
    freeDevices(inst->devices, inst->deviceCount);
    inst->devices = devices;
    inst->deviceCount = count;
    pthread_mutex_unlock(&inst->lock);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_scanStatus(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, E_NO_INSTANCE);
    return inst->scanning ? E_ALREADY_RUNNING : E_NO_ERROR;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getNumberOfScannedDevices(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, E_NO_INSTANCE);
    return inst->deviceCount;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getScannedDevices(JNIEnv *env, jobject thiz, jlong handle, jobjectArray infos) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    int n = inst->deviceCount < (*env)->GetArrayLength(env, infos) ? inst->deviceCount : (*env)->GetArrayLength(env, infos);
    for (int i = 0; i < n; i++) {
        jobject info = (*env)->GetObjectArrayElement(env, infos, i);
        jobject type = (*env)->CallStaticObjectMethod(env, deviceTypeClass, deviceTypeGet, DEVICE_VEST);
        jobject output = (*env)->CallStaticObjectMethod(env, outputTypeClass, outputTypeGet, inst->devices[i].output);
        (*env)->SetLongField(env, info, infoSerial, inst->devices[i].serial);
        (*env)->SetObjectField(env, info, infoType, type);
        (*env)->SetObjectField(env, info, infoOutput, output);
        (*env)->SetObjectField(env, info, infoVersion, NULL);
        (*env)->DeleteLocalRef(env, info);
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, output);
    }
    pthread_mutex_unlock(&inst->lock);
    return n;
}

/* ---------------- connection ---------------- */

/* Tells the connection and log callbacks the state the instance is in now. */
static void changed(Instance *inst) {
    pthread_mutex_lock(&inst->lock);
    int state = inst->connectionState, error = inst->lastError;
    jlong serial = state == S_CONNECTED ? inst->connected.serial : inst->target.serial;
    ConnectionCallback callback = inst->connectionCallback;
    void *userData = inst->userData;
    pthread_mutex_unlock(&inst->lock);
    logf_("connection state %d, error %d", state, error);
    if (callback) callback(state, error, (long long) serial, userData);
}

static void setState(Instance *inst, int state, int error) {
    pthread_mutex_lock(&inst->lock);
    inst->connectionState = state;
    inst->lastError = error;
    pthread_mutex_unlock(&inst->lock);
    changed(inst);
}

/* A failed read or send while connected: the link is lost. */
static void linkLost(JNIEnv *env, Instance *inst) {
    pthread_mutex_lock(&inst->lock);
    if (!inst->running || inst->connectionState != S_CONNECTED) {
        pthread_mutex_unlock(&inst->lock);
        return;
    }
    inst->running = 0;
    inst->connectionState = S_DISCONNECTING;
    pthread_mutex_unlock(&inst->lock);
    changed(inst);
    Link *l = &links[inst->connected.output];
    callInt(env, inst->messenger, l->disconnectId, l->disconnect, E_OTHER);
    setState(inst, S_DISCONNECTED, E_DEVICE_NOT_REACHABLE);
}

static void *connectionThread(void *arg) {
    Instance *inst = arg;
    callBack(connectionCb, (jlong) (intptr_t) inst, inst->target.serial);
    if (inst->connectionState == S_CONNECTING) setState(inst, S_DISCONNECTED, E_OTHER);
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_connect(JNIEnv *env, jobject thiz, jlong handle, jint output, jlong serial) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    int state = inst->connectionState;
    if (state == S_CONNECTED || state == S_CONNECTING || state == S_DISCONNECTING || inst->scanning) {
        pthread_mutex_unlock(&inst->lock);
        return state == S_CONNECTED ? E_DEVICE_ALREADY_CONNECTED : E_ALREADY_RUNNING;
    }
    Device *found = NULL;
    for (int i = 0; i < inst->deviceCount && !found; i++) {
        Device *d = &inst->devices[i];
        if ((output == OUT_AUTO || d->output == output) && (serial == 0 || d->serial == serial)) found = d;
    }
    if (!found && !(serial == 0 && output == OUT_BT)) {
        pthread_mutex_unlock(&inst->lock);
        return E_DEVICE_NOT_REACHABLE;
    }
    free(inst->target.identifier);
    inst->target = found ? (Device) {found->output, strdup(found->identifier), found->serial}
                         : (Device) {OUT_BT, strdup("any"), 0};
    inst->connectionState = S_CONNECTING;
    inst->lastError = E_NO_ERROR;
    pthread_mutex_unlock(&inst->lock);
    changed(inst);
    if (inst->connectJoinable) pthread_join(inst->connectThread, NULL);
    joinLoops(inst);
    pthread_create(&inst->connectThread, NULL, connectionThread, inst);
    inst->connectJoinable = 1;
    return E_NO_ERROR;
}

static void *sequencingThread(void *arg) {
    callBack(sequencingCb, (jlong) (intptr_t) arg);
    return NULL;
}

static void *listeningThread(void *arg) {
    callBack(listeningCb, (jlong) (intptr_t) arg);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_connectionProcedure(JNIEnv *env, jobject thiz, jlong handle, jlong serial) {
    INSTANCE(handle, );
    Link *l = &links[inst->target.output];
    jobject messenger = (*env)->GetObjectField(env, thiz, l->fid);
    jstring identifier = (*env)->NewStringUTF(env, inst->target.identifier);
    int result = messenger ? callInt(env, messenger, l->connectId, l->connect, E_OTHER, identifier) : E_OTHER;
    if (result != E_NO_ERROR) {
        setState(inst, S_DISCONNECTED, result);
        return;
    }
    pthread_mutex_lock(&inst->lock);
    free(inst->connected.identifier);
    inst->connected = inst->target;
    inst->connected.identifier = strdup(inst->target.identifier);
    free(inst->version);
    inst->version = NULL;
    if (inst->messenger) (*env)->DeleteGlobalRef(env, inst->messenger);
    inst->messenger = (*env)->NewGlobalRef(env, messenger);
    inst->running = 1;
    inst->connectionState = S_CONNECTED;
    memcpy(inst->outMemory, IDENTIFY, strlen(IDENTIFY));
    pthread_mutex_unlock(&inst->lock);
    changed(inst);
    jobject buffer = (*env)->NewDirectByteBuffer(env, inst->outMemory, BUFFER_SIZE);
    if (callInt(env, messenger, l->sendId, l->send, E_OTHER, buffer, (jint) strlen(IDENTIFY)) != E_NO_ERROR) {
        linkLost(env, inst);
        return;
    }
    pthread_create(&inst->sequencingThread, NULL, sequencingThread, inst);
    pthread_create(&inst->listeningThread, NULL, listeningThread, inst);
    inst->loopsJoinable = 1;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_disconnect(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    if (inst->connectionState != S_CONNECTED) {
        pthread_mutex_unlock(&inst->lock);
        return E_NOT_CONNECTED;
    }
    inst->running = 0;
    inst->connectionState = S_DISCONNECTING;
    pthread_mutex_unlock(&inst->lock);
    changed(inst);
    /* The messenger's disconnect comes first: it ends a read or send that blocks a loop. */
    Link *l = &links[inst->connected.output];
    int result = callInt(env, inst->messenger, l->disconnectId, l->disconnect, E_OTHER);
    joinLoops(inst);
    setState(inst, S_DISCONNECTED, result);
    return result;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_connectionStatus(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, E_NO_INSTANCE);
    return inst->connectionState;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_setConnectionCallback(JNIEnv *env, jobject thiz, jlong handle, jlong callback, jlong userData) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    inst->connectionCallback = (ConnectionCallback) (intptr_t) callback;
    inst->userData = (void *) (intptr_t) userData;
    pthread_mutex_unlock(&inst->lock);
    return E_NO_ERROR;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_setLogCallbackNative(JNIEnv *env, jclass cls, jlong callback) {
    logCallback = (LogCallback) (intptr_t) callback;
    return E_NO_ERROR;
}

JNIEXPORT jstring JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getDeviceVersion(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, NULL);
    pthread_mutex_lock(&inst->lock);
    jstring version = inst->connectionState == S_CONNECTED && inst->version ? (*env)->NewStringUTF(env, inst->version) : NULL;
    pthread_mutex_unlock(&inst->lock);
    return version;
}

JNIEXPORT jlong JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getDeviceSerialNumber(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, 0);
    return inst->connectionState == S_CONNECTED ? inst->connected.serial : 0;
}

JNIEXPORT jstring JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getDeviceSerialNumberAsString(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, NULL);
    if (inst->connectionState != S_CONNECTED) return NULL;
    return Java_com_sytetec_skineticsdk_SkineticSDK_serialNumberToStringNative(env, NULL, inst->connected.serial);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getDeviceType(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, E_NO_INSTANCE);
    return inst->connectionState == S_CONNECTED ? DEVICE_VEST : DEVICE_UNKNOWN;
}

/* ---------------- patterns and effects ---------------- */

static Pattern *findPattern(Instance *inst, int id) {
    for (int i = 0; i < inst->patternCount; i++) if (inst->patterns[i].id == id) return &inst->patterns[i];
    return NULL;
}

/* Stops the effects whose time has come, and forgets the stopped ones. */
static void updateEffects(Instance *inst) {
    double t = now();
    int kept = 0;
    for (int i = 0; i < inst->effectCount; i++) {
        Effect *e = &inst->effects[i];
        if (e->stopAt > 0 && t >= e->stopAt) e->state = FX_STOP;
        if (e->state != FX_STOP) inst->effects[kept++] = *e;
    }
    inst->effectCount = kept;
}

static Effect *findEffect(Instance *inst, int id) {
    updateEffects(inst);
    for (int i = 0; i < inst->effectCount; i++) if (inst->effects[i].id == id) return &inst->effects[i];
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_loadPatternFromJSON(JNIEnv *env, jobject thiz, jlong handle, jstring json) {
    INSTANCE(handle, E_NO_INSTANCE);
    if (!json) return E_INVALID_JSON;
    jobject pattern = (*env)->NewObject(env, jsonClass, jsonInit, json);
    if (failed(env)) return E_INVALID_JSON;
    int boost = (*env)->CallIntMethod(env, pattern, jsonOptInt, (*env)->NewStringUTF(env, "boost"), 0);
    if (failed(env)) return E_INVALID_JSON;
    pthread_mutex_lock(&inst->lock);
    inst->patterns = realloc(inst->patterns, (inst->patternCount + 1) * sizeof(Pattern));
    int id = inst->nextPatternId++;
    inst->patterns[inst->patternCount++] = (Pattern) {.id = id, .boost = boost};
    pthread_mutex_unlock(&inst->lock);
    return id;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_unloadPattern(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    Pattern *p = findPattern(inst, id);
    if (p) {
        for (int i = 0; i < inst->effectCount; i++) if (inst->effects[i].pattern == id) inst->effects[i].state = FX_STOP;
        free(p->playTimes);
        *p = inst->patterns[--inst->patternCount];
    }
    pthread_mutex_unlock(&inst->lock);
    return p ? E_NO_ERROR : E_INVALID_PARAM;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getPatternIntensityBoost(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    Pattern *p = findPattern(inst, id);
    int boost = p ? p->boost : E_INVALID_PARAM;
    pthread_mutex_unlock(&inst->lock);
    return boost;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_setAccumulationWindowToPattern(JNIEnv *env, jobject thiz, jlong handle, jint mainId, jint fallbackId, jfloat window, jint max) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    Pattern *p = findPattern(inst, mainId);
    int ok = p && findPattern(inst, fallbackId) && window > 0 && max >= 1;
    if (ok) {
        p->hasWindow = 1;
        p->fallback = fallbackId;
        p->window = window;
        p->max = max;
        p->plays = 0;
        p->playTimes = realloc(p->playTimes, max * sizeof(double));
    }
    pthread_mutex_unlock(&inst->lock);
    return ok ? E_NO_ERROR : E_INVALID_PARAM;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_eraseAccumulationWindowToPattern(JNIEnv *env, jobject thiz, jlong handle, jint mainId) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    Pattern *p = findPattern(inst, mainId);
    int ok = p && p->hasWindow;
    if (ok) p->hasWindow = p->plays = 0;
    pthread_mutex_unlock(&inst->lock);
    return ok ? E_NO_ERROR : E_INVALID_PARAM;
}

static int play(Instance *inst, int patternId, const struct EffectProperties *props) {
    pthread_mutex_lock(&inst->lock);
    Pattern *p = findPattern(inst, patternId);
    double t = now();
    if (p && p->hasWindow) {
        int kept = 0;
        for (int i = 0; i < p->plays; i++) if (t - p->playTimes[i] < p->window) p->playTimes[kept++] = p->playTimes[i];
        p->plays = kept;
        if (p->plays >= p->max) {
            patternId = p->fallback;
            p = findPattern(inst, patternId);
        } else {
            p->playTimes[p->plays++] = t;
        }
    }
    int id = E_INVALID_PARAM;
    if (p) {
        updateEffects(inst);
        inst->effects = realloc(inst->effects, (inst->effectCount + 1) * sizeof(Effect));
        id = inst->nextEffectId++;
        inst->effects[inst->effectCount++] = (Effect) {id, patternId, FX_PLAY,
                                                       props->maxDuration > 0 ? t + props->maxDuration : 0, *props};
    }
    pthread_mutex_unlock(&inst->lock);
    return id;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_playEffect(JNIEnv *env, jobject thiz, jlong handle,
        jint patternId, jfloat volume, jfloat speed, jint repeatCount, jfloat repeatDelay, jfloat playAtTime,
        jfloat maxDuration, jint effectBoost, jboolean overridePatternBoost, jint priority, jfloat height,
        jfloat heading, jfloat tilting, jboolean frontBackInversion, jboolean upDownInversion,
        jboolean rightLeftInversion, jboolean frontBackAddition, jboolean upDownAddition, jboolean rightLeftAddition) {
    INSTANCE(handle, E_NO_INSTANCE);
    struct EffectProperties props = {volume, speed, repeatCount, repeatDelay, playAtTime, maxDuration, effectBoost,
            overridePatternBoost, priority, height, heading, tilting, frontBackInversion, upDownInversion,
            rightLeftInversion, frontBackAddition, upDownAddition, rightLeftAddition};
    return play(inst, patternId, &props);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_playEffectByPtr(JNIEnv *env, jobject thiz, jlong handle, jint patternId, jlong pointer) {
    INSTANCE(handle, E_NO_INSTANCE);
    if (!pointer) return E_INVALID_PARAM;
    return play(inst, patternId, (const struct EffectProperties *) (intptr_t) pointer);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_effectState(JNIEnv *env, jobject thiz, jlong handle, jint id) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    Effect *e = findEffect(inst, id);
    int state = e ? e->state : FX_STOP;
    pthread_mutex_unlock(&inst->lock);
    return state;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_stopEffect(JNIEnv *env, jobject thiz, jlong handle, jint id, jfloat time) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    Effect *e = findEffect(inst, id);
    if (e && time >= 0) {
        double at = now() + time;
        if (time == 0) e->state = FX_STOP;
        else if (e->stopAt == 0 || at < e->stopAt) e->stopAt = at;
    }
    pthread_mutex_unlock(&inst->lock);
    return e && time >= 0 ? E_NO_ERROR : E_INVALID_PARAM;
}

/* Moves every effect in state `from` to state `to` (from 0: every effect). */
static jint moveAll(jlong handle, int from, int to) {
    INSTANCE(handle, E_NO_INSTANCE);
    pthread_mutex_lock(&inst->lock);
    updateEffects(inst);
    for (int i = 0; i < inst->effectCount; i++) if (!from || inst->effects[i].state == from) inst->effects[i].state = to;
    pthread_mutex_unlock(&inst->lock);
    return E_NO_ERROR;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_pauseAll(JNIEnv *env, jobject thiz, jlong handle) {
    return moveAll(handle, FX_PLAY, FX_MUTE);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_resumeAll(JNIEnv *env, jobject thiz, jlong handle) {
    return moveAll(handle, FX_MUTE, FX_PLAY);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_stopAll(JNIEnv *env, jobject thiz, jlong handle) {
    return moveAll(handle, 0, FX_STOP);
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_getGlobalIntensityBoost(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, E_NO_INSTANCE);
    return inst->globalBoost;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_setGlobalIntensityBoost(JNIEnv *env, jobject thiz, jlong handle, jint boost) {
    INSTANCE(handle, E_NO_INSTANCE);
    inst->globalBoost = boost;
    return E_NO_ERROR;
}

JNIEXPORT void JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_00024Experimental_enableLegacyBackend(JNIEnv *env, jobject thiz, jlong handle, jboolean enable) {
    INSTANCE(handle, );
    inst->legacy = enable;
}

/* ---------------- loops ---------------- */

JNIEXPORT void JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_sequencingLoop(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, );
    Link *l = &links[inst->connected.output];
    jobject buffer = (*env)->NewDirectByteBuffer(env, inst->outMemory, BUFFER_SIZE);
    for (;;) {
        int length = 0;
        pthread_mutex_lock(&inst->lock);
        if (!inst->running) {
            pthread_mutex_unlock(&inst->lock);
            return;
        }
        updateEffects(inst);
        for (int i = 0; i < inst->effectCount; i++) {
            Effect *e = &inst->effects[i];
            if (e->state != FX_PLAY || length > BUFFER_SIZE - 64) continue;
            if (!length) length = snprintf(inst->outMemory, BUFFER_SIZE, "FRAME boost=%d legacy=%d", inst->globalBoost, inst->legacy ? 1 : 0);
            length += snprintf(inst->outMemory + length, BUFFER_SIZE - length, " effect=%d pattern=%d volume=%g",
                               e->id, e->pattern, e->props.volume);
        }
        if (length) inst->outMemory[length++] = '\n';
        pthread_mutex_unlock(&inst->lock);
        if (length && callInt(env, inst->messenger, l->sendId, l->send, E_OTHER, buffer, length) != E_NO_ERROR) {
            linkLost(env, inst);
            return;
        }
        usleep(10000);
    }
}

JNIEXPORT void JNICALL Java_com_sytetec_skineticsdk_SkineticSDK_listeningLoop(JNIEnv *env, jobject thiz, jlong handle) {
    INSTANCE(handle, );
    Link *l = &links[inst->connected.output];
    jobject buffer = (*env)->NewDirectByteBuffer(env, inst->inMemory, BUFFER_SIZE);
    while (inst->running) {
        int size = callInt(env, inst->messenger, l->readId, l->read, E_OTHER, buffer);
        if (size < 0) {
            linkLost(env, inst);
            return;
        }
        pthread_mutex_lock(&inst->lock);
        if (size > 0 && !inst->version) {
            while (size > 0 && (inst->inMemory[size - 1] == '\n' || inst->inMemory[size - 1] == '\r')) size--;
            inst->version = strndup(inst->inMemory, size);
        }
        pthread_mutex_unlock(&inst->lock);
        if (size == 0) usleep(2000);
    }
}

/* ---------------- Wi-Fi discovery (ComWifi) ---------------- */

JNIEXPORT jfloat JNICALL Java_com_sytetec_skineticsdk_ComWifi_getTimeoutValue(JNIEnv *env, jclass cls) {
    return 0.5f;
}

JNIEXPORT jbyteArray JNICALL Java_com_sytetec_skineticsdk_ComWifi_getBroadcastMessage(JNIEnv *env, jclass cls) {
    jbyteArray message = (*env)->NewByteArray(env, (jsize) strlen(DISCOVER));
    (*env)->SetByteArrayRegion(env, message, 0, (jsize) strlen(DISCOVER), (const jbyte *) DISCOVER);
    return message;
}

JNIEXPORT jintArray JNICALL Java_com_sytetec_skineticsdk_ComWifi_getBroadcastPorts(JNIEnv *env, jclass cls) {
    jint port = WIFI_PORT;
    jintArray ports = (*env)->NewIntArray(env, 1);
    (*env)->SetIntArrayRegion(env, ports, 0, 1, &port);
    return ports;
}

JNIEXPORT jint JNICALL Java_com_sytetec_skineticsdk_ComWifi_getMaxMessageSize(JNIEnv *env, jclass cls) {
    return 64;
}

JNIEXPORT jboolean JNICALL Java_com_sytetec_skineticsdk_ComWifi_checkMessageValidity(JNIEnv *env, jclass cls, jbyteArray message, jint length) {
    jsize size = (jsize) strlen(VEST_REPLY);
    if (!message || length != size || (*env)->GetArrayLength(env, message) < size) return JNI_FALSE;
    jbyte bytes[sizeof VEST_REPLY];
    (*env)->GetByteArrayRegion(env, message, 0, size, bytes);
    return memcmp(bytes, VEST_REPLY, size) == 0;
}
