package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.Set
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.wrapUTSPromise

// Queries hot search keywords, a user's search history and a user's browsed product
// categories from Supabase.
open class SupabaseService() : IUTSSourceMap {
    open fun getHotKeywords(limit: Number = 10): UTSPromise<UTSArray<String>> {
        return wrapUTSPromise {
            // A keyword together with how often it was searched
            class KeywordEntry(var keyword: String, var count: Number)
            try {
                /**
                 * Only the 100 newest rows from all users are counted, so "hot" means frequent
                 * among recent searches and not an all-time total.
                 */
                val promise = supaInstance.from("ml_search_history").select("keyword").order("created_at", OrderOptions(false)).limit(100).execute();
                val response = await<AkReqResponse>(promise);
                if (response.error == null && response.data != null) {
                    val keywordCount = Map<String, Number>();
                    val rawList = response.data!! as UTSArray<Any>;
                    for(i in rawList){
                        // Round-tripping through JSON turns each raw row into a UTSJSONObject that
                        // safeGetString can read.
                        val o = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(i)), " at utils/supabaseService.uts:5137") as UTSJSONObject;
                        val itemObj = o;
                        // Lowercasing and trimming merge variants: rows "Shoe", "shoe " and "bag"
                        // give shoe:2 and bag:1, which returns ["shoe", "bag"].
                        val keyword = safeGetString(itemObj, "keyword").toLowerCase().trim();
                        if (keyword.length > 0) {
                            keywordCount.set(keyword, ((keywordCount.get(keyword) as Number?) ?: 0) + 1);
                        }
                    }
                    val entryArray = UTSArray<KeywordEntry>();
                    // Map.forEach passes the value first and the key second, so `count` is the
                    // tally and `keyword` is the map key.
                    keywordCount.forEach{ count, keyword ->
                        entryArray.push(KeywordEntry(keyword as String, count as Number));
                    }
                    // Subtracting a from b sorts by count in descending order.
                    entryArray.sort{ a, b ->
                        return@sort (b as KeywordEntry).count - (a as KeywordEntry).count
                    };
                    val sortedKeywords = UTSArray<String>();
                    // This clamps to the number of distinct keywords, so a limit above that count
                    // returns all of them without going out of bounds.
                    val maxCount = Math.min(entryArray.length, limit);
                    var i: Number = 0;
                    while (i < maxCount) {
                        sortedKeywords.push((entryArray[i] as KeywordEntry).keyword);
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
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId();
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                // Rows are filtered by user on the client after fetching, so twice the limit is
                // read (limit 10 gives 20 rows). If other users fill those rows, fewer than limit
                // keywords come back.
                val promise = supaInstance.from("ml_search_history").select("keyword,user_id").order("created_at", OrderOptions(false)).limit(limit * 2).execute();
                val response = await<AkReqResponse>(promise);
                if (response.error == null && response.data != null) {
                    val keywords = UTSArray<String>();
                    val rawList = response.data!! as UTSArray<Any>;
                    val seen = Set<String>();
                    for(i in rawList){
                        val o = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(i)), " at utils/supabaseService.uts:5196") as UTSJSONObject;
                        val itemObj = o;
                        val rawUserId = itemObj.get("user_id");
                        // A missing or non-string user_id becomes "" and is skipped by the
                        // comparison below.
                        val itemUserId = if (UTSAndroid.`typeof`(rawUserId) == "string") rawUserId as String else "";
                        if (itemUserId != userId) {
                            continue;
                        }
                        val keyword = safeGetString(itemObj, "keyword").trim();
                        // Deduplication is case-sensitive here, unlike the hot keyword count, so
                        // "Shoe" and "shoe" both appear. The newest occurrence wins its position.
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
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId();
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                // Only the 20 newest browse rows are fetched before filtering by user, so older
                // browsing by this user is ignored.
                val promise = supaInstance.from("ml_browse_history").select("product_id,user_id").order("created_at", OrderOptions(false)).limit(20).execute();
                val response = await<AkReqResponse>(promise);
                if (response.error != null || response.data == null) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                val productIds = UTSArray<String>();
                val rawList = response.data!! as UTSArray<Any>;
                for(i in rawList){
                    val o2 = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(i)), " at utils/supabaseService.uts:5238") as UTSJSONObject;
                    val itemObj = o2;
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
                // With no viewed products there is nothing to match, so the product query is
                // skipped.
                if (numberEquals(productIds.length, 0)) {
                    return@wrapUTSPromise UTSArray<String>();
                }
                // The first 50 products are read with no filter or order. A viewed product outside
                // them adds no category. Categories follow this product order, not browse recency.
                val prodPromise = supaInstance.from("ml_products").select("id,category_id").limit(50).execute();
                val prodResponse = await<AkReqResponse>(prodPromise);
                if (prodResponse.error == null && prodResponse.data != null) {
                    val categoryIds = UTSArray<String>();
                    val prodList = prodResponse.data!! as UTSArray<Any>;
                    for(i3 in prodList){
                        val o3 = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(i3)), " at utils/supabaseService.uts:5265") as UTSJSONObject;
                        val prodObj = o3;
                        val prodId = safeGetString(prodObj, "id");
                        // 检查这个产品ID是否在用户的浏览产品ID列表中
                        var found = false;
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
                        // indexOf keeps each category once, and the loop stops as soon as limit is
                        // reached.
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
}
