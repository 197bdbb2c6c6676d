/*
 * Robolectric tests for the credential screen and the classes behind it. Cards are found by their
 * position in the view tree. Saved fields are read back on a fresh screen. The engine switch is
 * followed through to the page MainActivity builds. CredentialStore is shown to keep entries, drop
 * tampered ones and check a PIN, and icon lookup by name is covered.
 */
package top.elrario.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class CredentialActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void keystore() {
        // Runs before each test so any code asking for the "AndroidKeyStore" provider finds one
        // under Robolectric.
        AndroidKeyStore.install();
    }

    /** 凭据页第 i 张卡片（标题、副标题之后） */
    private static LinearLayout card(CredentialActivity a, int i) {
        // The path is content, then ScrollView, then its LinearLayout, then the child at 2 + i,
        // which skips the title at 0 and the subtitle at 1; any change to that nesting breaks
        // every test here.
        return (LinearLayout) ((LinearLayout) ((ScrollView) ((android.view.ViewGroup) a.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0)).getChildAt(2 + i);
    }

    private static CredentialActivity screen() {
        return Robolectric.buildActivity(CredentialActivity.class).setup().get();
    }

    @Test
    public void showsOneCardPerPageAndSavedFieldsComeBack() {
        CredentialActivity a = screen();
        LinearLayout root = (LinearLayout) card(a, 0).getParent();
        // The 2 header views plus one card for each of the 9 pages.
        assertEquals(2 + 9, root.getChildCount());   // 9 个页面，分组不算
        // Card 2 is the CRM 一 tool. Its children are user at 1, password at 2, note at 3 and the
        // save button at 5.
        LinearLayout crm1 = card(a, 2);
        ((EditText) crm1.getChildAt(1)).setText("alice");
        ((EditText) crm1.getChildAt(2)).setText("s3cret");
        ((EditText) crm1.getChildAt(3)).setText("测试账号");
        crm1.getChildAt(5).performClick();
        assertEquals("已保存：CRM 一", ShadowToast.getTextOfLatestToast());

        // A new activity instance proves the values came from storage, not from retained view
        // state.
        LinearLayout again = card(screen(), 2);
        assertEquals("alice", ((EditText) again.getChildAt(1)).getText().toString());
        assertEquals("s3cret", ((EditText) again.getChildAt(2)).getText().toString());
        assertEquals("测试账号", ((EditText) again.getChildAt(3)).getText().toString());
    }

    @Test
    public void engineSwitchPersistsAndTheNextPageUsesIt() {
        // Card 0 is home; its child 4 is a row whose child 1 is the engine switch.
        Switch sw = (Switch) ((LinearLayout) card(screen(), 0).getChildAt(4)).getChildAt(1);
        assertFalse(sw.isChecked());
        sw.performClick();
        // This is the same preferences file and key pattern that MainActivity.createPage reads.
        assertEquals("webview", ctx.getSharedPreferences("engine", 0).getString("engine_home", null));
        assertEquals("首页 内核已切换为 WebView（下次打开生效）", ShadowToast.getTextOfLatestToast());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first loaded root is home; the page area is child 0 of the root frame under content.
        main.onSelect(ToolRegistry.load(main).get(0));
        android.view.ViewGroup pages = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup)
                main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(pages.getChildAt(0) instanceof android.webkit.WebView);
    }

    @Test
    public void storeKeepsEncryptedEntriesAndForgetsTampered() {
        CredentialStore store = new CredentialStore(ctx);
        store.save("t", "u", "p", null);
        CredentialStore.Cred c = store.get("t");
        assertEquals("u", c.user);
        assertEquals("p", c.pass);
        // A null note comes back as an empty string.
        assertEquals("", c.note);

        SharedPreferences prefs = ctx.getSharedPreferences("credentials", 0);
        byte[] raw = Base64.decode(prefs.getString("t", null), Base64.NO_WRAP);
        // Flips the lowest bit of the last byte, so the stored entry no longer decrypts and
        // verifies; get must give null rather than altered text.
        raw[raw.length - 1] ^= 1;
        prefs.edit().putString("t", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        assertNull(store.get("t"));

        store.remove("t");
        assertFalse(store.has("t"));
    }

    @Test
    public void pinAcceptsOnlyThePinSet() {
        CredentialStore store = new CredentialStore(ctx);
        assertFalse(store.hasPin());
        store.setPin("2468");
        assertTrue(store.hasPin());
        assertTrue(store.checkPin("2468"));
        assertFalse(store.checkPin("2469"));
    }

    @Test
    public void iconsResolveThroughThePinnedIds() {
        assertEquals("ic_home", ctx.getResources().getResourceEntryName(R.drawable.ic_home));
        // Unknown icon names give null rather than a fallback drawable.
        assertNotNull(IconSet.get(ctx, "home"));
        assertNull(IconSet.get(ctx, "nope"));
    }
}
