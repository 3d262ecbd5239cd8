/*
 * Removes one shopping-cart row, filtering on both the item id and the current user_id. Returns
 * false when no user is signed in, the delete reports an error, or an exception is thrown.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.await
import io.dcloud.uts.console

// 删除购物车商品
suspend fun SupabaseService.deleteCartItemTask(cartItemId: String): Boolean {
	try {
		console.log("正在执行删除购物车商品，ID:", cartItemId)

		val userId = getCurrentUserId()
		if (userId == null) {
			console.error("用户未登录，无法删除购物车商品")
			return false
		}

		val response = await(supaInstance
			.from("ml_shopping_cart")
			.eq("id", cartItemId)
			.eq("user_id", userId)
			.delete()
			.execute())

		if (response.error != null) {
			console.error("删除购物车商品失败:", response.error)
			return false
		}

		// True means only that response.error was null; the number of rows deleted is not checked.
		return true
	} catch (error: Throwable) {
		console.error("删除购物车商品异常:", error)
		return false
	}
}
