/*
 * Hosts the whole app in one activity that builds every screen in code and swaps it in through
 * setRoot. Shared fields hold the screen state: tab, route, member, search query, the status, hair
 * and extra filters, and any open editor draft. Records and photos are read and written through a
 * LocalVault opened for the current workspace scope. When Workspace.isActive accepts the
 * workspace, rendering, detail and editing are handed to CoreFlow; otherwise this class builds the
 * personal or ProfessionalSpec-driven screens itself. Editing runs through edit, which builds
 * inputs and choices; collectDraft copies them into draft, and saveEditor validates and stores it.
 * onSaveInstanceState writes route, filters and any draft into vault files, and onCreate reads
 * them back through restorePage or edit.
 */
package cn.com.miretia.hothair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity reaches every sub-screen through its own methods rather than by starting other
 * activities. The exception is openAi, which launches AiActivity.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell a picked
     * photo from a picked contact.
     */
    static final int PHOTO_REQUEST = 100;
    static final int CONTACT_REQUEST = 101;
    Onboarding onboarding;
    BrandLaunchView brandLaunch;
    /**
     * Set the first time showBrandLaunch runs, so the launch overlay appears at most once per
     * activity instance.
     */
    boolean brandLaunchConsumed;
    Ui u;
    LocalVault vault;
    SharedPreferences prefs;
    LinearLayout shell;
    LinearLayout body;
    LinearLayout nav;
    Toast currentToast;
    TextView currentPageTitle;
    /**
     * Index of the bottom navigation item, 0 to 3. Tab 3 always renders showMine unless CoreFlow
     * handles the workspace.
     */
    int tab = 0;
    String query = "";
    String member = "本人";
    /**
     * The value "全部" means no filtering. It is also the first chip in every filter row, so
     * fillList and fillArchive skip the check for it.
     */
    String statusFilter = "全部";
    String hairFilter = "全部";
    /**
     * Maps a record field key to the exact value that field must equal. It is filled by
     * showBusinessFilters and restored from ui-state.hhv. Insertion order keeps the count shown on
     * the filter button stable.
     */
    final LinkedHashMap<String, String> extraFilters = new LinkedHashMap<>();
    /**
     * route names the screen that restorePage rebuilds after recreation. detailType, detailId and
     * photoId identify the record or photo to reopen.
     */
    String route = "home", detailType = "", detailId = "", photoId = "";
    /**
     * subpage is true while a page() screen is showing, and handleBack uses it to choose between
     * pageBack and tab handling. readFailed is overwritten by every items() call.
     */
    boolean subpage = false, displayMode = false, readFailed = false;
    /**
     * pageBack is the back action of the current sub-screen. aboutReturn remembers where the about
     * page returns to, so licenses can lead back through it.
     */
    Runnable pageBack, aboutReturn;
    /**
     * Points at whichever scroll view was built last, main shell or sub-page. Its scroll position
     * is saved and restored.
     */
    ScrollView currentScroll;
    Workspace workspace;
    CoreFlow core;
    PlatformFlow platform;
    LinearLayout photoStrip;
    /**
     * Non-null only while an editor is open. handleBack, onNewIntent, the delayed deep-link check
     * and onSaveInstanceState all test it to avoid losing unsaved input.
     */
    JSONObject draft;
    String draftType;
    /**
     * Ids of photos written to the vault during the current edit. cancelEdit deletes them; a
     * successful save clears the list so they are kept.
     */
    final ArrayList<String> newPhotos = new ArrayList<>();
    /**
     * Form controls keyed by record field name. collectDraft walks both maps to copy their values
     * into draft.
     */
    final LinkedHashMap<String,EditText> inputs = new LinkedHashMap<>();
    final LinkedHashMap<String,Spinner> choices = new LinkedHashMap<>();
    /**
     * Schedule time in epoch milliseconds; 0 means unset. editorHasSchedule tells collectDraft
     * whether the form offered a schedule at all.
     */
    long editorSchedule;
    String editorMember;
    boolean editorHasSchedule, editorFavorite;

    /**
     * Startup runs in this order: theme, version check, workspace and vault, then restore of the
     * editor, the page or the home screen, then the launch overlay. A deep link is handled after a
     * delay.
     */
    @Override public void onCreate(Bundle state) {
        // cold is taken before the version check can null state. An activity recreated across an
        // update therefore still skips the launch overlay.
        boolean cold = state == null; setTheme(R.style.AppTheme); super.onCreate(state);
        if (Build.VERSION.SDK_INT >= 31) getSplashScreen().setOnExitAnimationListener(view -> view.remove());
        u = new Ui(this); prefs = getSharedPreferences("interface", MODE_PRIVATE);
        // 5 is only the fallback used when the package lookup throws.
        int version = 5;
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception ignored) {}
        // When the stored entry version differs from the installed version code, the saved bundle
        // is dropped. The screen then starts fresh in the personal workspace instead of restoring
        // state written by another build.
        if (prefs.getInt("entryVersion", 0) != version) {
            prefs.edit().putInt("entryVersion", version).apply();
            state = null;
        }
        workspace = Workspace.activeById(state == null ? "personal" : state.getString("workspace", "personal"));
        core = new CoreFlow(this);
        platform = new PlatformFlow(this);
        // Removes any "workspace" key from these preferences; the workspace comes only from the
        // instance bundle.
        prefs.edit().remove("workspace").apply();
        if (state != null) tab = state.getInt("tab", 0);
        getWindow().setStatusBarColor(0xff111214); getWindow().setNavigationBarColor(0xff111214); getWindow().getDecorView().setSystemUiVisibility(0);
        // On API 33 and later, back events go through the dispatcher to handleBack. Older releases
        // reach handleBack via onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // Privacy flags are applied before any content is set. If openVault fails it has already
        // shown its error page, and onCreate stops so no screen reads a missing vault.
        applyPrivacy(); if (!openVault()) return;
        JSONObject restore = null;
        if (state != null) {
            // ui-state.hhv is written by onSaveInstanceState. Any read or parse failure leaves the
            // defaults, so a bad file only costs the restored filters.
            try { restore = new JSONObject(new String(vault.read("ui-state.hhv"), StandardCharsets.UTF_8));
                member = restore.optString("member", "本人"); query = restore.optString("query"); statusFilter = restore.optString("statusFilter", "全部"); hairFilter = restore.optString("hairFilter", "全部");
                JSONObject savedFilters = restore.optJSONObject("extraFilters"); if (savedFilters != null) { java.util.Iterator<String> iterator = savedFilters.keys(); while (iterator.hasNext()) { String key = iterator.next(); extraFilters.put(key, savedFilters.optString(key)); } }
            } catch (Exception ignored) {}
        }
        // An interrupted edit has priority over page restore. If its draft file cannot be read,
        // the home screen opens with a notice and stored records are untouched.
        if (state != null && state.getBoolean("restoreEditor", false)) try {
            JSONObject saved = new JSONObject(new String(vault.read("editor-draft.hhv"), StandardCharsets.UTF_8));
            // edit clears newPhotos, so the saved list of imported photos is added only after edit
            // returns. Those photos are then still deleted if the restored edit is cancelled.
            edit(state.getString("editorType", "hair"), saved); ArrayList<String> photos = state.getStringArrayList("importedPhotos"); if (photos != null) newPhotos.addAll(photos);
        } catch (Exception e) { showApp(); toast("未能恢复编辑草稿，已保存档案保持不变"); } else if (restore != null) restorePage(restore); else showApp();
        // The saved scroll offset is applied in a post. Scrolling before the restored page has
        // been laid out would clamp to 0.
        if (restore != null && currentScroll != null) { int scrollY = restore.optInt("scrollY"); currentScroll.post(() -> currentScroll.scrollTo(0, scrollY)); }
        if (cold) showBrandLaunch();
        Uri link = getIntent().getData();
        // A link is only considered on a fresh start with no editor open. After 2800 ms it checks
        // again that the activity is alive, on home and not on a sub-page; otherwise it only shows
        // a toast.
        if (link != null && state == null && draft == null) new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) { if (draft == null && !subpage && route.equals("home")) platform.openLink(link); else toast("请先完成当前操作，再打开分享链接"); }
        }, 2800);
    }
    /**
     * setIntent makes getIntent return the new link. The link is passed to PlatformFlow only when
     * no draft or sub-page is open; otherwise a dialog asks the user to finish first and the link
     * is dropped.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); finishBrandLaunch(); if (draft == null && !subpage) { if (platform != null) platform.openLink(intent.getData()); } else new AlertDialog.Builder(this).setTitle("先保留当前操作").setMessage("请先完成当前填写，再重新打开朋友分享的链接，避免丢失尚未保存的内容。").setPositiveButton("继续当前页面", null).show(); }
    /**
     * Saves the current bar colours and system UI flags, darkens the bars for the overlay, and
     * restores the saved values in the overlay's completion callback.
     */
    void showBrandLaunch() {
        if (brandLaunchConsumed || isFinishing()) return; brandLaunchConsumed = true;
        int priorStatus = getWindow().getStatusBarColor(), priorNavigation = getWindow().getNavigationBarColor(); int priorVisibility = getWindow().getDecorView().getSystemUiVisibility();
        ViewGroup parent = (ViewGroup) getWindow().getDecorView();
        getWindow().setStatusBarColor(0xff111214); getWindow().setNavigationBarColor(0xff111214); getWindow().getDecorView().setSystemUiVisibility(0);
        brandLaunch = new BrandLaunchView(this, () -> {
            // Clearing brandLaunch before removing the view marks the overlay as gone.
            // finishBrandLaunch and handleBack rely on that null check.
            BrandLaunchView view = brandLaunch; brandLaunch = null; if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            getWindow().setStatusBarColor(priorStatus); getWindow().setNavigationBarColor(priorNavigation); getWindow().getDecorView().setSystemUiVisibility(priorVisibility);
        });
        // The overlay is added to the decor view, above the root set by setContentView. It
        // therefore covers whichever screen was just restored.
        parent.addView(brandLaunch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * Called from back, pause, destroy and new intents so the overlay never outlives those
     * transitions.
     */
    void finishBrandLaunch() { if (brandLaunch != null) brandLaunch.finishNow(); }
    @Override protected void onPause() { finishBrandLaunch(); super.onPause(); }
    @Override protected void onDestroy() { finishBrandLaunch(); if (platform != null) platform.close(); super.onDestroy(); }
    /**
     * FLAG_SECURE blocks screenshots and screen casting of this window. Settings calls this again
     * whenever its switch changes.
     */
    void applyPrivacy() { if (prefs.getBoolean("screenshotProtection", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); }
    /**
     * The vault scope comes from DemoData.scope for the workspace id. On failure a static error
     * page replaces the UI and false tells onCreate to stop.
     */
    boolean openVault() {
        try { vault = new LocalVault(this, DemoData.scope(this, workspace.id)); return true; }
        catch (Exception e) {
            LinearLayout page = u.column(); page.setPadding(u.dpToPx(24), u.dpToPx(50), u.dpToPx(24), u.dpToPx(20));
            page.addView(u.text("无法打开本机数据", 26, 0xfff5f5f7, true));
            u.add(page, u.text("原有记录不会被覆盖或清空。请重启后重试。", 15, 0xffaaa6b3, false), 18);
            setRoot(page); return false;
        }
    }
    /**
     * Every screen passes through here. The root excludes its whole subtree from autofill and,
     * from API 30, from content capture, and it pads itself by the system window insets.
     */
    void setRoot(View content) { LinearLayout root = u.column(); root.setBackgroundColor(0xff111214); root.addView(content, new LinearLayout.LayoutParams(-1,-1))
            ; root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); if (Build.VERSION.SDK_INT >= 30) root.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
            root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom()); return insets; });
            // requestApplyInsets makes the new root's listener run at once; without it the first
            // layout could sit under the bars.
            setContentView(root); root.requestApplyInsets(); }
    void showOnboarding() { showOnboarding(this::showApp); }
    /**
     * The completion callback records "onboarded" before returning to the caller's screen, whether
     * that is home or settings.
     */
    void showOnboarding(Runnable back) { subpage = true; route = "onboarding"; pageBack = back;
        setRoot(onboarding = new Onboarding(this, () -> { prefs.edit().putBoolean("onboarded", true).apply(); back.run(); })); }
    /**
     * Rebuilds the saved route. Any unknown or missing route falls back to the home screen.
     */
    void restorePage(JSONObject restore) {
        String saved = restore.optString("route", "home");
        if (saved.equals("settings")) showSettings(); else if (saved.equals("about")) about();
        else if (saved.equals("assistant")) { styleAssistant(); restoreAssistant(restore); }
        else if (saved.equals("onboarding")) { showOnboarding(); onboarding.restorePage(restore.optInt("intro", 0)); }
        else if (saved.equals("detail") || saved.equals("photo")) {
            // The record is looked up by id in the current vault list. If it was deleted
            // meanwhile, item stays null and home is shown instead.
            String savedType = restore.optString("detailType"), savedId = restore.optString("detailId"); JSONObject item = null; JSONArray values = items(savedType);
            for (int index = 0; index < values.length(); index++) { JSONObject candidate = values.optJSONObject(index); if (candidate != null && candidate.optString("id").equals(savedId)) { item = candidate; break; } }
            // For the photo route the detail page is built first, setting detailType and detailId,
            // and the photo page then replaces it.
            if (item == null) showApp(); else { detail(savedType, item, restore.optBoolean("display")); if (saved.equals("photo")) showPhoto(restore.optString("photoId"), savedType, item, restore.optBoolean("display")); }
        } else if (saved.equals("history")) core.passport.history(); else if (saved.equals("legacy")) core.legacyArchive(); else showApp();
    }
    /**
     * Rebuilds the whole main shell: top bar, scrolling body, bottom nav, then render fills the
     * body. Nulling draft here means any path through showApp ends an edit without the cancel
     * cleanup.
     */
    void showApp() {
        if (platform != null) platform.invalidate();
        // Hides any open soft keyboard left by the previous screen.
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); keyboard.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        subpage = false; pageBack = null; currentPageTitle = null; route = "home"; draft = null; shell = u.column(); shell.setBackgroundColor(0xff111214); shell.addView(mainBar());
        currentScroll = new ScrollView(this); currentScroll.setFillViewport(true); currentScroll.setClipToPadding(false);
        body = u.column(); body.setPadding(u.dpToPx(16),u.dpToPx(4),u.dpToPx(16),u.dpToPx(20));
        // The scroll view has weight 1 with zero height, so it takes the space between the top bar
        // and the nav that buildNav adds last.
        currentScroll.addView(body); shell.addView(currentScroll, new LinearLayout.LayoutParams(-1,0,1)); buildNav(); render(); setRoot(shell);
    }
    LinearLayout mainBar() {
        LinearLayout bar = u.row(); bar.setPadding(u.dpToPx(16),u.dpToPx(2),u.dpToPx(8),u.dpToPx(2)); bar.setMinimumHeight(u.dpToPx(52));
        // Personal uses fixed labels; other workspaces show their name and menu label. Math.min
        // keeps an out-of-range tab from indexing past 3.
        String label = workspace.id.equals("personal") ? new String[]{"发型库","找服务","预约","我的"}[Math.min(3,tab)] : workspace.name + " · " + workspace.menus[Math.min(3,tab)];
        TextView title = u.text(label, 20, 0xfff5f5f7, true);
        bar.addView(title, new LinearLayout.LayoutParams(0,-2,1));
        if (DemoData.active(this)) { TextView demo = u.text("演示", 11, 0xffaaa6b3, false); demo.setTextSize(11); LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2,-2); labelParams.rightMargin = u.dpToPx(10); bar.addView(demo, labelParams); }
        // Personal tab 0 gets try-on, search and add actions; personal tab 2 gets a
        // new-appointment link; every other case gets the settings button.
        if (workspace.id.equals("personal") && tab == 0) {
            TextView aiAction = u.link("试发型", this::openAi); aiAction.setTextSize(14);
            bar.addView(aiAction, new LinearLayout.LayoutParams(u.dpToPx(64),u.dpToPx(44)));
            ImageButton search = u.iconButton(R.drawable.ic_search, "搜索发型", this::searchArchive); search.setBackground(u.ripple(u.bg(0xff111214,0),0));
            bar.addView(search, new LinearLayout.LayoutParams(u.dpToPx(44),u.dpToPx(44)));
            ImageButton add = u.iconButton(R.drawable.ic_m_add, "记录新发型", () -> edit("hair", null)); add.setBackground(u.ripple(u.bg(0xff111214,0),0));
            bar.addView(add, new LinearLayout.LayoutParams(u.dpToPx(44),u.dpToPx(44)));
        } else if (workspace.id.equals("personal") && tab == 2) {
            bar.addView(u.link("新预约", () -> core.openTab(1)),
                    new LinearLayout.LayoutParams(u.dpToPx(64), u.dpToPx(44)));
        } else { ImageButton action = u.iconButton(R.drawable.ic_m_settings, "设置", this::showSettings);
            action.setBackground(u.ripple(u.bg(0xff111214,0),0)); bar.addView(action, new LinearLayout.LayoutParams(u.dpToPx(44),u.dpToPx(44))); }
        return bar; }
    /**
     * Search sets the trimmed query and re-renders; Clear empties it. The same query also drives
     * the inline search fields.
     */
    void searchArchive() { EditText input = u.field("发型、理发师或备注", query, 1); new AlertDialog.Builder(this).setTitle("搜索发型").setView(input).setPositiveButton("搜索", (dialog, which) -> { query = input.getText().toString().trim(); render(); }).setNeutralButton("清除", (dialog, which) -> { query = ""; render(); }).setNegativeButton("取消", null).show(); }
    void buildNav() {
        nav = u.row(); nav.setPadding(u.dpToPx(6),u.dpToPx(3),u.dpToPx(6),u.dpToPx(3)); nav.setBackgroundColor(0xff111214);
        int[] icons = {R.drawable.ic_m_photo_library,R.drawable.ic_search,R.drawable.ic_m_calendar_month,R.drawable.ic_person};
        // Only the stylist and salon workspaces get their own icon sets; every other id keeps the
        // personal icons.
        if (workspace.id.equals("stylist")) icons = new int[]{R.drawable.ic_orders,R.drawable.ic_person,R.drawable.ic_explore,R.drawable.ic_person};
        else if (workspace.id.equals("salon")) icons = new int[]{R.drawable.ic_store,R.drawable.ic_person,R.drawable.ic_history,R.drawable.ic_person};
        for(int index=0;index<4;index++){LinearLayout item=u.column();item.setGravity(Gravity.CENTER);item.setPadding(0,u.dpToPx(5),0,u.dpToPx(5));
            item.setSelected(index==tab);item.addView(u.icon(icons[index],index==tab?0xffd6a5ff:0xffaaa6b3,23));
            TextView text=u.text(workspace.menus[index],11,index==tab?0xffd6a5ff:0xffaaa6b3,index==tab);u.add(item,text,3);text.setTextSize(11);text.setGravity(Gravity.CENTER);
            item.setContentDescription("导航：" + workspace.menus[index]); item.setClickable(true); item.setFocusable(true);
            // Switching to another tab resets query, statusFilter and extraFilters but keeps
            // hairFilter. Tapping the current tab keeps all of them. Either way showApp rebuilds
            // the shell so the bar and nav show the new tab.
            final int target=index;item.setOnClickListener(view->{if(tab!=target){query = "";statusFilter="全部";extraFilters.clear();}tab=target;showApp();});
            item.setMinimumHeight(u.dpToPx(54));nav.addView(item,new LinearLayout.LayoutParams(0,-2,1));}
        shell.addView(nav); }
    /**
     * Dispatch order matters: a CoreFlow workspace handles every tab itself; otherwise tab 3 is
     * always the profile page, personal tabs 0 to 2 map to archive, services and appointments, and
     * others use the spec-driven page.
     */
    void render() {
        body.removeAllViews(); if (Workspace.isActive(workspace.id)) { core.render(); return; } if (tab == 3) { showMine(); return; } if(workspace.id.equals("personal")){if(tab==0)archive();else if(tab==1)services();else appointments();}else professional();
    }
    void heading(String eyebrow, String title, String subtitle) { u.add(body,u.text(eyebrow,11,0xffaaa6b3,true),0);u.add(body,u.text(title,29,0xfff5f5f7,true),8);u.add(body,u.text(subtitle,14,0xffaaa6b3,false),8); }
    /**
     * Returns an empty array on any read error and sets readFailed. Callers must test readFailed
     * right after, before another items() call resets it.
     */
    JSONArray items(String type){try{readFailed=false;return vault.list(type);}catch(Exception e){readFailed=true;return new JSONArray();}}
    /**
     * The retry button re-runs render, which reads the vault again from scratch.
     */
    View readError(){LinearLayout card=u.card();card.addView(u.text("暂时无法读取本机记录",19,0xfff5f5f7,true));u.add(card,u.text("原有资料仍保留。请重试或重启应用，暂时不要新增记录。",14,0xffaaa6b3,false),10);u.add(card,u.button("重新读取",false,this::render),16);return card;}
    void failure(){new AlertDialog.Builder(this).setTitle("记录未能读取").setMessage("原有资料已保留，不会写入空白数据。请退出后重试。").setPositiveButton("知道了", null).show();} 

    /**
     * done runs only after vault.save succeeds. On failure a dialog appears and the form stays, so
     * the user can retry. Photo pruning is best effort and cannot fail the save.
     */
    void save(String type, JSONObject item, Runnable done) { try {
            if (DemoData.active(this)) item.put("demo", true);
            vault.save(type,item); vault.clearEditorDraft(); try { vault.prunePhotos(); } catch (Exception ignored) {}
            toast("已在本机加密保存");
            done.run();
        } catch (Exception e) { new AlertDialog.Builder(this).setTitle("保存未完成").setMessage("当前页面仍保留填写内容，请重试。").setPositiveButton("知道了", null).show(); } }
    /**
     * Cancels the previous toast so quick messages replace each other instead of queueing.
     */
    void toast(String message) { if (currentToast != null) currentToast.cancel(); currentToast = Toast.makeText(this, message, Toast.LENGTH_SHORT); currentToast.show(); }

    void archive() {
        heading("YOUR HAIR PASSPORT","我的发型护照","把满意的发型，留给下一次。");
        LinearLayout member = u.row(); TextView memberButton = u.tag(this.member + "  ▾"); memberButton.setOnClickListener(view -> chooseMember()); member.addView(memberButton);
        TextView privacy = u.text("本机加密 · 仅自己可见",11,0xffaaa6b3,false); privacy.setGravity(Gravity.END); member.addView(privacy,new LinearLayout.LayoutParams(0,-2,1)); u.add(body,member,20);
        JSONArray values = items("hair");
        if(readFailed){u.add(body,readError(),20);return;}
        // Records with no member field count as the default member, so older entries still appear
        // under it.
        ArrayList<JSONObject> memberValues = new ArrayList<>(); for(int index=0;index<values.length();index++){JSONObject value=values.optJSONObject(index);if(value!=null&&value.optString("member","本人").equals(this.member))memberValues.add(value);} 
        // Favourites sort first, then the newest updatedAt. For example, a favourite updated at
        // 100 precedes a non-favourite at 500, and among non-favourites 500 precedes 300.
        memberValues.sort((left,right)->{int favorite=Boolean.compare(right.optBoolean("favorite"),left.optBoolean("favorite"));return favorite==0?Long.compare(right.optLong("updatedAt"),left.optLong("updatedAt")):favorite;});
        if (memberValues.isEmpty()) {
            LinearLayout empty=u.card();empty.setGravity(Gravity.CENTER);empty.addView(u.brand(98));u.add(empty,u.text("先留下你最喜欢的一次",21,0xfff5f5f7,true),12);TextView hint=u.text("添加照片、喜欢的细节和技术备注。\n档案从你的真实记录开始。",14,0xffaaa6b3,false);hint.setGravity(Gravity.CENTER);u.add(empty,hint,12);u.add(empty,u.button("新增发型档案",true,()->edit("hair",null)),24);u.add(body,empty,24);
        } else {
            u.add(body,u.button("新增发型档案",true,()->edit("hair",null)),20);
            u.add(body,u.text(memberValues.size()+" 份档案 · 满意的发型优先显示",12,0xffaaa6b3,false),14);
            // The search field starts with the current query, so a search typed earlier stays
            // applied after a re-render.
            LinearLayout searchResults=u.column();EditText search=u.field("搜索发型、理发师或技术备注",query,1);search.setContentDescription("搜索发型档案");u.add(body,search,14);
            filterChips(body,new String[]{"全部","最满意","真实剪发","方案草稿","参考想法"},hairFilter,filter->{hairFilter=filter;fillArchive(searchResults,memberValues);});
            // memberValues is captured once, so typing and chip changes re-filter that list
            // without reading the vault again.
            u.add(body,searchResults,16);fillArchive(searchResults,memberValues);search.addTextChangedListener(watch(value->{query=value;fillArchive(searchResults,memberValues);}));
        }
        LinearLayout assistant=u.card();assistant.addView(u.text("先整理想法，再决定发型",18,0xfff5f5f7,true));u.add(assistant,u.text("本地风格建议，结合发质和打理习惯。",13,0xffaaa6b3,false),8);u.add(assistant,u.button("打开本地方案助手",false,this::styleAssistant),16);u.add(body,assistant,20);u.add(body,u.text("档案默认在本机。AI 生成仅处理本次明确授权的照片和需求。",11,0xffaaa6b3,false),16);
    }
    /**
     * A record passes the hair filter when the filter is "全部", when it is "最满意" and the record is
     * a favourite, or when the filter equals core.passport.kind. It must also contain the query as
     * a case-insensitive substring of searchValues; an empty query matches everything. If nothing
     * passes, an empty card offers to reset both filters.
     */
    void fillArchive(LinearLayout container,java.util.List<JSONObject> memberValues){container.removeAllViews();int shown=0;for(JSONObject value:memberValues){if(!hairFilter.equals("全部")&&(hairFilter.equals("最满意")?!value.optBoolean("favorite"):!core.passport.kind(value).equals(hairFilter)))continue;if(!searchValues("hair",value).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))continue;u.add(container,hairCard(value),shown++==0?0:16);}if(shown==0){LinearLayout empty=u.card();empty.addView(u.text("没有匹配的发型",18,0xfff5f5f7,true));u.add(empty,u.button("清除搜索和筛选",false,()->{query="";hairFilter="全部";render();}),16);container.addView(empty);}}
    /**
     * Only onTextChanged is forwarded, so the action runs on every keystroke with the full current
     * text.
     */
    TextWatcher watch(TextAction action){return new TextWatcher(){public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void onTextChanged(CharSequence value,int a,int b,int c){action.run(value.toString());}public void afterTextChanged(Editable value){}};}
    /**
     * On click, every chip in the row is restyled by comparing its label text with the chosen
     * value, then the action runs. This depends on each chip being a column whose child 0 is the
     * label and child 1 the underline.
     */
    void filterChips(LinearLayout container,String[] values,String selected,TextAction action){
        HorizontalScrollView scroller=new HorizontalScrollView(this);scroller.setHorizontalScrollBarEnabled(false);scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);LinearLayout row=u.row();
        for(String value:values){LinearLayout chip=u.column();boolean chosen=value.equals(selected);TextView label=u.text(value,13,chosen?0xffd6a5ff:0xffaaa6b3,chosen);label.setGravity(Gravity.CENTER);label.setPadding(u.dpToPx(12),u.dpToPx(10),u.dpToPx(12),u.dpToPx(9));chip.addView(label);View line=new View(this);line.setBackgroundColor(0xffd6a5ff);line.setVisibility(chosen?View.VISIBLE:View.INVISIBLE);chip.addView(line,new LinearLayout.LayoutParams(-1,u.dpToPx(2)));
            chip.setMinimumHeight(u.dpToPx(40));chip.setSelected(chosen);chip.setContentDescription("筛选：" + value);chip.setOnClickListener(view->{for(int index=0;index<row.getChildCount();index++){LinearLayout other=(LinearLayout)row.getChildAt(index);TextView otherLabel=(TextView)other.getChildAt(0);boolean active=otherLabel.getText().toString().equals(value);otherLabel.setTextColor(active?0xffd6a5ff:0xffaaa6b3);otherLabel.setTypeface(null,active?Typeface.BOLD:Typeface.NORMAL);other.getChildAt(1).setVisibility(active?View.VISIBLE:View.INVISIBLE);other.setSelected(active);}action.run(value);});
            row.addView(chip,new LinearLayout.LayoutParams(-2,-2));}
        scroller.addView(row);u.add(container,scroller,4);
    }
    interface TextAction{void run(String value);} 
    /**
     * Only the first photo is shown. The title's top margin is 16 when a photo is present and 0
     * otherwise.
     */
    View hairCard(JSONObject value) {
        LinearLayout card = u.card(); JSONArray photos = value.optJSONArray("photos");
        if(photos!=null&&photos.length()>0)card.addView(photoView(photos.optString(0),230));
        LinearLayout title=u.row();title.addView(u.text(value.optString("title"),21,0xfff5f5f7,true),new LinearLayout.LayoutParams(0,-2,1));if(value.optBoolean("favorite"))title.addView(u.tag("最满意")); u.add(card,title,photos!=null&&photos.length()>0?16:0);
        String meta=core.passport.kind(value)+" · "+value.optString("date");if(!value.optString("city").isEmpty())meta+=" · "+value.optString("city");u.add(card,u.text(meta,12,0xffaaa6b3,false),8);
        if(!value.optString("notes").isEmpty())u.add(card,u.text(shorten(value.optString("notes"),64),14,0xfff5f5f7,false),12);u.add(card,u.button("查看档案",false,()->detail("hair",value,false)),16);return card;
    }
    /**
     * Bounds are decoded first, then inSampleSize doubles until the longest side is at most twice
     * the target, which is clamped to 320 to 900 pixels. If the target is 690, a 4000-pixel photo
     * goes 4000 → 2000 → 1000, giving sample 4. Any failure shows a tinted placeholder instead.
     */
    ImageView photoView(String photoId,int heightDp){ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setBackground(u.bg(0xff1d1e22,12));image.setLayoutParams(new LinearLayout.LayoutParams(-1,u.dpToPx(heightDp)));try{byte[]data=vault.photo(photoId);BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);int targetPixels=Math.max(320,Math.min(900,u.dpToPx(heightDp)));bounds.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/bounds.inSampleSize>targetPixels*2)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,bounds);if(bitmap==null)throw new IOException("Invalid image");image.setImageBitmap(bitmap);}catch(Exception e){image.setImageResource(R.drawable.ic_orders);image.setColorFilter(0xffaaa6b3);image.setContentDescription("照片暂时无法读取");}return image;}

    /**
     * The list starts with the default member, adds member titles without duplicates, and always
     * ends with the add entry. The click handler relies on that last position.
     */
    void chooseMember() {
        ArrayList<String> names = new ArrayList<>(); names.add("本人");
        JSONArray values = items("members"); for (int i=0;i<values.length();i++){String n=values.optJSONObject(i).optString("title"); if(!names.contains(n))names.add(n);}    
        names.add("添加家庭成员");
        new AlertDialog.Builder(this).setTitle("本机家庭档案").setItems(names.toArray(new String[0]), (dialog, which) -> {
            if(which==names.size()-1){
                EditText input=u.field("成员称呼","",1);AlertDialog prompt=new AlertDialog.Builder(this).setTitle("添加成员").setView(input).setPositiveButton("保存",null).setNegativeButton("取消",null).create();
                // The positive button is rewired after show so the dialog stays open on bad input.
                // Empty names and names already in the list, including the add entry's own label,
                // are rejected. A saved member becomes current with search and hair filter reset.
                prompt.setOnShowListener(shown->prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{String name=input.getText().toString().trim();if(name.isEmpty()||names.contains(name)){input.setError("请输入不重复的成员称呼");input.requestFocus();return;}try{JSONObject entry=new JSONObject().put("title",name);vault.save("members",entry);member=name;query="";hairFilter="全部";prompt.dismiss();render();}catch(Exception e){failure();}}));prompt.show();
            } else { member=names.get(which);query="";hairFilter="全部";render(); }
        }).show();
    }
    /**
     * Service contacts are stored as type section1. Their chips filter on the category field, as
     * chosen in fillList.
     */
    void services() {
        heading("YOUR SERVICE CONTACTS","找服务","熟悉的理发师和店铺，留在你的服务簿。");
        u.add(body,u.text("本机服务联系人，未接入全国在线目录",11,0xffaaa6b3,false),16);
        u.add(body,u.button("添加服务联系人",true,()->edit("section1",null)),14);
        listTools("section1",new String[]{"全部","剪发","染烫","头皮护理","假发接发","其他"},true);
    }
    /**
     * Appointments are stored as type section2. fillList puts open ones first and tags overdue
     * ones.
     */
    void appointments() {heading("YOUR APPOINTMENTS","预约计划","安排下一次理发，也记住剪后的回访。");u.add(body,u.text("这是本机计划，不会自动发送给理发师或店铺。",12,0xffaaa6b3,false),16);u.add(body,u.button("新增预约计划",true,()->edit("section2",null)),16);listTools("section2",new String[]{"全部","待联系","已确认","已完成","已取消"},false);}

    void professional() {
        // The spec supplies the title, description, statuses, action label and empty hint for this
        // workspace and tab.
        ProfessionalSpec.Page spec = ProfessionalSpec.get(workspace.id, tab);
        heading("YOUR PRIVATE WORKSPACE", spec.title, spec.description);
        u.add(body, u.tag(workspace.name + " · 本机独立空间"), 18);
        if (workspace.id.equals("salon") && tab == 0) {
            LinearLayout flow = u.card();
            flow.addView(u.text("把一次服务的分工说清楚", 18, 0xfff5f5f7, true));
            u.add(flow, u.text("前台接待 → 理发师确认 → 助理配合 → 店长复盘", 13, 0xffaaa6b3, false), 10);
            u.add(body, flow, 18);
        }
        if (workspace.id.equals("care")) u.add(body, u.text("消费类护理记录，不用于诊断或治疗。", 12, 0xffaaa6b3, false), 12);
        if (workspace.id.equals("institution")) u.add(body, u.text("本机记录工具；尚未接入机构系统或诊疗服务。", 12, 0xffaaa6b3, false), 12);
        JSONArray values = items(workspace.type(tab));
        if(readFailed){u.add(body,readError(),20);return;}

        LinearLayout summary = u.card();
        summary.addView(u.text(values.length() + " 条" + spec.title, 20, 0xfff5f5f7, true));
        int current = 0;
        // Counts records whose status equals the spec's default status, for the summary line.
        for (int i=0;i<values.length();i++) if(values.optJSONObject(i).optString("status").equals(spec.defaultStatus)) current++;
        u.add(summary, u.text(spec.defaultStatus + " " + current + " 条 · 可按进度查找与跟进", 13, 0xffaaa6b3, false), 8);
        u.add(body, summary, 18);
        u.add(body, u.button(spec.actionLabel, true, () -> edit(workspace.type(tab), null)), 20);

        // Chips are "全部", then the spec's statuses, then any other status found in records. An
        // empty status becomes "未指定" so it matches the value fillList compares against.
        ArrayList<String> statuses=new ArrayList<>(); statuses.add("全部"); Collections.addAll(statuses, spec.statusOptions); for(int i=0;i<values.length();i++){String status=values.optJSONObject(i).optString("status","未指定");if(status.isEmpty())status="未指定";if(!statuses.contains(status))statuses.add(status);}
        listTools(workspace.type(tab),statuses.toArray(new String[0]),false);
    }
    /**
     * Builds the search field, chips and result column for one record type. Chips and typing both
     * refill results through fillList.
     */
    void listTools(String type,String[] statuses,boolean contacts){
        EditText search=u.field("搜索名称、地点或记录内容",query,1);search.setContentDescription("搜索本机记录");u.add(body,search,16);
        LinearLayout results=u.column();search.setImeOptions(EditorInfo.IME_ACTION_SEARCH|EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        filterChips(body,statuses,statusFilter,filter->{statusFilter=filter;fillList(results,type,query);});u.add(body,results,18);fillList(results,type,query);
        // Non-personal workspaces get a business filter button, inserted just above the results
        // column. Its label shows how many extra filters are active.
        if(!workspace.id.equals("personal")){TextView extra=u.button(extraFilters.isEmpty()?"更多筛选 · 类别与业务条件":"更多筛选 · 已选 "+extraFilters.size()+" 项",false,()->showBusinessFilters(type));LinearLayout.LayoutParams extraParams=new LinearLayout.LayoutParams(-1,-2);extraParams.topMargin=u.dpToPx(12);body.addView(extra,body.indexOfChild(results),extraParams);}
        search.addTextChangedListener(watch(value->{query=value;fillList(results,type,query);}));
    }
    /**
     * Each filter key except status that has a spec field offers "全部", the field's fixed options,
     * then distinct non-empty values from records; a key with only "全部" is skipped. Apply keeps
     * only choices other than "全部"; both Apply and Clear re-render the page.
     */
    void showBusinessFilters(String type){ProfessionalSpec.Page spec=ProfessionalSpec.get(workspace.id,typeTab(type));LinearLayout form=u.column();form.setPadding(u.dpToPx(20),0,u.dpToPx(20),u.dpToPx(20));LinkedHashMap<String,Spinner> controls=new LinkedHashMap<>();JSONArray values=items(type);if(readFailed){failure();return;}for(String key:spec.filterKeys){if(key.equals("status"))continue;ProfessionalSpec.Field field=spec.field(key);if(field==null)continue;ArrayList<String> options=new ArrayList<>();options.add("全部");if(field.isChoice())Collections.addAll(options,field.options);for(int index=0;index<values.length();index++){String value=values.optJSONObject(index).optString(key);if(!value.isEmpty()&&!options.contains(value))options.add(value);}if(options.size()==1)continue;Spinner control=localChoice(form,field.label,options.toArray(new String[0]));String selected=extraFilters.get(key);if(selected!=null)control.setSelection(Math.max(0,options.indexOf(selected)));controls.put(key,control);}if(controls.isEmpty())form.addView(u.text("先新增记录，再按本页业务信息筛选。",15,0xffaaa6b3,false));ScrollView scroller=new ScrollView(this);scroller.addView(form);new AlertDialog.Builder(this).setTitle("业务筛选").setView(scroller).setPositiveButton("应用",(dialog,which)->{extraFilters.clear();for(Map.Entry<String,Spinner> entry:controls.entrySet()){String selected=entry.getValue().getSelectedItem().toString();if(!selected.equals("全部"))extraFilters.put(entry.getKey(),selected);}render();}).setNeutralButton("清除筛选",(dialog,which)->{extraFilters.clear();render();}).setNegativeButton("取消",null).show();}
    /**
     * Reads the vault on every call, so each keystroke in the search field triggers a fresh list
     * read.
     */
    void fillList(LinearLayout container,String type,String search){
        container.removeAllViews();JSONArray values=items(type);if(readFailed){container.addView(readError());return;}
        ArrayList<JSONObject> ordered=new ArrayList<>();for(int i=0;i<values.length();i++)if(values.optJSONObject(i)!=null)ordered.add(values.optJSONObject(i));
        // Personal appointments put open ones before those marked 已完成 or 已取消. Open ones sort by
        // schedule ascending and closed ones by newest updatedAt; every other list uses newest
        // updatedAt. For example, an open item at schedule 9 precedes one at 12, and both precede
        // any closed item.
        ordered.sort((left,right)->{if(type.equals("section2")&&workspace.id.equals("personal")){boolean le=left.optString("status").equals("已完成")||left.optString("status").equals("已取消");boolean re=right.optString("status").equals("已完成")||right.optString("status").equals("已取消");if(le!=re)return le?1:-1;return le?Long.compare(right.optLong("updatedAt"),left.optLong("updatedAt")):Long.compare(left.optLong("schedule"),right.optLong("schedule"));}return Long.compare(right.optLong("updatedAt"),left.optLong("updatedAt"));});
        // Personal contacts filter on category and all other types on status, with empty mapped to
        // "未指定" as in the chip list. Every extra filter needs an exact field match, and the query
        // must be a case-insensitive substring.
        int count=0;for(JSONObject value:ordered){String state=value.optString(workspace.id.equals("personal")&&type.equals("section1")?"category":"status");if(state.isEmpty())state="未指定";if(!statusFilter.equals("全部")&&!state.equals(statusFilter))continue;boolean extraMatch=true;for(Map.Entry<String,String> extra:extraFilters.entrySet())if(!value.optString(extra.getKey()).equals(extra.getValue())){extraMatch=false;break;}if(!extraMatch)continue;if(!searchValues(type,value).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))continue;
            LinearLayout card=u.card();LinearLayout title=u.row();title.addView(u.text(value.optString("title"),19,0xfff5f5f7,true),new LinearLayout.LayoutParams(0,-2,1));if(!value.optString("status").isEmpty())title.addView(u.tag(value.optString("status")));card.addView(title);
            // Joins category, city and formatted schedule with separators, adding a separator only
            // when text already precedes it.
            String meta=value.optString("category");if(!value.optString("city").isEmpty())meta+=(meta.isEmpty()?"":" · ")+value.optString("city");if(value.optLong("schedule")>0)meta+=(meta.isEmpty()?"":" · ")+formatDate(value.optLong("schedule"),"MM月dd日 HH:mm");if(!meta.isEmpty())u.add(card,u.text(meta,12,0xffaaa6b3,false),8);
            if(!workspace.id.equals("personal")){ProfessionalSpec.Page spec=ProfessionalSpec.get(workspace.id,typeTab(type));for(String key:spec.summaryKeys)if(!value.optString(key).isEmpty())u.add(card,u.text(specLabel(spec,key)+" · "+value.optString(key),13,0xfff5f5f7,false),8);}
            // An open personal appointment whose schedule is already past gets a tag asking the
            // user to confirm its progress.
            if(workspace.id.equals("personal")&&type.equals("section2")&&value.optLong("schedule")>0&&value.optLong("schedule")<System.currentTimeMillis()&&!value.optString("status").equals("已完成")&&!value.optString("status").equals("已取消"))u.add(card,u.tag("时间已过 · 请确认进度"),10);
            if(!value.optString("notes").isEmpty())u.add(card,u.text(shorten(value.optString("notes"),72),14,0xffaaa6b3,false),10);
            u.add(card,u.button("查看详情",false,()->detail(type,value,false)),14);u.add(container,card,count++==0?0:14);
        }
        // An empty vault list gets a start hint. Records that exist but match nothing get a reset
        // button that clears query, status and extra filters.
        if(count==0){boolean empty=values.length()==0;LinearLayout state=u.card();state.addView(u.text(empty?"还没有本机记录":"没有找到匹配记录",18,0xfff5f5f7,true));u.add(state,u.text(empty?(workspace.id.equals("personal")?"从一次真实的联系或预约开始。":ProfessionalSpec.get(workspace.id,typeTab(type)).emptyHint):"调整搜索词，或清除筛选后再试。",13,0xffaaa6b3,false),10);if(!empty)u.add(state,u.button("清除搜索和筛选",false,()->{query="";statusFilter="全部";extraFilters.clear();render();}),16);container.addView(state);}    }
    /**
     * Personal records search a fixed field list, other workspaces their spec's search keys.
     * Values are joined with spaces so a query cannot match across two fields.
     */
    String searchValues(String type,JSONObject value){StringBuilder keys=new StringBuilder();String[] fields=workspace.id.equals("personal")?new String[]{"title","city","category","notes","technical","stylist","phone","status","maintenance","nextAdjustment","kind","date","satisfaction","member"}:ProfessionalSpec.get(workspace.id,typeTab(type)).searchKeys;for(String field:fields)keys.append(value.optString(field)).append(' ');return keys.toString();}
    /**
     * Maps a record type to the tab index that ProfessionalSpec.get expects: section1 is 1,
     * section2 is 2, anything else 0.
     */
    int typeTab(String type){return type.equals("section1")?1:type.equals("section2")?2:0;}
    /**
     * Falls back to the raw key when the spec has no field with that key.
     */
    String specLabel(ProfessionalSpec.Page spec,String key){for(ProfessionalSpec.Field field:spec.fields)if(field.key.equals(key))return field.label;return key;}

    void showMine() { heading("YOUR HOTHAIR","我的","你的身份，你的数据，你来管理。"); LinearLayout identity=u.card(); identity.addView(u.text(workspace.name,23,0xfff5f5f7,true)); u.add(identity,u.text("当前本机工作空间",12,0xffaaa6b3,false),8);
        // The vault size is divided by 1024 and shown with one decimal; 1536 becomes "1.5". A
        // failure shows a dialog but the page still builds.
        try { u.add(identity,u.text(vault.count()+" 条记录   ·   "+String.format(Locale.CHINA,"%.1f",vault.size()/1024.0)+" KB 本机存储",13,0xffaaa6b3,false),16); }catch(Exception e){failure();} u.add(body,identity,22);
        LinearLayout workspaces=u.card(); workspaces.addView(u.text("我的工作入口",18,0xfff5f5f7,true));
        // Each of the three entries reads its own record type and shows a count, or an unreadable
        // note when that read failed. Tapping one switches tab and clears the search and filters.
        for(int index=0;index<3;index++){JSONArray values=items(workspace.type(index));String label=workspace.id.equals("personal")?workspace.sections[index]:ProfessionalSpec.get(workspace.id,index).title;final int target=index;u.add(workspaces,u.button(label+" · "+(readFailed?"暂不可读":values.length()+" 条"),false,()->{tab=target;query="";statusFilter="全部";extraFilters.clear();showApp();}),12);}
        u.add(body,workspaces,18);u.add(body,u.button("设置与隐私",true,this::showSettings),22);u.add(body,u.button("重新查看启动介绍",false,this::showOnboarding),12);u.add(body,u.button("关于热发",false,this::about),12);LinearLayout privacy=u.card();privacy.addView(u.text("本机优先",18,0xfff5f5f7,true));u.add(privacy,u.text("照片、备注和客户记录在终端加密保存。AI 按次授权后仅处理选定照片与本次需求，不上传整个档案。",14,0xffaaa6b3,false),10);u.add(privacy,u.text("卸载或清除应用数据会删除本机资料。当前版本尚不支持备份恢复。",12,0xffaaa6b3,false),14);u.add(body,privacy,24); }

    /**
     * shorten keeps the first max characters and appends an ellipsis; a 70-character note with max
     * 64 shows 64 characters plus "…". formatDate always uses a China locale.
     */
    String shorten(String input,int max){return input.length()>max?input.substring(0,max)+"…":input;} String formatDate(long time,String pattern){return new SimpleDateFormat(pattern,Locale.CHINA).format(new Date(time));}
    /**
     * The bundle holds only tab, workspace and editor flags; filters, route, scroll and assistant
     * inputs go to ui-state.hhv in the vault. The draft is collected and written before
     * restoreEditor is set, so the flag is present only when the write succeeded.
     */
    @Override public void onSaveInstanceState(Bundle state){state.putInt("tab",tab);state.putString("workspace",workspace.id);try{JSONObject ui=new JSONObject().put("route",route).put("member",member).put("query",query).put("statusFilter",statusFilter).put("hairFilter",hairFilter).put("extraFilters",new JSONObject(extraFilters)).put("scrollY",currentScroll==null?0:currentScroll.getScrollY()).put("detailType",detailType).put("detailId",detailId).put("display",displayMode).put("photoId",photoId); if(onboarding!=null&&route.equals("onboarding"))ui.put("intro",onboarding.getPageIndex()); if(route.equals("assistant")){saveAssistantState(ui);}vault.write("ui-state.hhv",ui.toString().getBytes(StandardCharsets.UTF_8));}catch(Exception ignored){}if(draft!=null){try{collectDraft();vault.write("editor-draft.hhv",draft.toString().getBytes(StandardCharsets.UTF_8));state.putBoolean("restoreEditor",true);state.putString("editorType",draftType);state.putStringArrayList("importedPhotos",new ArrayList<>(newPhotos));}catch(Exception ignored){}}super.onSaveInstanceState(state);} 
    /**
     * Sets subpage and pageBack, and makes the new scroll view current so scroll state follows the
     * page. The root is set before the caller fills the returned content column.
     */
    LinearLayout page(String title,Runnable back){subpage=true;pageBack=back;LinearLayout root=u.column();root.setBackgroundColor(0xff111214);LinearLayout header=u.pageHeader(title,back);currentPageTitle=(TextView)header.findViewWithTag("page-title");root.addView(header);ScrollView scroll=new ScrollView(this);currentScroll=scroll;scroll.setFillViewport(true);LinearLayout content=u.column();content.setPadding(u.dpToPx(16),u.dpToPx(8),u.dpToPx(16),u.dpToPx(20));scroll.addView(content);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));setRoot(root);return content;}
    /**
     * CoreFlow workspaces render their own detail. Otherwise route and ids are recorded first so a
     * recreation can reopen this record.
     */
    void detail(String type,JSONObject value,boolean displayMode){if(Workspace.isActive(workspace.id)){core.detail(type,value,displayMode);return;}route="detail";detailType=type;detailId=value.optString("id");this.displayMode=displayMode;
        // Back from the display card returns to the normal detail; back from the normal detail
        // goes home.
        LinearLayout page=page(displayMode?"剪前沟通卡":value.optString("title"),displayMode?()->detail(type,value,false):this::showApp);
        if(displayMode)u.add(page,u.text("本人主动展示 · 资料未发送",12,0xffaaa6b3,false),14);else u.add(page,u.tag(workspace.name+" · 本机记录"),14);
        if(type.equals("hair"))u.add(page,u.text(value.optString("kind","真实剪发")+" · "+value.optString("member","本人")+" · "+value.optString("date"),13,0xffaaa6b3,false),16);
        JSONArray photos=value.optJSONArray("photos");
        if(photos!=null)for(int index=0;index<photos.length();index++){String id=photos.optString(index);u.add(page,u.text("照片 "+(index+1)+" · 点按查看大图",13,0xffaaa6b3,false),18);ImageView image=photoView(id,300);image.setContentDescription("查看照片 "+(index+1)+" 大图");image.setFocusable(true);image.setOnClickListener(view->showPhoto(id,type,value,displayMode));u.add(page,image,8);}
        // Spec field labels come first, without title, and defaults fill only keys the spec lacks.
        // The insertion order of the map is the display order.
        LinkedHashMap<String,String> labels=new LinkedHashMap<>();if(!workspace.id.equals("personal")){ProfessionalSpec.Page spec=ProfessionalSpec.get(workspace.id,typeTab(type));for(ProfessionalSpec.Field field:spec.fields)if(!field.key.equals("title"))labels.put(field.key,field.label);}
        String[][] defaults={{"notes",type.equals("hair")?"喜欢的细节与记录":type.equals("section1")?"联系人备注":"预约项目与说明"},{"technical","技术备注"},{"stylist","理发师 / 记录来源"},{"city","城市"},{"category","服务类型"},{"phone","联系电话"},{"status","当前状态"},{"satisfaction","剪后满意度"},{"maintenance","打理方法"},{"nextAdjustment","下次希望调整"},{"duration","预计时长（分钟）"}};
        for(String[] pair:defaults)if(!labels.containsKey(pair[0]))labels.put(pair[0],pair[1]);
        // Only non-empty fields are shown. Display mode also hides phone and city from the person
        // viewing the screen.
        for(Map.Entry<String,String> pair:labels.entrySet()){if(displayMode&&(pair.getKey().equals("phone")||pair.getKey().equals("city")))continue;if(!value.optString(pair.getKey()).isEmpty()){u.add(page,u.label(pair.getValue()),10);u.add(page,u.text(value.optString(pair.getKey()),16,0xfff5f5f7,false),0);}}
        if(value.optLong("schedule")>0){u.add(page,u.label(workspace.id.equals("personal")?"计划时间":ProfessionalSpec.get(workspace.id,typeTab(type)).scheduleLabel),12);u.add(page,u.text(formatDate(value.optLong("schedule"),"yyyy年MM月dd日 HH:mm"),18,0xfff5f5f7,true),0);} 
        // Display mode stops after the checklist, so it offers no edit, status or delete actions.
        if(displayMode){u.add(page,u.text("先确认：保留什么、避免什么、长度与打理方式。\n请理发师现场核对，照片不是最终操作指令。",14,0xffaaa6b3,false),24);return;}
        // A status change saves a copy of the record with the new status, then reopens detail with
        // that copy. The shown value object is never modified.
        if(!value.optString("status").isEmpty()){String[] choices=workspace.id.equals("personal")?new String[]{"待联系","已确认","已完成","已取消"}:ProfessionalSpec.get(workspace.id,typeTab(type)).statusesFor(value.optString("status"));u.add(page,u.button("更新进度 · "+value.optString("status"),false,()->new AlertDialog.Builder(this).setTitle("更新本机进度").setItems(choices,(dialog,which)->{try{JSONObject updated=new JSONObject(value.toString()).put("status",choices[which]);save(type,updated,()->detail(type,updated,false));}catch(Exception e){failure();}}).setNegativeButton("取消",null).show()),20);}
        if(type.equals("hair"))u.add(page,u.button("在我的手机上现场展示",true,()->detail(type,value,true)),26);
        // Prefills an appointment from the contact without an id, so it saves as a new record; the
        // appointment tab is selected for the return.
        if(workspace.id.equals("personal")&&type.equals("section1"))u.add(page,u.button("为这位服务者创建预约计划",true,()->{try{JSONObject appointment=new JSONObject().put("title",value.optString("title")).put("phone",value.optString("phone")).put("city",value.optString("city")).put("category",value.optString("category")).put("status","待联系");tab=2;query="";statusFilter="全部";edit("section2",appointment);}catch(Exception e){failure();}}),24);
        if(!value.optString("phone").isEmpty())u.add(page,u.button("打开拨号界面",false,()->dial(value.optString("phone"))),16);
        // Delete asks for confirmation, removes the record by id, then returns home. A failure
        // shows the read-error dialog.
        u.add(page,u.button("编辑记录",false,()->edit(type,value)),18);TextView delete=u.text("删除这条本机记录",13,0xffa04840,false);delete.setPadding(0,u.dpToPx(24),0,u.dpToPx(10));delete.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("删除本机记录？").setMessage("这条记录及不再使用的照片将从本机移除，无法恢复。").setPositiveButton("删除",(dialog,which)->{try{vault.remove(type,value.optString("id"));showApp();}catch(Exception e){failure();}}).setNegativeButton("取消",null).show());u.add(page,delete,12);
    }
    /**
     * Records photo, type, id and display mode so restorePage can reopen this photo. Back rebuilds
     * the detail page in the same mode.
     */
    void showPhoto(String photoId,String type,JSONObject value,boolean display){route="photo";this.photoId=photoId;detailType=type;detailId=value.optString("id");displayMode=display;LinearLayout page=page("照片大图",()->detail(type,value,display));u.add(page,u.text("双指缩放，拖动查看细节；双击恢复全图。",14,0xffaaa6b3,false),14);
        ZoomPhoto zoom=new ZoomPhoto(this);zoom.setBackgroundColor(0xff111214);
        // Decodes the full-size image with no sampling. On failure a message is shown and the zoom
        // view is not added.
        try{byte[]data=vault.photo(photoId);zoom.setImageBitmap(BitmapFactory.decodeByteArray(data,0,data.length));}catch(Exception e){u.add(page,u.text("暂时无法读取照片，原文件已保留。",16,0xffaaa6b3,false),18);return;}zoom.setContentDescription("发型照片，可双指缩放");
        u.add(page,zoom,18);zoom.getLayoutParams().height=u.dpToPx(440);u.add(page,u.button("恢复全图",false,zoom::reset),16); }
    /**
     * Demo content gets a label prefixed to the text, and a record without photos shares text
     * only. Cached JPEGs with a 32-hex-character name older than one hour are deleted, then up to
     * the first three photos are re-encoded at quality 92. Photos that fail to decode are skipped.
     */
    void shareSelectedPhotos(JSONObject value,String summary){if(DemoData.active(this)||value.optBoolean("demo"))summary="【热发演示内容 · 非真实服务或效果记录】\n"+summary;JSONArray photos=value.optJSONArray("photos");if(photos==null||photos.length()==0){toast("此记录没有照片，将分享文字");platform.share(summary);return;}try{File directory=new File(getCacheDir(),"share_out");if(!directory.exists()&&!directory.mkdirs())throw new java.io.IOException();File[] old=directory.listFiles();if(old!=null)for(File file:old)if(file.getName().matches("[a-f0-9]{32}\\.jpg")&&System.currentTimeMillis()-file.lastModified()>3600000L)file.delete();ArrayList<Uri> uris=new ArrayList<>();for(int index=0;index<Math.min(3,photos.length());index++){byte[]data=vault.photo(photos.getString(index));Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length);if(bitmap==null)continue;File file=new File(directory,UUID.randomUUID().toString().replace("-","")+".jpg");try(java.io.FileOutputStream output=new java.io.FileOutputStream(file)){bitmap.compress(Bitmap.CompressFormat.JPEG,92,output);}finally{bitmap.recycle();}uris.add(Uri.parse("content://"+getPackageName()+".photos/"+file.getName()));}
            // Read permission is granted on the intent, and every URI is added to the ClipData so
            // the grant covers all of them, not only the first. The share is logged only after the
            // chooser starts.
            if(uris.isEmpty())throw new java.io.IOException();Intent share=new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT,summary).putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);ClipData clip=ClipData.newRawUri("本次发型参考",uris.get(0));for(int index=1;index<uris.size();index++)clip.addItem(new ClipData.Item(uris.get(index)));share.setClipData(clip);startActivity(Intent.createChooser(share,"分享所选照片与文字"));platform.logShare(summary,uris.size());}catch(Exception e){toast("照片暂时无法分享，原档案未改动");}}
    /**
     * Keeps only digits and "+"; "+1 (555) 010-0000" becomes "+15550100000". The dialer is opened
     * with that number and nothing is called automatically.
     */
    void dial(String phone){String number=phone.replaceAll("[^0-9+]","");if(number.isEmpty()){toast("请先填写联系电话");return;}try{startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+number)));}catch(Exception e){toast("本机没有可用的拨号应用");}}

    /**
     * The draft is a deep copy made via toString, so editing never changes the caller's object. A
     * new personal appointment defaults to one day ahead, 86400000 ms. editorHasSchedule and the
     * contact field references are reset, and the form building below sets them again.
     */
    void edit(String type,JSONObject base){try{draft=base==null?new JSONObject():new JSONObject(base.toString());}catch(Exception e){failure();return;}draftType=type;newPhotos.clear();inputs.clear();choices.clear();editorSchedule=draft.optLong("schedule",workspace.id.equals("personal")&&type.equals("section2")?System.currentTimeMillis()+86400000L:0);editorHasSchedule=false;editorMember=draft.optString("member",member);editorFavorite=draft.optBoolean("favorite");route="editor";contactName=null;contactPhone=null;String title=workspace.id.equals("personal")?(type.equals("hair")?"发型档案":workspace.sections[typeTab(type)]):ProfessionalSpec.get(workspace.id,typeTab(type)).title;
        // The title says edit only when the base has an id, so a prefilled appointment without one
        // shows as new.
        LinearLayout form=page((base!=null&&base.has("id")?"编辑":"新增")+title,this::cancelEdit);
        if(Workspace.isActive(workspace.id)){core.editor(form,type);return;}u.add(form,u.text("只保存到当前身份的本机空间",12,0xffaaa6b3,false),12);
        // The date field cannot take focus; tapping opens a date picker seeded from its current
        // text. Calendar months start at 0, so month+1 is written back, for example year 2026,
        // month 9, day 8 becomes 2026-10-08.
        boolean hair=type.equals("hair"),contact=workspace.id.equals("personal")&&type.equals("section1"),appointment=workspace.id.equals("personal")&&type.equals("section2");if(!workspace.id.equals("personal")){professionalEditor(form,type);return;}field(form,"title",hair?"发型名称":contact?"理发师 / 店铺名称":appointment?"服务对象 / 店铺名称":"记录名称",hair?"例如：最满意的短发":"请输入名称",1);if(hair){u.add(form,u.label("家庭成员"),0);u.add(form,u.text(editorMember,16,0xfff5f5f7,true),0);choice(form,"kind","记录类型",new String[]{"真实剪发","方案草稿","参考想法"},draft.optString("kind","真实剪发"));field(form,"date","记录日期","例如：2026-10-08",1);if(draft.optString("date").isEmpty())inputs.get("date").setText(formatDate(System.currentTimeMillis(),"yyyy-MM-dd"));EditText dateInput=inputs.get("date");dateInput.setFocusable(false);dateInput.setContentDescription("选择记录日期");dateInput.setOnClickListener(view->{Calendar calendar=Calendar.getInstance();try{Date parsed=new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA).parse(dateInput.getText().toString());if(parsed!=null)calendar.setTime(parsed);}catch(Exception ignored){}new DatePickerDialog(this,(dialog,year,month,day)->dateInput.setText(String.format(Locale.CHINA,"%04d-%02d-%02d",year,month+1,day)),calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();});field(form,"stylist","理发师 / 记录来源","本人记录，或经对方确认的姓名",1);Switch favorite=new Switch(this);favorite.setText("标记为最满意");favorite.setChecked(editorFavorite);favorite.setTextSize(15);favorite.setMinimumHeight(u.dpToPx(48));favorite.setOnCheckedChangeListener((view,checked)->editorFavorite=checked);u.add(form,favorite,20);}
        // contactName and contactPhone point at the inputs that onActivityResult fills from a
        // picked contact. They are set only on the contact form.
        if(contact){choice(form,"category","服务类型",new String[]{"剪发","染烫","头皮护理","假发接发","其他"},draft.optString("category","剪发"));contactName=inputs.get("title");field(form,"phone","联系电话","只用于本人主动联系",1);contactPhone=inputs.get("phone");u.add(form,u.button("从系统联系人选择",false,this::pickContact),12);}field(form,"city","城市 / 服务地点","手动填写，热发不读取定位",1);
        if(appointment){field(form,"phone","联系电话","保存后可主动打开拨号界面",1);choice(form,"category","预约项目",new String[]{"剪发","染烫","头皮护理","假发接发","其他"},draft.optString("category","剪发"));field(form,"duration","预计时长（分钟）","例如：60，便于安排时间",1);inputs.get("duration").setInputType(InputType.TYPE_CLASS_NUMBER);}
        // Appointments and other personal types get a status choice. The schedule button is tagged
        // "schedule" so pickTime can find and update it later.
        if(appointment||!hair&&!contact){choice(form,"status","进度",appointment?new String[]{"待联系","已确认","已完成","已取消"}:new String[]{"待处理","进行中","已完成"},draft.optString("status",appointment?"待联系":"待处理"));if(appointment||tab==2||(workspace.id.equals("stylist")&&tab==0)){editorHasSchedule=true;u.add(form,u.label("计划时间"),0);TextView schedule=u.button(formatDate(editorSchedule,"yyyy年MM月dd日 HH:mm"),false,this::pickTime);schedule.setTag("schedule");u.add(form,schedule,0);}}field(form,"notes",hair?"喜欢的细节 / 不想要的效果":appointment?"预约项目与说明":"记录内容","填写真实情况与需要跟进的事项",3);if(hair||workspace.id.equals("stylist")||workspace.id.equals("salon")||workspace.id.equals("wig")||workspace.id.equals("care"))field(form,"technical",hair?"技术备注":"操作备注 / 岗位分工","长度、层次、用料或服务人员分工",3);if(hair){choice(form,"satisfaction","剪后满意度",new String[]{"尚未评价","非常满意","满意","一般","希望调整"},draft.optString("satisfaction","尚未评价"));field(form,"maintenance","打理方法","吹风方向、工具、产品与耗时",2);field(form,"nextAdjustment","下次希望调整","例如：刘海再保留 1 厘米",2);}
        // Hair and general records get a photo strip. Contacts and appointments set photoStrip to
        // null, which makes renderDraftPhotos do nothing.
        if(hair||!appointment&&!contact){u.add(form,u.label("本机照片（最多 3 张）"),0);photoStrip=u.column();u.add(form,photoStrip,0);renderDraftPhotos();u.add(form,u.button("从相册添加照片",false,this::pickPhoto),12);}else photoStrip=null;
        if(appointment)u.add(form,u.text("保存的是本机计划。请主动联系对方后再标记为“已确认”。",12,0xffaaa6b3,false),18);
        u.add(form,u.button("保存到本机",true,()->saveEditor(type)),26);
    }
    /**
     * Builds one control per spec field: choices default to the field's first option and text
     * fields mark required ones with an asterisk. It adds status, an optional clearable schedule,
     * and photos.
     */
    void professionalEditor(LinearLayout form,String type){ProfessionalSpec.Page spec=ProfessionalSpec.get(workspace.id,typeTab(type));u.add(form,u.text(spec.description,14,0xffaaa6b3,false),16);for(ProfessionalSpec.Field field:spec.fields){if(field.isChoice())choice(form,field.key,field.label,field.options,draft.optString(field.key,field.options[0]));else{field(form,field.key,field.label+(field.required?" *":""),field.hint,field.lines);if(field.inputType!=InputType.TYPE_CLASS_TEXT)inputs.get(field.key).setInputType(field.inputType);}}choice(form,"status","业务进度",spec.statusesFor(draft.optString("status")),draft.optString("status",spec.defaultStatus));editorHasSchedule=spec.hasSchedule;if(spec.hasSchedule){u.add(form,u.label(spec.scheduleLabel),0);TextView schedule=u.button(editorSchedule>0?formatDate(editorSchedule,"yyyy年MM月dd日 HH:mm"):"选择时间 · 未指定",false,this::pickTime);schedule.setTag("schedule");u.add(form,schedule,0);TextView clearSchedule=u.button("清除时间",false,()->{editorSchedule=0;draft.remove("schedule");schedule.setText("选择时间 · 未指定");});u.add(form,clearSchedule,8);}u.add(form,u.label("本机照片（最多 3 张）"),0);photoStrip=u.column();u.add(form,photoStrip,0);renderDraftPhotos();u.add(form,u.button("从相册添加照片",false,this::pickPhoto),12);u.add(form,u.text("保存与更新进度仅改变本机记录，请自行完成对方确认与交接。",13,0xffaaa6b3,false),18);u.add(form,u.button("保存到本机",true,()->saveEditor(type)),26);}
    /**
     * CoreFlow workspaces save themselves. A blank title is rejected on the field. Spec validation
     * shows the first error, then marks the first number field that is negative, not finite, or
     * fractional where an integer is expected.
     */
    void saveEditor(String type){if(Workspace.isActive(workspace.id)){core.saveEditor(type);return;}try{collectDraft();EditText title=inputs.get("title");if(draft.optString("title").trim().isEmpty()){title.setError("请填写名称");title.requestFocus();return;}if(!workspace.id.equals("personal")){ProfessionalSpec.Page spec=ProfessionalSpec.get(workspace.id,typeTab(type));LinkedHashMap<String,String> values=new LinkedHashMap<>();for(ProfessionalSpec.Field field:spec.fields)values.put(field.key,draft.optString(field.key));java.util.List<String> errors=spec.validate(values);if(!errors.isEmpty()){toast(errors.get(0));for(ProfessionalSpec.Field field:spec.fields)if(field.inputType==InputType.TYPE_CLASS_NUMBER||field.inputType==InputType.TYPE_CLASS_NUMBER+InputType.TYPE_NUMBER_FLAG_DECIMAL){EditText number=inputs.get(field.key);String raw=number.getText().toString().trim();if(!raw.isEmpty())try{double parsed=Double.parseDouble(raw);if(parsed<0||!Double.isFinite(parsed)||field.inputType==InputType.TYPE_CLASS_NUMBER&&parsed!=Math.floor(parsed))throw new NumberFormatException();}catch(Exception e){number.setError("请填写有效的非负数值");number.requestFocus();return;}}return;}}
        // Personal appointment durations must parse as non-negative integers. The schedule is
        // stored even if unchanged, and tab 2 is selected for the return.
        if(type.equals("section2")&&workspace.id.equals("personal")){String duration=draft.optString("duration");if(!duration.isEmpty())try{if(Integer.parseInt(duration)<0)throw new NumberFormatException();}catch(NumberFormatException e){inputs.get("duration").setError("请填写非负整数");inputs.get("duration").requestFocus();return;}draft.put("schedule",editorSchedule);tab=2;}query="";statusFilter="全部";
        // On success the new photos belong to the saved record, so newPhotos is cleared before
        // draft is dropped and home is rebuilt.
        save(type,draft,()->{newPhotos.clear();draft=null;showApp();});}catch(Exception e){toast("保存未完成，请重试");}}
    /**
     * The input starts with the draft's current value; phone fields get a phone keyboard.
     */
    void field(LinearLayout parent,String key,String label,String hint,int lines){u.add(parent,u.label(label),0);EditText input=u.field(hint,draft.optString(key),lines);if(key.equals("phone"))input.setInputType(InputType.TYPE_CLASS_PHONE);inputs.put(key,input);u.add(parent,input,0);}
    /**
     * A stored value missing from the options is put first so editing keeps it. For example, "旧项目"
     * with options A and B gives 旧项目, A, B with index 0 selected.
     */
    void choice(LinearLayout parent,String key,String label,String[] values,String selected){TextView textLabel=u.label(label);u.add(parent,textLabel,0);Spinner spinner=new Spinner(this);spinner.setId(View.generateViewId());textLabel.setLabelFor(spinner.getId());spinner.setContentDescription(label);u.decorateChoice(spinner);if(!selected.isEmpty()&&!Arrays.asList(values).contains(selected)){String[] merged=new String[values.length+1];merged[0]=selected;System.arraycopy(values,0,merged,1,values.length);values=merged;}spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));for(int i=0;i<values.length;i++)if(values[i].equals(selected))spinner.setSelection(i);choices.put(key,spinner);u.add(parent,spinner,0);}
    /**
     * Text is trimmed, and hair drafts also take favourite and member. When a schedule was
     * offered, 0 removes the key instead of storing it.
     */
    void collectDraft() throws Exception{if(draft==null)return;for(Map.Entry<String,EditText> entry:inputs.entrySet())draft.put(entry.getKey(),entry.getValue().getText().toString().trim());for(Map.Entry<String,Spinner> entry:choices.entrySet())draft.put(entry.getKey(),entry.getValue().getSelectedItem().toString());if(draftType.equals("hair")){draft.put("favorite",editorFavorite);draft.put("member",editorMember);}if(editorHasSchedule){if(editorSchedule>0)draft.put("schedule",editorSchedule);else draft.remove("schedule");}}
    /**
     * Discarding deletes photos imported in this edit, clears the saved editor draft and prunes
     * photos. Keeping the edit changes nothing.
     */
    void cancelEdit(){if(draft==null){showApp();return;}new AlertDialog.Builder(this).setTitle("放弃本次编辑？").setMessage("未保存的内容将不会进入档案。").setNegativeButton("继续编辑",null).setPositiveButton("放弃",(dialog,which)->{for(String id:newPhotos){vault.deletePhoto(id);}newPhotos.clear();vault.clearEditorDraft();try{vault.prunePhotos();}catch(Exception ignored){}draft=null;showApp();}).show();}
    /**
     * A date pick opens a time pick; seconds are zeroed and the tagged schedule button shows the
     * new time.
     */
    void pickTime(){Calendar calendar=Calendar.getInstance();if(editorSchedule>0)calendar.setTimeInMillis(editorSchedule);new DatePickerDialog(this,(picker,year,month,day)->{calendar.set(year,month,day);new TimePickerDialog(this,(timePicker,hour,minute)->{calendar.set(Calendar.HOUR_OF_DAY,hour);calendar.set(Calendar.MINUTE,minute);calendar.set(Calendar.SECOND,0);editorSchedule=calendar.getTimeInMillis();View label=findViewById(android.R.id.content).findViewWithTag("schedule");if(label instanceof TextView)((TextView)label).setText(formatDate(editorSchedule,"yyyy年MM月dd日 HH:mm"));},calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true).show();},calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show();}
    /**
     * Counts photos already in the draft; three or more blocks the picker.
     */
    void pickPhoto(){JSONArray current=draft.optJSONArray("photos");if(current!=null&&current.length()>=3){toast("最多保存三张照片，请先移除一张");return;}Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT);picker.setType("image/*");picker.addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(picker,PHOTO_REQUEST);}catch(Exception e){toast("本机没有可用的照片选择器");}}
    void pickContact(){try{startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI),CONTACT_REQUEST);}catch(Exception e){toast("本机没有可用的联系人应用，请手动填写");}}
    EditText contactName,contactPhone;
    /**
     * Each photo gets a remove action that drops its index from the draft list and redraws the
     * strip.
     */
    void renderDraftPhotos(){if(photoStrip==null||draft==null)return;photoStrip.removeAllViews();JSONArray photos=draft.optJSONArray("photos");if(photos==null||photos.length()==0){photoStrip.addView(u.text(draftType.equals("hair")?"可添加正面、侧面和背面照片。":"可保存与当前业务有关的照片或凭证；仅本机保存，展示前请核对素材授权。",13,0xffaaa6b3,false));return;}for(int index=0;index<photos.length();index++){String id=photos.optString(index);u.add(photoStrip,photoView(id,160),12);final int target=index;TextView remove=u.text("移除照片 "+(index+1),12,0xffaaa6b3,false);remove.setPadding(0,u.dpToPx(8),0,u.dpToPx(8));remove.setOnClickListener(v->{draft.optJSONArray("photos").remove(target);renderDraftPhotos();});photoStrip.addView(remove);}}

    /**
     * Photo imports decode bounds first, then halve the size until the longest side is at most
     * 1800; a 6000x4000 image samples at 4 to 1500x1000. EXIF rotation or flip is applied, the
     * image is scaled to at most 1400 (here 1400x933) and stored as JPEG quality 88 in both
     * newPhotos and the draft. A picked contact fills name and number from the first cursor row.
     */
    @Override public void onActivityResult(int requestCode,int result,Intent data){super.onActivityResult(requestCode,result,data);if(result!=RESULT_OK||data==null||data.getData()==null)return;if(requestCode==PHOTO_REQUEST&&draft!=null){try{Uri source=data.getData();BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;try(InputStream input=getContentResolver().openInputStream(source)){BitmapFactory.decodeStream(input,null,bounds);}if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IOException("Invalid image");BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/options.inSampleSize>1800)options.inSampleSize*=2;Bitmap bitmap;try(InputStream input=getContentResolver().openInputStream(source)){bitmap=BitmapFactory.decodeStream(input,null,options);}if(bitmap==null)throw new IOException("Invalid image");try(InputStream input=getContentResolver().openInputStream(source)){int orientation=new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);Matrix transform=new Matrix();if(orientation==ExifInterface.ORIENTATION_ROTATE_90)transform.postRotate(90);else if(orientation==ExifInterface.ORIENTATION_ROTATE_180)transform.postRotate(180);else if(orientation==ExifInterface.ORIENTATION_ROTATE_270)transform.postRotate(270);else if(orientation==ExifInterface.ORIENTATION_FLIP_HORIZONTAL)transform.postScale(-1,1);else if(orientation==ExifInterface.ORIENTATION_FLIP_VERTICAL)transform.postScale(1,-1);else if(orientation==ExifInterface.ORIENTATION_TRANSPOSE){transform.postRotate(90);transform.postScale(-1,1);}else if(orientation==ExifInterface.ORIENTATION_TRANSVERSE){transform.postRotate(270);transform.postScale(-1,1);}if(!transform.isIdentity()){Bitmap oriented=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),transform,true);if(oriented!=bitmap){bitmap.recycle();bitmap=oriented;}}}catch(IOException ignored){}float scale=Math.min(1f,1400f/Math.max(bitmap.getWidth(),bitmap.getHeight()));if(scale<1f){Bitmap scaled=Bitmap.createScaledBitmap(bitmap,Math.round(bitmap.getWidth()*scale),Math.round(bitmap.getHeight()*scale),true);bitmap.recycle();bitmap=scaled;}ByteArrayOutputStream output=new ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.JPEG,88,output);bitmap.recycle();String id=vault.addPhoto(output.toByteArray());newPhotos.add(id);JSONArray photos=draft.optJSONArray("photos");if(photos==null){photos=new JSONArray();draft.put("photos",photos);}photos.put(id);renderDraftPhotos();toast("照片已加密保存到本机");}catch(Exception e){toast("未能导入这张照片，请选择其他图片");}}
        else if(requestCode==CONTACT_REQUEST&&contactName!=null){try(Cursor cursor=getContentResolver().query(data.getData(),new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER},null,null,null)){if(cursor!=null&&cursor.moveToFirst()){contactName.setText(cursor.getString(0));contactPhone.setText(cursor.getString(1));}}catch(Exception e){toast("未能读取所选联系人，请手动填写");}}
    }
    void showSettings(){
        // Back restores the tab that was current when settings opened.
        int returnTab=tab;route="settings";LinearLayout page=page("设置",()->{tab=returnTab;showApp();});
        LinearLayout privacy=u.group();LinearLayout row=u.row();row.setPadding(u.dpToPx(12),u.dpToPx(9),u.dpToPx(12),u.dpToPx(9));LinearLayout text=u.column();text.addView(u.text("截屏与投屏保护",15,0xfff5f5f7,false));u.add(text,u.text("开启后，投屏和截图可能显示黑屏",12,0xffaaa6b3,false),4);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        // The switch stores the flag and applies it at once, with no restart.
        Switch protection=new Switch(this);protection.setContentDescription("截屏与投屏保护");protection.setMinimumHeight(u.dpToPx(44));protection.setChecked(prefs.getBoolean("screenshotProtection",false));protection.setOnCheckedChangeListener((view,checked)->{prefs.edit().putBoolean("screenshotProtection",checked).apply();applyPrivacy();});row.addView(protection);privacy.addView(row);privacy.addView(u.line());
        privacy.addView(u.cell(R.drawable.ic_m_shield,"数据保存说明","",()->new AlertDialog.Builder(this).setTitle("数据保存说明").setMessage("发型、照片和本机客户记录加密保存在终端。只有单次授权的照片与要求会用于AI生成；主动发布的服务、报价和预约资料才保存在国内业务服务。当前没有私人库云备份和跨设备业务身份恢复，卸载会删除本机资料。").setPositiveButton("知道了",null).show()));
        u.add(page,privacy,4);
        // The family entry returns to the personal workspace and the archive tab before opening
        // the member picker. The old-data entry is hidden in demo mode.
        LinearLayout room=u.group();room.addView(u.cell(R.drawable.ic_m_group,"家庭档案","",()->{if(!workspace.id.equals("personal"))enterWorkspace("personal");tab=0;showApp();chooseMember();}));room.addView(u.line());room.addView(u.cell(R.drawable.ic_m_description,"使用介绍","",()->showOnboarding(this::showSettings)));if(!DemoData.active(this)){room.addView(u.line());room.addView(u.cell(R.drawable.ic_m_history,"旧版资料","只读保留",core::legacyArchive));}room.addView(u.line());room.addView(u.cell(R.drawable.ic_m_description,"关于热发","",()->about(this::showSettings)));u.add(page,room,16);
        u.add(page,u.link(DemoData.active(this)?"退出演示体验":"加载演示数据",()->switchDemo(!DemoData.active(this))),12);
    }
    /**
     * Returns the package's version name, or a fixed fallback if the lookup fails.
     */
    String appVersion(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception ignored){return "0.3.0";}}
    /**
     * The candidate vault is opened and its first type listed before any swap, so a failure leaves
     * the current workspace and vault in place. On success tab, member, search and filters reset
     * and any draft is dropped.
     */
    void enterWorkspace(String id){if(aiActive())return;Workspace next=Workspace.activeById(id);try{LocalVault candidate=new LocalVault(this,DemoData.scope(this,next.id));candidate.list(next.type(0));workspace=next;vault=candidate;tab=0;member="本人";query="";hairFilter="全部";statusFilter="全部";extraFilters.clear();draft=null;showApp();}catch(Exception e){toast("本机记录暂时无法打开，当前资料已保留");}}
    void chooseWorkspace(){tab=3;showApp();}
    /**
     * Passes the current member and demo flag to the AI screen.
     */
    void openAi(){startActivity(new Intent(this,AiActivity.class).putExtra("member",member).putExtra("demoMode",DemoData.active(this)));}
    boolean aiActive(){return false;}
    /**
     * Re-renders only the home screen, so sub-pages and editors keep their inputs.
     */
    @Override protected void onResume(){super.onResume();if(vault!=null&&route.equals("home")&&shell!=null)render();}
    boolean loadingDemo;
    /**
     * Refuses while a demo load or AI work is running. Seeding runs on a background thread and the
     * result returns on the UI thread, which checks the activity is still alive.
     */
    void switchDemo(boolean enable){if(loadingDemo||AiActivity.activeWork){toast("请等待当前操作完成再切换");return;}if(enable){loadingDemo=true;ProgressDialog progress=new ProgressDialog(this);progress.setMessage("正在准备本机演示资料…");progress.setCancelable(false);progress.show();new Thread(()->{Exception failure=null;try{DemoData.seed(this);}catch(Exception e){failure=e;}Exception error=failure;runOnUiThread(()->{loadingDemo=false;try{progress.dismiss();}catch(Exception ignored){}if(isFinishing()||isDestroyed())return;if(error!=null)toast("演示资料暂时无法准备，真实档案未改动");else finishDemoSwitch(true);});}, "hothair-demo-setup").start();}else finishDemoSwitch(false);}
    /**
     * The flag is written before the personal vault is reopened. If opening fails, the previous
     * flag is written back and the current vault stays in place.
     */
    void finishDemoSwitch(boolean enabled){boolean previous=prefs.getBoolean("demoMode",false);try{prefs.edit().putBoolean("demoMode",enabled).apply();LocalVault opened=new LocalVault(this,DemoData.scope(this,"personal"));workspace=Workspace.activeById("personal");vault=opened;tab=0;member="本人";query="";hairFilter="全部";statusFilter="全部";extraFilters.clear();draft=null;showApp();}catch(Exception e){prefs.edit().putBoolean("demoMode",previous).apply();toast("资料暂时无法打开，真实档案未改动");}}
    void about(){about(()->{tab=3;showApp();});}
    /**
     * Keeps the back action in aboutReturn so the licenses page can return through this page.
     */
    void about(Runnable back){aboutReturn=back;route="about";LinearLayout page=page("关于热发",back);LinearLayout brand=u.column();brand.setGravity(Gravity.CENTER);brand.setPadding(0,u.dpToPx(20),0,u.dpToPx(24));brand.addView(u.brand(64));TextView name=u.text("热发",20,0xfff5f5f7,true);name.setGravity(Gravity.CENTER);u.add(brand,name,10);TextView version=u.text("版本 "+appVersion(),13,0xffaaa6b3,false);version.setGravity(Gravity.CENTER);u.add(brand,version,5);page.addView(brand);
        LinearLayout links=u.group();links.addView(u.cell(R.drawable.ic_m_shield,"数据与隐私","",this::showSettings));links.addView(u.line());links.addView(u.cell(R.drawable.ic_m_description,"开源许可","Google Material Symbols",this::licenses));links.addView(u.line());links.addView(u.cell(R.drawable.ic_m_description,"官网","site.example",()->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://site.example/")));}catch(Exception e){toast("没有可用的浏览器");}}));u.add(page,links,8);
        u.add(page,u.text("个人发型库在本机加密保存。AI仅处理本次授权的照片和需求；预约与服务信息由你主动发布。资金结算未开通。",13,0xffaaa6b3,false),20);
    }
    /**
     * Reads the license asset in 4096-byte chunks into one UTF-8 string. On failure a short
     * license name is shown instead.
     */
    void licenses(){Runnable back=aboutReturn;LinearLayout page=page("开源许可",()->about(back==null?this::showApp:back));try(InputStream input=getAssets().open("material-symbols-LICENSE.txt");ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[]buffer=new byte[4096];int count;while((count=input.read(buffer))!=-1)output.write(buffer,0,count);u.add(page,u.text(new String(output.toByteArray(),StandardCharsets.UTF_8),13,0xffaaa6b3,false),8);}catch(Exception e){u.add(page,u.text("Google Material Symbols · Apache License 2.0",14,0xfff5f5f7,false),8);}}

    /**
     * The assistant keeps its controls in fields, so styleAssistant must build them before
     * restoreAssistant sets positions, as restorePage does. Suggestions are local rules from
     * texture and daily time, and saving creates a hair draft record. Back ends the overlay first,
     * then offers to cancel an edit, then runs the page's back action; on a main tab it returns to
     * tab 0 or leaves the personal workspace's root.
     */
    void saveAssistantState(JSONObject ui)throws Exception{ui.put("texture",assistantTexture.getSelectedItemPosition()).put("length",assistantLength.getSelectedItemPosition()).put("effort",assistantEffort.getSelectedItemPosition()).put("goal",assistantGoal.getText().toString()).put("summary",assistantSummary);}    void restoreAssistant(JSONObject ui){assistantTexture.setSelection(ui.optInt("texture"));assistantLength.setSelection(ui.optInt("length"));assistantEffort.setSelection(ui.optInt("effort"));assistantGoal.setText(ui.optString("goal"));assistantSummary=ui.optString("summary");if(!assistantSummary.isEmpty())showAssistantResult(assistantSummary);}    void showAssistantResult(String summary){assistantResult.removeAllViews();assistantResult.setVisibility(View.VISIBLE);assistantResult.addView(u.tag("方案草稿 · 本地规则"));u.add(assistantResult,u.text(summary,15,0xfff5f5f7,false),14);u.add(assistantResult,u.button("保存为方案草稿",false,()->{try{save("hair",new JSONObject().put("title",assistantLength.getSelectedItem()+" · 本地方案").put("kind","方案草稿").put("member",member).put("date",formatDate(System.currentTimeMillis(),"yyyy-MM-dd")).put("notes",summary),()->{query="";hairFilter="全部";tab=0;showApp();});}catch(Exception e){failure();}}),18);}    LinearLayout assistantResult;Spinner assistantLength,assistantEffort,assistantTexture;EditText assistantGoal;String assistantSummary="";    void styleAssistant(){route="assistant";assistantSummary="";LinearLayout page=page("本地方案助手",this::showApp);u.add(page,u.text("先把想法说清楚",22,0xfff5f5f7,true),18);u.add(page,u.text("这是本机规则建议，不会上传照片，也不会生成 AI 效果图。实际方案仍需理发师现场确认。",14,0xffaaa6b3,false),12);Spinner texture=localChoice(page,"发质",new String[]{"细软","粗硬","自然卷"});Spinner length=localChoice(page,"希望保留的长度",new String[]{"短发","中等长度","长发"});Spinner effort=localChoice(page,"每天打理时间",new String[]{"少于 5 分钟","5–10 分钟","10 分钟以上"});EditText goal=u.field("例如：清爽、保留刘海、不要过度打薄","",2);u.add(page,u.label("喜欢与禁忌"),0);u.add(page,goal,0);LinearLayout result=u.card();result.setVisibility(View.GONE);u.add(page,result,24);assistantTexture=texture;assistantLength=length;assistantEffort=effort;assistantGoal=goal;assistantResult=result;u.add(page,u.button("整理本地建议",true,()->{String tex=texture.getSelectedItem().toString();String len=length.getSelectedItem().toString();String time=effort.getSelectedItem().toString();String base=tex.equals("细软")?"优先保留轮廓与支撑感，减少过度打薄。":tex.equals("粗硬")?"讨论自然过渡与重量分配，先确认发流方向。":"先讨论自然卷度、缩水后的长度和日常打理方式。";if(time.startsWith("少于"))base+=" 日常打理时间较少，优先选择容易维持的轮廓。";showAssistantResult(assistantSummary=new StringBuilder().append("目标长度：").append(len).append("\n发质：").append(tex).append("\n打理时间：").append(time).append("\n个人要求：").append(goal.getText().toString().trim().isEmpty()?"待剪前沟通补充":goal.getText()).append("\n\n").append(base).append("\n\n剪前确认清单\n1. 具体保留长度和轮廓\n2. 刘海、分缝与不能改变的细节\n3. 自然干燥后的效果\n4. 回家如何打理\n\n本地规则建议，待理发师确认。").toString());result.post(()->result.requestRectangleOnScreen(new Rect(0,0,result.getWidth(),u.dpToPx(80)),false));}),20);}    Spinner localChoice(LinearLayout page,String label,String[]values){TextView title=u.label(label);u.add(page,title,0);Spinner spinner=new Spinner(this);spinner.setId(View.generateViewId());title.setLabelFor(spinner.getId());spinner.setContentDescription(label);u.decorateChoice(spinner);spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));u.add(page,spinner,0);return spinner;}    @SuppressWarnings("deprecation") @Override public void onBackPressed(){handleBack();}    void handleBack(){if(brandLaunch!=null){finishBrandLaunch();return;}if(draft!=null)cancelEdit();else if(subpage&&pageBack!=null)pageBack.run();else if(!subpage){if(tab==0){if(!workspace.id.equals("personal"))enterWorkspace("personal");else if(isTaskRoot())moveTaskToBack(true);else finish();}else{tab=0;query="";statusFilter="全部";showApp();}}else showApp();}
}
