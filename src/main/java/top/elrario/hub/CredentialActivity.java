/*
 * Builds a scrollable screen with one card per tool, each showing the tool's coloured dot and
 * label, fields for its stored username, password and note, a switch for its rendering engine, and
 * a save button. Tools come from ToolRegistry.load flattened by flattenPages, and CredentialStore
 * both prefills the fields and receives saves. The engine choice is written to the "engine"
 * preferences on every toggle, while credentials are written only when save is pressed. When the
 * launching intent carries a focusKey equal to a tool key, the screen scrolls to that card after
 * layout.
 */
package top.elrario.hub;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 凭据管理：为每个工具录入用户名/密码/备注，用于自动登录注入；并可切换渲染内核。 */
public class CredentialActivity extends Activity {

    private static final int BG = Color.parseColor("#0B0E12");
    private static final int CARD = Color.parseColor("#14FFFFFF");
    private static final int ACCENT = Color.parseColor("#F0A83C");
    private static final int GRAY = Color.parseColor("#9AA7B4");

    /**
     * Created in onCreate before any card is built, since buildCard reads existing credentials
     * from it and the save buttons write through it.
     */
    private CredentialStore store;

    /**
     * Converts density-independent pixels to pixels; with density 2.75, dp(16) gives 44.0, which
     * callers truncate to int.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new CredentialStore(this);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) dp(16);
        root.setPadding(pad, pad, pad, pad);
        // The ScrollView holds only this one vertical column; every card is appended to root, not
        // to sv.
        sv.addView(root);

        TextView title = new TextView(this);
        title.setText("凭据管理");
        title.setTextSize(20);
        title.setTextColor(GRAY);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("用户名/密码仅存本机（Keystore 加密），用于自动登录注入");
        sub.setTextSize(12);
        sub.setTextColor(GRAY);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        subLp.topMargin = (int) dp(4);
        subLp.bottomMargin = (int) dp(12);
        root.addView(sub, subLp);

        // 若带 focusKey，启动后平滑滚动到该项
        String focusKey = getIntent().getStringExtra("focusKey");
        // Stays null when focusKey is absent or matches no tool, and then no scroll is scheduled.
        View focusView = null;

        List<ToolNode> all = ToolRegistry.flattenPages(ToolRegistry.load(this));
        for (ToolNode n : all) {
            LinearLayout card = buildCard(n);
            root.addView(card);
            // A null focusKey makes equals return false; if several tools share a key, the last
            // matching card is the one scrolled to.
            if (n.key.equals(focusKey)) focusView = card;
        }

        final View target = focusView;
        if (target != null) {
            // Deferred with post because getTop() only holds the card's offset after layout; read
            // right away it would still be 0, since the view is not attached until setContentView
            // below.
            sv.post(() -> sv.smoothScrollTo(0, target.getTop()));
        }

        setContentView(sv);
    }

    /**
     * Every listener created here captures n and this card's own EditTexts, so each save or toggle
     * touches only this tool's key.
     */
    private LinearLayout buildCard(ToolNode n) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int p = (int) dp(14);
        card.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setCornerRadius(dp(12));
        card.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = (int) dp(12);
        card.setLayoutParams(lp);

        // 标题行：节点色点 + 名称
        LinearLayout tRow = new LinearLayout(this);
        tRow.setOrientation(LinearLayout.HORIZONTAL);
        tRow.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(this);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws on a null or malformed string; the dot then falls back to GRAY
        // instead of breaking the screen.
        try { dotBg.setColor(Color.parseColor(n.color)); } catch (Exception e) { dotBg.setColor(GRAY); }
        dot.setBackground(dotBg);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams((int) dp(10), (int) dp(10));
        dlp.rightMargin = (int) dp(8);
        tRow.addView(dot, dlp);

        TextView tv = new TextView(this);
        tv.setText(n.icon + " " + n.name + "（" + n.key + "）");
        tv.setTextSize(15);
        tv.setTextColor(GRAY);
        tRow.addView(tv);
        card.addView(tRow);

        // Null when nothing is stored or the entry can't be decrypted or parsed, leaving the three
        // fields empty with only their hints.
        CredentialStore.Cred exist = store.get(n.key);

        EditText user = field("用户名", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText pass = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText note = field("备注", InputType.TYPE_CLASS_TEXT);
        if (exist != null) {
            user.setText(exist.user);
            pass.setText(exist.pass);
            note.setText(exist.note);
        }
        card.addView(user);
        card.addView(pass);
        card.addView(note);

        // 内核选择（Gecko/WebView）
        SharedPreferences enginePrefs = getSharedPreferences("engine", MODE_PRIVATE);
        // Stored per tool as engine_<key>, defaulting to the tool's own engine value; only the
        // exact string "webview" turns the switch on, so any other value, including null, shows
        // Gecko.
        boolean isWeb = "webview".equals(enginePrefs.getString("engine_" + n.key, n.engine));

        LinearLayout engRow = new LinearLayout(this);
        engRow.setOrientation(LinearLayout.HORIZONTAL);
        engRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams er = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        er.topMargin = (int) dp(8);
        engRow.setLayoutParams(er);
        TextView eLabel = new TextView(this);
        eLabel.setText("渲染内核");
        eLabel.setTextSize(13);
        eLabel.setTextColor(GRAY);
        engRow.addView(eLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch engT = new Switch(this);
        engT.setText(isWeb ? "WebView" : "Gecko");
        engT.setTextColor(GRAY);
        engT.setChecked(isWeb);
        engT.setOnCheckedChangeListener((b, checked) -> {
            // Persisted at once with apply, independent of the save button; b is the switch
            // itself, so its label follows the new state.
            enginePrefs.edit().putString("engine_" + n.key, checked ? "webview" : "gecko").apply();
            b.setText(checked ? "WebView" : "Gecko");
            Toast.makeText(this, n.name + " 内核已切换为 " + (checked ? "WebView" : "Gecko") + "（下次打开生效）", Toast.LENGTH_SHORT).show();
        });
        engRow.addView(engT);
        card.addView(engRow);

        Button save = new Button(this);
        save.setText("保存");
        save.setTextColor(Color.WHITE);
        GradientDrawable sbBg = new GradientDrawable();
        sbBg.setColor(ACCENT);
        sbBg.setCornerRadius(dp(20));
        save.setBackground(sbBg);
        LinearLayout.LayoutParams sblp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sblp.topMargin = (int) dp(8);
        save.setLayoutParams(sblp);
        save.setOnClickListener(v -> {
            // Reads the fields at click time, so later edits are what get stored; empty fields are
            // saved as empty strings, and a false result leaves the earlier entry in place.
            boolean ok = store.save(n.key, user.getText().toString(), pass.getText().toString(), note.getText().toString());
            Toast.makeText(this, (ok ? "已保存：" : "保存失败：") + n.name, Toast.LENGTH_SHORT).show();
        });
        card.addView(save);

        return card;
    }

    /**
     * Builds a full-width single-line input with the given hint and input type, spaced 6dp below
     * the view above it.
     */
    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = (int) dp(6);
        e.setLayoutParams(lp);
        return e;
    }
}
