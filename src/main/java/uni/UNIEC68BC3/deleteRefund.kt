/*
 * Deletes a refund record by id only, without the signed-in check or user_id filter the other
 * deletes apply. Any query error or exception yields false.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.await
import io.dcloud.uts.console

// 删除退款记录
suspend fun SupabaseService.deleteRefund(refundId: String): Boolean {
	try {
		val response = await(supaInstance
			.from("ml_refunds")
			.delete()
			.eq("id", refundId)
			.execute())

		if (response.error != null) {
			console.error("删除退款记录失败:", response.error)
			return false
		}

		return true
	} catch (e: Throwable) {
		console.error("删除退款记录异常:", e)
		return false
	}
}
