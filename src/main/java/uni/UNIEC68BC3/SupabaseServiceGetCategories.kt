/*
 * Loads every row of ml_categories ordered by name and turns each into a Category. Each field is
 * read only when it has the expected JS type; otherwise a default is used. A query error, a null
 * payload or any thrown exception all yield an empty array, so callers never receive an exception.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf

/**
 * 获取分类列表
 */
internal suspend fun SupabaseService.fetchCategories(): UTSArray<Category> {
    try {
        val response = await(
            supaInstance.from("ml_categories")
                .select("*")
                .order("name", OrderOptions(true))
                .execute()
        );
        
        // A reported query error returns an empty list instead of throwing, so the caller cannot
        // tell a failure from a table with no categories.
        if (response.error != null) {
            console.error("获取分类失败:", response.error, " at utils/supabaseService.uts:514");
            return utsArrayOf();
        }
        
        val rawData = response.data;
        if (rawData == null) return utsArrayOf();
        
        val categories = utsArrayOf<Category>();
        // The payload is assumed to be an array; if this cast fails, the catch block below turns
        // it into an empty result.
        val rawList = rawData as UTSArray<Any?>;
        rawList.forEach { item ->
            // 深拷贝为 JSON 对象后再读取字段
            val catObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:514") as UTSJSONObject;
            val id = catObj.get("id");
            val name = catObj.get("name");
            val icon = catObj.get("icon");
            val iconUrl = catObj.get("icon_url");
            val description = catObj.get("description");
            val color = catObj.get("color");
            val parentId = catObj.get("parent_id");
            val level = catObj.get("level");
            
            // Type checks guard every cast. A non-string id or name becomes "", icon falls back to
            // icon_url and then to "", parent_id becomes null, and a non-numeric level becomes 0.
            // For example, a row with icon null and icon_url "a.png" yields icon "a.png".
            categories.push(Category(
                id = if (UTSAndroid.`typeof`(id) == "string") id as String else "",
                name = if (UTSAndroid.`typeof`(name) == "string") name as String else "",
                icon = if (UTSAndroid.`typeof`(icon) == "string") icon as String else (if (UTSAndroid.`typeof`(iconUrl) == "string") iconUrl as String else ""),
                description = if (UTSAndroid.`typeof`(description) == "string") description as String else "",
                color = if (UTSAndroid.`typeof`(color) == "string") color as String else "#4CAF50",
                parentId = if (UTSAndroid.`typeof`(parentId) == "string") parentId as String else null,
                level = if (UTSAndroid.`typeof`(level) == "number") level as Number else 0
            ));
        }
        
        return categories;
    } catch (e: Throwable) {
        console.error("获取分类异常:", e, " at utils/supabaseService.uts:550");
        return utsArrayOf();
    }
}
