/*
 * Stand-in for GeckoView's GeckoRuntime, which no package registry here serves. It starts no
 * engine: one object per app that sessions are opened on.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private GeckoRuntime() {}

    public static GeckoRuntime create(Context ctx) {
        return new GeckoRuntime();
    }
}
