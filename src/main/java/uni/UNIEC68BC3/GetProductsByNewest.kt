/*
 * Fetches up to limit active products for a newest list, preferring rows flagged as new. One query
 * pulls rows with status "1", newest created_at first. A first pass keeps rows whose is_new is
 * true or the number 1. If that leaves fewer than limit, a second pass fills the gap from the same
 * rows in the same order, skipping ids already taken. Each kept row goes through
 * parseProductFromRaw, and a query error, null data or any thrown exception yields an empty array.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.Set
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.dcloud.uts.utsArrayOf

/**
 * 获取最新商品（首页商品卡片）
 * 优先返回 is_new 商品；若不足，补充按 created_at 排序的普通商品
 */
suspend fun SupabaseService.fetchProductsByNewest(limit: Number = 10): UTSArray<Product> {
    try {
        console.log("[getProductsByNewest] 开始获取新品...", " at utils/supabaseService.uts:1792")
        // Asking for limit * 5 rows gives the is_new pass a wider pool. With the default limit of
        // 10, up to 50 of the newest rows come back.
        val res = getSupaInstance()
            .from("ml_products_detail_view")
            .select("id, name, description, base_price, market_price, main_image_url, image_urls, category_id, brand_id, merchant_id, total_stock, sale_count, status, is_featured, is_new, is_hot")
            .eq("status", "1")
            .order("created_at", OrderOptions(ascending = false))
            .limit(limit * 5)
            .execute()
            .await()

        if (res.error != null) {
            console.error("获取新品失败:", res.error, " at utils/supabaseService.uts:1802")
            return utsArrayOf()
        }

        // The payload is cast to a nullable array, so null data returns empty rather than failing
        // in the loops below.
        val rawDataNewest = res.data as UTSArray<Any?>?
        if (rawDataNewest == null) {
            return utsArrayOf()
        }
        val products: UTSArray<Product> = utsArrayOf()
        // 优先取 is_new=true 的商品
        var i: Number = 0
        while (i < rawDataNewest.length) {
            val item = rawDataNewest[i]
            // is_new 判断：处理 boolean 和数字 1 两种情况
            val prodObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:1700") as UTSJSONObject
            // Each row is round-tripped through JSON into a UTSJSONObject so that is_new can be
            // read by key and its runtime type checked.
            val rawIsNew: Any? = prodObj.get("is_new")
            // Any other type, such as null or a string, leaves the flag false, so that row can
            // only enter through the fill pass.
            var isNewBool: Boolean = false
            if (UTSAndroid.`typeof`(rawIsNew) == "boolean") {
                isNewBool = rawIsNew as Boolean
            }
            else if (UTSAndroid.`typeof`(rawIsNew) == "number") {
                // Only the number 1 counts as new; 0 or any other number does not.
                isNewBool = numberEquals(rawIsNew as Number, 1)
            }
            if (isNewBool === true) {
                products.push(parseProductFromRaw(item))
                // If limit is 10 and the pool holds twelve new rows, only the ten newest are kept
                // and the fill pass is skipped.
                if (products.length >= limit) {
                    break
                }
            }
            i++
        }

        // 如果 is_new 商品不足，降级为按创建时间排序的普通商品
        if (products.length < limit) {
            console.log("[getProductsByNewest] is_new商品不足，补充普通商品", " at utils/supabaseService.uts:1833")
            // The set is seeded with the first pass's ids so the fill pass does not add those
            // products a second time.
            val addedIds = Set<String>()
            var j: Number = 0
            while (j < products.length) {
                val p = products[j]
                addedIds.add(p.id)
                j++
            }
            var k: Number = 0
            // For example, with limit 10 and 3 new rows in the pool, this walk skips those 3 and
            // appends the next 7 rows in created_at order. If the pool runs out first, fewer than
            // limit are returned.
            while (k < rawDataNewest.length) {
                val item = rawDataNewest[k]
                // 从原始数据提取 id 用于去重
                val prodObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:1725") as UTSJSONObject
                val rawId: Any? = prodObj.get("id")
                val itemId: String = if (UTSAndroid.`typeof`(rawId) == "string") rawId as String else ""
                if (addedIds.has(itemId) === false) {
                    products.push(parseProductFromRaw(item))
                    // Recording the id here also stops a row repeated within the pool from being
                    // added twice.
                    addedIds.add(itemId)  // 避免重复添加
                    if (products.length >= limit) {
                        break
                    }
                }
                k++
            }
        }

        console.log("[getProductsByNewest] 返回商品数:", products.length, " at utils/supabaseService.uts:1853")
        return products
    }
    catch (error: Throwable) {
        console.error("获取新品异常:", error, " at utils/supabaseService.uts:1856")
        return utsArrayOf()
    }
}
