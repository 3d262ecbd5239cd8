package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.wrapUTSPromise

/**
 * Wraps table calls for addresses and orders. Each public method resolves its promise to a result
 * and never rejects: every failure is logged and mapped to false.
 */
open class SupabaseService : IUTSSourceMap {

	// 地址管理相关函数
	
	/**
	 * 添加收货地址
	 */
	open fun addAddress(address: AddAddressParams): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法添加地址", " at utils/supabaseService.uts:3009")
					return@w false
				}
				
				// 如果设置为默认地址，先取消其他默认地址
				if (address.is_default == true) {
					// Awaited before the insert so that earlier defaults are cleared first and the
					// new row ends up as the only default.
					clearDefaultAddress(userId).await()
				}
				
				val response = supaInstance.from("ml_user_addresses").insert(addAddressInsertData(userId, address)).execute().await()
				if (response.error != null) {
					console.error("添加地址失败:", response.error, " at utils/supabaseService.uts:3036")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("添加地址异常:", error, " at utils/supabaseService.uts:3042")
				return@w false
			}
		})
	}
	
	/**
	 * 更新收货地址
	 */
	open fun updateAddress(addressId: String, address: UpdateAddressParams): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新地址", " at utils/supabaseService.uts:3052")
					return@w false
				}
				
				// 如果设置为默认地址，先取消其他默认地址
				if (address.is_default == true) {
					clearDefaultAddress(userId).await()
				}
				
				// Only non-null fields are copied, so omitted fields keep their stored values.
				// Some column names differ from the parameter names, such as recipient_name to
				// receiver_name and detail_address to address_detail.
				val updateData = updateAddressUpdateData(UTSSourceMapPosition("updateData", "utils/supabaseService.uts", 2868, 19))
				
				// 只包含提供的字段
				if (address.recipient_name != null) {
					updateData.set("receiver_name", address.recipient_name)
				}
				if (address.phone != null) {
					updateData.set("receiver_phone", address.phone)
				}
				if (address.province != null) {
					updateData.set("province", address.province)
				}
				if (address.city != null) {
					updateData.set("city", address.city)
				}
				if (address.district != null) {
					updateData.set("district", address.district)
				}
				if (address.detail_address != null) {
					updateData.set("address_detail", address.detail_address)
				}
				if (address.postal_code != null) {
					updateData.set("postal_code", address.postal_code)
				}
				// False is written as well, but other defaults are cleared only when the value is
				// true.
				if (address.is_default != null) {
					updateData.set("is_default", address.is_default)
				}
				if (address.label != null) {
					updateData.set("label", address.label)
				}
				// Always set, so the update payload is never empty, even when every optional field
				// is null.
				updateData.set("updated_at", Date().toISOString())
				
				// Filtering on both id and user_id limits the change to the caller's own row. If
				// no row matches, there is no error and the result is still true.
				val response = supaInstance.from("ml_user_addresses").update(updateData).eq("id", addressId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("更新地址失败:", response.error, " at utils/supabaseService.uts:3082")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("更新地址异常:", error, " at utils/supabaseService.uts:3088")
				return@w false
			}
		})
	}
	
	/**
	 * 确认收货
	 */
	open fun confirmReceipt(orderId: String): UTSPromise<ConfirmReceiptResponse> {
		return wrapUTSPromise(confirmReceiptAction(this, orderId))
	}
	
	/**
	 * 取消订单
	 */
	open fun cancelOrder(orderId: String): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				// Same rule as the other order calls: the user_id filter keeps it to the caller's
				// orders, and success means only that no error came back.
				val response = supaInstance.from("ml_orders").update(cancelOrderUpdateData()).eq("id", orderId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("取消订单失败:", response.error, " at utils/supabaseService.uts:3142")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("取消订单异常:", error, " at utils/supabaseService.uts:3148")
				return@w false
			}
		})
	}
	
	/**
	 * 删除订单
	 */
	open fun deleteOrder(orderId: String): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val response = supaInstance.from("ml_orders").delete().eq("id", orderId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("删除订单失败:", response.error, " at utils/supabaseService.uts:3169")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("删除订单异常:", error, " at utils/supabaseService.uts:3175")
				return@w false
			}
		})
	}
	
	/**
	 * 确认收货
	 */
	open fun confirmOrderReceived(orderId: String): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val response = supaInstance.from("ml_orders").update(confirmOrderReceivedUpdateData()).eq("id", orderId).eq("user_id", userId).execute().await()
				if (response.error != null) {
					console.error("确认收货失败:", response.error, " at utils/supabaseService.uts:3200")
					return@w false
				}

				return@w true

			} catch (error: Throwable) {
				console.error("确认收货异常:", error, " at utils/supabaseService.uts:3206")
				return@w false
			}
		})
	}
	
	/**
	 * 删除收货地址
	 */
	open fun deleteAddress(addressId: String): UTSPromise<Boolean> {
		return wrapUTSPromise(deleteAddressAction(addressId, this))
	}
	
	/**
	 * 清除用户的默认地址设置
	 */
	private fun clearDefaultAddress(userId: String): UTSPromise<Unit> {
		return wrapUTSPromise(clearDefaultAddressAction(userId))
	}
}
