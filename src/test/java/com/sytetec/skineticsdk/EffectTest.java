/*
 * Exercises the pattern and effect calls with no device connected: loading and unloading patterns,
 * playing, pausing, resuming and stopping effects, playing from a raw properties struct, the
 * accumulation window and the global boost. Pattern and effect ids come back as non-negative ints,
 * and failures come back as ERROR values on the same int return, so each check compares against
 * E_INVALID_PARAM, E_INVALID_JSON or E_NO_ERROR. Each test gets a fresh SDK from Host, so ids and
 * state never carry over between tests.
 */
package com.sytetec.skineticsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.sytetec.skineticsdk.SkineticSDK.EFFECT_STATE;
import com.sytetec.skineticsdk.SkineticSDK.ERROR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class EffectTest extends Host {

    private static final int INVALID_PARAM = ERROR.E_INVALID_PARAM.getValue();
    /**
     * Plays with the default properties built from the activity, and returns the effect id or an
     * error value.
     */
    private int play(int pattern) {
        return sdk.playEffect(pattern, new EffectProperties(activity));
    }

    @Test
    public void patternsLoadWithTheirBoostAndUnknownOnesAreRefused() {
        int pattern = sdk.loadPatternFromJSON("{\"boost\": 12, \"tracks\": []}");
        assertTrue(pattern >= 0);
        assertEquals(12, sdk.getPatternIntensityBoost(pattern));
        // Malformed and null JSON both give E_INVALID_JSON rather than an exception.
        assertEquals(ERROR.E_INVALID_JSON.getValue(), sdk.loadPatternFromJSON("{boost"));
        assertEquals(ERROR.E_INVALID_JSON.getValue(), sdk.loadPatternFromJSON(null));

        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.unloadPattern(pattern));
        // Once unloaded, the id is unknown: a second unload, reading its boost and playing it all
        // give E_INVALID_PARAM.
        assertEquals(INVALID_PARAM, sdk.unloadPattern(pattern));
        assertEquals(INVALID_PARAM, sdk.getPatternIntensityBoost(pattern));
        assertEquals(INVALID_PARAM, play(pattern));
    }

    @Test
    public void effectsPlayPauseResumeAndStop() throws Exception {
        int pattern = sdk.loadPatternFromJSON("{}");
        int effect = play(pattern);
        assertEquals(EFFECT_STATE.E_PLAY, sdk.effectState(effect));
        sdk.pauseAll();
        // pauseAll shows as E_MUTE on each effect, not as a state of its own.
        assertEquals(EFFECT_STATE.E_MUTE, sdk.effectState(effect));
        sdk.resumeAll();
        assertEquals(EFFECT_STATE.E_PLAY, sdk.effectState(effect));
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.stopEffect(effect, 0));
        assertEquals(EFFECT_STATE.E_STOP, sdk.effectState(effect));
        // Stopping an effect that has already stopped is refused.
        assertEquals(INVALID_PARAM, sdk.stopEffect(effect, 0));

        int delayed = play(pattern);
        // A negative time is refused, while 0.1 defers the stop: the effect still reads E_PLAY
        // right after the call and E_STOP within waitFor's 5 seconds.
        assertEquals(INVALID_PARAM, sdk.stopEffect(delayed, -1));
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.stopEffect(delayed, 0.1f));
        assertEquals(EFFECT_STATE.E_PLAY, sdk.effectState(delayed));
        Host.waitFor(() -> sdk.effectState(delayed) == EFFECT_STATE.E_STOP);

        int first = play(pattern);
        int second = play(pattern);
        sdk.stopAll();
        assertEquals(EFFECT_STATE.E_STOP, sdk.effectState(first));
        assertEquals(EFFECT_STATE.E_STOP, sdk.effectState(second));
    }

    @Test
    public void anEffectGivenByPointerStopsAfterItsMaxDuration() throws Exception {
        int pattern = sdk.loadPatternFromJSON("{}");
        // A null pointer is refused.
        assertEquals(INVALID_PARAM, sdk.playEffectByPtr(pattern, 0));
        // theUnsafe is read by reflection because Unsafe's constructor is private and getUnsafe
        // refuses callers outside the boot class path.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        // struct EffectProperties as stubs/native/SkineticSDK.c declares it: 56 bytes, maxDuration at 20.
        long properties = unsafe.allocateMemory(56);
        // Zeroes all 56 bytes so every field not written below reads 0.
        unsafe.setMemory(properties, 56, (byte) 0);
        unsafe.putFloat(properties, 100f);
        // A maxDuration of 0.1 at offset 20 makes the effect stop by itself without any stop call.
        unsafe.putFloat(properties + 20, 0.1f);
        // finally frees the native memory even when an assertion fails, since the garbage
        // collector does not track it.
        try {
            int effect = sdk.playEffectByPtr(pattern, properties);
            assertEquals(EFFECT_STATE.E_PLAY, sdk.effectState(effect));
            Host.waitFor(() -> sdk.effectState(effect) == EFFECT_STATE.E_STOP);
        } finally {
            unsafe.freeMemory(properties);
        }
    }

    @Test
    public void theAccumulationWindowPlaysTheFallbackPastItsCount() {
        int main = sdk.loadPatternFromJSON("{}");
        int fallback = sdk.loadPatternFromJSON("{}");
        // A third argument of 0 or a count of 0 is refused, and so is erasing a window that was
        // never set.
        assertEquals(INVALID_PARAM, sdk.setAccumulationWindowToPattern(main, fallback, 0, 2));
        assertEquals(INVALID_PARAM, sdk.setAccumulationWindowToPattern(main, fallback, 10, 0));
        assertEquals(INVALID_PARAM, sdk.eraseAccumulationWindowToPattern(main));
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.setAccumulationWindowToPattern(main, fallback, 10, 2));
        // With a count of 2, the first two plays of main play main and the third plays the
        // fallback.
        int first = play(main);
        int second = play(main);
        int third = play(main);
        // Unloading the fallback stops only what plays it.
        sdk.unloadPattern(fallback);
        assertEquals(EFFECT_STATE.E_PLAY, sdk.effectState(first));
        assertEquals(EFFECT_STATE.E_PLAY, sdk.effectState(second));
        assertEquals(EFFECT_STATE.E_STOP, sdk.effectState(third));
        // Main still has two effects playing, so this play would go to the unloaded fallback and
        // is refused.
        assertEquals(INVALID_PARAM, play(main));

        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.eraseAccumulationWindowToPattern(main));
        // With the window erased, main plays again with no limit.
        assertTrue(play(main) >= 0);
    }

    @Test
    public void theGlobalBoostReadsBackWhatWasSet() {
        assertEquals(ERROR.E_NO_ERROR.getValue(), sdk.setGlobalIntensityBoost(7));
        assertEquals(7, sdk.getGlobalIntensityBoost());
    }
}
