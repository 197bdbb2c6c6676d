/*
 * Supplies the tool tree. load prefers the cached JSON in SharedPreferences, then the bundled
 * asset, and returns an empty list if both fail. refreshRemote fetches on a background thread and
 * caches the raw text only after it parses, then posts the parsed roots to the main thread. The
 * cache entry is the only state load and refreshRemote share. flattenPages reduces any tree to its
 * leaf pages.
 */
package top.elrario.hub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 工具注册表：JSON 递归树。加载优先级 缓存(远程刷新过的) > 本地 assets/registry.json；
 * 后台异步拉远程，拉到就写缓存并通知更新（离线照样用上次缓存）。
 * 远程失败完全静默。
 */
public class ToolRegistry {

    /** 远程 registry.json 地址（系统属性 hub.registry.url 可改） */
    public static final String REMOTE_URL = "https://registry.example/registry.json";
    /**
     * Preferences file and key holding the last remote JSON that parsed successfully.
     */
    private static final String PREFS = "registry_cache";
    private static final String KEY_JSON = "json";

    public interface Listener { void onUpdated(List<ToolNode> roots); }

    /** 读取注册表：缓存优先，回退内置 asset。不会返回 null（都失败时返回空列表） */
    public static List<ToolNode> load(Context ctx) {
        String cached = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null);
        // Cached text that fails to parse falls through to the asset instead of returning null.
        if (cached != null) {
            List<ToolNode> r = parse(cached);
            if (r != null) return r;
        }
        try {
            // readAll closes this stream; an exception here is swallowed and the empty list is
            // returned.
            InputStream in = ctx.getAssets().open("registry.json");
            List<ToolNode> r = parse(readAll(in));
            if (r != null) return r;
        } catch (Exception ignored) {}
        return new ArrayList<ToolNode>();
    }

    /**
     * 后台静默刷新远程注册表。拉到且解析成功 → 写缓存 → 回主线程通知。
     * 失败（任何原因）静默忽略，不影响本地已加载的表。
     */
    public static void refreshRemote(final Context ctx, final Listener listener) {
        // Each call starts a new thread, and every failure path returns quietly without calling
        // the listener.
        new Thread(() -> {
            try {
                // The hub.registry.url system property, when set, replaces REMOTE_URL.
                HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("hub.registry.url", REMOTE_URL)).openConnection();
                // Connecting and reading each give up after 4 seconds.
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(4000);
                // Any status other than 200 leaves the cache untouched.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                String json = readAll(conn.getInputStream());
                List<ToolNode> roots = parse(json);
                if (roots == null) return; // 解析失败不覆盖好缓存
                // The raw text is stored so the next load re-parses it; apply() writes
                // asynchronously.
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_JSON, json).apply();
                if (listener != null) {
                    // Posting to the main looper lets the listener update views directly.
                    new Handler(Looper.getMainLooper()).post(() -> listener.onUpdated(roots));
                }
            } catch (Exception ignored) {
                // 远程不可达/解析失败 → 静默，现用的本地/缓存表照旧
            }
        }).start();
    }

    /** 递归展平：把分组树摊开成叶子页面列表（去掉 type=group 节点） */
    public static List<ToolNode> flattenPages(List<ToolNode> roots) {
        // Depth-first, keeping leaves in their original order. For example, [A, G{B, H{C}}, D]
        // gives [A, B, C, D].
        List<ToolNode> out = new ArrayList<ToolNode>();
        for (ToolNode n : roots) collect(n, out);
        return out;
    }
    private static void collect(ToolNode n, List<ToolNode> out) {
        if (n.isGroup()) {
            for (ToolNode c : n.children) collect(c, out);
        } else {
            out.add(n);
        }
    }

    /**
     * The top level must be a JSON array. A malformed or non-object element returns null rather
     * than a partial list, unlike the lenient child handling in fromJson.
     */
    static List<ToolNode> parse(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            List<ToolNode> roots = new ArrayList<ToolNode>();
            for (int i = 0; i < arr.length(); i++) {
                roots.add(ToolNode.fromJson(arr.getJSONObject(i)));
            }
            return roots;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads in 4 KB chunks and decodes as UTF-8 once at the end, so multi-byte characters split
     * across chunks stay intact. The stream is closed even on failure.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        try {
            while ((n = in.read(tmp)) != -1) buf.write(tmp, 0, n);
        } finally {
            in.close();
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
