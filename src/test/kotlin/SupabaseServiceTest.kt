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
}
