/*
 * Exercises the consumer payment page for one pending order o1 with total 28. Before each test,
 * the hosts and database are reset, the order row is inserted and the buyer signs in. Wallet rows
 * are added per test through wallet(), which needs the user id that data() stores in me. Payment
 * outcomes are read back through order(), which returns status, method and a computed paid flag.
 * The keypad is driven by node index through key().
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.extapi.UniStorage
import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend

/** The payment page for a signed-in buyer's pending order o1 (¥28). */
class PaymentPageTest {
    companion object {
        @JvmStatic @BeforeAll fun app() { TestBackend.start(); uni.UNIEC68BC3.startApp() }
    }

    /**
     * Set in data() before any test body runs; wallet() reads it, so it must not be called from a
     * field initializer.
     */
    private var me = ""
    private fun page() = PageHost.text()
    private fun open() = PageHost.open("pages/mall/consumer/payment?orderId=o1&amount=28")
    /**
     * paid is computed in SQL from paid_at, so the whole row can be compared to a map holding a
     * boolean.
     */
    private fun order() = TestBackend.query("SELECT order_status, payment_method, paid_at IS NOT NULL AS paid FROM ml_orders WHERE id = 'o1'").single()
    private fun logs(line: String) = assertTrue(UniHost.log.contains(line), "$line in ${UniHost.log}")
    private fun wallet(balance: Int) = TestBackend.insert("ml_user_wallets", "user_id" to me, "balance" to balance)
    /** Keypad key [i]: 0..8 are 1-9, 9 is 0, 10 is ⌫. */
    private fun key(i: Int) = PageHost.tap(PageHost.current!!.nodes.filter { it.number > 0 && (it.props?.get("class") as String).contains("keyboard-key") }[i])

    @BeforeEach fun data() {
        PageHost.reset(); TestBackend.reset(); UniHost.reset()
        me = TestBackend.user("buyer@x.test")
        // No order_no is shown from this row on its own: showsBreakdownAndMethods expects "订单号:
        // ORDo1", while wechatPaysTheOrder seeds storage and expects NO1.
        TestBackend.insert("ml_orders", "id" to "o1", "order_no" to "NO1", "user_id" to me, "order_status" to 1, "total_amount" to 28)
        UTSEventLoop.runBlocking { await(uni.UNIEC68BC3.supaInstance.signIn("buyer@x.test", "secret1")) }
    }

    @Test fun showsBreakdownAndMethods() {
        open()
        // Amounts are expected with two decimals; the payable total 28 appears as ¥28.00.
        for (s in listOf("商品总价", "运费", "+¥2.80", "优惠减免", "-¥2.80", "应付金额", "¥28.00", "订单号: ORDo1", "微信支付", "支付宝", "余额支付", "银行卡支付"))
            assertTrue(page().contains(s), "$s in\n${page()}")
    }

    @Test fun wechatPaysTheOrder() {
        // The storage copy of the order lets the test check that paying also rewrites that entry,
        // with status 2 and payment_status 1.
        UniStorage.data["orders"] = """[{"id":"o1","order_no":"NO1","total_amount":"28","status":1}]"""
        open(); assertTrue(page().contains("订单号: NO1"))
        PageHost.tap("微信支付"); PageHost.tap(PageHost.findByClass("pay-btn")!!)
        assertEquals(mapOf("order_status" to 2, "payment_method" to "wechat", "paid" to true), order())
        assertTrue((UniStorage.data["orders"] as String).contains("\"status\":2,\"payment_status\":1"))
    }

    @Test fun balanceTooSmall() {
        // A balance of 10 is below the total of 28, so the page warns inline. Tapping pay only
        // gives a toast and leaves status 1.
        wallet(10); open(); PageHost.tap("余额支付")
        assertTrue(page().contains("¥10.00") && page().contains("余额不足，请选择其他支付方式"), page())
        PageHost.tap(PageHost.findByClass("pay-btn")!!); logs("toast: 余额不足")
        assertEquals(1, order()["order_status"])
    }

    @Test fun balancePaysOnTheSixthDigit() {
        wallet(100); open(); PageHost.tap("余额支付")
        // Keys 0..4 enter the digits 1 to 5. Key 10 deletes one, leaving 4 dots, and key 4 adds a
        // fifth digit without paying. Only key 5, the sixth digit, completes the balance payment.
        for (i in 0..4) key(i)
        key(10); assertEquals(4, Regex("●").findAll(page()).count())
        key(4); assertEquals(1, order()["order_status"])
        key(5); assertEquals(mapOf("order_status" to 2, "payment_method" to "balance", "paid" to true), order())
    }

    @Test fun signedOutUserIsAskedToSignIn() {
        // With no session, six zeros (key 9) on the bank-card keypad end in a sign-in toast and no
        // status change.
        UTSEventLoop.runBlocking { await(uni.UNIEC68BC3.supaInstance.signOut()) }
        open(); PageHost.tap("银行卡支付")
        for (i in 0..5) key(9)
        logs("toast: 用户信息异常，请重新登录"); assertEquals(1, order()["order_status"])
    }

    @Test fun backAsksAndForgotPasswordNavigates() {
        // Opening payment from order-detail puts a page under it. The first modal answer false
        // keeps the payment page. The second answer, true, toasts and returns to order-detail.
        PageHost.open("pages/mall/consumer/order-detail?id=o1"); PageHost.tap("立即支付")
        UniHost.scriptedModalAnswers.addAll(listOf(false, true))
        PageHost.back(); assertTrue(PageHost.current!!.route.contains("payment"))
        PageHost.back(); logs("toast: 已取消支付，订单已保存至待支付")
        assertTrue(PageHost.current!!.route.contains("order-detail")); logs("modal: 取消支付 | 确定要取消支付吗？取消后订单将保存到待支付订单中")
        // The forgot-password link only shows once the bank-card method is chosen and the keypad
        // is open.
        open(); PageHost.tap("银行卡支付"); PageHost.tap("忘记密码？"); logs("navigateTo /pages/user/forgot-password")
    }
}
