/*
 * Mutable holder of effect playback settings whose public fields start at fixed defaults, all zero
 * or false except priority, volume, speed and repeat count; the constructor ignores its context
 * argument, so every new instance carries exactly these values.
 */
package com.sytetec.skineticsdk;

import android.content.Context;

/**
 * Effect properties managed by Skinetic SDK
 * */
public class EffectProperties{

    public int priority = 5;
    public float volume = 100;
    public float speed = 1;
    public int repeatCount = 1;
    public float repeatDelay = 0;
    public float playAtTime = 0;
    public float maxDuration = 0;
    public int effectBoost = 0;
    public boolean overridePatternBoost = false;
    public float height = 0;
    public float heading = 0;
    public float tilting = 0;
    public boolean frontBackInversion = false;
    public boolean upDownInversion = false;
    public boolean rightLeftInversion = false;
    public boolean frontBackAddition = false;
    public boolean upDownAddition = false;
    public boolean rightLeftAddition = false;

    public EffectProperties(Context context){}

}
