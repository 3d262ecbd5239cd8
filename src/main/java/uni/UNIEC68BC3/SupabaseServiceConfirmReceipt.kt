/*
 * Confirms receipt of one order for the signed-in user. The update is filtered by both order id
 * and user id, so only the caller's own order can match. Every outcome, including a missing login
 * and thrown errors, comes back as a ConfirmReceiptResponse and is never rethrown.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.await

internal suspend fun confirmReceiptAction(service: SupabaseService, orderId: String): ConfirmReceiptResponse {
    try {
        val userId = service.getCurrentUserId();
        if (userId == null) {
            return ConfirmReceiptResponse(false, "用户未登录");
        }

        val response = await(supaInstance.from("ml_orders").update(ConfirmReceiptOrderUpdate()).eq("id", orderId).eq("user_id", userId).execute());

        if (response.error != null) {
            return ConfirmReceiptResponse(false, response.error!!.message);
        }

        return ConfirmReceiptResponse(true);
    } catch (e: Throwable) {
        return ConfirmReceiptResponse(false, e.message);
    }
}
