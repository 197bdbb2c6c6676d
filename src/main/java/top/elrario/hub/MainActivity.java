/*
 * Hosts tool pages in one full-screen frame and shows one of them at a time, with a refresh button
 * and a floating ball layered above. Tapping the ball opens a SliderMenuView over the tool tree.
 * The menu calls back with a selection, a long press or a cancel. A selected tool's page is built
 * on first use as a WebView or a GeckoView, depending on its engine setting, and is then kept by
 * key and only shown or hidden. Basic Auth challenges from either engine are answered from
 * CredentialStore at the moment they arrive.
 */
package top.elrario.hub;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;

/** 主界面：工具页面区 + 刷新按钮 + 悬浮球，点球弹出滑动菜单选工具。 */
public class MainActivity extends Activity implements SliderMenuView.Callback {

    private static final int BG = Color.parseColor("#0B0E12");

    /**
     * Starts as the synchronously loaded list; the remote refresh callback may replace it later,
     * and openMenu reads whatever is current.
     */
    private List<ToolNode> roots;
    private CredentialStore store;
    private FrameLayout pageArea;
    private SliderMenuView menu;
    private GeckoRuntime runtime;
    /** 已加载的工具页面（按 key 保留，再次选中直接显示） */
    private final Map<String, View> pages = new HashMap<String, View>();
    /**
     * The page now visible; null until the first selection, in which case reload does nothing.
     */
    private View shown;

    /**
     * Truncates toward zero: at density 2.75, dp(44) is 121.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new CredentialStore(this);
        // Loaded before building views so the menu has a list even if the remote refresh never
        // succeeds.
        roots = ToolRegistry.load(this);
        // 远程拉到新表后，下次弹出菜单生效
        ToolRegistry.refreshRemote(this, r -> roots = r);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        pageArea = new FrameLayout(this);
        // Children are added in drawing order: pages, refresh, ball, then the menu last so it
        // covers everything; tests reach them by these indexes 0 to 3.
        root.addView(pageArea, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        RefreshView refresh = new RefreshView(this);
        refresh.setOnClickListener(v -> reload());
        root.addView(refresh, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END));

        FabView fab = new FabView(this);
        fab.setOnClickListener(v -> openMenu());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.BOTTOM | Gravity.END);
        // Keeps the ball 20dp from the end edge and 32dp from the bottom.
        flp.setMargins(0, 0, dp(20), dp(32));
        root.addView(fab, flp);

        menu = new SliderMenuView(this);
        root.addView(menu, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
    }

    private void openMenu() {
        // Recomputed on every open, so a tool whose credentials were saved since the last open
        // loses its badge.
        Set<String> unbound = new HashSet<String>();
        // Only pages are checked; groups never get a badge.
        for (ToolNode n : ToolRegistry.flattenPages(roots)) {
            if (!store.has(n.key)) unbound.add(n.key);
        }
        menu.setUnboundKeys(unbound);
        // A copy, so pages built after this call do not change the set the menu holds.
        menu.setLoadedKeys(new HashSet<String>(pages.keySet()));
        menu.open(roots, this);
    }

    @Override
    public void onSelect(ToolNode node) {
        View page = pages.get(node.key);
        // Each key gets one page for the life of the activity; a later engine change only affects
        // tools not yet opened.
        if (page == null) {
            page = createPage(node);
            pages.put(node.key, page);
            pageArea.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // GONE rather than removal keeps the hidden page loaded, with its state, for the next
        // selection.
        if (shown != null) shown.setVisibility(View.GONE);
        page.setVisibility(View.VISIBLE);
        shown = page;
    }

    @Override
    public void onCancel() {}

    @Override
    public void onLongPress(ToolNode node) {
        startActivity(new Intent(this, CredentialActivity.class).putExtra("focusKey", node.key));
    }

    /** 按内核设置建页面：engine_<key> 优先，回退节点默认；"webview" 用 WebView，其余用 Gecko */
    private View createPage(ToolNode node) {
        // Example: engine_home set to "webview" gives a WebView for home; with no preference,
        // node.engine decides; any other value, null included, gives Gecko.
        String engine = getSharedPreferences("engine", MODE_PRIVATE).getString("engine_" + node.key, node.engine);
        if ("webview".equals(engine)) {
            WebView wv = new WebView(this);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Credentials are read at challenge time, so saving or removing them affects
                    // pages already built.
                    CredentialStore.Cred c = basicAuth(node);
                    // Without saved credentials the default WebViewClient handling cancels the
                    // request.
                    if (c != null) handler.proceed(c.user, c.pass);
                    else super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            });
            wv.loadUrl(node.url);
            return wv;
        }
        // Created lazily on the first Gecko page and shared by every later session.
        if (runtime == null) runtime = GeckoRuntime.create(this);
        GeckoSession session = new GeckoSession();
        session.setPromptDelegate(new GeckoSession.PromptDelegate() {
            @Override
            public GeckoResult<PromptResponse> onAuthPrompt(GeckoSession s, AuthPrompt prompt) {
                CredentialStore.Cred c = basicAuth(node);
                // A null result leaves the prompt to the engine's default handling.
                return c != null ? GeckoResult.fromValue(prompt.confirm(c.user, c.pass)) : null;
            }
        });
        // The session is opened on the runtime before its GeckoView is attached and the address is
        // loaded.
        session.open(runtime);
        GeckoView gv = new GeckoView(this);
        gv.setSession(session);
        session.loadUri(node.url);
        return gv;
    }

    /** Basic Auth 工具已存的凭据；非 Basic Auth 或未存时为 null（内核走默认处理） */
    private CredentialStore.Cred basicAuth(ToolNode node) {
        // Tools not marked basicAuth get null even when credentials are stored for them.
        return node.basicAuth ? store.get(node.key) : null;
    }

    private void reload() {
        // Only the visible page is reloaded; with no page shown, neither branch runs.
        if (shown instanceof WebView) ((WebView) shown).reload();
        else if (shown instanceof GeckoView) ((GeckoView) shown).getSession().reload();
    }
}
