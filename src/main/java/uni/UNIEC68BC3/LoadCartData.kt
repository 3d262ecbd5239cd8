/*
 * Loads the shopper's cart and a recommendation list from supabaseService into reactive refs, with
 * the loading flag set for the whole run. Cart rows are mapped to LocalCartItem with fallback
 * values for missing fields. Recommendations come next, falling back to a sales-sorted search when
 * none are returned. A failure at any step empties the cart, and the finally block clears loading
 * on every path.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString_number_nullable

suspend fun loadCartData (
  loading: Ref<Boolean>,
  cartItems: Ref<UTSArray<LocalCartItem>>,
  recommendProducts: Ref<UTSArray<RecommendProduct>>
): Unit {
  loading.value = true
  try {
    val supabaseCartItems = await(supabaseService.getCartItems())
    val transformedItems = supabaseCartItems.map(fun (item): LocalCartItem {
      console.log("CartItem raw: id=" + item.id + ", shop_id=" + item.shop_id + ", shop_name=" + item.shop_name + ", name=" + item.product_name + ", price=" + toString_number_nullable(item.product_price, 10), " at pages/mall/consumer/cart.uvue:383");
      // takeIf turns an empty shop id or shop name into null, so blank strings get the same
      // defaults as missing ones; a null quantity becomes 1 and a null price 0.
      return LocalCartItem(id = item.id, shopId = item.shop_id.takeIf({ it != "" }) ?: "default_shop", shopName = item.shop_name.takeIf({ it != "" }) ?: "商城优选", name = item.product_name ?: "未知商品", price = item.product_price ?: 0, image = item.product_image ?: "/static/images/default-product.png", spec = item.product_specs ?: "标准规格", quantity = item.quantity ?: 1, selected = item.selected, productId = item.product_id ?: "", skuId = item.sku_id ?: "", merchantId = item.merchant_id ?: "");
    }
    )
    console.log("Transformed items count:", transformedItems.length, " at pages/mall/consumer/cart.uvue:405");
    cartItems.value = transformedItems
    var recommends = await(supabaseService.getRecommendedProducts(6))
    // An empty result falls back to page 1 of a six-item search with an empty query, sorted by
    // sales.
    if (numberEquals(recommends.length, 0)) {
      val hotResp = await(supabaseService.searchProducts("", 1, 6, "sales"))
      recommends = hotResp.data
    }
    if (recommends.length > 0) {
      recommendProducts.value = recommends.map(fun (p): RecommendProduct {
        // Price prefers base_price, then market_price, then 0; image prefers main_image_url, then
        // image_url, then the default picture.
        return RecommendProduct(p.id, p.merchant_id ?: "unknown", p.shop_name ?: "商城推荐", p.name, p.base_price ?: (p.market_price ?: 0), p.main_image_url ?: (p.image_url ?: "/static/images/default-product.png"), "", p.merchant_id ?: "");
      }
      )
    } else {
      recommendProducts.value = UTSArray()
    }
  }
   catch (error: Throwable) {
    console.error("加载购物车数据失败:", error, " at pages/mall/consumer/cart.uvue:434")
    // Only the cart is reset here; recommendProducts keeps whatever value it held before the
    // failure.
    cartItems.value = UTSArray()
  }
   finally {
    loading.value = false
  }
}
