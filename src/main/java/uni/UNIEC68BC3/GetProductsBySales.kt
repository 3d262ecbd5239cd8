/*
 * Fetches up to limit active products (status "1") for a best-seller list, highest sale_count
 * first. Each returned row is converted with parseProductFromRaw in query order. A query error,
 * null data or any thrown exception produces an empty array instead of propagating.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.utsArrayOf

/**
 * 获取销量排序的商品（畅销榜）
 */
suspend fun SupabaseService.fetchProductsBySales(limit: Number = 10): UTSArray<Product> {
    try {
        console.log("[getProductsBySales] 开始获取销量排序商品...", " at utils/supabaseService.uts:1722")
        // Sorting and the limit cut are both done by the query, so the loop below only converts
        // rows. The order among products with equal sale_count is left to the database.
        val res = getSupaInstance()
            .from("ml_products_detail_view")
            .select("id, name, description, base_price, market_price, main_image_url, image_urls, category_id, brand_id, merchant_id, total_stock, sale_count, status, is_featured, is_new, is_hot")
            .eq("status", "1")
            .order("sale_count", OrderOptions(ascending = false))
            .limit(limit)
            .execute()
            .await()

        if (res.error != null) {
            console.error("获取销量排序商品失败:", res.error, " at utils/supabaseService.uts:1732")
            return utsArrayOf()
        }

        // The payload is cast to a nullable array; null means no rows and returns empty.
        val rawData = res.data as UTSArray<Any?>?
        if (rawData == null) {
            return utsArrayOf()
        }
        val products: UTSArray<Product> = utsArrayOf()
        var i: Number = 0
        // Every row is kept, with no status or duplicate checks beyond the query's own filter.
        while (i < rawData.length) {
            val item = rawData[i]
            products.push(parseProductFromRaw(item))
            i++
        }
        // The logged count can be below limit when fewer active products exist.
        console.log("[getProductsBySales] 返回商品数:", products.length, " at utils/supabaseService.uts:1747")
        return products
    }
    catch (error: Throwable) {
        console.error("获取销量排序商品异常:", error, " at utils/supabaseService.uts:1750")
        return utsArrayOf()
    }
}
