package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.isNaN
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

// Loaders of the shop-detail page. Each returns the block the page hands to wrapUTSPromise.

// Loads the shop into merchant, then its follow state. A shop that is not found leaves merchant
// blank, and the page then keys products and coupons by its own id.
fun loadShopData(id: String, merchant: Ref<MerchantType>, checkFollowStatus: (id: String) -> UTSPromise<Unit>): suspend () -> Unit = suspend {
    val shop = await(supabaseService.getShopByMerchantId(id))
    if (shop == null) {
        console.warn("店铺不存在:", id)
    } else {
        // user_id is the merchant id the shop's products and coupons are keyed by.
        merchant.value = MerchantType(id = shop.id, user_id = shop.merchant_id, shop_name = shop.shop_name, shop_logo = shop.shop_logo, shop_banner = shop.shop_banner, shop_description = shop.description, contact_phone = shop.contact_phone, shop_address = "", total_sales = shop.total_sales, rating = shop.rating_avg, follower_count = 0, created_at = shop.created_at)
        await(checkFollowStatus(shop.id))
    }
}

// Loads the coupon templates the merchant offers now.
fun loadCoupons(id: String, coupons: Ref<UTSArray<CouponType>>): suspend () -> Unit = suspend {
    val items = await(supabaseService.fetchShopCoupons(id))
    coupons.value = items.map(fun(item): CouponType {
        // amount is the coupon's value and discount its minimum spend, a text that is not a
        // number when there is none.
        val c = item as ShopCouponItem
        val minSpend = parseFloat(c.discount)
        return CouponType(id = c.id, discount_value = c.amount, min_order_amount = if (isNaN(minSpend)) 0 else minSpend)
    })
}

// Loads the next page of the merchant's products. Page 1 replaces the list, later pages are
// appended, and hasMore tells whether another page is left.
fun loadShopProducts(isLoading: Ref<Boolean>, currentPage: Ref<Number>, currentMerchantId: Ref<String>, id: String, pageSize: Ref<Number>, products: Ref<UTSArray<ProductType>>, hasMore: Ref<Boolean>): suspend () -> Unit = suspend {
    isLoading.value = true
    currentMerchantId.value = id
    try {
        val res = await(supabaseService.getProductsByMerchantId(id, currentPage.value, pageSize.value))
        val list = if (numberEquals(currentPage.value, 1)) UTSArray<ProductType>() else products.value.slice()
        res.data.forEach(fun(p){
            list.push(ProductType(id = p.id, name = p.name, price = p.price, images = p.images))
        })
        products.value = list
        hasMore.value = res.hasMore
        currentPage.value = currentPage.value + 1
    } catch (e: Throwable) {
        console.error("加载店铺商品失败:", e)
    } finally {
        isLoading.value = false
    }
}

// Claims the coupon for the current user. The service refuses a second claim of the same coupon.
fun claimCouponTask(coupon: Any): suspend () -> Unit = suspend w@{
    val userId = supabaseService.getCurrentUserId()
    if (userId == null || userId == "") {
        uni_showToast(ShowToastOptions(title = "请先登录", icon = "none"))
        return@w
    }
    val success = await(supabaseService.claimCoupon((coupon as CouponType).id, userId))
    if (success) {
        uni_showToast(ShowToastOptions(title = "领取成功", icon = "success"))
    } else {
        uni_showToast(ShowToastOptions(title = "领取失败", icon = "none"))
    }
}

// Follows the shop, or unfollows it when it is followed, for the current user.
fun toggleFollowTask(merchant: Ref<MerchantType>, isFollowed: Ref<Boolean>): suspend () -> Unit = suspend w@{
    val userId = supabaseService.getCurrentUserId()
    if (userId == null || userId == "") {
        uni_showToast(ShowToastOptions(title = "请先登录", icon = "none"))
        return@w
    }
    val follow = !isFollowed.value
    val success = if (follow) await(supabaseService.followShop(merchant.value.id, userId)) else await(supabaseService.unfollowShop(merchant.value.id, userId))
    if (success) {
        isFollowed.value = follow
        uni_showToast(ShowToastOptions(title = if (follow) "关注成功" else "已取消关注", icon = "none"))
    } else {
        uni_showToast(ShowToastOptions(title = "操作失败", icon = "none"))
    }
}
