/*
 * Drives the app's online service screens: browsing published stylists and salons, booking,
 * coupons, quotes, invites, and the owner's management pages. Every screen is built through page
 * or formPage, which bump the generation counter, and network data arrives through fetch. fetch
 * runs each request on one background thread and posts the result back to the main thread. A reply
 * is shown only if its page is still current. A per-install token, obtained on first use and
 * stored with the invite code in a local vault, signs every request. In demo mode fetch answers
 * from DemoData instead of the network, and sharing labels its text as demo content.
 */
package cn.com.miretia.hothair;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlatformFlow {
    final MainActivity activity;
    final Ui ui;
    /**
     * One client serves every request, and all calls to it come from the single executor thread,
     * so requests run one at a time in submission order.
     */
    final ApiClient api = new ApiClient();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts worker results back to the main thread, where all view changes and the counters below
     * are handled.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * credentials is null when the vault could not be opened or the saved identity could not be
     * parsed. identity holds the device token, its expiry and the cached invite code, and is
     * written back through persist.
     */
    LocalVault credentials; JSONObject identity = new JSONObject();
    /**
     * busy, writing and inFlight are changed only on the main thread, through handler posts.
     * closed is volatile because the worker thread reads it before it sends a read request.
     */
    boolean busy, writing; int inFlight; volatile boolean closed;
    /**
     * Each page build increments this. A request remembers the value it started with, and a result
     * whose value no longer matches belongs to a page the user has left.
     */
    volatile int generation;
    /**
     * The baseline values of the current form page; null on non-form pages so that field()
     * registers nothing.
     */
    Map<View, String> formFields;

    /**
     * Opens the vault and, if a saved identity file exists, parses it. Any exception leaves
     * credentials null and identity empty, so a token is requested again later and persist then
     * fails.
     */
    PlatformFlow(MainActivity activity) { this.activity = activity; ui = activity.u;
        try { credentials = new LocalVault(activity, "platform_session");
            File index = new File(credentials.directory(), "identity.hhv");
            if (index.exists()) identity = new JSONObject(new String(credentials.read("identity.hhv"), StandardCharsets.UTF_8));
        } catch (Exception exception) { credentials = null; }
    }

    /**
     * Marks the flow closed and stales every pending page. shutdown lets queued tasks still run,
     * but read tasks see closed and skip the network call.
     */
    void close() { closed = true; generation++; executor.shutdown(); }
    /**
     * Drops the current form snapshot as well as staling outstanding results.
     */
    void invalidate() { generation++; formFields = null; }

    /**
     * Callback for a successful response; it runs on the main thread and may throw, and fetch
     * turns that into an on-page error line.
     */
    interface Loaded { void run(JSONObject response) throws Exception; }

    /**
     * Converts integer cents to a two-decimal yuan string, e.g. 12850 becomes "¥128.50".
     */
    String money(long cents) { return String.format(Locale.CHINA, "¥%.2f", cents / 100.0); }

    /**
     * Parses a yuan amount from the field into cents, marking the field with an error and throwing
     * on any bad input.
     */
    long cents(EditText field) throws Exception { try {
        // longValueExact throws if a fraction remains after shifting two places, so "12.5" gives
        // 1250 but "12.345" (1234.5) is rejected, as are empty or non-numeric text.
        long value = new BigDecimal(field.getText().toString().trim()).movePointRight(2).longValueExact();
        // The upper bound is 10,000,000 cents, i.e. 100,000 yuan; negative values are rejected as
        // well.
        if (value < 0 || value > 10_000_000L) throw new Exception();
        return value; } catch (Exception exception) { field.setError("请输入0到100000元，最多两位小数"); throw new Exception("invalid amount"); }
    }

    /**
     * Throws rather than silently losing the token when the vault is unavailable, which makes the
     * calling request fail.
     */
    void persist() throws Exception { if (credentials == null) throw new Exception("credentials unavailable");
        credentials.write("identity.hhv", identity.toString().getBytes(StandardCharsets.UTF_8)); }

    /**
     * Runs after immediately once the preference is set. Otherwise it runs only when the user
     * accepts the dialog, which also records acceptance; declining does nothing.
     */
    void consent(Runnable after) {
        if (activity.prefs.getBoolean("platformConsent", false)) { after.run(); return; }
        new AlertDialog.Builder(activity).setTitle("启用预约与分享服务")
                .setMessage("联网功能使用本机安装身份。你主动发布的服务资料、报价、领券与预约信息保存在国内服务；个人发型库和照片不会因此上传。服务者可查看发给自己的预约。当前没有跨设备账号恢复，请保留此手机与应用数据。")
                .setPositiveButton("同意并继续", (dialog, which) ->
                        { activity.prefs.edit().putBoolean("platformConsent", true).apply(); after.run(); })
                .setNegativeButton("暂不启用", null).show();
    }

    /**
     * Called on the executor thread inside fetch. When no token is cached it registers this
     * install with the policy flag, stores the token and expiry, and persists them before the
     * caller's request is sent.
     */
    String token() throws Exception { String token = identity.optString("token");
        if (token.isEmpty()) { JSONObject response = api.json("POST", "/devices", null,
                new JSONObject().put("acceptPlatformPolicy", true));
            identity.put("token", response.getString("token")).put("expires", response.getLong("expires"));
            persist(); token = identity.getString("token"); }
        return token;
    }

    /**
     * Shared request path for every online screen. It shows a status line under root, runs the
     * call on the worker thread, then replaces the status with the result callback or an error
     * message with a retry button.
     */
    void fetch(LinearLayout root, String method, String path, JSONObject body, Loaded after) {
        // Demo mode answers synchronously from local data and skips the consent, write-lock,
        // counter and status handling below.
        if (DemoData.active(activity)) { try { after.run(DemoData.request(activity, method, path, body)); }
            catch (Exception exception) { ui.add(root, ui.text("演示操作未完成，请检查输入后重试。", 14, 0xffaaa6b3, false), 12); }
            return; }
        // A second write is refused while one is outstanding, so double taps on a submit button
        // cannot send the same operation twice; reads are not limited.
        if (!method.equals("GET") && writing) { activity.toast("正在保存，请稍候"); return; }
        // Without consent, a button is added that asks for consent and then repeats this same call
        // once the page is still attached.
        if (!activity.prefs.getBoolean("platformConsent", false)) {
            TextView consentButton = ui.button("启用联网服务", true, null);
            consentButton.setOnClickListener(view -> consent(() -> { if (closed || !root.isAttachedToWindow()) return;
                root.removeView(consentButton); fetch(root, method, path, body, after); }));
            ui.add(root, consentButton, 18); return; }
        // writing is set before the task is queued and cleared only in the posted result handler,
        // covering the whole round trip.
        boolean write = !method.equals("GET");
        if (write) writing = true;
        // The generation is captured here, on the main thread, so any later page change is
        // detectable when the result comes back.
        inFlight++; busy = true; int pageGeneration = generation;
        TextView status = ui.text("正在连接国内服务…", 14, 0xffaaa6b3, false); ui.add(root, status, 14);
        // Reads for a page that has since been left are skipped; writes always go out.
        executor.execute(() -> { if (!write && (closed || pageGeneration != generation)) {
            // The counters must still be decremented on the main thread even when a stale read is
            // skipped; Math.max keeps inFlight from going below zero.
            handler.post(() -> { inFlight = Math.max(0, inFlight - 1); busy = inFlight > 0; }); return; }
            JSONObject result = null; Exception error = null;
            // Token acquisition failures land in the same error path as request failures.
            try { result = api.json(method, path, token(), body); }
            catch (Exception exception) { error = exception; }
            Exception finalError = error; JSONObject finalResult = result;
            // Counters and the write lock are released before the staleness check, so a result for
            // a page that was left still frees them.
            handler.post(() -> { inFlight = Math.max(0, inFlight - 1); busy = inFlight > 0;
                if (write) writing = false;
                // A page change, close or detached root means the views here are gone; the result
                // is dropped without any on-screen effect.
                if (closed || pageGeneration != generation || !root.isAttachedToWindow()) return;
                root.removeView(status);
                // Maps known HTTP statuses to specific messages; any other failure, including
                // network exceptions, keeps the generic one.
                if (finalError != null) { String message = "服务暂时无法连接，资料未丢失。";
                    if (finalError instanceof ApiClient.Failure failure) {
                        if (failure.status == 401) message = "本机联机身份已失效。请保留应用数据，暂勿卸载。";
                        else if (failure.status == 409) message = "该操作与当前状态冲突，请刷新后再试。";
                        else if (failure.status == 400) message = "请检查填写内容、金额、时间或邀请码。";
                        else if (failure.status == 429) message = "操作过于频繁，请稍后重试。"; }
                    ui.add(root, ui.text(message, 15, 0xffaaa6b3, false), 16);
                    // Retry reissues the identical request with the same body, so a write keeps
                    // any request id the body carries.
                    ui.add(root, ui.button("重试", false, () -> fetch(root, method, path, body, after)), 10); return; }
                // Any response carrying an invite object refreshes the cached invite code, which
                // share later appends to outgoing text.
                try { JSONObject proof = finalResult.optJSONObject("invite");
                    if (proof != null) { identity.put("inviteCode", proof.optString("code")); persist(); }
                    after.run(finalResult); }
                catch (Exception exception) { ui.add(root, ui.text("数据暂时无法显示，请返回重试。", 14, 0xffaaa6b3, false), 12); } });
        });
    }

    /**
     * Defaults the back action to the main app screen.
     */
    LinearLayout page(String title) { return page(title, activity::showApp); }

    /**
     * Every page build stales pending results and clears the form snapshot before the activity
     * replaces the body.
     */
    LinearLayout page(String title, Runnable goBack) { formFields = null;
        invalidate(); activity.route = "platform"; return activity.page(title, goBack); }

    /**
     * Reduces a control to a comparable string: text for edits and text views, the selected index
     * for spinners, and checked state for toggles.
     */
    String formValue(View view) {
        if (view instanceof EditText edit) return edit.getText().toString();
        if (view instanceof android.widget.Spinner spinner) return Integer.toString(spinner.getSelectedItemPosition());
        if (view instanceof CompoundButton toggle) return Boolean.toString(toggle.isChecked());
        return view instanceof TextView text ? text.getText().toString() : ""; }

    /**
     * Recursively records every input control, plus any view tagged as a form value, such as the
     * time and coupon buttons, into values.
     */
    void captureForm(View view, Map<View, String> values) {
        if (view instanceof EditText || view instanceof android.widget.Spinner || view instanceof CompoundButton
                || "form-value".equals(view.getTag())) values.put(view, formValue(view));
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) captureForm(group.getChildAt(index), values);
    }

    /**
     * Builds a page whose back action asks for confirmation if any recorded control now differs
     * from its baseline; with no differences it goes back directly.
     */
    LinearLayout formPage(String title, Runnable goBack) {
        Map<View, String> values = new LinkedHashMap<>();
        // Entries are compared in insertion order and the first difference opens the dialog, so at
        // most one dialog is shown per back press.
        LinearLayout page = page(title, () -> { for (Map.Entry<View, String> entry : values.entrySet())
                if (!formValue(entry.getKey()).equals(entry.getValue())) {
                    new AlertDialog.Builder(activity).setTitle("放弃未保存的修改？")
                            .setPositiveButton("离开", (dialog, which) -> goBack.run())
                            .setNegativeButton("继续编辑", null).show();
                    return;
                }
            goBack.run(); });
        // Set after page() has cleared formFields, so that fields added by the caller register
        // into this map.
        formFields = values;
        // Posted so that the snapshot is taken after the caller has finished building and
        // prefilling the form; values captured then are the ones treated as unchanged.
        handler.post(() -> captureForm(page, values));
        return page;
    }

    void note(LinearLayout root, String value) { ui.add(root, ui.text(value, 13, 0xffaaa6b3, false), 12); }

    /**
     * Adds a labelled text field; on a form page it records the field's initial text.
     */
    EditText field(LinearLayout root, String label, String hint, int type) {
        ui.add(root, ui.label(label), 12); EditText edit = ui.field(hint, "", type); ui.add(root, edit, 0);
        Map<View, String> values = formFields;
        if (values != null) { values.put(edit, edit.getText().toString());
            // The posted update re-reads the text after synchronous prefilling by the caller, e.g.
            // an edited service's name, so prefilled values do not count as changes.
            handler.post(() -> values.put(edit, edit.getText().toString())); }
        return edit; }

    /**
     * Reuses field() and then replaces its input type with a decimal number keyboard.
     */
    EditText amount(LinearLayout root, String label) {
        EditText edit = field(root, label, "例如：128.00", 1);
        edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return edit; }

    String text(EditText edit) { return edit.getText().toString().trim(); }

    /**
     * Stops at the first blank field (after trimming), marks it and focuses it, and returns false;
     * true only if all are filled.
     */
    boolean required(EditText... fields) { for (EditText field : fields) if (text(field).isEmpty()) {
        field.setError("请填写此项"); field.requestFocus(); return false; } return true; }

    JSONObject json() { return new JSONObject(); }

    void fail() { activity.toast("请检查填写内容"); }

    /**
     * Decodes an asset image at half width and half height to save memory. If the asset is missing
     * or cannot be opened, the launcher icon is shown fitted instead of cropped.
     */
    ImageView illustration(String name, int height) {
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try (InputStream stream = activity.getAssets().open(name)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2; image.setImageBitmap(BitmapFactory.decodeStream(stream, null, options));
        } catch (Exception exception) { image.setImageResource(R.mipmap.ic_launcher);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER); }
        image.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dpToPx(height)));
        image.setContentDescription("AI生成的演示素材"); return image; }

    /**
     * Renders the provider catalog into the existing body. The search text and chip mode filter a
     * single downloaded list locally, without new requests.
     */
    void catalog() { invalidate(); LinearLayout root = activity.body;
        EditText search = ui.field("搜索理发师、门店或项目", "", 1);
        search.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // One-element arrays let the listeners below share and replace the mode and the loaded
        // list after this method returns.
        ui.add(root, search, 4); final String[] mode = {"全部"};
        final JSONArray[] all = {new JSONArray()}; LinearLayout list = ui.column();
        activity.filterChips(root, new String[]{"全部", "理发师", "理发门店"}, "全部", choice -> { mode[0] = choice;
            drawProviders(list, all[0], text(search), mode[0]); });
        ui.add(root, list, 10);
        search.addTextChangedListener(activity.watch(value -> drawProviders(list, all[0], value, mode[0])));
        // A missing providers array becomes an empty one, so that drawProviders shows the invite
        // empty state rather than failing.
        fetch(root, "GET", "/commerce/catalog", null, response -> { all[0] = response.optJSONArray("providers");
            if (all[0] == null) all[0] = new JSONArray(); drawProviders(list, all[0], text(search), mode[0]); });
        ui.add(root, ui.link("我的理发师与门店通讯录", () -> { LinearLayout book = page("本机服务通讯录");
            activity.body = book; activity.core.providers(); }), 16); }

    void drawProviders(LinearLayout root, JSONArray providers, String query) {
        drawProviders(root, providers, query, "全部"); }

    /**
     * Rebuilds the list from scratch on every call, keeping providers whose name, city and service
     * text contain the query and whose kind matches the mode.
     */
    void drawProviders(LinearLayout root, JSONArray providers, String query, String mode) {
        root.removeAllViews(); int count = 0; for (int index = 0; index < providers.length(); index++) {
            JSONObject provider = providers.optJSONObject(index); if (provider == null) continue;
            String text = provider.optString("name") + provider.optString("city") + provider.optString("service");
            // Matching is a case-insensitive substring test on the three fields joined without
            // separators; an empty query matches everything.
            if (!text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            boolean salon = provider.optString("kind").equals("salon");
            // In the stylist mode only non-salon entries pass and in the salon mode only salons;
            // "全部" keeps both.
            if (!mode.equals("全部") && salon != mode.equals("理发门店")) continue;
            LinearLayout card = ui.card(); LinearLayout title = ui.row();
            ImageView image;
            if (DemoData.active(activity)) { image = illustration(salon ? "demo-salon.png"
                    : "demo-hair.jpg", 42); image.setBackground(ui.bg(0xff1d1e22, 24));
                image.setClipToOutline(true); }
            else image = ui.icon(salon ? R.drawable.ic_m_storefront : R.drawable.ic_m_content_cut,
                    0xffd6a5ff, 32);
            title.addView(image, new LinearLayout.LayoutParams(ui.dpToPx(42f), ui.dpToPx(42f)));
            LinearLayout labels = ui.column();
            labels.addView(ui.text(provider.optString("name"), 17, 0xfff5f5f7, true));
            ui.add(labels, ui.text((salon ? "理发门店" : "理发师") + " · " + provider.optString("city"),
                    12, 0xffaaa6b3, false), 3);
            LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1);
            half.leftMargin = ui.dpToPx(12f); title.addView(labels, half);
            title.addView(ui.icon(R.drawable.ic_m_chevron_right, 0xffaaa6b3, 18)); card.addView(title);
            if (DemoData.active(activity)) { ImageView scene = illustration("demo-salon.png", 90);
                scene.setBackground(ui.bg(0xff1d1e22, 12)); scene.setClipToOutline(true); ui.add(card, scene, 13); }
            LinearLayout bottom = ui.row(); LinearLayout detail = ui.column();
            detail.addView(ui.text(provider.optString("service"), 14, 0xfff5f5f7, true));
            ui.add(detail, ui.text(money(provider.optLong("priceCents")), 18, 0xffd6a5ff, true), 4);
            bottom.addView(detail, new LinearLayout.LayoutParams(0, -2, 1)); TextView book = ui.button("预约", true, () ->
                    book(provider)); book.setTextSize(13); book.setMinimumHeight(ui.dpToPx(40f));
            bottom.addView(book, new LinearLayout.LayoutParams(ui.dpToPx(66f), ui.dpToPx(40f))); ui.add(card, bottom, 13);
            card.setOnClickListener(view -> provider(provider)); card.setContentDescription("查看服务：" + provider.optString("name"));
            // count advances only for shown cards, so the first visible card gets no top margin
            // even if earlier entries were filtered out.
            ui.add(root, card, count++ == 0 ? 0 : 14); }
        // Two empty states: no providers at all offers an invite link, while providers that were
        // all filtered out suggest other terms.
        if (count == 0) { LinearLayout empty = ui.card(); empty.addView(ui.icon(R.drawable.ic_m_content_cut, 0xffd6a5ff, 30));
            ui.add(empty, ui.heading(providers.length() == 0 ? "认识一位懂你的理发师" : "没有匹配的服务", 19), 15);
            note(empty, providers.length() == 0 ? "邀请熟悉的服务者加入，确认项目和报价后再预约。" : "试试其他关键词或服务者类型。");
            if (providers.length() == 0) ui.add(empty, ui.link("邀请朋友加入", this::invite), 12); root.addView(empty); } }

    /**
     * Detail page for one provider. A missing published flag counts as published, so booking,
     * coupons and sharing stay available unless the flag is explicitly false.
     */
    void provider(JSONObject provider) { LinearLayout root = page(provider.optString("name"));
        ui.add(root, ui.tag(provider.optString("kind").equals("salon") ? "理发门店 · 自主发布" : "理发师 · 自主发布"), 14);
        ui.add(root, ui.heading(provider.optString("service"), 24), 16);
        ui.add(root, ui.text(money(provider.optLong("priceCents")) + " / 次", 24, 0xffd6a5ff, true), 12);
        note(root, provider.optString("city") + " · " + provider.optString("address"));
        note(root, "服务信息由发布者填写，当前未提供平台资质认证。价格与实际剪法请双方确认。");
        if (provider.optBoolean("published", true)) ui.add(root, ui.button("发起预约", true, () ->
                book(provider)), 20);
        else note(root, "此服务已撤下，不能预约或领券。");
        if (!provider.optString("phone").isEmpty()) ui.add(root, ui.button("联系服务者", false, () ->
                activity.dial(provider.optString("phone"))), 10);
        // When only part of the coupons came with the entry, this re-fetches the full provider and
        // redraws the whole page through this same method.
        if (provider.optBoolean("couponsTruncated"))
            ui.add(root, ui.button("查看全部 " + provider.optInt("couponCount") + " 张优惠券", false, () ->
                    fetch(root, "GET", "/commerce/providers/" + ApiClient.safe(provider.optString("id")),
                            null, this::provider)), 18);
        JSONArray coupons = provider.optJSONArray("coupons");
        if (provider.optBoolean("published", true) && coupons != null && coupons.length() > 0) {
            ui.add(root, ui.heading("门店优惠券", 21), 24);
            for (int index = 0; index < coupons.length(); index++) { JSONObject coupon = coupons.optJSONObject(index);
                if (coupon != null) couponCard(root, coupon, true); } }
        // The share text carries the provider id in the link that openLink later accepts; share
        // may append the user's invite code.
        if (provider.optBoolean("published", true)) ui.add(root, ui.button("分享这项服务", false, () -> share(
                "推荐你看看热发里的「" + provider.optString("name") + "」：" + provider.optString("service")
                        + "，报价" + money(provider.optLong("priceCents")) + "。\nhttps://links.example/?provider="
                        + provider.optString("id"))), 18); }

    /**
     * Booking form whose back action returns to the provider page. Time, coupon and request id
     * live in arrays and locals captured by the listeners.
     */
    void book(JSONObject provider) { LinearLayout root = formPage("发起预约", () -> provider(provider));
        note(root, provider.optString("name") + " · " + provider.optString("service") + " · "
                + money(provider.optLong("priceCents")));
        // Defaults the requested time to exactly 24 hours from now.
        long[] time = {System.currentTimeMillis() + 24L * 60 * 60 * 1000};
        String[] chosenCoupon = {""};
        TextView timeButton = ui.button(activity.formatDate(time[0], "MM月dd日 HH:mm"), false, null);
        timeButton.setTag("form-value");
        timeButton.setOnClickListener(view -> { Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time[0]);
            new DatePickerDialog(activity, (picker, year, month, day) -> { calendar.set(year, month, day);
                new TimePickerDialog(activity, (timePicker, hour, minute) -> { calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute); calendar.set(Calendar.SECOND, 0);
                    // Seconds are zeroed, but milliseconds from the starting value remain; the
                    // request later divides by 1000, so they drop out.
                    time[0] = calendar.getTimeInMillis();
                    timeButton.setText(activity.formatDate(time[0], "MM月dd日 HH:mm")); },
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(); });
        ui.add(root, ui.label("期望到店时间"), 12); ui.add(root, timeButton, 0);
        EditText contact = field(root, "称呼", "方便服务者接待", 1);
        EditText notes = field(root, "想沟通的事", "仅填写愿意发给服务者的信息，不会附带发型档案", 3);
        TextView couponButton = ui.button("选择已领取优惠券（可选）", false, null);
        couponButton.setTag("form-value");
        // Coupons are loaded only when the button is tapped, from the user's own list, and the
        // choice is offered in a dialog.
        couponButton.setOnClickListener(view -> fetch(root, "GET", "/commerce/me", null, response -> {
            JSONArray coupons = response.optJSONArray("coupons"); java.util.List<JSONObject> available
                    = new java.util.ArrayList<>(); java.util.List<String> labels = new java.util.ArrayList<>();
            labels.add("不使用优惠券");
            if (coupons != null) for (int index = 0; index < coupons.length(); index++) {
                JSONObject coupon = coupons.optJSONObject(index);
                // Keeps only claimed, unexpired, unrevoked coupons for this provider whose minimum
                // spend does not exceed the listed price; e.g. a 150-yuan minimum is skipped for a
                // 128-yuan service.
                if (coupon == null || !coupon.optBoolean("claimed") || coupon.optBoolean("expired")
                        || coupon.optBoolean("revoked") || !coupon.optString("providerId")
                        .equals(provider.optString("id")) || coupon.optLong("minSpendCents") > provider.optLong("priceCents"))
                    continue;
                available.add(coupon);
                labels.add(coupon.optString("title") + " · 减" + money(coupon.optLong("discountCents")));
            }
            new AlertDialog.Builder(activity).setTitle("预约使用优惠券")
                    .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                // Label index 0 is the no-coupon entry, so a coupon at index which is
                // available.get(which - 1); choosing 0 resets the id to empty.
                chosenCoupon[0] = which == 0 ? "" : available.get(which - 1).optString("id");
                couponButton.setText(labels.get(which)); }).setNegativeButton("取消", null).show(); }));
        ui.add(root, couponButton, 16);
        note(root, "预约请求会发送给服务者，收到对方确认后才成立。当前不在线收款。");
        // Generated once per form, so retries and repeated taps on this form send the same request
        // id.
        String idempotencyKey = UUID.randomUUID().toString();
        ui.add(root, ui.button("发送预约请求", true, () -> { if (!required(contact)) return;
            // The time is checked at submit, since the form may stay open until the default time
            // has passed.
            if (time[0] <= System.currentTimeMillis()) { activity.toast("请选择未来的时间"); return; }
            // schedule is sent in whole seconds, and notes combine the name and message with a
            // separator; getString throws if the provider has no id, which ends in fail().
            try { fetch(root, "POST", "/commerce/bookings", json().put("providerId",
                    provider.getString("id")).put("requestId", idempotencyKey)
                    .put("schedule", time[0] / 1000).put("service", provider.optString("service"))
                    .put("notes", text(contact) + "：" + text(notes)).put("couponId", chosenCoupon[0]),
                    response -> { activity.toast("预约已发送，等待服务者确认"); activity.core.openTab(2); }); }
            catch (Exception exception) { fail(); } }), 20); }

    /**
     * Bookings tab: loads the user's own bookings as a customer, with a link to the local
     * appointment plan.
     */
    void bookings() { invalidate(); LinearLayout root = activity.body;
        fetch(root, "GET", "/commerce/me", null, response -> drawBookings(root,
                response.optJSONArray("bookings"), false));
        ui.add(root, ui.link("本机预约计划", () -> { LinearLayout local = page("本机预约计划");
            activity.body = local; activity.core.appointments(); }), 12); }

    /**
     * Any status not listed, including empty, is shown as pending.
     */
    String state(String value) { return value.equals("confirmed") ? "已确认"
            : value.equals("cancelled") ? "已取消" : value.equals("completed") ? "已完成" : "待确认"; }

    /**
     * Shows bookings from one side only: asService keeps those where this user owns the provider,
     * otherwise those made as a customer.
     */
    void drawBookings(LinearLayout root, JSONArray source, boolean asService) {
        java.util.List<JSONObject> bookings = new java.util.ArrayList<>();
        if (source != null) for (int index = 0; index < source.length(); index++) {
            JSONObject booking = source.optJSONObject(index);
            if (booking != null && booking.optBoolean("isProviderOwner") == asService) bookings.add(booking); }
        // Open bookings first, then by scheduled time.
        bookings.sort((first, second) -> {
            // Cancelled and completed count as done, and false sorts before true, so open bookings
            // come first, each group by ascending schedule.
            boolean firstDone = java.util.Arrays.asList("cancelled", "completed").contains(first.optString("status"));
            boolean secondDone = java.util.Arrays.asList("cancelled", "completed").contains(second.optString("status"));
            int compare = Boolean.compare(firstDone, secondDone);
            return compare == 0 ? Long.compare(first.optLong("schedule"), second.optLong("schedule")) : compare; });
        if (bookings.isEmpty()) { LinearLayout empty = ui.card(); empty.addView(ui.icon(R.drawable.ic_m_calendar_month, 0xffd6a5ff, 30));
            ui.add(empty, ui.heading("把下一次理发安排好", 19), 14);
            note(empty, "还没有预约，可以先看看服务与报价。"); ui.add(root, empty, 22); return; }
        // Because of the sort, each section heading is added once, before the first booking of its
        // group.
        boolean pastShown = false, upcomingShown = false;
        for (JSONObject booking : bookings) {
            boolean finished = java.util.Arrays.asList("cancelled", "completed").contains(booking.optString("status"));
            if (finished && !pastShown) { ui.add(root, ui.heading("历史预约", 16), 16); pastShown = true; }
            else if (!finished && !upcomingShown) { ui.add(root,
                    ui.heading(asService ? "待跟进" : "下一次预约", 16), 8); upcomingShown = true; }
            LinearLayout card = ui.card(); LinearLayout top = ui.row();
            LinearLayout time = ui.column();
            // schedule is in seconds, so it is multiplied by 1000 for date formatting.
            time.addView(ui.text(activity.formatDate(booking.optLong("schedule") * 1000, "MM月dd日"),
                    13, 0xffaaa6b3, false));
            ui.add(time, ui.heading(activity.formatDate(booking.optLong("schedule") * 1000, "HH:mm"), 31), 2);
            top.addView(time, new LinearLayout.LayoutParams(0, -2, 1)); top.addView(ui.tag(state(booking.optString("status"))));
            card.addView(top); ui.divider(card);
            LinearLayout identity = ui.row();
            if (DemoData.active(activity)) { ImageView avatar = illustration("demo-hair.jpg", 34);
                avatar.setBackground(ui.bg(0xff1d1e22, 18)); avatar.setClipToOutline(true);
                identity.addView(avatar, new LinearLayout.LayoutParams(ui.dpToPx(34f), ui.dpToPx(34f))); }
            TextView providerName = ui.text(booking.optString("providerName"), 17, 0xfff5f5f7, true);
            LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(0, -2, 1);
            nameLayout.leftMargin = ui.dpToPx(DemoData.active(activity) ? 10f : 0f); identity.addView(providerName, nameLayout);
            identity.addView(ui.icon(R.drawable.ic_m_chevron_right, 0xffaaa6b3, 18));
            card.addView(identity); ui.add(card, ui.text(booking.optString("service"), 14, 0xffaaa6b3, false), 10);
            LinearLayout financial = ui.row(); financial.addView(ui.text(money(booking.optLong("payableCents"))
                    + " · 到店确认", 13, 0xffd6a5ff, false), new LinearLayout.LayoutParams(0, -2, 1));
            financial.addView(ui.link("查看详情", () -> bookingDetail(booking)));
            ui.add(card, financial, 12);
            card.setContentDescription("预约详情：" + booking.optString("providerName"));
            card.setOnClickListener(view -> bookingDetail(booking)); ui.add(root, card, 12); }
    }

    /**
     * The back action depends on the viewer: owners return to management, customers to the
     * bookings tab.
     */
    void bookingDetail(JSONObject booking) { LinearLayout root = page("预约详情",
            () -> { if (booking.optBoolean("isProviderOwner")) manage(); else activity.core.openTab(2); });
        ui.add(root, ui.tag(state(booking.optString("status"))), 14);
        ui.add(root, ui.heading(activity.formatDate(booking.optLong("schedule") * 1000, "MM月dd日 HH:mm"), 28), 14);
        ui.add(root, ui.heading(booking.optString("providerName"), 21), 18);
        note(root, booking.optString("service")); note(root, booking.optString("notes"));
        ui.add(root, ui.text("报价 " + money(booking.optLong("priceCents")) + " · 优惠 "
                + money(booking.optLong("discountCents")), 14, 0xffaaa6b3, false), 14);
        ui.add(root, ui.heading("到店应付 " + money(booking.optLong("payableCents")), 22), 8);
        ui.add(root, ui.link("查看本单分配预估", () -> orderEstimate(booking)), 16);
        String status = booking.optString("status");
        if (!status.equals("cancelled") && !status.equals("completed")) {
            // Owners move a booking forward, pending to confirmed to completed; both sides can
            // cancel until the booking is cancelled or completed.
            if (booking.optBoolean("isProviderOwner"))
                ui.add(root, ui.button(status.equals("confirmed") ? "记录服务完成" : "确认预约", true, () ->
                        bookingState(root, booking, status.equals("confirmed") ? "completed"
                                : "confirmed")), 20);
            ui.add(root, ui.link("取消预约", () -> new AlertDialog.Builder(activity)
                    .setTitle("取消这次预约？").setPositiveButton("确认取消", (dialog, which) ->
                            bookingState(root, booking, "cancelled")).setNegativeButton("保留预约", null).show()), 12); } }

    /**
     * Shows the server's allocation estimate in a dialog; missing estimate or allocation data
     * leaves just the payable line and the notice.
     */
    void orderEstimate(JSONObject booking) { JSONObject estimate = booking.optJSONObject("estimate");
        JSONObject values = estimate == null ? null : estimate.optJSONObject("allocationCents");
        StringBuilder text = new StringBuilder("本单优惠后应付：").append(money(booking.optLong("payableCents"))).append("\n");
        String[][] names = {{"stylist", "理发师"}, {"salon", "门店"}, {"platform", "平台"},
                {"referrer", "直接邀请人"}, {"salonPromotion", "门店推广"}, {"stylistPromotion", "理发师推广"}};
        // Each listed role is printed even when absent from the data, since optLong yields 0 and
        // shows as ¥0.00.
        if (values != null) for (String[] item : names) text.append("\n").append(item[1])
                .append("：").append(money(values.optLong(item[0])));
        if (estimate != null && estimate.optLong("undeterminedCents") > 0)
            text.append("\n待确定分配：").append(money(estimate.optLong("undeterminedCents")));
        text.append("\n\n仅为预约金额对应的规则预估。资金结算关闭，当前未收款、未分账；服务完成不会增加可提现余额。");
        new AlertDialog.Builder(activity).setTitle("本单分配预估").setMessage(text.toString())
                .setPositiveButton("知道了", null).show(); }

    /**
     * Posts the new status and, on success, rebuilds the screen the user came from; a JSON build
     * failure ends in fail() without a request.
     */
    void bookingState(LinearLayout root, JSONObject booking, String status) {
        try { fetch(root, "POST", "/commerce/bookings/" + ApiClient.safe(booking.optString("id"))
                + "/status", json().put("status", status), response -> { activity.toast("状态已更新");
            if (booking.optBoolean("isProviderOwner")) manage(); else activity.core.openTab(2); }); }
        catch (Exception exception) { fail(); } }

    /**
     * Builds the "me" tab in the existing body: profile summary, shortcuts, workspace entries,
     * settings and the demo switch.
     */
    void mine() {
        invalidate();
        LinearLayout root = activity.body;
        LinearLayout profile = ui.row(); ImageView image = DemoData.active(activity)
                ? illustration("demo-hair.jpg", 48) : ui.brand(48);
        image.setBackground(ui.bg(0xff1d1e22, 32)); image.setClipToOutline(true);
        profile.addView(image, new LinearLayout.LayoutParams(ui.dpToPx(48f), ui.dpToPx(48f)));
        LinearLayout names = ui.column();
        names.addView(ui.heading(DemoData.active(activity) ? "体验档案" : activity.member + "的发型", 18));
        long count = activity.items("hair").length();
        ui.add(names, ui.text(count + "份记录 · 仅保存在本机", 12, 0xffaaa6b3, false), 5);
        LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, -2, 1); grow.leftMargin = ui.dpToPx(14f);
        profile.addView(names, grow); profile.addView(ui.icon(R.drawable.ic_m_chevron_right, 0xffaaa6b3, 18));
        profile.setOnClickListener(view -> activity.core.openTab(0)); profile.setContentDescription("查看个人发型库");
        ui.add(root, profile, 8);
        LinearLayout actions = ui.row();
        int[] actionIcons = {R.drawable.ic_m_description, R.drawable.ic_m_confirmation_number,
                R.drawable.ic_m_person_add, R.drawable.ic_m_ios_share};
        String[] actionLabels = {"我的方案", "优惠券", "邀请朋友", "分享记录"};
        Runnable[] actionHandlers = {this::quotes, this::coupons, this::invite, this::shareLog};
        // The loop bound of 4 matches the lengths of the three parallel arrays above; they must
        // change together.
        for (int index = 0; index < 4; index++)
            actions.addView(ui.shortcut(actionIcons[index], actionLabels[index],
                    actionHandlers[index]), new LinearLayout.LayoutParams(0, -2, 1));
        ui.add(root, actions, 12);
        LinearLayout workspaces = ui.group();
        workspaces.addView(ui.cell(R.drawable.ic_m_content_cut, "理发师工作台", "服务、客户与作品",
                () -> activity.enterWorkspace("stylist"))); workspaces.addView(ui.line());
        workspaces.addView(ui.cell(R.drawable.ic_m_storefront, "门店管理", "接待、客户与排班",
                () -> activity.enterWorkspace("salon"))); ui.add(root, workspaces, 12);
        LinearLayout group = ui.group();
        group.addView(ui.cell(R.drawable.ic_m_group, "家庭档案", "", () -> {
            activity.core.openTab(0); activity.chooseMember(); })); group.addView(ui.line());
        group.addView(ui.cell(R.drawable.ic_m_shield, "数据与隐私", "", activity::showSettings)); group.addView(ui.line());
        group.addView(ui.cell(R.drawable.ic_m_description, "关于热发", "版本 " + activity.appVersion(), activity::about));
        ui.add(root, group, 12);
        ui.add(root, ui.link(DemoData.active(activity) ? "退出演示，回到真实档案" : "体验整套演示数据",
                () -> activity.switchDemo(!DemoData.active(activity))), 12);
    }

    /**
     * Records that a share sheet was opened, keeping only the first line of the text as its title.
     * Demo and real records go to separate vault areas, and any failure is silently dropped.
     */
    void logShare(String title, int photos) {
        try {
            String area = DemoData.active(activity) ? "demo_share_previews" : "share_previews";
            new LocalVault(activity, area).save("events", new JSONObject()
                    .put("title", title.split("\n", 2)[0])
                    .put("photos", photos).put("created", System.currentTimeMillis())
                    .put("status", "仅打开分享预览，未确认发送"));
        } catch (Exception exception) { }
    }

    /**
     * Lists the share-preview records of the current mode from the local vault, without any
     * network request.
     */
    void shareLog() { LinearLayout root = page("分享记录");
        note(root, "只记录在本机打开分享预览，不代表已发送，不记录接收方。");
        try { String area = DemoData.active(activity) ? "demo_share_previews" : "share_previews";
            JSONArray events = new LocalVault(activity, area).list("events");
            if (events.length() == 0) { note(root, "还没有分享预览记录。可从发型详情选择照片与备注后打开系统分享。");
                return; }
            // Walks from the newest record backwards and stops after at most 100; with 250 records
            // it shows indices 249 down to 150.
            for (int index = events.length() - 1; index >= Math.max(0, events.length() - 100); index--) {
                JSONObject event = events.getJSONObject(index); LinearLayout card = ui.card();
                card.addView(ui.text(event.optString("title"), 16, 0xfff5f5f7, true));
                note(card, activity.formatDate(event.optLong("created"), "MM月dd日 HH:mm")
                        + " · " + event.optInt("photos") + "张照片");
                note(card, "已打开预览 · 不代表已发送");
                ui.add(root, card, 12);
            }
        } catch (Exception exception) { note(root, "暂时无法读取本机预览记录。");
        } }

    /**
     * Owner dashboard: shortcuts first, then, from one request, the owner's services and the
     * bookings received as provider.
     */
    void manage() { LinearLayout root = page("服务管理");
        LinearLayout actions = ui.row();
        actions.addView(ui.shortcut(R.drawable.ic_m_storefront, "发布服务",
                this::publishProvider), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(ui.shortcut(R.drawable.ic_m_description, "发方案",
                this::newQuote), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(ui.shortcut(R.drawable.ic_m_confirmation_number, "发优惠券",
                this::newCoupon), new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(actions);
        fetch(root, "GET", "/commerce/me", null, response -> {
            ui.add(root, ui.heading("我的服务", 16), 16);
            JSONArray providers = response.optJSONArray("providers");
            if (providers == null || providers.length() == 0) note(root, "暂无已发布服务");
            else for (int index = 0; index < providers.length(); index++) { JSONObject provider = providers.getJSONObject(index);
                LinearLayout card = ui.card(); LinearLayout row = ui.row();
                row.addView(ui.text(provider.optString("name"), 16, 0xfff5f5f7, true),
                        new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(ui.link("管理", () -> providerMenu(root, provider))); card.addView(row);
                ui.add(card, ui.text(provider.optString("service") + " · "
                        + money(provider.optLong("priceCents")), 13, 0xffaaa6b3, false), 5);
                ui.add(card, ui.text(provider.optBoolean("published", true) ? "已发布" : "已撤下", 12,
                        0xffaaa6b3, false), 6);
                ui.add(root, card, 10); }
            ui.add(root, ui.heading("收到的预约", 16), 20); drawBookings(root, response.optJSONArray("bookings"), true); }); }

    /**
     * The withdraw entry only exists for published services, so which == 2 is reached only there;
     * unpublished services offer view and edit-and-republish.
     */
    void providerMenu(LinearLayout root, JSONObject provider) { new AlertDialog.Builder(activity)
            .setTitle(provider.optString("name")).setItems(provider.optBoolean("published", true)
                    ? new String[]{"查看服务", "修改服务", "撤下服务"} : new String[]{"查看服务", "修改并重新发布"}, (dialog, which) -> {
                        if (which == 0) provider(provider);
                        else if (which == 1) publishProvider(provider);
                        else new AlertDialog.Builder(activity).setTitle("撤下服务？")
                                .setMessage("停止接受新预约，已有预约和报价保留。").setPositiveButton("撤下",
                                (warning, choice) -> fetch(root, "DELETE", "/commerce/providers/"
                                        + ApiClient.safe(provider.optString("id")), null,
                                        response -> { activity.toast("已撤下"); manage(); })).setNegativeButton("取消", null).show(); })
            .show(); }

    void publishProvider() { publishProvider(null); }

    /**
     * Create or edit form for a service; existing is null when creating, otherwise its fields
     * prefill the form and its id selects the update path.
     */
    void publishProvider(JSONObject existing) {
        LinearLayout root = formPage(existing == null ? "发布服务" : "修改服务", this::manage);
        note(root, "发布后可在找服务中被查看。私人发型库与客户档案不会上传。");
        android.widget.Spinner kind = new android.widget.Spinner(activity);
        kind.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout
                .simple_spinner_dropdown_item, new String[]{"理发师", "理发门店"}));
        ui.decorateChoice(kind);
        ui.add(root, kind, 16);
        EditText name = field(root, "名称", "理发师姓名或门店名称", 1);
        EditText city = field(root, "城市", "例如：北京", 1);
        EditText address = field(root, "到店地址", "街道、门牌与店名", 2);
        EditText service = field(root, "服务项目", "例如：洗剪吹", 1);
        EditText price = amount(root, "服务报价（元）"); EditText phone = field(root,
                "公开联系电话（可留空）", "手机号或座机", 1);
        CheckBox consent = new CheckBox(activity); consent.setText("我同意公开上面填写的联系电话");
        ui.add(root, consent, 12);
        // Spinner index 0 is a stylist and 1 a salon; the same mapping is used when building the
        // request body.
        if (existing != null) { kind.setSelection(existing.optString("kind").equals("salon") ? 1 : 0);
            name.setText(existing.optString("name")); city.setText(existing.optString("city"));
            address.setText(existing.optString("address")); service.setText(existing.optString("service"));
            // Cents become a two-decimal string, e.g. 12800 becomes "128.00", which cents() parses
            // back to the same value.
            price.setText(String.format(Locale.CHINA, "%.2f", existing.optLong("priceCents") / 100.0));
            phone.setText(existing.optString("phone"));
            consent.setChecked(existing.optBoolean("publicContactConsent")); }
        ui.add(root, ui.button("确认并发布服务", true, () -> {
            if (!required(name, city, address, service, price)) return;
            // A non-empty phone requires the separate consent checkbox; an empty phone may be sent
            // without it.
            if (!text(phone).isEmpty() && !consent.isChecked()) { activity.toast(
                    "公开电话需要单独同意，也可以留空"); return; }
            // cents() throws on a bad price after marking the field, which lands in fail() before
            // any request is made.
            try { JSONObject body = json().put("kind", kind.getSelectedItemPosition() == 0 ? "stylist" : "salon")
                    .put("name", text(name)).put("city", text(city)).put("address", text(address))
                    .put("service", text(service)).put("priceCents", cents(price))
                    .put("phone", text(phone)).put("publicContactConsent", consent.isChecked());
                // New services post to the collection; edits post to the path carrying the
                // existing id.
                fetch(root, "POST", "/commerce/providers" + (existing == null ? "" : "/"
                        + ApiClient.safe(existing.optString("id"))), body,
                        response -> { activity.toast("服务已发布"); manage(); }); }
            catch (Exception exception) { fail(); }
        }), 22);
    }

    /**
     * Lists the user's quotes from the shared profile request; each one can be shared as text.
     */
    void quotes() { LinearLayout root = page("方案与报价");
        note(root, "报价文字存储在业务服务，照片单独选择分享。");
        ui.add(root, ui.button("新建报价方案", true, this::newQuote), 18);
        fetch(root, "GET", "/commerce/me", null, response -> { JSONArray quotes = response.optJSONArray("quotes");
            if (quotes == null || quotes.length() == 0) note(root, "还没有报价方案。");
            else for (int index = 0; index < quotes.length(); index++) { JSONObject quote = quotes.optJSONObject(index);
                LinearLayout card = ui.card(); card.addView(ui.heading(quote.optString("title"), 21));
                ui.add(card, ui.text(money(quote.optLong("amountCents")), 22, 0xffd6a5ff, true), 8);
                note(card, quote.optString("description"));
                ui.add(card, ui.button("分享报价", false, () -> share("热发方案：" + quote.optString("title")
                        + "\n报价：" + money(quote.optLong("amountCents")) + "\n" + quote.optString("description")
                        + "\n价格与服务请双方确认。\nhttps://links.example/")), 12);
                ui.add(root, card, 18); } }); }

    /**
     * Quote form; its back action and success both return to the quote list.
     */
    void newQuote() { LinearLayout root = formPage("新建报价方案", this::quotes);
        EditText title = field(root, "方案名称", "例如：自然层次剪发", 1);
        EditText description = field(root, "方案说明", "服务内容、适用条件与报价有效期", 4);
        EditText price = amount(root, "报价（元）");
        note(root, "这是一份报价记录，不是付款凭证，不会自动发送私人照片。");
        ui.add(root, ui.button("保存报价方案", true, () -> { if (!required(title, description, price)) return;
            try { fetch(root, "POST", "/commerce/quotes", json().put("title", text(title))
                    .put("description", text(description)).put("amountCents", cents(price)),
                    response -> { activity.toast("报价已保存"); quotes(); }); }
            catch (Exception exception) { fail(); } }), 22);
    }

    /**
     * Lists the coupons in the user's profile in read-only mode, with status and, for issued ones,
     * a withdraw link.
     */
    void coupons() { LinearLayout root = page("我的优惠券");
        ui.add(root, ui.link("去找服务领券", () -> activity.core.openTab(1)), 4);
        fetch(root, "GET", "/commerce/me", null, response -> { JSONArray coupons = response.optJSONArray("coupons");
            if (coupons == null || coupons.length() == 0) note(root, "还没有领取优惠券。");
            else for (int index = 0; index < coupons.length(); index++) couponCard(root,
                    coupons.getJSONObject(index), false); }); }

    /**
     * Renders a coupon. claimable adds a claim link for browsing; otherwise a status line is
     * shown, plus a withdraw link for the issuer.
     */
    void couponCard(LinearLayout root, JSONObject coupon, boolean claimable) {
        LinearLayout card = ui.card(); LinearLayout row = ui.row();
        row.addView(ui.text("减" + money(coupon.optLong("discountCents")), 22, 0xffd6a5ff, true),
                new LinearLayout.LayoutParams(ui.dpToPx(100f), -2));
        LinearLayout labels = ui.column();
        labels.addView(ui.text(coupon.optString("title"), 15, 0xfff5f5f7, true));
        ui.add(labels, ui.text("满" + money(coupon.optLong("minSpendCents")) + "可用",
                12, 0xffaaa6b3, false), 5);
        ui.add(labels, ui.text(activity.formatDate(coupon.optLong("expires") * 1000, "MM月dd日") + "到期",
                12, 0xffaaa6b3, false), 3);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        // The link is made with an empty action and then given the real listener; an already
        // claimed coupon starts disabled.
        if (claimable) { TextView claim = ui.link(coupon.optBoolean("claimed") ? "已领取" : "领取",
                () -> {}); claim.setEnabled(!coupon.optBoolean("claimed"));
            // On success the link is updated in place rather than redrawing the page.
            claim.setOnClickListener(view -> fetch(root, "POST", "/commerce/coupons/"
                    + ApiClient.safe(coupon.optString("id")) + "/claim", json(),
                    response -> { claim.setText("已领取"); claim.setEnabled(false); activity.toast("已领取"); }));
            row.addView(claim); }
        card.addView(row);
        if (!claimable) {
            // Status precedence: revoked, then expired, then issued by this user, otherwise
            // claimed.
            String text = coupon.optBoolean("revoked") ? "已撤回"
                    : coupon.optBoolean("expired") ? "已过期"
                    : coupon.optString("role").equals("issuer") ? "我发布的" : "已领取 · 到店确认使用";
            ui.add(card, ui.text(text, 12, 0xffaaa6b3, false), 10);
            if (coupon.optString("role").equals("issuer") && !coupon.optBoolean("revoked"))
                ui.add(card, ui.link("撤回优惠券", () -> new AlertDialog.Builder(activity)
                    .setTitle("撤回优惠券？").setMessage("停止新领取和使用，已有预约优惠保留。")
                    .setPositiveButton("撤回", (dialog, choice) -> fetch(root, "DELETE", "/commerce/coupons/"
                            + ApiClient.safe(coupon.optString("id")), null,
                            response -> { activity.toast("已撤回"); coupons(); })).setNegativeButton("取消", null).show()), 3);
        }
        ui.add(root, card, 10); }

    /**
     * Loads the user's own services and lets them pick one for use. With none, it shows a publish
     * prompt under root instead of a dialog.
     */
    void chooseProvider(LinearLayout root, Loaded use) { fetch(root, "GET", "/commerce/me", null,
            providerResponse -> { JSONArray providers = providerResponse.optJSONArray("providers");
                if (providers == null || providers.length() == 0) { note(root, "请先发布自己的服务。");
                    ui.add(root, ui.button("发布服务", true, this::publishProvider), 12); return; }
                String[] names = new String[providers.length()];
                for (int index = 0; index < providers.length(); index++) names[index] =
                        providers.getJSONObject(index).optString("name") + " · "
                                + providers.getJSONObject(index).optString("service");
                new AlertDialog.Builder(activity).setTitle("选择自己的服务")
                        .setItems(names, (dialog, which) -> {
                    try { use.run(providers.getJSONObject(which)); } catch (Exception error) { fail(); }
                }).setNegativeButton("取消", null).show(); }); }

    /**
     * Coupon form; a service must be chosen through chooseProvider before submitting.
     */
    void newCoupon() { LinearLayout root = formPage("发优惠券", this::manage);
        final JSONObject[] selected = {null};
        TextView chooser = ui.button("选择我的服务", false, null);
        chooser.setTag("form-value");
        chooser.setOnClickListener(view -> chooseProvider(root, provider -> { selected[0] = provider;
            chooser.setText(provider.optString("name") + " · " + provider.optString("service")); }));
        ui.add(root, chooser, 18);
        EditText title = field(root, "优惠券名称", "例如：首次到店剪发优惠", 1);
        EditText discount = amount(root, "减免金额（元）"); EditText minimum = amount(root, "最低消费（元）");
        note(root, "有效期30天。优惠不能视为现金收益，由发布者承担。");
        ui.add(root, ui.button("发布优惠券", true, () -> { if (selected[0] == null) { activity.toast("请先选择自己的服务"); return; }
            if (!required(title, discount, minimum)) return;
            // expires is sent in seconds, 30 days from now, i.e. the current time plus 2,592,000.
            try { fetch(root, "POST", "/commerce/coupons", json().put("providerId",
                    selected[0].getString("id")).put("title", text(title)).put("discountCents", cents(discount))
                    .put("minSpendCents", cents(minimum))
                    .put("expires", System.currentTimeMillis() / 1000 + 30L * 24 * 60 * 60),
                    response -> { activity.toast("优惠券已发布"); manage(); }); }
            catch (Exception exception) { fail(); } }), 22);
    }

    /**
     * Shows the user's invite code, share and link actions, and either the linked inviter or a way
     * to enter one.
     */
    void invite() { LinearLayout root = page("邀请朋友");
        fetch(root, "GET", "/commerce/me", null, response -> {
            JSONObject invite = response.optJSONObject("invite");
            // A missing invite object leaves the code empty; the card and share button still
            // appear.
            String code = invite == null ? "" : invite.optString("code"); LinearLayout card = ui.card();
            card.addView(ui.text("我的邀请码", 13, 0xffaaa6b3, false));
            ui.add(card, ui.text(code, 24, 0xfff5f5f7, true), 9);
            ui.add(card, ui.button("分享邀请", true, () -> share("我在用热发保存发型，方便下次和理发师沟通。\n"
                    + "https://links.example/?invite=" + code + "\n邀请码：" + code)), 16);
            ui.add(root, card, 8); JSONObject attribution = response.optJSONObject("attribution");
            // Once an inviter code is recorded, the entry link is replaced by a note, so only one
            // inviter can be entered from here.
            if (attribution != null && !attribution.optString("code").isEmpty())
                note(root, "已关联邀请人：" + attribution.optString("code"));
            else ui.add(root, ui.link("我有朋友的邀请码", () -> {
                EditText field = ui.field("填写邀请码", "", 1);
                new AlertDialog.Builder(activity).setTitle("关联直接邀请人").setView(field)
                        .setPositiveButton("关联", (dialog, which) -> { if (!required(field)) return;
                            try { fetch(root, "POST", "/commerce/attribution",
                                    json().put("code", text(field)), accepted -> { activity.toast("已记录");
                                        invite(); }); } catch (Exception error) { fail(); } })
                        .setNegativeButton("取消", null).show(); }), 12);
            ui.add(root, ui.link("查看分配规则预估", this::allocation), 16);
            note(root, "资金结算未开通。分享和关联本身不产生现金收入。"); }); }

    /**
     * Local calculator for the rule estimate; it does no network request.
     */
    void allocation() { LinearLayout root = page("收入分配预估", this::invite);
        note(root, "这是可核验的产品规则草案，尚未生效为收款或结算协议。只奖励直接邀请，不按层级抽佣。");
        final EditText amount = amount(root, "优惠后的服务金额（元）"); amount.setText("100.00");
        final LinearLayout result = ui.column(); ui.add(root, result, 18);
        // cents() marks the field and throws on bad input; the catch then leaves the previous
        // result in place.
        Runnable calculate = () -> { try { long total = cents(amount); result.removeAllViews();
                String[] names = {"理发师 · 65%", "门店 · 20%", "平台 · 10%",
                        "直接邀请人 · 3%", "门店推广 · 1%", "理发师推广 · 1%"};
                // Basis points out of 10,000 for each share in names order; together they total
                // 10,000.
                int[] basis = {6500, 2000, 1000, 300, 100, 100}; long assigned = 0;
                // The last share takes the rounding remainder so the parts add up to the total.
                for (int index = 0; index < names.length; index++) { long value = index == names.length - 1
                        ? total - assigned : total * basis[index] / 10000;
                    // For 100.00 (10000 cents) the parts are 6500, 2000, 1000, 300, 100, and the
                    // last is 10000 - 9900 = 100. For 0.01 the first five round down to 0 and the
                    // last takes the 1 cent.
                    assigned += value;
                    ui.add(result, ui.text(names[index] + "    " + money(value),
                            16, 0xfff5f5f7, false), 12); }
                note(result, "合计 " + money(assigned) + " · 不重复计算推广池");
            } catch (Exception ignored) { } };
        ui.add(root, ui.button("计算分配", true, calculate), 18); calculate.run();
        note(root, "分配基于真实服务的净实收，优惠先扣除；退款应冲回原分配。"
                + "未确认邀请或缺失参与方的金额不自动归平台，需正式合同确定。");
        note(root, "广告收益另设独立账本，按已核验广告收入分配给实际参与的个人、理发师和门店；"
                + "当前没有广告收入接入，不预造余额。");
    }

    /**
     * Handles an incoming link only if it is https on the expected host; anything else is ignored.
     */
    void openLink(Uri target) { if (target == null || !"https".equals(target.getScheme())
            || !"links.example".equals(target.getHost())) return;
        String invite = target.getQueryParameter("invite"), providerId = target.getQueryParameter("provider");
        // An invite code must be exactly 12 hex digits in either case. It is shown in upper case,
        // and linking asks for consent first.
        if (invite != null && invite.matches("[A-Fa-f0-9]{12}")) { LinearLayout root = page("来自朋友的邀请");
            ui.add(root, ui.heading(invite.toUpperCase(Locale.ROOT), 28), 18);
            note(root, "先保存自己的发型。愿意关联这位直接邀请人时，再点击确认；不会因此上传私人发型库。");
            ui.add(root, ui.button("确认关联邀请人", true, () -> consent(() -> {
                try {
                    fetch(root, "POST", "/commerce/attribution",
                            json().put("code", invite), response -> { activity.toast("邀请关系已记录");
                                invite(); });
            } catch (Exception exception) { fail(); } })), 22);
            ui.add(root, ui.button("先使用发型库", false, activity::showApp), 10);
        } else if (providerId != null && providerId.matches("[a-f0-9]{32}")) {
            LinearLayout root = page("朋友分享的服务"); note(root, "启用联网服务后查看服务详情，私人发型库不会上传。");
            fetch(root, "GET", "/commerce/providers/" + ApiClient.safe(providerId), null, this::provider);
        } }

    /**
     * Demo sharing adds a demo banner, strips any query from app links so no ids or codes leave
     * the device, and logs the preview.
     */
    void share(String text) { if (DemoData.active(activity)) { try {
            activity.startActivity(Intent.createChooser(new android.content.Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT,
                            "【热发演示内容 · 非真实服务或报价】\n" + text
                                    .replaceAll("https://links\\.example/\\?[^\\s]+",
                                            "https://links.example/")), "分享演示内容"));
            logShare(text, 0); } catch (Exception exception) { activity.toast("本机没有可用分享应用"); }
            return; }
        // Appends the cached invite code and link unless there is no code or the text already
        // carries an invite parameter, as the invite page's text does.
        String code = identity.optString("inviteCode"); String link = text
                + (code.isEmpty() || text.contains("invite=") ? "" : "\n热发邀请码：" + code
                + "\nhttps://links.example/?invite=" + code);
        // The share is logged only after the chooser starts without throwing; the logged title is
        // the text before the code was appended.
        try { activity.startActivity(Intent.createChooser(new android.content.Intent(
                android.content.Intent.ACTION_SEND).setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT, link), "主动分享")); logShare(text, 0); }
        catch (Exception exception) { activity.toast("本机暂时没有可用的分享应用"); }
    }
}
