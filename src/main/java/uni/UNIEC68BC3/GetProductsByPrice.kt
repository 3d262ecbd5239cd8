/*
 * Fetches up to limit active products (status "1") ordered by base_price. The order is cheapest
 * first by default and dearest first when ascending is false. Each row is converted with
 * parseProductFromRaw and kept in the order the query returned.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.utsArrayOf

/**
 * 按价格排序查询
 */
suspend fun SupabaseService.fetchProductsByPrice(limit: Number = 10, ascending: Boolean = true): UTSArray<Product> {
    // Any exception from the query or from parsing falls to the catch, which logs it and returns
    // an empty array.
    try {
        val response = getSupaInstance()
            .from("ml_products_detail_view")
            .select("id, name, description, base_price, market_price, main_image_url, image_urls, category_id, brand_id, merchant_id, total_stock, sale_count, status, is_featured, is_new, is_hot")
            .eq("status", "1")
            .order("base_price", OrderOptions(ascending = ascending))
            .limit(limit)
            .execute()
            .await()
        
        // A query error is logged and turned into an empty array, the same result as no matching
        // rows.
        if (response.error != null) {
            console.error("获取价格排序商品失败:", response.error, " at utils/supabaseService.uts:1767")
            return utsArrayOf()
        }
        // Null data is treated as no rows.
        val rawDataPriceSort = response.data as UTSArray<Any?>?
        if (rawDataPriceSort == null) {
            return utsArrayOf()
        }
        
        val products: UTSArray<Product> = utsArrayOf()
        var i: Number = 0
        // Rows are not filtered or deduplicated, so the result holds at most limit entries.
        while (i < rawDataPriceSort.length) {
            val item = rawDataPriceSort[i]
            
            // 使用统一的解析方法
            val product = parseProductFromRaw(item)
            products.push(product)
            i++
        }
        
        return products
    } catch (error: Throwable) {
        console.error("获取价格排序商品异常:", error, " at utils/supabaseService.uts:1784")
        return utsArrayOf()
    }
}
