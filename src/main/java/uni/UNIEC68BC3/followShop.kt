/*
 * Inserts one user_id/shop_id row into ml_shop_follows. It returns true only when the response has
 * no error, and false on an error or a thrown exception.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console

suspend fun SupabaseService.followShopTask(shopId: String, userId: String): Boolean {
	try {
		val res = supaInstance.from("ml_shop_follows").insert(object : UTSJSONObject() {
			var user_id = userId
			var shop_id = shopId
		}).execute().await();
		return res.error == null;
	} catch(e: Throwable) {
		console.error("Follow shop error:", e, " at utils/supabaseService.uts:1187");
		return false;
	}
}
