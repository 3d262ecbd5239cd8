/*
 * Drives the shop-detail page through PageHost. setUp empties the host and backend state, starts
 * the app, signs in a buyer and seeds shop m1 with eight products, one SKU on p2 and two coupon
 * templates. Each test opens the page with a query string, then reads the rendered text or taps
 * labels and nodes. It then checks the UniHost log of toasts and navigations and the rows stored
 * in the database.
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.startApp
import uni.UNIEC68BC3.supaInstance

/** The shop page of merchant m1 (8 products, p2 with a SKU, two coupons), signed in as a buyer. */
class ShopDetailPageTest {
    private lateinit var userId: String
    private lateinit var shopId: String

    @BeforeEach
    fun setUp() {
        PageHost.reset()
        UniHost.reset()
        TestBackend.reset()
        UTSEventLoop.runBlocking { startApp() }
        userId = TestBackend.user("buyer@example.com")
        UTSEventLoop.runBlocking { await(supaInstance.signIn("buyer@example.com", "secret1")) }
        shopId = TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Tea House", "shop_logo" to "/logo.png",
            "shop_banner" to "/banner.png", "description" to "Fine teas", "rating_avg" to 4.6, "total_sales" to 321)
        // created_at counts down from p1 to p8, so a newest-first list starts at Tea 1; base_price
        // 10 + i gives Tea 1 the ¥11 looked for in the text.
        for (i in 1..8) TestBackend.insert("ml_products", "id" to "p$i", "name" to "Tea $i", "merchant_id" to "m1", "base_price" to 10 + i,
            "image_urls" to "[\"/p$i.png\"]", "created_at" to "2025-01-0${9 - i}T00:00:00Z")
        TestBackend.insert("ml_product_skus", "product_id" to "p2", "specifications" to "{\"size\":\"L\"}", "price" to 13)
        // Two templates for m1, one with amount 10 and min_spend 100 and one with amount 5 and
        // min_spend 0, both currently valid.
        for ((amount, min) in listOf(10 to 100, 5 to 0)) TestBackend.insert("ml_coupon_templates", "merchant_id" to "m1", "amount" to amount,
            "min_spend" to min, "valid_from" to "2020-01-01T00:00:00Z", "valid_to" to "2099-01-01T00:00:00Z")
    }

    private fun open(query: String) = PageHost.open("pages/mall/consumer/shop-detail?$query")
    /**
     * Product names are taken from the rendered text, where each follows product-name in quotes;
     * only Tea followed by one digit matches.
     */
    private fun names() = Regex("product-name \"(Tea \\d)\"").findAll(PageHost.text()).map { it.groupValues[1] }.toList()
    /**
     * The i-th node whose class is product-add-btn, in render order; the !! fails if no page is
     * open.
     */
    private fun addButton(i: Int) = PageHost.current!!.nodes.filter { it.props?.get("class") == "product-add-btn" }[i]
    /**
     * Runs a count query whose single ? is the buyer and converts the Long count to Int.
     */
    private fun count(sql: String) = (TestBackend.query(sql, userId).single()["n"] as Long).toInt()

    @Test
    fun showsShopCouponsAndFirstSixProducts() {
        open("merchantId=m1")
        val text = PageHost.text()
        for (s in listOf("src=/banner.png", "src=/logo.png", "Tea House", "⭐ 4.6", "销量 321", "+ 关注", "Fine teas", "\"10\"", "满100", "无门槛", "¥11"))
            assertTrue(text.contains(s), s)
        // Only the first six products load at first.
        assertEquals((1..6).map { "Tea $it" }, names())
        // Opened with no id or merchantId, the page shows an error toast instead.
        open("")
        assertTrue(UniHost.log.contains("toast: 参数错误"))
    }

    @Test
    fun scrollingPagesOnAndRefreshReloads() {
        open("id=$shopId")
        // The first more() adds Tea 7 and 8; the second finds nothing further and leaves eight
        // names.
        PageHost.more()
        assertEquals((1..8).map { "Tea $it" }, names())
        PageHost.more()
        assertEquals(8, names().size)
        TestBackend.query("UPDATE ml_shops SET shop_name = 'Tea Palace'")
        // Refresh reloads the shop's new name and goes back to the first six products.
        PageHost.refresh()
        assertEquals((1..6).map { "Tea $it" }, names())
        assertTrue(PageHost.text().contains("Tea Palace"))
    }

    @Test
    fun followThenUnfollow() {
        open("merchantId=m1")
        PageHost.tap("+ 关注")
        assertTrue(PageHost.text().contains("已关注"))
        // The follow row is keyed by the shop row's id, not by merchant m1.
        assertEquals(1, count("SELECT count(*) AS n FROM ml_shop_follows WHERE user_id = ? AND shop_id = '$shopId'"))
        // Reopening the page shows the stored follow, and tapping that label removes the row
        // again.
        open("merchantId=m1")
        PageHost.tap("已关注")
        assertTrue(PageHost.text().contains("+ 关注"))
        assertEquals(0, count("SELECT count(*) AS n FROM ml_shop_follows WHERE user_id = ?"))
    }

    @Test
    fun couponIsClaimedOnce() {
        open("merchantId=m1")
        PageHost.tap("满100")
        // The second tap on the same coupon gives the failure toast and leaves one user coupon row
        // for m1.
        PageHost.tap("满100")
        assertEquals(listOf("toast: 领取成功", "toast: 领取失败"), UniHost.log.filter { it.startsWith("toast: 领取") })
        assertEquals(1, count("SELECT count(*) AS n FROM ml_user_coupons WHERE user_id = ? AND merchant_id = 'm1'"))
    }

    @Test
    fun addToCartProductPagesAndChat() {
        open("merchantId=m1")
        PageHost.tap(addButton(0))
        assertTrue(UniHost.log.contains("toast: 已添加到购物车"))
        assertEquals(1, count("SELECT count(*) AS n FROM ml_shopping_cart WHERE user_id = ? AND product_id = 'p1' AND merchant_id = 'm1'"))
        // p2 has a SKU, so its add button opens product-detail with id instead of adding to the
        // cart.
        PageHost.tap(addButton(1))
        // Tapping a product name opens product-detail with productId rather than id.
        PageHost.tap("Tea 3")
        PageHost.tap("客服")
        // After sign-out the chat button leads to the login page instead of the chat.
        UTSEventLoop.runBlocking { await(supaInstance.signOut()) }
        PageHost.tap("客服")
        assertEquals(listOf("navigateTo /pages/mall/consumer/product-detail?id=p2", "navigateTo /pages/mall/consumer/product-detail?productId=p3",
            "navigateTo /pages/mall/consumer/chat?merchantId=m1&merchantName=Tea%20House", "navigateTo /pages/user/login"),
            UniHost.log.filter { it.startsWith("navigateTo /") })
        // None of these steps showed the failure toast.
        assertFalse(UniHost.log.contains("toast: 操作失败"))
    }
}
