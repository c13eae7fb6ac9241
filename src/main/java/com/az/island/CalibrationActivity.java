/*
 * The 自助适配 screen, built in code like MainActivity: the user picks a part that IslandView draws
 * and nudges its values. Each change is saved at once to the "az" store under the keys that
 * IslandView.loadTuning reads, and pushed to the running overlay through AzIslandService.instance.
 */
package com.az.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public class CalibrationActivity extends Activity {

    /**
     * INK colours the title, labels and button text, BG fills the scroll view behind everything,
     * and SUB colours the subtitle.
     */
    private static final int INK = 0xFF101613, BG = 0xFFF4F8F5, SUB = 0xFF7C8B83;

    /** Page names; pages 0..3 are IslandView.E_TIME..E_BAT, 4 and 5 its E_NET value and unit groups. */
    static final String[] PAGES = {"时间", "信号", "WiFi", "电池", "网络·值", "网络·单位", "双卡", "全局"};

    /** One saved value: label, key, loadTuning's default, an older key it falls back to, step. */
    private static final class Field {
        /**
         * A null oldKey means the value has no earlier key to fall back to, so only key and def
         * are read.
         */
        final String label, key, oldKey; final float def, step;
        Field(String label, String key, float def, String oldKey, float step) {
            this.label = label; this.key = key; this.def = def; this.oldKey = oldKey; this.step = step;
        }
    }

    /**
     * The "az" store, opened in onCreate before buildUi so that the first showPage can read
     * values.
     */
    private SharedPreferences prefs;
    /**
     * The container under the tabs that showPage empties and refills whenever the page changes.
     */
    private LinearLayout rows;
    /**
     * The page now on show; resetPage and every +/- click read it to decide which fields to write
     * and push.
     */
    private int page;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("az", MODE_PRIVATE);
        // Any failure while building the screen goes to CrashActivity.launch instead of escaping
        // onCreate.
        try { buildUi(); } catch (Throwable t) { CrashActivity.launch(this, t); }
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(24), dp(56), dp(24), dp(32));
        scroll.addView(c);

        TextView title = new TextView(this);
        title.setText("自助适配");
        title.setTextSize(30); title.setTextColor(INK);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        c.addView(title);
        TextView sub = new TextView(this);
        sub.setText("选择部件，微调位置 / 大小 / 粗细，改动即时保存并生效");
        sub.setTextSize(13); sub.setTextColor(SUB);
        sub.setPadding(0, dp(6), 0, dp(16));
        c.addView(sub);

        HorizontalScrollView tabsScroll = new HorizontalScrollView(this);
        LinearLayout tabs = new LinearLayout(this);
        tabsScroll.addView(tabs);
        // Each tab gets a final copy of its index, because the click lambda must capture a value
        // that does not change with the loop.
        for (int i = 0; i < PAGES.length; i++) {
            final int p = i;
            Button t = small(PAGES[i], () -> showPage(p));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
            lp.setMargins(0, 0, dp(8), 0);
            tabs.addView(t, lp);
        }
        c.addView(tabsScroll);

        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(0, dp(12), 0, 0);
        c.addView(rows);

        Button reset = small("恢复缺省（本部件）", this::resetPage);
        reset.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.setMargins(0, dp(16), 0, 0);
        c.addView(reset, lp);

        setContentView(scroll);
        // Page 0 is shown first, which needs rows to exist already, so this must stay after rows
        // is added.
        showPage(0);
    }

    /** The values of a page, with loadTuning's keys and defaults. */
    static Field[] fields(int page) {
        // The per-part pages share one key pattern with the page index appended, so page 2 uses
        // t_x2, t_y2, t_s2 and t_w2; offsets start at 0 and size and weight at 1.
        if (page <= IslandView.E_BAT) return new Field[]{
                new Field("X 偏移", "t_x" + page, 0f, null, 1f),
                new Field("Y 偏移", "t_y" + page, 0f, null, 1f),
                new Field("大小", "t_s" + page, 1f, null, 0.05f),
                new Field("粗细", "t_w" + page, 1f, null, 0.1f)};
        // The value group reads its new g_ keys but falls back to the t_4 keys and net_w, so
        // values saved before the g_ keys existed still show until the first nudge writes a g_
        // key.
        if (page == IslandView.E_NET) return new Field[]{
                new Field("X 偏移", "g_x", 0f, "t_x4", 1f),
                new Field("Y 偏移", "g_y", 0f, "t_y4", 1f),
                new Field("大小", "g_s", 1f, "t_s4", 0.05f),
                new Field("粗细", "g_w", 1f, "t_w4", 0.1f),
                new Field("横向缩放", "g_scale", 1f, "net_w", 0.05f)};
        // The unit group's X offset starts at 18 rather than 0, which is what a reset writes back
        // (the reset test expects 18.00).
        if (page == IslandView.E_NETA) return new Field[]{
                new Field("X 偏移", "a_x", 18f, null, 1f),
                new Field("Y 偏移", "a_y", 0f, null, 1f),
                new Field("大小", "a_s", 1f, null, 0.05f),
                new Field("粗细", "a_w", 1f, null, 0.1f),
                new Field("横向缩放", "a_scale", 1f, "net_w2", 0.05f)};
        // Page 6 has eight fields in a fixed order; push hands the first five to setDualStyle and
        // the last three to setDualGeom, so reordering here changes what the overlay receives.
        if (page == 6) return new Field[]{
                new Field("行间距", "d_gap", 6f, null, 0.5f),
                new Field("缩放", "d_scale", 0.45f, null, 0.05f),
                new Field("X 微调", "d_dx", 0f, null, 1f),
                new Field("格间隙", "b_gap", 8f, null, 0.5f),
                new Field("双卡圆角", "b_rad", 8f, null, 0.5f),
                new Field("单格宽", "d_bw", 16f, null, 1f),
                new Field("上行高", "d_top", 1f, null, 0.05f),
                new Field("下行高", "d_bot", 0.45f, null, 0.05f)};
        // Any page past 6, in practice 7 (全局), gets these three fields, whose order push relies
        // on: radius, nub X, font weight.
        return new Field[]{
                new Field("单卡圆角", "b_rad1", 2.5f, null, 0.5f),
                new Field("电池舌头 X", "nub_x", 0f, null, 0.5f),
                new Field("全局字重", "font_w", 1f, null, 0.1f)};
    }

    private float value(Field f) {
        // A saved new key always wins; only if it is absent is the old key tried, then the
        // default. Example: with g_x unset and t_x4 = 5, X shows 5.00; after one + it saves g_x =
        // 6 and t_x4 is no longer read.
        return prefs.getFloat(f.key, f.oldKey == null ? f.def : prefs.getFloat(f.oldKey, f.def));
    }

    /**
     * Rebuilds the rows for page p, tagging each label with its key and each button with key plus
     * "-" or "+", the tags the tests use to find them.
     */
    private void showPage(int p) {
        page = p;
        rows.removeAllViews();
        TextView head = new TextView(this);
        head.setText("当前部件：" + PAGES[p]);
        head.setTextSize(15); head.setTextColor(INK);
        head.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        rows.addView(head);
        for (Field f : fields(p)) {
            LinearLayout row = new LinearLayout(this);
            row.setPadding(0, dp(8), 0, 0);
            TextView label = new TextView(this);
            label.setTag(f.key);
            label.setTextSize(14); label.setTextColor(INK);
            label.setText(f.label + "  " + fmt(value(f)));
            row.addView(label, new LinearLayout.LayoutParams(0, dp(44), 1f));
            // sign takes only -1 then +1, so each row gets a minus button followed by a plus
            // button.
            for (int sign = -1; sign <= 1; sign += 2) {
                final float d = sign * f.step;
                Button btn = small(sign < 0 ? "－" : "＋", () -> {
                    // Starts from the saved value, not the label, and rounds to three decimals so
                    // repeated float steps do not drift: 1.0 plus two 0.1 steps is stored as 1.2
                    // and shown as 1.20.
                    float v = Math.round((value(f) + d) * 1000f) / 1000f;
                    prefs.edit().putFloat(f.key, v).apply();
                    label.setText(f.label + "  " + fmt(v));
                    // page still equals the row's page here, because switching pages removes these
                    // buttons.
                    push(page);
                });
                btn.setTag(f.key + (sign < 0 ? "-" : "+"));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(44));
                lp.setMargins(dp(8), 0, 0, 0);
                row.addView(btn, lp);
            }
            rows.addView(row);
        }
    }

    private void resetPage() {
        SharedPreferences.Editor e = prefs.edit();
        // Writes the defaults to the new keys instead of removing them, so an older fallback key
        // cannot reappear after a reset; other pages' keys are untouched.
        for (Field f : fields(page)) e.putFloat(f.key, f.def);
        e.apply();
        push(page);
        // Rebuilding the page puts the default values back into the labels.
        showPage(page);
    }

    /** Sends a page's saved values to the running overlay, in IslandView's argument order. */
    private void push(int p) {
        AzIslandService s = AzIslandService.instance;
        // Without a running service the values are only saved; the overlay picks them up when it
        // next loads its tuning.
        if (s == null) return;
        float[] v = new float[fields(p).length];
        for (int i = 0; i < v.length; i++) v[i] = value(fields(p)[i]);
        // On the per-part pages, offset and size go through applyTuning and weight goes through
        // applyWeight.
        if (p <= IslandView.E_BAT) { s.applyTuning(p, v[0], v[1], v[2]); s.applyWeight(p, v[3]); }
        else if (p == IslandView.E_NET) s.setNetGroup(v[0], v[1], v[2], v[3], v[4]);
        else if (p == IslandView.E_NETA) s.setAGroup(v[0], v[1], v[2], v[3], v[4]);
        else if (p == 6) { s.setDualStyle(v[0], v[1], v[2], v[3], v[4]); s.setDualGeom(v[5], v[6], v[7]); }
        else {
            // The dual-card radius b_rad is edited on page 6 but read here straight from the
            // store, with the same default of 8, so setBarRadius always gets both radii.
            s.setBarRadius(v[0], prefs.getFloat("b_rad", 8f));
            s.setNubX(v[1]);
            s.setFontWeight(v[2]);
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot on every device, so 1.2 shows as "1.20".
     */
    private static String fmt(float v) { return String.format(Locale.ROOT, "%.2f", v); }

    /**
     * A white button with 16 dp corners; clearing the state list animator removes the press
     * elevation animation.
     */
    private Button small(String s, Runnable r) {
        Button b = new Button(this);
        b.setText(s); b.setAllCaps(false); b.setTextSize(14);
        b.setTextColor(INK);
        b.setBackground(round(0xFFFFFFFF, 16));
        b.setStateListAnimator(null);
        // Like MainActivity's wrap(): a failing step never closes the screen.
        b.setOnClickListener(v -> { try { r.run(); } catch (Throwable ignored) {} });
        return b;
    }

    /**
     * The dp argument is in dp and is converted to pixels for the corner radius.
     */
    private GradientDrawable round(int color, int dp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color); d.setCornerRadius(dp(dp));
        return d;
    }

    /**
     * Converts dp to whole pixels by the screen density; for example, 44 dp at density 2.75 is 121
     * px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
