package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
    // Fills the list from search history, then browsed categories, then hot products, then products by price.
    open fun getSmartRecommendations(limit: Number = 10): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(suspend {
            try {
                console.log("[getSmartRecommendations] 开始获取智能推荐...")
                val products: UTSArray<Product> = UTSArray()
                // Dedupes across all four sources. The first source to supply a product keeps its
                // place, so earlier stages take priority.
                val addedIds: Set<String> = Set<String>()
                val searchHistory = this@SupabaseService.getUserSearchHistory(5).await()
                console.log("[getSmartRecommendations] 用户搜索历史:", searchHistory)
                if (searchHistory.length > 0) {
                    // Searches by the full limit because nothing has been collected yet, so this
                    // stage alone can fill the list.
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
                        // Asks only for the slots still open, so this loop cannot push the list
                        // past limit even without a break.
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
                    // Over-fetches by 5 so that results already added from earlier stages still
                    // leave enough new ones. With limit 10 and 4 collected, this requests 11.
                    val hotProducts = this@SupabaseService.getHotProducts(limit - products.length + 5).await()
                    run {
                        var i: Number = 0
                        while(i < hotProducts.length){
                            val prod = hotProducts[i]
                            if (!addedIds.has(prod.id)) {
                                products.push(prod)
                                addedIds.add(prod.id)
                                // Stops as soon as the list is full, leaving the extra fetched
                                // rows unused.
                                if (products.length >= limit) {
                                    break
                                }
                            }
                            i++
                        }
                    }
                }
                if (products.length < limit) {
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
                // Caps the result at limit whatever each stage returned.
                return@suspend products.slice(0, limit)
            }
             catch (e: Throwable) {
                console.error("获取智能推荐失败:", e)
                return@suspend UTSArray<Product>()
            }
        })
    }
    open fun searchProductsByKeywords(keywords: UTSArray<String>, limit: Number): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(suspend {
            // An empty keyword list returns nothing without sending a query.
            if (keywords.length === 0) {
                return@suspend UTSArray<Product>()
            }
            val orConditions = keywords.map(fun(keyword: String): String {
                // The % on both sides makes ilike a case-insensitive substring match. Quoting
                // keeps commas or parentheses in a keyword from splitting the or() list.
                return "title.ilike." + quoteFilterValue("%" + keyword + "%")
            }
            ).join(",")
            // Matches any state containing "publish", not only an exact value.
            val result = getSupaInstance().from("ml_product_info").select("*").like("state", "%publish%").or(orConditions).limit(limit).execute().await()
            // Query errors are swallowed into an empty list, the same as no matches.
            if (result.error != null) {
                return@suspend UTSArray<Product>()
            }
            return@suspend result.data ?: UTSArray<Product>()
        })
    }
    private fun quoteFilterValue(value: String): String {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, a"b becomes "a\"b".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
    open fun getProductsByCategories(categoryIds: UTSArray<String>, limit: Number): UTSPromise<UTSArray<Product>> {
        return wrapUTSPromise(suspend {
            if (categoryIds.length === 0) {
                return@suspend UTSArray<Product>()
            }
            val result = getSupaInstance().from("ml_product_info").select("*").like("state", "%publish%").in_("category_id", categoryIds).limit(limit).execute().await()
            if (result.error != null) {
                return@suspend UTSArray<Product>()
            }
            return@suspend result.data ?: UTSArray<Product>()
        })
    }
    open fun recordSearch(keyword: String, resultCount: Number): UTSPromise<Unit> {
        return wrapUTSPromise(suspend {
            try {
                val userId = this@SupabaseService.getCurrentUserId()
                val searchRecord: UTSJSONObject = UTSJSONObject(UTSSourceMapPosition("searchRecord", "utils/supabaseService.uts", 5461, 19))
                searchRecord["keyword"] = keyword
                searchRecord["result_count"] = resultCount
                // Signed-out searches are stored without user_id.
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
}
