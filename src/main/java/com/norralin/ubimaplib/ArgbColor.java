/*
 * Splits a packed ARGB int into red, green, blue and alpha floats from 0 to 1.
 */
package com.norralin.ubimaplib;

import android.graphics.Color;

class ArgbColor{
    float red, green, blue, alpha;
    ArgbColor(int argb){
        red= Color.red(argb)/255f;
        green=Color.green(argb)/255f;
        blue= Color.blue(argb)/255f;
        alpha= Color.alpha(argb)/255f;
    }
}
