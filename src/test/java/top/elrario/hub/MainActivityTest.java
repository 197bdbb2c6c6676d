/*
 * Drives MainActivity under Robolectric through real touch events on its menu. The menu's rows are
 * addressed by their offset from its central axis. Tests cover page creation per engine, page
 * reuse, group navigation, long press, refresh, Basic Auth answers and the red badge set. The
 * GeckoView stubs show the loaded address as text, which the assertions read. Private menu fields
 * are inspected by reflection.
 */
package top.elrario.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private FrameLayout pages;
    private View refresh, fab;
    private SliderMenuView menu;

    @Before
    public void start() {
        // Installed before the activity is built, since onCreate constructs a CredentialStore.
        AndroidKeyStore.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The indexes below follow the addView order in MainActivity.onCreate.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        pages = (FrameLayout) root.getChildAt(0);
        refresh = root.getChildAt(1);
        fab = root.getChildAt(2);
        menu = (SliderMenuView) root.getChildAt(3);
    }

    @Test
    public void startShowsBallAndRefreshWithMenuHidden() {
        assertTrue(fab instanceof FabView && fab.isShown());
        assertTrue(refresh instanceof RefreshView && refresh.isShown());
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void pageOpensInItsEngineAndIsReusedWhenChosenAgain() throws Exception {
        // Must be set before the first selection; the page is built once and later preference
        // changes do not touch it.
        engine("home", "webview");
        openMenu();
        tapRow(0);
        WebView home = (WebView) pages.getChildAt(0);
        assertEquals("https://home.example/", shadowOf(home).getLastLoadedUrl());
        assertTrue(home.getSettings().getJavaScriptEnabled());

        openMenu();
        tapRow(1);
        // The Gecko page lands at child 1 because pages are appended in the order they were first
        // chosen.
        GeckoView evidence = (GeckoView) pages.getChildAt(1);
        assertEquals("https://evidence.example/", evidence.getText().toString());
        assertEquals(View.GONE, home.getVisibility());

        openMenu();
        assertTrue(badges("loadedKeys").containsAll(Set.of("home", "evidence")));
        tapRow(0);
        // Still 2 children: choosing home again reused its page instead of building one.
        assertEquals(2, pages.getChildCount());
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.GONE, evidence.getVisibility());
    }

    @Test
    public void groupDrillsInAndSidewaysSwipeComesBack() {
        openMenu();
        // Row 2 at the top level is a group, so the tap opens it instead of selecting a page.
        tapRow(2);           // 开发环境
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // A 60dp sideways drag inside a group goes back one level and leaves the menu open.
        touch(MotionEvent.ACTION_MOVE, 60 * dp(), 0);
        touch(MotionEvent.ACTION_UP, 60 * dp(), 0);
        assertTrue(menu.isOpen());
        tapRow(0);
        assertEquals("https://home.example/", ((GeckoView) pages.getChildAt(0)).getText().toString());

        openMenu();
        tapRow(2);
        tapRow(3);           // aw-cms：节点默认 webview
        // No engine preference was set, so the node's own webview default applies.
        assertEquals("https://aw-cms.dev.example/", shadowOf((WebView) pages.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void longPressOpensCredentialsAtThatTool() {
        openMenu();
        touch(MotionEvent.ACTION_DOWN, 0, 1);
        // Waits past the long-press delay with the finger still down; row 1 is evidence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(menu.isOpen());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CredentialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("evidence", started.getStringExtra("focusKey"));
    }

    @Test
    public void refreshReloadsThePageShown() {
        // Nothing is shown yet, so this must not throw.
        refresh.performClick();  // 没有页面时什么都不做
        engine("home", "webview");
        openMenu();
        tapRow(0);
        refresh.performClick();
        assertEquals(1, shadowOf((WebView) pages.getChildAt(0)).getReloadInvocations());
    }

    @Test
    public void basicAuthIsAnsweredWithSavedCredentialsInEitherEngine() {
        CredentialStore store = new CredentialStore(activity);
        // Saved before the pages exist; later removal must change the answers, which shows the
        // store is read at each challenge.
        store.save("crm1", "alice", "s3cret", "");
        store.save("crm-prod", "bob", "pw", "");
        engine("crm-prod", "webview");
        openMenu();
        tapRow(2);
        tapRow(0);        // 开发环境 › crm1：Gecko
        openMenu();
        tapRow(3);
        tapRow(0);        // 生产环境 › crm-prod：WebView

        // poll(0) returns at once because the stub result is already complete.
        PromptDelegate.PromptResponse answer = geckoAuth(0).poll(0);
        assertEquals("alice", answer.username);
        assertEquals("s3cret", answer.password);
        assertEquals("proceed bob pw", webAuth(1));

        store.remove("crm1");
        store.remove("crm-prod");
        // crm1 has no credentials now, so the Gecko delegate gives null and WebView falls back to
        // cancelling.
        assertNull(geckoAuth(0));
        assertEquals("cancel", webAuth(1));
    }

    @Test
    public void redBadgeLeavesToolOnceItsCredentialsAreSaved() throws Exception {
        openMenu();
        // All 9 pages start without credentials.
        assertEquals(9, badges("unboundKeys").size());
        // Closed first so the next openMenu recomputes the sets.
        menu.close();
        new CredentialStore(activity).save("home", "u", "p", "");
        openMenu();
        assertEquals(8, badges("unboundKeys").size());
        assertFalse(badges("unboundKeys").contains("home"));
    }

    private GeckoResult<PromptDelegate.PromptResponse> geckoAuth(int page) {
        GeckoView gv = (GeckoView) pages.getChildAt(page);
        // Calls the delegate directly in place of a server challenge.
        return gv.getSession().getPromptDelegate().onAuthPrompt(gv.getSession(), new PromptDelegate.AuthPrompt());
    }

    private String webAuth(int page) {
        WebView wv = (WebView) pages.getChildAt(page);
        String[] got = {null};
        // The handler records whether the client proceeded, and with what, or cancelled.
        shadowOf(wv).getWebViewClient().onReceivedHttpAuthRequest(wv, new HttpAuthHandler() {
            @Override public void proceed(String user, String pass) { got[0] = "proceed " + user + " " + pass; }
            @Override public void cancel() { got[0] = "cancel"; }
        }, "crm.example", "realm");
        return got[0];
    }

    private void engine(String key, String engine) {
        // apply writes to disk later, but the in-memory preferences change at once, so createPage
        // sees the value.
        activity.getSharedPreferences("engine", 0).edit().putString("engine_" + key, engine).apply();
    }

    private void openMenu() {
        fab.performClick();
        // Gives the menu's posted work time to run before checking that it opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(menu.isOpen());
    }

    private float dp() {
        return activity.getResources().getDisplayMetrics().density;
    }

    /** 点第 row 行（中轴为第 0 行） */
    private void tapRow(int row) {
        touch(MotionEvent.ACTION_DOWN, 0, row);
        touch(MotionEvent.ACTION_UP, 0, row);
    }

    private void touch(int action, float dx, int row) {
        // Row 0 sits at 42% of the height, and each row is 56dp further down; on an 800px-high
        // menu at density 1, row 1 is at y = 336 + 56 = 392.
        float x = menu.getWidth() / 2f + dx, y = menu.getHeight() * 0.42f + row * 56 * dp();
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        menu.dispatchTouchEvent(e);
        e.recycle();
    }

    @SuppressWarnings("unchecked")
    private Set<String> badges(String field) throws Exception {
        // The sets are private in SliderMenuView, so reflection is the only way to read them.
        Field f = SliderMenuView.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Set<String>) f.get(menu);
    }
}
