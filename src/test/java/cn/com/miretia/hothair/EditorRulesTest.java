/*
 * Covers the checks that editors make before saving. These are the required hair title,
 * ProfessionalSpec's number and title rules, the exact format and order of a shift's end time, and
 * the fields of a cut plan. They also include the rule that wash feedback only fits a real
 * haircut, and the loss of a plan's confirmation once it is edited. Each case asserts the error on
 * the field or the toast, and where it matters, what was or was not stored.
 */
package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks that the editors make before anything is saved. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {
    @Test public void anEmptyTitleIsRefused() throws Exception {
        Screen screen = Screen.launch();
        screen.tap("记录新发型").tap("保存发型档案");
        assertEquals("给这次发型起个名字", screen.field("例如：自然纹理短发").getError());
        // The refused save leaves the hair list in the vault empty.
        assertEquals(0, screen.main().vault.list("hair").length());
    }

    @Test public void specValidatesWholeAndDecimalNumbersAndTheRequiredTitle() {
        Map<String, String> service = new LinkedHashMap<>();
        service.put("duration", "2.5");
        // With no title and a duration of 2.5, both errors come back in this order: the missing
        // title, then the whole-number rule for minutes.
        assertEquals(Arrays.asList("请填写服务名称", "服务时长（分钟）请填写非负整数"), ProfessionalSpec.get("stylist", 0).validate(service));
        service.put("title", "修剪");
        service.put("duration", "六十");
        // A duration that is not a number gets the separate invalid-value message, not the
        // whole-number one.
        assertEquals(Arrays.asList("服务时长（分钟）请填写有效数值"), ProfessionalSpec.get("stylist", 0).validate(service));
        Map<String, String> reception = new LinkedHashMap<>();
        reception.put("title", "接待");
        reception.put("quotedAmount", "12.5");
        // A salon's quoted amount accepts decimals such as 12.5, and only a negative value is
        // refused.
        assertTrue(ProfessionalSpec.get("salon", 0).validate(reception).isEmpty());
        reception.put("quotedAmount", "-1");
        assertEquals(Arrays.asList("确认报价（元）请填写非负数值"), ProfessionalSpec.get("salon", 0).validate(reception));
    }

    @Test public void aShiftEndNeedsTheExactFormatAndToComeAfterTheStart() {
        Screen screen = Screen.launch();
        screen.tap("导航：我的").tap("门店管理").tap("导航：排班").tap("安排一个班次").type("例如：阿杰", "阿杰").tap("选择时间");
        WorkspaceJobsTest.pick(screen, 2030, 5, 6, 9, 0);
        // A single-digit month and day fail the exact yyyy-MM-dd HH:mm pattern, even though they
        // name a real date.
        screen.field("点选班次结束时间").setText("2030-5-6 17:00");
        screen.tap("保存班次");
        assertEquals("请填写 yyyy-MM-dd HH:mm 格式的结束时间", screen.field("点选班次结束时间").getError());
        // 08:00 on the same day lies before the 09:00 start picked above, so the order check fires
        // instead of the format check.
        screen.field("点选班次结束时间").setText("2030-05-06 08:00");
        screen.tap("保存班次");
        assertEquals("结束时间应晚于开始时间", screen.field("点选班次结束时间").getError());
    }

    @Test public void aPlanNeedsGoalsAndLimitsAndFeedbackOnlyFitsARealHaircut() throws Exception {
        Screen screen = PassportJobsTest.detailOf(PassportJobsTest.hair("层次短发", "真实剪发", false, "本人"));
        screen.tap("剪前确认").tap("保存双方确认的方案");
        assertEquals("至少说明本次要保留或调整什么", screen.field("例如：保留刘海长度、脸侧层次").getError());
        screen.type("例如：发尾先修短 0.5 厘米", "修短").tap("保存双方确认的方案");
        assertEquals("请理发师说明现场建议或限制", screen.field("现场核对发质、头型与打理条件；没有限制也请说明").getError());
        MainActivity main = screen.main();
        // The draft is set directly to reach the feedback check for a record of kind AI方案, without
        // driving the screens there.
        main.draft = new JSONObject().put("_journey", "feedback").put("kind", "AI方案");
        assertFalse(main.core.passport.beforeSave("hair"));
        assertEquals("只有实际剪发记录可以保存洗后反馈", screen.toast());
    }

    @Test public void editingAConfirmedPlanDropsTheConfirmation() throws Exception {
        Screen screen = PassportJobsTest.detailOf(PassportJobsTest.hair("层次短发", "真实剪发", false, "本人").put("keepGoals", "保留刘海")
                .put("planConfirmedAt", 1L).put("clientConfirmed", true).put("stylistConfirmed", true).put("planStage", "已当面确认"));
        screen.tap("更多").choose("编辑记录").type("例如：刘海长度、脸侧层次", "刘海再长一点").tap("保存发型档案");
        JSONObject saved = screen.main().vault.list("hair").getJSONObject(0);
        // Changing keepGoals on a confirmed plan removes planConfirmedAt, clears clientConfirmed
        // and sets the stage back to 待确认.
        assertFalse(saved.has("planConfirmedAt"));
        assertFalse(saved.getBoolean("clientConfirmed"));
        assertEquals("待确认", saved.getString("planStage"));
    }
}
