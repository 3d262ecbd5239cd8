/*
 * Submits a refund request for the signed-in user. The input is round-tripped through JSON into a
 * UTSJSONObject, and its fields are copied into a payload that is inserted into ml_refunds. Only
 * after that insert succeeds is the matching ml_orders row set to order_status 6. If the status
 * update fails, it is logged but success is still returned, so a refund row can exist while the
 * order is unchanged. Every failure, including thrown errors, returns success false instead of
 * propagating.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.console

suspend fun SupabaseService.createRefundTask(data: Any): RefundResponse {
	try {
		console.log("[createRefund] 开始处理退款申请")

		val userId = getCurrentUserId()
		if (userId == null) {
			console.log("[createRefund] 用户未登录")
			return RefundResponse(success = false, message = "请先登录")
		}

		val d = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(data)), " at utils/supabaseService.uts:3582") as UTSJSONObject
		// A missing order_id becomes an empty string rather than null, and nothing rejects it
		// before the insert or the later eq filter.
		val orderId = d.getString("order_id") ?: ""
		val refundType = d.getNumber("refund_type")
		val refundReason = d.getString("refund_reason")
		val refundAmount = d.getNumber("refund_amount")
		val description = d.getString("description")
		val images = d.getArray<String>("images")

		console.log("[createRefund] orderId:", orderId)
		console.log("[createRefund] refundType:", refundType)
		console.log("[createRefund] refundReason:", refundReason)
		console.log("[createRefund] refundAmount:", refundAmount)

		// Property names here become the ml_refunds column names, so the images field is stored as
		// refund_images.
		val payload: UTSJSONObject = object : UTSJSONObject(UTSSourceMapPosition("payload", "utils/supabaseService.uts", 3593, 19)) {
			var user_id = userId
			var order_id = orderId
			var refund_type = refundType
			var refund_reason = refundReason
			var refund_amount = refundAmount
			var description = description
			var refund_images = images
		}

		console.log("[createRefund] 准备插入 ml_refunds")
		val response = await(supaInstance.from("ml_refunds").insert(payload).execute())
		console.log("[createRefund] insert response.error:", response.error)

		// On insert error the order update is skipped, and the server message is shown, or 未知错误
		// when it has none.
		if (response.error != null) {
			console.error("提交售后失败:", response.error)
			return RefundResponse(success = false, message = "提交失败: ${response.error!!.message ?: "未知错误"}")
		}

		console.log("[createRefund] 插入成功，更新订单状态")
		// 更新订单状态
		val updateResponse = await(supaInstance.from("ml_orders").update(object : UTSJSONObject() {
			var order_status: Number = 6
		}).eq("id", orderId).execute())
		console.log("[createRefund] update response.error:", updateResponse.error)

		if (updateResponse.error != null) {
			console.error("更新订单状态失败:", updateResponse.error)
		}

		console.log("[createRefund] 完成，返回成功")
		return RefundResponse(success = true, message = "申请提交成功")
	} catch (e: Throwable) {
		console.error("提交售后异常:", e)
		return RefundResponse(success = false, message = "系统异常")
	}
}
