/*
 * Tests ToolRegistry against a real local HTTP server reached through the hub.registry.url system
 * property. It checks that a served list is cached and passed to the listener on the main thread,
 * and that failed fetches change nothing. It also covers load falling back from cache to the
 * bundled asset, and the parse and flattenPages rules.
 */
package top.elrario.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolRegistryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences cache = ctx.getSharedPreferences("registry_cache", Context.MODE_PRIVATE);
    private final String remoteUrl = System.getProperty("hub.registry.url");
    private HttpServer server;
    private CountDownLatch served;

    @After
    public void stop() {
        if (remoteUrl != null) System.setProperty("hub.registry.url", remoteUrl);
        if (server != null) server.stop(0);
    }

    /** 在 127.0.0.1 的空闲端口上提供一次应答，并把 hub.registry.url 指过去 */
    private void serve(int status, String body) throws Exception {
        // A fresh latch for each server; the handler counts it down only after the body is
        // written.
        CountDownLatch latch = served = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; backlog 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/registry.json", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the UTF-8 bytes, not from the character count.
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            latch.countDown();
        });
        server.start();
        System.setProperty("hub.registry.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/registry.json");
    }

    /** 拉取远程表，等到服务器应答、后台线程收尾，再跑主线程队列；返回监听器收到的表（及是否在主线程） */
    private List<Object> refresh() throws Exception {
        List<Object> got = new ArrayList<Object>();
        ToolRegistry.refreshRemote(ctx, roots -> {
            got.add(roots);
            got.add(Looper.myLooper() == Looper.getMainLooper());
        });
        // Fails if the server never receives the request within 5 seconds.
        assertTrue(served.await(5, TimeUnit.SECONDS));
        // Up to 50 rounds of 20ms, about one second, each running the main looper's queue so a
        // listener posted there can run; the loop stops as soon as something arrives.
        for (int i = 0; i < 50 && got.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got;
    }

    @Test
    public void servedRegistryIsCachedAndHandedToTheListenerOnTheMainThread() throws Exception {
        serve(200, "[{\"key\":\"remote\",\"url\":\"https://remote.example/\"}]");
        List<Object> got = refresh();
        @SuppressWarnings("unchecked")
        List<ToolNode> roots = (List<ToolNode>) got.get(0);
        assertEquals("remote", roots.get(0).key);
        assertEquals(true, got.get(1));
        // The served list was written to the cache, so a plain load now returns it.
        assertEquals("remote", ToolRegistry.load(ctx).get(0).key);
    }

    @Test
    public void failedFetchKeepsTheCacheAndCallsNoListener() throws Exception {
        // commit writes synchronously, so the cache is in place before the fetch.
        cache.edit().putString("json", "[{\"key\":\"old\"}]").commit();
        serve(404, "[{\"key\":\"remote\"}]");
        assertEquals(List.of(), refresh());
        // Stopped before serve replaces the field, or the first server would never be closed.
        server.stop(0);

        // A body that does not parse is treated like a failed fetch.
        serve(200, "not json");
        assertEquals(List.of(), refresh());
        assertEquals("[{\"key\":\"old\"}]", cache.getString("json", null));
    }

    @Test
    public void loadPrefersTheCacheAndFallsBackToTheBundledAsset() {
        cache.edit().putString("json", "[{\"key\":\"cached\"}]").commit();
        assertEquals("cached", ToolRegistry.load(ctx).get(0).key);
        cache.edit().putString("json", "{broken").commit();
        // Unparsable cache content falls back to the bundled asset, whose first root is home.
        assertEquals("home", ToolRegistry.load(ctx).get(0).key);
    }

    @Test
    public void parseRulesAndFlattenPages() {
        // A non-object element at the top level rejects the whole list.
        assertNull(ToolRegistry.parse("[{\"key\":\"a\"}, 1]"));
        // Inside children, the non-object 1 is skipped, so g keeps only a and h.
        List<ToolNode> roots = ToolRegistry.parse("[{\"key\":\"g\",\"type\":\"group\",\"children\":[{\"key\":\"a\"}, 1,"
                + "{\"key\":\"h\",\"type\":\"group\",\"children\":[{\"key\":\"b\"}]}]}, {\"key\":\"c\",\"name\":\"C\"}]");
        assertEquals(2, roots.get(0).children.size());
        // A node without a name takes its key as its name.
        assertEquals("a", roots.get(0).children.get(0).name);
        List<String> keys = new ArrayList<String>();
        for (ToolNode n : ToolRegistry.flattenPages(roots)) keys.add(n.key);
        // Pages come depth first, and groups are left out.
        assertEquals(List.of("a", "b", "c"), keys);
    }
}
