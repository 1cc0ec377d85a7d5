/*
 * Exercises the networked service features end to end under Robolectric: each test drives
 * MainActivity through Screen's taps and typing while the local HTTPS backend answers the app. The
 * static helpers chain the common flow, which is to publish a service from the stylist workspace,
 * issue a coupon for it, then switch to the personal workspace to find and open it, so tests call
 * them in that order. Some tests also call the backend directly through ApiClient under a second
 * device token, acting as a customer or a friend, and then check that the app's screens reflect
 * that state. Names get a time-based suffix because the backend is started once per JVM and keeps
 * its records in memory across tests.
 */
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
    /**
     * Appends System.nanoTime() mod 100000, a number from 0 to 99999, so a search or await finds
     * this call's service rather than one published earlier in the same run; for example, a name
     * could become "阿川4821".
     */
    static String unique(String name) { return name + Long.toString(System.nanoTime() % 100000); }

    /** A user who already accepted the networked services. */
    static Screen online() {
        Screen screen = Screen.launch();
        // Writes the consent flag straight into preferences, which skips the consent dialog that
        // the first test answers by tapping; apply() updates the in-memory preferences at once, so
        // the screens see the flag immediately.
        screen.main().prefs.edit().putBoolean("platformConsent", true).apply();
        return screen;
    }

    /** Publishes a service from the stylist workspace and returns to the service management page. */
    static void publish(Screen screen, String name, String price) {
        // Enters the stylist workspace and goes back to 我的 to reach service management; await
        // polls until the page heading appears.
        screen.tap("导航：我的").tap("理发师工作台").tap("导航：我的").tap("服务与预约").await("我的服务");
        // The price is typed as a bare number, and later screens show it with two decimals, as in
        // ¥128.00.
        screen.tap("发布服务").type("理发师姓名或门店名称", name).type("例如：北京", "太原").type("街道、门牌与店名", "柳巷 8 号")
                .type("例如：洗剪吹", "洗剪吹").type("例如：128.00", price).tap("确认并发布服务");
        // Returns only after the received-bookings section shows, which means the publish round
        // trip has finished.
        screen.await("收到的预约");
    }

    /** Issues a coupon for the first own service from the service management page. */
    static void issueCoupon(Screen screen, String title, String discount, String minimum) {
        screen.tap("发优惠券").tap("选择我的服务").await("选择自己的服务");
        // Takes whatever label item 0 carries, so the test does not depend on how the app formats
        // the service in the picker.
        android.widget.ListView list = ((AlertDialog) screen.dialog()).getListView();
        screen.choose(list.getItemAtPosition(0).toString());
        screen.type("例如：首次到店剪发优惠", title);
        // Two fields share this hint, so index 0 is the discount and index 1 the minimum spend, by
        // on-screen order; setText is used without idling because the final tap idles.
        screen.field("例如：128.00", 0).setText(discount);
        screen.field("例如：128.00", 1).setText(minimum);
        screen.tap("发布优惠券").await("收到的预约");
    }

    /** Goes to 找服务 in the personal workspace and opens the service by its name. */
    static void openService(Screen screen, String name) {
        // Switches workspace directly rather than through navigation, and idle() runs the UI work
        // that the switch posted before the next tap.
        screen.main().enterWorkspace("personal");
        screen.idle();
        // await(name) keeps polling until the catalog response lists this service, and only then
        // is its card tapped.
        screen.tap("导航：找服务").await(name).tap("查看服务：" + name);
    }

    @Test public void catalogListsFiltersSearchesOpensAServiceClaimsACouponAndSharesIt() {
        Screen screen = Screen.launch();
        // Accepts the networked services through the real consent dialog, unlike online(), which
        // sets the preference.
        screen.tap("导航：找服务").tap("启用联网服务").press(AlertDialog.BUTTON_POSITIVE);
        String name = unique("阿川");
        publish(screen, name, "128");
        issueCoupon(screen, "首剪减20", "20", "100");
        openService(screen, name);
        screen.tap("返回").type("搜索理发师、门店或项目", name);
        screen.await(name).assertShows(name, "¥128.00");
        // The service was published from the stylist workspace, so the salon filter hides it and
        // the stylist filter shows it again.
        screen.tap("筛选：理发门店");
        assertFalse(screen.shows(name));
        screen.tap("筛选：理发师").tap("查看服务：" + name);
        screen.assertShows("洗剪吹", "门店优惠券", "首剪减20");
        screen.tap("领取").await("已领取");
        screen.tap("分享这项服务");
        // Sharing starts a chooser, so the actual share intent is the one wrapped in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(screen.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://links.example/?provider="));
    }

    @Test public void bookingWithAClaimedCouponListsDetailsEstimatesAndCancels() {
        Screen screen = online();
        String name = unique("紫序");
        publish(screen, name, "128");
        issueCoupon(screen, "减20", "20", "100");
        openService(screen, name);
        screen.tap("领取").await("已领取");
        // Selects the claimed coupon by the label that combines its title and its discount.
        screen.tap("发起预约").type("方便服务者接待", "小林").tap("选择已领取优惠券（可选）").await("预约使用优惠券").choose("减20 · 减¥20.00");
        screen.tap("发送预约请求").await("下一次预约");
        assertEquals("预约已发送，等待服务者确认", screen.toast());
        screen.tap("预约详情：" + name);
        // The coupon needs a spend of at least ¥100 and the price is ¥128, so the full ¥20 applies
        // and ¥108.00 is payable.
        screen.assertShows("报价 ¥128.00 · 优惠 ¥20.00", "到店应付 ¥108.00");
        screen.tap("查看本单分配预估");
        // The split works on 10800 cents: the stylist share is 10800 × 6500 / 10000 = 7020, so
        // ¥70.20; ¥1.08 is the remainder left after the first five shares (10800 − 10692).
        screen.assertShows("理发师：¥70.20", "理发师推广：¥1.08");
        // The first press closes the estimate dialog and the second confirms the cancellation.
        screen.press(AlertDialog.BUTTON_POSITIVE).tap("取消预约").press(AlertDialog.BUTTON_POSITIVE);
        screen.await("历史预约");
        screen.assertShows("已取消");
    }

    @Test public void serviceManagementEditsWithdrawsAndMovesReceivedBookings() throws Exception {
        Screen screen = online();
        String name = unique("小周");
        publish(screen, name, "99");
        screen.tap("管理").choose("修改服务");
        // The edit form is prefilled with the stored price, formatted to two decimals: 99 becomes
        // "99.00".
        assertEquals("99.00", screen.field("例如：128.00").getText().toString());
        screen.type("例如：128.00", "109").tap("确认并发布服务").await("收到的预约");
        screen.assertShows("洗剪吹 · ¥109.00");

        // A second device token acts as a customer booking through the API, while the provider id
        // is read from the app's own /commerce/me.
        ApiClient api = new ApiClient();
        String customer = api.json("POST", "/devices", null, new JSONObject()).getString("token");
        String id = api.json("GET", "/commerce/me", screen.main().platform.identity.getString("token"), null).getJSONArray("providers").getJSONObject(0).getString("id");
        // The schedule is one day ahead because the backend refuses booking times that are not in
        // the future.
        api.json("POST", "/commerce/bookings", customer, new JSONObject().put("providerId", id).put("requestId", "r1").put("schedule", System.currentTimeMillis() / 1000 + 86400));
        screen.tap("返回").tap("服务与预约").await("待跟进").tap("预约详情：" + name).tap("确认预约").await("收到的预约");
        screen.tap("预约详情：" + name).tap("记录服务完成").await("历史预约");
        screen.assertShows("已完成");

        // Withdrawing marks the provider unpublished, so the catalog stops listing it.
        screen.tap("管理").choose("撤下服务").press(AlertDialog.BUTTON_POSITIVE).await("已撤下");
        screen.main().enterWorkspace("personal");
        screen.idle();
        // awaitGone waits for the loading text to disappear, so the absence check below is not
        // made before the catalog has arrived.
        screen.tap("导航：找服务").await("我的理发师与门店通讯录").awaitGone("正在连接国内服务…");
        assertFalse(screen.shows(name));
    }

    @Test public void quotesAreCreatedListedSharedAndCouponsPublishedListedRevoked() {
        Screen screen = online();
        // Starts from the empty quote list and creates a quote through the form.
        screen.tap("导航：我的").tap("我的方案").await("还没有报价方案。").tap("新建报价方案");
        screen.type("例如：自然层次剪发", "层次剪发方案").type("服务内容、适用条件与报价有效期", "洗剪吹与打理说明").type("例如：128.00", "88").tap("保存报价方案");
        screen.await("层次剪发方案");
        screen.assertShows("¥88.00");
        screen.tap("分享报价");
        Intent share = shadowOf(screen.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries the quoted amount, formatted as in the list.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("报价：¥88.00"));

        screen.tap("返回");
        publish(screen, unique("阿林"), "60");
        issueCoupon(screen, "新客减10", "10", "50");
        screen.main().enterWorkspace("personal");
        screen.idle();
        screen.tap("导航：我的").tap("优惠券").await("我发布的");
        screen.assertShows("新客减10", "减¥10.00");
        // Revoking is confirmed through the dialog and the coupon then shows as revoked.
        screen.tap("撤回优惠券").press(AlertDialog.BUTTON_POSITIVE).await("已撤回");
    }

    @Test public void inviteCodeSharesLinksAnInviterEstimatesAndOpensInviteAndProviderLinks() throws Exception {
        // Starts the service here because the direct API calls below run before any Screen launch
        // would start it.
        Screen.stands();
        ApiClient api = new ApiClient();
        String friend = api.json("POST", "/devices", null, new JSONObject()).getString("token");
        String code = api.json("GET", "/commerce/me", friend, null).getJSONObject("invite").getString("code");
        Screen screen = online();
        screen.tap("导航：我的").tap("邀请朋友").await("我的邀请码");
        String mine = screen.main().platform.identity.getString("inviteCode");
        // The code is 12 upper-case hex characters, which is 6 random bytes as registered by the
        // backend.
        assertTrue(mine.matches("[0-9A-F]{12}"));
        screen.tap("分享邀请");
        Intent share = shadowOf(screen.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://links.example/?invite=" + mine));
        screen.tap("我有朋友的邀请码").type("填写邀请码", code).press(AlertDialog.BUTTON_POSITIVE).await("已关联邀请人：" + code);
        screen.tap("查看分配规则预估");
        // The estimate here is worked on ¥100: 6500 basis points give ¥65.00 and 300 give ¥3.00,
        // and the shares add up to ¥100.00.
        screen.assertShows("理发师 · 65%    ¥65.00", "直接邀请人 · 3%    ¥3.00", "合计 ¥100.00 · 不重复计算推广池");

        // The invite link carries the code in lower case; the backend matches codes
        // case-insensitively, and the screen still shows the upper-case code.
        Screen invited = Screen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/?invite=" + code.toLowerCase())));
        // Advances the main looper clock by 2.8 s so that delayed posts run before the checks.
        invited.idleFor(2800);
        invited.assertShows("来自朋友的邀请", code);
        invited.tap("确认关联邀请人").await("已关联邀请人：" + code);
        assertEquals("邀请关系已记录", invited.toast());

        // The friend publishes a salon directly, priced at 5000 cents, which the linked page shows
        // as ¥50.00 per visit.
        String provider = api.json("POST", "/commerce/providers", friend, new JSONObject().put("kind", "salon").put("name", "朋友的店")
                .put("city", "太原").put("address", "柳巷").put("service", "洗剪吹").put("priceCents", 5000)).getString("id");
        Screen linked = Screen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/?provider=" + provider)));
        linked.idleFor(2800);
        linked.await("朋友的店");
        linked.assertShows("¥50.00 / 次", "发起预约");
    }
}
