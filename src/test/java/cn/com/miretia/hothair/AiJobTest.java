package cn.com.miretia.hothair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AI try-on from the 试发型 action, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AiJobTest {
    static Screen openAi() {
        Screen library = Screen.launch();
        library.tap("试发型");
        // Robolectric records a started activity rather than opening it, so the AI screen is built
        // by hand from that recorded intent.
        Intent intent = shadowOf(library.activity()).getNextStartedActivity();
        return new Screen(Robolectric.buildActivity(AiActivity.class, intent).setup());
    }

    static void submit(Screen screen) throws Exception {
        screen.tap("选择一张自己的照片");
        screen.answer(Screen.photo("face.jpg", Screen.jpeg(640, 480, 0)));
        screen.await("重新选择照片");
        screen.type("例如：保留脸型，尝试齐肩微卷，刘海轻薄，日常容易打理", "齐肩微卷");
        screen.tap("确认授权并生成");
        // The first tap comes before either consent box is ticked, so the screen refuses it with a
        // toast and no job starts.
        assertEquals("请分别确认本次照片上传和模型处理授权", screen.toast());
        screen.tap("我同意上传这张照片与本次发型要求").tap("我同意由 Luna Max 桥接云端图像模型处理").tap("确认授权并生成");
        screen.await("等待生成");
    }

    @Test public void tryOnSubmitsPollsChecksTheResultSavesItAndCancels() throws Exception {
        Screen screen = openAi();
        submit(screen);
        screen.tap("取消本次生成并删除临时内容").press(AlertDialog.BUTTON_POSITIVE).await("选择一张自己的照片");

        submit(screen);
        // Two refreshes are needed: the first poll is expected to report the job as running and
        // the second as finished.
        screen.tap("刷新进度").await("正在生成");
        screen.tap("刷新进度").await("生成完成");
        AiActivity ai = (AiActivity) screen.activity();
        // The result is decoded from the activity's data before saving, so the vault copy can be
        // compared byte for byte at the end.
        byte[] result = Base64.decode(ai.data.getString("result"), Base64.NO_WRAP);
        screen.tap("保存到发型库 · AI方案");
        screen.idleFor(100);
        screen.until(ai::isFinishing);
        assertTrue(ai.isFinishing());
        JSONObject saved = new LocalVault(ai, "personal").list("hair").getJSONObject(0);
        assertEquals("AI方案", saved.getString("kind"));
        assertEquals("齐肩微卷", saved.getString("notes"));
        assertArrayEquals(result, new LocalVault(ai, "personal").photo(saved.getJSONArray("photos").getString(0)));
    }
}
