/*
 * Exercises the shop's data service against the test backend: each test starts from emptied
 * tables, a freshly created buyer signed in through the client, one shop for merchant m1 and one
 * product priced 12. Tests call service methods and check both what they return and the rows
 * TestBackend reads straight from the database. Service calls are suspend functions, and the local
 * run helper drives each to completion before the next line checks state. Steps within a test
 * depend on their order because later ones read rows that earlier ones wrote. The last test signs
 * out and checks that reads come back empty and no write reaches the tables.
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.CreateOrderParams
import uni.UNIEC68BC3.ShopCouponItem
import uni.UNIEC68BC3.ShopOrderItemDTO
import uni.UNIEC68BC3.ShopOrderParams
import uni.UNIEC68BC3.getCurrentUserBody
import uni.UNIEC68BC3.state
import uni.UNIEC68BC3.supaInstance
import uni.UNIEC68BC3.supabaseService

/** Orders, refunds, wallet, coupons, chat and user through supabaseService, signed in as a fresh user. */
class ServiceOrdersTest {
    /**
     * Id returned by TestBackend.user for the buyer; rows inserted straight into tables carry it
     * as user_id so that the signed-in service calls find them.
     */
    private lateinit var uid: String
    /**
     * Id of the only product row, merchant m1 and base_price 12, which every order and cart step
     * below uses.
     */
    private lateinit var productId: String

    @BeforeEach
    fun signIn() {
        // reset truncates every public and auth table, so the user has to be created after it; the
        // sign-in reuses the password that TestBackend.user sets by default, giving the client a
        // session before any service call.
        TestBackend.reset()
        UniHost.reset()
        uid = TestBackend.user("buyer@example.com")
        run { await(supaInstance.signIn("buyer@example.com", "secret1")) }
        // A shop for merchant m1, so that orders listed later can show the shop_name Tea House.
        TestBackend.insert("ml_shops", "merchant_id" to "m1", "shop_name" to "Tea House")
        productId = TestBackend.insert("ml_products", "name" to "Green tea", "merchant_id" to "m1", "base_price" to 12)
    }

    /**
     * Wraps UTSEventLoop.runBlocking so that a suspend block, usually an await of a service call,
     * finishes and yields its value before the test goes on.
     */
    private fun <T> run(block: suspend () -> T): T = UTSEventLoop.runBlocking(block)
    /**
     * Reads order_status straight from the table; single() fails the test if the id matches no row
     * or more than one.
     */
    private fun orderStatus(id: String) = TestBackend.query("SELECT order_status FROM ml_orders WHERE id = ?", id).single()["order_status"]
    /**
     * A bare order for the buyer with order_no N1; order_status is left to the column default,
     * which the signed-out test expects to be 1.
     */
    private fun order(): String = TestBackend.insert("ml_orders", "user_id" to uid, "merchant_id" to "m1", "order_no" to "N1")

    @Test
    fun orderFromTheCartThroughItsLife() {
        // Two of the product go into the cart, and getCartItems then yields the cart row id that
        // the order item points back to.
        run { await(supabaseService.addToCart(productId, 2, "", "m1")) }
        val cartId = run { await(supabaseService.getCartItems()) }[0].id
        // Each item carries the cart row id next to product, price and quantity; 2 at 12 gives the
        // 24 passed to createOrder.
        val items = _uA(_uO("id" to cartId, "product_id" to productId, "product_name" to "Green tea", "price" to 12, "quantity" to 2))
        // The !! asserts that createOrder returned an order id; a failed create gives null.
        val id = run { await(supabaseService.createOrder(CreateOrderParams("m1", _uO("name" to "Li"), 24, 0, 24, items))) }!!
        assertEquals(listOf(mapOf("product_name" to "Green tea", "quantity" to 2)),
            TestBackend.query("SELECT product_name, quantity FROM ml_order_items WHERE order_id = ?", id))
        // Creating the order has to leave the cart empty.
        assertTrue(TestBackend.query("SELECT id FROM ml_shopping_cart").isEmpty())
        // Page 1 holds the single order, with its shop embedded as an object and its items as an
        // array.
        val listed = run { await(supabaseService.getOrders(1)) }.single() as UTSJSONObject
        assertEquals("Tea House", listed.getJSON("ml_shops")!!.getString("shop_name"))
        assertEquals(2, (listed.getArray<UTSJSONObject>("ml_order_items")!!.single()).getNumber("quantity")!!.toInt())
        // Page 2 is empty because the one order fits on the first page.
        assertTrue(run { await(supabaseService.getOrders(2)) }.isEmpty())
        // Paying 24 from the balance moves order_status from its default to 2.
        assertTrue(run { await(supabaseService.payOrder(id, "balance", 24)) })
        assertEquals(2, orderStatus(id))
        assertTrue(run { await(supabaseService.updateOrderStatus(id, 3)) })
        assertEquals(3, orderStatus(id))
        // Confirming receipt sets order_status 4 and shipping_status 3 in the same step, as the
        // single-row check shows.
        assertTrue(run { await(supabaseService.confirmOrderReceived(id)) })
        assertEquals(mapOf("order_status" to 4, "shipping_status" to 3), TestBackend.query("SELECT order_status, shipping_status FROM ml_orders").single())
        // The status is put back to 3 so that confirmReceipt, a second route to the same end, can
        // be checked; it answers with an object whose success is true and again leaves status 4.
        assertTrue(run { await(supabaseService.updateOrderStatus(id, 3)) })
        assertTrue(run { await(supabaseService.confirmReceipt(id)) }.success)
        assertEquals(4, orderStatus(id))
        assertEquals(id, run { await(supabaseService.getOrderById(id)) }!!.getString("id"))
        // cancelOrder is accepted on this received order and sets order_status 5.
        assertTrue(run { await(supabaseService.cancelOrder(id)) })
        assertEquals(5, orderStatus(id))
        val detail = run { await(supabaseService.getOrderDetail(id)) }!!
        // rePurchase takes the loaded detail and puts its items back into the cart, so the
        // product's cart row has quantity 2 again.
        assertTrue(run { await(supabaseService.rePurchase(detail)) })
        assertEquals(2, TestBackend.query("SELECT quantity FROM ml_shopping_cart WHERE product_id = ?", productId).single()["quantity"])
        // deleteOrder removes the order row itself, not just a status.
        assertTrue(run { await(supabaseService.deleteOrder(id)) })
        assertTrue(TestBackend.query("SELECT id FROM ml_orders").isEmpty())
    }

    @Test
    fun ordersByShopAndDeliveryInfo() {
        // An address of the buyer; its id has to end up as the order's address_id.
        val addr = TestBackend.insert("ml_user_addresses", "user_id" to uid, "receiver_name" to "Li")
        // The DTO carries only the product id and quantity 3, so the total_amount of 36 checked
        // below is 3 times the stored base_price 12.
        val res = run { await(supabaseService.createOrdersByShop(ShopOrderParams(_uA(ShopOrderItemDTO(productId, 3)), addr))) }
        assertTrue(res.success)
        assertEquals(36, res.data!!.getNumber("total_amount")!!.toInt())
        val row = TestBackend.query("SELECT id, address_id, total_amount FROM ml_orders WHERE user_id = ?", uid).single()
        assertEquals(addr, row["address_id"])
        // While the order has no tracking_no or carrier_name, queryDeliveryInfo gives null.
        assertNull(run { await(supabaseService.queryDeliveryInfo(row["id"] as String)) })
        // The UPDATE returns no result set, so TestBackend.query gives an empty list that is
        // ignored here.
        TestBackend.query("UPDATE ml_orders SET tracking_no = 'SF123', carrier_name = 'SF Express'")
        val info = run { await(supabaseService.queryDeliveryInfo(row["id"] as String)) }!!
        assertEquals("SF123", info.tracking_no)
        assertEquals("SF Express", info.carrier_name)
    }

    @Test
    fun refundAppliedListedAndDeleted() {
        val id = order()
        // applyRefund with a reason moves the order to status 6 and adds a refund row.
        assertTrue(run { await(supabaseService.applyRefund(id, "broken")) })
        assertEquals(6, orderStatus(id))
        // getRefunds takes an array of statuses; the new refund is listed under status 1 and
        // carries its order embedded under the key order.
        val refunds = run { await(supabaseService.getRefunds(_uA(1))) }
        val refund = refunds.single() as UTSJSONObject
        assertEquals("broken", refund.getString("refund_reason"))
        assertEquals("N1", refund.getJSON("order")!!.getString("order_no"))
        // A refund by another user on the same order; cancelRefund has to leave it alone.
        val others = TestBackend.insert("ml_refunds", "user_id" to "someone", "order_id" to id)
        assertTrue(run { await(supabaseService.cancelRefund(id)) }.success)
        // ORDER BY id = ? sorts false before true, so the buyer's refund comes first and the other
        // user's row comes last.
        fun statuses() = TestBackend.query("SELECT status FROM ml_refunds ORDER BY id = ?", others).map { it["status"] }
        // The buyer's refund is now cancelled, while the other user's keeps status 1.
        assertEquals(listOf("cancelled", "1"), statuses())
        // A cancelled refund no longer shows up under status 1.
        assertTrue(run { await(supabaseService.getRefunds(_uA(1))) }.isEmpty())
        // deleteRefund marks the row as deleted rather than removing it, as the status list
        // afterwards shows.
        assertTrue(run { await(supabaseService.deleteRefund(refund.getString("id")!!)) })
        assertEquals(listOf("deleted", "1"), statuses())
    }

    @Test
    fun walletPointsAndCards() {
        // no wallet row yet: the profile's balance
        TestBackend.insert("ml_user_profiles", "user_id" to uid, "balance" to 5)
        assertEquals(5, run { await(supabaseService.getUserBalance()) }.toInt())
        // The balance ends at 70, not 75: the profile's 5 is not carried into the wallet, and 100
        // minus 30 leaves 70.
        assertTrue(run { await(supabaseService.rechargeBalance(100)) })
        assertTrue(run { await(supabaseService.withdrawBalance(30)) })
        // Withdrawing 500 from 70 is refused and leaves the balance unchanged.
        assertFalse(run { await(supabaseService.withdrawBalance(500)) })
        assertEquals(70, run { await(supabaseService.getUserBalance()) }.toInt())
        assertEquals(70, (TestBackend.query("SELECT balance FROM ml_user_wallets WHERE user_id = ?", uid).single()["balance"] as Number).toInt())
        // Transactions come newest first, the withdrawal and then the recharge; the refused
        // withdrawal left no record.
        assertEquals(listOf("withdraw", "recharge"), run { await(supabaseService.getTransactions()) }.map { (it as UTSJSONObject).getString("type") })
        // Points, point records and red packets are inserted directly because these service
        // methods only read them.
        TestBackend.insert("ml_user_points", "user_id" to uid, "points" to 50)
        TestBackend.insert("ml_point_records", "user_id" to uid, "type" to "signin", "points" to 5)
        TestBackend.insert("ml_user_red_packets", "user_id" to uid, "title" to "New year", "amount" to 8)
        assertEquals(50, run { await(supabaseService.getUserPoints()) }.toInt())
        assertEquals("signin", (run { await(supabaseService.getPointRecords()) }.single() as UTSJSONObject).getString("type"))
        assertEquals("New year", (run { await(supabaseService.getUserRedPackets()) }.single() as UTSJSONObject).getString("title"))
        // The card object has no user_id; addBankCard fills in the signed-in user, as the check on
        // the listed card shows.
        assertTrue(run { await(supabaseService.addBankCard(_uO("bank_name" to "ICBC", "card_no" to "6222"))) })
        val card = run { await(supabaseService.getUserBankCards()) }.single() as UTSJSONObject
        assertEquals(uid, card.getString("user_id"))
        assertTrue(run { await(supabaseService.deleteBankCard(card.getString("id")!!)) })
        assertTrue(TestBackend.query("SELECT id FROM ml_user_bank_cards").isEmpty())
    }

    @Test
    fun couponIsClaimedOnceAndListed() {
        // A template of m1 with a minimum spend of 50 and an end date far ahead; fetchShopCoupons
        // reports its expire as the date part of valid_to.
        val tid = TestBackend.insert("ml_coupon_templates", "merchant_id" to "m1", "title" to "Five off", "name" to "Five off", "amount" to 5, "min_spend" to 50,
            "valid_from" to "2020-01-01T00:00:00Z", "valid_to" to "2099-06-30T00:00:00Z", "valid_days" to 7)
        // Before any claim, the shop lists the template with isClaimed false.
        val before = run { await(supabaseService.fetchShopCoupons("m1")) }.single() as ShopCouponItem
        assertEquals(tid, before.id)
        assertEquals("2099-06-30", before.expire)
        assertFalse(before.isClaimed!!)
        // A second claim of the same template by the same user is refused, which leaves exactly
        // one user coupon row and copies merchant m1 into it.
        assertTrue(run { await(supabaseService.claimCoupon(tid, uid)) })
        assertFalse(run { await(supabaseService.claimCoupon(tid, uid)) })
        val rows = TestBackend.query("SELECT merchant_id FROM ml_user_coupons WHERE user_id = ? AND template_id = ?", uid, tid)
        assertEquals(listOf("m1"), rows.map { it["merchant_id"] })
        assertTrue((run { await(supabaseService.fetchShopCoupons("m1")) }[0] as ShopCouponItem).isClaimed!!)
        // getUserCoupons(1) lists the claimed coupon with the template's name and min_spend.
        val mine = run { await(supabaseService.getUserCoupons(1)) }.single()
        assertEquals("Five off", mine.name)
        assertEquals(50, mine.minSpend.toInt())
        assertEquals(1, run { await(supabaseService.getUserCouponCount()) }.toInt())
        // No coupon is listed under status 2.
        assertTrue(run { await(supabaseService.getUserCoupons(2)) }.isEmpty())
    }

    @Test
    fun chatWithAMerchantAndNotifications() {
        // sendMessage takes the merchant first and the text second, while sendChatMessage takes
        // them the other way round; both store a message from the user.
        assertTrue(run { await(supabaseService.sendMessage("m1", "hello")) })
        assertTrue(run { await(supabaseService.sendChatMessage("any news?", "m1")) })
        // A reply from m1 to the buyer, inserted as the merchant side would, with is_from_user
        // false.
        TestBackend.query("INSERT INTO ml_chat_messages (sender_id, receiver_id, content, is_from_user) VALUES ('m1', ?, 'shipped', false)", uid)
        // Messages come newest first: the reply, then the two sent ones.
        assertEquals(listOf("shipped", "any news?", "hello"), run { await(supabaseService.getChatMessages("m1")) }.map { it.content })
        // Page 2 with size 2 skips the two newest of the three messages and leaves only the
        // oldest.
        assertEquals(listOf("hello"), run { await(supabaseService.getChatMessages("m1", 2, 2)) }.map { it.content })
        // markRead sets is_read on the messages from m1; the single row matched below is the
        // merchant's reply.
        assertTrue(run { await(supabaseService.markRead("m1")) })
        assertEquals(true, TestBackend.query("SELECT is_read FROM ml_chat_messages WHERE sender_id = 'm1'").single()["is_read"])
        // simulateServiceReply adds a message that is not from the user, and getUserChatMessages
        // lists it first among all four.
        assertTrue(run { await(supabaseService.simulateServiceReply("we are on it")) })
        val all = run { await(supabaseService.getUserChatMessages()) }
        assertEquals("we are on it", all[0].content)
        assertFalse(all[0].isFromUser)
        assertEquals(4, all.length.toInt())
        TestBackend.insert("ml_chat_rooms", "user_id" to uid, "merchant_id" to "m1", "shop_name" to "Tea House", "unread_count" to 2)
        assertEquals(2, run { await(supabaseService.getChatRooms()) }.single().unread_count.toInt())
        TestBackend.insert("ml_notifications", "user_id" to uid, "type" to "order", "title" to "Shipped")
        // Notifications are filtered by type: order matches the inserted row and system matches
        // none.
        assertEquals(listOf("Shipped"), run { await(supabaseService.getUserNotifications("order")) }.map { it.title })
        assertTrue(run { await(supabaseService.getUserNotifications("system")) }.isEmpty())
    }

    @Test
    fun userProfileIsCreatedOnFirstUse() {
        // getCurrentUserId is not suspended and already knows the session opened in signIn.
        assertEquals(uid, supabaseService.getCurrentUserId())
        assertEquals(uid, run { await(supabaseService.ensureSession()) })
        // With no ml_user_profiles row yet, getUserProfile gives null.
        assertNull(run { await(supabaseService.getUserProfile()) })
        // On first use getCurrentUserBody creates an ak_users row whose id and auth_id are both
        // the auth id, takes the username from the part of the e-mail before the at sign, and sets
        // state.loggedIn.
        val first = run { getCurrentUserBody() }!!
        assertEquals("buyer", first.username)
        assertTrue(state.loggedIn)
        // A second call finds the same user and adds no row, as the single row checked next shows.
        assertEquals(uid, run { getCurrentUserBody() }!!.id)
        assertEquals(listOf(mapOf("id" to uid, "auth_id" to uid, "email" to "buyer@example.com")), TestBackend.query("SELECT id, auth_id, email FROM ak_users"))
        TestBackend.insert("ml_user_profiles", "user_id" to uid, "points" to 9)
        assertEquals(9, (run { await(supabaseService.getUserProfile()) } as UTSJSONObject).getNumber("points")!!.toInt())
    }

    @Test
    fun signedOutGetsNothingAndWritesNothing() {
        val id = order()
        // The user_id storage key is removed as well as the auth session; with both gone,
        // getCurrentUserId is null.
        run { await(supaInstance.signOut()) }
        removeStorageSync("user_id")
        assertNull(supabaseService.getCurrentUserId())
        assertTrue(run { await(supabaseService.getOrders()) }.isEmpty())
        // Without a user, createOrder with an empty item list gives null.
        assertNull(run { await(supabaseService.createOrder(CreateOrderParams(items = _uA<Any>()))) })
        assertFalse(run { await(supabaseService.cancelOrder(id)) })
        // createRefund answers with a message instead of a success while no one is signed in.
        assertEquals("请先登录", run { await(supabaseService.createRefund(_uO("order_id" to id))) }.message)
        assertFalse(run { await(supabaseService.cancelRefund(id)) }.success)
        assertFalse(run { await(supabaseService.rechargeBalance(10)) })
        assertTrue(run { await(supabaseService.getUserCoupons(1)) }.isEmpty())
        assertFalse(run { await(supabaseService.sendMessage("m1", "hi")) })
        assertTrue(run { await(supabaseService.getChatMessages("m1")) }.isEmpty())
        assertNull(run { getCurrentUserBody() })
        assertFalse(state.loggedIn)
        // The order made before signing out still has status 1, so the refused cancelOrder wrote
        // nothing.
        assertEquals(1, orderStatus(id))
        // Adds up the row counts of four tables in one query; count(*) comes back as a Long, hence
        // 0L.
        assertEquals(0L, TestBackend.query("SELECT (SELECT count(*) FROM ml_refunds) + (SELECT count(*) FROM ml_user_wallets) + (SELECT count(*) FROM ml_chat_messages) + (SELECT count(*) FROM ak_users) AS n").single()["n"])
    }
}
