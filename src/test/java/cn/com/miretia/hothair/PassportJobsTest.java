package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        BrandLaunchView overlay = screen.main().brandLaunch;
        assertNotNull(overlay);
        overlay.draw(new Canvas(Bitmap.createBitmap(390, 800, Bitmap.Config.ARGB_8888)));
        screen.idleFor(3000);
        assertNull(screen.main().brandLaunch);
        assertNull(overlay.getParent());
        screen.assertShows("发型库", "找服务", "预约", "我的", "试发型", "保存你的第一个发型");
        assertFalse(screen.shows("无法打开本机数据"));

        screen.tap("筛选：AI方案");
        screen.controller.recreate();
        screen.idle();
        assertEquals("AI方案", screen.main().hairFilter);
        assertTrue(screen.find("筛选：AI方案").isSelected());

        screen.tap("记录新发型").type("例如：自然纹理短发", "齐肩微卷");
        screen.controller.recreate();
        screen.idle();
        assertEquals("齐肩微卷", screen.field("例如：自然纹理短发").getText().toString());
        assertNull(screen.main().brandLaunch);
    }
}
