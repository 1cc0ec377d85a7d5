package cn.com.miretia.hothair;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    final Context ctx;
    /**
     * Shared palette as opaque ARGB; LINE is used for strokes and dividers.
     */
    static final int INK = 0xFF171817, MUTED = 0xFF737670, LINE = 0xFFE9EAE5, BASE = 0xFFF8F8F6;
    Ui(Context c){ctx=c;}
    /**
     * Converts dp to pixels, rounding half up. At density 2.75, 18 dp gives 49.5 + 0.5, which
     * becomes 50 px.
     */
    int dp(float v){return (int)(v*ctx.getResources().getDisplayMetrics().density+.5f);}
    TextView text(String s,int sp,int c,boolean b){TextView t=new TextView(ctx);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setFontFeatureSettings("kern");t.setLineSpacing(dp(3),1);if(b)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    LinearLayout column(){LinearLayout l=new LinearLayout(ctx);l.setOrientation(LinearLayout.VERTICAL);return l;}
    LinearLayout row(){LinearLayout l=new LinearLayout(ctx);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    GradientDrawable bg(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
    GradientDrawable outline(int fill,int radius){GradientDrawable d=bg(fill,radius);d.setStroke(dp(1),LINE);return d;}
    LinearLayout card(){LinearLayout l=column();l.setPadding(dp(18),dp(18),dp(18),dp(18));l.setBackground(outline(0xFFFFFFFF,18));return l;}
    /**
     * Child takes full width and its own height. The gap above it is given in dp.
     */
    void add(LinearLayout parent,View v,int topDp){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(topDp);parent.addView(v,p);}
    void divider(LinearLayout parent){View v=new View(ctx);v.setBackgroundColor(LINE);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(1));p.topMargin=dp(16);p.bottomMargin=dp(16);parent.addView(v,p);}
    /**
     * The label doubles as the content description, so screen readers read the button text. The
     * dark variant is white on INK; the light one is INK on an outlined white background.
     */
    TextView button(String s,boolean dark,Runnable click){TextView b=text(s,16,dark?0xFFFFFFFF:INK,true);b.setGravity(Gravity.CENTER);b.setMinHeight(dp(52));b.setPadding(dp(12),dp(12),dp(12),dp(12));b.setBackground(dark?bg(INK,14):outline(0xFFFFFFFF,14));b.setFocusable(true);b.setClickable(true);b.setContentDescription(s);b.setOnClickListener(v->click.run());return b;}
    ImageView icon(int drawable,int color,int sizeDp){ImageView i=new ImageView(ctx);i.setImageResource(drawable);i.setColorFilter(color);i.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp),dp(sizeDp)));return i;}
    ImageView brand(int sizeDp){ImageView i=new ImageView(ctx);i.setImageResource(R.drawable.brand_h);i.setScaleType(ImageView.ScaleType.FIT_CENTER);i.setContentDescription("热发统一 H 图标");i.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp),dp(sizeDp)));return i;}
    TextView tag(String s){TextView t=text(s,11,INK,false);t.setPadding(dp(9),dp(5),dp(9),dp(5));t.setBackground(bg(0xFFEEEEEA,8));return t;}
    LinearLayout header(String tagText,Runnable back){
        LinearLayout h=row();h.setPadding(dp(18),dp(10),dp(18),dp(10));h.setBackgroundColor(0xFFFFFFFF);
        h.addView(brand(44));
        LinearLayout wordmark=column();wordmark.setPadding(dp(7),0,0,0);
        wordmark.addView(text("热发",22,INK,true));wordmark.addView(text("HOTHAIR",9,MUTED,true));
        h.addView(wordmark,new LinearLayout.LayoutParams(0,-2,1));
        TextView t=text(tagText,12,MUTED,false);t.setPadding(dp(12),dp(10),0,dp(10));
        // Without a back action, the tag is a plain label and is neither clickable nor focusable.
        if(back!=null){t.setOnClickListener(v->back.run());t.setClickable(true);t.setFocusable(true);}
        h.addView(t);return h;
    }
    EditText field(String hint,String value,int lines){
        EditText e=new EditText(ctx);e.setTextSize(16);e.setTextColor(INK);e.setHintTextColor(MUTED);e.setHint(hint);e.setText(value);e.setPadding(dp(14),dp(12),dp(14),dp(12));e.setBackground(outline(0xFFFFFFFF,12));e.setMinHeight(dp(52));
        // One line means a single-line field; more lines make it multi-line with text starting at
        // the top.
        e.setSingleLine(lines==1);e.setMinLines(lines);if(lines>1){e.setGravity(Gravity.TOP);}
        return e;
    }
    TextView label(String s){TextView t=text(s,12,MUTED,true);t.setPadding(0,dp(14),0,dp(6));return t;}
}
