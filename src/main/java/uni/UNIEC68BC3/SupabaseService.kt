/*
 * Wraps the app's Supabase tables and RPC functions in SupabaseService, with top-level helpers
 * that clean image URLs, turn product rows into Product objects and build insert or update
 * payloads. Many user-scoped methods start with getCurrentUserId, which reads the session on
 * supaInstance and then the "user_id" storage key that ensureSession keeps in step, so
 * ensureSession should be awaited first when the session may not be loaded yet. Public methods
 * return a UTSPromise from wrapUTSPromise, often around a suspend helper. Many of them log
 * failures and resolve to an empty list, false, null or 0 rather than rejecting. fetchShopCoupons
 * produces ShopCouponItem rows.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.Set
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.includes
import io.dcloud.uts.indexOf
import io.dcloud.uts.isNaN
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.replace
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.wrapUTSPromise

/**
 * 店铺优惠券项
 */
open class ShopCouponItem (
    /**
     * 优惠券模板 ID
     */
    open var id: String,
    /**
     * 优惠券名称
     */
    open var title: String,
    /**
     * 优惠金额
     */
    open var amount: Number,
    /**
     * 最低消费门槛
     */
    open var discount: String,
    /**
     * 描述
     */
    open var desc: String?,
    /**
     * 是否已领取
     */
    open var isClaimed: Boolean?,
    /**
     * 使用期限
     */
    open var expire: String?
)

/**
 * SupabaseService - 核心服务层
 * 封装所有 Supabase API 调用
 */
open class SupabaseService : IUTSSourceMap {
    /**
     * Loads one page of a merchant's products, newest first, from ml_products_detail_view. When
     * the view reports an error or returns no rows, it queries the ml_products table with the same
     * filter, order and paging. View rows go through parseProductFromRaw, and table rows are
     * mapped inline by the loop below. A failed fallback query and any thrown exception both
     * resolve to an empty page with total 0 and hasMore false, so callers cannot tell an empty
     * shop from a failed request.
     */
    open suspend fun fetchProductsByMerchantId(merchantId: String, page: Number, limit: Number): PaginatedResponse<Product> {
        try {
            console.log("getProductsByMerchantId querying for:", merchantId)
            // First try ml_products_detail_view
            val viewQuery = supaInstance
                .from("ml_products_detail_view")
                .select("*", object : UTSJSONObject() {
                    // The exact count option asks the server for the full number of matching rows,
                    // which is read back as response.total for the page metadata.
                    var count = "exact"
                })
                .eq("merchant_id", merchantId)
                .order("created_at", OrderOptions(ascending = false))
                .page(page)
                .limit(limit)

            val response = viewQuery.execute().await()
            
            // If view returned data, map and return it
            if (response.error == null && (response.data != null && !numberEquals((response.data as UTSArray<Any>).length, 0))) {
                console.log("Merchant products found: " + (response.data as UTSArray<Any>).length.toString(10))
                val viewData = response.data as UTSArray<Any>
                val parsedProducts = UTSArray<Product>()
                var i: Number = 0
                while (i < viewData.length) {
                    parsedProducts.push(parseProductFromRaw(viewData[i]))
                    i++
                }
                // A missing total becomes 0 and a missing hasmore becomes false, so the page
                // object never carries nulls.
                return PaginatedResponse(
                    data = parsedProducts,
                    total = response.total ?: 0,
                    page = page,
                    limit = limit,
                    hasMore = response.hasmore ?: false
                )
            }

            // Both branches only log, so an error and an empty view take the same fallback path.
            if (response.error != null) {
                console.error("获取商户商品失败 (View):", response.error)
            } else {
                 console.log("View returned 0 products, trying raw table fallback...")
            }
            // Fallback: Query ml_products directly
            console.log("Falling back to raw ml_products table...")
            
            // Uses the same merchant filter, created_at descending order and page/limit as the
            // view query, so page 2 here covers the same row positions that page 2 of the view
            // would.
            val tableQuery = supaInstance
                .from("ml_products")
                .select("*", object : UTSJSONObject() {
                    var count = "exact"
                })
                .eq("merchant_id", merchantId)
                .order("created_at", OrderOptions(ascending = false))
                .page(page)
                .limit(limit)
            
            val tableRes = tableQuery.execute().await()
            
            // Only the fallback's error decides failure here; the view's earlier error was logged
            // and is not returned.
            if (tableRes.error != null) {
                console.error("获取商户商品失败 (Raw):", tableRes.error)
                return PaginatedResponse(
                    data = UTSArray<Product>(),
                    total = 0,
                    page = page,
                    limit = limit,
                    hasMore = false
                )
            }
            
            // When the table query has no error but data is null, this cast throws and the outer
            // catch returns the empty page.
            val rawData = tableRes.data as UTSArray<Any>
            console.log("Fallback (Raw) found: " + rawData.length.toString(10) + " products")
            
            // Map raw data to Product objects
            val mappedData = UTSArray<Product>()
            
            var i: Number = 0
            while (i < rawData.length) {
                // A JSON stringify and parse round trip turns each row, whatever its runtime type,
                // into a UTSJSONObject so getString and getNumber can read it.
                val rawItemStr = JSON.stringify(rawData[i])
                val item = JSON.parse(rawItemStr) as UTSJSONObject
                
                // Map fields manually
                // Handle image lists from raw DB fields
                val images = UTSArray<String>()
                
                // 1. 处理 main_image_url (确保优先处理)
                val mainImageUrl = fixImageUrl(item.getString("main_image_url"))
                // main_image_url is pushed first so that, when present, it becomes images[0] and
                // therefore mainImage.
                if (mainImageUrl != null && mainImageUrl != "") {
                    images.push(mainImageUrl)
                }
                
                // 2. 处理 image_urls (备用或补充)
                val imageUrlsRaw = item.get("image_urls")
                if (imageUrlsRaw != null) {
                    try {
                        // 尝试作为数组处理
                        if (UTSArray.isArray(imageUrlsRaw)) {
                            val arr = imageUrlsRaw as UTSArray<Any>
                            // Array entries are read only while images is still empty, so a
                            // present main image hides the whole array: main "a.png" with
                            // image_urls ["b.png","c.png"] gives ["a.png"]. parseProductFromRaw
                            // merges both sources instead.
                            if (arr.length > 0 && numberEquals(images.length, 0)) { // 只有 main_image_url 为空时才用这里的
                                var j: Number = 0
                                while (j < arr.length) {
                                    // A non-string element makes this cast throw; the catch below
                                    // logs it and keeps whatever images were collected before it.
                                    // fixImageUrl turns a null entry into "", which the check
                                    // below skips.
                                    val urlRaw = arr[j] as String?
                                    val fixedUrl = fixImageUrl(urlRaw)
                                    if (fixedUrl != "") {
                                        images.push(fixedUrl)
                                    }
                                    j++
                                }
                            }
                        } 
                        // 尝试作为 JSON 字符串处理
                        else {
                            // Any non-array value is taken as text, and a value of another type
                            // fails this cast and is only logged by the catch.
                            val strRaw = imageUrlsRaw as String
                            // Text that starts with "[" is parsed as a JSON array and follows the
                            // same rule: its entries are used only when no main image was found.
                            if (strRaw.startsWith("[")) {
                                val parsed = JSON.parse(strRaw)
                                if (UTSArray.isArray(parsed)) {
                                    if (numberEquals(images.length, 0)) {
                                        val parsedArr = parsed as UTSArray<Any>
                                        var j: Number = 0
                                        while (j < parsedArr.length) {
                                            val urlRaw = parsedArr[j] as String
                                            val fixedUrl = fixImageUrl(urlRaw)
                                            if (fixedUrl != "") {
                                                images.push(fixedUrl)
                                            }
                                            j++
                                        }
                                    }
                                }
                            } else {
                                // 纯字符串 URL
                                val fixedUrl = fixImageUrl(strRaw)
                                // A single plain URL is added even next to a main image, but never
                                // twice. Main "a.png" with image_urls "a.png" gives ["a.png"],
                                // while image_urls "b.png" gives ["a.png","b.png"].
                                if (fixedUrl != "" && images.indexOf(fixedUrl) == -1) {
                                    images.push(fixedUrl)
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        console.error("解析图片数组失败:", e)
                    }
                }
                
                // 3. 兜底逻辑
                if (numberEquals(images.length, 0)) {
                    // The placeholder keeps images non-empty, so images[0] below always exists.
                    images.push("/static/default-product.png")
                }
                
                // Safe numbers
                val safePrice = item.getNumber("base_price") ?: item.getNumber("price") ?: 0
                val safeOriginalPrice = item.getNumber("market_price") ?: item.getNumber("original_price") ?: safePrice
                val safeStock = item.getNumber("total_stock") ?: item.getNumber("available_stock") ?: item.getNumber("stock") ?: 0
                val safeSales = item.getNumber("sale_count") ?: item.getNumber("sales") ?: 0
                
                // Prices, stock and sales are written twice: under the camelCase fields and under
                // the price/originalPrice/stock/sales synonyms. status defaults to 1 when the
                // column is absent. Unlike parseProductFromRaw, none of the snake_case fields such
                // as merchant_id or shop_name are passed here.
                val product = Product(
                    id = item.getString("id") ?: "",
                    categoryId = item.getString("category_id") ?: "",
                    merchantId = item.getString("merchant_id") ?: "",
                    name = item.getString("name") ?: "",
                    description = item.getString("description") ?: "",
                    basePrice = safePrice,
                    marketPrice = safeOriginalPrice,
                    totalStock = safeStock,
                    saleCount = safeSales,
                    status = item.getNumber("status") ?: 1,
                    createdAt = item.getString("created_at") ?: "",
                    mainImage = if (images.length > 0) images[0] else "",
                    images = images,
                    
                    // Mapped Synonyms
                    price = safePrice,
                    originalPrice = safeOriginalPrice,
                    stock = safeStock,
                    sales = safeSales
                )
                mappedData.push(product)
                i++
            }
            
            return PaginatedResponse(
                data = mappedData,
                total = tableRes.total ?: 0,
                page = page,
                limit = limit,
                hasMore = tableRes.hasmore ?: false
            )
        } catch (error: Throwable) {
            // Any exception, including a failed cast in the mapping loop, ends in the same empty
            // page as a failed query.
            console.error("获取商户商品异常:", error)
            return PaginatedResponse(
                data = UTSArray<Product>(),
                total = 0,
                page = page,
                limit = limit,
                hasMore = false
            )
        }
    }

    /**
     * Reports a follow by the exact count of matching ml_shop_follows rows rather than by the rows
     * returned. limit(1) keeps the payload to at most one row while the count still covers all
     * matches. A missing total reads as 0, so the answer is false, and an exception also gives
     * false.
     */
    suspend fun checkShopFollowed(shopId: String, userId: String): Boolean {
        try {
            val res = supaInstance.from("ml_shop_follows")
                .select("id", object : UTSJSONObject() {
                    var count = "exact"
                })
                .eq("shop_id", shopId)
                .eq("user_id", userId)
                .limit(1)
                .execute()
                .await()
            return (res.total ?: 0) > 0
        }
        catch (e: Throwable) {
            console.error("Check follow error:", e)
            return false
        }
    }
    /**
     * Copies every line of a past order into the cart. The order is deep-copied through JSON, and
     * its lines are read from "ml_order_items" (the nested key that getOrders and getOrderDetail
     * return) or else from "items". An order without lines, or with an empty list, resolves false.
     * Otherwise the Boolean from each addToCart is not inspected, so true means every line with a
     * product_id was attempted.
     */
    suspend fun rePurchaseTask(order: Any): Boolean {
        try {
            val orderObj = JSON.parse(JSON.stringify(order)) as UTSJSONObject
            var itemsKey = "ml_order_items"
            var itemsRaw: Any? = orderObj.get(itemsKey)
            if (itemsRaw == null) {
                itemsKey = "items"
                itemsRaw = orderObj.get(itemsKey)
            }
            if (itemsRaw == null) return false
            val items = itemsRaw as UTSArray<Any>
            if (numberEquals(items.length, 0)) return false
            var i: Number = 0
            while(i < items.length){
                val item = JSON.parse(JSON.stringify(items[i])) as UTSJSONObject
                val productId = item.getString("product_id")
                val skuId = item.getString("sku_id")
                // A missing quantity re-adds one unit.
                val quantity = item.getNumber("quantity") ?: 1
                if (productId != null) {
                    // The calls are awaited one after another, so each addToCart lookup sees rows
                    // written by the previous one. Two order lines for the same product and SKU
                    // therefore end up as one cart row with the quantities summed. A missing
                    // sku_id is passed as "", which addToCart treats as no SKU.
                    addToCart(productId, quantity, skuId ?: "", "").await()
                }
                i++
            }
            return true
        }
        catch (e: Throwable) {
            console.error("rePurchase error", e)
            return false
        }
    }
    /**
     * Searches one page of ml_products_detail_view and filters it in memory. Only rows whose
     * status is the number 1 are kept, and only if their name, description, subtitle or brand_name
     * contains the keyword, ignoring case. The keyword is not sent to the server, so a page can
     * hold fewer than limit matches, and total and hasMore describe the unfiltered query.
     */
    suspend fun searchProductsTask(keyword: String, page: Number, limit: Number, sortBy: String, ascending: Boolean): PaginatedResponse<Product> {
        try {
            var query = supaInstance.from("ml_products_detail_view")
                .select("*", object : UTSJSONObject() {
                    var count = "exact"
                })
            // "price" sorts by base_price in the requested direction; any other sortBy value sorts
            // by sale_count descending and ignores ascending.
            if (sortBy == "price") {
                query = query.order("base_price", OrderOptions(ascending = ascending))
            } else {
                if (sortBy == "sales" || sortBy == "sale_count") {
                    query = query.order("sale_count", OrderOptions(ascending = false))
                } else {
                    query = query.order("sale_count", OrderOptions(ascending = false))
                }
            }
            val response = query.page(page).limit(limit).execute().await()
            if (response.error != null) {
                console.error("搜索商品失败:", response.error)
                return PaginatedResponse(UTSArray(), 0, page, limit, false)
            }
            // No error but null data also gives an empty page.
            val rawData = response.data ?: return PaginatedResponse(UTSArray(), 0, page, limit, false)
            val products = UTSArray<Product>()
            val rawList = rawData as UTSArray<Any>
            // An empty keyword matches every row, because indexOf("") returns 0 rather than -1.
            val keywordLower = keyword.toLowerCase()
            var i: Number = 0
            // Keep only products with status 1 whose text fields contain the keyword
            while(i < rawList.length){
                val item = rawList[i]
                val prodObj = JSON.parse(JSON.stringify(item)) as UTSJSONObject
                val rawStatus = prodObj.get("status")
                var statusNum: Number = 0
                // Only a JSON number counts: a status stored as the string "1" fails the typeof
                // test, stays 0, and the row is skipped.
                if (UTSAndroid.`typeof`(rawStatus) == "number") statusNum = rawStatus as Number
                if (!numberEquals(statusNum, 1)) {
                    i++
                    continue
                }
                // safeGetString yields "" for missing or non-string fields, so lowercasing and
                // searching never meet null.
                val name = safeGetString(prodObj, "name").toLowerCase()
                val desc = safeGetString(prodObj, "description").toLowerCase()
                val subtitle = safeGetString(prodObj, "subtitle").toLowerCase()
                val brandName = safeGetString(prodObj, "brand_name").toLowerCase()
                val matchName = !numberEquals(name.indexOf(keywordLower), -1)
                val matchDesc = !numberEquals(desc.indexOf(keywordLower), -1)
                val matchSub = !numberEquals(subtitle.indexOf(keywordLower), -1)
                val matchBrand = !numberEquals(brandName.indexOf(keywordLower), -1)
                if (matchName || matchDesc || matchSub || matchBrand) {
                    // The original row, not the copy, is parsed; parseProductFromRaw makes its own
                    // JSON copy.
                    products.push(parseProductFromRaw(item))
                }
                i++
            }
            // The filtered count is used as total only when the server sent none.
            return PaginatedResponse(products, response.total ?: products.length, page, limit, response.hasmore ?: false)
        }
        catch (e: Throwable) {
            console.error("搜索商品异常:", e)
            return PaginatedResponse(UTSArray<Product>(), 0, page, limit, false)
        }
    }

    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("SupabaseService", "utils/supabaseService.uts", 455, 7)
    }
    // 获取当前用户ID
    fun getCurrentUserId(): String? {
        // Resolves the signed-in user's id without waiting: the session user's "id" first, then
        // the "user_id" value from local storage. When a session user exists, its id is returned
        // even if it is null, and storage is not consulted. Any exception, for example a stored
        // value that is not a string failing the cast, gives null.
        try {
            val session = supaInstance.getSession();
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
        // Makes sure a user id is available before user-scoped calls. If the current session has
        // no user, it hydrates the session from storage and reads it again. Whenever an id is
        // found, it is also written to the "user_id" storage key so the synchronous fallback in
        // getCurrentUserId stays in step. There is no try/catch, so a failing hydration rejects
        // the returned promise.
        return wrapUTSPromise(suspend suspend@{
            val session = supaInstance.getSession();
            // The session object is read once here. After hydration the code works with
            // refreshedSession, and the check further down still sees this first object.
            if (session.user == null) {
                console.log("Session user is null, attempting to hydrate from storage...", " at utils/supabaseService.uts:488");
                await(supaInstance.hydrateSessionFromStorage())
                val refreshedSession = supaInstance.getSession();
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

            if (session.user != null) {
                 val user = session.user!!;
                 val uid = user.getString("id")
                 if (uid != null) {
                     // Ensure sync
                     setStorageSync("user_id", uid);
                     return@suspend uid
                 }
            }

            // Reached when neither session yields an id; getCurrentUserId then reads the session
            // again and finally falls back to storage.
            return@suspend this.getCurrentUserId()
        })
    };
    // 获取所有分类
    fun getCategories(): UTSPromise<UTSArray<Category>> {
        // Each of these get methods only wraps a suspend fetch helper in a UTSPromise so
        // promise-based callers can await it. Filtering, mapping and error handling live in the
        // helper.
        return wrapUTSPromise { fetchCategories() }
    }
    // 根据ID获取分类信息
    fun getCategoryById(categoryId: String): UTSPromise<Category?> {
        return wrapUTSPromise { fetchCategoryById(categoryId) }
    }
    // 获取父分类列表
    fun getParentCategories(): UTSPromise<UTSArray<Category>> {
        return wrapUTSPromise { fetchParentCategories() }
    }
    // 获取指定父分类下的子分类列表
    fun getSubCategories(parentId: String): UTSPromise<UTSArray<Category>> {
        return wrapUTSPromise { fetchSubCategories(parentId) }
    }
    // 获取分类图标
    fun getCategoryIcon(item: UTSJSONObject): String {
        // Chooses an icon for a category. A non-empty "icon" wins, then "icon_url", then an emoji
        // picked by keywords in "name", and "📦" when nothing matches. Fields that are missing or
        // not strings count as "".
        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:689") as UTSJSONObject;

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
            // The branches are tested top to bottom and the first match wins, so a name that hits
            // two groups gets the earlier one. "儿童服装" contains both "服装" and "儿童" and gets "👕",
            // not "👶".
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
        return wrapUTSPromise { fetchBrands() }
    }
    // 根据分类ID获取商品列表
    fun getProductsByCategory(categoryId: String, page: Number = 1, limit: Number = 20): UTSPromise<PaginatedResponse<Product>> {
        return wrapUTSPromise { fetchProductsByCategory(categoryId, page, limit) }
    }
    // 获取商品SKU列表
    fun getProductSkus(productId: String): UTSPromise<UTSArray<ProductSku>> {
        return wrapUTSPromise { fetchProductSkus(productId) }
    }
    // 商品搜索
    fun searchProducts(keyword: String, page: Number = 1, limit: Number = 20, sortBy: String = "sales", ascending: Boolean = false): UTSPromise<PaginatedResponse<Product>> {
        return wrapUTSPromise { searchProductsTask(keyword, page, limit, sortBy, ascending) }
    }
    // 店铺搜索
    fun searchShops(keyword: String, page: Number = 1, limit: Number = 20): UTSPromise<PaginatedResponse<Shop>> {
        return wrapUTSPromise { searchShopsTask(keyword, page, limit) }
    }
    // 根据ID获取商品详情
    fun getProductById(productId: String): UTSPromise<Product?> {
        return wrapUTSPromise { fetchProductById(productId) }
    }
    // 检查用户是否已关注店铺
    fun isShopFollowed(shopId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise { checkShopFollowed(shopId, userId) }
    }
    // 关注店铺
    fun followShop(shopId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise { followShopTask(shopId, userId) }
    }
    // 取消关注店铺
    fun unfollowShop(shopId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise { unfollowShopTask(shopId, userId) }
    }
    // 获取用户关注的店铺列表
    fun getFollowedShops(userId: String): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise { fetchFollowedShops(userId) }
    }
    // 根据商家ID获取商铺信息
    fun getShopByMerchantId(merchantId: String): UTSPromise<Shop?> {
        return wrapUTSPromise { fetchShopByMerchantId(merchantId) }
    }
    // 将原始数据解析为 Shop 对象
    fun parseShopFromRaw(item: Any): Shop {
        // Builds a Shop from any row by copying it through JSON and reading each field with the
        // two local lambdas, so missing keys never throw: strings default to "" and numbers to 0.
        // Nothing here catches errors, so a bad number value throws to the caller.
        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:1199") as UTSJSONObject;

        // null becomes "". A non-string value such as a numeric id is turned into text with
        // toString() rather than dropped, which differs from safeGetString.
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
        // null becomes 0 and real numbers pass through. Any other value is turned into text and
        // parsed as JSON, so the string "4.5" becomes 4.5, and a NaN result becomes 0. The cast
        // after JSON.parse is not guarded, so text that does not parse to a number makes this
        // lambda throw.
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
        // Same wrapper pattern; page 1 and 20 rows apply when the arguments are omitted.
        return wrapUTSPromise { fetchProductsByMerchantId(merchantId, page, limit) }
    }
    // 根据店铺ID获取商品列表
    fun getProductsByShopId(shopId: String, page: Number = 1, limit: Number = 20): UTSPromise<PaginatedResponse<Product>> {
        // fetchProductsByShopId resolves the shop to its merchant id before querying.
        return wrapUTSPromise { fetchProductsByShopId(shopId, page, limit) }
    }
    // 获取热门商品
    fun getHotProducts(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise { fetchHotProducts(limit) }
    }
    // 按销量获取商品
    fun getProductsBySales(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise { fetchProductsBySales(limit) }
    }
    // 按价格排序获取商品
    fun getProductsByPrice(limit: Number = 10, ascending: Boolean = true): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise { fetchProductsByPrice(limit, ascending) }
    }
    // 获取最新商品
    fun getProductsByNewest(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise { fetchProductsByNewest(limit) }
    }
    // 获取首页推荐商品
    fun getRecommendedProducts(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise { fetchRecommendedProducts(limit) }
    }
    // 获取折扣商品
    fun getDiscountProducts(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise { fetchDiscountProducts(limit) }
    }

    // ===================================================================
    // 获取购物车数据（关联商品详情与SKU详情，null安全）
    // 匹配CartItem接口，含商家ID回退逻辑
    // ===================================================================
    fun getCartItems(): UTSPromise<UTSArray<CartItem>> {
        // Builds the signed-in user's cart in four steps: read the cart rows newest first, collect
        // distinct product and SKU ids, fetch those products and SKUs in two batch queries, then
        // map each cart row to a CartItem with name, image, price, specs and shop. A failed
        // product or SKU query does not fail the cart; the affected items keep defaults (empty
        // name and image, price 0, shop "未知店铺"). No signed-in user, a failed cart query or any
        // exception gives an empty array.
        return wrapUTSPromise {
            try {
                val currentUserId = this.getCurrentUserId()
                if (currentUserId == null) {
                    console.warn("用户未登录，无法获取购物车", " at utils/supabaseService.uts:1926")
                    return@wrapUTSPromise _uA()
                }

                // 1. 先查询购物车基础数据
                val response = await(getSupaInstance()
                    .from("ml_shopping_cart")
                    .select("*")
                    .eq("user_id", currentUserId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute()) as AkReqResponse

                if (response.error != null) {
                    console.error("获取购物车失败:", response.error, " at utils/supabaseService.uts:1942")
                    return@wrapUTSPromise _uA()
                }

                // After a successful query, null data makes this cast throw, and the catch returns
                // an empty array.
                val cartData = response.data as UTSArray<Any>
                if (numberEquals(cartData.length, 0)) {
                    return@wrapUTSPromise _uA()
                }

                // 2. 收集所有商品ID和SKU ID (类型安全处理)
                val productIds: UTSArray<String> = _uA()
                val skuIds: UTSArray<String> = _uA()
                run {
                    var i: Number = 0
                    while (i < cartData.length) {
                        val cartItem = cartData[i]
                        var productId: String = ""
                        var skuId: String = ""

                        // Rows may already be UTSJSONObject; anything else is copied through JSON
                        // first. Both branches read the same two fields.
                        if (cartItem is UTSJSONObject) {
                            val cartObj = cartItem as UTSJSONObject
                            productId = cartObj.getString("product_id") ?: ""
                            skuId = cartObj.getString("sku_id") ?: ""
                        } else {
                            val cartObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(cartItem)), " at utils/supabaseService.uts:1837") as UTSJSONObject
                            productId = cartObj.getString("product_id") ?: ""
                            skuId = cartObj.getString("sku_id") ?: ""
                        }

                        // Duplicates are skipped so each id appears once in the batch queries:
                        // three cart rows for one product in three SKUs give one product id and
                        // three SKU ids. Empty ids are never queried.
                        if (productId != "" && !productIds.includes(productId)) {
                            productIds.push(productId)
                        }
                        if (skuId != "" && !skuIds.includes(skuId)) {
                            skuIds.push(skuId)
                        }
                        i++
                    }
                }

                // 3. 批量查询商品详情和SKU详情
                val productsMap = Map<String, Any?>()

                if (productIds.length > 0) {
                    // 将 UTSArray<String> 转换为 UTSArray<Any> 供Supabase客户端使用
                    val productIdsArray = _uA<Any>()
                    run {
                        var i: Number = 0
                        while (i < productIds.length) {
                            productIdsArray.push(productIds[i])
                            i++
                        }
                    }

                    // Only the columns the CartItem needs are selected. shop_name comes from the
                    // view, which is why the view and not ml_products is queried.
                    val productsRes = await(getSupaInstance()
                        .from("ml_products_detail_view")
                        .select("id,name,main_image_url,base_price,attributes,merchant_id,shop_name")
                        .`in`("id", productIdsArray)
                        .execute()) as AkReqResponse

                    if (productsRes.error == null && productsRes.data != null) {
                        val productsData = productsRes.data as UTSArray<Any>
                        run {
                            var i: Number = 0
                            while (i < productsData.length) {
                                val product = productsData[i]
                                var productId: String = ""

                                if (product is UTSJSONObject) {
                                    val productObj = product as UTSJSONObject
                                    productId = productObj.getString("id") ?: ""
                                } else {
                                    val productObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(product)), " at utils/supabaseService.uts:1870") as UTSJSONObject
                                    productId = productObj.getString("id") ?: ""
                                }

                                if (productId != "") {
                                    // The map stores the raw row, not the copy; the mapping step
                                    // below checks its type again before reading it.
                                    productsMap.set(productId, product)
                                }
                                i++
                            }
                        }
                    }
                }

                val skusMap = Map<String, Any?>()

                if (skuIds.length > 0) {
                    // 将 UTSArray<String> 转换为 UTSArray<Any> 供Supabase客户端使用
                    val skuIdsArray = _uA<Any>()
                    run {
                        var i: Number = 0
                        while (i < skuIds.length) {
                            skuIdsArray.push(skuIds[i])
                            i++
                        }
                    }

                    // Only id, specifications, price and image_url are needed from each SKU.
                    val skusRes = await(getSupaInstance()
                        .from("ml_product_skus")
                        .select("id, specifications, price, image_url")
                        .`in`("id", skuIdsArray)
                        .execute()) as AkReqResponse

                    if (skusRes.error == null && skusRes.data != null) {
                        val skusData = skusRes.data as UTSArray<Any>
                        run {
                            var i: Number = 0
                            while (i < skusData.length) {
                                val sku = skusData[i]
                                var skuId: String = ""

                                if (sku is UTSJSONObject) {
                                    val skuObj = sku as UTSJSONObject
                                    skuId = skuObj.getString("id") ?: ""
                                } else {
                                    val skuObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(sku)), " at utils/supabaseService.uts:1900") as UTSJSONObject
                                    skuId = skuObj.getString("id") ?: ""
                                }

                                if (skuId != "") {
                                    skusMap.set(skuId, sku)
                                }
                                i++
                            }
                        }
                    }
                }

                // 4. 转换为 UTSArray<CartItem>
                val cartItems = cartData.map<CartItem>(fun(cartItem: Any): CartItem {
                    var id: String = ""
                    var userId: String = ""
                    var productId: String = ""
                    var skuId: String = ""
                    var quantity: Number = 0
                    var selected: Boolean = false
                    var createdAt: String = ""
                    var updatedAt: String = ""
                    var merchantId: String = ""

                    // 类型安全的购物车数据提取
                    if (cartItem is UTSJSONObject) {
                        val cartObj = cartItem as UTSJSONObject
                        id = cartObj.getString("id") ?: ""
                        userId = cartObj.getString("user_id") ?: ""
                        productId = cartObj.getString("product_id") ?: ""
                        skuId = cartObj.getString("sku_id") ?: ""
                        quantity = cartObj.getNumber("quantity") ?: 0
                        selected = cartObj.getBoolean("selected") ?: false
                        createdAt = cartObj.getString("created_at") ?: ""
                        updatedAt = cartObj.getString("updated_at") ?: ""
                        merchantId = cartObj.getString("merchant_id") ?: ""
                    } else {
                        val cartObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(cartItem)), " at utils/supabaseService.uts:1936") as UTSJSONObject
                        id = cartObj.getString("id") ?: ""
                        userId = cartObj.getString("user_id") ?: ""
                        productId = cartObj.getString("product_id") ?: ""
                        skuId = cartObj.getString("sku_id") ?: ""
                        quantity = cartObj.getNumber("quantity") ?: 0
                        selected = cartObj.getBoolean("selected") ?: false
                        createdAt = cartObj.getString("created_at") ?: ""
                        updatedAt = cartObj.getString("updated_at") ?: ""
                        merchantId = cartObj.getString("merchant_id") ?: ""
                    }

                    // 获取关联数据 (类型安全，可能为 null)
                    val product = productsMap.get(productId)
                    // sku is null when the row has no SKU id or when the SKU query did not return
                    // it.
                    val sku = if (skuId != "") { if (skusMap.has(skuId)) { skusMap.get(skuId) } else { null } } else { null }

                    // 商家ID回退逻辑：merchantId优先级：购物车表 → 商品表 → 唯一兜底值
                    var finalMerchantId: String = merchantId
                    var productName: String = ""
                    var productImage: String = ""
                    var productPrice: Number = 0
                    var productSpecs: String = ""
                    var shopName: String = "未知店铺"

                    // 完整的商品详情字段回退逻辑
                    if (product != null) {
                        if (product is UTSJSONObject) {
                            val productObj = product as UTSJSONObject
                            // The cart row's own merchant_id wins; the product's merchant_id is
                            // used only when the cart row has none.
                            if (finalMerchantId == "") {
                                finalMerchantId = productObj.getString("merchant_id") ?: ""
                            }
                            productName = productObj.getString("name") ?: ""
                            productImage = productObj.getString("main_image_url") ?: ""
                            productPrice = productObj.getNumber("base_price") ?: 0
                            shopName = productObj.getString("shop_name") ?: "未知店铺"
                        } else {
                            val productObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(product)), " at utils/supabaseService.uts:1995") as UTSJSONObject
                            finalMerchantId = productObj.getString("merchant_id") ?: ""
                            productName = productObj.getString("name") ?: ""
                            productImage = productObj.getString("main_image_url") ?: ""
                            productPrice = productObj.getNumber("base_price") ?: 0
                            shopName = productObj.getString("shop_name") ?: "未知店铺"
                        }
                    }

                    // SKU详情 (覆盖默认价格、图片，并提取规格)
                    if (sku != null) {
                        if (sku is UTSJSONObject) {
                            val skuObj = sku as UTSJSONObject
                            val skuPriceNumber = skuObj.getNumber("price")
                            // A SKU price replaces the product's base_price only when it is above
                            // 0. Base 99 with a SKU price of 89 gives 89, while a SKU price of 0
                            // or a missing one keeps 99.
                            if (skuPriceNumber !== null && skuPriceNumber > 0) {
                                productPrice = skuPriceNumber
                            }
                            val skuImage = skuObj.getString("image_url") ?: ""
                            // A non-empty SKU image replaces the product's main image.
                            if (skuImage != "") {
                                productImage = skuImage
                            }

                            // specifications 类型安全处理
                            val specs = skuObj.get("specifications")
                            if (specs !== null) {
                                // A specification string is shown verbatim.
                                if (UTSAndroid.`typeof`(specs) == "string") {
                                    productSpecs = specs as String
                                } else if (specs is UTSJSONObject) {
                                    // 处理特定的键值对规格
                                    val specs_obj = specs as UTSJSONObject

                                    // 尝试获取常见的中文规格键
                                    val specParts = _uA<String>()
                                    // Known spec keys are read in this fixed order, and their
                                    // values are joined with spaces. {"颜色":"红","尺码":"XL","材质":"棉"}
                                    // gives "红 XL"; the 材质 value is dropped because at least one
                                    // known key matched. Only when none match are all values
                                    // joined in key order.
                                    val commonKeys = _uA(
                                        "规格",
                                        "颜色",
                                        "尺码",
                                        "容量",
                                        "版本",
                                        "型号"
                                    )

                                    for (key in commonKeys) {
                                        val value = specs_obj[key]
                                        if (value != null && value != "") {
                                            specParts.push("" + value.toString_number_nullable(10))
                                        }
                                    }

                                    if (specParts.length > 0) {
                                        productSpecs = specParts.join(" ")
                                    } else {
                                        // 如果没有找到常见键，提取所有值
                                        val allKeys = UTSJSONObject.keys(specs_obj)
                                        val allValues = _uA<String>()
                                        run {
                                            var i: Number = 0
                                            while (i < allKeys.length) {
                                                val key = allKeys[i]
                                                val value = specs_obj[key]
                                                if (value != null) {
                                                    allValues.push("" + value.toString_number_nullable(10))
                                                }
                                                i++
                                            }
                                        }
                                        productSpecs = allValues.join(" ")
                                    }
                                } else {
                                    // null 安全字符串化
                                    try {
                                        // Other shapes, such as an array, are serialized and
                                        // stripped: quotes and braces are removed, and commas and
                                        // colons become spaces. ["红","XL"] becomes "[红 XL]", with
                                        // the brackets kept. A failure leaves the specs empty.
                                        productSpecs = JSON.stringify(specs)
                                        productSpecs = productSpecs.replace(UTSRegExp("[\"{}]", "g"), "").replace(UTSRegExp(",", "g"), " ").replace(UTSRegExp(":", "g"), " ")
                                    } catch (e: Throwable) {
                                        productSpecs = ""
                                    }
                                }
                            }
                        } else {
                            // Applies the same price, image and specification rules as the branch
                            // above, to a SKU copied through JSON first.
                            val skuObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(sku)), " at utils/supabaseService.uts:2082") as UTSJSONObject
                            val skuPriceNumber = skuObj.getNumber("price") ?: 0
                            if (skuPriceNumber > 0) {
                                productPrice = skuPriceNumber
                            }
                            val skuImage = skuObj.getString("image_url") ?: ""
                            if (skuImage != "") {
                                productImage = skuImage
                            }

                            // specifications 类型安全处理
                            val specs = skuObj.get("specifications")
                            if (specs !== null) {
                                if (UTSAndroid.`typeof`(specs) == "string") {
                                    productSpecs = specs as String
                                } else if (specs is UTSJSONObject) {
                                    // 处理特定的键值对规格
                                    val specs_obj = specs as UTSJSONObject

                                    // 尝试获取常见的中文规格键
                                    val specParts = _uA<String>()
                                    val commonKeys = _uA(
                                        "规格",
                                        "颜色",
                                        "尺码",
                                        "容量",
                                        "版本",
                                        "型号"
                                    )

                                    for (key in commonKeys) {
                                        val value = specs_obj[key]
                                        if (value != null && value != "") {
                                            specParts.push("" + value.toString_number_nullable(10))
                                        }
                                    }

                                    if (specParts.length > 0) {
                                        productSpecs = specParts.join(" ")
                                    } else {
                                        // 如果没有找到常见键，提取所有值
                                        val allKeys = UTSJSONObject.keys(specs_obj)
                                        val allValues = _uA<String>()
                                        run {
                                            var i: Number = 0
                                            while (i < allKeys.length) {
                                                val key = allKeys[i]
                                                val value = specs_obj[key]
                                                if (value != null) {
                                                    allValues.push("" + value.toString_number_nullable(10))
                                                }
                                                i++
                                            }
                                        }
                                        productSpecs = allValues.join(" ")
                                    }
                                } else {
                                    // null 安全字符串化
                                    try {
                                        productSpecs = JSON.stringify(specs)
                                        productSpecs = productSpecs.replace(UTSRegExp("[\"{}]", "g"), "").replace(UTSRegExp(",", "g"), " ").replace(UTSRegExp(":", "g"), " ")
                                    } catch (e: Throwable) {
                                        productSpecs = ""
                                    }
                                }
                            }
                        }
                    }

                    // shop_id is never empty: rows without any merchant get "unknown_shop" there,
                    // while merchant_id keeps the empty string.
                    val displayMerchantId = if (finalMerchantId != "") finalMerchantId else "unknown_shop"

                    // 构建类型安全的 CartItem 返回对象
                    return CartItem(
                        id = id,
                        user_id = userId,
                        product_id = productId,
                        sku_id = skuId,
                        merchant_id = finalMerchantId,
                        quantity = quantity,
                        selected = selected,
                        product_name = productName,
                        product_image = productImage,
                        product_price = productPrice,
                        product_specs = productSpecs,
                        shop_id = displayMerchantId,
                        shop_name = shopName,
                        created_at = createdAt,
                        updated_at = updatedAt
                    )
                })

                return@wrapUTSPromise cartItems
            } catch (err: Throwable) {
                console.error("获取购物车异常:", err, " at utils/supabaseService.uts:2291")
                return@wrapUTSPromise _uA()
            }
        }
    }

	// 通知相关函数
	open fun getUserNotifications(type: String? = null): UTSPromise<UTSArray<Notification>> {
		// Lists the signed-in user's notifications, newest first, optionally of one type. Each row
		// is copied through JSON and read with local helpers, so a field of the wrong type becomes
		// "" or false instead of throwing. extra_data is kept only when stored as a string, so a
		// JSON object there comes back as "". No user, a query error, null data or an exception
		// all resolve to an empty array.
		return wrapUTSPromise(suspend w@{
			try {
				console.log("[getUserNotifications] 开始获取通知", " at utils/supabaseService.uts:2299")
				
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@w utsArrayOf()
				}

				var query = supaInstance.from("ml_notifications").select("*")
					.eq("user_id", userId)
				
				// A null type returns every type; an empty string is still applied as a filter on
				// type = "".
				if (type != null) {
					query = query.eq("type", type)
				}
				val response = await(query
					.order("created_at", OrderOptions(ascending = false))
					.execute()
				)

				if (response.error != null) {
					console.error("获取通知失败:", response.error, " at utils/supabaseService.uts:2315")
					return@w utsArrayOf()
				}
				
				val data = response.data
				if (data == null) {
					return@w utsArrayOf()
				}
				
				val notifications: UTSArray<Notification> = utsArrayOf()
				val rawList = data as UTSArray<Any?>
				console.log("[getUserNotifications] 获取到通知数量:", rawList.length, " at utils/supabaseService.uts:2324")
				
				for (item in rawList) {
					// 强转数据为标准通知对象
					val noteObj = JSON.parse(JSON.stringify(item)) as UTSJSONObject
					
					// The helpers are declared inside the loop so they read the current row's
					// noteObj.
					fun getSafeString(key: String): String {
						val kVal = noteObj.get(key)
						return if (kVal == null) ""
							else if (UTSAndroid.`typeof`(kVal) == "string") kVal as String
							else ""
					}
					
					fun getSafeBoolean(key: String): Boolean {
						val kVal = noteObj.get(key)
						// Booleans pass through, and the number 1 counts as read. is_read 1 gives
						// true, 0 gives false, and the string "true" gives false.
						return if (kVal == null) false
							else if (UTSAndroid.`typeof`(kVal) == "boolean") kVal as Boolean
							else if (UTSAndroid.`typeof`(kVal) == "number") numberEquals(kVal as Number, 1)
							else false
					}

					// Arguments are positional, so their order must match the Notification
					// constructor.
					notifications.push(Notification(
						getSafeString("id"),
						getSafeString("user_id"),
						getSafeString("type"),
						getSafeString("title"),
						getSafeString("content"),
						getSafeString("icon_url"),
						getSafeString("link_url"),
						getSafeBoolean("is_read"),
						getSafeString("extra_data"),
						getSafeString("created_at")
					))
				}
				return@w notifications
			} catch (e: Throwable) {
				console.error("获取通知异常:", e, " at utils/supabaseService.uts:2368")
				return@w utsArrayOf()
			}
		})
	}

	// 聊天相关函数
	open fun getChatRooms(): UTSPromise<UTSArray<ChatRoom>> {
		// Lists the signed-in user's chat rooms, most recently updated first, reading each field
		// with the same type-checked helpers as getUserNotifications. unread_count must be a
		// number or it becomes 0, and is_top accepts a boolean or the number 1. Failures resolve
		// to an empty array.
		return wrapUTSPromise(suspend w@{
			try {
				console.log("[getChatRooms] 开始获取聊天会话", " at utils/supabaseService.uts:2376")
				
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@w utsArrayOf()
				}

				val response = await(supaInstance.from("ml_chat_rooms").select("*")
					.eq("user_id", userId)
					.order("updated_at", OrderOptions(ascending = false))
					.execute()
				)

				if (response.error != null) {
					console.error("获取聊天会话失败:", response.error, " at utils/supabaseService.uts:2388")
					return@w utsArrayOf()
				}

				val data = response.data
				if (data == null) {
					return@w utsArrayOf()
				}

				val rooms: UTSArray<ChatRoom> = utsArrayOf()
				val rawList = data as UTSArray<Any?>
				console.log("[getChatRooms] 获取到会话数量:", rawList.length, " at utils/supabaseService.uts:2397")
				
				for (item in rawList) {
					// 将每一项转为 JSON 对象并安全提取
					val roomObj = JSON.parse(JSON.stringify(item)) as UTSJSONObject
					
					// 内部辅助函数：安全获取字符串，防止 null 报错
					fun getSafeString(key: String): String {
						val kVal = roomObj.get(key)
						return if (kVal == null) ""
							else if (UTSAndroid.`typeof`(kVal) == "string") kVal as String
							else ""
					}
					
					// 内部辅助函数：安全获取数字
					fun getSafeNumber(key: String): Number {
						val kVal = roomObj.get(key)
						return if (kVal == null) 0
							else if (UTSAndroid.`typeof`(kVal) == "number") kVal as Number
							else 0
					}
					
					// 内部辅助函数：安全获取布尔值
					fun getSafeBoolean(key: String): Boolean {
						val kVal = roomObj.get(key)
						return if (kVal == null) false
							else if (UTSAndroid.`typeof`(kVal) == "boolean") kVal as Boolean
							else if (UTSAndroid.`typeof`(kVal) == "number") numberEquals(kVal as Number, 1)
							else false
					}

					rooms.push(ChatRoom(
						getSafeString("id"),
						getSafeString("user_id"),
						getSafeString("merchant_id"),
						getSafeString("shop_name"),
						getSafeString("shop_logo"),
						getSafeString("last_message"),
						getSafeString("last_message_at"),
						getSafeNumber("unread_count"),
						getSafeBoolean("is_top"),
						getSafeString("created_at"),
						getSafeString("updated_at")
					))
				}
				return@w rooms
			} catch (e: Throwable) {
				console.error("获取聊天会话异常:", e, " at utils/supabaseService.uts:2442")
				return@w utsArrayOf()
			}
		})
	}

	/**
	 * Returns the 50 newest messages in which the signed-in user is sender or receiver, across all
	 * conversations, each converted by chatMessageFromRaw. The or() string uses the PostgREST
	 * "column.eq.value" form with the user id inserted directly.
	 */
	open fun getUserChatMessages(): UTSPromise<UTSArray<ChatMessage>> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@w utsArrayOf()
				}

				val response = await(supaInstance.from("ml_chat_messages").select("*")
					.or("sender_id.eq." + userId + ",receiver_id.eq." + userId)
					.order("created_at", OrderOptions(ascending = false)).limit(50)
					.execute()
				)

				if (response.error != null) {
					console.error("获取聊天记录失败:", response.error, " at utils/supabaseService.uts:2462")
					return@w utsArrayOf()
				}

				// With no error, null data makes this cast throw, and the catch returns an empty
				// array.
				return@w (response.data as UTSArray<Any?>).map(fun(item): ChatMessage { return chatMessageFromRaw(item) })
			} catch (e: Throwable) {
				console.error("获取聊天记录异常:", e, " at utils/supabaseService.uts:2467")
				return@w utsArrayOf()
			}
		})
	}

	/**
	 * Unwraps the "messages" field that loadChatMessages puts around fetchChatMessages. There is
	 * no try/catch, so a failure rejects the promise.
	 */
	open fun getChatMessages(merchantId: String, page: Number = 1, pageSize: Number = 20): UTSPromise<UTSArray<ChatMessage>> {
		return wrapUTSPromise(suspend w@{
			val res = await<UTSJSONObject>(loadChatMessages(merchantId, page, pageSize))
			return@w res.get("messages") as UTSArray<ChatMessage>
		})
	}

	/**
	 * 发送聊天消息
	 */
	open fun sendChatMessage(content: String, toId: String? = null, type: String = "text"): UTSPromise<Boolean> {
		// Inserts one message from the signed-in user, with is_from_user true and the client clock
		// as created_at. receiver_id is added only when toId is given. Resolves false when no user
		// is signed in, when the insert reports an error, or on an exception.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val isFromUser = true // 预设为 true
				
				val payload = _uO(
					"sender_id" to userId,
					"content" to content,
					"msg_type" to type,
					"is_from_user" to isFromUser,
					"created_at" to Date().toISOString()
				)
				if (toId != null) {
					payload.set("receiver_id", toId)
				}
				
				val ires = supaInstance.from("ml_chat_messages").insert(payload).execute().await()
				if (ires.error != null) {
					console.error("发送消息失败:", ires.error, " at utils/supabaseService.uts:2566");
					return@w false
				}
				return@w true
			} catch (e: Throwable) {
				console.error("发送消息异常:", e, " at utils/supabaseService.uts:2571");
				return@w false
			}
		})
	}
	
	/**
	 * 模拟客服自动回复
	 */
	open fun simulateServiceReply(content: String): UTSPromise<Boolean> {
		// Inserts a message addressed to the signed-in user, with is_from_user false and no
		// sender_id, so it appears as an incoming reply. Errors resolve to false without logging.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val res = supaInstance.from("ml_chat_messages").insert(_uO(
					"receiver_id" to userId, // 给当前用户发
					"content" to content,
					"msg_type" to "text",
					"is_from_user" to false, // 标记为系统/客服
					"created_at" to Date().toISOString()
				)).execute().await()
				return@w res.error == null
			} catch (e: Throwable) {
				return@w false
			}
		})
	}
	
	/**
	 * 添加商品到购物车
	 * @param productId 商品ID
	 * @param quantity 数量
	 * @param skuId SKU ID (可选)
	 * @param merchantId 商家ID (可选)
	 */
	open fun addToCart(productId: String, quantity: Number = 1, skuId: String = "", merchantId: String = ""): UTSPromise<Boolean> {
		// Adds a product to the signed-in user's cart, merging with an existing row for the same
		// product and SKU. Empty skuId and merchantId mean none. When a row is found, its quantity
		// is increased by the given amount and updated; otherwise a new selected row is inserted.
		// Resolves true only when the write reports no error.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId();
				if (userId == null) {
					console.error("用户未登录，无法添加商品到购物车", " at utils/supabaseService.uts:2603");
					return@w false;
				}
				
				// 空字符串视为 null
				val realSkuId = if (skuId.length > 0) skuId else null
				val realMerchantId = if (merchantId.length > 0) merchantId else null
				
				// 1. 检查购物车是否已有该商品
				// 使用链式调用方式
				var query = supaInstance.from("ml_shopping_cart")
					.select("*")
					.eq("user_id", userId)
					.eq("product_id", productId)
				
				if (realSkuId != null) {
					query = query.eq("sku_id", realSkuId)
				} else {
					// A missing SKU is matched with IS NULL, since in SQL an equality test against
					// NULL never matches.
					query = query.`is`("sku_id", null)
				}
				
				// The error of this lookup is not read; only data decides between update and
				// insert, so a lookup that returns nothing falls through to the insert branch.
				val checkResponse = query.single().execute().await();
				
				var checkData : Any? = null;
				// The single row may arrive as an object or as an array. An array's first element
				// is used, and an empty array counts as no row.
				if (checkResponse.data != null) {
				    val d = checkResponse.data as Any;
				    if (UTSArray.isArray(d)) {
				         val arr = d as UTSArray<Any>;
				         if (arr.length > 0) {
				             checkData = arr[0];
				         }
				    } else {
				         checkData = d;
				    }
				}
				
				if (checkData != null) {
					console.log("Found existing cart item:", JSON.stringify(checkData), " at utils/supabaseService.uts:2642");
					// 更新数量
					var cartId : String? = null;
					var currentQuantityVar : Number? = null;
					if (checkData is UTSJSONObject) {
						cartId = checkData.getString("id");
						currentQuantityVar = checkData.getNumber("quantity");
					} else {
						// 非 UTSJSONObject 时经 JSON 转换后读取
						val obj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(checkData)), " at utils/supabaseService.uts:2498") as UTSJSONObject;
						cartId = obj.getString("id");
						currentQuantityVar = obj.getNumber("quantity");
					}
					// Without an id the existing row cannot be targeted, so the call stops with
					// false instead of inserting a duplicate.
					if (cartId == null) {
						console.error("购物车已有商品但缺少ID，无法更新. Data:", JSON.stringify(checkData), " at utils/supabaseService.uts:2677");
						return@w false;
					}
					// 类型安全地解析数量
					// 如果 currentQuantityVar 是数字直接使用，否则转成字符串再解析
					var currentQty : Number = 0;
					// A null quantity becomes "0" and then 0, so an existing row with no quantity
					// is treated as empty.
					if (UTSAndroid.`typeof`(currentQuantityVar) == "number") {
						currentQty = currentQuantityVar as Number;
					} else {
						val qtyStr = "" + (currentQuantityVar ?: 0).toString(10);
						currentQty = parseInt(qtyStr);
					}
					
					// Existing 2 plus an added 3 writes 5.
					val updated_quantity = currentQty + quantity;
					
					// 更新购物车数量
					var updatePayload = object : UTSJSONObject()
					{
						var quantity = updated_quantity
						var merchant_id = realMerchantId
					}
					
					val updateResponse = supaInstance.from("ml_shopping_cart")
						.update(updatePayload)
						.eq("id", cartId)
						.execute().await();
						
					if (updateResponse.error != null) {
					     console.error("添加商品到购物车失败:", updateResponse.error, " at utils/supabaseService.uts:2701");
					     return@w false;
					}
				} else {
					// 2. 添加新商品到购物车
					// checkData 为 null，说明查询成功但无记录
					// 现在插入新记录
					val cartData = UTSJSONObject()
					cartData.set("user_id", userId)
					cartData.set("product_id", productId)
					cartData.set("sku_id", realSkuId)
					cartData.set("quantity", quantity)
					cartData.set("selected", true)
					cartData.set("created_at", Date().toISOString())
					cartData.set("updated_at", Date().toISOString())
					if (realMerchantId != null) {
						cartData.set("merchant_id", realMerchantId)
					}
					
					val insertResponse = supaInstance.from("ml_shopping_cart").insert(cartData).execute().await();
					
					if (insertResponse.error != null) {
					    console.error("添加商品到购物车失败:", insertResponse.error, " at utils/supabaseService.uts:2701");
					    return@w false;
					}
				}
				
				return@w true;
			} catch (e: Throwable) {
				console.error("添加商品到购物车异常:", e, " at utils/supabaseService.uts:2707");
				return@w false;
			}
		});
	}

	// 更新购物车商品数量
	open fun updateCartItemQuantity(cartItemId: String, quantity: Number): UTSPromise<Boolean> {
		// Sets a cart row's quantity for the signed-in user. Any quantity below 1, such as 0 or
		// 0.5, deletes the row through deleteCartItem instead. The update matches both id and
		// user_id, so a row belonging to another user is not changed.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新购物车", " at utils/supabaseService.uts:2717")
					return@w false
				}
				
				if (quantity < 1) {
					// 如果数量小于1，则删除商品
					return@w await(this.deleteCartItem(cartItemId))
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.update(_uO("quantity" to quantity, "updated_at" to (Date().toISOString())))
					.eq("id", cartItemId)
					.eq("user_id", userId)
					.execute())
				
				if (response.error != null) {
					console.error("更新购物车商品数量失败:", response.error, " at utils/supabaseService.uts:2737")
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("更新购物车商品数量异常:", e, " at utils/supabaseService.uts:2743")
				return@w false
			}
		})
	}
	
	// 更新购物车商品选中状态
	open fun updateCartItemSelection(cartItemId: String, selected: Boolean): UTSPromise<Boolean> {
		// Writes the selected flag and updated_at for one cart row, matched by id and the
		// signed-in user's id.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新购物车", " at utils/supabaseService.uts:2753")
					return@w false
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.update(_uO("selected" to selected, "updated_at" to (Date().toISOString())))
					.eq("id", cartItemId)
					.eq("user_id", userId)
					.execute())
				
				if (response.error != null) {
					console.error("更新购物车商品选中状态失败:", response.error, " at utils/supabaseService.uts:2768")
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("更新购物车商品选中状态异常:", e, " at utils/supabaseService.uts:2774")
				return@w false
			}
		})
	}
	
	// 批量更新购物车商品选中状态
	open fun batchUpdateCartItemSelection(cartItemIds: UTSArray<String>, selected: Boolean): UTSPromise<Boolean> {
		// Writes the same selected flag to every listed cart row of the signed-in user in one
		// request. Ids belonging to other users do not match the user_id filter.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新购物车")
					return@w false
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.update(_uO("selected" to selected, "updated_at" to (Date().toISOString())))
					.eq("user_id", userId)
					.`in`("id", cartItemIds as UTSArray<Any>)
					.execute())
				
				if (response.error != null) {
					console.error("批量更新购物车商品选中状态失败:", response.error)
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("批量更新购物车商品选中状态异常:", e)
				return@w false
			}
		})
	}
	
	// 删除购物车商品
	open fun deleteCartItem(cartItemId: String): UTSPromise<Boolean> {
		// Delegates to deleteCartItemTask; updateCartItemQuantity also routes here for quantities
		// below 1.
		return wrapUTSPromise { deleteCartItemTask(cartItemId) }
	}
	
	// 批量删除购物车商品
	open fun batchDeleteCartItems(cartItemIds: UTSArray<String>): UTSPromise<Boolean> {
		// Deletes the listed cart rows of the signed-in user in one request; createOrder calls
		// this with the ids of purchased cart rows.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法删除购物车商品")
					return@w false
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.delete()
					.eq("user_id", userId)
					.`in`("id", cartItemIds as UTSArray<Any>)
					.execute())
				
				if (response.error != null) {
					console.error("批量删除购物车商品失败:", response.error)
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("批量删除购物车商品异常:", e)
				return@w false
			}
		})
	}
	
	// 清空购物车
	open fun clearCart(): UTSPromise<Boolean> {
		// Deletes every cart row of the signed-in user.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法清空购物车", " at utils/supabaseService.uts:2884")
					return@w false
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.eq("user_id", userId)
					.delete()
					.execute())
				
				if (response.error != null) {
					console.error("清空购物车失败:", response.error, " at utils/supabaseService.uts:2895")
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("清空购物车异常:", e, " at utils/supabaseService.uts:2901")
				return@w false
			}
		})
	}
	
	// 获取用户地址列表
	open fun getAddresses(): UTSPromise<UTSArray<UserAddress>> {
		return wrapUTSPromise(suspend w@{
			// fetchAddresses receives this service. There is no try/catch here, so a failure
			// inside it rejects the promise.
			return@w fetchAddresses(this)
		})
	}
	
	// 根据ID获取地址信息
	open fun getAddressById(addressId: String): UTSPromise<UserAddress?> {
		// Reads one address of the signed-in user. The select adds renamed copies of the stored
		// columns using the PostgREST alias:column form: receiver_name also appears as
		// recipient_name, receiver_phone as phone, and address_detail as detail_address, which are
		// the names UserAddress is parsed with. No signed-in user, a query error or an exception
		// gives null.
		return wrapUTSPromise(suspend w@{
			val userId = this.getCurrentUserId()
			if (userId == null) {
				console.warn("用户未登录，无法获取地址", " at utils/supabaseService.uts:2978")
				return@w null
			}
			
			try {
				// 从ml_user_addresses获取地址信息
				val response = await(getSupaInstance()
					.from("ml_user_addresses")
					.select("*, recipient_name:receiver_name, phone:receiver_phone, detail_address:address_detail")
					.eq("id", addressId)
					.eq("user_id", userId)
					.single()
					.execute())
				
				if (response.error != null) {
					console.error("获取地址详情失败:", response.error, " at utils/supabaseService.uts:2993")
					return@w null
				}
				
				// 使用类型断言
				return@w JSON.parse<UserAddress>(JSON.stringify(response.data))
			}
			catch (e: Throwable) {
				console.error("获取地址详情异常:", e, " at utils/supabaseService.uts:2999")
				return@w null
			}
		})
	}

	/**
	 * Wraps table calls for addresses and orders. Each public method resolves its promise to a result
	 * and never rejects: every failure is logged and mapped to false.
	 */
	// 地址管理相关函数
	
	/**
	 * 添加收货地址
	 */
	open fun addAddress(address: AddAddressParams): UTSPromise<Boolean> {
		// When the new address is the default, every default of the user is cleared first, so the
		// inserted row becomes the only default; the clearing is awaited before the insert. The
		// insert row comes from addAddressInsertData, which maps the parameter names to the
		// table's column names.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法添加地址", " at utils/supabaseService.uts:3009")
					return@w false
				}
				
				// 如果设置为默认地址，先取消其他默认地址
				if (address.is_default == true) {
					clearDefaultAddress(userId).await()
				}
				
				val response = supaInstance.from("ml_user_addresses").insert(addAddressInsertData(userId, address)).execute().await()
				if (response.error != null) {
					console.error("添加地址失败:", response.error, " at utils/supabaseService.uts:3036")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("添加地址异常:", error, " at utils/supabaseService.uts:3042")
				return@w false
			}
		})
	}
	
	/**
	 * 更新收货地址
	 */
	open fun updateAddress(addressId: String, address: UpdateAddressParams): UTSPromise<Boolean> {
		// Updates only the fields that are not null in the parameters, renaming them to column
		// names (recipient_name to receiver_name, phone to receiver_phone, detail_address to
		// address_detail), and always sets updated_at. Setting is_default true clears the user's
		// other defaults first, while false only changes this row. The update matches both id and
		// user_id.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新地址", " at utils/supabaseService.uts:3052")
					return@w false
				}
				
				// 如果设置为默认地址，先取消其他默认地址
				if (address.is_default == true) {
					clearDefaultAddress(userId).await()
				}
				
				val updateData = updateAddressUpdateData(UTSSourceMapPosition("updateData", "utils/supabaseService.uts", 2868, 19))
				
				// 只包含提供的字段
				if (address.recipient_name != null) {
					updateData.set("receiver_name", address.recipient_name)
				}
				if (address.phone != null) {
					updateData.set("receiver_phone", address.phone)
				}
				if (address.province != null) {
					updateData.set("province", address.province)
				}
				if (address.city != null) {
					updateData.set("city", address.city)
				}
				if (address.district != null) {
					updateData.set("district", address.district)
				}
				if (address.detail_address != null) {
					updateData.set("address_detail", address.detail_address)
				}
				if (address.postal_code != null) {
					updateData.set("postal_code", address.postal_code)
				}
				if (address.is_default != null) {
					updateData.set("is_default", address.is_default)
				}
				if (address.label != null) {
					updateData.set("label", address.label)
				}
				updateData.set("updated_at", Date().toISOString())
				
				val response = supaInstance.from("ml_user_addresses").update(updateData).eq("id", addressId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("更新地址失败:", response.error, " at utils/supabaseService.uts:3082")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("更新地址异常:", error, " at utils/supabaseService.uts:3088")
				return@w false
			}
		})
	}
	
	/**
	 * 确认收货
	 */
	open fun confirmReceipt(orderId: String): UTSPromise<ConfirmReceiptResponse> {
		// confirmReceiptAction receives this service and the order id, and its result is returned
		// as is.
		return wrapUTSPromise { confirmReceiptAction(this, orderId) }
	}
	
	/**
	 * 取消订单
	 */
	open fun cancelOrder(orderId: String): UTSPromise<Boolean> {
		// Writes the payload from cancelOrderUpdateData to one order of the signed-in user,
		// matched by id and user_id. No status check happens on the client. Resolves false when no
		// user is signed in, on an error, or on an exception.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val response = supaInstance.from("ml_orders").update(cancelOrderUpdateData()).eq("id", orderId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("取消订单失败:", response.error, " at utils/supabaseService.uts:3142")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("取消订单异常:", error, " at utils/supabaseService.uts:3148")
				return@w false
			}
		})
	}
	
	/**
	 * 删除订单
	 */
	open fun deleteOrder(orderId: String): UTSPromise<Boolean> {
		// Removes the order row itself, matched by id and the signed-in user's id; nothing here
		// touches its ml_order_items rows.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val response = supaInstance.from("ml_orders").delete().eq("id", orderId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("删除订单失败:", response.error, " at utils/supabaseService.uts:3169")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("删除订单异常:", error, " at utils/supabaseService.uts:3175")
				return@w false
			}
		})
	}
	
	/**
	 * 确认收货
	 */
	open fun confirmOrderReceived(orderId: String): UTSPromise<Boolean> {
		// Writes the payload from confirmOrderReceivedUpdateData to one order of the signed-in
		// user, matched by id and user_id.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val response = supaInstance.from("ml_orders").update(confirmOrderReceivedUpdateData()).eq("id", orderId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("确认收货失败:", response.error, " at utils/supabaseService.uts:3200")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("确认收货异常:", error, " at utils/supabaseService.uts:3206")
				return@w false
			}
		})
	}
	
	/**
	 * 删除收货地址
	 */
	open fun deleteAddress(addressId: String): UTSPromise<Boolean> {
		// deleteAddressAction receives the address id and this service.
		return wrapUTSPromise { deleteAddressAction(addressId, this) }
	}
	
	/**
	 * 清除用户的默认地址设置
	 */
	private fun clearDefaultAddress(userId: String): UTSPromise<Unit> {
		// Used by addAddress, updateAddress and setDefaultAddress before they mark an address as
		// the default.
		return wrapUTSPromise { clearDefaultAddressAction(userId) }
	}

	// Looks up the profile row of the current user; resolves to null when there is none or a call fails.
	open fun getUserProfile() : UTSPromise<Any?> {
		// The first profile row is returned as it came from the client, without a JSON copy, so
		// callers such as getUserBalance check whether it is a UTSJSONObject.
		return wrapUTSPromise(suspend wrap@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@wrap null
				}
				val resp = await(getSupaInstance().from("ml_user_profiles").select("*")
					.eq("user_id", userId)
					.limit(1)
					.execute()) as AkReqResponse
				val errResp = resp.error
				if (errResp != null) {
					return@wrap null
				}
				val rawData = resp.data
				if (rawData == null) {
					return@wrap null
				}
				val data = rawData as UTSArray<Any?>
				if (numberEquals(data.length, 0)) {
					return@wrap null
				}
				// As the last expression of the try block, this row is the value the promise
				// resolves to.
				data[0]
			}
			catch (e: Throwable) {
				null
			}
		})
	}

	// ==================== 订单服务 ====================

	public open fun createOrder(orderData: CreateOrderParams): UTSPromise<String?> {
		// Creates one order for the signed-in user and resolves to its id. The steps are: build an
		// order number, insert the ml_orders row, read the new row back by order number to learn
		// its id, insert each line into ml_order_items one by one, then delete the purchased cart
		// rows. Failures before the id is known resolve to null. Once the order row exists, its id
		// is returned even if lines fail to insert or the cart cleanup fails.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("CreateOrder: User not logged in")
					return@w null
				}

				// 生成订单号
				val orderNo = "ML" + Date.now().toString(10) + Math.floor(Math.random() * 1000).toString(10)

				// 确定 merchant_id（优先使用传入值，为空时 fallback 到当前用户）
				var merchantId: String? = orderData.merchant_id
				// The order number built above is "ML", then the millisecond clock, then a random
				// 0–999 without padding. A clock value N with random 0.0421 gives "ML" + N + "42",
				// so order numbers can differ in length.
				console.log("[CreateOrder] 原始 merchant_id:", merchantId)
				// null, "" and "unknown" all count as no merchant, and the user id is stored in
				// merchant_id instead.
				if (merchantId == null || merchantId == "" || merchantId == "unknown") {
					console.warn("[CreateOrder] merchant_id 为空或无效，将使用 userId 作为 fallback")
					merchantId = userId
				}
				console.log("[CreateOrder] 最终使用的 merchant_id:", merchantId)

				// shipping_address 转为字符串
				var shippingAddrStr: String = "{}"
				if (orderData.shipping_address != null) {
					// A string address is stored as is, and anything else as its JSON text; a null
					// address stays "{}".
					if (UTSAndroid.`typeof`(orderData.shipping_address) == "string") {
						// 已经是字符串，直接使用
						shippingAddrStr = orderData.shipping_address as String
					} else {
						// 是对象，转为 JSON 字符串
						shippingAddrStr = JSON.stringify(orderData.shipping_address as Any)
					}
				}

				// 存储到 ml_orders 表
				val orderPayload = UTSJSONObject()
				orderPayload["user_id"] = userId
				orderPayload["merchant_id"] = merchantId
				orderPayload["order_no"] = orderNo
				orderPayload["product_amount"] = orderData.product_amount
				orderPayload["shipping_fee"] = orderData.shipping_fee
				orderPayload["total_amount"] = orderData.total_amount
				// The order starts with paid_amount 0 and the value 1 in all three status columns;
				// payOrder later writes order_status and the payment fields.
				orderPayload["paid_amount"] = 0
				orderPayload["shipping_address"] = shippingAddrStr
				orderPayload["order_status"] = 1
				orderPayload["payment_status"] = 1
				orderPayload["shipping_status"] = 1
				orderPayload["created_at"] = Date().toISOString()
				orderPayload["updated_at"] = Date().toISOString()

				console.log("[CreateOrder] 插入订单数据:", JSON.stringify(orderPayload))
				console.log("[CreateOrder] 期望的订单号:", orderNo)
				val orderResponse = supaInstance.from("ml_orders").insert(orderPayload).execute().await() as AkReqResponse
				console.log("[CreateOrder] insert 完成")
				console.log("[CreateOrder] orderResponse.error:", orderResponse.error)

				if (orderResponse.error != null) {
					console.error("[CreateOrder] 创建订单失败:", orderResponse.error)
					return@w null
				}

				// 插入成功后，通过 order_no 查询新创建的订单获取 id
				console.log("[CreateOrder] 开始查询新创建的订单, order_no:", orderNo)
				// The insert response is not used for the id. The row is found again by order_no,
				// which assumes the number is unique, and the first match is taken.
				val queryResponse = supaInstance.from("ml_orders").select("id, order_no").eq("order_no", orderNo).execute().await() as AkReqResponse
				console.log("[CreateOrder] queryResponse.error:", queryResponse.error)
				console.log("[CreateOrder] queryResponse.data:", JSON.stringify(queryResponse.data))
				if (queryResponse.error != null) {
					console.error("[CreateOrder] 查询订单失败:", queryResponse.error)
					return@w null
				}

				val queryData = queryResponse.data as Any
				var orderId = ""
				console.log("[CreateOrder] queryData 类型:", UTSAndroid.`typeof`(queryData), "是否数组:", UTSArray.isArray(queryData))
				// An empty result means the inserted row could not be read back, and the call
				// resolves null even though the insert reported no error.
				if (UTSArray.isArray(queryData) && (queryData as UTSArray<Any>).length > 0) {
					console.log("[CreateOrder] queryData 长度:", (queryData as UTSArray<Any>).length)
					val firstItemRaw = (queryData as UTSArray<Any>)[0]
					console.log("[CreateOrder] firstItemRaw 类型:", UTSAndroid.`typeof`(firstItemRaw))
					val firstItemStr = JSON.stringify(firstItemRaw)
					val firstItemParsed = JSON.parse(firstItemStr)
					if (firstItemParsed == null) {
						console.error("[CreateOrder] 解析订单数据失败")
						return@w null
					}
					val firstItem = firstItemParsed as UTSJSONObject
					orderId = firstItem.getString("id") ?: ""
					console.log("[CreateOrder] 找到新创建的订单, id:", orderId)
				} else {
					console.error("[CreateOrder] 未找到新创建的订单，插入可能失败")
					return@w null
				}

				console.log("[CreateOrder] 订单创建成功, orderId:", orderId)

				// 插入订单项
				val orderItems = UTSArray<UTSJSONObject>()
				
				console.log("[CreateOrder] orderData.items 类型:", UTSAndroid.`typeof`(orderData.items), "是否数组:", UTSArray.isArray(orderData.items))
				// Without lines the order still exists, so its id is returned and no cart rows are
				// deleted.
				if (orderData.items == null) {
					console.error("[CreateOrder] orderData.items 为 null!")
					return@w orderId
				}
				
				val rawItems = orderData.items as UTSArray<Any>
				console.log("[CreateOrder] rawItems 长度:", rawItems.length)
				
				if (numberEquals(rawItems.length, 0)) {
					console.warn("[CreateOrder] rawItems 为空数组，没有商品项需要插入")
					return@w orderId
				}
				
				run {
					var i: Number = 0
					while (i < rawItems.length) {
						val rawItem = rawItems[i]
						// 将紧密对象转换为 UTSJSONObject
						val itemStr = JSON.stringify(rawItem)
						val itemParsed = JSON.parse(itemStr)
						if (itemParsed == null) {
							console.error("[CreateOrder] 商品项解析失败")
							i++
							continue
						}
						val item = itemParsed as UTSJSONObject
						
						val itemJson = UTSJSONObject()
						// The product id comes from product_id, then id, then "". The `as String`
						// casts here and below throw on a non-string value; that ends in the outer
						// catch and resolves null, although the order row was already inserted.
						val productId = (item["product_id"] ?: item["id"] ?: "") as String
						itemJson["order_id"] = orderId
						itemJson["product_id"] = productId

						val skuIdVal = item["sku_id"]
						// sku_id is written only when it is present and non-empty.
						if (skuIdVal != null && skuIdVal != "") {
							itemJson["sku_id"] = skuIdVal as String
						}

						itemJson["product_name"] = (item["product_name"] ?: "") as String
						itemJson["sku_name"] = (item["sku_name"] ?: "") as String
						
						val specVal = item["sku_specifications"]
						// sku_snapshot 存为 JSON 字符串
						var skuSnapshot: String = "{}"
						// The SKU specifications are stored as text in both sku_snapshot and
						// specifications: as given when already a string, and as JSON otherwise.
						if (specVal != null) {
							if (UTSAndroid.`typeof`(specVal) == "string") {
								// 已经是字符串，直接使用
								skuSnapshot = specVal as String
							} else {
								// 是对象，转为 JSON 字符串
								skuSnapshot = JSON.stringify(specVal)
							}
						}
						itemJson["sku_snapshot"] = skuSnapshot
						itemJson["specifications"] = skuSnapshot
						
						val img1 = item["product_image"]
						val img2 = item["image_url"]
						// product_image wins over image_url, and backticks are stripped from the
						// chosen value.
						var imgUrl = (img1 ?: (img2 ?: "")) as String
						while (imgUrl.indexOf("`") >= 0) {
							imgUrl = imgUrl.split("`").joinToString("")
						}
						itemJson["image_url"] = imgUrl
						
						// 手动处理数值字段
						val iPrice: Number = item.getNumber("price") ?: 0
						val iQty: Number = item.getNumber("quantity") ?: 1
						itemJson["price"] = iPrice
						itemJson["quantity"] = iQty
						// The line total is price times quantity, for example 19.9 × 3 = 59.7. A
						// missing price counts as 0 and a missing quantity as 1.
						itemJson["total_amount"] = iPrice * iQty
						itemJson["created_at"] = Date().toISOString()
						
						orderItems.push(itemJson)
						i++
					}
				}

				console.log("[CreateOrder] 插入订单项数量:", orderItems.length)
				run {
					var j: Number = 0
					while (j < orderItems.length) {
						console.log("[CreateOrder] 开始插入订单项", j)
						// 不使用 async，直接使用 await，因为 from().insert().execute() 已经是 Promise
						val itemJson = orderItems[j]
						// 序列化后重新解析为 UTSJSONObject
						console.log("[CreateOrder] 序列化订单项...")
						// Each prepared line is copied through JSON once more before the insert.
						val itemObjStr = JSON.stringify(itemJson)
						console.log("[CreateOrder] 订单项 JSON:", itemObjStr)
						val itemObjParsed = JSON.parse(itemObjStr)
						console.log("[CreateOrder] itemObjParsed 类型:", UTSAndroid.`typeof`(itemObjParsed))
						if (itemObjParsed == null) {
							console.error("[CreateOrder] 订单项转换失败")
							j++
							continue
						}
						val itemObj = itemObjParsed as UTSJSONObject
						console.log("[CreateOrder] 执行 insert...")
						val itemResponse = supaInstance.from("ml_order_items").insert(itemObj).execute().await() as AkReqResponse
						console.log("[CreateOrder] insert 完成, error:", itemResponse.error)
						// A failed line is only logged; the loop continues with the next one, and
						// the order id is still returned.
						if (itemResponse.error != null) {
							console.error("[CreateOrder] 创建订单项失败:", itemResponse.error)
						}
						j++
					}
				}
				console.log("[CreateOrder] 订单项创建成功")

				// 清空已购买的购物车商品
				val cartItemIds = UTSArray<String>()
				run {
					var i: Number = 0
					while (i < rawItems.length) {
						val rawItem = rawItems[i]
						val itemParsed = JSON.parse(JSON.stringify(rawItem))
						if (itemParsed != null) {
							val item = itemParsed as UTSJSONObject
							val iid = item.getString("id")
							// Only ids longer than 10 characters are treated as cart row ids: a
							// 36-character UUID passes, while a short id such as "12345" is
							// skipped.
							if (iid != null && iid.length > 10) {
								cartItemIds.push(iid)
							}
						}
						i++
					}
				}

				if (cartItemIds.length > 0) {
					// Runs after all lines are written, and its Boolean is not checked.
					this.batchDeleteCartItems(cartItemIds).await()
				}

				return@w orderId

			} catch (e: Throwable) {
				console.error("[CreateOrder] 创建订单异常:", e)
				return@w null
			}
		})
	}

    /**
     * Creates orders split by shop through the create_orders_by_shop database function. Each item
     * is sent as {id, qty, price} with price set to 0, together with the user id and
     * params.addressId. An RPC error becomes a failed response carrying "RPC Error: " plus its
     * message. Successful data is cast to UTSJSONObject; a result of another shape throws into the
     * catch, which returns a generic failure.
     */
    open fun createOrdersByShop(params: ShopOrderParams): UTSPromise<ShopOrderResponse> {
        return wrapUTSPromise(suspend w@{
            try {
                console.log("\uD83D\uDCE6 \u5F00\u59CB\u5206\u5E97\u94FE\u8C03\u8BD5, params:", JSON.stringify(params), " at utils/supabaseService.uts:2983")
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w ShopOrderResponse(success = false, error = "\u7528\u6237\u672A\u767B\u5F55")
                }
                val itemsForRpc: UTSArray<Any> = params.items.map(fun(item: ShopOrderItemDTO): UTSJSONObject {
                    return UTSJSONObject().apply {
                        this["id"] = item.product_id
                        this["qty"] = item.quantity
                        this["price"] = 0
                    }
                }
                )
                console.log("\uD83D\uDCE4 \u6700\u7EC8\u8DEF\u7531: [\u533A\u5757\u94FE\u5165\u53E3] \u8C03\u7528 RPC \u51FD\u6570", JSON.stringify(params), " at utils/supabaseService.uts:3028")
                val promise = supaInstance.rpc("create_orders_by_shop", UTSJSONObject().apply {
                    this["p_user_id"] = userId
                    this["p_items"] = itemsForRpc
                    this["p_address_id"] = params.addressId
                }
                )
                val response = await(promise)
                console.error(response.error?.message, response.data, " at utils/supabaseService.uts:3040")
                if (response.error != null) {
                    val errorObj = response.error!!
                    return@w ShopOrderResponse(success = false, error = ("RPC Error: " + errorObj.message))
                }
                val data = response.data as UTSJSONObject
                return@w ShopOrderResponse(success = true, data = data)
            }
             catch (e: Throwable) {
                console.error("\u521B\u5EFA\u8BA2\u5355\u5F02\u5E38:", e, " at utils/supabaseService.uts:3054")
                return@w ShopOrderResponse(success = false, error = "\u521B\u5EFA\u8BA2\u5355\u5F02\u5E38")
            }
        }
        )
    }
    /**
     * Lists the signed-in user's orders, newest first. Each order carries its ml_order_items rows
     * and the shop_name of its ml_shops row, embedded through PostgREST foreign-key embedding. A
     * status of 0 or below returns all orders, and a positive status filters on order_status. Item
     * image fields are passed through fixImageUrl, and failures resolve to an empty array.
     */
    open fun getOrders(status: Number = 0): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w UTSArray<Any>()
                }
                var query = supaInstance.from("ml_orders").select("*, " + "ml_order_items(*), " + "ml_shops(shop_name)").eq("user_id", userId).order("created_at", OrderOptions(ascending = false))
                if (status > 0) {
                    query = query.eq("order_status", status)
                }
                val response = await(query.execute())
                console.log("[getOrders] response.error:", response.error, " at utils/supabaseService.uts:3637")
                if (response.data != null && UTSArray.isArray(response.data)) {
                    console.log("[getOrders] \u8BA2\u5355\u6570\u91CF:", (response.data as UTSArray<Any?>).length, " at utils/supabaseService.uts:3639")
                }
                if (response.error != null) {
                    console.error("\u83B7\u53D6\u8BA2\u5355\u5217\u8868\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3643")
                    return@w UTSArray<Any>()
                }
                // No error but null data also gives an empty array.
                val orders = (response.`data` ?: return@w (UTSArray<Any>())) as UTSArray<Any>
                // Each order and its items are copied into plain JSON objects so the image URLs can be normalized
                orders.forEachIndexed(fun(index, order){
                    val orderObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(order)), " at utils/supabaseService.uts:3401") as UTSJSONObject
                    val itemsRaw = orderObj["ml_order_items"]
                    // Only orders whose ml_order_items is an array are replaced by their JSON
                    // copies; other orders stay as the rows the client returned.
                    if (itemsRaw != null && UTSArray.isArray(itemsRaw)) {
                        val items = itemsRaw as UTSArray<Any>
                        items.forEachIndexed(fun(j, item){
                            val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:3408") as UTSJSONObject
                            val imgUrl = itemObj.getString("image_url")
                            if (imgUrl != null) {
                                itemObj["image_url"] = fixImageUrl(imgUrl)
                            }
                            val prodImg = itemObj.getString("product_image")
                            if (prodImg != null) {
                                itemObj["product_image"] = fixImageUrl(prodImg)
                            }
                            // Each item is replaced in place by its cleaned copy, so the array
                            // written back holds UTSJSONObject items.
                            items[j] = itemObj
                        }
                        )
                        orderObj["ml_order_items"] = items
                        orders[index] = orderObj
                    }
                }
                )
                return@w orders
            }
             catch (e: Throwable) {
                console.error("\u83B7\u53D6\u8BA2\u5355\u5217\u8868\u5F02\u5E38:", e, " at utils/supabaseService.uts:3684")
                return@w UTSArray<Any>()
            }
        }
        )
    }
    /**
     * Reads one order of the signed-in user with its items and shop name, returned as a JSON copy
     * with cleaned image fields. single() expects one row. A query error, null data, no signed-in
     * user or an exception gives null.
     */
    open fun getOrderDetail(orderId: String): UTSPromise<Any?> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w null
                }
                val response = await(supaInstance.from("ml_orders").select("*, " + "ml_order_items(*), " + "ml_shops(shop_name)").eq("id", orderId).eq("user_id", userId).single().execute())
                if (response.error != null) {
                    console.error("\u83B7\u53D6\u8BA2\u5355\u8BE6\u60C5\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3477")
                    return@w null
                }
                val order = response.`data`
                if (order == null) {
                    return@w null
                }
                val orderObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(order)), " at utils/supabaseService.uts:3485") as UTSJSONObject
                console.log("[getOrderDetail] \u8BA2\u5355\u72B6\u6001:", orderObj["order_status"], " at utils/supabaseService.uts:3487")
                val itemsRaw = orderObj["ml_order_items"]
                if (itemsRaw != null && UTSArray.isArray(itemsRaw)) {
                    val items = itemsRaw as UTSArray<Any>
                    items.forEachIndexed(fun(index, item){
                        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:3492") as UTSJSONObject
                        val imgUrl = itemObj.getString("image_url")
                        if (imgUrl != null) {
                            val fixedUrl = fixImageUrl(imgUrl)
                            // The field is rewritten only when cleaning changed it.
                            if (fixedUrl != imgUrl) {
                                itemObj["image_url"] = fixedUrl
                            }
                        }
                        val prodImg = itemObj.getString("product_image")
                        if (prodImg != null) {
                            val fixedProdImg = fixImageUrl(prodImg)
                            if (fixedProdImg != prodImg) {
                                itemObj["product_image"] = fixedProdImg
                            }
                        }
                        items[index] = itemObj
                    }
                    )
                    orderObj["ml_order_items"] = items
                }
                return@w orderObj
            }
             catch (e: Throwable) {
                console.error("\u83B7\u53D6\u8BA2\u5355\u8BE6\u60C5\u5F02\u5E38:", e, " at utils/supabaseService.uts:3510")
                return@w null
            }
        }
        )
    }
    /**
     * Records a payment on one order of the signed-in user, matched by id and user_id. It writes
     * order_status 2, payment_status 1, the method, paid_at, the paid amount and updated_at. For
     * the "balance" method an extra log line is written, but no wallet is changed here. Resolves
     * true when the update reports no error.
     */
    open fun payOrder(orderId: String, paymentMethod: String, amount: Number): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    console.error("[payOrder] \u7528\u6237\u672A\u767B\u5F55", " at utils/supabaseService.uts:3767")
                    return@w false
                }
                console.log("[payOrder] \u5F00\u59CB\u66F4\u65B0\u8BA2\u5355\u72B6\u6001, orderId:", orderId, "userId:", userId, " at utils/supabaseService.uts:3771")
                val updatePayload = UTSJSONObject(UTSSourceMapPosition("updatePayload", "utils/supabaseService.uts", 3504, 19)).apply {
                    this["order_status"] = 2
                    this["payment_status"] = 1
                    this["payment_method"] = paymentMethod
                    this["paid_at"] = Date().toISOString()
                    this["paid_amount"] = amount
                    this["updated_at"] = Date().toISOString()
                }
                console.log("[payOrder] \u66F4\u65B0\u6570\u636E:", JSON.stringify(updatePayload), " at utils/supabaseService.uts:3781")
                val response = await(supaInstance.from("ml_orders").update(updatePayload).eq("id", orderId).eq("user_id", userId).execute())
                if (response.error != null) {
                    console.error("[payOrder] \u66F4\u65B0\u8BA2\u5355\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3791")
                    return@w false
                }
                console.log("[payOrder] \u8BA2\u5355\u72B6\u6001\u66F4\u65B0\u6210\u529F", " at utils/supabaseService.uts:3795")
                if (paymentMethod == "balance") {
                    console.log("[payOrder] \u4F59\u989D\u652F\u4ED8\uFF0C\u6682\u4E0D\u6263\u51CF\u4F59\u989D", " at utils/supabaseService.uts:3798")
                }
                return@w true
            }
             catch (e: Throwable) {
                console.error("[payOrder] \u652F\u4ED8\u5F02\u5E38:", e, " at utils/supabaseService.uts:3803")
                return@w false
            }
        }
        )
    }
    /**
     * Reads one order of the signed-in user, without embedded items or shop. A row that is already
     * a UTSJSONObject is returned directly; others are copied through JSON. No signed-in user, an
     * error, no rows or an exception gives null.
     */
    open fun getOrderById(orderId: String): UTSPromise<UTSJSONObject?> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    console.error("[getOrderById] \u7528\u6237\u672A\u767B\u5F55", " at utils/supabaseService.uts:3813")
                    return@w null
                }
                console.log("[getOrderById] \u67E5\u8BE2\u8BA2\u5355, orderId:", orderId, " at utils/supabaseService.uts:3817")
                val response = await(supaInstance.from("ml_orders").select("*").eq("id", orderId).eq("user_id", userId).execute())
                if (response.error != null) {
                    console.error("[getOrderById] \u67E5\u8BE2\u8BA2\u5355\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3827")
                    return@w null
                }
                // With no error, null data makes this cast throw, and the catch returns null.
                val data = response.`data` as UTSArray<Any>
                if (numberEquals(data.length, 0)) {
                    console.log("[getOrderById] \u672A\u627E\u5230\u8BA2\u5355", " at utils/supabaseService.uts:3833")
                    return@w null
                }
                val orderRaw = data[0]
                // Rows that are not already JSON objects are converted through a JSON round trip
                var orderObj: UTSJSONObject? = null
                if (orderRaw is UTSJSONObject) {
                    orderObj = orderRaw
                } else {
                    orderObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(orderRaw)), " at utils/supabaseService.uts:3563") as UTSJSONObject
                }
                console.log("[getOrderById] \u8BA2\u5355\u6570\u636E:", JSON.stringify(orderObj), " at utils/supabaseService.uts:3845")
                return@w orderObj
            }
             catch (e: Throwable) {
                console.error("[getOrderById] \u67E5\u8BE2\u5F02\u5E38:", e, " at utils/supabaseService.uts:3848")
                return@w null
            }
        }
        )
    }
    /**
     * Delegates to createRefundTask. An exception becomes a RefundResponse carrying it as error,
     * instead of a rejection.
     */
    open fun createRefund(data: Any): UTSPromise<RefundResponse> {
        return wrapUTSPromise(suspend w@{
            try {
                return@w createRefundTask(data)
            }
             catch (e: Throwable) {
                return@w RefundResponse(error = e)
            }
        }
        )
    }
    /**
     * Sets status "cancelled" on every refund row of the order that belongs to the signed-in user.
     * The response is built from the update's error alone. No signed-in user gives success false
     * with a message.
     */
    open fun cancelRefund(orderId: String): UTSPromise<RefundResponse> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w RefundResponse(success = false, message = "请先登录")
                }
                val res = await(supaInstance.from("ml_refunds").update(_uO(
                    "status" to "cancelled"
                )).eq("order_id", orderId).eq("user_id", userId).execute())
                return@w RefundResponse(error = res.error)
            }
             catch (e: Throwable) {
                return@w RefundResponse(error = e)
            }
        }
        )
    }
    /**
     * Adds the lines of a past order to the cart through rePurchaseTask; an exception resolves
     * false.
     */
    open fun rePurchase(order: Any): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                return@w rePurchaseTask(order)
            }
             catch (e: Throwable) {
                return@w false
            }
        }
        )
    }
    /**
     * Sends only order_id and refund_reason to createRefundTask and resolves to its success flag.
     */
    open fun applyRefund(orderId: String, reason: String): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                return@w createRefundTask(_uO("order_id" to orderId, "refund_reason" to reason)).success
            }
             catch (e: Throwable) {
                return@w false
            }
        }
        )
    }

    /**
     * Lists the signed-in user's refunds one page at a time, newest first, each with its order
     * number, order date and order lines. An empty statusList returns all statuses. Failures
     * resolve to an empty array.
     */
    open fun getRefunds(statusList: UTSArray<Number> = utsArrayOf(), page: Number = 1, pageSize: Number = 10): UTSPromise<UTSArray<Any?>> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w utsArrayOf()
                }
                // The !inner embedding makes PostgREST use an inner join, so refunds whose order
                // row is not found are left out. The embedded order is renamed "order".
                var query = supaInstance.from("ml_refunds").select("\n                *,\n                order:ml_orders!inner (\n                    order_no,\n                    created_at,\n                    ml_order_items (\n                        product_id,\n                        product_name,\n                        image_url\n                    )\n                )\n            ").eq("user_id", userId).order("created_at", OrderOptions(ascending = false))
                if (statusList.length > 0) {
                    query = query.`in`("status", statusList as UTSArray<Any>)
                }
                // range is inclusive at both ends: page 2 with pageSize 10 asks for rows 10 to 19.
                query = query.range((page - 1) * pageSize, page * pageSize - 1)
                val res = await(query.execute())
                if (res.error != null) {
                    console.error("获取售后列表失败:", res.error, " at utils/supabaseService.uts:4072")
                    return@w utsArrayOf()
                }
                return@w if (res.data != null) res.data as UTSArray<Any?> else utsArrayOf<Any?>()
            }
            catch (e: Throwable) {
                console.error("获取售后列表异常:", e, " at utils/supabaseService.uts:4085")
                return@w utsArrayOf<Any?>()
            }
        }
        )
    }
    open fun deleteRefund(refundId: String): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                // Marks the refund with status "deleted" instead of removing the row, matched by
                // the refund id.
                val res = await(supaInstance.from("ml_refunds").update(_uO(
                    "status" to "deleted"
                )).eq("id", refundId).execute())
                return@w res.error == null
            }
            catch (e: Throwable) {
                console.error("删除售后失败:", e)
                return@w false
            }
        }
        )
    }
    /**
     * Returns the signed-in user's balance from ml_user_wallets. When the wallet query errors,
     * returns no data or has a status other than 200, it falls back to the balance field of the
     * profile row from getUserProfile. No signed-in user, an exception or a missing value all give
     * 0.
     */
    open fun getUserBalance(): UTSPromise<Number> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                console.log("[Supabase] getUserBalance userId:", userId, " at utils/supabaseService.uts:4114")
                if (userId == null) {
                    return@w 0
                }
                // 1. 优先查专用钱包表 (ml_user_wallets)
                val walletRes = await(supaInstance.from("ml_user_wallets").select("balance").eq("user_id", userId).single().execute())
                if (walletRes.error != null) {
                    console.error("[Supabase] getUserBalance error:", walletRes.error, " at utils/supabaseService.uts:4126")
                } else {
                    console.log("[Supabase] getUserBalance data:", walletRes.data, " at utils/supabaseService.uts:4128")
                }
                // All three conditions must hold; anything else goes to the profile fallback.
                if (walletRes.error == null && walletRes.data != null && numberEquals(walletRes.status, 200)) {
                    var wallet: UTSJSONObject? = null
                    var dataRaw: Any? = walletRes.data
                    // The data may still arrive as an array, so the first element is taken.
                    if (UTSArray.isArray(dataRaw)) {
                        if ((dataRaw as UTSArray<Any?>).length > 0) {
                            dataRaw = (dataRaw as UTSArray<Any?>)[0]
                        }
                    }
                    if (dataRaw is UTSJSONObject) {
                        wallet = dataRaw
                    }
                    else {
                        wallet = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(dataRaw)), " at utils/supabaseService.uts:3842") as UTSJSONObject
                    }
                    var balance: Number = wallet!!.getNumber("balance") ?: 0
                    // 余额不是数字时，按字符串解析
                    if (numberEquals(balance, 0) && wallet.getString("balance") != null) {
                        // A balance stored as text reads as 0 through getNumber, so the text is
                        // parsed instead: "12.50" gives 12.5.
                        balance = parseFloat(wallet.getString("balance")!!)
                    }
                    return@w balance
                }
                // 2. 钱包表无数据时，回退到用户资料中的 balance 字段
                console.log("[Supabase] Wallet table empty, checking profile...", " at utils/supabaseService.uts:4160")
                val profile = await(this.getUserProfile())
                if (profile != null) {
                    if (profile is UTSJSONObject) {
                        return@w profile.getNumber("balance") ?: 0
                    } else {
                        val obj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(profile)), " at utils/supabaseService.uts:3858") as UTSJSONObject
                        return@w obj.getNumber("balance") ?: 0
                    }
                }
                return@w 0
            }
            catch (e: Throwable) {
                console.error("[Supabase] getUserBalance exception:", e, " at utils/supabaseService.uts:4174")
                return@w 0
            }
        }
        )
    }
    /**
     * Same lookup as getUserBalance, against ml_user_points.points, with the profile's points as
     * the fallback. A points value stored as text reads as 0, because there is no string parse
     * here.
     */
    open fun getUserPoints(): UTSPromise<Number> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                console.log("[Supabase] getUserPoints userId:", userId, " at utils/supabaseService.uts:4183")
                if (userId == null) {
                    return@w 0
                }
                val res = await(supaInstance.from("ml_user_points").select("points").eq("user_id", userId).single().execute())
                if (res.error != null) {
                    console.error("[Supabase] getUserPoints error:", res.error, " at utils/supabaseService.uts:4195")
                } else {
                    console.log("[Supabase] getUserPoints data:", res.data, " at utils/supabaseService.uts:4197")
                }
                if (res.error == null && res.data != null && numberEquals(res.status, 200)) {
                    var data: UTSJSONObject? = null
                    var dataRaw: Any? = res.data
                    if (UTSArray.isArray(dataRaw)) {
                        if ((dataRaw as UTSArray<Any?>).length > 0) {
                            dataRaw = (dataRaw as UTSArray<Any?>)[0]
                        }
                    }
                    if (dataRaw is UTSJSONObject) {
                        data = dataRaw
                    }
                    else {
                        data = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(dataRaw)), " at utils/supabaseService.uts:3903") as UTSJSONObject
                    }
                    return@w data!!.getNumber("points") ?: 0
                }
                // 积分表无数据时，回退到用户资料中的 points 字段
                val profile = await(this.getUserProfile())
                if (profile != null) {
                    if (profile is UTSJSONObject) {
                        return@w profile.getNumber("points") ?: 0
                    } else {
                        val obj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(profile)), " at utils/supabaseService.uts:3917") as UTSJSONObject
                        return@w obj.getNumber("points") ?: 0
                    }
                }
                return@w 0
            }
            catch (e: Throwable) {
                console.error("[Supabase] getUserPoints exception:", e, " at utils/supabaseService.uts:4235")
                return@w 0
            }
        }
        )
    }

    // === 钱包相关 ===
    open fun getTransactions(page: Number = 1, limit: Number = 20): UTSPromise<UTSArray<Any>> {
        // Pages through the signed-in user's wallet transactions, newest first.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                // range is inclusive: page 1 with limit 20 asks for rows 0 to 19, and page 3 for
                // rows 40 to 59.
                val from = (page - 1) * limit
                val to = from + limit - 1
                val res = await(supaInstance.from("ml_wallet_transactions")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .range(from, to)
                    .execute())
                if (res.error != null) {
                    console.error("获取交易记录失败:", res.error, " at utils/supabaseService.uts:4261")
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                console.error("获取交易记录异常:", e, " at utils/supabaseService.uts:4274")
                UTSArray<Any>()
            }
        }
    }

    // === 积分系统 ===
    open fun getPointRecords(): UTSPromise<UTSArray<Any>> {
        // Returns every point record of the signed-in user, newest first, with no paging. Errors
        // and exceptions give an empty array without logging.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                val res = await(supaInstance.from("ml_point_records")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute())
                if (res.error != null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                UTSArray<Any>()
            }
        }
    }

    // === 红包系统 ===
    open fun getUserRedPackets(): UTSPromise<UTSArray<Any>> {
        // Returns all of the signed-in user's red packet rows, newest first and unmodified; errors
        // give an empty array.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                val res = await(supaInstance.from("ml_user_red_packets")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute())
                if (res.error != null) {
                    console.error("获取红包失败:", res.error, " at utils/supabaseService.uts:4329")
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                console.error("获取红包异常:", e, " at utils/supabaseService.uts:4340")
                UTSArray<Any>()
            }
        }
    }

    // === 银行卡系统 ===
    open fun getUserBankCards(): UTSPromise<UTSArray<Any>> {
        // Returns all bank card rows of the signed-in user, newest first, as raw rows.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                val res = await(supaInstance.from("ml_user_bank_cards")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute())
                if (res.error != null) {
                    console.error("获取银行卡失败:", res.error, " at utils/supabaseService.uts:4363")
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                console.error("获取银行卡异常:", e, " at utils/supabaseService.uts:4374")
                UTSArray<Any>()
            }
        }
    }

    // === 充值/提现适配 ===
    open fun rechargeBalance(amount: Number): UTSPromise<Boolean> {
        // Calls the recharge_wallet database function with the user id and amount. It resolves
        // true only when the function returns an object whose "success" is true. An RPC error, any
        // other result shape or an exception gives false.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise false
                }
                val res = await(supaInstance.rpc("recharge_wallet", object : UTSJSONObject() {
                    var p_user_id = userId
                    var p_amount = amount
                }))
                if (res.error != null) {
                    console.error("充值失败RPC:", res.error, " at utils/supabaseService.uts:4392")
                    return@wrapUTSPromise false
                }
                val data = res.data
                if (data is UTSJSONObject) {
                    return@wrapUTSPromise data.getBoolean("success") ?: false
                }
                false
            } catch (e: Throwable) {
                console.error("充值异常:", e, " at utils/supabaseService.uts:4404")
                false
            }
        }
    }

    open fun withdrawBalance(amount: Number): UTSPromise<Boolean> {
        // Follows the same contract as rechargeBalance, for the withdraw_wallet function.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise false
                }
                val res = await(supaInstance.rpc("withdraw_wallet", object : UTSJSONObject() {
                    var p_user_id = userId
                    var p_amount = amount
                }))
                if (res.error != null) {
                    console.error("提现失败RPC:", res.error, " at utils/supabaseService.uts:4421")
                    return@wrapUTSPromise false
                }
                val data = res.data
                if (data is UTSJSONObject) {
                    return@wrapUTSPromise data.getBoolean("success") ?: false
                }
                false
            } catch (e: Throwable) {
                console.error("提现异常:", e, " at utils/supabaseService.uts:4431")
                false
            }
        }
    }

    /**
     * 检查是否已收藏
     */
    fun checkFavorite(productId: String): UTSPromise<Boolean> {
        // Tells whether the signed-in user has favourited the product, using target_type "1" rows
        // in ml_user_favorites that match user and target. The answer is true only when a row came
        // back and its target_id is empty or equal to productId. A different target_id is logged
        // and gives false.
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                console.log("[CheckFav] Checking for User: " + userId + ", Product: " + productId, " at utils/supabaseService.uts:4489")
                if (userId == null) return@closure false

                val favRes = getSupaInstance().from("ml_user_favorites")
                    .select("*")
                    .eq("user_id", userId)
                    .eq("target_id", productId)
                    .eq("target_type", "1")
                    .limit(1)
                    .execute()
                    .await()

                if (favRes.error != null) {
                    console.error("[CheckFav] Error: " + JSON.stringify(favRes.error), " at utils/supabaseService.uts:4505")
                    return@closure false
                }

                var returnedPid = ""
                // The rows may arrive as an array or as a single object; both shapes go through
                // the same id comparison.
                if (UTSArray.isArray(favRes.data)) {
                    val dataArr = favRes.data as UTSArray<Any>
                    if (dataArr.length > 0) {
                        val row = dataArr[0]
                        if (row is UTSJSONObject) {
                            returnedPid = row.getString("target_id") ?: ""
                        } else {
                            returnedPid = (UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(row)), " at utils/supabaseService.uts:4186") as UTSJSONObject).getString("target_id") ?: ""
                        }
                        
                        if (returnedPid != "" && returnedPid != productId) {
                            console.error("[CheckFav] ID Mismatch! Query " + productId + ", Got " + returnedPid, " at utils/supabaseService.uts:4524")
                            return@closure false
                        }
                        return@closure true
                    }
                } else if (favRes.data is UTSJSONObject) {
                    val row = favRes.data as UTSJSONObject
                    returnedPid = row.getString("target_id") ?: ""
                    if (returnedPid != "" && returnedPid != productId) {
                        return@closure false
                    }
                    return@closure true
                }

                return@closure false
            } catch (e: Throwable) {
                console.error("[CheckFav] Exception: " + e, " at utils/supabaseService.uts:4541")
                return@closure false
            }
        })
    }

    /**
     * 切换收藏状态
     */
    fun toggleFavorite(productId: String): UTSPromise<Boolean> {
        // Flips the favourite state and resolves to the state after the call, where true means
        // favourited. A failed delete resolves true and a failed insert resolves false, both
        // describing the unchanged state. On an exception the state is read again with
        // checkFavorite.
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) return@closure false
                console.log("[ToggleFav] Toggling for " + productId, " at utils/supabaseService.uts:4551")
                
                // The current state is read first, because the choice between delete and insert
                // depends on it.
                val isFav = checkFavorite(productId).await()
                console.log("[ToggleFav] Current status: " + isFav, " at utils/supabaseService.uts:4555")

                if (isFav) {
                    val removeRes = getSupaInstance()
                        .from("ml_user_favorites")
                        .eq("user_id", userId)
                        .eq("target_id", productId)
                        .eq("target_type", "1")
                        .delete()
                        .execute()
                        .await()
                    if (removeRes.error != null) {
                        console.error("取消收藏失败:", removeRes.error, " at utils/supabaseService.uts:4567")
                        return@closure true
                    }
                    return@closure false
                } else {
                    val insertRes = getSupaInstance()
                        .from("ml_user_favorites")
                        .insert(object : UTSJSONObject() {
                            var user_id: String = userId
                            var target_id: String = productId
                            var target_type: String = "1"
                        })
                        .execute()
                        .await()
                    if (insertRes.error != null) {
                        console.error("添加收藏失败:", insertRes.error, " at utils/supabaseService.uts:4583")
                        return@closure false
                    }
                    return@closure true
                }
            } catch (e: Throwable) {
                console.error("切换收藏状态异常:", e, " at utils/supabaseService.uts:4589")
                return@closure checkFavorite(productId).await()
            }
        })
    }

    /**
     * 添加新的银行卡
     * @param card 卡片信息对象 (用户 ID 将自动注入)
     */
    fun addBankCard(card: UTSJSONObject): UTSPromise<Boolean> {
        // Inserts the given card for the signed-in user. The caller's card object is modified:
        // user_id is set on it before the insert, overwriting any value it had.
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) return@closure false
                card.set("user_id", userId)
                
                val res = getSupaInstance()
                    .from("ml_user_bank_cards")
                    .insert(card)
                    .execute()
                    .await()
                
                if (res.error != null) {
                    console.error("添加银行卡失败:", res.error, " at utils/supabaseService.uts:4451")
                    return@closure false
                }
                return@closure true
            } catch (e: Throwable) {
                console.error("添加银行卡异常:", e, " at utils/supabaseService.uts:4456")
                return@closure false
            }
        })
    }

    /**
     * 删除银行卡
     * @param cardId 银行卡 ID
     */
    fun deleteBankCard(cardId: String): UTSPromise<Boolean> {
        // Deletes one card, matched by id and the signed-in user's id.
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) return@closure false

                val res = getSupaInstance()
                    .from("ml_user_bank_cards")
                    .eq("id", cardId)
                    .eq("user_id", userId)
                    .delete()
                    .execute()
                    .await()

                if (res.error != null) {
                    console.error("删除银行卡失败:", res.error, " at utils/supabaseService.uts:4475")
                    return@closure false
                }
                return@closure true
            } catch (e: Throwable) {
                console.error("删除银行卡异常:", e, " at utils/supabaseService.uts:4480")
                return@closure false
            }
        })
    }

    /**
     * 获取收藏列表
     */
    open fun getFavorites(): UTSPromise<UTSArray<Any>> {
        // Returns the signed-in user's product favourites, newest first. Each is copied and given
        // the matching ml_products row under "ml_products". Favourites whose product is not
        // returned by the product query are left out. Failures resolve to an empty array.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId() ?: return@wrapUTSPromise utsArrayOf()
                
                // 1. 获取收藏记录
                val res = await(supaInstance.from("ml_user_favorites")
                    .select("*")
                    .eq("user_id", userId)
                    .eq("target_type", "1")
                    .order("created_at", OrderOptions(false))
                    .execute())
                
                if (res.error != null) return@wrapUTSPromise utsArrayOf()
                
                val favorites = res.data as UTSArray<Any>
                if (favorites.length == 0) return@wrapUTSPromise utsArrayOf()

                // 收集商品ID
                val productIds = utsArrayOf<Any>()
                for (i in 0 until favorites.length.toInt()) {
                    // Rows that are not UTSJSONObject are copied through JSON before they are
                    // read.
                    val item = favorites[i] as? UTSJSONObject ?: JSON.parse(JSON.stringify(favorites[i])) as UTSJSONObject
                    val target = item["target_id"]
                    if (target !== null) {
                        var pid = ""
                        // target_id may be stored as text or as a number. A number is turned into
                        // base-10 text, and other types are skipped.
                        if (UTSAndroid.`typeof`(target) == "string") {
                            pid = target as String
                        } else if (UTSAndroid.`typeof`(target) == "number") {
                            pid = (target as Number).toString(10)
                        }
                        if (pid != "") {
                            productIds.push(pid)
                        }
                    }
                }

                if (productIds.length == 0) return@wrapUTSPromise utsArrayOf()
                
                // 2. 批量获取商品详情
                val pRes = await(supaInstance.from("ml_products")
                    .select("id, name, main_image_url, base_price, sale_count")
                    .`in`("id", productIds)
                    .execute())
                
                if (pRes.error != null) return@wrapUTSPromise utsArrayOf()
                
                val products = pRes.data as UTSArray<Any>
                
                // 构建商品Map
                val productMap = Map<String, Any>()
                // Products are keyed by their id text, so each favourite finds its product without
                // a nested loop.
                for (i in 0 until products.length.toInt()) {
                    var p = products[i]
                    var pid = ""
                    if (p is UTSJSONObject) {
                        pid = p.getString("id") ?: ""
                    } else {
                        val pObj = JSON.parse(JSON.stringify(p)) as UTSJSONObject
                        pid = pObj.getString("id") ?: ""
                    }
                    if (pid != "") {
                        productMap.set(pid, p)
                    }
                }

                // 3. 组装数据
                val result = utsArrayOf<Any>()
                for (i in 0 until favorites.length.toInt()) {
                    var itemVal = favorites[i]
                    var item: UTSJSONObject
                    // 复制一份记录，避免修改原始数据
                    if (itemVal is UTSJSONObject) {
                        // Both branches make a JSON copy, so adding "ml_products" never changes
                        // the rows in favorites.
                        item = JSON.parse(JSON.stringify(itemVal)) as UTSJSONObject
                    } else {
                         item = JSON.parse(JSON.stringify(itemVal)) as UTSJSONObject
                    }
                    
                    // 再次确保获取 target_id
                    var target_id = ""
                    val tid = item["target_id"]
                    if (tid !== null) {
                        if (UTSAndroid.`typeof`(tid) == "string") {
                            target_id = tid as String
                        } else if (UTSAndroid.`typeof`(tid) == "number") {
                            target_id = (tid as Number).toString(10)
                        }
                    }
                    
                    if (target_id != "") {
                        val product = productMap.get(target_id)
                        if (product != null) {
                            item["ml_products"] = product
                            result.push(item)
                        }
                    }
                }

                return@wrapUTSPromise result
            } catch (e: Throwable) {
                console.error("获取收藏列表异常:", e)
                return@wrapUTSPromise utsArrayOf()
            }
        }
    }

  // --- 足迹迹记录与查询 ---

  // 获取用户浏览足迹
  open fun getFootprints(): UTSPromise<UTSArray<Any>> {
    // Returns the signed-in user's recently viewed products: up to 50 footprints by updated_at,
    // newest first, joined with product details. Each is reshaped into a flat object with name,
    // price, original_price, image, sales, shop fields and viewTime. Footprints whose product is
    // not found are dropped, and the footprint order is kept.
    return wrapUTSPromise {
      try {
        val userId = this.getCurrentUserId();
        if (userId == null) {
          console.log("[getFootprints] 用户未登录", " at utils/supabaseService.uts:4720");
          return@wrapUTSPromise UTSArray<Any>();
        }
        console.log("[getFootprints] 查询足迹, userId:", userId, " at utils/supabaseService.uts:4725");
        // 1. 查询最新 50 条浏览记录
        val footprintsQuery = getSupaInstance().from("ml_user_footprints")
          .select("*")
          .eq("user_id", userId)
          .order("updated_at", OrderOptions(false))
          .limit(50);
        val footprintsRes = await(footprintsQuery.execute());
        console.log("[getFootprints] 足迹查询 error:", footprintsRes.error, " at utils/supabaseService.uts:4736");
        console.log("[getFootprints] 足迹查询 data:", JSON.stringify(footprintsRes.data), " at utils/supabaseService.uts:4737");
        if (footprintsRes.error != null) {
          console.error("[getFootprints] 获取足迹失败:", footprintsRes.error, " at utils/supabaseService.uts:4740");
          return@wrapUTSPromise UTSArray<Any>();
        }
        // After a successful query, null data makes this cast throw, and the catch returns an
        // empty array.
        val footprints = footprintsRes.data as UTSArray<Any>;
        if (numberEquals(footprints.length, 0)) {
          console.log("[getFootprints] 没有足迹记录", " at utils/supabaseService.uts:4747");
          return@wrapUTSPromise UTSArray<Any>();
        }
        console.log("[getFootprints] 足迹记录数量:", footprints.length, " at utils/supabaseService.uts:4752");
        // 2. 提取所有商品 ID
        val productIds = UTSArray<Any>();
        var i: Number = 0;
        while(i < footprints.length){
          val item = footprints[i];
          val pid = if (item is UTSJSONObject) (item.getString("product_id") ?: "") else ((UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:4413") as UTSJSONObject).getString("product_id") ?: "");
          // Each product id is queried once, even when it appears in several footprints.
          if (pid != "" && !productIds.includes(pid)) {
            productIds.push(pid);
          }
          i++;
        }
        if (numberEquals(productIds.length, 0)) {
          return@wrapUTSPromise UTSArray<Any>();
        }
        // 3. 从商品视图批量获取详细信息，失败时改查基础表
        val productsQuery = getSupaInstance().from("ml_products_detail_view")
          .select("id, name, main_image_url, base_price, market_price, sale_count, merchant_id, shop_name")
          .`in`("id", productIds);
        val productsRes = await(productsQuery.execute());
        var products: UTSArray<Any> = UTSArray<Any>();
        // A view error or null data triggers the query on ml_products. Its select does not request
        // shop_name, so pShopName is "" for those products. If that query fails too, products
        // stays empty and so does the result.
        if (productsRes.error == null && productsRes.data != null) {
          products = productsRes.data as UTSArray<Any>;
        } else {
          console.warn("View查询失败，尝试查询基础表", " at utils/supabaseService.uts:4787");
          val basicQuery = getSupaInstance().from("ml_products")
            .select("id, name, main_image_url, base_price, market_price, sale_count, merchant_id")
            .`in`("id", productIds);
          val basicRes = await(basicQuery.execute());
          if (basicRes.error == null) {
            products = basicRes.data as UTSArray<Any>;
          }
        }
        // 4. 按商品 ID 建立映射
        val productMap = Map<String, Any>();
        var productIndex: Number = 0;
        while(productIndex < products.length){
          val p = products[productIndex];
          val pid = if (p is UTSJSONObject) (p.getString("id") ?: "") else ((UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(p)), " at utils/supabaseService.uts:4455") as UTSJSONObject).getString("id") ?: "");
          if (pid != "") {
            productMap.set(pid, p);
          }
          productIndex++;
        }
        // 5. 组装最终数据
        val result = UTSArray<Any>();
        var fpIndex: Number = 0;
        val footprintCount: Number = footprints.length;
        while(fpIndex < footprintCount){
          val fp = footprints[fpIndex];
          var pid: String;
          var viewTime: Number;
          if (fp is UTSJSONObject) {
            pid = fp.getString("product_id") ?: "";
            val dateStr = fp.getString("updated_at");
            // viewTime is the millisecond time of updated_at, or 0 when it is missing.
            viewTime = if (dateStr != null) Date(dateStr).getTime() else 0;
          } else {
            val fpRow = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(fp)), " at utils/supabaseService.uts:4474") as UTSJSONObject;
            pid = fpRow.getString("product_id") ?: "";
            val dateStr = fpRow.getString("updated_at");
            viewTime = if (dateStr != null) Date(dateStr).getTime() else 0;
          }
          val product = productMap.get(pid);
          if (product != null) {
            var pName: String;
            var pImage: String;
            var pPrice: Number;
            var pOriginalPrice: Number;
            var pSales: Number;
            var pShopId: String;
            var pShopName: String;
            if (product is UTSJSONObject) {
              pName = product.getString("name") ?: "";
              pImage = product.getString("main_image_url") ?: "";
              pPrice = product.getNumber("base_price") ?: 0;
              pOriginalPrice = product.getNumber("market_price") ?: 0;
              pSales = product.getNumber("sale_count") ?: 0;
              pShopId = product.getString("merchant_id") ?: "";
              pShopName = product.getString("shop_name") ?: "";
            } else {
              val pObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(product)), " at utils/supabaseService.uts:4499") as UTSJSONObject;
              pName = pObj.getString("name") ?: "";
              pImage = pObj.getString("main_image_url") ?: "";
              pPrice = pObj.getNumber("base_price") ?: 0;
              pOriginalPrice = pObj.getNumber("market_price") ?: 0;
              pSales = pObj.getNumber("sale_count") ?: 0;
              pShopId = pObj.getString("merchant_id") ?: "";
              pShopName = pObj.getString("shop_name") ?: "";
            };
            val fpObj = UTSJSONObject(UTSSourceMapPosition("fpObj", "utils/supabaseService.uts", 4508, 27));
            fpObj.set("id", pid);
            fpObj.set("name", pName);
            fpObj.set("price", pPrice);
            fpObj.set("original_price", pOriginalPrice);
            fpObj.set("image", pImage);
            fpObj.set("sales", pSales);
            fpObj.set("shopId", pShopId);
            fpObj.set("shopName", pShopName);
            // The merchant id is written under both shopId and merchant_id.
            fpObj.set("merchant_id", pShopId);
            fpObj.set("viewTime", viewTime);
            result.push(fpObj);
          }
          fpIndex++;
        }
        return@wrapUTSPromise result;
      } catch (e: Throwable) {
        console.error("获取足迹异常:", e, " at utils/supabaseService.uts:4875");
        return@wrapUTSPromise UTSArray<Any>();
      }
    };
  }

  /**
   * Every method resolves to a Boolean and never rejects: no current user, a reported error or a
   * thrown exception all give false.
   */
  // --- 足迹管理 (Footprints) ---
  // 添加/更新足迹
  open fun addFootprint(productId: String): UTSPromise<Boolean> {
    // Records that the signed-in user viewed a product. An existing footprint only gets a new
    // updated_at; otherwise a row is inserted. Errors from the update or insert are only logged,
    // and once either call returns, the promise resolves true. No signed-in user or an exception
    // gives false.
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[addFootprint] 用户未登录")
          return@w false
        }
        console.log("[addFootprint] 添加足迹, userId:", userId, "productId:", productId)
        // 1. 查询是否存在
        val checkRes = await(getSupaInstance().from("ml_user_footprints").select("id").eq("user_id", userId).eq("product_id", productId).execute())
        console.log("[addFootprint] 检查结果 error:", checkRes.error)
        console.log("[addFootprint] 检查结果 data:", JSON.stringify(checkRes.data))
        // 使用 UTSArray 安全检查数据
        val checkData = checkRes.data as UTSArray<Any>
        // When the check returns null data, the cast to checkData throws and the catch resolves
        // false. A check error that still carries data is treated like "no footprint", so the
        // insert path runs.
        val hasData = UTSArray.isArray(checkData) && checkData.length > 0
        if (checkRes.error == null && hasData) {
          console.log("[addFootprint] 足迹已存在，更新时间")
          // 已存在，更新时间
          val updateRes = await(getSupaInstance().from("ml_user_footprints").update(object : UTSJSONObject() {
            var updated_at = Date().toISOString()
          }).eq("user_id", userId).eq("product_id", productId).execute())
          console.log("[addFootprint] 更新结果 error:", updateRes.error)
        } else {
          console.log("[addFootprint] 足迹不存在，插入新记录")
          // 不存在，插入
          val insertPayload = UTSJSONObject(UTSSourceMapPosition("insertPayload", "utils/supabaseService.uts", 4563, 23))
          insertPayload.set("user_id", userId)
          insertPayload.set("product_id", productId)
          insertPayload.set("created_at", Date().toISOString())
          insertPayload.set("updated_at", Date().toISOString())
          val insertRes = await(getSupaInstance().from("ml_user_footprints").insert(insertPayload).execute())
          console.log("[addFootprint] 插入结果 error:", insertRes.error)
        }
        return@w true
      } catch (e: Throwable) {
        console.error("[addFootprint] 添加足迹异常:", e)
        return@w false
      }
    })
  }
  // 删除单个足迹
  open fun deleteFootprint(productId: String): UTSPromise<Boolean> {
    // Deletes the footprint of one product for the signed-in user.
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[deleteFootprint] 用户未登录")
          return@w false
        }
        val response = await(getSupaInstance().from("ml_user_footprints").eq("user_id", userId).eq("product_id", productId).delete().execute())
        if (response.error != null) {
          console.error("[deleteFootprint] 删除足迹失败:", response.error)
          return@w false
        }
        console.log("[deleteFootprint] 删除足迹成功")
        return@w true
      } catch (e: Throwable) {
        console.error("[deleteFootprint] 删除足迹异常:", e)
        return@w false
      }
    })
  }
  // 批量删除足迹
  open fun deleteFootprints(productIds: UTSArray<String>): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[deleteFootprints] 用户未登录")
          return@w false
        }
        // 转换为 UTSArray<Any>
        val idsAny = UTSArray<Any>()
        // The ids are copied into a UTSArray<Any> for the in() filter.
        for (id in productIds) {
          idsAny.push(id)
        }
        val response = await(getSupaInstance().from("ml_user_footprints").eq("user_id", userId).`in`("product_id", idsAny).delete().execute())
        if (response.error != null) {
          console.error("[deleteFootprints] 批量删除足迹失败:", response.error)
          return@w false
        }
        console.log("[deleteFootprints] 批量删除足迹成功")
        return@w true
      } catch (e: Throwable) {
        console.error("[deleteFootprints] 批量删除足迹异常:", e)
        return@w false
      }
    })
  }
  // 清空所有足迹
  open fun clearFootprints(): UTSPromise<Boolean> {
    // Deletes every footprint of the signed-in user.
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[clearFootprints] 用户未登录")
          return@w false
        }
        val response = await(getSupaInstance().from("ml_user_footprints").eq("user_id", userId).delete().execute())
        if (response.error != null) {
          console.error("[clearFootprints] 清空足迹失败:", response.error)
          return@w false
        }
        console.log("[clearFootprints] 清空足迹成功")
        return@w true
      } catch (e: Throwable) {
        console.error("[clearFootprints] 清空足迹异常:", e)
        return@w false
      }
    })
  }

  open fun getAddressList(): UTSPromise<UTSArray<UserAddress>> {
    // Lists the signed-in user's addresses, with the same renamed columns as getAddressById. The
    // default address comes first, because is_default is sorted descending and true sorts after
    // false; the rest are newest first. A null parse result becomes an empty array.
    return wrapUTSPromise<UTSArray<UserAddress>>(suspend w@{
      try {
        val userId = this.getCurrentUserId()
        if (userId == null) {
          return@w utsArrayOf<UserAddress>()
        }
        
        val query = supaInstance.from("ml_user_addresses")
          .select("*, recipient_name:receiver_name, phone:receiver_phone, detail_address:address_detail")
          .eq("user_id", userId)
          .order("is_default", OrderOptions(false))
          .order("created_at", OrderOptions(false))
        
        val response = await(query.execute())
        if (response.error != null) {
          console.error("获取地址列表失败:", response.error, " at utils/supabaseService.uts:5045")
          return@w utsArrayOf<UserAddress>()
        }
        
        return@w JSON.parse<UTSArray<UserAddress>>(JSON.stringify(response.data)) ?: utsArrayOf<UserAddress>()
      }
      catch (e: Throwable) {
        console.error("获取地址列表异常:", e, " at utils/supabaseService.uts:5051")
        return@w utsArrayOf<UserAddress>()
      }
    })
  }

  // 设置默认地址
  open fun setDefaultAddress(addressId: String): UTSPromise<Boolean> {
    // Clears all defaults of the signed-in user, then marks the given address as the default. The
    // clearing is awaited first, so only the new default remains. The update matches id and
    // user_id.
    return wrapUTSPromise<Boolean>(suspend w@{
      try {
        val userId = this.getCurrentUserId()
        if (userId == null) {
          console.error("用户未登录，无法设置默认地址", " at utils/supabaseService.uts:5062")
          return@w false
        }
        
        // 先取消所有地址的默认状态
        await(this.clearDefaultAddress(userId))
        
        // 设置指定地址为默认
        val response = await(supaInstance.from("ml_user_addresses")
          .update(object : UTSJSONObject() {
            var is_default = true
          })
          .eq("id", addressId)
          .eq("user_id", userId)
          .execute())
        
        if (response.error != null) {
          console.error("设置默认地址失败:", response.error, " at utils/supabaseService.uts:5081")
          return@w false
        }
        
        return@w true
      }
      catch (e: Throwable) {
        console.error("设置默认地址异常:", e, " at utils/supabaseService.uts:5087")
        return@w false
      }
    })
  }

  // 获取用户优惠券
  // 参数：status - 优惠券状态
  // 返回：优惠券列表 UTSArray<UserCoupon>
  open fun getUserCoupons(status: Number): UTSPromise<UTSArray<UserCoupon>> {
    // Lists the signed-in user's coupons with the given status, embedding the template's name,
    // amount and min_spend under the alias "template". The response is first flattened into a
    // list: an array is copied, a single object is wrapped, and anything else is parsed through
    // JSON and kept only if it is an array. Each row then becomes a UserCoupon, with template
    // defaults of "优惠券", 0 and 0.
    return wrapUTSPromise<UTSArray<UserCoupon>>(suspend w@{
      try {
        val userId = this.getCurrentUserId()
        if (userId == null) {
          return@w utsArrayOf<UserCoupon>()
        }
        
        // The status is sent as base-10 text, so 2 is compared as "2". Coupons are sorted by
        // expire_at ascending, soonest expiry first.
        val query = supaInstance.from("ml_user_coupons")
          .select("*, template:ml_coupon_templates(name, amount, min_spend)")
          .eq("user_id", userId)
          .eq("status", status.toString(10))
          .order("expire_at", OrderOptions(true))
        
        val response = await(query.execute())
        if (response.error != null) {
          console.error("获取优惠券失败:", response.error, " at utils/supabaseService.uts:5113")
          return@w utsArrayOf<UserCoupon>()
        }
        
        val rawData = utsArrayOf<Any?>()
        val respData = response.data
        console.log("[getUserCoupons] 原始数据类型:", UTSAndroid.`typeof`(respData), "是否数组:", UTSArray.isArray(respData), " at utils/supabaseService.uts:5121")
        
        // 处理不同的数据格式
        if (respData != null) {
          if (UTSArray.isArray(respData)) {
            val arr = respData as UTSArray<Any?>
            console.log("[getUserCoupons] 数组长度:", arr.length, " at utils/supabaseService.uts:5125")
            var i: Number = 0
            while (i < arr.length) {
              rawData.push(arr[i])
              i++
            }
          } else if (respData is UTSJSONObject) {
            // 如果是单个对象，包装成数组
            console.log("[getUserCoupons] 单个对象，包装成数组", " at utils/supabaseService.uts:5131")
            rawData.push(respData)
          } else {
            // 其他情况，尝试转换为数组
            try {
              val parsed = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(respData)), " at utils/supabaseService.uts:4763")
              console.log("[getUserCoupons] JSON转换后是否数组:", UTSArray.isArray(parsed), " at utils/supabaseService.uts:5137")
              if (UTSArray.isArray(parsed)) {
                val parsedArr = parsed as UTSArray<Any?>
                console.log("[getUserCoupons] 转换后数组长度:", parsedArr.length, " at utils/supabaseService.uts:5139")
                var i: Number = 0
                while (i < parsedArr.length) {
                  rawData.push(parsedArr[i])
                  i++
                }
              }
            }
            catch (parseErr: Throwable) {
              console.error("解析优惠券数据异常:", parseErr, " at utils/supabaseService.uts:5145")
            }
          }
        }
        
        console.log("[getUserCoupons] 最终rawData长度:", rawData.length, " at utils/supabaseService.uts:5149")
        
        val coupons = utsArrayOf<UserCoupon>()
        var i: Number = 0
        while (i < rawData.length) {
          val item = rawData[i]
          var template: Any? = null
          var itemId: String = ""
          var itemUserId: String = ""
          var itemTmplId: String = ""
          var itemCode: String = ""
          var itemStatus: Number = 0
          var itemRecv: String = ""
          var itemExpire: String = ""
          // 直接访问UTSJSONObject对象，否则先经JSON转换
          if (item is UTSJSONObject) {
            template = item.get("template")
            itemId = item.getString("id") ?: ""
            itemUserId = item.getString("user_id") ?: ""
            itemTmplId = item.getString("template_id") ?: ""
            itemCode = item.getString("coupon_code") ?: ""
            itemStatus = item.getNumber("status") ?: 0
            itemRecv = item.getString("received_at") ?: ""
            itemExpire = item.getString("expire_at") ?: ""
          } else {
            val iObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:4801") as UTSJSONObject
            template = iObj.get("template")
            itemId = iObj.getString("id") ?: ""
            itemUserId = iObj.getString("user_id") ?: ""
            itemTmplId = iObj.getString("template_id") ?: ""
            itemCode = iObj.getString("coupon_code") ?: ""
            itemStatus = iObj.getNumber("status") ?: 0
            itemRecv = iObj.getString("received_at") ?: ""
            itemExpire = iObj.getString("expire_at") ?: ""
          }
          // A coupon without a template gets an empty object, so the defaults below apply.
          if (template == null) {
            template = UTSJSONObject()
          }
          var tName: String = ""
          var tAmount: Number = 0
          var tMin: Number = 0
          if (template is UTSJSONObject) {
            tName = template.getString("name") ?: "优惠券"
            tAmount = template.getNumber("amount") ?: 0
            tMin = template.getNumber("min_spend") ?: 0
          } else {
            val tObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(template)), " at utils/supabaseService.uts:4822") as UTSJSONObject
            tName = tObj.getString("name") ?: "优惠券"
            tAmount = tObj.getNumber("amount") ?: 0
            tMin = tObj.getNumber("min_spend") ?: 0
          }
          // 安全处理 expire_at，可能是 null
          val couponItem = UserCoupon (
            id = itemId,
            userId = itemUserId,
            templateId = itemTmplId,
            couponCode = itemCode,
            status = itemStatus,
            receivedAt = itemRecv,
            expireAt = itemExpire,
            name = tName,
            amount = tAmount,
            minSpend = tMin
          )
          coupons.push(couponItem)
          i++
        }
        
        return@w coupons
      }
      catch (e: Throwable) {
        console.error("获取优惠券异常:", e, " at utils/supabaseService.uts:5221")
        return@w utsArrayOf<UserCoupon>()
      }
    })
  }

    /**
     * 获取用户优惠券数量
     */
    open fun getUserCouponCount(): UTSPromise<Number> {
        // Counts the signed-in user's coupons with status "1" that expire after the current time.
        // head is set so no rows are returned and only total is read, and limit(1) keeps any row
        // payload small. Failures and a missing total give 0.
        return wrapUTSPromise {
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise 0
                }
                val now = Date().toISOString()
                val res = getSupaInstance().from("ml_user_coupons").select("id", object : UTSJSONObject() {
                    var head = true
                }).eq("user_id", userId).eq("status", "1").gt("expire_at", now).limit(1)!!.execute().await()
                if (res.error != null) {
                    return@wrapUTSPromise 0
                }
                return@wrapUTSPromise res.total ?: 0
            }
             catch (e: Throwable) {
                return@wrapUTSPromise 0
            }
        }
    }

    /**
     * 获取商家可用优惠券
     */
    open fun getAvailableCoupons(merchantId: String): UTSPromise<UTSArray<Any?>> {
        // Gives the same result as fetchShopCoupons for the merchant.
        return wrapUTSPromise {
            return@wrapUTSPromise this.fetchShopCoupons(merchantId).await()
        }
    }

    /**
     * 拉取商家优惠券模板列表
     */
    open fun fetchShopCoupons(merchantId: String): UTSPromise<UTSArray<Any?>> {
        // Lists a merchant's active coupon templates, largest amount first, and marks which of
        // them the signed-in user has already claimed. Active templates have status "1", a
        // valid_from at or before now, and a valid_to at or after now. A template query error or
        // any exception gives an empty array.
        return wrapUTSPromise { return@wrapUTSPromise run {
            try {
                val userId = this.getCurrentUserId()
                val now = Date().toISOString()
                val templateRes = getSupaInstance().from("ml_coupon_templates").select("*").eq("merchant_id", merchantId).eq("status", "1").lte("valid_from", now).gte("valid_to", now)!!.order("amount", OrderOptions(ascending = false))!!.execute().await()
                if (templateRes.error != null) {
                    return@run UTSArray<Any?>()
                }
                val templates = (templateRes.data ?: UTSArray<UTSJSONObject>()) as UTSArray<UTSJSONObject>
                // The claimed lookup sends an empty user id when nobody is signed in. Its error is
                // not checked, and when its data is null, no template is marked as claimed.
                val claimedRes = getSupaInstance().from("ml_user_coupons").select("template_id", object : UTSJSONObject() {
                    var head = false
                }).eq("user_id", userId ?: "").`in`("template_id", this.getTemplateIds(templates))!!.execute().await()
                val claimedIds = UTSArray<String>()
                if (claimedRes.data != null) {
                    val rows = claimedRes.data as UTSArray<UTSJSONObject>
                    for (i in rows) {
                        // A claimed row without template_id adds "", which matches no template id.
                        claimedIds.push(i.getString("template_id") ?: "")
                    }
                }
                val out = UTSArray<Any?>()
                for (t in templates) {
                    val tid = t.getString("id")
                    // title falls back to "优惠券". min_spend becomes base-10 text, with a fallback
                    // word when it is missing. valid_to is cut to its date part by formatExpire.
                    out.push(ShopCouponItem(id = tid ?: "", title = t.getString("title") ?: "优惠券", amount = t.getNumber("amount") ?: 0, discount = t.getNumber("min_spend")?.toString(10) ?: "bukuan", desc = t.getString("description") ?: "", isClaimed = claimedIds.includes(tid), expire = this.formatExpire(t.getString("valid_to") ?: "")))
                }
                return@run out
            }
             catch (e: Throwable) {
                return@run UTSArray<Any?>()
            }
        }

        }
    }

    /**
     * 领取优惠券
     */
    open fun claimCoupon(templateId: String, userId: String): UTSPromise<Boolean> {
        // Gives the same result as claimShopCoupon.
        return wrapUTSPromise {
            return@wrapUTSPromise this.claimShopCoupon(templateId, userId).await()
        }
    }

    /**
     * 从商家模板创建用户优惠券
     */
    open fun claimShopCoupon(templateId: String, userId: String): UTSPromise<Boolean> {
        // Claims a coupon template for a user once. An exact count, with head set so no rows are
        // returned, tells whether the user already holds this template. A count above 0 resolves
        // false; otherwise claimShopCouponInternal makes the claim. An exception resolves false.
        return wrapUTSPromise { return@wrapUTSPromise run {
            try {
                val dup = getSupaInstance().from("ml_user_coupons").select("id", object : UTSJSONObject() {
                    var count = "exact"
                    var head = true
                }).eq("user_id", userId).eq("template_id", templateId)!!.execute().await()
                // Only a count above 0 blocks the claim; a missing total lets it proceed.
                if (dup.total != null && dup.total as Number > 0) {
                    return@run false
                }
                return@run claimShopCouponInternal(templateId, userId)
            }
             catch (e: Throwable) {
                return@run false
            }
        }

        }
    }

    /**
     * 发送消息
     */
    open fun sendMessage(merchantId: String, content: String, msgType: String = "text"): UTSPromise<Boolean> {
        // Inserts a message from the signed-in user to the merchant, marked unread and from the
        // user. Unlike sendChatMessage, the receiver is always the merchant and no created_at is
        // sent.
        return wrapUTSPromise {
            val userId = this.getCurrentUserId()
            if (userId == null) {
                console.error("sendMessage failed: user not logged in or session lost", " at utils/supabaseService.uts:5409")
                return@wrapUTSPromise false
            }
            try {
                val msg = _uO(
                    "__\$originalPosition" to UTSSourceMapPosition("msg", "utils/supabaseService.uts", 5023, 19),
                    "sender_id" to userId,
                    "receiver_id" to merchantId,
                    "content" to content,
                    "msg_type" to msgType,
                    "is_read" to false,
                    "is_from_user" to true
                )
                val res = getSupaInstance().from("ml_chat_messages").insert(msg)!!.execute().await()
                if (res.error != null) {
                    console.error("sendMessage error:", res.error, " at utils/supabaseService.uts:5433")
                    return@wrapUTSPromise false
                }
                return@wrapUTSPromise true
            }
             catch (e: Throwable) {
                console.error("sendMessage exception:", e, " at utils/supabaseService.uts:5438")
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 标记已读
     */
    open fun markRead(merchantId: String): UTSPromise<Boolean> {
        // Marks as read every unread message that this merchant sent to the signed-in user.
        return wrapUTSPromise {
            val userId = this.getCurrentUserId()
            if (userId == null) {
                return@wrapUTSPromise false
            }
            try {
                val res = getSupaInstance().from("ml_chat_messages").update(object : UTSJSONObject() {
                    var is_read = true
                })!!.eq("sender_id", merchantId).eq("receiver_id", userId).eq("is_read", false)!!.execute().await()
                if (res.error != null) {
                    return@wrapUTSPromise false
                }
                return@wrapUTSPromise true
            }
             catch (e: Throwable) {
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 提交商品评价
     */
    open fun submitProductReviews(reviews: UTSArray<UTSJSONObject>): UTSPromise<Boolean> {
        // Inserts the reviews one at a time and stops at the first failure without undoing earlier
        // inserts. With three reviews and a failing second one, the first stays stored, the third
        // is never sent, and the promise resolves false.
        return wrapUTSPromise {
            try {
                var i: Number = 0
                while (i < reviews.length) {
                    val review = reviews[i]
                    val res = getSupaInstance().from("ml_product_reviews").insert(review)!!.execute().await()
                    if (res.error != null) {
                        console.error("提交商品评价失败:", res.error, " at utils/supabaseService.uts:5471")
                        return@wrapUTSPromise false
                    }
                    i++
                }
                return@wrapUTSPromise true
            }
             catch (e: Throwable) {
                console.error("提交商品评价失败:", e, " at utils/supabaseService.uts:5477")
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 提交店铺评价
     */
    open fun submitShopReview(review: UTSJSONObject): UTSPromise<Boolean> {
        // Inserts one shop review as given and resolves true when no error is reported.
        return wrapUTSPromise {
            try {
                val res = getSupaInstance().from("ml_shop_reviews").insert(review)!!.execute().await()
                return@wrapUTSPromise res.error == null
            }
             catch (e: Throwable) {
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 更新订单状态
     */
    open fun updateOrderStatus(orderId: String, status: Number): UTSPromise<Boolean> {
        // Writes order_status for the order matched by id.
        return wrapUTSPromise {
            try {
                val res = getSupaInstance().from("ml_orders").update(_uO("order_status" to status))!!.eq("id", orderId)!!.execute().await()
                return@wrapUTSPromise res.error == null
            }
             catch (e: Throwable) {
                return@wrapUTSPromise false
            }
        }
    }

    // Queries hot search keywords, a user's search history and a user's browsed product
    // categories from Supabase.
    open fun getHotKeywords(limit: Number = 10): UTSPromise<UTSArray<String>> {
        // Ranks search keywords by how often they appear among the 100 newest ml_search_history
        // rows of all users. Keywords are lowercased and trimmed before counting, so "Phone",
        // "phone " and "case" give phone 2 and case 1, returned as ["phone","case"]. At most limit
        // keywords are returned, and errors give an empty array.
        return wrapUTSPromise {
            // A keyword together with how often it was searched
            class KeywordEntry(var keyword: String, var count: Number)
            try {
                val promise = supaInstance.from("ml_search_history").select("keyword").order("created_at", OrderOptions(false)).limit(100).execute();
                val response = await(promise);
                if (response.error == null && response.data != null) {
                    val keywordCount = Map<String, Number>();
                    val rawList = response.data!! as UTSArray<Any>;
                    for(row in rawList){
                        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(row)), " at utils/supabaseService.uts:5137") as UTSJSONObject;
                        val keyword = safeGetString(itemObj, "keyword").toLowerCase().trim();
                        if (keyword.length > 0) {
                            keywordCount.set(keyword, ((keywordCount.get(keyword) as Number?) ?: 0) + 1);
                        }
                    }
                    val entryArray = UTSArray<KeywordEntry>();
                    // Map.forEach passes the value before the key, so count comes first and
                    // keyword second.
                    keywordCount.forEach{ count, keyword ->
                        entryArray.push(KeywordEntry(keyword as String, count as Number));
                    }
                    // Subtracting a's count from b's sorts by count, highest first.
                    entryArray.sort{ a, b ->
                        return@sort (b as KeywordEntry).count - (a as KeywordEntry).count
                    };
                    val sortedKeywords = UTSArray<String>();
                    val maxCount = Math.min(entryArray.length, limit);
                    var i: Number = 0;
                    while (i < maxCount) {
                        sortedKeywords.push(entryArray[i].keyword);
                        i++;
                    }
                    return@wrapUTSPromise sortedKeywords;
                }
                return@wrapUTSPromise UTSArray<String>();
            }
            catch (e: Throwable) {
                console.error("获取热搜词失败:", e, " at utils/supabaseService.uts:5572");
                return@wrapUTSPromise UTSArray<String>();
            }
        }
    }
    open fun getUserSearchHistory(limit: Number = 10): UTSPromise<UTSArray<String>> {
        // Returns the signed-in user's distinct recent keywords, newest first. The query reads the
        // limit × 2 newest rows of all users and keeps only this user's rows in memory. With limit
        // 5, only 10 rows are examined, so the result can hold fewer than 5 keywords. Duplicates
        // are removed by exact trimmed text, without lowercasing.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId();
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                val promise = supaInstance.from("ml_search_history").select("keyword,user_id").order("created_at", OrderOptions(false)).limit(limit * 2).execute();
                val response = await(promise);
                if (response.error == null && response.data != null) {
                    val keywords = UTSArray<String>();
                    val rawList = response.data!! as UTSArray<Any>;
                    val seen = Set<String>();
                    for(row in rawList){
                        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(row)), " at utils/supabaseService.uts:5196") as UTSJSONObject;
                        val rawUserId = itemObj.get("user_id");
                        val itemUserId = if (UTSAndroid.`typeof`(rawUserId) == "string") rawUserId as String else "";
                        if (itemUserId != userId) {
                            continue;
                        }
                        val keyword = safeGetString(itemObj, "keyword").trim();
                        if (keyword.length > 0 && !seen.has(keyword)) {
                            keywords.push(keyword);
                            seen.add(keyword);
                            if (keywords.length >= limit) {
                                break;
                            }
                        }
                    }
                    return@wrapUTSPromise keywords;
                }
                return@wrapUTSPromise UTSArray<String>();
            }
            catch (e: Throwable) {
                console.error("获取用户搜索历史失败:", e, " at utils/supabaseService.uts:5619");
                return@wrapUTSPromise UTSArray<String>();
            }
        }
    }
    open fun getUserBrowseCategories(limit: Number = 10): UTSPromise<UTSArray<String>> {
        // Returns up to limit distinct category ids of products the signed-in user browsed. Only
        // the 20 newest ml_browse_history rows of all users are read and filtered to this user.
        // Only the first 50 rows of ml_products are checked against those ids, so a browsed
        // product outside them contributes nothing. Categories keep the order of the product rows.
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId();
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                val promise = supaInstance.from("ml_browse_history").select("product_id,user_id").order("created_at", OrderOptions(false)).limit(20).execute();
                val response = await(promise);
                if (response.error != null || response.data == null) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                val productIds = UTSArray<String>();
                val rawList = response.data!! as UTSArray<Any>;
                for(row in rawList){
                    val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(row)), " at utils/supabaseService.uts:5238") as UTSJSONObject;
                    val rawUserId = itemObj.get("user_id");
                    val itemUserId = if (UTSAndroid.`typeof`(rawUserId) == "string") rawUserId as String else "";
                    if (itemUserId != userId) {
                        continue;
                    }
                    val productId = safeGetString(itemObj, "product_id");
                    if (productId.length > 0) {
                        productIds.push(productId);
                    }
                }
                if (numberEquals(productIds.length, 0)) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                val prodPromise = supaInstance.from("ml_products").select("id,category_id").limit(50).execute();
                val prodResponse = await(prodPromise);
                if (prodResponse.error == null && prodResponse.data != null) {
                    val categoryIds = UTSArray<String>();
                    val prodList = prodResponse.data!! as UTSArray<Any>;
                    for(prod in prodList){
                        val prodObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(prod)), " at utils/supabaseService.uts:5265") as UTSJSONObject;
                        val prodId = safeGetString(prodObj, "id");
                        // 检查这个产品ID是否在用户的浏览产品ID列表中
                        var found = false;
                        // A linear scan of the browsed ids. productIds may contain the same id
                        // more than once, which does not change the result.
                        for(j in productIds){
                            if (j == prodId) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            continue;
                        }
                        val catId = safeGetString(prodObj, "category_id");
                        if (catId.length > 0 && categoryIds.indexOf(catId) < 0) {
                            categoryIds.push(catId);
                            if (categoryIds.length >= limit) {
                                break;
                            }
                        }
                    }
                    return@wrapUTSPromise categoryIds;
                }
                return@wrapUTSPromise UTSArray<String>();
            }
            catch (e: Throwable) {
                console.error("获取用户浏览分类失败:", e, " at utils/supabaseService.uts:5702");
                return@wrapUTSPromise UTSArray<String>();
            }
        }
    }

    // Fills the list from search history, then browsed categories, then hot products, then products by price.
    open fun getSmartRecommendations(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        // Each stage adds only products whose id is not yet in addedIds. The keyword and category
        // stages push every new product they get, while the hot and price stages stop as soon as
        // limit is reached, and slice(0, limit) trims any excess. With limit 10 and 4 keyword
        // matches, categories are asked for 6 products and hot products for 6 + 5, the extra 5
        // leaving room for duplicates.
        return wrapUTSPromise(suspend suspend@{
            try {
                console.log("[getSmartRecommendations] 开始获取智能推荐...")
                val products: UTSArray<Product> = UTSArray()
                val addedIds: Set<String> = Set<String>()
                // Only the 5 newest distinct keywords feed the keyword search.
                val searchHistory = this@SupabaseService.getUserSearchHistory(5).await()
                console.log("[getSmartRecommendations] 用户搜索历史:", searchHistory)
                if (searchHistory.length > 0) {
                    val keywordProducts = this@SupabaseService.searchProductsByKeywords(searchHistory, limit).await()
                    run {
                        var i: Number = 0
                        while(i < keywordProducts.length){
                            val prod = keywordProducts[i]
                            if (!addedIds.has(prod.id)) {
                                products.push(prod)
                                addedIds.add(prod.id)
                            }
                            i++
                        }
                    }
                }
                if (products.length < limit) {
                    val browseCategories = this@SupabaseService.getUserBrowseCategories(3).await()
                    console.log("[getSmartRecommendations] 用户浏览分类:", browseCategories)
                    if (browseCategories.length > 0) {
                        val categoryProducts = this@SupabaseService.getProductsByCategories(browseCategories, limit - products.length).await()
                        run {
                            var i: Number = 0
                            while(i < categoryProducts.length){
                                val prod = categoryProducts[i]
                                if (!addedIds.has(prod.id)) {
                                    products.push(prod)
                                    addedIds.add(prod.id)
                                }
                                i++
                            }
                        }
                    }
                }
                if (products.length < limit) {
                    val hotProducts = this@SupabaseService.getHotProducts(limit - products.length + 5).await()
                    run {
                        var i: Number = 0
                        while(i < hotProducts.length){
                            val prod = hotProducts[i]
                            if (!addedIds.has(prod.id)) {
                                products.push(prod)
                                addedIds.add(prod.id)
                                if (products.length >= limit) {
                                    break
                                }
                            }
                            i++
                        }
                    }
                }
                if (products.length < limit) {
                    // false is passed as getProductsByPrice's ascending flag, so this stage takes
                    // the highest prices first.
                    val moreProducts = this@SupabaseService.getProductsByPrice(limit - products.length + 5, false).await()
                    run {
                        var i: Number = 0
                        while(i < moreProducts.length){
                            val prod = moreProducts[i]
                            if (!addedIds.has(prod.id)) {
                                products.push(prod)
                                addedIds.add(prod.id)
                                if (products.length >= limit) {
                                    break
                                }
                            }
                            i++
                        }
                    }
                }
                console.log("[getSmartRecommendations] 返回商品数量:", products.length)
                return@suspend products.slice(0, limit)
            }
             catch (e: Throwable) {
                console.error("获取智能推荐失败:", e)
                return@suspend UTSArray<Product>()
            }
        })
    }
    open fun searchProductsByKeywords(keywords: UTSArray<String>, limit: Number): UTSPromise<UTSArray<Product>> {
        // Finds published products in ml_product_info whose title contains any of the keywords,
        // ignoring case, up to limit rows. The or() string holds one quoted ilike clause per
        // keyword: ["phone","case"] gives title.ilike."%phone%",title.ilike."%case%". An empty
        // list resolves to an empty array without a query, and there is no try/catch.
        return wrapUTSPromise(suspend suspend@{
            if (keywords.length === 0) {
                return@suspend UTSArray<Product>()
            }
            val orConditions = keywords.map(fun(keyword: String): String {
                return "title.ilike." + quoteFilterValue("%" + keyword + "%")
            }
            ).join(",")
            val result = getSupaInstance().from("ml_product_info").select("*").like("state", "%publish%").or(orConditions).limit(limit).execute().await()
            if (result.error != null) {
                return@suspend UTSArray<Product>()
            }
            return@suspend (result.data as UTSArray<Any>).map(fun(item: Any): Product { return parseProductFromRaw(item) })
        })
    }
    /**
     * Wraps a filter value in double quotes for a PostgREST or() string, so commas and parentheses
     * inside it are not read as separators. Backslashes are escaped before quotes, because the
     * reverse order would double the backslashes just added for the quotes. a"b becomes "a\"b".
     */
    private fun quoteFilterValue(value: String): String {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
    open fun getProductsByCategories(categoryIds: UTSArray<String>, limit: Number): UTSPromise<UTSArray<Product>> {
        // Returns published products from ml_product_info in any of the given categories, up to
        // limit rows; an empty list skips the query.
        return wrapUTSPromise(suspend suspend@{
            if (categoryIds.length === 0) {
                return@suspend UTSArray<Product>()
            }
            val result = getSupaInstance().from("ml_product_info").select("*").like("state", "%publish%").`in`("category_id", categoryIds as UTSArray<Any>).limit(limit).execute().await()
            if (result.error != null) {
                return@suspend UTSArray<Product>()
            }
            return@suspend (result.data as UTSArray<Any>).map(fun(item: Any): Product { return parseProductFromRaw(item) })
        })
    }
    open fun recordSearch(keyword: String, resultCount: Number): UTSPromise<Unit> {
        // Inserts the keyword and result count into ml_search_history. user_id is added only when
        // someone is signed in, so anonymous searches are kept too and count toward
        // getHotKeywords. The insert's error field is not checked; exceptions are logged, and the
        // promise still resolves.
        return wrapUTSPromise(suspend@{
            try {
                val userId = this@SupabaseService.getCurrentUserId()
                val searchRecord: UTSJSONObject = UTSJSONObject(UTSSourceMapPosition("searchRecord", "utils/supabaseService.uts", 5461, 19))
                searchRecord["keyword"] = keyword
                searchRecord["result_count"] = resultCount
                if (userId !== null) {
                    searchRecord["user_id"] = userId
                }
                getSupaInstance().from("ml_search_history").insert(searchRecord).execute().await()
            }
             catch (err: Throwable) {
                console.error("记录搜索失败:", err)
            }
        })
    }

	// 记录浏览行为
	fun recordBrowse(productId: String, duration: Number = 0): UTSPromise<Unit> {
		// Inserts one ml_browse_history row for the signed-in user, with the given duration
		// (default 0). Anonymous views are not recorded, and failures are only logged.
		// getUserBrowseCategories reads these rows.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@w Unit
				}
				val browseRecord = UTSJSONObject(UTSSourceMapPosition("browseRecord", "utils/supabaseService.uts", 5482, 19))
				browseRecord.set("user_id", userId)
				browseRecord.set("product_id", productId)
				browseRecord.set("browse_duration", duration)
				browseRecord.set("created_at", Date().toISOString())
				val promise = getSupaInstance().from("ml_browse_history").insert(browseRecord).execute()
				await(promise)
			}
			catch (e: Throwable) {
				console.error("记录浏览失败:", e, " at utils/supabaseService.uts:5929")
			}
			return@w Unit

		})
	}

	/**
	 * 从对象中安全地提取String
	 */
	private fun parseShopFromRawKeyString(itemObj: UTSJSONObject, key: String): String {
		// Only real strings pass: a missing key or a value of another type, such as the number 12,
		// gives "". The getSafeString lambda in parseShopFromRaw, by contrast, turns non-strings
		// into text.
		val kVal: Any = itemObj.get(key) ?: return ""
		return if (UTSAndroid.`typeof`(kVal) == "string") kVal as String else ""
	}

	// 取字符串字段：键不存在或值不是字符串时为 ""，与店铺解析用的是同一个规则
	internal fun safeGetString(obj: UTSJSONObject, key: String): String = parseShopFromRawKeyString(obj, key)

	/**
	 * 从对象中安全地提取Number
	 */
	private fun parseShopFromRawKeyNumber(itemObj: UTSJSONObject, key: String): Number {
		// Only real numbers pass; the string "12" gives 0.
		val kVal: Any = itemObj.get(key) ?: return 0
		return if (UTSAndroid.`typeof`(kVal) == "number") kVal as Number else 0
	}

    // 聊天记录分页由 fetchChatMessages 完成，结果放在 messages 字段
    fun loadChatMessages(merchantId: String, page: Number, pageSize: Number): UTSPromise<UTSJSONObject> {
        // fetchChatMessages is awaited inside the wrapper, and its result is stored under
        // "messages", which getChatMessages reads back.
        return wrapUTSPromise { _uO("messages" to fetchChatMessages(merchantId, page, pageSize)) }
    }

    // 订单的物流信息：ml_orders 中的 tracking_no 和 carrier_name；订单不存在或没有运单号时为 null
    open fun queryDeliveryInfo(orderId: String): UTSPromise<DeliveryInfoType?> {
        // The query matches the order id. When a tracking number is present, the copied row is
        // parsed into DeliveryInfoType.
        return wrapUTSPromise(suspend w@{
            try {
                val response = await(supaInstance.from("ml_orders").select("tracking_no, carrier_name").eq("id", orderId).limit(1).execute())
                if (response.error != null || response.data == null) {
                    console.error("查询物流信息失败:", response.error)
                    return@w null
                }
                val rows = response.data as UTSArray<Any>
                if (numberEquals(rows.length, 0)) {
                    return@w null
                }
                val row = JSON.parse(JSON.stringify(rows[0])) as UTSJSONObject
                val trackingNo = row.getString("tracking_no")
                if (trackingNo == null || trackingNo == "") {
                    return@w null
                }
                return@w row.parse<DeliveryInfoType>()
            } catch (e: Throwable) {
                console.error("查询物流信息异常:", e)
                return@w null
            }
        })
    }

    // 优惠券模板的 id 列表，用于查询已领取的模板
    fun getTemplateIds(templates: UTSArray<UTSJSONObject>): UTSArray<Any> {
        // A template without an id contributes "", so the list stays as long as templates.
        val ids = UTSArray<Any>()
        for (t in templates) {
            ids.push(t.getString("id") ?: "")
        }
        return ids
    }

    // 使用期限只显示日期部分，例如 2025-06-30T23:59:59+00:00 显示为 2025-06-30
    fun formatExpire(validTo: String): String {
        // Strings of 10 characters or fewer are returned unchanged, so "" stays "".
        return if (validTo.length > 10) validTo.substring(0, 10) else validTo
    }

    // 分类下的在售商品，最新的在前
    suspend fun fetchProductsByCategory(categoryId: String, page: Number, limit: Number): PaginatedResponse<Product> {
        // The status filter is sent as the text "1". No error but null data gives an empty page,
        // and a missing total falls back to the number of rows parsed.
        try {
            val response = supaInstance.from("ml_products_detail_view")
                .select("*", object : UTSJSONObject() {
                    var count = "exact"
                })
                .eq("category_id", categoryId)
                .eq("status", "1")
                .order("created_at", OrderOptions(ascending = false))
                .page(page)
                .limit(limit)
                .execute().await()
            if (response.error != null || response.data == null) {
                console.error("获取分类商品失败:", response.error)
                return PaginatedResponse(UTSArray(), 0, page, limit, false)
            }
            val products = (response.data as UTSArray<Any>).map(fun(item: Any): Product { return parseProductFromRaw(item) })
            return PaginatedResponse(products, response.total ?: products.length, page, limit, response.hasmore ?: false)
        } catch (e: Throwable) {
            console.error("获取分类商品异常:", e)
            return PaginatedResponse(UTSArray<Product>(), 0, page, limit, false)
        }
    }

    // 店铺名包含关键词（不区分大小写）的店铺，空关键词返回全部店铺
    suspend fun searchShopsTask(keyword: String, page: Number, limit: Number): PaginatedResponse<Shop> {
        try {
            var query = supaInstance.from("ml_shops")
                .select("*", object : UTSJSONObject() {
                    var count = "exact"
                })
            if (keyword != "") {
                // The keyword is put into the ilike pattern as is, so % and _ inside it act as
                // LIKE wildcards.
                query = query.ilike("shop_name", "%" + keyword + "%")
            }
            val response = query.order("created_at", OrderOptions(ascending = false)).page(page).limit(limit).execute().await()
            if (response.error != null || response.data == null) {
                console.error("搜索店铺失败:", response.error)
                return PaginatedResponse(UTSArray(), 0, page, limit, false)
            }
            val shops = (response.data as UTSArray<Any>).map(fun(item: Any): Shop { return parseShopFromRaw(item) })
            return PaginatedResponse(shops, response.total ?: shops.length, page, limit, response.hasmore ?: false)
        } catch (e: Throwable) {
            console.error("搜索店铺异常:", e)
            return PaginatedResponse(UTSArray<Shop>(), 0, page, limit, false)
        }
    }

    /**
     * Deletes this user's follow row for the shop and resolves true whenever no error is reported.
     */
    suspend fun unfollowShopTask(shopId: String, userId: String): Boolean {
        try {
            val res = supaInstance.from("ml_shop_follows").eq("shop_id", shopId).eq("user_id", userId).delete().execute().await()
            return res.error == null
        } catch (e: Throwable) {
            console.error("Unfollow shop error:", e)
            return false
        }
    }

    // 关注的店铺：先取关注记录的 shop_id，再取这些店铺的行
    suspend fun fetchFollowedShops(userId: String): UTSArray<Any> {
        // The shops come back in the order the shop query returns them, not in follow order.
        try {
            val followRes = supaInstance.from("ml_shop_follows").select("shop_id").eq("user_id", userId).execute().await()
            if (followRes.error != null || followRes.data == null) {
                console.error("获取关注店铺失败:", followRes.error)
                return UTSArray<Any>()
            }
            val shopIds = UTSArray<Any>()
            for (row in followRes.data as UTSArray<Any>) {
                val shopId = (JSON.parse(JSON.stringify(row)) as UTSJSONObject).getString("shop_id")
                if (shopId != null) {
                    shopIds.push(shopId)
                }
            }
            if (numberEquals(shopIds.length, 0)) {
                return UTSArray<Any>()
            }
            val shopRes = supaInstance.from("ml_shops").select("*").`in`("id", shopIds).execute().await()
            if (shopRes.error != null || shopRes.data == null) {
                console.error("获取关注店铺失败:", shopRes.error)
                return UTSArray<Any>()
            }
            return shopRes.data as UTSArray<Any>
        } catch (e: Throwable) {
            console.error("获取关注店铺异常:", e)
            return UTSArray<Any>()
        }
    }

    // 店铺的商品：经店铺找到商户，先查商品视图，视图出错或为空时回退到商品表；同样的筛选、排序和分页
    suspend fun fetchProductsByShopId(shopId: String, page: Number, limit: Number): PaginatedResponse<Product> {
        try {
            // The shopId is passed to fetchShopByMerchantId. When that yields a shop, its
            // merchant_id is used; otherwise shopId itself is used as the merchant id.
            val merchantId = this.fetchShopByMerchantId(shopId)?.merchant_id ?: shopId
            var res = supaInstance.from("ml_products_detail_view")
                .select("*", ShopIdQuery())
                .eq("merchant_id", merchantId)
                .order("created_at", OrderOptions(ascending = false))
                .page(page)
                .limit(limit)
                .execute().await()
            // As in fetchProductsByMerchantId, an error, null data or zero view rows switch to the
            // ml_products table with the same filter, order and page. Unlike there, both results
            // are parsed by parseProductFromRaw.
            if (res.error != null || res.data == null || numberEquals((res.data as UTSArray<Any>).length, 0)) {
                res = supaInstance.from("ml_products")
                    .select("*", ShopIdFallbackQuery())
                    .eq("merchant_id", merchantId)
                    .order("created_at", OrderOptions(ascending = false))
                    .page(page)
                    .limit(limit)
                    .execute().await()
            }
            if (res.error != null || res.data == null) {
                console.error("获取店铺商品失败:", res.error)
                return PaginatedResponse(UTSArray(), 0, page, limit, false)
            }
            val products = (res.data as UTSArray<Any>).map(fun(item: Any): Product { return parseProductFromRaw(item) })
            return PaginatedResponse(products, res.total ?: products.length, page, limit, res.hasmore ?: false)
        } catch (e: Throwable) {
            console.error("获取店铺商品异常:", e)
            return PaginatedResponse(UTSArray<Product>(), 0, page, limit, false)
        }
    }

    // 热门商品即销量榜
    suspend fun fetchHotProducts(limit: Number): UTSArray<Product> {
        // Hot products are the sales ranking; there is no separate query for them.
        return this.fetchProductsBySales(limit)
    }

    // 折扣商品：市场价高于售价的在售商品，按销量从高到低，最多 limit 个
    suspend fun fetchDiscountProducts(limit: Number): UTSArray<Product> {
        // Reads limit × 5 rows and filters them in memory, so with limit 4, 20 rows are scanned.
        // Products without a market price get marketPrice equal to their price from
        // parseProductFromRaw and never qualify, so fewer than limit products can come back.
        try {
            val response = supaInstance.from("ml_products_detail_view")
                .select("*")
                .eq("status", "1")
                .order("sale_count", OrderOptions(ascending = false))
                .limit(limit * 5)
                .execute().await()
            if (response.error != null || response.data == null) {
                console.error("获取折扣商品失败:", response.error)
                return UTSArray()
            }
            val products = UTSArray<Product>()
            for (item in response.data as UTSArray<Any>) {
                val product = parseProductFromRaw(item)
                if (product.marketPrice > product.basePrice) {
                    products.push(product)
                    if (products.length >= limit) {
                        break
                    }
                }
            }
            return products
        } catch (e: Throwable) {
            console.error("获取折扣商品异常:", e)
            return UTSArray()
        }
    }
}

// 数据库图片地址的规范化：null 为 ""，去掉误存的反引号和首尾空白
fun fixImageUrl(url: String?): String {
    if (url == null) {
        return ""
    }
    // Backticks are removed anywhere in the text, and surrounding whitespace is trimmed: "
    // `/img/a.png` " becomes "/img/a.png".
    return url.split("`").joinToString("").trim()
}

// 商品视图或商品表的一行解析为 Product，同时填入购物车页面读取的下划线字段
fun parseProductFromRaw(item: Any?): Product {
    // Unlike the inline mapping in fetchProductsByMerchantId, image_urls entries are always merged
    // after the main image, without duplicates: main "a.png" with ["a.png","b.png"] gives
    // ["a.png","b.png"].
    val obj = JSON.parse(JSON.stringify(item)) as UTSJSONObject
    val images = UTSArray<String>()
    val mainImageUrl = fixImageUrl(obj.getString("main_image_url"))
    if (mainImageUrl != "") {
        images.push(mainImageUrl)
    }
    // image_urls 可能是数组、JSON 数组字符串或单个地址
    var imageUrlsRaw: Any? = obj.get("image_urls")
    // A string that starts with "[" is parsed as a JSON array, and the parse is not guarded here.
    if (UTSAndroid.`typeof`(imageUrlsRaw) == "string" && (imageUrlsRaw as String).startsWith("[")) {
        imageUrlsRaw = JSON.parse(imageUrlsRaw)
    }
    if (UTSArray.isArray(imageUrlsRaw)) {
        for (u in imageUrlsRaw as UTSArray<Any?>) {
            // Each element is cast to a nullable string; a non-string element makes the cast throw
            // to the caller.
            val fixedUrl = fixImageUrl(u as String?)
            if (fixedUrl != "" && !images.includes(fixedUrl)) {
                images.push(fixedUrl)
            }
        }
    } else if (UTSAndroid.`typeof`(imageUrlsRaw) == "string") {
        val fixedUrl = fixImageUrl(imageUrlsRaw as String)
        if (fixedUrl != "" && !images.includes(fixedUrl)) {
            images.push(fixedUrl)
        }
    }
    if (numberEquals(images.length, 0)) {
        // The placeholder keeps images[0] valid for mainImage and image_url.
        images.push("/static/default-product.png")
    }
    // Uses the same synonym fallbacks as the inline mapping in fetchProductsByMerchantId: the
    // market price defaults to the price, and stock checks total_stock, available_stock and stock
    // in that order.
    val price = obj.getNumber("base_price") ?: obj.getNumber("price") ?: 0
    val originalPrice = obj.getNumber("market_price") ?: obj.getNumber("original_price") ?: price
    val stock = obj.getNumber("total_stock") ?: obj.getNumber("available_stock") ?: obj.getNumber("stock") ?: 0
    val sales = obj.getNumber("sale_count") ?: obj.getNumber("sales") ?: 0
    // Besides the camelCase fields and their synonyms, the snake_case fields are filled too.
    // main_image_url is null rather than "" when the row had no main image, while image_url holds
    // the first image, which may be the placeholder.
    return Product(
        id = obj.getString("id") ?: "",
        categoryId = obj.getString("category_id") ?: "",
        merchantId = obj.getString("merchant_id") ?: "",
        name = obj.getString("name") ?: "",
        description = obj.getString("description") ?: "",
        basePrice = price,
        marketPrice = originalPrice,
        totalStock = stock,
        saleCount = sales,
        status = obj.getNumber("status") ?: 1,
        createdAt = obj.getString("created_at") ?: "",
        mainImage = images[0],
        images = images,
        price = price,
        originalPrice = originalPrice,
        stock = stock,
        sales = sales,
        merchant_id = obj.getString("merchant_id"),
        shop_name = obj.getString("shop_name"),
        base_price = price,
        market_price = originalPrice,
        main_image_url = if (mainImageUrl != "") mainImageUrl else null,
        image_url = images[0]
    )
}

// ml_user_coupons 中领取的一行，带 merchant_id
fun claimCouponInsertData(userId: String, templateId: String, merchantId: String?, expire: String): UTSJSONObject {
    val now = Date().toISOString()
    // status and state are both the text "1", and the expiry is stored exactly as passed. Each
    // property of the anonymous object becomes a column of the inserted row.
    return object : UTSJSONObject() {
        var user_id = userId
        var template_id = templateId
        var status = "1"
        var state = "1"
        var is_read = false
        var obtain_time = now
        var expire_at = expire
        var coupon_source = "active"
        var merchant_id = merchantId
    }
}

// 同一行，不带 merchant_id（表中没有该列时的重试）
fun claimCouponFallbackData(userId: String, templateId: String, expire: String): UTSJSONObject {
    val now = Date().toISOString()
    // Uses the same columns and values as claimCouponInsertData, except merchant_id.
    return _uO("user_id" to userId, "template_id" to templateId, "status" to "1", "state" to "1", "is_read" to false, "obtain_time" to now, "expire_at" to expire, "coupon_source" to "active")
}

// ml_user_addresses 的插入行，列名映射与 updateAddress 相同
fun addAddressInsertData(userId: String, address: AddAddressParams): UTSJSONObject {
    // is_default is stored as a strict boolean, so a null parameter becomes false. The other
    // fields are stored as given, nulls included.
    return _uO(
        "user_id" to userId,
        "receiver_name" to address.recipient_name,
        "receiver_phone" to address.phone,
        "province" to address.province,
        "city" to address.city,
        "district" to address.district,
        "address_detail" to address.detail_address,
        "postal_code" to address.postal_code,
        "is_default" to (address.is_default == true),
        "label" to address.label,
        "created_at" to Date().toISOString(),
        "updated_at" to Date().toISOString()
    )
}

// 更新地址时先建空对象，再逐个放入提供的字段
fun updateAddressUpdateData(pos: UTSSourceMapPosition): UTSJSONObject = UTSJSONObject(pos)

// 取消的订单状态为 5
fun cancelOrderUpdateData(): UTSJSONObject = _uO("order_status" to 5, "updated_at" to Date().toISOString())

fun confirmOrderReceivedUpdateData(): UTSJSONObject = ConfirmOrderReceivedOrderUpdate()

/**
 * Builds the payload that sets is_default to false.
 */
fun clearDefaultAddressUpdate(): UTSJSONObject = _uO("is_default" to false)
