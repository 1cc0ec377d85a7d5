/*
 * Builds the app's dark-themed views in code from one Context, so screens share colors, rounded
 * backgrounds, touch targets and accessibility labels. The text helpers all start from text(),
 * which creates ActionTextView; once a click listener is set, that view adds ripple feedback, a
 * 48dp minimum size and button semantics. add() places a child at full width with a top margin,
 * and it links an EditText to a label() view added just before it in the same parent, using
 * LABEL_TAG. Larger pieces such as header, cell, tile and group are made from row, column, bg,
 * ripple and icon.
 */
package cn.com.miretia.hothair;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

final class Ui {
    /**
     * These are fully opaque ARGB colors. BASE backs headers; SURFACE fills cards, fields and
     * groups; LINE draws strokes and dividers; ACCENT_INK is the text color on ACCENT_LIGHT
     * primary buttons.
     */
    static final int BASE = 0xFF111214;
    static final int SURFACE = 0xFF1D1E22;
    static final int LINE = 0xFF39353F;
    static final int ACCENT = 0xFFA16AFF;
    static final int ACCENT_LIGHT = 0xFFD6A5FF;
    static final int ACCENT_INK = 0xFF160C23;
    static final int INK = 0xFFF5F5F7;
    static final int MUTED = 0xFFAAA6B3;
    /** Tag that marks a label view so the next editor added gets linked to it. */
    private static final String LABEL_TAG = "ui:field-label";

    /**
     * Every view is created with this Context and resources come from it; header() also checks
     * whether it is a MainActivity.
     */
    final Context c;

    Ui(Context c) {
        this.c = c;
    }

    /** Converts density-independent pixels to pixels, rounded. */
    int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: at density
        // 2.75, 14dp gives 38.5 + 0.5 = 39.0, so 39 px.
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new ActionTextView(c);
        view.setText(value);
        // Sizes below 13sp are raised to 13. Callers that need smaller text, such as tag(), the
        // shortcut label and the page header's demo marker, call setTextSize again after this
        // returns.
        view.setTextSize(Math.max(13, sizeSp));
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        view.setLineSpacing(dpToPx(1), 1.04f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Bold text of 20sp or larger is marked as an accessibility heading on API 28 and later,
        // so large titles get heading navigation without calling heading().
        if (Build.VERSION.SDK_INT >= 28 && bold && sizeSp >= 20) {
            view.setAccessibilityHeading(true);
        }
        return view;
    }

    /** Content TextView that is also explicitly activatable by accessibility services. */
    private final class ActionTextView extends TextView {
        ActionTextView(Context context) {
            super(context);
        }

        /**
         * This is an inner class because it uses dpToPx() and ripple() from the enclosing Ui.
         */
        @Override
        public void setOnClickListener(OnClickListener listener) {
            super.setOnClickListener(listener);
            if (listener != null) {
                // The 48dp minimum in both directions gives short labels a full touch target;
                // Math.max keeps any larger minimum that was set earlier.
                setMinimumHeight(Math.max(getMinimumHeight(), dpToPx(48)));
                setMinimumWidth(Math.max(getMinimumWidth(), dpToPx(48)));
                setFocusable(true);
                setClickable(true);
                // Give clickable text visible tap feedback.
                if (!(getBackground() instanceof RippleDrawable)) {
                    setBackground(
                            ripple(getBackground(), 14));
                }
            } else {
                // Passing null turns clickable and focusable off, so
                // onInitializeAccessibilityNodeInfo stops reporting the view as a button.
                setClickable(false);
                setFocusable(false);
            }
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(
                AccessibilityNodeInfo info
        ) {
            super.onInitializeAccessibilityNodeInfo(info);
            if (isClickable()) {
                // Report clickable text as a button to accessibility services.
                info.setClassName(Button.class.getName());
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // The view is dimmed to 60% alpha because the single text color set by text() has no
            // disabled state of its own.
            setAlpha(enabled ? 1f : 0.6f);
        }
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    GradientDrawable bg(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    GradientDrawable outline(int fill, int radiusDp) {
        GradientDrawable drawable = bg(fill, radiusDp);
        // The stroke is 1dp wide in LINE, drawn around the same rounded fill that bg() makes.
        drawable.setStroke(dpToPx(1), LINE);
        return drawable;
    }

    Drawable ripple(Drawable content, int radiusDp) {
        // The ripple tint is ACCENT with alpha 0x33. The white rounded mask only sets the ripple's
        // shape to the given corner radius; its color is never drawn.
        return new RippleDrawable(
                ColorStateList.valueOf(
                        0x33A16AFF), content, bg(0xFFFFFFFF, radiusDp)
        );
    }

    LinearLayout card() {
        LinearLayout layout = column();
        // 14dp of padding on every side over a SURFACE fill with 12dp corners.
        layout.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        layout.setBackground(bg(SURFACE, 12));
        return layout;
    }

    void add(LinearLayout parent, View child, int topDp) {
        // Associate a tagged label with the editor added right after it so
        // accessibility services have an explicit label relationship.
        if (
                child instanceof EditText && parent.getChildCount() > 0
        ) {
            View previous = parent.getChildAt(
                    parent.getChildCount() - 1
            );
            if (LABEL_TAG.equals(previous.getTag())) {
                // setLabelFor needs a real id, so one is generated only when it is missing;
                // editors from field() already have one.
                if (child.getId() == View.NO_ID) {
                    child.setId(View.generateViewId());
                }
                previous.setLabelFor(child.getId());
            }
        }
        ViewGroup.LayoutParams oldParams = child.getLayoutParams();
        // The width always becomes MATCH_PARENT. Only an explicit positive pixel height is kept:
        // 120 stays 120, while MATCH_PARENT (-1), WRAP_CONTENT (-2) or no params become
        // WRAP_CONTENT. Old margins are dropped, and only the top margin is set.
        int height = oldParams != null && oldParams.height > 0
                ? oldParams.height
                : LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        params.topMargin = dpToPx(topDp);
        parent.addView(child, params);
    }

    void divider(LinearLayout parent) {
        View line = new View(c);
        // The divider is decoration only, so it is hidden from accessibility, with 16dp of space
        // above and below.
        line.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        );
        params.topMargin = dpToPx(16);
        params.bottomMargin = dpToPx(16);
        parent.addView(line, params);
    }

    TextView button(String label, boolean primary, Runnable action) {
        TextView view = text(
                label, 16, primary ? ACCENT_INK : INK, true
        );
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dpToPx(48));
        view.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        view.setBackground(
                bg(primary ? ACCENT_LIGHT : SURFACE, 12));
        // A null action passes a null listener, which ActionTextView turns into a view that can't
        // be clicked or focused.
        view.setOnClickListener(action == null ? null : ignored -> action.run());
        return view;
    }

    ImageView icon(int resource, int color, int sizeDp) {
        ImageView view = new ImageView(c);
        view.setImageResource(resource);
        // The icon is tinted through a color filter. It is hidden from accessibility because cell,
        // shortcut and tile each put a content description on the enclosing view.
        view.setColorFilter(color);
        view.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        view.setLayoutParams(
                new LinearLayout.LayoutParams(
                        dpToPx(sizeDp), dpToPx(sizeDp)
                )
        );
        return view;
    }

    ImageView brand(int sizeDp) {
        ImageView view = new ImageView(c);
        // The launcher image carries a fixed content description; header() hides it because the
        // app name beside it already names the app.
        view.setImageResource(R.mipmap.ic_launcher);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription("热发 H 标志");
        view.setLayoutParams(
                new LinearLayout.LayoutParams(
                        dpToPx(sizeDp), dpToPx(sizeDp)
                )
        );
        return view;
    }

    TextView tag(String value) {
        TextView view = text(value, 11, ACCENT_LIGHT, false);
        // This restores 11sp after text() raised the size to its 13sp floor.
        view.setTextSize(11);
        view.setPadding(
                dpToPx(6), dpToPx(3), dpToPx(6), dpToPx(3)
        );
        view.setBackground(bg(0xFF282230, 5));
        return view;
    }

    /**
     * action must not be null because equals is called on it. When it matches the settings label,
     * a gear icon button is used. Otherwise it is plain text, shown muted and not clickable when
     * onAction is null.
     */
    LinearLayout header(String action, Runnable onAction) {
        LinearLayout header = row();
        header.setPadding(dpToPx(18), dpToPx(4), dpToPx(12), dpToPx(4));
        header.setMinimumHeight(dpToPx(54));
        header.setBackgroundColor(BASE);
        // Decorative brand mark: the app name beside it is the accessible name.
        ImageView mark = brand(30);
        mark.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        header.addView(mark);
        TextView appName = text("热发", 20, INK, true);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        markParams.leftMargin = dpToPx(7);
        header.addView(appName, markParams);
        if (DemoData.active(c)) {
            TextView demo = tag("演示");
            demo.setTextSize(11);
            demo.setPadding(dpToPx(8), dpToPx(3), dpToPx(8), dpToPx(3));
            // Only a MainActivity context can handle the tap, which calls switchDemo(false); under
            // any other context the tag only shows.
            if (c instanceof MainActivity) {
                demo.setOnClickListener(v ->
                        ((MainActivity) c).switchDemo(false));
            }
            demo.setMinimumHeight(dpToPx(32));
            demo.setMinimumWidth(dpToPx(42));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(32));
            lp.rightMargin = dpToPx(10);
            header.addView(demo, lp);
        }
        if (action.equals("设置")) {
            ImageButton settings = iconButton(
                    R.drawable.ic_m_settings, "设置", onAction);
            settings.setBackground(
                    ripple(bg(BASE, 12), 12));
            header.addView(
                    settings,
                    new LinearLayout.LayoutParams(
                            dpToPx(44), dpToPx(44)));
        } else {
            TextView trailing = text(
                    action, 14, onAction != null ? INK : MUTED, false);
            trailing.setGravity(Gravity.CENTER);
            trailing.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
            if (onAction != null) {
                trailing.setOnClickListener(ignored -> onAction.run());
            }
            trailing.setMinimumHeight(dpToPx(44));
            header.addView(trailing);
        }
        return header;
    }

    /** Header for detail pages with a back button and a single-line title. */
    LinearLayout pageHeader(String title, Runnable onBack) {
        LinearLayout header = row();
        header.setPadding(dpToPx(4), dpToPx(2), dpToPx(10), dpToPx(2));
        header.setMinimumHeight(dpToPx(52));
        ImageButton back = iconButton(
                R.drawable.ic_m_arrow_back, "返回", onBack);
        // The back button's ripple has square corners (radius 0) over the header color.
        back.setBackground(
                ripple(bg(BASE, 0), 0));
        header.addView(back, new LinearLayout.LayoutParams(
                dpToPx(44), dpToPx(44)));
        TextView heading = text(title, 18, INK, true);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setTag("page-title");
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headingParams.leftMargin = dpToPx(4);
        header.addView(heading, headingParams);
        if (DemoData.active(c)) {
            TextView demo = text("演示", 11, MUTED, false);
            // This restores 11sp after text() raised the marker to 13sp.
            demo.setTextSize(11);
            header.addView(demo);
        }
        return header;
    }

    LinearLayout group() {
        LinearLayout group = column();
        group.setBackground(
                bg(SURFACE, 10));
        // Clipping to the outline keeps children inside the group's 10dp rounded corners,
        // including cell ripples whose backgrounds are square.
        group.setClipToOutline(true);
        return group;
    }

    View line() {
        View line = new View(c);
        line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(1)
        );
        // The separator is inset 52dp on the left and 14dp on the right, so it does not run under
        // the cell icons.
        params.leftMargin = dpToPx(52);
        params.rightMargin = dpToPx(14);
        line.setLayoutParams(params);
        return line;
    }

    LinearLayout cell(
            int icon,
            String titleValue,
            String subtitleValue,
            Runnable action
    ) {
        LinearLayout row = row();
        row.setPadding(dpToPx(12), dpToPx(9), dpToPx(12), dpToPx(9));
        row.setMinimumHeight(dpToPx(52));
        row.addView(icon(icon, MUTED, 21));
        LinearLayout textColumn = column();
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        columnParams.leftMargin = dpToPx(12);
        textColumn.addView(text(titleValue, 15, INK, false));
        if (subtitleValue != null && !subtitleValue.isEmpty()) {
            add(
                    textColumn,
                    text(subtitleValue, 12, MUTED, false),
                    3);
        }
        row.addView(textColumn, columnParams);
        row.addView(icon(
                R.drawable.ic_m_chevron_right, MUTED, 17));
        // The row is described by its title alone; the subtitle is not part of the description.
        row.setContentDescription(titleValue);
        // Square SURFACE content with a 10dp ripple mask, so the fill stays square and the group's
        // clipping rounds the corners.
        row.setBackground(ripple(bg(SURFACE, 0), 10));
        row.setOnClickListener(ignored -> action.run());
        row.setFocusable(true);
        return row;
    }

    LinearLayout shortcut(int icon, String labelValue, Runnable action) {
        LinearLayout cell = column();
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dpToPx(2), dpToPx(10), dpToPx(2), dpToPx(10));
        cell.addView(icon(icon, INK, 25));
        TextView label = text(labelValue, 12, INK, false);
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        // Going through add() makes the label full width, so its center gravity centers the text
        // under the icon.
        add(cell, label, 7);
        cell.setMinimumHeight(dpToPx(68));
        cell.setOnClickListener(ignored -> action.run());
        cell.setContentDescription(labelValue);
        cell.setFocusable(true);
        return cell;
    }

    LinearLayout tile(
            int icon,
            String titleValue,
            String subtitleValue,
            Runnable action
    ) {
        LinearLayout tile = card();
        tile.addView(icon(icon, ACCENT_LIGHT, 29));
        LinearLayout titleRow = row();
        titleRow.addView(
                text(titleValue, 15, INK, true),
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1)
        );
        titleRow.addView(icon(
                R.drawable.ic_m_chevron_right, MUTED, 16));
        // add() stretches the title row to the card's width, so the weighted title pushes the
        // chevron to the right edge.
        add(tile, titleRow, 15);
        if (
                subtitleValue != null && !subtitleValue.isEmpty()
        ) {
            add(
                    tile,
                    text(subtitleValue, 12, MUTED, false),
                    5);
        }
        tile.setOnClickListener(ignored -> action.run());
        tile.setContentDescription(titleValue);
        tile.setFocusable(true);
        return tile;
    }

    TextView link(String value, Runnable action) {
        TextView link = text(value, 13, ACCENT_LIGHT, true);
        link.setPadding(
                dpToPx(2), dpToPx(7), dpToPx(2), dpToPx(7)
        );
        link.setOnClickListener(ignored -> action.run());
        // This runs after setOnClickListener, so the 40dp minimum replaces the 48dp minimum the
        // listener set.
        link.setMinimumHeight(dpToPx(40));
        return link;
    }

    EditText field(String hint, String value, int maxLines) {
        EditText input = new EditText(c);
        // The id is set up front so add() can link a preceding label() to this editor without
        // making a new id.
        input.setId(View.generateViewId());
        input.setTextSize(15);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setHint(hint);
        input.setText(value);
        input.setPadding(
                dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10)
        );
        input.setBackground(outline(SURFACE, 8));
        input.setMinHeight(dpToPx(44));
        // maxLines 1 gives a single-line editor whose keyboard action moves to the next field.
        // Above 1 it is multi-line, top-aligned and has no keyboard action. A value of 0 or less
        // still gets one minimum line and the single-line input type.
        input.setSingleLine(maxLines == 1);
        input.setMinLines(Math.max(1, maxLines));
        if (maxLines > 1) {
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setGravity(Gravity.TOP | Gravity.START);
            // The flags keep the keyboard from switching to fullscreen extract mode and ask it not
            // to learn from what is typed; autofill is turned off below.
            input.setImeOptions(
                    EditorInfo.IME_FLAG_NO_EXTRACT_UI
                            | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                            | EditorInfo.IME_ACTION_NONE);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setImeOptions(
                    EditorInfo.IME_FLAG_NO_EXTRACT_UI
                            | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                            | EditorInfo.IME_ACTION_NEXT);
        }
        input.setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO);
        return input;
    }

    /** Styles a spinner as an outlined field with a trailing arrow. */
    void decorateChoice(Spinner spinner) {
        RotateDrawable arrow = new RotateDrawable();
        arrow.setDrawable(c.getDrawable(R.drawable.ic_arrow));
        // From and to are both 90 degrees, so the level, set to its maximum of 10000, always draws
        // the arrow turned a quarter turn.
        arrow.setFromDegrees(90f);
        arrow.setToDegrees(90f);
        arrow.setLevel(10000);
        arrow.setTint(MUTED);
        LayerDrawable choice = new LayerDrawable(
                new Drawable[] {outline(SURFACE, 12), arrow});
        choice.setLayerSize(1, dpToPx(18), dpToPx(18));
        choice.setLayerGravity(1, Gravity.END | Gravity.CENTER_VERTICAL);
        choice.setLayerInsetRight(1, dpToPx(14));
        spinner.setBackground(choice);
        // The 42dp right padding keeps the selected text clear of the arrow, which takes the last
        // 32dp at the end (a 14dp inset plus its 18dp width).
        spinner.setPadding(dpToPx(2), dpToPx(4), dpToPx(42), dpToPx(4));
        spinner.setMinimumHeight(dpToPx(52));
    }

    TextView label(String value) {
        TextView label = text(value, 13, MUTED, false);
        // The tag makes add() link this label to an EditText added to the same parent immediately
        // after it.
        label.setTag(LABEL_TAG);
        label.setPadding(0, dpToPx(10), 0, dpToPx(4));
        return label;
    }

    ImageButton iconButton(
            int drawable,
            String description,
            Runnable action
    ) {
        ImageButton button = new ImageButton(c);
        button.setImageResource(drawable);
        button.setColorFilter(INK);
        button.setContentDescription(description);
        button.setMinimumWidth(dpToPx(48));
        button.setMinimumHeight(dpToPx(48));
        button.setPadding(
                dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12)
        );
        button.setBackground(ripple(
                bg(SURFACE, 12), 12));
        // With a null action no listener is set. The 48dp minimum and 12dp padding give the icon a
        // full touch target.
        if (action != null) button.setOnClickListener(ignored -> action.run());
        return button;
    }

    TextView heading(String value, int sizeSp) {
        TextView view = text(value, sizeSp, INK, true);
        // This marks the view as a heading at any size, unlike text(), which does so only for bold
        // text of 20sp or larger.
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        return view;
    }
}
