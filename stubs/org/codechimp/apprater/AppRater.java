/*
 * Stand-in for AppRater (org.codechimp.apprater.AppRater), an app-store rating prompt that no
 * package registry serves: no store is reachable here, so a launch is not counted and no prompt
 * is shown.
 */
package org.codechimp.apprater;

import android.content.Context;

public class AppRater {
    public static void app_launched(Context context) {
    }
}
