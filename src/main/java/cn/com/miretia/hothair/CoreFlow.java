/*
 * Builds and drives the content screens for the active workspace: searchable, filterable lists,
 * record detail pages, editors built from fixed personal layouts or ProfessionalSpec pages, and a
 * read-only view of inactive workspaces. All state lives in MainActivity fields that these methods
 * read and write, such as tab, query, statusFilter, draft, inputs, editorSchedule, route and body.
 * List builders therefore need body set first, and editors need draft set first. saveEditor
 * validates the draft, may build a patch for a linked appointment or customer record, and passes
 * both to vault.saveLinked before returning to the shell. PassportFlow receives this object and
 * handles the hair archive, some editors and pre-save checks.
 */
package cn.com.miretia.hothair;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns core list/detail/editor/mine workflows for the shared shell. */
final class CoreFlow {
    /**
     * The hosting activity; nearly every method reads or changes its shared fields rather than
     * keeping state here.
     */
    final MainActivity activity;
    final Ui ui;
    /**
     * Created with a reference back to this object, so the passport code can call the helpers
     * defined here.
     */
    final PassportFlow passport;
    /**
     * Maps each editor field key to the container it was added to, so reveal() can expand a
     * collapsed group before pointing at an invalid field; editor() clears it at the start of
     * every editor build.
     */
    final Map<String, LinearLayout> fieldGroups = new HashMap<>();

    CoreFlow(MainActivity activity) {
        this.activity = activity;
        ui = activity.u;
        passport = new PassportFlow(this);
    }

    /**
     * Workspace checks that pick layouts and wording throughout; when neither holds, the
     * non-stylist branches of the professional code apply.
     */
    boolean personal() { return activity.workspace.id.equals("personal"); }
    boolean stylist() { return activity.workspace.id.equals("stylist"); }

    /**
     * Tab 3 is the "mine" page in every workspace. Personal tabs 0 and 1 are the hair archive and
     * the catalog, and any other tab falls through to bookings. Non-personal workspaces share one
     * spec-driven page for tabs 0 to 2.
     */
    void render() {
        if (activity.tab == 3) { if (personal()) activity.platform.mine(); else mine(); return; }
        if (personal()) { if (activity.tab == 0) archive(); else if (activity.tab == 1) activity.platform.catalog(); else activity.platform.bookings(); }
        else professional();
    }

    /**
     * Empty-state card; passing a null action leaves out the button, so the click runnable is then
     * never used.
     */
    void empty(LinearLayout p, String title, String body, String action, Runnable click) {
        LinearLayout c = ui.card();
        c.addView(ui.heading(title, 20));
        ui.add(c, ui.text(body, 14, Ui.MUTED, false), 10);
        if (action != null) ui.add(c, ui.button(action, true, click), 18);
        ui.add(p, c, 18);
    }
    /**
     * Two equal-width buttons, each with layout weight 1, and only the first gets the primary
     * style flag. The 8dp right margin on the first keeps a gap between them.
     */
    void actionPair(LinearLayout p, String a, Runnable pa, String b, Runnable pb) {
        LinearLayout row = ui.row();
        TextView first = ui.button(a, true, pa);
        TextView second = ui.button(b, false, pb);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1f); left.rightMargin = ui.dpToPx(8);
        row.addView(first, left); row.addView(second, new LinearLayout.LayoutParams(0, -2, 1f));
        ui.add(p, row, 16);
    }
    /**
     * Returns the valid objects of one record type, newest first by updatedAt. A record without
     * updatedAt counts as 0 and sinks to the end. Array slots that are not JSON objects are
     * dropped.
     */
    List<JSONObject> records(String type) {
        JSONArray array = activity.items(type);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) result.add(array.optJSONObject(i));
        result.sort((x, y) -> Long.compare(y.optLong("updatedAt"), x.optLong("updatedAt")));
        return result;
    }

    /**
     * Linear scan over the sorted list, so the result is the first record with that id, or null if
     * none matches.
     */
    JSONObject find(String type, String id) {
        for (JSONObject item : records(type)) if (item.optString("id").equals(id)) return item;
        return null;
    }

    /**
     * Deep copy made by serialising and reparsing, so edits to the copy never reach the record
     * that is shown on screen.
     */
    JSONObject copy(JSONObject source) {
        try { return new JSONObject(source.toString()); }
        catch (Exception bug) { throw new IllegalStateException(bug); }
    }

    /**
     * Trims before the empty check, so a value of only spaces also yields the fallback.
     */
    String value(JSONObject record, String key, String fallback) {
        String value = record.optString(key).trim();
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Switching tabs clears the search text, the status and extra filters, and resets the status
     * to "全部" before redrawing, so no filter carries over from another tab.
     */
    void openTab(int tab) { activity.tab = tab; activity.query = ""; activity.statusFilter = "全部"; activity.extraFilters.clear(); activity.showApp(); }

    void archive() { passport.archive(); }

    /**
     * Rebuilds the hair list from scratch on each call, applying the hair filter and then a
     * case-insensitive substring match of the query against searchValues. The first card gets no
     * top margin and later cards get 12.
     */
    void fillHair(LinearLayout host, List<JSONObject> records) {
        host.removeAllViews();
        int shown = 0;
        for (JSONObject record : records) {
            // "最满意" matches favourites. Any other filter value must equal the record kind, and a
            // missing kind counts as "真实剪发", or as "AI方案" on an AI-generated record.
            if (!activity.hairFilter.equals("全部") && (activity.hairFilter.equals("最满意") ? !record.optBoolean("favorite") : !passport.kind(record).equals(activity.hairFilter))) continue;
            // Both sides are lower-cased with Locale.ROOT, so matching does not depend on the
            // device language; an empty query matches every record.
            if (!activity.searchValues("hair", record).toLowerCase(Locale.ROOT).contains(activity.query.toLowerCase(Locale.ROOT))) continue;
            LinearLayout card = ui.card();
            card.addView(ui.heading(record.optString("title"), 19));
            ui.add(card, ui.text(passport.evidence(record), 13, Ui.MUTED, false), 8);
            ui.add(card, ui.text(record.optString("date") + (record.optString("stylist").isEmpty() ? "" : " · " + record.optString("stylist")), 13, Ui.MUTED, false), 8);
            card.setOnClickListener(v -> activity.detail("hair", record, false));
            card.setContentDescription("查看发型：" + record.optString("title"));
            ui.add(host, card, shown++ == 0 ? 0 : 12);
        }
        // When no card passes the filters, this offers a reset. It clears the query and hair
        // filter, then redraws the history page if that is the current route, or the whole app
        // otherwise.
        if (shown == 0) empty(host, "没有匹配的发型", "换个关键词或清除筛选。", "清除筛选", () -> {
            activity.query = ""; activity.hairFilter = "全部";
            if (activity.route.equals("history")) passport.history(); else activity.render();
        });
    }

    /**
     * Personal contact book: add button, search and type chips, then a note that only contacts
     * added by the user are listed.
     */
    void providers() {
        title("我的理发师与店铺", "把熟悉的服务者留下，出门也方便联系。");
        ui.add(activity.body, ui.button("添加理发师或店铺", true, () -> activity.edit("section1", null)), 18);
        listTools("section1", new String[]{"全部", "理发师", "理发店"});
        ui.add(activity.body, ui.text("当前管理自己添加的联系人，尚无全国在线目录。", 13, Ui.MUTED, false), 18);
    }

    void appointments() {
        title("我的预约", "联系确认、安排时间，剪完再留下结果。");
        ui.add(activity.body, ui.button("安排一次理发", true, () -> activity.edit("section2", null)), 18);
        listTools("section2", new String[]{"全部", "待联系", "已确认", "已完成", "已取消"});
    }

    /**
     * Shared page for the stylist and store workspaces, where the tab picks the record type, the
     * title and the add-button wording. Tab 0 also shows the passport summary and a link to
     * service management.
     */
    void professional() {
        String type = activity.workspace.type(activity.tab);
        // records is read before readFailed is checked, the same order fillList and the pickers
        // use, and a failed read replaces the whole page with the error view.
        records(type);
        if (activity.readFailed) { ui.add(activity.body, activity.readError(), 10); return; }
        title(stylist()
                        ? activity.tab == 0 ? "先确认，再动剪" : activity.tab == 1 ? "我的客户" : "剪后作品"
                        : activity.tab == 0 ? "今天，接好每一位" : activity.tab == 1 ? "门店客户" : "人员排班",
                stylist()
                        ? activity.tab == 0 ? "从剪前确认到剪后反馈，跟进每一次服务。" : activity.tab == 1 ? "记住偏好，从客户档案直接安排服务。" : "让照片和技术说明一起留下。"
                        : activity.tab == 0 ? "接待、分配理发师、服务和结算。" : activity.tab == 1 ? "看清客户偏好与上次服务，再安排接待。" : "把员工、岗位和时间安排清楚。");
        if (activity.tab == 0) {
            passport.summary();
            ui.add(activity.body, ui.link("服务与预约管理", activity.platform::manage), 10);
        }
        String action = activity.tab == 0 ? stylist() ? "安排新服务" : "新增到店接待" : activity.tab == 1 ? "添加客户" : stylist() ? "保存剪后作品" : "安排一个班次";
        ui.add(activity.body, ui.button(action, true, () -> activity.edit(type, null)), 18);
        // Tab 0 offers the follow-up, today and all chips. Other tabs pass the single "全部", so
        // listTools draws no chips and shows every record that matches the search.
        listTools(type, activity.tab == 0 ? new String[]{"待跟进", "今日", "全部"} : new String[]{"全部"});
    }
    /**
     * Compares calendar days as yyyy-MM-dd strings, so any time earlier today counts. A zero or
     * negative value is never today, which keeps records without a schedule out of the "今日"
     * filter.
     */
    boolean isToday(long value) { return value > 0 && activity.formatDate(value, "yyyy-MM-dd").equals(activity.formatDate(System.currentTimeMillis(), "yyyy-MM-dd")); }
    /**
     * Statuses after which a record needs no further action; they drive the "待跟进" filter, the
     * appointment ordering and whether action buttons appear.
     */
    boolean terminal(JSONObject record) { return Arrays.asList("已完成", "已取消", "已结束", "已归档", "已撤下").contains(record.optString("status")); }

    /**
     * Draws the search box, optional filter chips and the list container into body, and rebuilds
     * the list whenever the query or a chip changes.
     */
    void listTools(String type, String[] filters) {
        EditText search = ui.field(activity.tab == 1 ? "搜索姓名、电话或偏好" : "搜索名称或服务内容", activity.query, 1);
        search.setContentDescription("搜索本机记录");
        ui.add(activity.body, search, 14);
        LinearLayout list = ui.column();
        // If the stored status filter is not offered on this page, it falls back to the first
        // option and is written back. For example, "已确认" from the appointments page becomes "待跟进"
        // on professional tab 0.
        String active = Arrays.asList(filters).contains(activity.statusFilter) ? activity.statusFilter : filters[0];
        activity.statusFilter = active;
        if (filters.length > 1) activity.filterChips(activity.body, filters, active, value -> { activity.statusFilter = value; fillList(list, type); });
        ui.add(activity.body, list, 14);
        fillList(list, type);
        // The text listener is attached after the first fill, so filling the box with the current
        // query does not trigger an extra rebuild.
        search.addTextChangedListener(activity.watch(value -> { activity.query = value; fillList(list, type); }));
    }

    /**
     * Rebuilds one list from the vault on every call, then filters, searches and renders a card
     * per matching record. The empty state tells a store with no records apart from one where
     * every record is filtered out.
     */
    void fillList(LinearLayout host, String type) {
        host.removeAllViews();
        List<JSONObject> records = records(type);
        if (activity.readFailed) { host.addView(activity.readError()); return; }
        // Personal appointments are reordered: open ones first, then by scheduled time with the
        // earliest first. A missing schedule counts as Long.MAX_VALUE, so among open appointments
        // one at time 500, one at time 100 and one without a time come out as 100, 500, then the
        // unscheduled one.
        if (personal() && type.equals("section2")) records.sort((x, y) -> {
            int result = Boolean.compare(terminal(x), terminal(y));
            return result == 0 ? Long.compare(x.optLong("schedule", Long.MAX_VALUE), y.optLong("schedule", Long.MAX_VALUE)) : result;
        });
        int shown = 0;
        for (JSONObject record : records) {
            String filter = activity.statusFilter;
            // Filter cases in order. "待跟进" hides terminal records, and "今日" hides records not
            // scheduled today. On the personal contact page, providerType is compared with the
            // chip, counting a missing type as "理发师". Everywhere else the chip must equal the
            // status.
            if (!filter.equals("全部") && (filter.equals("待跟进") ? terminal(record) : filter.equals("今日") ? !isToday(record.optLong("schedule")) : personal() && type.equals("section1") ? !record.optString("providerType", "理发师").equals(filter) : !record.optString("status").equals(filter))) continue;
            // providerType is added to the searchable text, so typing "理发店" finds shops even when
            // the name does not contain it.
            String searchable = activity.searchValues(type, record) + " " + record.optString("providerType");
            if (!searchable.toLowerCase(Locale.ROOT).contains(activity.query.toLowerCase(Locale.ROOT))) continue;
            LinearLayout box = ui.card();
            LinearLayout head = ui.row(); head.addView(ui.heading(record.optString("title"), 19), new LinearLayout.LayoutParams(0, -2, 1f));
            if (!record.optString("status").isEmpty()) head.addView(ui.tag(record.optString("status")));
            box.addView(head);
            String detail = personal() && type.equals("section1") ? record.optString("providerType", "理发师") : record.optString("category");
            long time = record.optLong("schedule");
            // The schedule is appended after the category or provider type, separated by " · "
            // only when that text is not empty.
            if (time > 0) detail += (detail.isEmpty() ? "" : " · ") + activity.formatDate(record.optLong("schedule"), "MM月dd日 HH:mm");
            if (!detail.isEmpty()) ui.add(box, ui.text(detail, 13, Ui.MUTED, false), 8);
            String extra = record.optString("notes");
            // On professional tab 0, the notes line is replaced by the customer, plus the assigned
            // stylist outside the stylist workspace. Missing names show placeholder text, so this
            // line is always present there.
            if (!personal() && activity.tab == 0) extra = "客户：" + value(record, "customer", "待补充") + (stylist() ? "" : " · 理发师：" + value(record, "assignedStylist", "未指定"));
            if (!extra.isEmpty()) ui.add(box, ui.text(activity.shorten(extra, 65), 14, Ui.MUTED, false), 8);
            if (stylist() && type.equals("section2")) {
                JSONArray photos = record.optJSONArray("photos");
                // Only stylist works (section2) show a preview, and only of the first photo.
                if (photos != null && photos.length() > 0) ui.add(box, activity.photoView(photos.optString(0), 160), 12);
            }
            String hint = personal() && type.equals("section1") ? "联系与预约" : !personal() && activity.tab == 1 ? "客户档案" : personal() && type.equals("section2") ? "查看预约" : "查看详情";
            box.setOnClickListener(v -> activity.detail(type, record, false));
            box.setContentDescription(hint + "：" + record.optString("title"));
            ui.add(host, box, shown++ == 0 ? 0 : 12);
        }
        // With zero stored records there is no reset button, since clearing filters could not show
        // anything. Otherwise "查看全部" clears the query and status and redraws through
        // refreshLocalList.
        if (shown == 0) empty(host, records.isEmpty() ? "从第一次记录开始" : "这里暂时没有匹配记录", records.isEmpty() ? "常用信息先填，其他细节随时补充。" : "可以切换到全部，或清除搜索。", records.isEmpty() ? null : "查看全部", () -> { activity.query = ""; activity.statusFilter = "全部"; refreshLocalList(type); });
    }

    /**
     * The personal contact and appointment lists live on their own pages outside the tab shell, so
     * they are rebuilt here with a fresh page as body. Every other type just redraws the whole
     * app.
     */
    void refreshLocalList(String type) {
        if (!personal() || !(type.equals("section1") || type.equals("section2"))) { activity.render(); return; }
        activity.route = "platform";
        // Returning from this page goes back to the app shell, and body must point at the new page
        // before providers() or appointments() add to it.
        LinearLayout shell = activity.page(type.equals("section1") ? "本机服务通讯录" : "本机预约计划", activity::showApp);
        activity.body = shell;
        if (type.equals("section1")) providers(); else appointments();
    }

    /**
     * Management page for professional workspaces: record count, service and quote links, settings
     * and a way back to the personal library.
     */
    void mine() {
        title(activity.workspace.name + "管理", "本机专业空间 · 与个人档案独立保存");
        // A failed count reports the failure but still builds the rest of the page.
        try { ui.add(activity.body, ui.text(activity.vault.count() + "条记录", 13, Ui.MUTED, false), 8); }
        catch (Exception ignored) { activity.failure(); }
        LinearLayout items = ui.group();
        items.addView(ui.cell(R.drawable.ic_m_storefront, "服务与预约", "管理发布的项目和收到的预约", activity.platform::manage));
        items.addView(ui.line());
        items.addView(ui.cell(R.drawable.ic_m_description, "方案与报价", "写清项目、价格和服务说明", activity.platform::quotes));
        items.addView(ui.line());
        items.addView(ui.cell(R.drawable.ic_m_confirmation_number, "优惠券管理", "发布、查看和撤回优惠", activity.platform::coupons));
        ui.add(activity.body, items, 22);
        LinearLayout settings = ui.group();
        settings.addView(ui.cell(R.drawable.ic_m_shield, "数据与隐私", "本机存储与截图保护", activity::showSettings)); settings.addView(ui.line());
        settings.addView(ui.cell(R.drawable.ic_m_description, "使用介绍", "了解档案、AI与服务流程", activity::showOnboarding)); settings.addView(ui.line());
        settings.addView(ui.cell(R.drawable.ic_m_description, "关于热发", "版本 " + activity.appVersion(), activity::about));
        ui.add(activity.body, settings, 18);
        ui.add(activity.body, ui.link("返回个人发型库", () -> activity.enterWorkspace("personal")), 16);
    }

    /**
     * Adds a collapsible section to a page and returns its content column for fields. The toggle
     * reads "收起" while open and "补充" while closed, and each click flips both the visibility and
     * the label.
     */
    LinearLayout group(LinearLayout page, String title, boolean expanded) {
        LinearLayout content = ui.column();
        content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // The empty runnable is a placeholder; the real listener is set just below because it
        // needs a reference to the toggle itself.
        TextView toggle = ui.link((expanded ? "收起 · " : "补充 · ") + title, () -> { });
        toggle.setOnClickListener(v -> {
            boolean hidden = content.getVisibility() != View.VISIBLE;
            content.setVisibility(hidden ? View.VISIBLE : View.GONE);
            toggle.setText((hidden ? "收起 · " : "补充 · ") + title);
        });
        // Lets reveal() expand this group and update its toggle text.
        content.setTag(new Object[]{toggle, title});
        ui.add(page, toggle, 18); ui.add(page, content, 0); return content;
    }

    /**
     * Wraps the activity's field builder and also records which container holds the key, for later
     * use by reveal().
     */
    void field(LinearLayout p, String key, String label, String hint, int lines) {
        activity.field(p, key, label, hint, lines);
        fieldGroups.put(key, p);
    }
    /**
     * The initial choice is whatever the draft already holds for this key, or the given fallback
     * on a new record.
     */
    void choice(LinearLayout p, String key, String label, String[] options, String fallback) { activity.choice(p, key, label, options, activity.draft.optString(key, fallback)); }
    /**
     * Date input that opens a picker instead of the keyboard. It defaults to today in yyyy-MM-dd
     * when empty.
     */
    void dateField(LinearLayout p) {
        field(p, "date", "理发日期", "选择日期", 1);
        EditText input = activity.inputs.get("date");
        if (input.getText().toString().isEmpty()) input.setText(activity.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
        input.setFocusable(false);
        input.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            // Text that does not parse leaves the calendar at the current date, so the picker
            // still opens.
            try { Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(input.getText().toString()); if (parsed != null) calendar.setTime(parsed); } catch (Exception ignored) { }
            // The picker's month is zero-based, so 1 is added before formatting; month index 0 is
            // written as "01".
            DatePickerDialog picker = new DatePickerDialog(activity, (selector, year, month, day) -> input.setText(String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day)), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)); picker.show();
        });
    }
    /**
     * Adds the schedule button used by editors and marks that this editor has a schedule. The time
     * itself is kept in activity.editorSchedule, with 0 meaning no time has been picked.
     */
    void time(LinearLayout p, String label, boolean optional) {
        activity.editorHasSchedule = true; ui.add(p, ui.label(label), 0);
        TextView picker = ui.button(activity.editorSchedule > 0 ? activity.formatDate(activity.editorSchedule, "yyyy年MM月dd日 HH:mm") : "选择时间", false, activity::pickTime);
        picker.setTag("schedule"); ui.add(p, picker, 0);
        // An optional time can be cleared, which resets editorSchedule to 0 and the button label
        // back to the prompt.
        if (optional) ui.add(p, ui.button("暂不指定时间", false, () -> { activity.editorSchedule = 0; picker.setText("选择时间"); }), 7);
    }
    /**
     * Photo section; the strip is stored on the activity before renderDraftPhotos runs, and
     * editor() resets it to null at the start of each build.
     */
    void photos(LinearLayout p, String hint) {
        ui.add(p, ui.label("照片 · 最多 3 张"), 0);
        ui.add(p, ui.text(hint, 13, Ui.MUTED, false), 0);
        activity.photoStrip = ui.column();
        ui.add(p, activity.photoStrip, 8); activity.renderDraftPhotos();
        ui.add(p, ui.button("添加照片", false, activity::pickPhoto), 10);
    }

    /**
     * Places the save button in a bar added to the parent of the current scroll view, so it stays
     * below the scrolling form instead of scrolling with it.
     */
    void footer(String action, String type) {
        LinearLayout bar = ui.column(); bar.setPadding(ui.dpToPx(20), ui.dpToPx(10), ui.dpToPx(20), ui.dpToPx(10)); bar.setBackgroundColor(Ui.BASE);
        bar.addView(ui.button(action, true, () -> activity.saveEditor(type)));
        ((LinearLayout) activity.currentScroll.getParent()).addView(bar);
    }

    /**
     * Entry point for every editor. It resets the per-editor state, then lets PassportFlow claim
     * the type. If PassportFlow returns false, the editor falls back to the personal or
     * professional layout.
     */
    void editor(LinearLayout p, String type) {
        fieldGroups.clear(); activity.photoStrip = null;
        if (passport.editor(p, type)) return;
        if (personal()) personalEditor(p, type);
        else professionalEditor(p, type);
    }

    /**
     * Three fixed personal layouts: a hair record, a barber or shop contact (section1), and any
     * other type as an appointment plan.
     */
    void personalEditor(LinearLayout p, String type) {
        if (type.equals("hair")) {
            photos(p, "正面、侧面或背面，任选需要保留的角度。");
            field(p, "title", "给发型起个名字", "例如：自然纹理短发", 1);
            field(p, "notes", "我喜欢什么 / 不想改什么", "例如：保留刘海，两侧不要推太高", 2);
            field(p, "keepGoals", "下次要保留什么", "例如：刘海长度、脸侧层次", 2);
            choice(p, "satisfaction", "剪后感受", new String[]{"尚未评价", "非常满意", "满意", "一般", "希望调整"}, "尚未评价");
            Switch favorite = new Switch(activity);
            favorite.setText("作为下次理发的满意参考"); favorite.setMinimumHeight(ui.dpToPx(48));
            favorite.setChecked(activity.editorFavorite);
            favorite.setOnCheckedChangeListener((v, checked) -> activity.editorFavorite = checked);
            ui.add(p, favorite, 12);
            // The extra-details group opens already expanded when the draft is in "result" mode,
            // which is used when recording what happened at a cut.
            LinearLayout more = group(p, "技术备注与其他信息", activity.draft.optString("_mode").equals("result"));
            field(more, "technical", "理发师技术备注", "请理发师确认：长度、层次、过渡与操作细节", 3);
            dateField(more);
            field(more, "stylist", "理发师 / 店铺", "记录实际服务者", 1);
            field(more, "maintenance", "回家怎么打理", "吹风方向、工具与耗时", 2);
            field(more, "nextAdjustment", "下次想调整什么", "例如：刘海再长一点", 2);
            field(more, "city", "理发城市", "手动填写", 1);
            choice(more, "kind", "记录类型", new String[]{"真实剪发", "方案草稿", "AI方案", "参考想法"}, "真实剪发");
            footer("保存发型档案", type);
        } else if (type.equals("section1")) {
            choice(p, "providerType", "添加谁", new String[]{"理发师", "理发店"}, "理发师");
            field(p, "title", "姓名 / 店名", "请输入理发师姓名或店名", 1);
            field(p, "phone", "联系电话", "方便你主动联系", 1);
            // Gives the activity the name and phone inputs just created, ahead of the button that
            // opens the system contact picker.
            activity.contactName = activity.inputs.get("title"); activity.contactPhone = activity.inputs.get("phone");
            ui.add(p, ui.button("从系统联系人选择", false, activity::pickContact), 10);
            field(p, "city", "城市 / 店铺地址", "例如：太原 · 柳巷", 1);
            LinearLayout service = group(p, "服务项目与备注", false);
            choice(service, "category", "常用项目", new String[]{"剪发", "染烫", "洗护造型", "其他"}, "剪发");
            field(service, "notes", "为什么记住TA", "擅长什么、我的沟通习惯", 2);
            footer("保存联系人", type);
        } else {
            ui.add(p, ui.button("从我的理发师与店铺选择", false, () -> pickProvider()), 12);
            field(p, "title", "和谁预约", "理发师姓名 / 店铺名称", 1);
            choice(p, "category", "这次做什么", new String[]{"剪发", "染烫", "洗护造型", "其他"}, "剪发");
            time(p, "预约时间", false);
            field(p, "notes", "剪前想说的", "提前确认的发型、价格或其他要求", 2);
            LinearLayout contact = group(p, "联系方式与进度", false);
            field(contact, "phone", "联系电话", "没有号码可以留空", 1);
            field(contact, "city", "到店地点", "店铺地址", 1);
            // The duration field accepts digits only; saveEditor still checks that the text parses
            // as a non-negative integer.
            field(contact, "duration", "预计时长（分钟）", "例如：60", 1); activity.inputs.get("duration").setInputType(InputType.TYPE_CLASS_NUMBER);
            choice(contact, "status", "确认进度", new String[]{"待联系", "已确认", "已完成", "已取消"}, "待联系");
            ui.add(p, ui.text("保存的是自己的计划，请联系对方确认。", 13, Ui.MUTED, false), 18);
            footer("保存预约计划", type);
        }
    }

    /**
     * Builds a professional editor from the workspace's ProfessionalSpec page. Keys in the basic
     * set are drawn at top level in spec order. All other spec fields go into a collapsed detail
     * group, with status and photos after them.
     */
    void professionalEditor(LinearLayout p, String type) {
        ProfessionalSpec.Page spec = ProfessionalSpec.get(activity.workspace.id, activity.typeTab(type));
        Set<String> basic = new java.util.LinkedHashSet<>();
        // section0 is the service or booking record that can be tied to a customer, and section1
        // is the customer profile.
        boolean archiveEntry = type.equals("section0"), personLike = type.equals("section1");
        if (archiveEntry) {
            ui.add(p, ui.button("从客户档案选择", false, this::pickCustomer), 12);
            basic.addAll(Arrays.asList("title", "customer", "category", "notes"));
            if (!stylist()) basic.addAll(Arrays.asList("assignedStylist", "quotedAmount"));
        } else if (personLike) {
            basic.addAll(Arrays.asList("title", "phone", "notes"));
        } else {
            if (stylist()) basic.addAll(Arrays.asList("title", "category", "notes", "imagePermission"));
            else basic.addAll(Arrays.asList("title", "category", "shiftEnd"));
        }
        // Result mode is either requested through the draft's _mode or implied by a stylist
        // service already waiting for follow-up. It moves the technical and follow-up fields to
        // the top level and changes the save label.
        boolean result = activity.draft.optString("_mode").equals("result") || (stylist() && archiveEntry && activity.draft.optString("status").equals("待回访"));
        if (result) basic.addAll(Arrays.asList("technical", "followup"));

        for (ProfessionalSpec.Field field : spec.fields) if (basic.contains(field.key)) renderField(p, field);
        // The stylist works page puts its schedule inside the detail group instead. The time is
        // optional for stylists and for store section0 and section1, but required for store shifts
        // (section2), which validateShift then checks.
        if (spec.hasSchedule && !(stylist() && type.equals("section2"))) time(p, spec.scheduleLabel, stylist() || !type.equals("section2"));
        if (archiveEntry) {
            LinearLayout plan = group(p, "剪前方案与现场限制", false);
            field(plan, "keepGoals", "本次保留", "例如：保留刘海", 2);
            field(plan, "changeGoals", "本次调整", "例如：发尾修短1厘米", 2);
            field(plan, "siteLimits", "现场限制 / 建议", "由理发师现场说明", 2);
        }

        LinearLayout detail = group(p, personLike ? (stylist() ? "发质、服务偏好与跟进" : "服务偏好与跟进") : "补充细节与进度", false);
        for (ProfessionalSpec.Field field : spec.fields) if (!basic.contains(field.key)) renderField(detail, field);
        // The status choices come from the spec based on the current status, and new records start
        // at the spec's default.
        choice(detail, "status", "当前进度", spec.statusesFor(activity.draft.optString("status")), spec.defaultStatus);
        if (stylist() && type.equals("section2")) time(detail, spec.scheduleLabel, true);
        if (archiveEntry || (stylist() && type.equals("section2"))) photos(p, stylist() ? "保存服务效果；作品授权可在详情中查看。" : "需要时再补充发型照片或服务凭证。");
        else photos(group(p, "补充照片", false), "仅保存与服务相关、已获得许可的资料。");
        footer(result ? "保存服务结果" : personLike ? "保存客户档案" : archiveEntry ? "保存服务安排" : stylist() ? "保存作品" : "保存班次", type);
    }

    /**
     * Draws one spec field: choices start on their first option, and text fields are capped at two
     * lines whatever the spec allows.
     */
    void renderField(LinearLayout parent, ProfessionalSpec.Field field) {
        if (field.isChoice()) choice(parent, field.key, field.label, field.options, field.options[0]);
        else {
            field(parent, field.key, field.label, field.key.equals("shiftEnd") ? "点选班次结束时间" : field.hint, field.lines > 1 ? 2 : 1);
            // For number classes, plain or decimal, the signed flag is added so the keyboard also
            // allows a minus sign. Other non-text input types are applied unchanged.
            if (field.inputType != InputType.TYPE_CLASS_TEXT) activity.inputs.get(field.key).setInputType(field.inputType | (field.inputType == InputType.TYPE_CLASS_NUMBER || field.inputType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
            if (field.key.equals("shiftEnd")) {
                EditText input = activity.inputs.get(field.key);
                input.setFocusable(false);
                input.setOnClickListener(v -> pickShiftEnd(input));
            }
        }
    }

    /**
     * Seeds the end-time picker at the shift start, or now if none is set, plus 8 hours
     * (28,800,000 ms). Existing text that parses as yyyy-MM-dd HH:mm replaces that seed.
     */
    void pickShiftEnd(EditText input) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((activity.editorSchedule > 0 ? activity.editorSchedule : System.currentTimeMillis()) + 8 * 3_600_000L);
        try { Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(input.getText().toString()); if (parsed != null) calendar.setTime(parsed); } catch (Exception ignored) { }
        // A date dialog runs first and its callback opens a 24-hour time dialog. Only after both
        // is the field written, so cancelling either leaves the old text.
        new DatePickerDialog(activity, (view, year, month, day) -> {
            calendar.set(year, month, day);
            new TimePickerDialog(activity, (tv, hour, minute) -> { calendar.set(Calendar.HOUR_OF_DAY, hour); calendar.set(Calendar.MINUTE, minute); input.setText(activity.formatDate(calendar.getTimeInMillis(), "yyyy-MM-dd HH:mm")); }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Fills the appointment form from a saved contact. The choice is linked through contactId, and
     * title, phone and city are copied only into inputs that exist in this editor.
     */
    void pickProvider() {
        List<JSONObject> providers = records("section1");
        if (activity.readFailed) { activity.failure(); return; }
        if (providers.isEmpty()) { activity.toast("请先添加理发师或店铺，也可以直接填姓名"); return; }
        // Labels are "title · city", so two entries with the same name can be told apart by city.
        String[] labels = providers.stream().map(record -> record.optString("title") + " · " + record.optString("city")).toArray(String[]::new);
        new AlertDialog.Builder(activity).setTitle("选择理发师或店铺").setItems(labels, (d, which) -> { JSONObject record = providers.get(which); try { activity.draft.put("contactId", record.optString("id")); } catch (Exception ignored) { } for (String key : new String[]{"title", "phone", "city"}) if (activity.inputs.containsKey(key)) activity.inputs.get(key).setText(record.optString(key)); }).setNegativeButton("取消", null).show();
    }

    /**
     * Fills a service form from a customer profile. The customer name is always replaced, while
     * the title ("name · 剪发") and notes are filled only when empty so typed text is not
     * overwritten.
     */
    void pickCustomer() {
        List<JSONObject> customers = records("section1");
        if (activity.readFailed) { activity.failure(); return; }
        if (customers.isEmpty()) { activity.toast("还没有客户档案，可以先手动填客户姓名"); return; }
        new AlertDialog.Builder(activity).setTitle("选择客户").setItems(customers.stream().map(record -> record.optString("title")).toArray(String[]::new), (d, which) -> {
            JSONObject record = customers.get(which);
            try { activity.draft.put("customerId", record.optString("id")); } catch (Exception ignored) { }
            activity.inputs.get("customer").setText(record.optString("title"));
            if (activity.inputs.get("title").getText().toString().isEmpty()) activity.inputs.get("title").setText(record.optString("title") + " · 剪发");
            if (activity.inputs.get("notes").getText().toString().isEmpty()) activity.inputs.get("notes").setText(record.optString("notes"));
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Points the user at a field that failed validation. It first opens the group holding the
     * field and updates its toggle label, using the tag set in group(). Keys without an input fall
     * back to a toast.
     */
    void reveal(String key, String message) {
        EditText input = activity.inputs.get(key);
        LinearLayout group = fieldGroups.get(key);
        if (group != null) {
            group.setVisibility(View.VISIBLE);
            Object tag = group.getTag();
            if (tag instanceof Object[]) { TextView toggle = (TextView) ((Object[]) tag)[0]; toggle.setText("收起 · " + ((Object[]) tag)[1]); }
        }
        if (input == null) { activity.toast(message); return; }
        // Scrolling is posted so it runs after the expanded group has been laid out; before that,
        // the input's size and position are not yet final.
        input.setError(message); input.requestFocus(); input.post(() -> input.requestRectangleOnScreen(new Rect(0, 0, input.getWidth(), input.getHeight()), false));
    }

    /**
     * Saves the open editor in these steps: collect the inputs, apply type-specific fixes and
     * checks, build an optional patch for one related record, save both through saveLinked, then
     * reset the editor and list state. Any exception keeps the draft and shows a dialog instead.
     */
    void saveEditor(String type) {
        try {
            activity.collectDraft();
            if (type.equals("hair") && activity.draft.optBoolean("aiGenerated")) activity.draft.put("kind", "AI方案");
            // PassportFlow can veto the save and is then responsible for telling the user why.
            if (!passport.beforeSave(type)) return;
            JSONObject record = activity.draft;
            if (DemoData.active(activity)) record.put("demo", true);
            if (record.optString("title").trim().isEmpty()) { reveal("title", personal() && type.equals("hair") ? "给这次发型起个名字" : "请填写姓名或名称"); return; }
            if (!personal()) {
                ProfessionalSpec.Page spec = ProfessionalSpec.get(activity.workspace.id, activity.typeTab(type));
                Map<String, String> values = new java.util.LinkedHashMap<>();
                for (ProfessionalSpec.Field field : spec.fields) values.put(field.key, record.optString(field.key));
                List<String> errors = spec.validate(values);
                if (!errors.isEmpty()) {
                    // Only the first error is shown. The field whose label appears in the message
                    // is revealed, and an error that names no field becomes a toast.
                    for (ProfessionalSpec.Field field : spec.fields) if (errors.get(0).contains(field.label)) { reveal(field.key, errors.get(0)); return; }
                    activity.toast(errors.get(0)); return;
                }
                if (!stylist() && type.equals("section2") && !validateShift(record)) return;
            } else if (type.equals("section2")) {
                String duration = record.optString("duration");
                // An empty duration is allowed. Text such as "-5" or "abc" fails the parse or sign
                // check and points at the field.
                if (!duration.isEmpty()) try { if (Integer.parseInt(duration) < 0) throw new NumberFormatException(); } catch (Exception bug) { reveal("duration", "请填写非负整数"); return; }
                record.put("member", activity.editorMember);
            }
            // _mode only steers the editor layout and is removed so it is not stored with the
            // record.
            record.remove("_mode");
            JSONObject patch = new JSONObject();
            String relatedType = "", relatedId = "";
            // A hair record made from an appointment marks that appointment "已完成" in the same
            // linked save. If the appointment was deleted, nothing is patched, but a failed read
            // aborts the whole save.
            if (personal() && type.equals("hair") && !record.optString("appointmentId").isEmpty()) {
                JSONObject appointment = find("section2", record.optString("appointmentId"));
                if (activity.readFailed) throw new IllegalStateException("Appointment read failed");
                if (appointment != null) { relatedType = "section2"; relatedId = record.optString("appointmentId"); patch.put("status", "已完成"); }
            }
            if (!personal() && type.equals("section0")) { relatedType = "section1"; relatedId = customerHistory(record, patch); }
            activity.vault.saveLinked(type, record, relatedType, relatedId, patch);
            activity.vault.clearEditorDraft();
            try { activity.vault.prunePhotos(); } catch (Exception ignored) { }
            activity.newPhotos.clear(); activity.query = ""; activity.statusFilter = "全部"; activity.extraFilters.clear();
            // After saving a hair record, the library switches to the member it was saved for;
            // other types return to the tab that owns the type.
            if (personal() && type.equals("hair")) { activity.member = activity.editorMember; activity.tab = 0; } else activity.tab = activity.typeTab(type);
            activity.draft = null; activity.toast("已保存到本机"); activity.showApp();
        } catch (Exception failure) {
            new AlertDialog.Builder(activity).setTitle("还没有保存成功")
                    .setMessage("填写内容仍保留。请检查本机存储后重试；原记录不会被覆盖为空。")
                    .setPositiveButton("继续编辑", null).show();
        }
    }

    /**
     * Decides whether saving a service should update a customer's last visit. It returns the
     * customer id when the patch has been filled, or "" when no linked update should happen. It
     * may also change the record by removing a stale customerId or setting completedAt.
     */
    String customerHistory(JSONObject record, JSONObject patch) throws Exception {
        String customerId = record.optString("customerId");
        JSONObject customer = customerId.isEmpty() ? null : find("section1", customerId);
        if (activity.readFailed) throw new IllegalStateException("Customer read failed");
        // When the customer's saved name no longer matches the typed customer name, the link is
        // dropped rather than updating the wrong profile.
        if (customer != null && !customer.optString("title").trim().equals(record.optString("customer").trim())) { record.remove("customerId"); return ""; }
        if (!Arrays.asList("待回访", "已完成").contains(record.optString("status"))) return "";
        long completedAt = record.optLong("completedAt");
        // completedAt is set once and kept. On a first completion it is now. When the saved
        // version was already complete, its completedAt, settledAt or updatedAt is reused in that
        // order, so re-saving does not move the visit date.
        if (completedAt == 0) {
            JSONObject previous = record.optString("id").isEmpty() ? null : find("section0", record.optString("id"));
            if (activity.readFailed) throw new IllegalStateException("Service read failed");
            completedAt = previous != null && Arrays.asList("待回访", "已完成").contains(previous.optString("status"))
                    ? previous.optLong("completedAt", previous.optLong("settledAt", previous.optLong("updatedAt", System.currentTimeMillis()))) : System.currentTimeMillis();
            record.put("completedAt", completedAt);
        }
        if (customer == null) return "";
        // Only a visit at least as recent as the stored one, or the customer's recorded last
        // service itself, updates the profile. With lastVisitAt 2000, a service completed at 1500
        // under another id makes no change.
        if (completedAt >= customer.optLong("lastVisitAt") || customer.optString("lastServiceId").equals(record.optString("id")))
            patch.put("lastVisitAt", completedAt).put("lastServiceTitle", record.optString("title"));
        else return "";
        return customerId;
    }

    /**
     * Shift checks for the store schedule: cancelled shifts skip everything, and an existing shift
     * with neither start nor end is accepted as is. Otherwise it needs a start, a well-formed end
     * after the start, and no overlap with the same person's other shifts.
     */
    boolean validateShift(JSONObject record) {
        if (record.optString("status").equals("已取消")) return true;
        String shiftEnd = record.optString("shiftEnd");
        if (record.has("id") && activity.editorSchedule == 0 && shiftEnd.isEmpty()) return true;
        if (activity.editorSchedule == 0) { activity.toast("请先选择班次开始时间"); return false; }
        long end;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA); format.setLenient(false);
            // Non-lenient parsing rejects impossible values such as month 13. The format-back
            // comparison also rejects text that parses but is written differently, such as a
            // one-digit hour.
            end = format.parse(shiftEnd).getTime(); if (!format.format(new Date(end)).equals(shiftEnd)) throw new IllegalArgumentException();
        } catch (Exception bug) { reveal("shiftEnd", "请填写 yyyy-MM-dd HH:mm 格式的结束时间"); return false; }
        if (end <= activity.editorSchedule) { reveal("shiftEnd", "结束时间应晚于开始时间"); return false; }
        // Other shifts match on title, trimmed and ignoring case, excluding this record and
        // cancelled ones. Two ranges overlap when each starts before the other ends, so 9–13 and
        // 13–17 touch but pass. Shifts whose end cannot be parsed are skipped.
        for (JSONObject other : records("section2")) if (!other.optString("id").equals(record.optString("id")) && !other.optString("status").equals("已取消") && other.optString("title").trim().equalsIgnoreCase(record.optString("title").trim()))
            try { long otherEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(other.optString("shiftEnd")).getTime(); if (other.optLong("schedule") > 0 && activity.editorSchedule < otherEnd && end > other.optLong("schedule")) { reveal("shiftEnd", "这个员工已有重叠班次，请调整时间"); return false; } } catch (Exception ignored) { }
        return true;
    }

    /**
     * Record page. In reference mode it is a reduced view to show a stylist, with contact,
     * location, duration, schedule, amount and actions hidden. The route and detail fields are set
     * first so the activity knows which record is open.
     */
    void detail(String type, JSONObject record, boolean reference) {
        activity.route = "detail"; activity.detailType = type; activity.detailId = record.optString("id"); activity.displayMode = reference;
        // Back from reference mode returns to the full detail. Personal contacts and appointments
        // return to their standalone list, and everything else goes back to the shell.
        Runnable back = reference ? () -> activity.detail(type, record, false) : personal() && !type.equals("hair") ? () -> refreshLocalList(type) : activity::showApp;
        LinearLayout box = activity.page(reference ? "发型参考" : record.optString("title"), back);
        if (!reference && activity.currentPageTitle != null) ((LinearLayout) activity.currentPageTitle.getParent()).addView(ui.link("更多", () -> recordMenu(type, record)));
        if (reference) ui.add(box, ui.text("仅在本机展示", 12, Ui.MUTED, false), 4);
        JSONArray photos = record.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            ImageView main = activity.photoView(photos.optString(0), 230); main.setContentDescription("查看照片 1 大图"); main.setOnClickListener(v -> activity.showPhoto(photos.optString(0), type, record, reference)); ui.add(box, main, 4);
            // Thumbnails appear only with two or more photos. Each takes equal width, with a 6dp
            // gap after every thumbnail except the last, and each opens its own photo.
            if (photos.length() > 1) { LinearLayout row = ui.row(); for (int i = 0; i < photos.length(); i++) {
                int index = i; ImageView thumb = activity.photoView(photos.optString(index), 64); thumb.setContentDescription("查看照片 " + (index + 1) + " 大图"); thumb.setOnClickListener(v -> activity.showPhoto(photos.optString(index), type, record, reference)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dpToPx(64), 1f); params.rightMargin = ui.dpToPx(index == photos.length() - 1 ? 0 : 6); row.addView(thumb, params);
            } ui.add(box, row, 6); }
        }
        if (!record.optString("status").isEmpty()) ui.add(box, ui.tag(record.optString("status")), 10);
        passport.extraDetail(box, type, record, reference);
        // Insertion order sets display order. Professional records use their spec labels without
        // the title, which is already the page title.
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        if (personal()) {
            labels.put("notes", type.equals("hair") ? "喜欢与保留的细节" : "服务要求与备注"); labels.put("technical", "技术备注");
            labels.put("maintenance", "日常打理"); labels.put("nextAdjustment", "下次调整");
            labels.put("satisfaction", "剪后感受"); labels.put("date", "理发日期");
            labels.put("stylist", "服务者 / 来源"); labels.put("category", "服务项目");
            labels.put("providerType", "类型"); labels.put("phone", "联系电话"); labels.put("city", "城市 / 地址");
            labels.put("duration", "预计时长（分钟）");
        } else for (ProfessionalSpec.Field field : ProfessionalSpec.get(activity.workspace.id, activity.typeTab(type)).fields) if (!field.key.equals("title")) labels.put(field.key, field.label);
        if (!personal() && type.equals("section1")) labels.put("lastServiceTitle", "上次服务");
        LinearLayout fields = ui.group(); int section = 0;
        for (Map.Entry<String, String> item : labels.entrySet()) {
            String key = item.getKey();
            if (reference && Arrays.asList("phone", "city", "providerType", "duration").contains(key)) continue;
            if (record.optString(key).isEmpty()) continue;
            // The counter adds a divider only between rows, and rows with empty values are skipped
            // before it counts. An all-empty record therefore shows no field group at all.
            if (section++ > 0) fields.addView(ui.line());
            LinearLayout row = ui.column(); row.setPadding(ui.dpToPx(12), ui.dpToPx(10), ui.dpToPx(12), ui.dpToPx(10));
            row.addView(ui.text(item.getValue(), 12, Ui.MUTED, false));
            ui.add(row, ui.text(record.optString(key), 15, Ui.INK, false), 5);
            fields.addView(row);
        }
        if (section > 0) ui.add(box, fields, 12);
        if (record.optLong("schedule") > 0 && !reference) ui.add(box, ui.text(activity.formatDate(record.optLong("schedule"), "yyyy年MM月dd日 HH:mm"), 15, Ui.INK, true), 14);
        if (!record.optString("settledAmount").isEmpty() && !reference) ui.add(box, ui.text("本机实收记录 ¥" + record.optString("settledAmount"), 17, Ui.INK, true), 14);
        if (reference) ui.add(box, ui.text("操作前与理发师确认长度、刘海、过渡和日常打理。", 13, Ui.MUTED, false), 16);
        else {
            if (personal() && type.equals("hair")) {
                // Personal hair records get a bar outside the scroll area, like the editor footer,
                // instead of buttons inside the page.
                LinearLayout actions = ui.row(); actions.setPadding(ui.dpToPx(16), ui.dpToPx(8), ui.dpToPx(16), ui.dpToPx(8));
                TextView reference2 = ui.button("给理发师看", true, () -> activity.detail(type, record, true));
                TextView share = ui.button("分享", false, () -> shareHair(record));
                LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, -2, 1f); left.rightMargin = ui.dpToPx(10);
                actions.addView(reference2, left); actions.addView(share, new LinearLayout.LayoutParams(0, -2, 1f));
                ((LinearLayout) activity.currentScroll.getParent()).addView(actions);
            } else primaryAction(box, type, record);
            // Each triple is the record key holding an id, the type to open it as, and the link
            // label; links appear only when the key is set.
            String[][] links = {{"lastServiceId", "section0", "上次服务"}, {"hairRecordId", "hair", "这次发型"}, {"sourceRecordId", "section0", "来源服务"}};
            for (String[] link : links) if (!record.optString(link[0]).isEmpty()) ui.add(box, ui.link("查看" + link[2], () -> openLinked(link[1], record.optString(link[0]))), 10);
        }
    }

    /**
     * Overflow menu. "联系对方" appears only when the record has a phone, and delete asks for a second
     * confirmation before removing the record from the vault.
     */
    void recordMenu(String type, JSONObject record) {
        List<String> choices = new ArrayList<>(); choices.add("编辑记录");
        if (!record.optString("phone").isEmpty()) choices.add("联系对方");
        choices.add("删除本机记录");
        new AlertDialog.Builder(activity).setTitle("记录操作").setItems(choices.toArray(new String[0]), (d, which) -> {
            String action = choices.get(which);
            if (action.equals("编辑记录")) activity.edit(type, record);
            else if (action.equals("联系对方")) activity.dial(record.optString("phone"));
            else new AlertDialog.Builder(activity).setTitle("删除这条记录？").setMessage("只删除本机记录及不再使用的照片，无法恢复。").setPositiveButton("删除", (c, x) -> { try { activity.vault.remove(type, record.optString("id")); if (personal() && !type.equals("hair")) refreshLocalList(type); else activity.showApp(); } catch (Exception failure) { activity.failure(); } }).setNegativeButton("取消", null).show();
        }).show();
    }

    /**
     * A missing related record is reported without touching the current one.
     */
    void openLinked(String type, String id) { JSONObject record = find(type, id); if (record == null) activity.toast("关联记录已删除，当前资料仍保留"); else activity.detail(type, record, false); }

    /**
     * Lets the user pick what to share from a hair record. The title and notes are pre-selected,
     * and the record's evidence line is always added. Choosing photos sends both text and images
     * through the activity; otherwise only the text goes to the platform share.
     */
    void shareHair(JSONObject record) {
        String[] labels = {"发型名称与喜欢的细节", "理发师技术备注", "照片"};
        boolean[] checked = {true, false, false};
        LinearLayout box = ui.column();
        box.setPadding(ui.dpToPx(20), ui.dpToPx(8), ui.dpToPx(20), ui.dpToPx(4));
        box.addView(ui.text("选择本次内容，下一步进入系统分享预览。", 13, Ui.MUTED, false));
        for (int i = 0; i < labels.length; i++) {
            CheckBox option = new CheckBox(activity);
            option.setText(labels[i]);
            option.setTextColor(Ui.INK);
            option.setTextSize(15);
            option.setMinimumHeight(ui.dpToPx(48));
            option.setChecked(checked[i]);
            int index = i;
            // The listeners write into the checked array, which the share handler reads later, so
            // the dialog needs no other state.
            option.setOnCheckedChangeListener((button, isChecked) -> checked[index] = isChecked);
            ui.add(box, option, 2);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("分享发型")
                .setView(box)
                .setPositiveButton("分享预览", null)
                .setNegativeButton("取消", null)
                .create();
        // The positive button's listener is replaced once the dialog is shown, so an empty
        // selection can show a toast and keep the dialog open instead of closing it.
        dialog.setOnShowListener(opened -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(click -> {
                    if (!checked[0] && !checked[1] && !checked[2]) {
                        activity.toast("请选择至少一项内容");
                        return;
                    }
                    // Demo records are labelled in the shared text so they cannot be mistaken for
                    // real ones.
                    StringBuilder text = new StringBuilder(record.optBoolean("demo")
                            ? "【演示内容】热发 · 发型参考\n"
                            : "热发 · 我的发型参考\n");
                    if (checked[0]) text.append(record.optString("title")).append("\n")
                            .append(record.optString("notes")).append("\n");
                    if (checked[1]) text.append("技术备注：")
                            .append(record.optString("technical")).append("\n");
                    text.append(passport.evidence(record));
                    dialog.dismiss();
                    if (checked[2]) activity.shareSelectedPhotos(record, text.toString());
                    else activity.platform.share(text.toString());
                }));
        dialog.show();
    }

    /**
     * Adds the main actions for a record's type and workspace. Open personal appointments can be
     * confirmed, completed into a hair record, or cancelled. Stylist services can be followed up
     * or given results, store services are settled, and customers start a new service.
     */
    void primaryAction(LinearLayout box, String type, JSONObject record) {
        if (personal()) {
            if (type.equals("hair")) ui.add(box, ui.button("给理发师看", true, () -> activity.detail(type, record, true)), 18);
            else if (type.equals("section1")) ui.add(box, ui.button("和TA安排一次理发", true, () -> newAppointment(record)), 18);
            else if (!terminal(record)) {
                // "已确认" is hidden once an appointment is already confirmed, leaving only the
                // complete and cancel actions.
                if (!record.optString("status").equals("已确认")) ui.add(box, ui.button("已联系，标记确认", false, () -> confirmStatus(type, record, "已确认")), 18);
                ui.add(box, ui.button("剪完了，留下这次发型", true, () -> recordAppointmentResult(record)), 14);
                ui.add(box, ui.button("取消这次预约", false, () -> confirmStatus(type, record, "已取消")), 10);
            }
        } else if (type.equals("section1")) {
            ui.add(box, ui.button(stylist() ? "为TA安排服务" : "为TA开接待单", true, () -> newService(record)), 18);
        } else if (type.equals("section0") && !terminal(record)) {
            String status = record.optString("status");
            if (stylist()) {
                if (status.equals("待回访")) ui.add(box, ui.button("回访完成", true, () -> confirmStatus(type, record, "已完成")), 18);
                else ui.add(box, ui.button("记录服务结果", record.optLong("planConfirmedAt") > 0 || status.equals("服务中"), () -> {
                    JSONObject result = copy(record); try { result.put("_mode", "result").put("status", "待回访"); } catch (Exception ignored) { } activity.edit(type, result);
                }), 18);
            } else ui.add(box, ui.button("完成服务并记实收", record.optLong("planConfirmedAt") > 0 || status.equals("服务中"), () -> settle(record)), 18);
        }
        // Stylist services can be turned into a work regardless of status, including terminal
        // ones.
        if (stylist() && type.equals("section0")) ui.add(box, ui.button("把这次效果留成作品", false, () -> newWork(record)), 12);
    }

    /**
     * Status change after confirmation. A copy is changed and saved so the displayed record stays
     * as it was if the save fails. On success the detail page reopens with the updated copy.
     */
    void confirmStatus(String type, JSONObject source, String status) {
        new AlertDialog.Builder(activity).setTitle("标记为" + status + "？").setMessage("只更新本机记录，请确认实际进度。")
                .setPositiveButton("确定", (d, w) -> { JSONObject record = copy(source); try { record.put("status", status); activity.save(type, record, () -> activity.detail(type, record, false)); } catch (Exception failure) { activity.failure(); } })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Starts an appointment draft prefilled from a contact. It is linked by contactId and begins
     * as "待联系", with the appointments tab selected before the editor opens.
     */
    void newAppointment(JSONObject provider) {
        try { JSONObject draft = new JSONObject().put("title", provider.optString("title")).put("phone", provider.optString("phone")).put("city", provider.optString("city")).put("category", provider.optString("category", "剪发")).put("contactId", provider.optString("id")).put("status", "待联系"); activity.tab = 2; activity.edit("section2", draft); }
        catch (Exception failure) { activity.failure(); }
    }

    /**
     * Turns an appointment into a hair draft titled by category and today's date. appointmentId
     * lets saveEditor mark the appointment completed, and a missing member defaults to "本人".
     */
    void recordAppointmentResult(JSONObject appointment) {
        try { JSONObject draft = new JSONObject().put("title", appointment.optString("category", "剪发") + " · " + activity.formatDate(System.currentTimeMillis(), "MM月dd日")).put("stylist", appointment.optString("title")).put("city", appointment.optString("city")).put("notes", appointment.optString("notes")).put("appointmentId", appointment.optString("id")).put("member", appointment.optString("member", "本人")).put("kind", "真实剪发"); activity.edit("hair", draft); }
        catch (Exception failure) { activity.failure(); }
    }

    /**
     * Starts a service on tab 0 for a customer, linked by customerId so saving can update the
     * customer's last visit.
     */
    void newService(JSONObject customer) {
        try { JSONObject draft = new JSONObject().put("title", customer.optString("title") + " · 剪发").put("customer", customer.optString("title")).put("customerId", customer.optString("id")).put("notes", customer.optString("notes")).put("category", "剪发"); activity.tab = 0; activity.edit("section0", draft); }
        catch (Exception failure) { activity.failure(); }
    }

    /**
     * Starts a work draft from a service, preferring its follow-up note over its notes. The photo
     * list is copied into a new array so the draft does not share it with the service.
     */
    void newWork(JSONObject service) {
        try { JSONObject draft = new JSONObject().put("title", service.optString("title") + " · 剪后作品").put("technical", service.optString("technical")).put("notes", service.optString("followup", service.optString("notes"))).put("sourceRecord", service.optString("title")).put("sourceRecordId", service.optString("id")).put("imagePermission", "仅本机保存").put("status", "草稿"); if (service.optJSONArray("photos") != null) draft.put("photos", new JSONArray(service.getJSONArray("photos").toString())); activity.tab = 2; activity.edit("section2", draft); }
        catch (Exception failure) { activity.failure(); }
    }

    /**
     * Settlement dialog that prefills the saved amount, or else the quoted one. Its button handler
     * is installed after showing, so bad input keeps the dialog open with an error on the field.
     */
    AlertDialog settle(JSONObject record) {
        EditText input = ui.field("填写本次实际收到的金额", record.optString("settledAmount", record.optString("quotedAmount")), 1);
        input.setTag("settlementAmount"); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("完成服务 · 记录实收").setMessage("只是本机账目，不会发起在线收款。").setView(input).setPositiveButton("保存实收", null).setNegativeButton("取消", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            BigDecimal amount;
            // Rejects negatives and more than two decimals. "12.5" is stored as "12.50", "12.345"
            // is refused, and "1e3" passes as 1000 and is stored as "1000.00".
            try { amount = new BigDecimal(input.getText().toString().trim()); if (amount.signum() < 0 || amount.scale() > 2) throw new IllegalArgumentException(); }
            catch (Exception bug) { input.setError("请输入非负金额，最多两位小数"); input.requestFocus(); return; }
            // Completion and customer history are saved together. Because the copy is set to "已完成"
            // first, customerHistory treats it as a visit. A failure leaves the dialog and the
            // typed amount in place.
            try { JSONObject completed = copy(record).put("status", "已完成").put("settledAmount", amount.setScale(2).toPlainString()).put("settledAt", System.currentTimeMillis()); JSONObject patch = new JSONObject(); String customerId = customerHistory(completed, patch); activity.vault.saveLinked("section0", completed, "section1", customerId, patch); dialog.dismiss(); activity.toast("已记录本机实收"); activity.detail("section0", completed, false); }
            catch (Exception failure) { activity.toast("保存失败，金额仍保留，请重试"); }
        }));
        dialog.show(); return dialog;
    }

    /**
     * Read-only entry to data of workspaces that are no longer active. In demo mode it shows only
     * a notice and opens no other vault.
     */
    void legacyArchive() {
        if (DemoData.active(activity)) {
            LinearLayout box = activity.page("旧版资料", activity::showSettings);
            ui.add(box, ui.text("演示体验不读取真实旧资料。退出演示后可查看本机保留记录。", 14, Ui.MUTED, false), 12);
            return;
        }
        activity.route = "legacy";
        LinearLayout box = activity.page("旧版资料 · 只读", activity::showSettings); int count = 0;
        ui.add(box, ui.text("其他身份已退出当前产品，已有资料保留在原本机空间，不再出现在身份菜单。", 14, Ui.MUTED, false), 12);
        for (Workspace workspace : Workspace.ALL) {
            if (Workspace.isActive(workspace.id)) continue;
            try {
                // Each inactive workspace is opened through its own LocalVault; workspaces with no
                // records are skipped, and a read error affects only that workspace's row.
                LocalVault vault = new LocalVault(activity, workspace.id); int total = vault.count(); if (total <= 0) continue; count += total;
                ui.add(box, ui.button(workspace.name + " · " + total + " 条保留资料", false, () -> legacyList(workspace, vault)), 16);
            } catch (Exception failure) { ui.add(box, ui.text(workspace.name + "的旧资料暂时无法读取，原文件已保留。", 14, Ui.MUTED, false), 16); }
        }
        // count adds up the records of every readable inactive workspace, so this message appears
        // only when none of them holds anything.
        if (count == 0) ui.add(box, ui.text("没有已保存的其他身份记录。", 17, Ui.INK, true), 24);
    }

    /**
     * Lists the records of the first three tab types as buttons. A read error stops the listing at
     * that point and shows a message below any buttons already added.
     */
    void legacyList(Workspace workspace, LocalVault vault) {
        activity.route = "legacy"; LinearLayout box = activity.page(workspace.name + " · 保留资料", this::legacyArchive);
        try { for (int tab = 0; tab < 3; tab++) { JSONArray records = vault.list(workspace.type(tab)); for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i); ui.add(box, ui.button(record.optString("title", "旧记录"), false, () -> legacyDetail(workspace, vault, record)), 12);
        }} } catch (Exception failure) { ui.add(box, ui.text("读取失败，原文件未改动。", 16, Ui.MUTED, false), 20); }
    }

    /**
     * Shows each stored photo and every field except id, title, photos and updatedAt. A photo that
     * fails to load or decode is skipped without stopping the others.
     */
    void legacyDetail(Workspace workspace, LocalVault vault, JSONObject record) {
        activity.route = "legacy"; LinearLayout box = activity.page(record.optString("title", "旧记录"), () -> legacyList(workspace, vault));
        ui.add(box, ui.tag("只读 · " + workspace.name), 14);
        JSONArray photos = record.optJSONArray("photos");
        if (photos != null) for (int i = 0; i < photos.length(); i++) try { byte[] bytes = vault.photo(photos.getString(i)); ImageView image = new ImageView(activity); image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dpToPx(230))); ui.add(box, image, 14); } catch (Exception ignored) { }
        Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next(); if (Arrays.asList("id", "title", "photos", "updatedAt").contains(key)) continue;
            // The label comes from the first of the three spec pages that defines the key; keys no
            // page knows are shown under their raw name.
            String label = key; for (int tab = 0; tab < 3; tab++) { ProfessionalSpec.Field field = ProfessionalSpec.get(workspace.id, tab).field(key); if (field != null) { label = field.label; break; } }
            ui.add(box, ui.label(label), 10); ui.add(box, ui.text(record.optString(key), 16, Ui.INK, false), 0);
        }
    }

    void title(String title, String subtitle) {
        // The page heading and its muted description, as MainActivity.heading builds them.
        ui.add(activity.body, ui.heading(title, 29), 8);
        ui.add(activity.body, ui.text(subtitle, 14, Ui.MUTED, false), 8);
    }

}
