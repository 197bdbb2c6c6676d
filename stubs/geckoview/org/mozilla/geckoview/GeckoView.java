/*
 * Stand-in for GeckoView's GeckoView, which no package registry here serves. It renders no page:
 * it shows, as plain text, the address its session was asked to load.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class GeckoView extends TextView {
    private GeckoSession session;

    public GeckoView(Context ctx) {
        super(ctx);
        setTextColor(Color.parseColor("#9AA7B4"));
    }

    public void setSession(GeckoSession session) {
        this.session = session;
        session.view = this;
    }

    public GeckoSession getSession() {
        return session;
    }
}
