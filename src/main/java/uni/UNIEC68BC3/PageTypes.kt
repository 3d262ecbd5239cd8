package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// Data types of the cart, order-detail, payment, points and shop-detail pages. Property names are
// the JSON keys: JSON.stringify writes them and JSON.parse<T> fills them by name.

/**
 * A cart row as the cart page shows it.
 */
open class LocalCartItem(
    open var id: String,
    open var shopId: String,
    open var shopName: String,
    open var merchantId: String,
    open var productId: String?,
    open var skuId: String?,
    open var name: String,
    open var spec: String,
    open var price: Number,
    open var image: String,
    open var quantity: Number,
    open var selected: Boolean
) : UTSObject()

/**
 * The cart rows of one shop.
 */
open class CartGroup(
    open var shopId: String,
    open var shopName: String,
    open var merchantId: String,
    open var items: UTSArray<LocalCartItem>
) : UTSObject()

/**
 * A recommended product under the cart. It has no productId, so id is the product id.
 */
open class RecommendProduct(
    open var id: String,
    open var shopId: String,
    open var shopName: String,
    open var name: String,
    open var price: Number,
    open var image: String,
    open var skuId: String,
    open var merchant_id: String
) : UTSObject()

/**
 * An ml_orders row with its joined order_items and address.
 */
open class OrderType(
    open var order_id: String? = null,
    open var order_no: String? = null,
    open var merchant_id: String? = null,
    open var order_status: Number? = null,
    open var total_amount: Number? = null,
    open var product_amount: Number? = null,
    open var shipping_fee: Number? = null,
    open var discount_amount: Number? = null,
    open var payment_method: String? = null,
    open var created_at: String? = null,
    open var paid_at: String? = null,
    open var shipped_at: String? = null,
    open var completed_at: String? = null,
    open var order_items: UTSArray<OrderProductType>? = null,
    open var address: AddressType? = null
) : UTSObject()

/**
 * An ml_order_items row of an order.
 */
open class OrderProductType(
    open var id: String,
    open var product_id: String,
    open var product_name: String? = null,
    open var image_url: String? = null,
    open var specifications: Any? = null,
    open var price: Number? = null,
    open var quantity: Number? = null
) : UTSObject()

/**
 * The delivery address of an order. getFullAddress reads the address parts through JSON.
 */
open class AddressType(
    open var name: String? = null,
    open var phone: String? = null,
    open var address: String? = null,
    open var province: String? = null,
    open var city: String? = null,
    open var district: String? = null,
    open var detail: String? = null,
    open var address_detail: String? = null
) : UTSObject()

/**
 * The courier and tracking number of an order.
 */
open class DeliveryInfoType(
    open var tracking_no: String? = null,
    open var carrier_name: String? = null
) : UTSObject()

/**
 * A payment method offered on the payment page.
 */
open class PaymentMethodType(
    open var id: String,
    open var name: String,
    open var description: String,
    open var icon: String,
    open var enabled: Boolean
) : UTSObject()

/**
 * An ml_point_records row.
 */
open class PointRecord(
    open var id: String,
    open var type: String,
    open var points: Number,
    open var description: String? = null,
    open var created_at: String
) : UTSObject()

/**
 * The shop shown on the shop page. user_id is the merchant id its products and coupons are keyed by.
 */
open class MerchantType(
    open var id: String,
    open var user_id: String?,
    open var shop_name: String,
    open var shop_logo: String,
    open var shop_banner: String,
    open var shop_description: String,
    open var contact_phone: String,
    open var shop_address: String,
    open var total_sales: Number,
    open var rating: Number,
    open var follower_count: Number,
    open var created_at: String
) : UTSObject()

/**
 * A coupon template offered on the shop page.
 */
open class CouponType(
    open var id: String,
    open var discount_value: Number,
    open var min_order_amount: Number
) : UTSObject()

/**
 * A product card on the shop page.
 */
open class ProductType(
    open var id: String,
    open var name: String,
    open var price: Number,
    open var images: UTSArray<String>
) : UTSObject()
