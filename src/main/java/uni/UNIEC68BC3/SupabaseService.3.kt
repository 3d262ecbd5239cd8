package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.isNaN
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("SupabaseService", "utils/supabaseService.uts", 455, 7)
    }
    // 获取当前用户ID
    fun getCurrentUserId(): String? {
        // Any failure, including a stored user_id that is not a string, is logged and reported as
        // no user (null) rather than thrown.
        try {
            val session = supaInstance.getSession_2();
            if (session != null && session.user != null) {
                val user = session.user!!;
                return user.getString("id")
            }

            // Fallback to storage
            val userId = getStorageSync("user_id");
            if (userId != null) {
                return userId as String
            }

            return null
        } catch (e: Throwable) {
            console.error("获取用户ID失败:", e, " at utils/supabaseService.uts:479");
            return null
        }
    };
    // 确保 Session 已加载 (异步)
    fun ensureSession(): UTSPromise<String?> {
        // Resolution order: the live session, then a session hydrated from storage, then
        // getCurrentUserId's stored id. Every id found this way is written back to "user_id" so
        // the synchronous fallback in getCurrentUserId stays current.
        return wrapUTSPromise(suspend {
            val session = supaInstance.getSession_2();
            if (session.user == null) {
                console.log("Session user is null, attempting to hydrate from storage...", " at utils/supabaseService.uts:488");
                await(supaInstance.hydrateSessionFromStorage())
                val refreshedSession = supaInstance.getSession_2();
                // Re-check
                if (refreshedSession.user != null) {
                     val user = refreshedSession.user!!;
                     val uid = user.getString("id")
                     if (uid != null) {
                         setStorageSync("user_id", uid);
                         return@suspend uid
                     }
                }
            }

            // `session` is the snapshot taken before hydration. If hydration yielded no user, this
            // branch cannot match, and the call ends in the storage fallback below.
            if (session.user != null) {
                 val user = session.user!!;
                 val uid = user.getString("id")
                 if (uid != null) {
                     // Ensure sync
                     setStorageSync("user_id", uid);
                     return@suspend uid
                 }
            }

            return@suspend this.getCurrentUserId()
        })
    };
    // 获取所有分类
    fun getCategories(): UTSPromise<UTSArray<Category>> {
        return wrapUTSPromise(fetchCategories())
    }
    // 根据ID获取分类信息
    fun getCategoryById(categoryId: String): UTSPromise<Category?> {
        return wrapUTSPromise(fetchCategoryById(categoryId))
    }
    // 获取父分类列表
    fun getParentCategories(): UTSPromise<UTSArray<Category>> {
        return wrapUTSPromise(fetchParentCategories())
    }
    // 获取指定父分类下的子分类列表
    fun getSubCategories(parentId: String): UTSPromise<UTSArray<Category>> {
        return wrapUTSPromise(fetchSubCategories(parentId))
    }
    // 获取分类图标
    fun getCategoryIcon(item: UTSJSONObject): String {
        // The JSON round trip turns any input shape into a detached UTSJSONObject. Reading fields
        // from it never touches the caller's object.
        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:689") as UTSJSONObject;

        // Priority is an explicit "icon", then "icon_url", then a keyword guess from "name". Empty
        // strings count as absent.
        val icon = safeGetString(itemObj, "icon");
        if (icon.length > 0) {
            return icon
        }

        val iconUrl = safeGetString(itemObj, "icon_url");
        if (iconUrl.length > 0) {
            return iconUrl
        }

        val name = safeGetString(itemObj, "name");

        // 简单的关键词匹配
        return when {
            name.includes("数码") || name.includes("电器") || name.includes("手机") -> "📱"

            name.includes("服装") || name.includes("衣服") || name.includes("鞋") -> "👕"

            name.includes("食品") || name.includes("水果") || name.includes("零食") -> "🍎"

            name.includes("美妆") || name.includes("护肤") || name.includes("化妆") -> "💄"

            name.includes("母婴") || name.includes("婴儿") || name.includes("儿童") -> "👶"

            name.includes("家居") || name.includes("家具") || name.includes("装饰") -> "🏠"

            name.includes("图书") || name.includes("文具") -> "📚"

            name.includes("运动") || name.includes("户外") || name.includes("健身") -> "⚽"

            name.includes("医药") || name.includes("保健") || name.includes("健康") -> "💊"

            else -> "📦"
        }
    };
    // 获取所有品牌列表
    fun getBrands(): UTSPromise<UTSArray<Brand>> {
        return wrapUTSPromise(fetchBrands())
    }
    // 根据分类ID获取商品列表
    fun getProductsByCategory(categoryId: String, page: Number = 1, limit: Number = 20): UTSPromise<PaginatedResponse<Product>> {
        return wrapUTSPromise(fetchProductsByCategory(categoryId, page, limit))
    }
    // 获取商品SKU列表
    fun getProductSkus(productId: String): UTSPromise<UTSArray<ProductSku>> {
        return wrapUTSPromise(fetchProductSkus(productId))
    }
    // 商品搜索
    fun searchProducts(keyword: String, page: Number = 1, limit: Number = 20, sortBy: String = "sales", ascending: Boolean = false): UTSPromise<PaginatedResponse<Product>> {
        // By default, results are sorted by sales in descending order (ascending = false).
        return wrapUTSPromise(searchProductsTask(keyword, page, limit, sortBy, ascending))
    }
    // 店铺搜索
    fun searchShops(keyword: String, page: Number = 1, limit: Number = 20): UTSPromise<PaginatedResponse<Shop>> {
        return wrapUTSPromise(searchShopsTask(keyword, page, limit))
    }
    // 根据ID获取商品详情
    fun getProductById(productId: String): UTSPromise<Product?> {
        return wrapUTSPromise(fetchProductById(productId))
    }
    // 检查用户是否已关注店铺
    fun isShopFollowed(shopId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise(checkShopFollowed(shopId, userId))
    }
    // 关注店铺
    fun followShop(shopId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise(followShopTask(shopId, userId))
    }
    // 取消关注店铺
    fun unfollowShop(shopId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise(unfollowShopTask(shopId, userId))
    }
    // 获取用户关注的店铺列表
    fun getFollowedShops(userId: String): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise(fetchFollowedShops(userId))
    }
    // 根据商家ID获取商铺信息
    fun getShopByMerchantId(merchantId: String): UTSPromise<Shop?> {
        return wrapUTSPromise(fetchShopByMerchantId(merchantId))
    }
    // 将原始数据解析为 Shop 对象
    fun parseShopFromRaw(item: Any): Shop {
        // Same JSON round trip as getCategoryIcon, so fields are read from a plain copy.
        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:1199") as UTSJSONObject;

        // A missing or null field becomes "". Any other type is stringified, so a numeric id 42
        // becomes "42".
        val getSafeString = { key: String ->
            val value = itemObj[key];
            if (value == null) {
                ""
            } else {
                if (UTSAndroid.`typeof`(value) == "string") {
                    value as String
                } else {
                    value.toString()
                }
            }
        };
        // A missing field becomes 0. A non-number value is re-parsed from its string form, so
        // "4.8" becomes 4.8, and a NaN result is stored as 0.
        val getSafeNumber = { key: String ->
            val value = itemObj[key];
            if (value == null) {
                0 as Number
            } else {
                if (UTSAndroid.`typeof`(value) == "number") {
                    value as Number
                } else {
                    val num = JSON.parse(value.toString()) as Number;
                    if (isNaN(num)) {
                        0 as Number
                    } else {
                        num
                    }
                }
            }
        };

        // Every Shop field is always filled. Callers cannot tell an absent field from a real "" or
        // 0.
        return Shop(
            id = getSafeString("id"),
            merchant_id = getSafeString("merchant_id"),
            shop_name = getSafeString("shop_name"),
            shop_logo = getSafeString("shop_logo"),
            shop_banner = getSafeString("shop_banner"),
            description = getSafeString("description"),
            contact_name = getSafeString("contact_name"),
            contact_phone = getSafeString("contact_phone"),
            rating_avg = getSafeNumber("rating_avg"),
            total_sales = getSafeNumber("total_sales"),
            product_count = getSafeNumber("product_count"),
            total_sales_count = getSafeNumber("total_sales_count"),
            created_at = getSafeString("created_at")
        )
    };
    // 根据商户ID获取商品列表
    fun getProductsByMerchantId(merchantId: String, page: Number = 1, limit: Number = 20): UTSPromise<PaginatedResponse<Product>> {
        return wrapUTSPromise(fetchProductsByMerchantId(merchantId, page, limit))
    }
    // 根据店铺ID获取商品列表
    fun getProductsByShopId(shopId: String, page: Number = 1, limit: Number = 20): UTSPromise<PaginatedResponse<Product>> {
        return wrapUTSPromise(fetchProductsByShopId(shopId, page, limit))
    }
    // 获取热门商品
    fun getHotProducts(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(fetchHotProducts(limit))
    }
    // 按销量获取商品
    fun getProductsBySales(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(fetchProductsBySales(limit))
    }
    // 按价格排序获取商品
    fun getProductsByPrice(limit: Number = 10, ascending: Boolean = true): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(fetchProductsByPrice(limit, ascending))
    }
    // 获取最新商品
    fun getProductsByNewest(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(fetchProductsByNewest(limit))
    }
    // 获取首页推荐商品
    fun getRecommendedProducts(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(fetchRecommendedProducts(limit))
    }
    // 获取折扣商品
    fun getDiscountProducts(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(fetchDiscountProducts())
    }
}
