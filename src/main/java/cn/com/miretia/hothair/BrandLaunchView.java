/*
 * Full-screen launch view that plays a one-shot 2.6-second timeline: a slogan fades in, then a
 * three-piece logo mark grows in beside a brand name, then the whole view fades out, and finally a
 * completion callback runs at most once. The first onDraw posts startOnce. That method either
 * drives `time` from 0 to 2600 ms with a linear ValueAnimator or, when system animations are
 * disabled, jumps to 2400 and finishes on the next frame. onDraw turns `time` into alpha, offset
 * and growth values through unit and ease. finishNow can be reached from the animation's end, the
 * reduced-motion path or detachment from the window, and it tears down the animator before running
 * the callback.
 */
package cn.com.miretia.hothair;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class BrandLaunchView extends View {
    private final String name;
    private final String slogan;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each of these three shapes is defined in 0..1 unit coordinates; face scales it to the logo
     * box.
     */
    private final Path left = new Path();
    private final Path right = new Path();
    private final Path bridge = new Path();
    /**
     * These are kept as fields so the same Runnable instances can later be passed to
     * removeCallbacks.
     */
    private final Runnable begin = this::startOnce;
    private final Runnable reduced = this::finishNow;
    private Runnable completion;
    /**
     * Elapsed milliseconds on the 0..2600 timeline.
     */
    private float time;
    private ValueAnimator animator;
    private boolean drawn;
    private boolean started;
    private boolean finished;

    BrandLaunchView(Context context, Runnable completion) {
        super(context);
        this.completion = completion;
        name = "\u70ed\u53d1";
        slogan = "\u8ba9\u6bcf\u4e00\u6b21\u6539\u53d8\u66f4\u51fa\u5f69";
        setBackgroundColor(Ui.BASE);
        setClickable(true);
        setFocusable(false);
        setContentDescription(slogan + " \u00b7 " + name);
        polygon(left, 0f, .110f, .334f, .003f, .334f, .898f, 0f, 1f);
        polygon(right, .672f, .109f, 1f, 0f, 1f, .897f, .669f, .999f);
        polygon(bridge, .334f, .313f, 1f, .509f, 1f, .545f, .669f, .667f, .334f, .572f);
    }

    private static void polygon(Path path, float... p) {
        path.moveTo(p[0], p[1]);
        for (int index = 2; index < p.length; index += 2) path.lineTo(p[index], p[index + 1]);
        path.close();
    }

    /**
     * Clamped linear position of value within [start, end]; for example, unit(1092, 832, 1352) =
     * 260 / 520 = 0.5.
     */
    private static float unit(float value, float start, float end) {
        return Math.max(0f, Math.min(1f, (value - start) / (end - start)));
    }

    private void startOnce() {
        if (started || finished || !isAttachedToWindow()) return;
        started = true;
        if (!ValueAnimator.areAnimatorsEnabled()) {
            // By 2400 every entry window has ended (the latest ends at 1612) and the fade-out has
            // not yet begun, so one full, opaque frame is shown before finishing.
            time = 2400f;
            invalidate();
            postOnAnimation(reduced);
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 2600f);
        animator.setDuration(2600);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(value -> {
            time = (float) value.getAnimatedValue();
            // The view fades from 1 to 0 over 2400–2600 ms; at 2500 the alpha is 0.5.
            setAlpha(1f - unit(time, 2400f, 2600f));
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { finishNow(); }
        });
        animator.start();
    }

    void finishNow() {
        if (finished) return;
        finished = true;
        removeCallbacks(begin);
        removeCallbacks(reduced);
        if (animator != null) {
            // Listeners are removed before cancel, so the end callback that cancel triggers cannot
            // re-enter this method.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        Runnable value = completion;
        // The field is cleared before the callback runs, so a re-entrant call cannot run it a
        // second time.
        completion = null;
        if (value != null) value.run();
    }

    @Override protected void onDetachedFromWindow() {
        // Detaching still runs the completion, so a view that is removed early does not leave its
        // caller waiting.
        finishNow();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The timeline starts only after the first frame is drawn.
        if (!drawn) {
            drawn = true;
            postOnAnimation(begin);
        }
        float width = getWidth();
        float height = getHeight();
        if (width <= 0f || height <= 0f) return;
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        // Sizes scale from a 390-unit reference width; at width 780 this gives 60 px.
        paint.setTextSize(width * 30f / 390f);
        float maxSlogan = width * .900f;
        float measuredSlogan = paint.measureText(slogan);
        if (measuredSlogan > maxSlogan) paint.setTextSize(paint.getTextSize() * maxSlogan / measuredSlogan);
        paint.setShader(null);
        paint.setColor(Ui.INK);
        paint.setAlpha(Math.round(unit(time, 0f, 832f) * 255f));
        // The slogan starts 5 dp lower and rises to its resting position by 832 ms.
        float rise = (1f - unit(time, 0f, 832f)) * 5f * getResources().getDisplayMetrics().density;
        // Subtracting half of ascent plus descent centres the glyphs vertically on the 43% line.
        canvas.drawText(slogan, width * .5f, height * .430f - (paint.ascent() + paint.descent()) * .5f + rise, paint);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(width * 25.7f / 390f);
        paint.setTextAlign(Paint.Align.LEFT);
        float fixedSize = width * 26.5f / 390f;
        float fixedHeight = width * 34.6f / 390f;
        float gap = width * 8f / 390f;
        float textWidth = paint.measureText(name);
        // Centres the combined logo, gap and name horizontally.
        float startX = (width - fixedSize - gap - textWidth) * .5f;
        float centerY = height * .760f;
        // The outer pieces grow over 832–1352 ms and the bridge over 1092–1612 ms; ease makes each
        // piece start fast and settle slowly.
        face(canvas, right, startX, centerY - fixedHeight * .5f, fixedSize, fixedHeight, ease(unit(time, 832f, 1352f)), 0, Ui.ACCENT, Ui.ACCENT);
        face(canvas, bridge, startX, centerY - fixedHeight * .5f, fixedSize, fixedHeight, ease(unit(time, 1092f, 1612f)), 1, Ui.ACCENT, 0xFF7041C8);
        face(canvas, left, startX, centerY - fixedHeight * .5f, fixedSize, fixedHeight, ease(unit(time, 832f, 1352f)), 2, Ui.ACCENT_LIGHT, Ui.ACCENT);
        paint.setShader(null);
        paint.setColor(Ui.INK);
        paint.setAlpha(Math.round(unit(time, 832f, 1430f) * 255f));
        canvas.drawText(name, startX + fixedSize + gap, centerY - (paint.ascent() + paint.descent()) * .5f, paint);
        paint.setAlpha(255);
    }

    /**
     * Maps the unit path into the box at x, y. progress stretches it horizontally from x = .334 in
     * mode 1, upward from the bottom edge in mode 2, and downward from the top otherwise.
     */
    private void face(Canvas canvas, Path path, float x, float y, float width, float height, float progress, int mode, int start, int end) {
        if (progress <= 0f) return;
        int save = canvas.save();
        canvas.translate(x, y);
        canvas.scale(width, height);
        if (mode == 1) { canvas.translate(.334f, 0f); canvas.scale(progress, 1f); canvas.translate(-.334f, 0f); }
        else if (mode == 2) { canvas.translate(0f, 1f); canvas.scale(1f, progress); canvas.translate(0f, -1f); }
        else canvas.scale(1f, progress);
        // The gradient is set in unit space, so it runs diagonally across the scaled box from
        // start to end.
        paint.setShader(new LinearGradient(0f, 0f, 1f, 1f, start, end, Shader.TileMode.CLAMP));
        paint.setAlpha(255);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
        paint.setShader(null);
    }

    /**
     * Cubic ease-out; for example, ease(0.5) = 1 - 0.125 = 0.875.
     */
    private static float ease(float value) {
        float inverted = 1f - value;
        return 1f - inverted * inverted * inverted;
    }
}
