/*
 * Fetches the SKUs of one product whose status equals the string "1" and converts each row into a
 * ProductSku. Each row is normalized through a JSON round trip, and every field is then
 * type-checked and given a default when its type does not match. A query error and a thrown
 * exception both give an empty array.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf

// 获取商品的SKU列表
suspend fun SupabaseService.fetchProductSkus(productId: String): UTSArray<ProductSku> {
	return try {
		console.log("[getProductSkus] 开始获取SKU，商品ID:", productId, " at utils/supabaseService.uts:879")
		
		val response = supaInstance
			.from("ml_product_skus")
			.select("*")
			.eq("product_id", productId)
			.eq("status", "1")  // 使用字符串
			.execute()
			.await()

		if (response.error != null) {
			console.error("获取商品SKU失败:", response.error, " at utils/supabaseService.uts:888")
			return utsArrayOf()
		}

		response.data?.let { rawData ->
			val skus = utsArrayOf<ProductSku>()
			val dataArray = rawData as UTSArray<Any?>
			console.log("[getProductSkus] 获取到SKU数量:", dataArray.length, " at utils/supabaseService.uts:897")
			
			// Each row is stringified and parsed back so its fields can be read by key as a
			// UTSJSONObject.
			dataArray.forEach { item ->
				
				// 使用 any 类型 + 强制转换
				val skuData = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:859") as UTSJSONObject
				
				val rawId = skuData["id"]
				val rawSkuCode = skuData["sku_code"]
				val rawProductId = skuData["product_id"]
				val rawPrice = skuData["price"]
				val rawStock = skuData["stock"]
				val rawImageUrl = skuData["image_url"]
				val rawSpecifications = skuData["specifications"]
				
				// 使用 UTSAndroid.typeof 检查类型（和其他函数保持一致）
				
				// 处理 specifications：如果是对象需要转成字符串，如果是字符串直接使用
				var specificationsStr: String = ""
				// Null specifications stay an empty string, a string is kept as is, and anything
				// else is serialized, so the object {"size":"M"} becomes the text {"size":"M"}.
				if (rawSpecifications != null) {
					try {
						val specType = UTSAndroid.`typeof`(rawSpecifications)
						if (specType == "string") {
							// 已经是字符串，直接使用
							specificationsStr = rawSpecifications as String
						} else {
							// 是对象，转成JSON字符串
							specificationsStr = JSON.stringify(rawSpecifications)
						}
					} catch (e: Throwable) {
						// A failure here is only logged, which leaves specificationsStr empty
						// while the SKU is still added.
						console.error("解析SKU规格失败", e, " at utils/supabaseService.uts:920")
					}
				}
				
			// Wrong-typed fields fall back to "" or 0, so a price sent as the string "9.9" gives
			// price 0. Status is always 1, matching the query filter.
			val sku = ProductSku(
				id = (if (UTSAndroid.`typeof`(rawId) == "string") rawId as String else ""),
				productId = (if (UTSAndroid.`typeof`(rawProductId) == "string") rawProductId as String else ""),
				skuCode = (if (UTSAndroid.`typeof`(rawSkuCode) == "string") rawSkuCode as String else ""),
				specifications = specificationsStr,  // 使用转换后的字符串
				price = (if (UTSAndroid.`typeof`(rawPrice) == "number") rawPrice as Number else 0),
				stock = (if (UTSAndroid.`typeof`(rawStock) == "number") rawStock as Number else 0),
				imageUrl = (if (UTSAndroid.`typeof`(rawImageUrl) == "string") rawImageUrl as String else ""),
				status = 1
			)
			skus.push(sku)
			}
			
			skus
		} ?: utsArrayOf()
	} catch (e: Throwable) {
		console.error("获取商品SKU异常:", e, " at utils/supabaseService.uts:938")
		utsArrayOf()
	}
}
