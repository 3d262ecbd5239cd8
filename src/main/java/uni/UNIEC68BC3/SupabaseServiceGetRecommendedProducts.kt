/*
 * Fetches up to limit featured products from ml_products_detail_view that have status "1", ordered
 * from the highest sale_count down. The query asks for limit × 5 rows, and the featured filter
 * then runs on the client. A row is kept only if its is_featured value reads as true. Kept rows go
 * through parseProductFromRaw. A query error, null data or any thrown exception gives an empty
 * array, so callers never see the failure.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times

/**
 * 获取推荐商品
 */
suspend fun SupabaseService.fetchRecommendedProducts(limit: Number): UTSArray<Product> {
    try {
        console.log("[getRecommendedProducts] 开始获取推荐商品...", " at utils/supabaseService.uts:1864")
        
        // The query has no is_featured filter, so it over-fetches five times the limit. With limit
        // 4 it asks for 20 rows. If only 3 of those are featured, the result has 3 products, not
        // 4.
        var query = supaInstance.from("ml_products_detail_view")
            .select("id, name, description, base_price, market_price, main_image_url, image_urls, category_id, brand_id, merchant_id, total_stock, sale_count, status, is_featured, is_new, is_hot")
            .eq("status", "1")
            .order("sale_count", OrderOptions(ascending = false))
            .limit(limit * 5)
        
        val response = await(query.execute())
        console.log("[getRecommendedProducts] 查询完成", " at utils/supabaseService.uts:1873")
        
        if (response.error != null) {
            console.error("获取推荐商品失败:", response.error, " at utils/supabaseService.uts:1876")
            return UTSArray()
        }
        
        val data = response.data
        if (data == null) {
            console.log("[getRecommendedProducts] 数据为空", " at utils/supabaseService.uts:1882")
            return UTSArray()
        }
        
        val products: UTSArray<Product> = UTSArray()
        val rawData = data as UTSArray<Any>
        console.log("[getRecommendedProducts] 数据条数:", rawData.length, " at utils/supabaseService.uts:1888")
        
        var i: Number = 0
        while (i < rawData.length) {
            val item = rawData[i]
            // Deep copy of the row as a JSON object
            val prodObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:1770") as UTSJSONObject
            val rawFeatured = prodObj.get("is_featured")
            var isFeaturedBool = false
            // A boolean is_featured is taken as-is, and a number counts only when it equals 1. Any
            // other type, such as a string or null, leaves the row unfeatured.
            if (UTSAndroid.`typeof`(rawFeatured) == "boolean") {
                isFeaturedBool =  rawFeatured as Boolean
            } else if (UTSAndroid.`typeof`(rawFeatured) == "number") {
                isFeaturedBool = numberEquals(rawFeatured as Number, 1)
            }
            
            if (isFeaturedBool) {
                // The product is parsed from the untouched row item, not from the prodObj copy,
                // which is used only to read is_featured.
                val product = parseProductFromRaw(item)
                products.push(product)
                // The loop stops as soon as limit products are collected, so the sale_count order
                // decides which featured rows win.
                if (products.length >= limit) {
                    break
                }
            }
            i++
        }
        
        return products
    } catch(e: Throwable) {
        console.error("获取推荐商品异常:", e, " at utils/supabaseService.uts:1910")
        return UTSArray()
    }
}
