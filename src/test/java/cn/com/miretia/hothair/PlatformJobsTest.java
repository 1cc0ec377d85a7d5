package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service pages' jobs, through the app's screens and ApiClient against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    static String unique(String name) { return name + Long.toString(System.nanoTime() % 100000); }

    /** A user who already accepted the networked services. */
    static Screen online() {
        Screen screen = Screen.launch();
        screen.main().prefs.edit().putBoolean("platformConsent", true).apply();
        return screen;
    }

    /** Publishes a service from the stylist workspace and returns to the service management page. */
    static void publish(Screen screen, String name, String price) {
        screen.tap("导航：我的").tap("理发师工作台").tap("导航：我的").tap("服务与预约").await("我的服务");
        screen.tap("发布服务").type("理发师姓名或门店名称", name).type("例如：北京", "太原").type("街道、门牌与店名", "柳巷 8 号")
                .type("例如：洗剪吹", "洗剪吹").type("例如：128.00", price).tap("确认并发布服务");
        screen.await("收到的预约");
    }

    /** Issues a coupon for the first own service from the service management page. */
    static void issueCoupon(Screen screen, String title, String discount, String minimum) {
        screen.tap("发优惠券").tap("选择我的服务").await("选择自己的服务");
        android.widget.ListView list = ((AlertDialog) screen.dialog()).getListView();
        screen.choose(list.getItemAtPosition(0).toString());
        screen.type("例如：首次到店剪发优惠", title);
        screen.field("例如：128.00", 0).setText(discount);
        screen.field("例如：128.00", 1).setText(minimum);
        screen.tap("发布优惠券").await("收到的预约");
    }

    /** Goes to 找服务 in the personal workspace and opens the service by its name. */
    static void openService(Screen screen, String name) {
        screen.main().enterWorkspace("personal");
        screen.idle();
        screen.tap("导航：找服务").await(name).tap("查看服务：" + name);
    }

    @Test public void catalogListsFiltersSearchesOpensAServiceClaimsACouponAndSharesIt() {
        Screen screen = Screen.launch();
        screen.tap("导航：找服务").tap("启用联网服务").press(AlertDialog.BUTTON_POSITIVE);
        String name = unique("阿川");
        publish(screen, name, "128");
        issueCoupon(screen, "首剪减20", "20", "100");
        openService(screen, name);
        screen.tap("返回").type("搜索理发师、门店或项目", name);
        screen.assertShows(name, "¥128.00");
        screen.tap("筛选：理发门店");
        assertFalse(screen.shows(name));
        screen.tap("筛选：理发师").tap("查看服务：" + name);
        screen.assertShows("洗剪吹", "门店优惠券", "首剪减20");
        screen.tap("领取").await("已领取");
        screen.tap("分享这项服务");
        Intent share = shadowOf(screen.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://links.example/?provider="));
    }
}
