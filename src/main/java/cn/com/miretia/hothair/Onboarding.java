/*
 * Shows a full-screen, four-page introduction with a horizontally paging scroller and a bottom
 * dock holding a page indicator, back and next buttons. The outer layout and the inner Pager share
 * index, the current page, and width, the measured page width. All scroll offsets are index ×
 * width. Pager converts drags and flings into whole-page scrolls. It holds a requested page in
 * pendingPage until a layout pass has given every page the measured width. The finished callback
 * runs at most once, whether from the skip header or the last page's button.
 */
package cn.com.miretia.hothair;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class Onboarding extends LinearLayout {
    final Ui ui;
    /**
     * The array length sets the page count. descriptions is indexed by the same page number, so it
     * must be at least as long.
     */
    final String[] titles = {
            "满意的发型，\n值得被记住。", "先确认清楚，\n再决定怎么剪。",
            "洗过头，\n还满意吗？", "你的头发数据，\n留在你的终端。"};
    final String[] descriptions = {
            "客户留下满意发型与剪后感受，下次直接给理发师看，减少重复解释。",
            "把想保留、想调整和现场限制分开说明；客户与理发师当面确认。",
            "当天好看和自己洗后能打理，是两种体验。由本人记录洗后感受，给下一次留下依据。",
            "打开即是自己的发型库；专业管理在“我的”中。档案默认本机加密，AI 仅处理本次明确授权的照片和要求。"};
    int index = 0;
    /**
     * The starting value of 1 keeps the divisions in Pager finite before the first measure gives
     * the real width.
     */
    int width = 1;
    LinearLayout pages;
    Pager pager;
    TextView dots;
    TextView step;
    TextView previous;
    /**
     * The completed flag makes the skip action and the last-page button share one guarded
     * completion, so finished runs only once.
     */
    boolean completed;

    Onboarding(MainActivity activity, Runnable finished) {
        super(activity);
        ui = new Ui(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BASE);
        // The same runnable drives both the header's skip action and the last-page button.
        Runnable complete = () -> { if(!completed) { completed = true; finished.run(); } };
        addView(ui.header("跳过", complete));
        pager = new Pager(activity);
        pager.setHorizontalScrollBarEnabled(false);
        pager.setFillViewport(true);
        pager.setOverScrollMode(OVER_SCROLL_NEVER);
        pages = ui.row();
        for(int page = 0; page < titles.length; page++) {
            LinearLayout column = ui.column();
            column.setPadding(ui.dpToPx(24), ui.dpToPx(18), ui.dpToPx(24), ui.dpToPx(24));
            ui.add(column, ui.text("认识热发 · 0" + (page + 1), 13, Ui.MUTED, true), 0);
            ui.add(column, ui.heading(titles[page], 30), 8);
            ui.add(column, ui.text(descriptions[page], 16, Ui.MUTED, false), 16);

            LinearLayout preview = ui.card();
            preview.setBackground(ui.bg(Ui.BASE, 20));
            // Pages 0 to 2 get their own preview cards. Any other page index falls through to the
            // storage card.
            if(page == 0) {
                preview.addView(ui.brand(88));
                ui.add(preview, ui.heading("我的发型护照", 23), 12);
                ui.add(preview, ui.text("满意发型 · 多角度照片 · 剪后反馈", 14, Ui.MUTED, false), 8);
                ui.add(preview, ui.tag("档案示意"), 16);
            } else if(page == 1) {
                preview.addView(ui.heading("剪前确认", 21));
                ui.add(preview, ui.text("顶部保留纹理", 17, Ui.INK, false), 16);
                ui.divider(preview);
                preview.addView(ui.text("两侧自然过渡", 17, Ui.INK, false));
                ui.divider(preview);
                preview.addView(ui.text("刘海不要太短", 17, Ui.INK, false));
                ui.add(preview, ui.text("备注示意，以现场确认结果为准", 14, Ui.MUTED, false), 14);
            } else if(page == 2) {
                preview.addView(ui.heading("本人洗后反馈", 23));
                ui.add(preview, ui.text("洗后仍满意", 18, Ui.INK, true), 20);
                ui.divider(preview);
                preview.addView(ui.text("希望调整：发尾再轻一点", 17, Ui.INK, false));
                ui.add(preview, ui.text("反馈示意，以本人真实感受为准。\n旧档案不会自动标为洗后满意。", 15, Ui.MUTED, false), 18);
            } else {
                preview.addView(ui.brand(80));
                ui.add(preview, ui.heading("本机加密保存", 24), 12);
                ui.add(preview, ui.text("档案默认只在本机\nAI 仅处理本次授权照片\n专业资料独立空间", 16, Ui.MUTED, false), 18);
            }
            ui.add(column, preview, 24);
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.addView(column);
            // Each page starts width pixels wide, which is still 1. Pager.onMeasure later resizes
            // every page to the viewport.
            pages.addView(scroll, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
        }
        pager.addView(pages);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout dock = ui.column();
        dock.setPadding(ui.dpToPx(24), ui.dpToPx(12), ui.dpToPx(24), ui.dpToPx(16));
        dock.setBackgroundColor(Ui.BASE);
        dots = ui.text("", 14, Ui.MUTED, false);
        dots.setGravity(Gravity.CENTER);
        dots.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        dock.addView(dots);
        LinearLayout buttons = ui.row();
        // go clamps, so even an index of −1 stays on page 0. The button is also disabled there by
        // updatePage.
        previous = ui.button("上一页", false, () -> pager.go(index - 1));
        step = ui.button("下一页", true, () -> {
            // On the last page the primary button finishes onboarding instead of scrolling.
            if(index == titles.length - 1) complete.run();
            else pager.go(index + 1);
        });
        LinearLayout.LayoutParams leftButton = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        leftButton.rightMargin = ui.dpToPx(12);
        buttons.addView(previous, leftButton);
        buttons.addView(step, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ui.add(dock, buttons, 12);
        TextView hint = ui.text("左右滑动，或点按按钮翻页", 13, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        ui.add(dock, hint, 10);
        addView(dock);
        updatePage();
    }

    int getPageIndex() { return index; }

    void restorePage(int target) {
        // Out-of-range targets are clamped. A target of 7 becomes page 3 and −2 becomes page 0.
        // The actual scroll waits for onLayout.
        index = Math.max(0, Math.min(titles.length - 1, target));
        pager.pendingPage = index;
        updatePage();
        pager.requestLayout();
    }

    private void updatePage() {
        // This is needed because Pager callbacks can fire while the dock views are still null.
        if(dots == null) return;
        StringBuilder stars = new StringBuilder();
        // For index 1 this builds ○ ● ○ ○, each symbol followed by two spaces.
        for(int star = 0; star < titles.length; star++) stars.append(star == index ? "●" : "○").append("  ");
        dots.setText("第 " + (index + 1) + " / " + titles.length + " 页   " + stars);
        dots.setContentDescription("启动介绍，第 " + (index + 1) + " 页，共 " + titles.length + " 页");
        previous.setEnabled(index > 0);
        step.setText(index == titles.length - 1 ? "开始使用热发" : "下一页");
        // Only the visible page is exposed to accessibility services.
        for(int child = 0; child < pages.getChildCount(); child++)
            pages.getChildAt(child).setImportantForAccessibility(child == index
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    final class Pager extends HorizontalScrollView {
        int pendingPage = -1;
        boolean flingHandled;

        Pager(MainActivity activity) { super(activity); }

        void go(int target) {
            int clamped = Math.max(0, Math.min(titles.length - 1, target));
            // Only the scroll position changes here. index follows later through onScrollChanged.
            smoothScrollTo(clamped * width, 0);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // When the usable width changes, as on rotation, every page is resized and the current
            // index is queued for restoring. This keeps the same page in view.
            int measured = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
            if(measured > 0 && pages != null && measured != width) {
                width = measured;
                pendingPage = index;
                for(int child = 0; child < pages.getChildCount(); child++) {
                    View page = pages.getChildAt(child);
                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) page.getLayoutParams();
                    layout.width = width;
                    page.setLayoutParams(layout);
                }
            }
            super.onMeasure(widthSpec, heightSpec);
        }

        @Override
        protected void onSizeChanged(int w, int h, int previousW, int previousH) {
            // A size change alone also queues the current page, so onLayout can reapply its
            // offset.
            pendingPage = index;
            super.onSizeChanged(w, h, previousW, previousH);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The queued page is applied only once the first page really has the new width.
            // Otherwise the offset would point into stale geometry. With width 1080 and index 2,
            // this scrolls to 2160.
            if(pendingPage >= 0 && pages.getChildCount() > 0
                    && pages.getChildAt(0).getWidth() == width) {
                index = pendingPage;
                scrollTo(index * width, 0);
                pendingPage = -1;
                updatePage();
            }
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);
            // While a page is queued, scroll events come from relayout and must not overwrite
            // index.
            if(pendingPage >= 0) return;
            int closest = Math.max(0, Math.min(titles.length - 1,
                    Math.round((float) x / width)));
            if(closest != index) { index = closest; updatePage(); }
        }

        @Override
        public void fling(int velocityX) {
            // The default fling is replaced, so a flick moves by one page only. With scrollX 1500
            // and width 1080, current is 1 and next is 2. Positive velocity goes to page 2,
            // negative to page 1.
            flingHandled = true;
            int current = (int) Math.floor((float) getScrollX() / width);
            int next = (int) Math.ceil((float) getScrollX() / width);
            go(velocityX > 0 ? current + 1 : next - 1);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The flag is reset on each new gesture, so only a fling from this touch suppresses
            // the release snap.
            if(event.getActionMasked() == MotionEvent.ACTION_DOWN) flingHandled = false;
            boolean handled = super.onTouchEvent(event);
            if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                // The click is reported on every release so accessibility sees the touch handled.
                performClick();
                // A fling has already chosen the target page, so snapping again would undo it. The
                // flag is used up here, as a gesture whose touch-down a page took never resets it.
                if(flingHandled) { flingHandled = false; return handled; }
            } else if(event.getActionMasked() != MotionEvent.ACTION_CANCEL) return handled;
            // Snap to the nearest page when a drag ends without a fling.
            go(Math.round((float) getScrollX() / width));
            return handled;
        }

        /**
         * Always reports the click as handled. The ACTION_UP branch of onTouchEvent calls it on
         * every release.
         */
        @Override
        public boolean performClick() { super.performClick(); return true; }
    }
}
