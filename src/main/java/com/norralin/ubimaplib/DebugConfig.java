/*
 * Supplies the debug flag that MapConfig.debugMode copies; parsing the literal always gives true.
 */
package com.norralin.ubimaplib;

public final class DebugConfig {
    public static final boolean debugEnabled = Boolean.parseBoolean("true");
}
