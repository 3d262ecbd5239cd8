/*
 * Tests the consumer profile page for one buyer. The page shows account figures, orders filtered
 * by status tab, period statistics, and per-order actions that navigate or write rows. Before each
 * test the hosts and backend are reset and any session is signed out. Then six orders are seeded
 * at different ages with one item each, along with a wallet, points and three coupons, and the
 * buyer signs in. The map o records each order_no's generated id, so expected navigation URLs can
 * be built. Dialog choices are queued in scriptedActionSheetAnswers before the tap that opens the
 * sheet.
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS

/** The profile page on a signed-in buyer with orders in several states (created 1, 3, 20, 200, 400 and 500 days ago). */
class ProfilePageTest {
    companion object {
        @JvmStatic @BeforeAll fun app() { TestBackend.start(); uni.UNIEC68BC3.startApp() }
    }

    /**
     * Filled in data() from order_no to the id TestBackend generated. It is overwritten each test,
     * since the ids change after a reset.
     */
    private val o = HashMap<String, String>()

    /**
     * singleOrNull returns null for a deleted order, which orderActionsDoTheirWork relies on for
     * NO1.
     */
    private fun status(no: String) = TestBackend.query("SELECT order_status FROM ml_orders WHERE order_no = ?", no).singleOrNull()?.get("order_status")
    private fun page() = PageHost.text()
    private fun open() = PageHost.open("pages/mall/consumer/profile")
    private fun signOut() = UTSEventLoop.runBlocking { await(uni.UNIEC68BC3.supaInstance.signOut()) }

    @BeforeEach fun data() {
        // Signing out here keeps a session from the previous test from surviving the reset.
        PageHost.reset(); TestBackend.reset(); UniHost.reset(); signOut()
        val me = TestBackend.user("buyer@x.test")
        TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Fruit Shop")
        val p = TestBackend.insert("ml_products", "name" to "Apple", "merchant_id" to "m1", "base_price" to 10)
        // Each pair is (status, total) zipped with an age in days: NO1 1/10 at 1 day, NO2 2/20 at
        // 3, NO3 3/40 at 20, NO4 4/80 at 200, NO5 5/160 at 400, NO6 7/1 at 500.
        listOf(1 to 10, 2 to 20, 3 to 40, 4 to 80, 5 to 160, 7 to 1).zip(listOf(1L, 3, 20, 200, 400, 500)).forEachIndexed { i, (st, days) ->
            val id = TestBackend.insert("ml_orders", "order_no" to "NO${i + 1}", "user_id" to me, "merchant_id" to "m1", "order_status" to st.first,
                "total_amount" to st.second, "created_at" to Instant.now().minus(days, DAYS).toString())
            TestBackend.insert("ml_order_items", "order_id" to id, "product_id" to p, "product_name" to "Apple", "quantity" to 2, "price" to 5)
            o["NO${i + 1}"] = id
        }
        TestBackend.insert("ml_user_wallets", "user_id" to me, "balance" to 88.5)
        TestBackend.insert("ml_user_points", "user_id" to me, "points" to 120)
        // All three coupons have status 1. Two expire in 5 days and one expired a day ago, so the
        // page is expected to count 2.
        for (d in listOf(5L, 5, -1)) TestBackend.insert("ml_user_coupons", "user_id" to me, "status" to 1, "expire_at" to Instant.now().plus(d, DAYS).toString())
        UTSEventLoop.runBlocking { await(uni.UNIEC68BC3.supaInstance.signIn("buyer@x.test", "secret1")) }
    }

    @Test fun showsProfileOrdersAndFigures() {
        open()
        val t = page()
        // The default figures cover the orders created 1, 3 and 20 days ago: 3 orders and 10 + 20
        // + 40 = 70.
        for (s in listOf("buyer", "¥88.5", "\"120\"", "\"2\"", "全部", "待付款", "待发货", "待收货", "已完成", "Fruit Shop", "Apple", "x2", "订单数 3", "消费 ¥70.00"))
            assertTrue(t.contains(s), s + " in\n" + t)
        for (n in 1..6) assertTrue(t.contains("NO$n"))
    }

    @Test fun tabsFilterAndPeriodsChangeFigures() {
        open()
        for ((tab, no) in listOf("待付款" to 1, "待发货" to 2, "待收货" to 3, "已完成" to 4)) {
            PageHost.tap(tab)
            // Each status tab lists exactly one order, NO1 to NO4 for statuses 1 to 4; the regex
            // collects every order number on the page.
            assertEquals(listOf("NO$no"), Regex("NO\\d").findAll(page()).map { it.value }.toList(), tab)
        }
        PageHost.tap("全部")
        // Seven days keeps NO1 and NO2 (10 + 20 = 30). One year adds NO3 and NO4 (150) and
        // excludes the 400- and 500-day orders.
        PageHost.tap("近7天"); assertTrue(page().contains("订单数 2") && page().contains("消费 ¥30.00"))
        PageHost.tap("近一年"); assertTrue(page().contains("订单数 4") && page().contains("消费 ¥150.00"))
    }

    @Test fun orderActionsDoTheirWork() {
        open()
        // The log is cleared before each tap, so the assertion only sees what this tap produced.
        fun tapped(button: String, line: String) { UniHost.log.clear(); PageHost.tap(button); assertTrue(UniHost.log.contains(line), "$line in ${UniHost.log}") }
        // Taps that navigate leave the profile page, so the stack is reset and the page reopened
        // before the next tap.
        tapped("立即支付", "navigateTo /pages/mall/consumer/payment?orderId=${o["NO1"]}&amount=10"); PageHost.reset(); open()
        tapped("NO2", "navigateTo /pages/mall/consumer/order-detail?id=${o["NO2"]}"); PageHost.reset(); open()
        tapped("提醒发货", "toast: 已通知商家尽快发货")
        assertEquals(1, TestBackend.query("SELECT * FROM ml_notifications WHERE user_id = 'm1'").size)
        tapped("查看物流", "navigateTo /pages/mall/consumer/logistics?orderId=${o["NO3"]}")
        tapped("评价", "navigateTo /pages/mall/consumer/review?orderId=${o["NO4"]}")
        // Refund progress is offered on NO6, the order seeded with status 7.
        tapped("退款进度", "navigateTo /pages/mall/consumer/refund?orderId=${o["NO6"]}")
        tapped("再次购买", "toast: 已加入购物车")
        // Buying again puts the item's quantity 2 into the cart as a single row.
        assertEquals(2, TestBackend.query("SELECT quantity FROM ml_shopping_cart").single()["quantity"])
        // The menu, one tab at a time: each choice changes the order and the reloaded tab no longer lists it.
        for ((tab, no, want) in listOf(Triple("待付款", "NO1", 5), Triple("待发货", "NO2", 6), Triple("待收货", "NO3", 4))) {
            // Choice 0 of the "更多" sheet takes a different action per tab: NO1 becomes 5, NO2
            // becomes 6 and gets a refund row, NO3 becomes 4. After each, the reloaded tab no
            // longer shows the order.
            PageHost.tap(tab); UniHost.scriptedActionSheetAnswers.add(0); PageHost.tap("更多")
            assertEquals(want, status(no)); assertFalse(page().contains(no), tab)
        }
        assertEquals(1, TestBackend.query("SELECT * FROM ml_refunds WHERE order_id = ?", o["NO2"]).size)
        // On the "全部" tab, choice 0 removes NO1's row entirely, so status returns null.
        PageHost.tap("全部"); UniHost.scriptedActionSheetAnswers.add(0); PageHost.tap("更多")
        assertEquals(null, status("NO1")); assertFalse(page().contains("NO1"))
    }

    @Test fun signedOutShowsNoOrders() {
        // Signing out again after data() signed in leaves the page to render its signed-out and
        // empty states.
        signOut()
        open()
        assertTrue(page().contains("未登录") && page().contains("暂无订单"), page())
    }
}
