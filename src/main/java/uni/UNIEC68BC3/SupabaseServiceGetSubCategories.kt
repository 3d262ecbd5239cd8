/*
 * Returns the categories whose parent_id equals parentId, keeping the ascending sort_order from
 * the query. The whole ml_categories table is fetched and filtered row by row on the client. Each
 * matching row becomes a Category with fixed level 2, and its icon comes from getCategoryIcon. A
 * query error, null data or an exception gives an empty array.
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

/**
 * 获取子分类
 */
suspend fun SupabaseService.fetchSubCategories(parentId: String): UTSArray<Category> {
    try {
        console.log("[getSubCategories] 开始获取子分类, parentId:", parentId, " at utils/supabaseService.uts:662")
        
        // No parent filter is sent to the server, so every category row is downloaded on each
        // call.
        var query = supaInstance.from("ml_categories")
            .select("*")
            .order("sort_order", OrderOptions(ascending = true))
        
        val response = await(query.execute())
        console.log("[getSubCategories] 查询完成", " at utils/supabaseService.uts:669")
        
        if (response.error != null) {
            console.error("获取子分类失败:", response.error, " at utils/supabaseService.uts:672")
            return UTSArray()
        }
        
        val data = response.data
        if (data == null) {
            console.log("[getSubCategories] 数据为空", " at utils/supabaseService.uts:678")
            return UTSArray()
        }
        
        val categories: UTSArray<Category> = UTSArray()
        val rawData = data as UTSArray<Any>
        console.log("[getSubCategories] 原始数据条数:", rawData.length, " at utils/supabaseService.uts:684")
        
        var i: Number = 0
        while (i < rawData.length) {
            val item = rawData[i]
            // Deep copy of the row as a JSON object
            val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:659") as UTSJSONObject
            val itemParentId = safeGetString(itemObj, "parent_id")
            
            // A row with an empty parent_id never matches. Calling with an empty parentId
            // therefore returns an empty array rather than the top-level categories.
            val isMatch = if (itemParentId.length > 0) (itemParentId == parentId) else false;
            
            if (isMatch) {
                val icon = getCategoryIcon(itemObj)
                // level is always set to 2 whatever depth the row has. An empty color falls back
                // to "#ff5000".
                val cat = Category(
                    id = safeGetString(itemObj, "id"),
                    name = safeGetString(itemObj, "name"),
                    icon = icon,
                    description = safeGetString(itemObj, "description"),
                    color = if (safeGetString(itemObj, "color").length > 0) safeGetString(itemObj, "color") else "#ff5000",
                    parentId = safeGetString(itemObj, "parent_id"),
                    level = 2,
                    slug = safeGetString(itemObj, "slug")
                )
                categories.push(cat)
            }
            i++
        }
        
        console.log("[getSubCategories] 返回分类数量:", categories.length, " at utils/supabaseService.uts:710")
        // The categories keep the query's sort_order, because matches are pushed in the order the
        // rows arrive.
        return categories
    } catch(e: Throwable) {
        console.error("获取子分类异常:", e, " at utils/supabaseService.uts:713")
        return UTSArray()
    }
}
