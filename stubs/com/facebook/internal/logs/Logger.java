/*
 * Stand-in for com.facebook.internal.logs.Logger, outside code that no package registry serves and
 * whose work the app's code does not show (MainActivity calls Logger.a(this) on start and ignores
 * the result): a plain stand-in that does nothing.
 */
package com.facebook.internal.logs;

import android.app.Activity;

public class Logger {

    public static void a(Activity activity) {
    }
}
