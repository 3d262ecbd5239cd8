/*
 * Looks up a single ml_categories row by id and maps it to a Category, using the same per-field
 * type checks and defaults as the list fetch. It returns null for a query error, a null payload,
 * no matching row or any thrown exception, so null does not distinguish a missing category from a
 * failed request.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

/**
 * 根据ID获取分类
 */
internal suspend fun SupabaseService.fetchCategoryById(categoryId: String): Category? {
    try {
        val response = await(
            supaInstance.from("ml_categories")
                .select("*")
                .eq("id", categoryId)
                .limit(1)
                .execute()
        );
        
        if (response.error != null) {
            console.error("获取分类失败:", response.error, " at utils/supabaseService.uts:566");
            return null;
        }
        
        val rawData = response.data;
        if (rawData == null) return null;
        val rawList = rawData as UTSArray<Any?>;
        // An empty array means no category has this id, which is reported the same way as an
        // error.
        if (numberEquals(rawList.length, 0)) return null;
        
        // 深拷贝为 JSON 对象后再读取字段
        val catObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(rawList[0])), " at utils/supabaseService.uts:564") as UTSJSONObject;
        val id = catObj.get("id");
        val name = catObj.get("name");
        val icon = catObj.get("icon");
        val iconUrl = catObj.get("icon_url");
        val description = catObj.get("description");
        val color = catObj.get("color");
        val parentId = catObj.get("parent_id");
        val level = catObj.get("level");
        
        // Same fallbacks as fetchCategories: missing or non-string text fields become "", icon
        // uses icon_url when icon is not a string, color defaults to "#4CAF50", parent_id to null
        // and level to 0.
        return Category(
            id = if (UTSAndroid.`typeof`(id) == "string") id as String else "",
            name = if (UTSAndroid.`typeof`(name) == "string") name as String else "",
            icon = if (UTSAndroid.`typeof`(icon) == "string") icon as String else (if (UTSAndroid.`typeof`(iconUrl) == "string") iconUrl as String else ""),
            description = if (UTSAndroid.`typeof`(description) == "string") description as String else "",
            color = if (UTSAndroid.`typeof`(color) == "string") color as String else "#4CAF50",
            parentId = if (UTSAndroid.`typeof`(parentId) == "string") parentId as String else null,
            level = if (UTSAndroid.`typeof`(level) == "number") level as Number else 0
        );
    } catch (e: Throwable) {
        console.error("获取分类异常:", e, " at utils/supabaseService.uts:603");
        return null;
    }
}
