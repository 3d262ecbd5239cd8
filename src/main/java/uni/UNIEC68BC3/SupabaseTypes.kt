/*
 * Plain data classes for the rows, parameters and results passed to and from supabaseService:
 * products, catalog entries, shops, cart rows, addresses, user profile, coupons, chat,
 * notifications and orders. Unlike the page types, they do not extend UTSObject. Snake_case fields
 * carry column names as they stand, while camelCase fields are names the code maps to. The
 * shop-detail loaders consume two of them: Shop becomes the page's MerchantType, and a
 * PaginatedResponse of products fills the product list page by page.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/**
 * 商品；下划线字段是购物车页面读取的同名列
 */
open class Product(
    open var id: String,
    open var categoryId: String,
    open var merchantId: String,
    open var name: String,
    open var description: String,
    open var basePrice: Number,
    open var marketPrice: Number,
    open var totalStock: Number,
    open var saleCount: Number,
    open var status: Number,
    open var createdAt: String,
    open var mainImage: String,
    open var images: UTSArray<String>,
    open var price: Number,
    open var originalPrice: Number,
    open var stock: Number,
    open var sales: Number,
    open var merchant_id: String? = null,
    open var shop_name: String? = null,
    open var base_price: Number? = null,
    open var market_price: Number? = null,
    open var main_image_url: String? = null,
    open var image_url: String? = null
)

/**
 * 分页结果
 */
open class PaginatedResponse<T>(
    open var data: UTSArray<T>,
    open var total: Number,
    open var page: Number,
    open var limit: Number,
    open var hasMore: Boolean
)

/**
 * A product category. parentId is null and level and sortOrder are 0 unless given, and slug is
 * empty unless given, so a category built from id, name, icon, description and color alone reads
 * as an unordered top-level entry.
 */
open class Category(
    open var id: String,
    open var name: String,
    open var icon: String,
    open var description: String,
    open var color: String,
    open var parentId: String? = null,
    open var level: Number = 0,
    open var sortOrder: Number = 0,
    open var slug: String = ""
)

/**
 * A brand with only its display fields: id, name, logo and description, all required.
 */
open class Brand(
    open var id: String,
    open var name: String,
    open var logo: String,
    open var description: String
)

/**
 * A shop row. loadShopData copies merchant_id into MerchantType.user_id, description into
 * shop_description and rating_avg into rating. It drops contact_name, product_count and
 * total_sales_count, and it sets the page's shop address to an empty string.
 */
open class Shop(
    open var id: String,
    open var merchant_id: String,
    open var shop_name: String,
    open var shop_logo: String,
    open var shop_banner: String,
    open var description: String,
    open var contact_name: String,
    open var contact_phone: String,
    open var rating_avg: Number,
    open var total_sales: Number,
    open var product_count: Number,
    open var total_sales_count: Number,
    open var created_at: String
)

/**
 * One SKU of a product. specifications is a String here, while OrderProductType.specifications is
 * Any?, so code moving a SKU's specs into an order row does no conversion through these types.
 */
open class ProductSku(
    open var id: String,
    open var productId: String,
    open var skuCode: String,
    open var specifications: String,
    open var price: Number,
    open var stock: Number,
    open var imageUrl: String,
    open var status: Number
)

/**
 * 购物车项（购物车行连同商品与 SKU 详情）
 */
open class CartItem(
    open var id: String,
    open var user_id: String,
    open var product_id: String,
    open var sku_id: String,
    open var merchant_id: String,
    open var quantity: Number,
    open var selected: Boolean,
    open var product_name: String,
    open var product_image: String,
    open var product_price: Number,
    open var product_specs: String,
    open var shop_id: String,
    open var shop_name: String,
    open var created_at: String,
    open var updated_at: String
)

/**
 * 收货地址；表列 receiver_name、receiver_phone、address_detail 读作 recipient_name、phone、detail_address
 */
open class UserAddress(
    open var id: String,
    open var user_id: String = "",
    open var recipient_name: String,
    open var phone: String,
    open var province: String,
    open var city: String,
    open var district: String,
    open var detail_address: String,
    open var is_default: Boolean,
    open var label: String? = null,
    open var postal_code: String? = null,
    open var created_at: String? = null,
    open var updated_at: String? = null
)

/**
 * Fields for a new address. The recipient, phone and the four address parts are required.
 * postal_code, is_default and label may be left null, unlike UpdateAddressParams, where every
 * field may be null.
 */
open class AddAddressParams(
    open var recipient_name: String,
    open var phone: String,
    open var province: String,
    open var city: String,
    open var district: String,
    open var detail_address: String,
    open var postal_code: String? = null,
    open var is_default: Boolean? = null,
    open var label: String? = null
)

/**
 * 只更新不为 null 的字段
 */
open class UpdateAddressParams(
    open var recipient_name: String? = null,
    open var phone: String? = null,
    open var province: String? = null,
    open var city: String? = null,
    open var district: String? = null,
    open var detail_address: String? = null,
    open var postal_code: String? = null,
    open var is_default: Boolean? = null,
    open var label: String? = null
)

/**
 * ak_users 中的用户资料
 */
open class UserProfile(
    open var id: String? = null,
    open var username: String,
    open var email: String,
    open var gender: String? = null,
    open var birthday: String? = null,
    open var height_cm: Number? = null,
    open var weight_kg: Number? = null,
    open var bio: String? = null,
    open var avatar_url: String? = null,
    open var preferred_language: String? = null,
    open var role: String? = null,
    open var school_id: String? = null,
    open var grade_id: String? = null,
    open var class_id: String? = null,
    open var created_at: String? = null,
    open var updated_at: String? = null
)

/**
 * utils/store.uts 的全局状态：当前用户资料与登录状态
 */
open class StoreState(
    open var userProfile: UserProfile = UserProfile(username = "", email = ""),
    open var loggedIn: Boolean = false
)

/**
 * A coupon held by a user. amount and minSpend are numbers here, unlike the shop-page coupon,
 * whose minimum spend loadCoupons parses from text.
 */
open class UserCoupon(
    open var id: String,
    open var userId: String,
    open var templateId: String,
    open var couponCode: String,
    open var status: Number,
    open var receivedAt: String,
    open var expireAt: String,
    open var name: String,
    open var amount: Number,
    open var minSpend: Number
)

/**
 * A message in a chat session. isFromUser marks the side it came from, separately from senderId
 * and receiverId. extraData is held as a String, so any structured extra travels as text.
 */
open class ChatMessage(
    open var id: String,
    open var sessionId: String,
    open var senderId: String,
    open var receiverId: String,
    open var content: String,
    open var msgType: String,
    open var isRead: Boolean,
    open var isFromUser: Boolean,
    open var extraData: String,
    open var createdAt: String
)

/**
 * A user's conversation with one merchant. last_message and last_message_at summarise it for a
 * list, and unread_count and is_top hold per-room list state.
 */
open class ChatRoom(
    open var id: String,
    open var user_id: String,
    open var merchant_id: String,
    open var shop_name: String,
    open var shop_logo: String,
    open var last_message: String,
    open var last_message_at: String,
    open var unread_count: Number,
    open var is_top: Boolean,
    open var created_at: String,
    open var updated_at: String
)

/**
 * A user notification. extra_data is a String, and link_url is the target the notification points
 * to.
 */
open class Notification(
    open var id: String,
    open var user_id: String,
    open var type: String,
    open var title: String,
    open var content: String,
    open var icon_url: String,
    open var link_url: String,
    open var is_read: Boolean,
    open var extra_data: String,
    open var created_at: String
)

/**
 * 下单参数；items 为订单商品数组
 */
open class CreateOrderParams(
    open var merchant_id: String? = null,
    open var shipping_address: Any? = null,
    open var product_amount: Number = 0,
    open var shipping_fee: Number = 0,
    open var total_amount: Number = 0,
    open var items: Any? = null
)

/**
 * One line of a shop order: the product and how many. It has no SKU, price or amount field.
 */
open class ShopOrderItemDTO(
    open var product_id: String,
    open var quantity: Number
)

/**
 * A shop order as lines plus an address id. Unlike CreateOrderParams, it passes no amounts and
 * refers to the address by id instead of holding the address.
 */
open class ShopOrderParams(
    open var items: UTSArray<ShopOrderItemDTO>,
    open var addressId: String
)

/**
 * The result of placing a shop order. success is required, while error and data are null unless
 * given. data is a UTSJSONObject, so its keys are not typed.
 */
open class ShopOrderResponse(
    open var success: Boolean,
    open var error: String? = null,
    open var data: UTSJSONObject? = null
)

/**
 * 售后申请结果；未给出 success 时，没有 error 即为成功
 */
open class RefundResponse(
    open var error: Any? = null,
    open var success: Boolean = error == null,
    open var message: String? = null
)

/**
 * The result of confirming receipt. success is required, and message is null unless given.
 */
open class ConfirmReceiptResponse(
    open var success: Boolean,
    open var message: String? = null
)
