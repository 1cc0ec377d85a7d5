/*
 * Walks the personal hair passport through the jobs a user starts in MainActivity. These are
 * launch and recreation, the introduction pages, hair records with encrypted photos, album filters
 * and search, family members, the photo viewer and the stylist view. Sharing, the cut plan and
 * wash feedback, contacts, appointments, settings and demo mode follow. Shared helpers build a
 * hair record (hair), open its detail (detailOf), run the frames of a smooth scroll (frames) and
 * send single or multi-finger touches (touch). Contacts stands in for the system contacts
 * provider; EditorRulesTest reuses hair and detailOf.
 */
package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The personal hair passport's jobs, each from where a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class PassportJobsTest {
    @Test public void launchShowsTheBrandThenTheLibraryAndRestoresStateAfterRecreation() {
        Screen.stands();
        // The activity is built from an explicit launcher intent, the case in which the brand
        // overlay is expected to appear.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        BrandLaunchView overlay = screen.main().brandLaunch;
        assertNotNull(overlay);
        // The overlay begins animating only after its first draw, so it is drawn once onto a spare
        // bitmap before the clock runs 3 seconds ahead.
        overlay.draw(new Canvas(Bitmap.createBitmap(390, 800, Bitmap.Config.ARGB_8888)));
        screen.idleFor(3000);
        // When the overlay has finished, MainActivity no longer holds it and it is detached from
        // the view tree.
        assertNull(screen.main().brandLaunch);
        assertNull(overlay.getParent());
        screen.assertShows("发型库", "找服务", "预约", "我的", "试发型", "保存你的第一个发型");
        assertFalse(screen.shows("无法打开本机数据"));

        screen.tap("筛选：AI方案");
        // The first recreation checks that the chosen album filter survives, both in hairFilter
        // and in the chip's selected state.
        screen.controller.recreate();
        screen.idle();
        assertEquals("AI方案", screen.main().hairFilter);
        assertTrue(screen.find("筛选：AI方案").isSelected());

        screen.tap("记录新发型").type("例如：自然纹理短发", "齐肩微卷");
        // The second recreation checks that text half typed into the hair editor survives; the
        // overlay must not come back after it.
        screen.controller.recreate();
        screen.idle();
        assertEquals("齐肩微卷", screen.field("例如：自然纹理短发").getText().toString());
        assertNull(screen.main().brandLaunch);
        // Going back from an editor that holds text raises a dialog, which is confirmed with its
        // positive button.
        screen.tap("返回").press(AlertDialog.BUTTON_POSITIVE).tap("导航：我的").tap("数据与隐私");
        // The third recreation checks that the settings page that was open is shown again.
        screen.controller.recreate();
        screen.idle();
        screen.assertShows("截屏与投屏保护");
    }
    @Test public void introductionPagesForwardBackSkipAndFinish() {
        Screen screen = Screen.launch();
        screen.tap("导航：我的").tap("数据与隐私").tap("使用介绍");
        screen.assertShows("第 1 / 4 页", "满意的发型，\n值得被记住。");
        screen.tap("下一页");
        screen.assertShows("第 2 / 4 页");
        screen.tap("上一页");
        screen.assertShows("第 1 / 4 页");
        screen.tap("下一页").tap("下一页").tap("下一页");
        screen.assertShows("第 4 / 4 页");
        Onboarding.Pager pager = null;
        // The pager is found by its type, because it has no text of its own to tap.
        for (View view : screen.views()) if (view instanceof Onboarding.Pager found) pager = found;
        int width = pager.getWidth();
        // A drag to the right, from about 20% to 60% of the width in steps of a tenth, followed by
        // a release, must move back one page, from 4 to 3.
        for (float x = 0.2f; x <= 0.6f; x += 0.1f) touch(pager, x < 0.25f ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, width * x, 200);
        touch(pager, MotionEvent.ACTION_UP, width * 0.6f, 200);
        frames(screen, pager);
        screen.assertShows("第 3 / 4 页");
        // A 25-event drag to the left, from 90% down to a floor of 10%, must not go past the last
        // page: scrollX settles at three widths, the fourth page.
        for (int step = 0; step <= 24; step++) touch(pager, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, width * Math.max(0.9f - step * 0.1f, 0.1f), 200);
        touch(pager, MotionEvent.ACTION_UP, width * 0.1f, 200);
        frames(screen, pager);
        assertEquals(3 * width, pager.getScrollX());
        screen.assertShows("第 4 / 4 页");
        screen.tap("开始使用热发");
        screen.assertShows("截屏与投屏保护");
        // Finishing the pages stores onboarded in prefs and returns to the privacy page; 跳过 later
        // lands on the same page.
        assertTrue(screen.main().prefs.getBoolean("onboarded", false));
        screen.tap("使用介绍").tap("跳过");
        screen.assertShows("截屏与投屏保护");
    }
    @Test public void hairRecordAddEditDetailDeleteStoredEncrypted() throws Exception {
        Screen screen = Screen.launch();
        screen.tap("记录新发型").tap("添加照片");
        // The photo is 3000 by 1000 pixels and carries an EXIF rotate-90 tag.
        screen.answer(Screen.photo("side.jpg", Screen.jpeg(3000, 1000, ExifInterface.ORIENTATION_ROTATE_90)));
        assertEquals("照片已加密保存到本机", screen.toast());
        screen.type("例如：自然纹理短发", "自然纹理短发").tap("保存发型档案");
        LocalVault vault = screen.main().vault;
        JSONObject saved = vault.list("hair").getJSONObject(0);
        assertEquals("自然纹理短发", saved.getString("title"));
        byte[] photo = vault.photo(saved.getJSONArray("photos").getString(0));
        Bitmap stored = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The stored photo is upright and scaled down: the rotation turns 3000x1000 into
        // 1000x3000, and the long side capped at 1400 gives a width of 1000*1400/3000 ≈ 466.7,
        // stored as 467.
        assertEquals(1400, stored.getHeight());
        assertEquals(467, stored.getWidth());
        byte[] file = java.nio.file.Files.readAllBytes(new File(vault.directory(), "records.hhv").toPath());
        // The raw bytes of the records file must not contain the key title, so the record is not
        // written as plain JSON.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("title"));

        screen.tap("查看发型：自然纹理短发");
        screen.assertShows("自然纹理短发", "给理发师看");
        screen.tap("更多").choose("编辑记录");
        screen.type("例如：自然纹理短发", "短发 · 第二次").tap("保存发型档案");
        // Editing replaces the record in place rather than adding a second one.
        assertEquals(1, vault.list("hair").length());
        screen.tap("查看发型：短发 · 第二次").tap("更多").choose("删除本机记录").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, vault.list("hair").length());
        // Deleting the record also removes its .photo files from the vault directory.
        assertEquals(0, vault.directory().list((dir, name) -> name.endsWith(".photo")).length);
        screen.assertShows("保存你的第一个发型");
    }
    /**
     * Builds the minimal hair record used here and by EditorRulesTest, with a fixed date.
     */
    static JSONObject hair(String title, String kind, boolean favorite, String member) throws Exception {
        return new JSONObject().put("title", title).put("kind", kind).put("favorite", favorite).put("member", member).put("date", "2026-10-08");
    }

    @Test public void libraryShowsTheMembersAlbumThroughChipsAndSearch() throws Exception {
        Screen screen = Screen.launch();
        LocalVault vault = screen.main().vault;
        // Records go straight into the vault, and the album is then reopened so that it shows
        // them.
        vault.save("hair", hair("满意短发", "真实剪发", true, "本人"));
        vault.save("hair", hair("微卷参考", "AI方案", false, "本人"));
        vault.save("hair", hair("小明的寸头", "真实剪发", false, "小明"));
        screen.tap("导航：发型库");
        screen.assertShows("满意短发", "微卷参考");
        // The album lists only the current member's records, so a record saved for another member
        // stays hidden.
        assertFalse(screen.shows("小明的寸头"));
        screen.tap("筛选：最满意");
        assertTrue(screen.shows("满意短发") && !screen.shows("微卷参考"));
        screen.tap("筛选：AI方案");
        assertTrue(!screen.shows("满意短发") && screen.shows("微卷参考"));
        screen.tap("筛选：全部").tap("搜索发型").type("发型、理发师或备注", "微卷").press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!screen.shows("满意短发") && screen.shows("微卷参考"));
        // The neutral button of the search dialog clears the search and brings back every record.
        screen.tap("搜索发型").press(AlertDialog.BUTTON_NEUTRAL);
        screen.assertShows("满意短发", "微卷参考");
    }

    @Test public void familyMembersSwitchAndAddRefusingEmptyOrRepeatedNames() throws Exception {
        Screen screen = Screen.launch();
        screen.tap("导航：我的").tap("家庭档案").choose("添加家庭成员");
        // An empty name is refused first, then the existing name 本人, both with the same message.
        screen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入不重复的成员称呼", screen.field("成员称呼").getError());
        screen.type("成员称呼", "本人").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入不重复的成员称呼", screen.field("成员称呼").getError());
        screen.type("成员称呼", "小明").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("小明", screen.main().member);
        screen.assertShows("仅保存在本机 · 小明");
        // Only the added member is stored in members, while 本人 can still be chosen without an
        // entry there.
        assertEquals(1, screen.main().vault.list("members").length());
        screen.tap("导航：我的").tap("家庭档案").choose("本人");
        screen.assertShows("仅保存在本机 · 本人");
    }
    /** Saves a hair record with one photo through the vault and opens its detail from the album. */
    static Screen detailOf(JSONObject record) throws Exception {
        Screen screen = Screen.launch();
        LocalVault vault = screen.main().vault;
        // addPhoto returns the key that is later passed to vault.photo; it becomes the record's
        // first photo.
        record.put("photos", new JSONArray().put(vault.addPhoto(Screen.jpeg(600, 800, 0))));
        vault.save("hair", record);
        screen.tap("导航：发型库").tap("查看发型：" + record.getString("title"));
        return screen;
    }

    /** The frames that a device draws, which carry a smooth scroll to its end. */
    static void frames(Screen screen, View scroller) {
        // Runs 50 frames of 20 ms, one second in all, calling computeScroll after each so the
        // scroller advances as it would under a device's redraws.
        for (int frame = 0; frame < 50; frame++) { screen.idleFor(20); scroller.computeScroll(); }
    }

    static void touch(View view, int action, float... points) {
        // points holds one x,y pair per pointer, so two floats make one finger and four make two;
        // pointer ids follow the order of the pairs.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties(); properties[i].id = i; properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords(); coords[i].x = points[2 * i]; coords[i].y = points[2 * i + 1]; coords[i].pressure = 1; coords[i].size = 1;
        }
        long now = android.os.SystemClock.uptimeMillis();
        // Each event is stamped with the current uptime as both its down time and its event time,
        // then the clock moves 20 ms so that events are spaced like real input.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
    }

    @Test public void photoViewerZoomsByPinchAndTheStylistViewHidesPhoneAndCity() throws Exception {
        Screen screen = detailOf(hair("锁骨发", "真实剪发", false, "本人").put("city", "太原柳巷").put("phone", "13800000000").put("notes", "保留脸侧层次"));
        screen.tap("查看照片 1 大图");
        ZoomPhoto zoom = null;
        for (View view : screen.views()) if (view instanceof ZoomPhoto photo) zoom = photo;
        assertNotNull(zoom);
        float[] fit = new float[9], zoomed = new float[9];
        zoom.getImageMatrix().getValues(fit);
        touch(zoom, MotionEvent.ACTION_DOWN, 100, 200);
        // A second finger at x=300 joins the first at x=100; its pointer index is shifted into the
        // action bits.
        touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        // Ten moves spread the fingers 20 px each way per step, from 200 px apart to 600 px apart;
        // the scale must end above 1.5 times the fitted scale.
        for (int step = 1; step <= 10; step++) touch(zoom, MotionEvent.ACTION_MOVE, 100 - step * 20, 200, 300 + step * 20, 200);
        zoom.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > fit[Matrix.MSCALE_X] * 1.5f);
        float[] panned = new float[9];
        // ACTION_POINTER_UP without index bits lifts pointer 0, at -100, and the finger left at
        // 500 then moves to 490, so the image must pan 10 px left.
        touch(zoom, MotionEvent.ACTION_POINTER_UP, -100, 200, 500, 200);
        touch(zoom, MotionEvent.ACTION_MOVE, 490, 200);
        zoom.getImageMatrix().getValues(panned);
        assertEquals(zoomed[Matrix.MTRANS_X] - 10, panned[Matrix.MTRANS_X], 0.5f);
        screen.tap("恢复全图");
        zoom.getImageMatrix().getValues(zoomed);
        // 恢复全图 returns the matrix to the fitted scale measured before the pinch.
        assertEquals(fit[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.001f);

        screen.tap("返回").tap("给理发师看");
        screen.assertShows("发型参考", "保留脸侧层次", "仅在本机展示");
        // The stylist view shows the notes but hides the city and phone of the record.
        assertFalse(screen.shows("太原柳巷"));
        assertFalse(screen.shows("13800000000"));
    }

    @Test public void shareSendsTextOrUpToThreePhotosServedByTheProviderAndLogsIt() throws Exception {
        Screen screen = detailOf(hair("自然层次", "真实剪发", false, "本人").put("notes", "保留刘海"));
        // Confirming the share dialog at once sends text; the chooser carries the real send intent
        // in EXTRA_INTENT.
        screen.tap("分享").press(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(screen.activity()).getNextStartedActivity();
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("自然层次\n保留刘海"));

        // Choosing photos sends ACTION_SEND_MULTIPLE. The record has one photo, so one uri comes
        // back from the app's photos authority, and it decodes at the stored width of 600.
        screen.tap("分享").tap("照片").press(AlertDialog.BUTTON_POSITIVE);
        Intent photos = shadowOf(screen.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, photos.getAction());
        java.util.ArrayList<Uri> uris = photos.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("cn.com.miretia.hothair.photos", uris.get(0).getAuthority());
        try (java.io.InputStream in = screen.activity().getContentResolver().openInputStream(uris.get(0))) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(600, shared.getWidth());
        }

        screen.tap("返回").tap("导航：我的").tap("分享记录");
        // The share log lists both shares: the photo share with one photo and the text share with
        // none.
        screen.assertShows("1张照片", "0张照片");
    }

    @Test public void planNeedsBothConfirmationsAndWashFeedbackMarksTheFavourite() throws Exception {
        Screen screen = detailOf(hair("层次短发", "真实剪发", false, "本人"));
        screen.tap("剪前确认");
        screen.assertShows("剪前确认", "保存双方确认的方案");
        // Only the client's box is ticked here, so the save is refused until the stylist's box is
        // ticked as well.
        screen.type("例如：保留刘海长度、脸侧层次", "保留刘海").type("现场核对发质、头型与打理条件；没有限制也请说明", "发量偏少").tap("客户已当面确认");
        screen.tap("保存双方确认的方案");
        assertEquals("请双方当面核对，并分别勾选确认", screen.toast());
        screen.tap("理发师已说明限制").tap("保存双方确认的方案");
        JSONObject planned = screen.main().vault.list("hair").getJSONObject(0);
        assertEquals("已当面确认", planned.getString("planStage"));
        assertTrue(planned.getLong("planConfirmedAt") > 0);
        // The saved plan must not keep the _journey marker that the editor uses.
        assertFalse(planned.has("_journey"));

        screen.tap("查看发型：层次短发");
        screen.assertShows("重新确认剪法", "双方现场确认");
        screen.tap("洗后反馈").tap("仍然满意").type("喜欢哪些细节？自己能否打理？", "自己吹也好打理").tap("保存本次反馈");
        JSONObject fed = screen.main().vault.list("hair").getJSONObject(0);
        assertEquals("洗后仍满意", fed.getString("washState"));
        // Answering that the cut is still liked after washing also marks the record as a
        // favourite.
        assertTrue(fed.getBoolean("favorite"));
        assertTrue(fed.getLong("washFeedbackAt") > 0);
    }
    /** The system contacts app as the picker's source: one contact with a number. */
    public static final class Contacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with the same single row, so the caller must ask for exactly two
         * columns, filled by name and then number in the order asked.
         */
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[]{"阿川理发", "138 0000 1234"});
            return cursor;
        }
        /**
         * The remaining operations are not used by the picker and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test public void contactsAddFromThePickerListFilterSearchDialAndPlanAHaircut() throws Exception {
        Screen screen = Screen.launch();
        // Registers Contacts under the system contacts authority, so the picked uri below resolves
        // to it.
        org.robolectric.android.controller.ContentProviderController.of(new Contacts()).create("com.android.contacts");
        screen.tap("导航：找服务").tap("我的理发师与门店通讯录");
        screen.assertShows("本机服务通讯录", "我的理发师与店铺", "把熟悉的服务者留下，出门也方便联系。");
        screen.tap("添加理发师或店铺").tap("从系统联系人选择");
        screen.answer(Uri.parse("content://com.android.contacts/data/7"));
        assertEquals("138 0000 1234", screen.field("方便你主动联系").getText().toString());
        screen.tap("保存联系人");
        // A shop is saved straight into section1, so the 理发店 chip has one entry to keep and one to
        // hide.
        screen.main().vault.save("section1", new JSONObject().put("title", "紫序造型").put("providerType", "理发店"));
        screen.tap("我的理发师与门店通讯录");
        screen.assertShows("阿川理发", "紫序造型");
        screen.tap("筛选：理发店");
        assertFalse(screen.shows("阿川理发"));
        screen.tap("筛选：全部").type("搜索姓名、电话或偏好", "阿川");
        assertTrue(screen.shows("阿川理发") && !screen.shows("紫序造型"));
        screen.tap("联系与预约：阿川理发").tap("更多").choose("联系对方");
        // The dial intent carries the picked number with its spaces removed.
        assertEquals("tel:13800001234", shadowOf(screen.activity()).getNextStartedActivity().getDataString());
        screen.tap("和TA安排一次理发");
        assertEquals("阿川理发", screen.field("理发师姓名 / 店铺名称").getText().toString());
    }

    @Test public void appointmentsAddWithTimeAndDurationConfirmCancelAndFinishIntoAHairRecord() throws Exception {
        Screen screen = Screen.launch();
        screen.tap("导航：预约").tap("本机预约计划");
        screen.assertShows("我的预约");
        screen.tap("安排一次理发").type("理发师姓名 / 店铺名称", "阿川");
        // The date field is tapped by its current text, formatted from editorSchedule.
        screen.tap(screen.main().formatDate(screen.main().editorSchedule, "yyyy年MM月dd日 HH:mm"));
        ((DatePickerDialog) screen.dialog()).updateDate(2030, 4, 6);
        // DatePickerDialog months count from zero, so the 4 passed above is May, which is checked
        // as 2030-05-06 below.
        screen.press(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) screen.dialog()).updateTime(15, 30);
        screen.press(DialogInterface.BUTTON_POSITIVE);
        // -5 is refused as not a non-negative whole number; 45 is then accepted.
        screen.tap("补充 · 联系方式与进度").type("例如：60", "-5").tap("保存预约计划");
        assertEquals("请填写非负整数", screen.field("例如：60").getError());
        screen.type("例如：60", "45").tap("保存预约计划");
        JSONObject plan = screen.main().vault.list("section2").getJSONObject(0);
        assertEquals("2030-05-06 15:30", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(plan.getLong("schedule"))));
        assertEquals("45", plan.getString("duration"));

        screen.tap("本机预约计划").tap("查看预约：阿川").tap("已联系，标记确认").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已确认", screen.main().vault.list("section2").getJSONObject(0).getString("status"));
        screen.tap("剪完了，留下这次发型").tap("保存发型档案");
        JSONObject done = screen.main().vault.list("section2").getJSONObject(0);
        JSONObject cut = screen.main().vault.list("hair").getJSONObject(0);
        assertEquals("已完成", done.getString("status"));
        // The finished appointment and the new hair record point to each other by id.
        assertEquals(cut.getString("id"), done.getString("hairRecordId"));
        assertEquals(done.getString("id"), cut.getString("appointmentId"));

        // An appointment one hour ahead is saved directly, so that the cancel action can be
        // reached.
        screen.main().vault.save("section2", new JSONObject().put("title", "紫序").put("status", "待联系").put("schedule", System.currentTimeMillis() + 3_600_000L));
        screen.tap("导航：预约").tap("本机预约计划").tap("查看预约：紫序").tap("取消这次预约").press(AlertDialog.BUTTON_POSITIVE);
        screen.assertShows("已取消");
    }

    @Test public void settingsProtectScreenshotsExplainDataOpenTheLegacyArchiveAboutLicencesAndWebsite() throws Exception {
        Screen screen = Screen.launch();
        // A second vault named chain holds the entry that the read-only 旧版资料 page must list.
        LocalVault legacy = new LocalVault(screen.activity(), "chain");
        legacy.save("section0", new JSONObject().put("title", "柳巷店巡检").put("manager", "老王"));
        screen.tap("导航：我的").tap("数据与隐私").tap("截屏与投屏保护");
        // Turning on screenshot protection sets FLAG_SECURE on the activity's window.
        assertTrue((screen.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        screen.tap("数据保存说明");
        screen.assertShows("卸载会删除本机资料");
        screen.press(AlertDialog.BUTTON_POSITIVE).tap("旧版资料");
        screen.assertShows("旧版资料 · 只读");
        screen.tap("连锁总部 · 1 条保留资料").tap("柳巷店巡检");
        screen.assertShows("只读 · 连锁总部", "老王");
        screen.tap("返回").tap("返回").tap("返回").tap("关于热发");
        screen.assertShows("版本 0.3.0");
        screen.tap("开源许可");
        screen.assertShows("Apache License");
        screen.tap("返回").tap("官网");
        assertEquals("https://site.example/", shadowOf(screen.activity()).getNextStartedActivity().getDataString());
    }

    @Test public void demoModeLoadsDemoDataAnswersTheServicePagesAndLeaves() {
        Screen screen = Screen.launch();
        // The demo switch loads data in the background, so the test waits for a seeded record to
        // appear.
        screen.tap("导航：我的").tap("体验整套演示数据").await("自然层次 · 演示");
        screen.assertShows("演示");
        screen.tap("导航：找服务").await("阿川 · 演示理发师");
        screen.tap("导航：预约");
        screen.assertShows("自然层次洗剪吹 · 演示", "¥108.00 · 到店确认");
        screen.tap("导航：发型库").tap("试发型");
        // The AI screen is built from the intent recorded for 试发型, as in AiJobTest.
        Screen ai = new Screen(Robolectric.buildActivity(AiActivity.class, shadowOf(screen.activity()).getNextStartedActivity()).setup());
        ai.tap("使用演示照片");
        ai.assertShows("重新选择照片", "演示照片 · 本次会真实生成图片");
        screen.tap("导航：我的").tap("退出演示，回到真实档案");
        screen.assertShows("保存你的第一个发型");
        // Leaving demo mode brings back the empty real album and turns DemoData.active off.
        assertFalse(DemoData.active(screen.activity()));
    }
}
