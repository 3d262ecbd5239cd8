/*
 * Reads the signed-in user's addresses from ml_user_addresses and maps each row into a
 * UserAddress. No user, a query error, null data or a thrown exception each give an empty array.
 * Each row is normalised into a UTSJSONObject first. Fields are then copied with fallbacks between
 * two possible column names, so rows using either naming produce the same object.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console

suspend fun fetchAddresses(service: SupabaseService): UTSArray<UserAddress> {
		// A null id means nobody is signed in, so the query is never sent.
		var userId = service.getCurrentUserId();
		if (userId == null) {
			console.warn("[getAddresses] 用户未登录，无法获取地址", " at utils/supabaseService.uts:2910");
			return UTSArray<UserAddress>();
		}
		
		try {
			console.log("[getAddresses] 查询地址, userId:", userId, " at utils/supabaseService.uts:2915");
			
			// Sorts by is_default first and then by created_at, both with OrderOptions(false), so
			// the order of rows inside each is_default group comes from created_at.
			val response = supaInstance.from("ml_user_addresses").select("*").eq("user_id", userId).order("is_default", OrderOptions(false)).order("created_at", OrderOptions(false)).execute().await();
			val error = response.error;
			val data = response.data;
			console.log("[getAddresses] response.error:", error, " at utils/supabaseService.uts:2925");
			console.log("[getAddresses] response.data:", JSON.stringify(data), " at utils/supabaseService.uts:2926");
			
			if (error != null) {
				console.error("[getAddresses] 获取地址失败:", error, " at utils/supabaseService.uts:2929");
				return UTSArray<UserAddress>();
			}
			
			if (data == null) {
				return UTSArray<UserAddress>();
			}
			
			// 手动映射字段
			val result = UTSArray<UserAddress>();
			// A row that is already a UTSJSONObject is used as is. Any other row is re-parsed
			// through JSON.stringify and JSON.parse to get one. The cast is inside the try, so a
			// failing cast aborts the whole list.
			for (item in data as UTSArray<Any?>) {
				val itemObj = if (item is UTSJSONObject) item else UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:2764") as UTSJSONObject;
				
				// For the name, phone and detail fields, the receiver_ or address_ column is tried
				// before the other name. For example, receiver_name null and recipient_name "A"
				// gives recipient_name "A". A missing string becomes "", and is_default is true
				// only for a stored boolean true.
				result.push(UserAddress(
					id = itemObj.getString("id") ?: "",
					user_id = itemObj.getString("user_id") ?: "",
					recipient_name = (itemObj.getString("receiver_name") ?: itemObj.getString("recipient_name")) ?: "",
					phone = (itemObj.getString("receiver_phone") ?: itemObj.getString("phone")) ?: "",
					province = itemObj.getString("province") ?: "",
					city = itemObj.getString("city") ?: "",
					district = itemObj.getString("district") ?: "",
					detail_address = (itemObj.getString("address_detail") ?: itemObj.getString("detail_address")) ?: "",
					is_default = itemObj.getBoolean("is_default") == true,
					label = itemObj.getString("label") ?: "",
					created_at = itemObj.getString("created_at") ?: "",
					updated_at = itemObj.getString("updated_at") ?: ""
				));
			}
			
			console.log("[getAddresses] 返回地址数量:", result.length, " at utils/supabaseService.uts:2966");
			return result;
		} catch (e: Throwable) {
			console.error("[getAddresses] 获取地址异常:", e, " at utils/supabaseService.uts:2969");
			return UTSArray<UserAddress>();
		}
	}
