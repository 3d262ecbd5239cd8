/*
 * Drives the cart page on the terminal page host against the test backend. Each test opens the
 * route, reads the rendered text dump through regex helpers and taps nodes by class or by label.
 * It then checks both the dump and the ml_shopping_cart rows. setUp resets the page host, UniHost
 * and the backend, so no state carries over between tests. Navigation, toasts and storage writes
 * are read from UniHost.log and UniStorage.data.
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.extapi.UniStorage
import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.startApp
import uni.UNIEC68BC3.supaInstance

/** The cart of a signed-in buyer: c1 tea ×2 and c3 cup (Tea House, selected), c2 novel with a SKU and c4 pen ×3 (Book Shop). */
class CartPageTest {
    /**
     * Registers the routes and signs the buyer in, so every test starts from the same two shops,
     * ten products, one SKU and four cart rows.
     */
    @BeforeEach
    fun setUp() {
        PageHost.reset()
        UniHost.reset()
        TestBackend.reset()
        UTSEventLoop.runBlocking { startApp() }
        val userId = TestBackend.user("buyer@example.com")
        UTSEventLoop.runBlocking { await(supaInstance.signIn("buyer@example.com", "secret1")) }
        TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Tea House")
        TestBackend.insert("ml_shops", "merchant_id" to "m2", "shop_name" to "Book Shop")
        // The first two products belong to m1 (Tea House) and the rest to m2. sale_count falls
        // from 100 by index, so insertion order is also descending sale_count; the six extras give
        // the recommendations a second batch.
        val products = listOf("tea" to "Green tea", "cup" to "Cup", "novel" to "Novel", "pen" to "Pen") + (1..6).map { "x$it" to "Extra $it" }
        val prices = listOf(12.5, 3, 20, 1.5, 1, 2, 3, 4, 5, 6)
        products.forEachIndexed { i, (id, name) ->
            TestBackend.insert("ml_products", "id" to id, "name" to name, "merchant_id" to if (i < 2) "m1" else "m2", "base_price" to prices[i],
                "sale_count" to 100 - i, "main_image_url" to "/$id.png")
        }
        // The SKU carries its own price, so the cart shows ¥21.99 for the novel instead of its
        // base price of 20, and shows 红 as its item-spec.
        TestBackend.insert("ml_product_skus", "id" to "sku", "product_id" to "novel", "specifications" to "{\"颜色\":\"红\"}", "price" to 21.99)
        // created_at falls one day per row, so c1 is the newest. Only c1 and c3 start selected,
        // which gives the opening bar 12.5 × 2 + 3 × 1 = ¥28.00 over 3 pieces.
        listOf(listOf("c1", "tea", null, "m1", 2, true), listOf("c2", "novel", "sku", "m2", 1, false), listOf("c3", "cup", null, "m1", 1, true),
            listOf("c4", "pen", null, "m2", 3, false)).forEachIndexed { i, r ->
            TestBackend.insert("ml_shopping_cart", "id" to r[0], "user_id" to userId, "product_id" to r[1], "sku_id" to r[2], "merchant_id" to r[3],
                "quantity" to r[4], "selected" to r[5], "created_at" to "2025-01-0${9 - i}T00:00:00Z")
        }
    }

    private fun open() = PageHost.open("pages/mall/consumer/cart")
    /**
     * Collects, in document order, the quoted value that follows each occurrence of the class name
     * in the text dump.
     */
    private fun texts(cls: String) = Regex("$cls \"([^\"]*)\"").findAll(PageHost.text()).map { it.groupValues[1] }.toList()
    /**
     * Gives one boolean per selection icon in render order: true for selected-icon and false for
     * unselected-icon, because the optional group is empty only without the un prefix.
     */
    private fun marks() = Regex("(un)?selected-icon").findAll(PageHost.text()).map { it.groupValues[1] == "" }.toList()
    /**
     * Returns the i-th node whose class is exactly cls, and throws when fewer nodes exist.
     */
    private fun node(cls: String, i: Int) = PageHost.current!!.nodes.filter { it.props?.get("class") == cls }[i]
    private fun tap(cls: String, i: Int) = PageHost.tap(node(cls, i))
    /**
     * Reads one column of every cart row ordered by id, so index 1 is c2 even though the page
     * lists Novel third.
     */
    private fun db(col: String) = TestBackend.query("SELECT $col AS v FROM ml_shopping_cart ORDER BY id").map { it["v"] }
    /**
     * The bar as one list: the total text, then the trimmed label of the checkout button.
     */
    private fun bar() = texts("total-price") + texts("checkout-btn").map { it.trim() }

    @Test
    fun showsItemsByShopInCartOrderAndTheEmptyState() {
        open()
        assertEquals(listOf("Tea House", "Book Shop"), texts("shop-name"))
        assertEquals(listOf("Green tea", "Cup", "Novel", "Pen"), texts("item-name"))
        assertEquals(listOf("¥12.5", "¥3", "¥21.99", "¥1.5"), texts("item-price"))
        assertEquals(listOf("2", "1", "1", "3"), texts("quantity-value"))
        assertEquals("红", texts("item-spec")[2])
        assertEquals(listOf(true, true, true, false, false, false, false), marks())
        assertEquals(listOf("¥28.00", "去结算(3)"), bar())
        // With no rows left, reopening shows the empty state, whose button switches to the home
        // tab.
        TestBackend.query("DELETE FROM ml_shopping_cart")
        open()
        assertTrue(PageHost.text().contains("购物车是空的"))
        PageHost.tap("去逛逛")
        assertTrue(UniHost.log.contains("switchTab /pages/mall/consumer/index"))
    }

    @Test
    fun selectingAnItemAShopAndAllFollowsInThePageAndTheDatabase() {
        open()
        // Index 2 is Novel: selecting it gives 28 + 21.99 = ¥49.99 over 4 pieces, and c2 turns
        // true in the database.
        tap("item-select", 2)
        assertEquals(listOf("¥49.99", "去结算(4)"), bar())
        assertEquals(listOf(true, true, true, false), db("selected"))
        // Selecting Book Shop also selects the pen: 49.99 + 3 × 1.5 = ¥54.49 over 7 pieces, and
        // every icon turns on, select-all included.
        tap("shop-select", 1)
        assertEquals(listOf(true, true, true, true, true, true, true), marks())
        assertEquals(listOf("¥54.49", "去结算(7)"), bar())
        // With everything selected, 全选 clears every item, and each row is written as false.
        PageHost.tap("全选")
        assertEquals(List(7) { false }, marks())
        assertEquals(listOf("¥0.00", "去结算(0)"), bar())
        assertEquals(List(4) { false }, db("selected"))
        // the session ends on the server: the update fails, the mark rolls back
        TestBackend.query("DELETE FROM auth.tokens")
        tap("item-select", 0)
        assertEquals(List(7) { false }, marks())
        assertTrue(UniHost.log.contains("toast: 网络异常，请重试"))
        assertEquals(List(4) { false }, db("selected"))
    }

    @Test
    fun plusAndMinusChangeTheQuantityAndRepeatedTapsAreDropped() {
        open()
        // The buttons come in minus/plus pairs per item. Index 1 is tea's plus (2→3), 2 is cup's
        // minus and 6 is pen's minus (3→2).
        tap("quantity-btn", 1)
        tap("quantity-btn", 2) // "-" on the cup at 1 leaves it at 1
        tap("quantity-btn", 6)
        assertEquals(listOf("3", "1", "1", "2"), texts("quantity-value"))
        assertEquals(listOf(3, 1, 1, 2), db("quantity"))
        // Only tea and cup are selected: 3 × 12.5 + 1 × 3 = ¥40.50.
        assertEquals("¥40.50", texts("total-price")[0])
        // Calls the plus handler twice inside one runBlocking block. The result is 4, not 5, so
        // the second call is dropped.
        @Suppress("UNCHECKED_CAST") val plus = node("quantity-btn", 1).props!!["onClick"] as () -> Unit
        UTSEventLoop.runBlocking { plus(); plus() }
        PageHost.runUntilIdle()
        assertEquals("4", texts("quantity-value")[0])
        assertEquals(4, db("quantity")[0])
    }

    @Test
    fun manageSelectDeleteRemovesRowsAndLeavesManageMode() {
        open()
        // In manage mode the existing selection (c1, c3) stays and index 3 adds the pen, so 删除
        // removes all three rows. The page then leaves manage mode, and with Novel unselected the
        // bar reads zero.
        PageHost.tap("管理")
        tap("item-select", 3)
        PageHost.tap("删除")
        assertEquals(listOf("Novel"), texts("item-name"))
        assertEquals(listOf("c2"), db("id"))
        assertEquals(listOf("管理"), texts("action-text"))
        assertEquals(listOf("¥0.00", "去结算(0)"), bar())
    }

    @Test
    fun checkoutNeedsASelectionThenStoresItAndOpensCheckout() {
        // With nothing selected, the checkout button only shows a toast.
        TestBackend.query("UPDATE ml_shopping_cart SET selected = false")
        open()
        PageHost.tap("去结算")
        assertTrue(UniHost.log.contains("toast: 请选择商品"))
        tap("item-select", 2)
        PageHost.tap("去结算")
        assertEquals("cart", UniStorage.data["checkout_type"])
        // The stored item combines cart, product, shop and SKU data. The spec is the value from
        // the SKU's specifications JSON and the price is the SKU price.
        val item = (JSON.parse(UniStorage.data["checkout_items"] as String) as UTSArray<UTSJSONObject>).single()
        assertEquals("""{"id":"c2","product_id":"novel","sku_id":"sku","product_name":"Novel","shop_id":"m2","shop_name":"Book Shop","merchant_id":"m2","product_image":"/novel.png","sku_specifications":"红","price":21.99,"quantity":1}""",
            JSON.stringify(item))
        assertTrue(UniHost.log.contains("navigateTo /pages/mall/consumer/checkout"))
    }

    @Test
    fun recommendationsPageOnAndAddToCartOrAskForASpec() {
        open()
        // The first batch holds six recommendations; 换一批 moves on to the remaining four of the ten
        // products.
        assertEquals(listOf("Green tea", "Cup", "Novel", "Pen", "Extra 1", "Extra 2"), texts("recommend-name"))
        PageHost.tap("换一批")
        assertEquals((3..6).map { "Extra $it" }, texts("recommend-name"))
        assertTrue(UniHost.log.contains("toast: 已更新推荐"))
        // Adding Extra 3 creates a new m2 row, which is the newest. Book Shop's group, which holds
        // it, is now listed first, led by the new item.
        tap("recommend-add-btn", 0)
        assertTrue(UniHost.log.contains("toast: 已添加到购物车"))
        assertEquals(listOf("Extra 3", "Novel", "Pen", "Green tea", "Cup"), texts("item-name"))
        assertEquals(listOf(1), TestBackend.query("SELECT quantity FROM ml_shopping_cart WHERE product_id = 'x3' AND merchant_id = 'm2'").map { it["quantity"] })
        // Index 2 is now Novel, so the recommendations are back at the first batch. Because Novel
        // has a SKU, it is not added; its detail page opens so a spec can be picked, and the cart
        // keeps five rows.
        tap("recommend-add-btn", 2)
        assertTrue(UniHost.log.contains("toast: 请选择规格"))
        assertTrue(UniHost.log.contains("navigateTo /pages/mall/consumer/product-detail?id=novel"))
        assertEquals(5, db("id").size)
    }

    @Test
    fun shopAndProductTapsNavigate() {
        open()
        // The shop tap passes the merchant id twice. The route really changes because shop-detail
        // is registered in startApp.
        PageHost.tap("Tea House")
        assertTrue(UniHost.log.contains("navigateTo /pages/mall/consumer/shop-detail?id=m1&merchantId=m1"))
        assertEquals("pages/mall/consumer/shop-detail", PageHost.current!!.route)
        PageHost.back()
        // product-detail is not among the routes startApp registers. The host logs the request,
        // with the name and image URL-encoded, and then logs the navigateTo failure.
        tap("item-image", 0)
        assertTrue(UniHost.log.contains("navigateTo /pages/mall/consumer/product-detail?id=tea&productId=tea&price=12.5&originalPrice=15&name=Green%20tea&image=%2Ftea.png"))
        assertTrue(UniHost.log.contains("navigateTo failed: page `/pages/mall/consumer/product-detail` is not found"))
    }
}
