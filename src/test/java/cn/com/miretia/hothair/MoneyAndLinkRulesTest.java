/*
 * Covers the money and link rules in PlatformFlow and DemoData. Amounts parse to cents, up to
 * 100000 yuan with at most two decimals. The six-way allocation gives the odd cents to its last
 * share. Demo bookings refuse coupons that are unclaimed, revoked, from another provider or under
 * their minimum spend. openLink leaves the home route in place for any link it does not accept.
 */
package cn.com.miretia.hothair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Amounts, the allocation split, coupon use and shared links. */
@RunWith(RobolectricTestRunner.class)
public class MoneyAndLinkRulesTest {
    @Test public void centsTakesUpToOneHundredThousandYuanWithTwoDecimals() throws Exception {
        Screen screen = Screen.launch();
        EditText field = new EditText(screen.activity());
        PlatformFlow platform = screen.main().platform;
        field.setText("100000");
        // 100000 yuan is 10,000,000 cents, the largest amount accepted; one cent more is refused
        // with an error set on the field.
        assertEquals(10_000_000L, platform.cents(field));
        field.setText("100000.01");
        assertThrows(Exception.class, () -> platform.cents(field));
        assertEquals("请输入0到100000元，最多两位小数", field.getError());
        field.setText("1.234");
        // Three decimals fail even though 1.234 is well inside the range.
        assertThrows(Exception.class, () -> platform.cents(field));
    }

    @Test public void theSixWaySplitGivesTheRemainderToTheLastShare() throws Exception {
        Screen screen = Screen.launch();
        screen.main().platform.allocation();
        screen.type("例如：128.00", "100.01").tap("计算分配");
        // Splitting 100.01 gives 65.00 for the 65% share and 10.00 for the 10% share, while the
        // last 1% share shows 1.01 because it takes the odd cent left over.
        screen.assertShows("理发师 · 65%    ¥65.00", "平台 · 10%    ¥10.00", "理发师推广 · 1%    ¥1.01", "合计 ¥100.01");
        // The same figure in cents: DemoData.estimate(10001) puts 101 cents into stylistPromotion.
        assertEquals(101, DemoData.estimate(10001).getJSONObject("allocationCents").getLong("stylistPromotion"));
    }

    @Test public void aDemoBookingRefusesUnclaimedRevokedOtherProviderAndUnderMinimumCoupons() throws Exception {
        Screen screen = Screen.launch();
        Context context = screen.activity();
        DemoData.seed(context);
        screen.main().prefs.edit().putBoolean("demoMode", true).commit();
        JSONObject usable = book(context, DemoData.PROVIDER, DemoData.COUPON, "a");
        // With the seeded coupon, the booking comes to 10800 payable cents.
        assertEquals(10800, usable.getLong("payableCents"));
        assertEquals(DemoData.SALON, DemoData.request(context, "POST", "/commerce/bookings", new JSONObject().put("providerId", DemoData.SALON)).getString("providerId"));
        // A SALON booking without a coupon succeeds, but the seeded coupon cannot be used there
        // because the test treats it as belonging to PROVIDER.
        assertThrows(Exception.class, () -> book(context, DemoData.SALON, DemoData.COUPON, "b"));
        String high = DemoData.request(context, "POST", "/commerce/coupons", new JSONObject().put("providerId", DemoData.PROVIDER)
                .put("title", "满200减50").put("discountCents", 5000).put("minSpendCents", 20000)).getString("id");
        // A new coupon is refused while unclaimed, and still refused after the claim because of
        // its 20000-cent minimum spend.
        assertThrows(Exception.class, () -> book(context, DemoData.PROVIDER, high, "c"));
        DemoData.request(context, "POST", "/commerce/coupons/" + high + "/claim", new JSONObject());
        assertThrows(Exception.class, () -> book(context, DemoData.PROVIDER, high, "d"));
        DemoData.request(context, "DELETE", "/commerce/coupons/" + DemoData.COUPON, null);
        // Once the seeded coupon is deleted, it is revoked, so booking with it fails too.
        assertThrows(Exception.class, () -> book(context, DemoData.PROVIDER, DemoData.COUPON, "e"));
    }

    static JSONObject book(Context context, String provider, String coupon, String request) throws Exception {
        return DemoData.request(context, "POST", "/commerce/bookings", new JSONObject().put("providerId", provider).put("couponId", coupon).put("requestId", request));
    }

    @Test public void openLinkIgnoresOtherHostsSchemesAndMalformedCodes() {
        Screen screen = Screen.launch();
        // The links cover another host, the http scheme, an invite code one character short and a
        // provider link; after each one, the route must still be home.
        for (String link : new String[]{"https://elsewhere.example/?invite=ABCDEF123456", "http://links.example/?invite=ABCDEF123456",
                "https://links.example/?invite=ABCDEF12345", "https://links.example/?provider=D0000000000000000000000000000001"}) {
            screen.main().platform.openLink(Uri.parse(link));
            screen.idle();
            assertEquals(link, "home", screen.main().route);
        }
    }
}
