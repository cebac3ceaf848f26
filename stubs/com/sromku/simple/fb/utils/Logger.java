/* Stand-in for simple-fb's Logger, which no registry serves. */
package com.sromku.simple.fb.utils;

public class Logger {
    public static boolean DEBUG_WITH_STACKTRACE = false;
}
