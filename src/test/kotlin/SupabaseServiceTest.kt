import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.ShopCouponItem
import uni.UNIEC68BC3.supaInstance
import uni.UNIEC68BC3.supabaseService

/** The service layer against the backend replacement, signed in as a fresh user. */
class SupabaseServiceTest {
    private lateinit var userId: String

    @BeforeEach
    fun signIn() {
        TestBackend.reset()
        userId = TestBackend.user("buyer@example.com")
        UTSEventLoop.runBlocking { await(supaInstance.signIn("buyer@example.com", "secret1")) }
    }

    private fun <T> run(block: suspend () -> T): T = UTSEventLoop.runBlocking(block)

    private fun shopWithProduct(): Pair<String, String> {
        val shopId = TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Tea House")
        val productId = TestBackend.insert("ml_products", "name" to "Green tea", "merchant_id" to "m1", "base_price" to 12, "market_price" to 15)
        return shopId to productId
    }

    @Test
    fun cartAddListAndRemoveByQuantity() {
        val (_, productId) = shopWithProduct()
        assertTrue(run { await(supabaseService.addToCart(productId, 1, "", "m1")) })
        assertTrue(run { await(supabaseService.addToCart(productId, 2, "", "m1")) })
        val items = run { await(supabaseService.getCartItems()) }
        assertEquals(1, items.length.toInt())
        assertEquals("Green tea", items[0].product_name)
        assertEquals("Tea House", items[0].shop_name)
        assertEquals(3, items[0].quantity.toInt())
        // a quantity below 1 deletes the row
        assertTrue(run { await(supabaseService.updateCartItemQuantity(items[0].id, 0)) })
        assertTrue(TestBackend.query("SELECT id FROM ml_shopping_cart").isEmpty())
    }

    @Test
    fun shopProductsCarryTheFieldsTheCartReads() {
        val (shopId, productId) = shopWithProduct()
        val page = run { await(supabaseService.getProductsByShopId(shopId)) }
        assertEquals(1, page.data.length.toInt())
        val p = page.data[0]
        assertEquals(productId, p.id)
        assertEquals("m1", p.merchant_id)
        assertEquals("Tea House", p.shop_name)
        assertEquals(12, p.base_price!!.toInt())
        assertEquals(15, p.marketPrice.toInt())
    }

    @Test
    fun couponIsClaimedOnce() {
        shopWithProduct()
        val tid = TestBackend.insert("ml_coupon_templates", "merchant_id" to "m1", "title" to "Five off", "amount" to 5,
            "valid_from" to "2020-01-01T00:00:00Z", "valid_to" to "2099-06-30T00:00:00Z", "valid_days" to 7)
        val before = run { await(supabaseService.fetchShopCoupons("m1")) }
        assertEquals(1, before.length.toInt())
        val coupon = before[0] as ShopCouponItem
        assertEquals(tid, coupon.id)
        assertEquals("2099-06-30", coupon.expire)
        assertFalse(coupon.isClaimed!!)
        assertTrue(run { await(supabaseService.claimCoupon(tid, userId)) })
        assertFalse(run { await(supabaseService.claimCoupon(tid, userId)) })
        val rows = TestBackend.query("SELECT merchant_id FROM ml_user_coupons WHERE user_id = ? AND template_id = ?", userId, tid)
        assertEquals(listOf("m1"), rows.map { it["merchant_id"] })
        assertTrue((run { await(supabaseService.fetchShopCoupons("m1")) }[0] as ShopCouponItem).isClaimed!!)
    }

    @Test
    fun deliveryInfoOnlyWithATrackingNumber() {
        shopWithProduct()
        val shipped = TestBackend.insert("ml_orders", "user_id" to userId, "merchant_id" to "m1", "tracking_no" to "SF123", "carrier_name" to "SF Express")
        val open = TestBackend.insert("ml_orders", "user_id" to userId, "merchant_id" to "m1")
        val info = run { await(supabaseService.queryDeliveryInfo(shipped)) }!!
        assertEquals("SF123", info.getString("tracking_no"))
        assertEquals("SF Express", info.getString("carrier_name"))
        assertNull(run { await(supabaseService.queryDeliveryInfo(open)) })
    }
}
