/*
 * Walks the stylist and salon workspaces through their full record lifecycles using Screen, then
 * reads the saved JSON back from the vault to check the fields that link records. The stylist test
 * moves a service through confirmation, result, follow-up and a saved work, and checks that the
 * customer's last-visit fields follow it. The salon test checks that handoff is refused until a
 * stylist is assigned, that the settled amount is validated, and that shifts for the same staff
 * member cannot overlap.
 */
package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stylist's and the salon's workspaces under 我的. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {
    /**
     * Index 0 of vault.list(type); each test keeps at most one record per type, so the list order
     * does not matter.
     */
    static JSONObject first(Screen screen, String type) throws Exception { return screen.main().vault.list(type).getJSONObject(0); }

    /** Answers the date and then the time picker that a tap opened. */
    static void pick(Screen screen, int year, int month, int day, int hour, int minute) {
        ((DatePickerDialog) screen.dialog()).updateDate(year, month - 1, day);
        // The caller's month is 1-based and DatePicker's is 0-based, hence month − 1 above;
        // confirming the date opens the time picker.
        screen.press(AlertDialog.BUTTON_POSITIVE);
        ((TimePickerDialog) screen.dialog()).updateTime(hour, minute);
        // Confirming the time completes the pick and returns to the form.
        screen.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void stylistPlansServesFollowsUpKeepsTheCustomersLastVisitAndSavesAWork() throws Exception {
        Screen screen = Screen.launch();
        screen.tap("导航：我的").tap("理发师工作台");
        screen.assertShows("先确认，再动剪", "从剪前确认到剪后反馈，跟进每一次服务。");
        screen.tap("导航：客户").tap("添加客户").type("例如：陈先生 / C102", "陈先生").tap("保存客户档案");
        screen.tap("客户档案：陈先生").tap("为TA安排服务").tap("保存服务安排");
        screen.tap("查看详情：陈先生 · 剪发").tap("剪前确认").type("例如：保留刘海长度、脸侧层次", "保留刘海")
                .type("现场核对发质、头型与打理条件；没有限制也请说明", "发量少").tap("客户已当面确认").tap("理发师已说明限制").tap("确认方案，开始服务");
        // Confirming the pre-cut plan moves the service to in-service.
        assertEquals("服务中", first(screen, "section0").getString("status"));

        screen.tap("查看详情：陈先生 · 剪发").tap("记录服务结果").type("分区、层次、过渡、配方比例、停留时间；注明由谁确认", "低层次").tap("添加照片");
        // Answers the photo picker with a 400×500 JPEG that has no EXIF orientation.
        screen.answer(Screen.photo("work.jpg", Screen.jpeg(400, 500, 0)));
        screen.tap("保存服务结果");
        JSONObject service = first(screen, "section0"), customer = first(screen, "section1");
        assertEquals("待回访", service.getString("status"));
        // Saving the result points the customer at this service and copies its completion time
        // into lastVisitAt.
        assertEquals(service.getString("id"), customer.getString("lastServiceId"));
        assertEquals(service.getLong("completedAt"), customer.getLong("lastVisitAt"));

        screen.tap("查看详情：陈先生 · 剪发").tap("回访完成").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已完成", first(screen, "section0").getString("status"));
        screen.tap("把这次效果留成作品").tap("保存作品");
        JSONObject work = first(screen, "section2");
        // The saved work keeps the source service's id and reuses its first photo.
        assertEquals(service.getString("id"), work.getString("sourceRecordId"));
        assertEquals(service.getJSONArray("photos").getString(0), work.getJSONArray("photos").getString(0));
        screen.tap("导航：客户").tap("客户档案：陈先生");
        screen.assertShows("上次服务", "陈先生 · 剪发", "查看上次服务");
    }

    @Test public void salonHandsOffSettlesWithAnAmountCheckAndRefusesOverlappingShifts() throws Exception {
        Screen screen = Screen.launch();
        screen.tap("导航：我的").tap("门店管理");
        screen.assertShows("今天，接好每一位");
        screen.tap("新增到店接待").type("例如：周女士染发接待", "周女士染发").type("例如：298", "298").tap("保存服务安排");
        screen.tap("查看详情：周女士染发").tap("记录已当面交接");
        // Handoff is refused until the record names the stylist who actually serves.
        assertEquals("请先编辑记录，指定实际服务的理发师", screen.toast());
        screen.tap("更多").choose("编辑记录").type("负责人姓名", "阿杰").tap("保存服务安排");
        screen.tap("查看详情：周女士染发").tap("记录已当面交接").press(AlertDialog.BUTTON_POSITIVE);
        long handoffAt = first(screen, "section0").getLong("handoffAt");
        assertTrue(handoffAt > 0);
        screen.assertShows("已当面交接 · " + screen.main().formatDate(handoffAt, "MM月dd日 HH:mm"));

        // "12.345" has three decimals and "-1" is negative, so both keep the dialog open with an
        // error; "128.5" is stored as "128.50".
        screen.tap("完成服务并记实收").type("填写本次实际收到的金额", "12.345").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入非负金额，最多两位小数", screen.field("填写本次实际收到的金额").getError());
        screen.type("填写本次实际收到的金额", "-1").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入非负金额，最多两位小数", screen.field("填写本次实际收到的金额").getError());
        screen.type("填写本次实际收到的金额", "128.5").press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("128.50", first(screen, "section0").getString("settledAmount"));
        screen.assertShows("本机实收记录 ¥128.50");

        screen.tap("返回").tap("导航：排班").tap("安排一个班次").type("例如：阿杰", "阿杰").tap("保存班次");
        // Saving is refused until a start time is chosen.
        assertEquals("请先选择班次开始时间", screen.toast());
        screen.tap("选择时间");
        pick(screen, 2030, 5, 6, 9, 0);
        // Screen.tap never matches an EditText, so the end-time field is clicked directly to open
        // its pickers.
        screen.field("点选班次结束时间").performClick();
        pick(screen, 2030, 5, 6, 17, 0);
        screen.tap("保存班次");
        // The end time is stored as "yyyy-MM-dd HH:mm" text.
        assertEquals("2030-05-06 17:00", first(screen, "section2").getString("shiftEnd"));

        screen.tap("安排一个班次").type("例如：阿杰", "阿杰").tap("选择时间");
        pick(screen, 2030, 5, 6, 12, 0);
        screen.field("点选班次结束时间").performClick();
        pick(screen, 2030, 5, 6, 20, 0);
        screen.tap("保存班次");
        // 12:00–20:00 overlaps the saved 09:00–17:00 shift for the same person, so saving fails
        // and only one shift remains.
        assertEquals("这个员工已有重叠班次，请调整时间", screen.field("点选班次结束时间").getError());
        assertEquals(1, screen.main().vault.list("section2").length());
    }
}
