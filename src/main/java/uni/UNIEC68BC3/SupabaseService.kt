package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class SupabaseService {
    open suspend fun getProductsByMerchantId(merchantId: String, page: Number, limit: Number): PaginatedResponse<Product> {
        try {
            console.log("getProductsByMerchantId querying for:", merchantId)
            // First try ml_products_detail_view
            val query1 = supaInstance
                .from("ml_products_detail_view")
                .select("*", object : UTSJSONObject() {
                    // The exact count makes the response carry total, which feeds total and
                    // hasMore in the result.
                    var count = "exact"
                })
                .eq("merchant_id", merchantId)
                .order(name = "created_at", option = OrderOptions(ascending = false))
                .page(page)
                .limit(limit)

            val response = query1.execute().await()
            
            // If view returned data, map and return it
            if (response.error == null && (response.data == null || !numberEquals((response.data as UTSArray<Any>).length, 0))) {
                console.log("Merchant products found: " + (response.data as UTSArray<Any>).length.toString(10))
                val viewData = response.data as UTSArray<Any>
                val parsedProducts = UTSArray<Product>()
                var i: Number = 0
                while (i < viewData.length) {
                    // View rows go through parseProductFromRaw, while raw-table rows are mapped
                    // field by field below, so the two paths can differ.
                    parsedProducts.push(parseProductFromRaw(viewData[i]))
                    i++
                }
                return PaginatedResponse(
                    data = parsedProducts,
                    total = response.total ?: 0,
                    page = page,
                    limit = limit,
                    hasMore = response.hasmore ?: false
                )
            }

            if (response.error != null) {
                console.error("获取商户商品失败 (View):", response.error)
            } else {
                 console.log("View returned 0 products, trying raw table fallback...")
            }
            // Fallback: Query ml_products directly
            console.log("Falling back to raw ml_products table...")
            
            // Same filter, order and paging as the view query, so page numbers mean the same rows
            // on either source.
            val query2 = supaInstance
                .from("ml_products")
                .select("*", object : UTSJSONObject() {
                    var count = "exact"
                })
                .eq("merchant_id", merchantId)
                .order(name = "created_at", option = OrderOptions(ascending = false))
                .page(page)
                .limit(limit)
            
            val res2 = query2.execute().await()
            
            if (res2.error != null) {
                console.error("获取商户商品失败 (Raw):", res2.error)
                // A raw-table error yields an empty page with total 0 and hasMore false instead of
                // throwing.
                return PaginatedResponse(
                    data = UTSArray<Product>(),
                    total = 0,
                    page = page,
                    limit = limit,
                    hasMore = false
                )
            }
            
            val rawData = res2.data as UTSArray<Any>
            console.log("Fallback (Raw) found: " + rawData.length.toString(10) + " products")
            
            // Map raw data to Product objects
            val mappedData = UTSArray<Product>()
            
            var i: Number = 0
            while (i < rawData.length) {
                // Round-tripping through JSON gives a UTSJSONObject with typed getters whatever
                // the row's runtime type is.
                val rawItemStr = JSON.stringify(rawData[i])
                val item = JSON.parse(rawItemStr) as UTSJSONObject
                
                // Map fields manually
                // Handle image lists from raw DB fields
                val images = UTSArray<String>()
                
                // 1. 处理 main_image_url (确保优先处理)
                val mainImageUrl = fixImageUrl(item.getString("main_image_url"))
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
                            // Array entries from image_urls are used only when main_image_url
                            // produced nothing, so a non-empty main image always stays the sole
                            // first entry.
                            if (arr.length > 0 && numberEquals(images.length, 0)) { // 只有 main_image_url 为空时才用这里的
                                var j: Number = 0
                                while (j < arr.length) {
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
                            val strRaw = imageUrlsRaw as String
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
                                // A plain-string image_urls is added even when a main image
                                // exists, but only if it differs from URLs already collected.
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
                    // This guarantees images is never empty, so mainImage below is always
                    // images[0].
                    images.push("/static/default-product.png")
                }
                
                // Safe numbers
                val safePrice = item.getNumber("base_price") ?: item.getNumber("price") ?: 0
                // Market price falls back to the sale price, e.g. no market_price or
                // original_price and price 25 gives basePrice 25 and marketPrice 25.
                val safeOriginalPrice = item.getNumber("market_price") ?: item.getNumber("original_price") ?: safePrice
                // Stock columns are tried in order total_stock, available_stock, stock; the first
                // non-null wins, else 0.
                val safeStock = item.getNumber("total_stock") ?: item.getNumber("available_stock") ?: item.getNumber("stock") ?: 0
                val safeSales = item.getNumber("sale_count") ?: item.getNumber("sales") ?: 0
                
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
                total = res2.total ?: 0,
                page = page,
                limit = limit,
                hasMore = res2.hasmore ?: false
            )
        } catch (error: Throwable) {
            // Any exception on either path ends in an empty page; callers never see a throw from
            // this method.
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
}
