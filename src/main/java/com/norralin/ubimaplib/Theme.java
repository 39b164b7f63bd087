/*
 * Colour scheme supplied by the app and held by MapConfig.setTheme: int colours in fill and border
 * pairs for each kind of area, plus highlight and text.
 */
package com.norralin.ubimaplib;

public interface Theme {
    int wallColor();

    int wallBorderColor();

    int emptyColor();

    int emptyBorderColor();

    int shopColor();

    int shopBorderColor();

    int foodColor();

    int foodBorderColor();

    int parkColor();

    int parkBorderColor();

    int unknowColor();

    int unknowBorderColor();

    int floorColor();

    int floorBorderColor();

    int highlightColor();

    int highlightBorderColor();

    int textColor();
}
