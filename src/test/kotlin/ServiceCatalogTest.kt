/*
 * Calls supabaseService (imported as s) directly against TestBackend, and checks both the values
 * it returns and the rows it leaves behind, read with raw SQL. Before each test the backend and
 * UniHost are reset, and a fresh buyer is created and signed in. A catalog is then seeded: one
 * shop of merchant m1, a parent category with one child, three products (one of them with status
 * 0), and a SKU for the tea. Every async call goes through run, which blocks on the UTS event loop
 * until the promise settles. This lets each test read as straight-line code.
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import io.dcloud.uts.utsArrayOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.AddAddressParams
import uni.UNIEC68BC3.UpdateAddressParams
import uni.UNIEC68BC3.supaInstance
import uni.UNIEC68BC3.supabaseService as s

/** Catalog, shops, cart, addresses, favorites and footprints through supabaseService, signed in as a fresh user. */
class ServiceCatalogTest {
    /**
     * Ids returned by TestBackend.insert in signInWithCatalog. They are regenerated each test and
     * used both as call arguments and in expected values.
     */
    private lateinit var userId: String
    private lateinit var shopId: String
    private lateinit var food: String
    private lateinit var fruit: String
    private lateinit var tea: String
    private lateinit var coffee: String
    private lateinit var sku: String

    @BeforeEach
    fun signInWithCatalog() {
        TestBackend.reset()
        UniHost.reset()
        userId = TestBackend.user("buyer@example.com")
        // run is the blocking helper defined below. Sign-in happens before the catalog rows are
        // inserted.
        run { await(supaInstance.signIn("buyer@example.com", "secret1")) }
        shopId = TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Tea House")
        food = TestBackend.insert("ml_categories", "name" to "食品", "sort_order" to 1)
        fruit = TestBackend.insert("ml_categories", "name" to "水果", "parent_id" to food)
        tea = TestBackend.insert("ml_products", "name" to "Green tea", "merchant_id" to "m1", "category_id" to fruit, "base_price" to 12,
            "market_price" to 15, "sale_count" to 50, "is_featured" to true, "is_new" to true)
        coffee = TestBackend.insert("ml_products", "name" to "Black coffee", "merchant_id" to "m1", "base_price" to 30, "sale_count" to 10)
        // Hidden tea (status 0) is absent from every listing below, except
        // getProductsByMerchantId, which counts 3.
        TestBackend.insert("ml_products", "name" to "Hidden tea", "merchant_id" to "m1", "base_price" to 5, "status" to 0)
        // The SKU's price of 10 differs from the tea's base_price of 12. The cart test uses this
        // to show which price a cart item reports.
        sku = TestBackend.insert("ml_product_skus", "product_id" to tea, "specifications" to "{\"颜色\":\"红\"}", "price" to 10)
    }

    /**
     * Blocks the calling test thread until the suspend block, usually an await on a service
     * promise, completes on the UTS event loop.
     */
    private fun <T> run(block: suspend () -> T): T = UTSEventLoop.runBlocking(block)
    /**
     * The count(*) value comes back as a Long and is narrowed so it can be compared with Int
     * literals.
     */
    private fun count(table: String) = (TestBackend.query("SELECT count(*) AS n FROM $table").single()["n"] as Long).toInt()

    @Test
    fun productListsSearchAndDetail() {
        // The search ignores case: "TEA" finds Green tea, while Hidden tea stays out.
        assertEquals(listOf("Green tea"), run { await(s.searchProducts("TEA")) }.data.map { it.name })
        // Hot products come ordered by sale_count, 50 before 10.
        assertEquals(listOf("Green tea", "Black coffee"), run { await(s.getHotProducts()) }.map { it.name })
        // The expected order is descending price: 30 before 12.
        assertEquals(listOf("Black coffee", "Green tea"), run { await(s.getProductsByPrice(10, false)) }.map { it.name })
        assertEquals(listOf("Green tea", "Black coffee"), run { await(s.getProductsByNewest()) }.map { it.name })
        assertEquals(listOf("Green tea"), run { await(s.getRecommendedProducts()) }.map { it.name })
        // Only the tea has a market_price (15 above its base 12), and only it is returned as
        // discounted.
        assertEquals(listOf("Green tea"), run { await(s.getDiscountProducts()) }.map { it.name })
        assertEquals(listOf(tea), run { await(s.getProductsByCategory(fruit)) }.data.map { it.id })
        assertEquals(3, run { await(s.getProductsByMerchantId("m1")) }.data.length.toInt())
        // the fields the cart reads
        val p = run { await(s.getProductsByShopId(shopId)) }.data.first { it.id == tea }
        // The shop listing joins the shop, giving shop_name Tea House. It also exposes
        // market_price as marketPrice.
        assertEquals(listOf("m1", "Tea House", 12, 15), listOf(p.merchant_id, p.shop_name, p.base_price!!.toInt(), p.marketPrice.toInt()))
        assertEquals("Green tea", run { await(s.getProductById(tea)) }!!.name)
        assertEquals("{\"颜色\":\"红\"}", run { await(s.getProductSkus(tea)) }[0].specifications)
    }

    @Test
    fun searchesAndViewsFeedHistoryAndRecommendations() {
        // "Coffee " with a trailing space and "coffee" are recorded, then the tea is browsed. Hot
        // keywords merge them into one lowercase entry. The user's history keeps both, trimmed,
        // with the newer one first.
        run { await(s.recordSearch("Coffee ", 1)); await(s.recordSearch("coffee", 1)); await(s.recordBrowse(tea, 5)) }
        assertEquals(listOf("coffee"), run { await(s.getHotKeywords()) }.toList())
        assertEquals(listOf("coffee", "Coffee"), run { await(s.getUserSearchHistory()) }.toList())
        // Browsing the tea records its category, fruit.
        assertEquals(listOf(fruit), run { await(s.getUserBrowseCategories()) }.toList())
        // Each search row is stored under the signed-in user's id.
        assertEquals(listOf(userId), TestBackend.query("SELECT DISTINCT user_id FROM ml_search_history").map { it["user_id"] })
        // the searched product first, then the browsed category's; the hot products add no repeats
        assertEquals(listOf(coffee, tea), run { await(s.getSmartRecommendations(3)) }.map { it.id })
    }

    @Test
    fun categoriesAndBrands() {
        TestBackend.insert("ml_brands", "name" to "Acme")
        TestBackend.insert("ml_brands", "name" to "Old", "is_active" to false)
        // Both inserted categories are listed, but only the one without a parent counts as a
        // parent.
        assertEquals(2, run { await(s.getCategories()) }.length.toInt())
        val parents = run { await(s.getParentCategories()) }
        assertEquals(listOf("食品"), parents.map { it.name })
        // No icon was inserted for 食品, yet 🍎 is expected from the service.
        assertEquals("🍎", parents[0].icon)
        val children = run { await(s.getSubCategories(food)) }
        assertEquals(listOf(fruit), children.map { it.id })
        // A child of a top-level category reports level 2.
        assertEquals(2, children[0].level.toInt())
        assertEquals(food, run { await(s.getCategoryById(fruit)) }!!.parentId)
        // The brand with is_active false is left out.
        assertEquals(listOf("Acme"), run { await(s.getBrands()) }.map { it.name })
    }

    @Test
    fun shopsAndFollows() {
        assertEquals("Tea House", run { await(s.getShopByMerchantId("m1")) }!!.shop_name)
        // The same lookup also accepts the shop's own id and resolves it to merchant m1.
        assertEquals("m1", run { await(s.getShopByMerchantId(shopId)) }!!.merchant_id)
        assertEquals(1, run { await(s.searchShops("tea")) }.total.toInt())
        assertFalse(run { await(s.isShopFollowed(shopId, userId)) })
        assertTrue(run { await(s.followShop(shopId, userId)) })
        // Following writes exactly one row pairing user and shop.
        assertEquals(listOf(mapOf("user_id" to userId, "shop_id" to shopId)), TestBackend.query("SELECT user_id, shop_id FROM ml_shop_follows"))
        assertTrue(run { await(s.isShopFollowed(shopId, userId)) })
        assertEquals(1, run { await(s.getFollowedShops(userId)) }.length.toInt())
        assertTrue(run { await(s.unfollowShop(shopId, userId)) })
        assertFalse(run { await(s.isShopFollowed(shopId, userId)) })
        assertEquals(0, count("ml_shop_follows"))
    }

    @Test
    fun cartAddListSelectAndRemove() {
        // Adding the same product and SKU twice merges into one row: tea 1 + 2 = 3, coffee 1 + 1 =
        // 2.
        assertTrue(run { await(s.addToCart(tea, 1, sku, "m1")) })
        assertTrue(run { await(s.addToCart(tea, 2, sku, "m1")) })
        assertTrue(run { await(s.addToCart(coffee, 1, "", "m1")) })
        assertTrue(run { await(s.addToCart(coffee, 1, "", "m1")) })
        val items = run { await(s.getCartItems()) }
        assertEquals(listOf("Black coffee", "Green tea"), items.map { it.product_name })
        val teaItem = items[1]
        // The tea item reports the SKU price 10, not base_price 12. Its product_specs is the value
        // "红" taken from the SKU's JSON.
        assertEquals(listOf(3, 10, "红", "Tea House"), listOf(teaItem.quantity.toInt(), teaItem.product_price.toInt(), teaItem.product_specs, teaItem.shop_name))
        assertEquals(2, items[0].quantity.toInt())
        assertTrue(run { await(s.updateCartItemSelection(teaItem.id, false)) })
        assertTrue(run { await(s.batchUpdateCartItemSelection(utsArrayOf(items[0].id), false)) })
        // After both items are deselected, the only selected value left in the table is false.
        assertEquals(listOf(false), TestBackend.query("SELECT DISTINCT selected FROM ml_shopping_cart").map { it["selected"] })
        // a quantity below 1 deletes the row
        assertTrue(run { await(s.updateCartItemQuantity(items[0].id, 0)) })
        assertTrue(run { await(s.deleteCartItem(teaItem.id)) })
        assertEquals(0, count("ml_shopping_cart"))
        run { await(s.addToCart(tea, 1, sku, "m1")); await(s.addToCart(coffee, 1, "", "m1")) }
        // The batch delete gets only the first listed item's id, so one of the two rows remains.
        assertTrue(run { await(s.batchDeleteCartItems(utsArrayOf(await(s.getCartItems())[0].id))) })
        assertEquals(1, count("ml_shopping_cart"))
        assertTrue(run { await(s.clearCart()) })
        assertEquals(0, count("ml_shopping_cart"))
    }

    @Test
    fun addressesWithOneDefault() {
        // Both addresses ask to be default. Adding Bob's clears Ann's flag, and the default is
        // listed first. recipient_name, phone and detail_address map to receiver_name,
        // receiver_phone and address_detail in the table.
        assertTrue(run { await(s.addAddress(AddAddressParams("Ann", "111", "P", "C", "D", "Street 1", is_default = true))) })
        assertTrue(run { await(s.addAddress(AddAddressParams("Bob", "222", "P", "C", "D", "Street 2", is_default = true))) })
        val list = run { await(s.getAddresses()) }
        assertEquals(listOf("Bob" to true, "Ann" to false), list.map { it.recipient_name to it.is_default })
        assertEquals("Street 2", list[0].detail_address)
        assertEquals(listOf("Bob", "Ann"), run { await(s.getAddressList()) }.map { it.recipient_name })
        val ann = list[1].id
        assertEquals("111", run { await(s.getAddressById(ann)) }!!.phone)
        assertTrue(run { await(s.updateAddress(ann, UpdateAddressParams(phone = "333"))) })
        // Ann is made default again after Bob's address is deleted, leaving one row with the
        // updated phone.
        assertTrue(run { await(s.setDefaultAddress(ann)) })
        assertTrue(run { await(s.deleteAddress(list[0].id)) })
        assertEquals(listOf(mapOf("receiver_name" to "Ann", "receiver_phone" to "333", "is_default" to true)),
            TestBackend.query("SELECT receiver_name, receiver_phone, is_default FROM ml_user_addresses"))
    }

    @Test
    fun favoritesAndFootprints() {
        // toggleFavorite returns the new state: true after adding, false after removing, which
        // also deletes the row.
        assertTrue(run { await(s.toggleFavorite(tea)) })
        assertTrue(run { await(s.checkFavorite(tea)) })
        assertEquals(1, run { await(s.getFavorites()) }.length.toInt())
        assertFalse(run { await(s.toggleFavorite(tea)) })
        assertEquals(0, count("ml_user_favorites"))
        // Visiting tea twice keeps one footprint row per product, so three visits leave 2 rows.
        run { await(s.addFootprint(tea)); await(s.addFootprint(coffee)); await(s.addFootprint(tea)) }
        assertEquals(2, count("ml_user_footprints"))
        // viewing a product again moves it to the top
        assertEquals(listOf(tea, coffee), run { await(s.getFootprints()) }.map { (it as io.dcloud.uts.UTSJSONObject).getString("id") })
        // Footprints are removed by product id, singly or in a batch, and clearFootprints removes
        // the rest.
        assertTrue(run { await(s.deleteFootprint(tea)) })
        assertTrue(run { await(s.deleteFootprints(utsArrayOf(coffee))) })
        assertEquals(0, count("ml_user_footprints"))
        run { await(s.addFootprint(tea)) }
        assertTrue(run { await(s.clearFootprints()) })
        assertEquals(0, count("ml_user_footprints"))
    }

    @Test
    fun emptyResultsAndOtherUsersRows() {
        // With no rows, the lists come back empty and an unknown product id gives null.
        assertEquals(0, run { await(s.getCartItems()) }.length.toInt())
        assertEquals(0, run { await(s.getAddresses()) }.length.toInt())
        assertEquals(0, run { await(s.getFavorites()) }.length.toInt())
        assertNull(run { await(s.getProductById("nope")) })
        val other = TestBackend.user("other@example.com")
        val cartRow = TestBackend.insert("ml_shopping_cart", "user_id" to other, "product_id" to tea, "quantity" to 2)
        val addr = TestBackend.insert("ml_user_addresses", "user_id" to other, "receiver_name" to "Zed", "is_default" to true)
        // Another user's address is not returned by id.
        assertNull(run { await(s.getAddressById(addr)) })
        // Updating or deleting another user's cart row leaves it untouched, at quantity 2.
        run { await(s.updateCartItemQuantity(cartRow, 9)); await(s.deleteCartItem(cartRow)) }
        run { await(s.addAddress(AddAddressParams("Ann", "1", "P", "C", "D", "S", is_default = true))) }
        assertEquals(listOf(2), TestBackend.query("SELECT quantity FROM ml_shopping_cart").map { it["quantity"] })
        // Adding a default address for this user does not clear the other user's default, so two
        // default rows exist.
        assertEquals(2, TestBackend.query("SELECT id FROM ml_user_addresses WHERE is_default").size)
    }

    @Test
    fun notSignedInReadsNothingAndWritesNothing() {
        // Both the session and the stored user_id are removed. The reads then return empty lists
        // and the writes return false.
        run { await(supaInstance.signOut()) }
        removeStorageSync("user_id")
        assertEquals(0, run { await(s.getCartItems()) }.length.toInt())
        assertFalse(run { await(s.addToCart(tea, 1, "", "m1")) })
        assertEquals(0, run { await(s.getAddresses()) }.length.toInt())
        assertFalse(run { await(s.addAddress(AddAddressParams("Ann", "1", "P", "C", "D", "S"))) })
        assertFalse(run { await(s.toggleFavorite(tea)) })
        assertFalse(run { await(s.addFootprint(tea)) })
        // recordBrowse gives nothing to assert, so the summed table counts show that no call wrote
        // a row.
        run { await(s.recordBrowse(tea, 1)) }
        assertEquals(0, count("ml_shopping_cart") + count("ml_user_addresses") + count("ml_user_favorites") + count("ml_user_footprints") + count("ml_browse_history"))
    }

    @Test
    fun aWriteTheBackendRefusesReportsFailure() {
        // Without a token row the backend refuses the write. addToCart reports false and no cart
        // row exists.
        TestBackend.query("DELETE FROM auth.tokens")
        assertFalse(run { await(s.addToCart(tea, 1, "", "m1")) })
        assertEquals(0, count("ml_shopping_cart"))
    }
}
