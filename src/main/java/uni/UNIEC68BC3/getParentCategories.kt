/*
 * Loads the top-level categories (rows of ml_categories whose parent_id is null), ordered by
 * sort_order, and maps each row into a Category. A query error, null data or a thrown exception
 * all give an empty array instead of propagating.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf

// 获取一级分类
suspend fun SupabaseService.fetchParentCategories(): UTSArray<Category> {
	return try {
		val response = supaInstance
			.from("ml_categories")
			.select("*")
			.`is`("parent_id", null)
			.order("sort_order", OrderOptions(true))
			.execute()
			.await()

		// A reported error ends the call with an empty array, so callers cannot tell a failure
		// from having no categories.
		if (response.error != null) {
			console.error("获取一级分类失败:", response.error, " at utils/supabaseService.uts:619")
			return utsArrayOf()
		}

		response.data
			?.let { rawData ->
				val categories = utsArrayOf<Category>()
				(rawData as UTSArray<UTSJSONObject>).forEach { item ->
					val category = Category(
						id = (if (UTSAndroid.`typeof`(item["id"]) == "string") item["id"] as String else ""),
						name = (if (UTSAndroid.`typeof`(item["name"]) == "string") item["name"] as String else ""),
						icon = getCategoryIcon(item),
						description = (if (UTSAndroid.`typeof`(item["description"]) == "string") item["description"] as String else ""),
						color = (if (UTSAndroid.`typeof`(item["color"]) == "string") item["color"] as String else "#ff5000"),
						sortOrder = 1,
						slug = (if (UTSAndroid.`typeof`(item["slug"]) == "string") item["slug"] as String else "")
					)
					// Every Category gets sortOrder 1 whatever the row holds, so the result's
					// order comes only from the query's sort_order ordering.
					categories.push(category)
				}
				categories
			} ?: utsArrayOf()
	} catch (e: Throwable) {
		console.error("获取一级分类异常:", e, " at utils/supabaseService.uts:654")
		utsArrayOf()
	}
}
