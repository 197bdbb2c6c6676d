/*
 * Maps tool keys to drawable resource ids and holds the resource ids of UI icons, handing out
 * mutated drawables so callers can tint them.
 */
package top.elrario.hub;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * 图标集：工具 key → 图标资源，以及 UI 图标资源 id。
 * 涂色由调用处负责。
 */
class IconSet {
    /**
     * Filled once in the static block; keys must equal tool keys exactly, as lookups are plain
     * HashMap gets.
     */
    private static final Map<String, Integer> MAP = new HashMap<>();
    static {
        MAP.put("home", R.drawable.ic_home);
        MAP.put("evidence", R.drawable.ic_evidence);
        MAP.put("dev", R.drawable.ic_group_dev);
        MAP.put("crm1", R.drawable.ic_crm1);
        MAP.put("crm2", R.drawable.ic_crm2);
        MAP.put("fan-traffic", R.drawable.ic_fan_traffic);
        MAP.put("aw-cms", R.drawable.ic_aw_cms);
        MAP.put("prod", R.drawable.ic_group_prod);
        MAP.put("crm-prod", R.drawable.ic_crm_prod);
        MAP.put("pack", R.drawable.ic_pack);
        MAP.put("code", R.drawable.ic_code);
    }

    // ---- UI 图标 ----
    static final int BALL = R.drawable.ic_ball;
    static final int BACK = R.drawable.ic_back;
    static final int CLOSE = R.drawable.ic_close;
    static final int REFRESH = R.drawable.ic_refresh;
    static final int CAMERA = R.drawable.ic_camera;
    static final int MANAGE = R.drawable.ic_manage;

    /** 按工具 key 取图标 Drawable（未登记返回 null）。 */
    static Drawable get(Context ctx, String key) {
        Integer id = MAP.get(key);
        // Unregistered keys and a null key both end here, since HashMap accepts a null lookup and
        // returns null.
        if (id == null) return null;
        Drawable d = ctx.getDrawable(id);
        // mutate gives this drawable its own state, so tinting it does not change other drawables
        // loaded from the same resource.
        return d != null ? d.mutate() : null;
    }

    /** 按 resId 取 UI 图标 Drawable（已 mutate，可直接 setTint）。 */
    static Drawable ui(Context ctx, int resId) {
        // resId is meant to be one of the constants above, though any drawable id works.
        Drawable d = ctx.getDrawable(resId);
        return d != null ? d.mutate() : null;
    }
}
