/*
 * Fetches one product by id from the ml_products_detail_view view and converts the first row with
 * parseProductFromRaw. It returns null on a query error, no rows, null data or any exception.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

// 根据ID获取单个商品详情（用于详情页）
suspend fun fetchProductById(productId: String): Product? {
	return try {
		console.log("[getProductById] 开始获取商品详情，ID:", productId, " at utils/supabaseService.uts:1119")
		
		val response = supaInstance
			.from("ml_products_detail_view")
			.select("*")
			.eq("id", productId)
			.limit(1)
			.execute()
			.await()

		if (response.error != null) {
			console.error("获取商品详情失败:", response.error, " at utils/supabaseService.uts:1128")
			return null
		}

		response.data?.let { rawData ->
			val items = rawData as UTSArray<Any>
			// Because let is inlined, this return leaves fetchProductById itself, so an empty
			// result gives null.
			if (numberEquals(items.length, 0)) {
				console.log("[getProductById] 未找到商品", " at utils/supabaseService.uts:1140")
				return null
			}
			
			val item = items[0]
			
			// 使用统一的解析函数
			val product = parseProductFromRaw(item)
			console.log("[getProductById] 成功获取商品:", product.name, " at utils/supabaseService.uts:1146")
			product
		} ?: run {
			console.log("[getProductById] 数据为空", " at utils/supabaseService.uts:1134")
			null
		}
	} catch (e: Throwable) {
		// Exceptions are logged and mapped to null, including a failed cast or an exception thrown
		// while parsing.
		console.error("获取商品详情异常:", e, " at utils/supabaseService.uts:1149")
		null
	}
}
