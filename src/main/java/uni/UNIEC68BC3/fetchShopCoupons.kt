/*
 * Loads the coupon templates a shop can use from ml_coupon_templates and returns the raw rows.
 * Each failure path (a query error, null data or a thrown exception) is logged and gives an empty
 * array, so callers never see an exception.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.await
import io.dcloud.uts.console

suspend fun SupabaseService.fetchShopCoupons(merchantId: String): UTSArray<Any> {
	try {
		console.log("[fetchShopCoupons] 开始获取优惠券，merchantId:", merchantId, " at utils/supabaseService.uts:5259");
		
		// 获取该店铺可用的优惠券模板(merchant_id 等于该店铺，或者 merchant_id 为 null 即平台通用)
		val response = supaInstance.from("ml_coupon_templates").select("*").or("merchant_id.eq." + merchantId + ",merchant_id.is.null").eq("status", "1").gt("end_time", Date().toISOString()).order("discount_value", OrderOptions(false)).execute().await();
		val error = response.error;
		val data = response.data;
		
		if (error != null) {
			console.error("Fetch coupons failed:", error, " at utils/supabaseService.uts:5272");
			return UTSArray<Any>();
		}
		
		if (data == null) {
			return UTSArray<Any>();
		}
		
		// Rows are passed on without mapping, so callers read the template columns themselves.
		val results = data as UTSArray<Any>;
		console.log("[fetchShopCoupons] 获取到优惠券数量:", results.length, " at utils/supabaseService.uts:5282");
		
		return results;
		
	} catch(e: Throwable) {
		console.error("Fetch coupons error:", e, " at utils/supabaseService.uts:5285");
		return UTSArray<Any>();
	}
}
