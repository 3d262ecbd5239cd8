package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.wrapUTSPromise

// This file shows part 13 of 20 of the SupabaseService class. It holds the getFavorites
// member, which loads the current user's favourite items and attaches their product data.
// Members used here but declared in other parts:
//   fun getCurrentUserId(): String?
open class SupabaseService : IUTSSourceMap {

    /**
     * 获取收藏列表
     */
    open fun getFavorites(): UTSPromise<UTSArray<Any>> {
        // Every failure path (no user, query error, exception) resolves with an empty array and
        // never rejects, so callers cannot tell an error from having no favourites.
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
                    // Rows that are not already UTSJSONObject are round-tripped through JSON so
                    // their fields can be read by key.
                    val item = favorites[i] as? UTSJSONObject ?: JSON.parse(JSON.stringify(favorites[i])) as UTSJSONObject
                    val target = item["target_id"]
                    if (target !== null) {
                        var pid = ""
                        if (UTSAndroid.`typeof`(target) == "string") {
                            pid = target as String
                        } else if (UTSAndroid.`typeof`(target) == "number") {
                            // Numeric ids become decimal strings, e.g. 42 becomes "42", so they
                            // match the string keys of productMap.
                            pid = (target as Number).toString(10)
                        }
                        if (pid != "") {
                            productIds.push(pid)
                        }
                    }
                }

                // If no row has a usable string or number target_id, return early and skip the
                // product query.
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
                        // Rows without an id are skipped; if an id repeats, the later row replaces
                        // the earlier one.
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
                        // Both branches take a JSON copy so that adding ml_products leaves the
                        // rows in res.data unchanged.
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
                    
                    // A favourite is kept only when its product came back in the product query, so
                    // the result can be shorter than the favourites list; the order stays
                    // newest-first from created_at.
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
}
