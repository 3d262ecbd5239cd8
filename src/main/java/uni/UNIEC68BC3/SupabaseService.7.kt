package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.wrapUTSPromise

// This file shows part of the class SupabaseService: the cart quantity, selection,
// deletion and clearing operations, and the address lookup by id.
// Members used here and declared in other parts:
//   fun getCurrentUserId(): String?
open class SupabaseService : IUTSSourceMap {
	
	// 更新购物车商品数量
	open fun updateCartItemQuantity(cartItemId: String, quantity: Number): UTSPromise<Boolean> {
		// Every failure path here resolves false rather than rejecting. Only the log tells a
		// logged-out user apart from a database error.
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新购物车", " at utils/supabaseService.uts:2717")
					return@w false
				}
				
				// Any quantity below 1, including zero and negatives, removes the row instead, and
				// the result is whatever deleteCartItem resolves to. That method checks login
				// again on its own.
				if (quantity < 1) {
					// 如果数量小于1，则删除商品
					return@w await(this.deleteCartItem(cartItemId))
				}
				
				// Filtering on both id and user_id means rows owned by another user are never
				// touched. The error check alone does not show whether any row matched, so an
				// unknown id still resolves true.
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.update(_uO("quantity" to quantity, "updated_at" to (Date().toISOString())))
					.eq("id", cartItemId)
					.eq("user_id", userId)
					.execute())
				
				if (response.error != null) {
					console.error("更新购物车商品数量失败:", response.error, " at utils/supabaseService.uts:2737")
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("更新购物车商品数量异常:", e, " at utils/supabaseService.uts:2743")
				return@w false
			}
		})
	}
	
	// 更新购物车商品选中状态
	open fun updateCartItemSelection(cartItemId: String, selected: Boolean): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新购物车", " at utils/supabaseService.uts:2753")
					return@w false
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.update(_uO("selected" to selected, "updated_at" to (Date().toISOString())))
					.eq("id", cartItemId)
					.eq("user_id", userId)
					.execute())
				
				if (response.error != null) {
					console.error("更新购物车商品选中状态失败:", response.error, " at utils/supabaseService.uts:2768")
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("更新购物车商品选中状态异常:", e, " at utils/supabaseService.uts:2774")
				return@w false
			}
		})
	}
	
	// 批量更新购物车商品选中状态
	open fun batchUpdateCartItemSelection(cartItemIds: UTSArray<String>, selected: Boolean): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法更新购物车")
					return@w false
				}
				
				// Only ids belonging to the current user are updated. Other ids in the list are
				// ignored, not reported.
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.update(_uO("selected" to selected, "updated_at" to (Date().toISOString())))
					.eq("user_id", userId)
					.`in`("id", cartItemIds)
					.execute())
				
				if (response.error != null) {
					console.error("批量更新购物车商品选中状态失败:", response.error)
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("批量更新购物车商品选中状态异常:", e)
				return@w false
			}
		})
	}
	
	// 删除购物车商品
	open fun deleteCartItem(cartItemId: String): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法删除购物车商品")
					return@w false
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.delete()
					.eq("id", cartItemId)
					.eq("user_id", userId)
					.execute())
				
				if (response.error != null) {
					console.error("删除购物车商品失败:", response.error)
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("删除购物车商品异常:", e)
				return@w false
			}
		})
	}
	
	// 批量删除购物车商品
	open fun batchDeleteCartItems(cartItemIds: UTSArray<String>): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法删除购物车商品")
					return@w false
				}
				
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.delete()
					.eq("user_id", userId)
					.`in`("id", cartItemIds)
					.execute())
				
				if (response.error != null) {
					console.error("批量删除购物车商品失败:", response.error)
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("批量删除购物车商品异常:", e)
				return@w false
			}
		})
	}
	
	// 清空购物车
	open fun clearCart(): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("用户未登录，无法清空购物车", " at utils/supabaseService.uts:2884")
					return@w false
				}
				
				// Deletes every cart row of the current user, with no filter on selection.
				val response = await(getSupaInstance()
					.from("ml_shopping_cart")
					.eq("user_id", userId)
					.delete()
					.execute())
				
				if (response.error != null) {
					console.error("清空购物车失败:", response.error, " at utils/supabaseService.uts:2895")
					return@w false
				}
				
				return@w true
			}
			catch (e: Throwable) {
				console.error("清空购物车异常:", e, " at utils/supabaseService.uts:2901")
				return@w false
			}
		})
	}
	
	// 获取用户地址列表
	open fun getAddresses(): UTSPromise<UTSArray<UserAddress>> {
		return wrapUTSPromise(suspend w@{
			return@w fetchAddresses(this)
		})
	}
	
	// 根据ID获取地址信息
	open fun getAddressById(addressId: String): UTSPromise<UserAddress?> {
		return wrapUTSPromise(suspend w@{
			// This check sits outside the try, so an exception thrown here rejects the promise
			// instead of resolving null.
			val userId = this.getCurrentUserId()
			if (userId == null) {
				console.warn("用户未登录，无法获取地址", " at utils/supabaseService.uts:2978")
				return@w null
			}
			
			try {
				// 从ml_user_addresses获取地址信息
				val response = await(getSupaInstance()
					.from("ml_user_addresses")
					.select("*, recipient_name:receiver_name, phone:receiver_phone, detail_address:address_detail")
					.eq("id", addressId)
					.eq("user_id", userId)
					.single()
					.execute())
				
				if (response.error != null) {
					console.error("获取地址详情失败:", response.error, " at utils/supabaseService.uts:2993")
					return@w null
				}
				
				// 使用类型断言
				return@w response.data as UserAddress
			}
			catch (e: Throwable) {
				console.error("获取地址详情异常:", e, " at utils/supabaseService.uts:2999")
				return@w null
			}
		})
	}
}
