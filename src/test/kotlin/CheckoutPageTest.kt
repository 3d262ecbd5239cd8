/*
 * Drives checkout the way a user reaches it: each test opens the cart, taps 去结算 and then works on
 * the checkout page. It reads the address block and totals from the text dump and fills inputs by
 * their placeholder. It checks addresses in UniStorage.data, and orders, order items and cart rows
 * in the test backend. setUp puts one tea (×2, Tea House) and one notebook (×1, Book Shop) in the
 * buyer's cart; the rows set no selected value, yet both reach checkout.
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

/** The checkout page as the terminal host shows it after 去结算 in the cart. */
class CheckoutPageTest {
    /**
     * Set in setUp; address() and the order queries need the buyer's id.
     */
    private lateinit var userId: String

    @BeforeEach
    fun setUp() {
        PageHost.reset()
        UniHost.reset()
        TestBackend.reset()
        UTSEventLoop.runBlocking { startApp() }
        userId = TestBackend.user("buyer@example.com")
        UTSEventLoop.runBlocking { await(supaInstance.signIn("buyer@example.com", "secret1")) }
        TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Tea House")
        TestBackend.insert("ml_shops", "merchant_id" to "m2", "shop_name" to "Book Shop")
        // insert returns the new row's id, which becomes the product_id of a cart row.
        val tea = TestBackend.insert("ml_products", "name" to "Green tea", "merchant_id" to "m1", "base_price" to 12.5)
        val book = TestBackend.insert("ml_products", "name" to "Notebook", "merchant_id" to "m2", "base_price" to 3)
        TestBackend.insert("ml_shopping_cart", "user_id" to userId, "product_id" to tea, "merchant_id" to "m1", "quantity" to 2)
        TestBackend.insert("ml_shopping_cart", "user_id" to userId, "product_id" to book, "merchant_id" to "m2", "quantity" to 1)
    }

    /**
     * Inserts an address for the buyer and returns its id; default sets is_default.
     */
    private fun address(name: String, default: Boolean) = TestBackend.insert("ml_user_addresses", "user_id" to userId, "receiver_name" to name,
        "receiver_phone" to "13700000000", "province" to "浙江省", "city" to "杭州市", "district" to "西湖区", "address_detail" to "$name 路1号", "is_default" to default)

    private fun openCheckout() {
        PageHost.open("pages/mall/consumer/cart")
        PageHost.tap("去结算")
        assertEquals("pages/mall/consumer/checkout", PageHost.current!!.route)
    }

    /**
     * The address block's text: everything after the address-section marker, up to the next view
     * at the same indent.
     */
    private fun shownAddress() = PageHost.text().substringAfter("address-section").substringBefore("\n  view")

    /**
     * Taps the node that findByClass returns for the class, and fails if there is none.
     */
    private fun tapClass(cls: String) = PageHost.tap(PageHost.findByClass(cls)!!)

    /**
     * Finds the input by its placeholder and types into it, addressed by its node number.
     */
    private fun fill(placeholder: String, text: String) = PageHost.input(PageHost.current!!.nodes.first { it.props?.get("placeholder") == placeholder }.number, text)

    @Test
    fun showsChosenItemsTotalAndDefaultAddress() {
        openCheckout()
        val text = PageHost.text()
        // Each line shows price × quantity, and the total is 12.5 × 2 + 3 × 1 = ¥28.00.
        for (s in listOf("Tea House", "Green tea", "¥12.5 × 2", "Book Shop", "Notebook", "¥3 × 1", "¥28.00")) assertTrue(text.contains(s), s)
        // no address in the cloud or the cache: the two sample addresses, 张三 the default
        assertTrue(shownAddress().contains("张三 13800138001"))
        // The two sample addresses are also written to the addresses cache.
        assertEquals(2, (JSON.parse(UniStorage.data["addresses"] as String) as UTSArray<*>).size)
    }

    @Test
    fun choosingAnotherAddressSelectsIt() {
        // With 王五 as the default it is shown first; the picker then switches to 赵六.
        address("王五", true)
        address("赵六", false)
        openCheckout()
        assertTrue(shownAddress().contains("王五"))
        tapClass("address-section")
        PageHost.tap("赵六")
        assertTrue(shownAddress().contains("赵六") && !shownAddress().contains("王五"))
    }

    @Test
    fun newAddressIsCheckedThenSavedOrUsedOnce() {
        openCheckout()
        tapClass("address-section")
        PageHost.tap("新增收货地址")
        // Only the receiver is filled, so the save is refused with a toast.
        fill("收货人", "钱七")
        tapClass("save-address-btn")
        assertTrue(UniHost.log.contains("toast: 请填写完整信息"))
        fill("手机号", "13600000000")
        fill("详细地址", "钱塘路7号")
        // The default switch plus confirm-save puts 钱七 first in the cache as the only default,
        // emits addressUpdated and makes it the chosen address.
        tapClass("default-switch")
        tapClass("save-address-btn")
        tapClass("confirm-save")
        val cached = JSON.parse(UniStorage.data["addresses"] as String) as UTSArray<UTSJSONObject>
        assertEquals(listOf("钱七", "张三", "李四"), cached.map { it.getString("name") })
        assertEquals(listOf(true, false, false), cached.map { it.getBoolean("isDefault") })
        assertTrue(UniHost.log.contains("emit: addressUpdated") && UniHost.log.contains("toast: 地址保存成功"))
        assertTrue(shownAddress().contains("钱七 13600000000"))
        tapClass("address-section")
        PageHost.tap("新增收货地址")
        for ((p, v) in listOf("收货人" to "孙八", "手机号" to "13500000000", "详细地址" to "孙家巷8号")) fill(p, v)
        // This time confirm-once uses 孙八 for this order only. The cache keeps its three entries,
        // though the success toast shows again.
        tapClass("default-switch")
        tapClass("save-address-btn")
        tapClass("confirm-once")
        assertTrue(shownAddress().contains("孙八"))
        assertEquals(3, (JSON.parse(UniStorage.data["addresses"] as String) as UTSArray<*>).size)
        assertEquals(2, UniHost.log.count { it == "toast: 地址保存成功" })
    }

    @Test
    fun submitCreatesOrderRemovesCartRowsAndOpensPayment() {
        val addressId = address("王五", true)
        // 19.9 × 3 + 3 sums to 62.699999999999996; the notebook is bought in its 红 spec
        TestBackend.query("UPDATE ml_products SET base_price = 19.9 WHERE name = 'Green tea'")
        // The SKU row is built with INSERT … SELECT because the notebook's id was generated in
        // setUp.
        TestBackend.query("INSERT INTO ml_product_skus (id, product_id, specifications, price) SELECT 'sku', id, '{\"颜色\":\"红\"}', 3 FROM ml_products WHERE name = 'Notebook'")
        TestBackend.query("UPDATE ml_shopping_cart SET quantity = 3 WHERE merchant_id = 'm1'")
        TestBackend.query("UPDATE ml_shopping_cart SET sku_id = 'sku' WHERE merchant_id = 'm2'")
        openCheckout()
        PageHost.tap("提交订单")
        // The buyer has exactly one order afterwards, and both of its amounts read 62.7 rather
        // than the raw sum.
        val order = TestBackend.query("SELECT id, total_amount, product_amount, shipping_address, address_id FROM ml_orders WHERE user_id = ?", userId).single()
        assertEquals(listOf(62.7, 62.7), listOf(order["total_amount"], order["product_amount"]).map { (it as Number).toDouble() })
        // the chosen address is kept on the order and linked for the order-detail page
        assertTrue((order["shipping_address"] as String).contains("王五"))
        assertEquals(addressId, order["address_id"])
        // Items are sorted by name, so the notebook comes second, with quantity 1 and its spec
        // value 红.
        val items = TestBackend.query("SELECT product_name, price, quantity, specifications FROM ml_order_items WHERE order_id = ? ORDER BY product_name", order["id"])
        assertEquals(listOf("Green tea", "Notebook"), items.map { it["product_name"] })
        assertEquals(listOf(3, 1), items.map { it["quantity"] })
        assertEquals("红", items[1]["specifications"])
        // All of the buyer's cart rows are gone, since both were ordered.
        assertTrue(TestBackend.query("SELECT id FROM ml_shopping_cart WHERE user_id = ?", userId).isEmpty())
        // payment takes the checkout's place with the amounts as shown; leaving it returns to the cart
        assertTrue(UniHost.log.contains("redirectTo /pages/mall/consumer/payment?orderId=${order["id"]}&amount=62.7&productAmount=62.7&deliveryFee=0&discountAmount=0"), UniHost.log.toString())
        // The payment page shows a zero delivery fee and, with no discount, no discount line.
        assertTrue(PageHost.text().contains("+¥0.00") && !PageHost.text().contains("优惠减免"), PageHost.text())
        // The scripted modal answer confirms leaving payment. back then lands on the cart, because
        // redirectTo replaced the checkout page.
        UniHost.scriptedModalAnswers.add(true)
        PageHost.back()
        assertEquals("pages/mall/consumer/cart", PageHost.current!!.route)
    }
}
