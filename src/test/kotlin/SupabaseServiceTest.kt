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
