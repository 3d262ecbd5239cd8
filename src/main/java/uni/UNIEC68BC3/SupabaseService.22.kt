package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {

	// 记录浏览行为
	fun recordBrowse(productId: String, duration: Number = 0): UTSPromise<Unit> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				// With no current user id nothing is stored and no error is raised.
				if (userId == null) {
					return@w Unit
				}
				val browseRecord = UTSJSONObject(UTSSourceMapPosition("browseRecord", "utils/supabaseService.uts", 5482, 19))
				browseRecord.set("user_id", userId)
				browseRecord.set("product_id", productId)
				browseRecord.set("browse_duration", duration)
				browseRecord.set("created_at", Date().toISOString())
				val promise = getSupaInstance().from("ml_browse_history").insert(browseRecord).execute()
				await(promise)
			}
			catch (e: Throwable) {
				// Any failure here is only logged; the returned promise still resolves, so callers
				// never see a rejection.
				console.error("记录浏览失败:", e, " at utils/supabaseService.uts:5929")
			}
			return@w Unit

		})
	}

	/**
	 * 从对象中安全地提取String
	 */
	private fun parseShopFromRawKeyString(itemObj: UTSJSONObject, key: String): String {
		// A missing key and a non-string value both yield "".
		val kVal: Any = itemObj.get(key) ?: return ""
		return if (UTSAndroid.`typeof`(kVal) == "string") kVal as String else ""
	}

	/**
	 * 从对象中安全地提取Number
	 */
	private fun parseShopFromRawKeyNumber(itemObj: UTSJSONObject, key: String): Number {
		// A missing key and a non-number value both yield 0.
		val kVal: Any = itemObj.get(key) ?: return 0
		return if (UTSAndroid.`typeof`(kVal) == "number") kVal as Number else 0
	}
}
