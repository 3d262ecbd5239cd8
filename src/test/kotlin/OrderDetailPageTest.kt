/*
 * Drives the consumer order-detail page through PageHost against a TestBackend database. Each test
 * checks three things: the rendered page text, the rows the page's actions write, and the toasts,
 * modals and navigations that UniHost records in its log. The backend and app start once for the
 * class. Before each test the page host, database and UniHost are reset, six orders of one buyer
 * are seeded with one item each, and the buyer signs in, so every test starts from the same data.
 * Modal answers are either queued in scriptedModalAnswers before the tap that opens the dialog, or
 * given afterwards with answerModal followed by runUntilIdle.
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend

/** The order-detail page on a signed-in buyer's orders: o1 pending, o2 paid, o3 shipped, o4 completed, o5 paid without address, o6 completed without merchant. */
class OrderDetailPageTest {
    companion object {
        @JvmStatic @BeforeAll fun app() { TestBackend.start(); uni.UNIEC68BC3.startApp() }
    }

    private fun page() = PageHost.text()
    private fun open(id: String) = PageHost.open("pages/mall/consumer/order-detail?id=$id")
    /**
     * single() throws unless exactly one row matches, so an unknown or duplicated id fails the
     * test instead of returning null.
     */
    private fun status(id: String) = TestBackend.query("SELECT order_status FROM ml_orders WHERE id = ?", id).single()["order_status"]
    /**
     * Checks each expected line against UniHost.log and prints the whole log on failure.
     */
    private fun logs(vararg lines: String) = lines.forEach { assertTrue(UniHost.log.contains(it), "$it in ${UniHost.log}") }

    @BeforeEach fun data() {
        // All three hosts are reset so that page stack, rows and logged calls from an earlier test
        // cannot satisfy this test's assertions.
        PageHost.reset(); TestBackend.reset(); UniHost.reset()
        val me = TestBackend.user("buyer@x.test")
        TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Fruit Shop")
        TestBackend.insert("ml_products", "id" to "p1", "name" to "Apple", "merchant_id" to "m1", "base_price" to 10)
        TestBackend.insert("ml_user_addresses", "id" to "a1", "user_id" to me, "receiver_name" to "张三", "receiver_phone" to "13800000000",
            "province" to "浙江省", "city" to "杭州市", "district" to "西湖区", "address_detail" to "文三路1号")
        // Index i seeds order o(i+1) with the listed status. o5 (i == 4) gets no address and o6 (i
        // == 5) gets no merchant. Only o1 carries a discount of 2, and 25 + 5 - 2 = 28. paid_at is
        // set for status above 1, and tracking_no SF123 for status above 2, so o3, o4 and o6 have
        // it.
        for ((i, st) in listOf(1, 2, 3, 4, 2, 4).withIndex()) TestBackend.insert("ml_orders", "id" to "o${i + 1}", "order_no" to "NO${i + 1}",
            "user_id" to me, "merchant_id" to (if (i == 5) null else "m1"), "address_id" to (if (i == 4) null else "a1"), "order_status" to st,
            "product_amount" to 25, "shipping_fee" to 5, "discount_amount" to (if (i == 0) 2 else 0), "total_amount" to 28,
            "created_at" to "2026-03-04T05:06:00Z", "paid_at" to (if (st > 1) "2026-03-04T06:00:00Z" else null),
            "tracking_no" to (if (st > 2) "SF123" else null), "carrier_name" to "顺丰速运")
        // Each order gets the same item: 12.5 × 2 = 25, matching product_amount. Its specification
        // values are expected on the page as "红 | L".
        for (i in 1..6) TestBackend.insert("ml_order_items", "order_id" to "o$i", "product_id" to "p1", "product_name" to "Apple",
            "specifications" to """{"颜色":"红","尺寸":"L"}""", "price" to 12.5, "quantity" to 2)
        // runBlocking waits for the sign-in promise, so the session exists before any page is
        // opened.
        UTSEventLoop.runBlocking { await(uni.UNIEC68BC3.supaInstance.signIn("buyer@x.test", "secret1")) }
    }

    @Test fun showsTheOrder() {
        open("o3")
        val t = page()
        // Timestamps are expected without zero padding: created_at T05:06:00Z appears as 2026-3-4
        // 5:6, and paid_at as 2026-3-4 6:0.
        for (s in listOf("待收货", "配送信息", "张三", "13800000000", "浙江省杭州市西湖区文三路1号", "顺丰速运", "SF123", "Fruit Shop", "Apple",
                "红 | L", "¥12.5", "×2", "NO3", "2026-3-4 5:6", "2026-3-4 6:0", "商品总额", "¥25", "+¥5", "实付金额", "¥28"))
            assertTrue(t.contains(s), "$s in\n$t")
        open("o5")
        // o5 has no address, yet the paid order must still render its status and the delivery
        // section heading.
        assertTrue(page().contains("待发货") && page().contains("配送信息"), page())
        // An id with no row gives a toast instead of a page of data.
        open("none"); logs("toast: 订单不存在")
    }

    @Test fun copiesTheOrderNumber() {
        open("o3"); PageHost.tap("NO3")
        assertEquals("NO3", UniHost.clipboard); logs("toast: 已复制")
    }

    @Test fun pendingCancelsOrPays() {
        // Paying navigates away with the order id and total_amount 28, so o1 is opened again
        // before the cancel steps.
        open("o1"); PageHost.tap("立即支付"); logs("navigateTo /pages/mall/consumer/payment?orderId=o1&amount=28")
        open("o1")
        // The first modal answer is false, so the status stays 1. The second is true, which sets
        // status 5 and relabels the page.
        UniHost.scriptedModalAnswers.add(false); PageHost.tap("取消订单")
        assertEquals(1, status("o1")); logs("modal: 提示 | 确定要取消订单吗？")
        UniHost.scriptedModalAnswers.add(true); PageHost.tap("取消订单")
        assertEquals(5, status("o1")); assertTrue(page().contains("已取消")); logs("toast: 订单已取消")
    }

    @Test fun paidRefundsAndReminds() {
        open("o2"); PageHost.tap("提醒发货"); logs("toast: 已通知商家尽快发货")
        assertEquals(1, TestBackend.query("SELECT * FROM ml_notifications WHERE user_id = 'm1'").size)
        // answerModal answers the refund dialog after it opened and supplies the reason text.
        // runUntilIdle lets the async writes finish before the refund row and status 6 are read.
        PageHost.tap("申请退款"); UniHost.answerModal(true, "不想要了"); PageHost.runUntilIdle()
        assertEquals("不想要了", TestBackend.query("SELECT refund_reason FROM ml_refunds WHERE order_id = 'o2'").single()["refund_reason"])
        assertEquals(6, status("o2")); assertTrue(page().contains("退款中")); logs("toast: 申请已提交")
    }

    @Test fun shippedConfirmsAndTracks() {
        open("o3"); PageHost.tap("查看物流"); logs("navigateTo /pages/mall/consumer/logistics?orderId=o3")
        // Confirming receipt moves o3 to status 4, shows a completion time and then navigates to
        // the review page.
        UniHost.scriptedModalAnswers.add(true); PageHost.tap("确认收货")
        assertEquals(4, status("o3")); assertTrue(page().contains("已完成") && page().contains("完成时间"), page())
        logs("toast: 已确认收货", "navigateTo /pages/mall/consumer/review?orderId=o3")
    }

    @Test fun completedBuysAgainReviewsAndContacts() {
        // The three taps are checked as separate log lines. The chat link carries the shop name
        // URL-encoded, with the space as %20.
        open("o4"); PageHost.tap("再次购买"); PageHost.tap("评价订单"); PageHost.tap("客服")
        logs("navigateTo /pages/mall/consumer/product-detail?id=p1", "navigateTo /pages/mall/consumer/review?orderId=o4",
            "navigateTo /pages/mall/consumer/chat?merchantId=m1&merchantName=Fruit%20Shop")
        // o6 has no merchant; choice 1 of the customer-service action sheet places a phone call.
        open("o6"); UniHost.scriptedActionSheetAnswers.add(1); PageHost.tap("客服"); logs("phoneCall: 400-000-0000")
        // With payment below order-detail on a fresh stack, going back from the order redirects to
        // the orders list instead of returning to payment.
        PageHost.reset(); PageHost.open("pages/mall/consumer/payment?orderId=o4"); open("o4"); PageHost.back()
        logs("redirectTo /pages/mall/consumer/orders")
    }
}
