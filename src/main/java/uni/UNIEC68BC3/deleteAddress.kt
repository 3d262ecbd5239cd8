/*
 * Deletes a saved address, filtering on both its id and the current user_id so only that user's
 * row can match. Returns false if no user is signed in, the query errors, or anything throws.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.await
import io.dcloud.uts.console

// 删除收货地址
suspend fun deleteAddressAction(addressId: String, service: SupabaseService): Boolean {
	try {
		console.log("正在执行删除地址，ID:", addressId)

		val userId = service.getCurrentUserId()
		if (userId == null) {
			console.error("用户未登录，无法删除地址")
			return false
		}

		val response = await(supaInstance
			.from("ml_user_addresses")
			.eq("id", addressId)
			.eq("user_id", userId)
			.delete()
			.execute())

		if (response.error != null) {
			console.error("删除地址失败:", response.error)
			return false
		}

		return true
	} catch (error: Throwable) {
		console.error("删除地址异常:", error)
		return false
	}
}
