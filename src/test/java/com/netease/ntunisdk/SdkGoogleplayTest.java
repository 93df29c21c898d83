/*
 * Tests the Google Play pay channel under Robolectric, with the test acting as the game. It starts
 * the Client activity and registers order, extend-function and price listeners on SdkMgr's
 * instance. It then buys, restores, looks up prices and reads billing data, while PlayStore holds
 * the store's products, purchases, responses and country. After each SDK call the tests drain the
 * main looper before reading what the listeners collected. PlayStore and OrderInfo's product list
 * are static, so setUp resets both and registers the one product most tests buy.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.netease.lotr.Client;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkGoogleplayTest {
    /**
     * Play product id that the game product "gem60" is mapped to for the google_play channel.
     */
    private static final String GEMS = "com.lotr.gem60";
    /**
     * Every order, raw extend-function JSON string and details entry the SDK hands back is
     * appended to these lists, in arrival order.
     */
    private final List<OrderInfo> orders = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final List<SkuDetailsInfo> details = new ArrayList<>();
    private GamerInterface sdk;

    @Before
    public void setUp() {
        // Both stores outlive a single test, so they are reset before each one; without this,
        // products or purchases left by one test would show up in the next.
        PlayStore.reset();
        OrderInfo.getProductList().clear();
        regProduct("gem60", GEMS, 0);
        // 990000 micros is 0.99 at a million micros per currency unit, which matches the "US$0.99"
        // price text; "inapp" makes it a one-time product that gets consumed.
        PlayStore.addProduct(GEMS, "inapp", "60 Gems", "US$0.99", 990000, "USD");
    }

    // the game starts (Client starts the SDK) and registers its listeners
    private ActivityController<Client> startGame() {
        // Listeners are registered only after setup(), then idle() lets callbacks already queued
        // on the main looper reach them; a second call in a test stands for a restart and re-reads
        // SdkMgr.getInst().
        ActivityController<Client> game = Robolectric.buildActivity(Client.class).setup();
        sdk = SdkMgr.getInst();
        sdk.setOrderListener(orders::add);
        sdk.setExtendFuncListener(calls::add);
        sdk.setQuerySkuDetailsListener(details::addAll);
        idle();
        return game;
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, so callbacks the SDK posted reach the
        // listeners before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void regProduct(String pid, String googlePid, int goodsType) {
        // Both maps are keyed by the channel name, so regProduct("gem60", GEMS, 0) ties game id
        // gem60 to com.lotr.gem60 with goods type 0 for google_play only.
        Map<String, String> pids = new HashMap<>();
        pids.put("google_play", googlePid);
        Map<String, Integer> types = new HashMap<>();
        types.put("google_play", goodsType);
        OrderInfo.regProduct(pid, pids, types);
    }

    private OrderInfo buy(String pid, String orderId) {
        OrderInfo order = new OrderInfo(pid);
        order.setOrderId(orderId);
        sdk.checkOrder(order);
        idle();
        // Returns the last order the listener received, not the object passed in. A buy that
        // answers nothing throws IndexOutOfBoundsException if no order came before, or else
        // returns an earlier order.
        return orders.get(orders.size() - 1);
    }

    private JSONObject extend(String json) throws Exception {
        calls.clear();
        sdk.ntExtendFunc(json);
        idle();
        // Exactly one answer per call is required; calls is cleared first, so answers from earlier
        // calls do not count.
        assertEquals(1, calls.size());
        return new JSONObject(calls.get(0));
    }

    @Test
    public void buyAnswersCancelWhenUnpaidAndPurchaseWhenPaid() throws Exception {
        startGame();
        // userPays is not set yet, so the store ends the flow unpaid and the order comes back with
        // status 11 and the cancel reason.
        OrderInfo unpaid = buy("gem60", "order1");
        assertEquals(11, unpaid.getOrderStatus());
        assertEquals("user cancelled the purchase flow", unpaid.getOrderErrReason());

        PlayStore.userPays = true;
        OrderInfo paid = buy("gem60", "order2");
        assertEquals(2, paid.getOrderStatus());
        assertEquals("order2", paid.getOrderId());
        assertEquals("gem60", paid.getProductId());
        assertEquals("order2", new JSONObject(paid.getOrderEtc()).getString("obfuscatedProfileId"));
        assertFalse(paid.getSignature().isEmpty());
        // The inapp purchase is consumed once the order is answered, so nothing is left in the
        // store.
        assertTrue("consumed", PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void subscriptionIsAcknowledgedAndOldSkuPathBuysToo() throws Exception {
        // Goods type 7 with a "subs" product is the subscription case.
        regProduct("vip", "com.lotr.vip", 7);
        PlayStore.addProduct("com.lotr.vip", "subs", "VIP", "US$4.99", 4990000, "USD");
        PlayStore.userPays = true;
        startGame();
        assertEquals(2, buy("vip", "order3").getOrderStatus());
        // The subscription is acknowledged rather than consumed, so it stays in the store.
        assertTrue(PlayStore.getPurchases().get(0).isAcknowledged());

        // With product details turned off, gem60 is bought through the older sku path. That
        // purchase is consumed, so only the vip purchase remains and the size is 1.
        sdk.setPropInt("DISABLE_PRODUCT_DETAILS", 1);
        OrderInfo paid = buy("gem60", "order4");
        assertEquals(2, paid.getOrderStatus());
        assertEquals(1, PlayStore.getPurchases().size());
    }

    @Test
    public void buyFailsOnUnknownProductCurrencyAndFailedStart() {
        startGame();
        // "gone" is registered with the SDK but never added to PlayStore, so the store knows no
        // such product and the order fails with status 3.
        regProduct("gone", "com.lotr.gone", 0);
        OrderInfo gone = buy("gone", "order5");
        assertEquals(3, gone.getOrderStatus());

        // With the currency check on, the product's USD price is outside the semicolon-separated
        // list "EUR;GBP", so the order fails with status 9 and the currency reason.
        sdk.setPropInt("ENABLE_CHECK_CURRENCY", 1);
        sdk.setPropStr("PRICE_LOCALE_ID", "EUR;GBP");
        OrderInfo euro = buy("gem60", "order6");
        assertEquals(9, euro.getOrderStatus());
        assertEquals("unsupported currency type", euro.getOrderErrReason());
        sdk.setPropStr("PRICE_LOCALE_ID", "USD");
        OrderInfo own = new OrderInfo("gem60");
        own.setArrPriceLocaleId("EUR;GBP"); // the order's own list comes before the prop
        sdk.checkOrder(own);
        idle();
        assertEquals(9, orders.get(orders.size() - 1).getOrderStatus());

        // Setup response 3 makes billing setup fail on the next start. orders is cleared first, so
        // the size check counts only this start's answers: one order, whose message is also shown
        // as a toast.
        PlayStore.setupResponse = 3;
        orders.clear();
        startGame();
        OrderInfo order = buy("gem60", "order11");
        assertEquals(1, orders.size());
        assertEquals(3, order.getOrderStatus());
        assertEquals("Google Play purchases are not available on this device code=3", order.getOrderErrReason());
        assertEquals("Google Play purchases are not available on this device code=3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void priceLookupAnswersDetails() throws Exception {
        startGame();
        // For one known sku the listener gets one entry carrying the price text, the micros as a
        // string and the currency code.
        sdk.querySkuDetails("inapp", Collections.singletonList(GEMS));
        idle();
        assertEquals(1, details.size());
        assertEquals("US$0.99", details.get(0).price);
        assertEquals("990000", details.get(0).priceMicros);
        assertEquals("USD", details.get(0).priceCurrencyCode);

        // Through ntExtendFunc the skus arrive as one semicolon-separated string. Unknown ids are
        // dropped, so of the 2 asked only 1 is in result, which is itself a JSON array string.
        JSONObject res = extend("{\"methodId\":\"querySkuDetails\",\"channel\":\"google_play\",\"itemType\":\"inapp\",\"skus\":\"" + GEMS + ";com.lotr.none\"}");
        assertEquals(0, res.getInt("respCode"));
        JSONArray found = new JSONArray(res.getString("result"));
        assertEquals(1, found.length());
        assertEquals(GEMS, found.getJSONObject(0).getString("productId"));
        assertEquals("US$0.99", found.getJSONObject(0).getString("price"));

        // With no known sku, the result is the empty array "[]" and not an error.
        res = extend("{\"methodId\":\"querySkuDetails\",\"channel\":\"google_play\",\"itemType\":\"inapp\",\"skus\":\"com.lotr.none\"}");
        assertEquals("[]", res.getString("result"));
    }

    @Test
    public void restoreHandsOwnedPurchasesBackAsOrders() {
        PlayStore.addPurchase(GEMS, "uid1", "order7");
        // A purchase with null account and order ids has no game order, so restore names it
        // "giftcard_" plus the store's own order id.
        String gift = PlayStore.addPurchase(GEMS, null, null).getOrderId();
        startGame();
        sdk.queryInventory();
        idle();
        // Both purchases come back in the order they were added, each with status 10, and both are
        // consumed.
        assertEquals(2, orders.size());
        assertEquals("order7", orders.get(0).getOrderId());
        assertEquals("gem60", orders.get(0).getProductId());
        assertEquals(10, orders.get(0).getOrderStatus());
        assertEquals("giftcard_" + gift, orders.get(1).getOrderId());
        assertEquals(10, orders.get(1).getOrderStatus());
        assertTrue("consumed", PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void promoCodesComeBackWhenTheGameResumes() {
        ActivityController<Client> game = startGame();
        sdk.setPropInt("ENABLE_GOOGE_PLAY_PROMO_CODES", 1);
        PlayStore.addPurchase(GEMS, "uid1", "order10"); // redeemed in the Play Store app
        sdk.queryInventory();
        idle();
        // The purchase is not handed over here because the promo-code prop is on.
        assertTrue(orders.isEmpty()); // left to the promo-code restore
        // pause().resume() runs onPause and onResume; the owned purchase is delivered on resume.
        game.pause().resume();
        idle();
        assertEquals(1, orders.size());
        assertEquals("order10", orders.get(0).getOrderId());
        assertEquals(10, orders.get(0).getOrderStatus());
    }

    @Test
    public void restoreWithoutOrderGoesThroughBillingServerOrGame() throws Exception {
        PlayStore.addPurchase(GEMS, null, null);
        startGame();
        // With UNISDK_JF_GAS3 on, a purchase without an order is sent to get a server order; here
        // that fails, giving status 3 and code 503 in the reason.
        sdk.setPropInt("UNISDK_JF_GAS3", 1);
        sdk.queryInventory();
        idle();
        assertEquals(1, orders.size());
        assertEquals(3, orders.get(0).getOrderStatus());
        assertEquals("promo codes createorder fail, code: 503", orders.get(0).getOrderErrReason());

        orders.clear();
        PlayStore.addPurchase(GEMS, null, null);
        // With this prop, the SDK asks the game through the extend listener with methodId
        // getGiftcardOrder and answers no order yet.
        sdk.setPropInt("ENABLE_GET_GIFTCATD_ORDER", 1);
        calls.clear();
        sdk.queryInventory();
        idle();
        assertTrue(orders.isEmpty());
        JSONObject ask = new JSONObject(calls.get(0));
        assertEquals("getGiftcardOrder", ask.getString("methodId"));
        // The request is sent back as the game's answer, with channel added so ntExtendFunc routes
        // it to google_play; only then is one order answered, here with status 3.
        ask.put("channel", "google_play");
        sdk.ntExtendFunc(ask.toString());
        idle();
        assertEquals(1, orders.size());
        assertEquals(3, orders.get(0).getOrderStatus());
    }

    @Test
    public void checkedOrdersSurviveRestartUntilConsumed() {
        PlayStore.userPays = true;
        startGame();
        buy("gem60", "order8");
        buy("gem60", "order9");

        // After the restart, the two paid orders come back in buy order, each with its product and
        // status 2.
        startGame();
        List<OrderInfo> checked = sdk.getCheckedOrders();
        assertEquals(2, checked.size());
        assertEquals("order8", checked.get(0).getOrderId());
        assertEquals("gem60", checked.get(0).getProductId());
        assertEquals(2, checked.get(0).getOrderStatus());

        // consume and removeCheckedOrders by id each drop one order, so after another start none
        // remain.
        sdk.consume(checked.get(0));
        sdk.removeCheckedOrders("order9");
        startGame();
        assertTrue(sdk.getCheckedOrders().isEmpty());
    }

    @Test
    public void billingCountryAnswersCountryOrError() throws Exception {
        startGame();
        String ask = "{\"methodId\":\"getBillingConfigAsync\",\"channel\":\"google_play\"}";
        // The answer carries the store's country and errorCode 0.
        JSONObject res = extend(ask);
        assertEquals("US", res.getString("countryCode"));
        assertEquals(0, res.getInt("errorCode"));

        // With no country in the store, the answer has errorCode 1 and leaves out countryCode
        // entirely.
        PlayStore.countryCode = null;
        res = extend(ask);
        assertEquals(1, res.getInt("errorCode"));
        assertFalse(res.has("countryCode"));
    }

    @Test
    public void billingServerExtrasCarryPriceAndDevice() {
        startGame();
        // The details query runs first, so the maps have the product's price and currency to
        // report.
        sdk.querySkuDetails("inapp", Collections.singletonList(GEMS));
        idle();
        SdkBase main = (SdkBase) SdkMgr.getInst(); // as JfGas asks, which hands on to the pay channel
        OrderInfo order = new OrderInfo("gem60");
        // Both maps, the pay one and the order-query one, carry the price text, the currency code,
        // goods type "0" as registered in setUp, and device name and OS version.
        for (Map<String, String> map : new Map[]{main.getJfPaylMap(order), main.getJfQueryOrderlMap(order)}) {
            assertEquals("US$0.99", map.get("client_money"));
            assertEquals("USD", map.get("client_cny"));
            assertEquals("0", map.get("order_type"));
            assertNotNull(map.get("devname"));
            assertNotNull(map.get("os_ver"));
        }
    }
}
