package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.toString
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
	/**
	 * 发送聊天消息
	 */
	open fun sendChatMessage(content: String, toId: String? = null, type: String = "text"): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val isFromUser = true // 预设为 true
				
				val payload = _uO(
					"sender_id" to userId,
					"content" to content,
					"msg_type" to type,
					"is_from_user" to isFromUser,
					"created_at" to Date().toISOString()
				)
				// receiver_id is left out entirely when there is no recipient.
				if (toId != null) {
					payload.set("receiver_id", toId)
				}
				
				val ires = supaInstance.from("ml_chat_messages").insert(payload).execute().await()
				// Both a returned error and a thrown exception end as false, so callers only see
				// success or failure.
				if (ires.error != null) {
					console.error("发送消息失败:", ires.error, " at utils/supabaseService.uts:2566");
					return@w false
				}
				return@w true
			} catch (e: Throwable) {
				console.error("发送消息异常:", e, " at utils/supabaseService.uts:2571");
				return@w false
			}
		})
	}
	
	/**
	 * 模拟客服自动回复
	 */
	open fun simulateServiceReply(content: String): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId()
				if (userId == null) {
					return@w false
				}
				
				val res = supaInstance.from("ml_chat_messages").insert(_uO(
					"receiver_id" to userId, // 给当前用户发
					"content" to content,
					"msg_type" to "text",
					"is_from_user" to false, // 标记为系统/客服
					"created_at" to Date().toISOString()
				)).execute().await()
				// Success means only that no error came back; a thrown exception also yields
				// false.
				return@w res.error == null
			} catch (e: Throwable) {
				return@w false
			}
		})
	}
	
	/**
	 * 添加商品到购物车
	 * @param productId 商品ID
	 * @param quantity 数量
	 * @param skuId SKU ID (可选)
	 * @param merchantId 商家ID (可选)
	 */
	open fun addToCart(productId: String, quantity: Number = 1, skuId: String = "", merchantId: String = ""): UTSPromise<Boolean> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = getCurrentUserId();
				if (userId == null) {
					console.error("用户未登录，无法添加商品到购物车", " at utils/supabaseService.uts:2603");
					return@w false;
				}
				
				// 空字符串视为 null
				val realSkuId = if (skuId.length > 0) skuId else null
				val realMerchantId = if (merchantId.length > 0) merchantId else null
				
				// 1. 检查购物车是否已有该商品
				// 使用链式调用方式
				var query = supaInstance.from("ml_shopping_cart")
					.select("*")
					.eq("user_id", userId)
					.eq("product_id", productId)
				
				if (realSkuId != null) {
					query = query.eq("sku_id", realSkuId)
				} else {
					// A missing SKU must be matched with IS NULL, because an equality test against
					// null never matches a row.
					query = query.`is`("sku_id", null)
				}
				
				val checkResponse = query.single().execute().await();
				
				var checkData : Any? = null;
				// The response data may be an array or a single object; take the first row of an
				// array, and treat an empty array or null data as "no existing item".
				if (checkResponse.data != null) {
				    val d = checkResponse.data as Any;
				    if (UTSArray.isArray(d)) {
				         val arr = d as UTSArray<Any>;
				         if (arr.length > 0) {
				             checkData = arr[0];
				         }
				    } else {
				         checkData = d;
				    }
				}
				
				if (checkData != null) {
					console.log("Found existing cart item:", JSON.stringify(checkData), " at utils/supabaseService.uts:2642");
					// 更新数量
					var cartId : String? = null;
					var currentQuantityVar : Number? = null;
					if (checkData is UTSJSONObject) {
						cartId = checkData.getString("id");
						currentQuantityVar = checkData.getNumber("quantity");
					} else {
						// 非 UTSJSONObject 时经 JSON 转换后读取
						val obj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(checkData)), " at utils/supabaseService.uts:2498") as UTSJSONObject;
						cartId = obj.getString("id");
						currentQuantityVar = obj.getNumber("quantity");
					}
					// Without the row id the update cannot target the existing item, so stop with
					// false.
					if (cartId == null) {
						console.error("购物车已有商品但缺少ID，无法更新. Data:", JSON.stringify(checkData), " at utils/supabaseService.uts:2677");
						return@w false;
					}
					// 类型安全地解析数量
					// 如果 currentQuantityVar 是数字直接使用，否则转成字符串再解析
					var currentQty : Number = 0;
					if (UTSAndroid.`typeof`(currentQuantityVar) == "number") {
						currentQty = currentQuantityVar as Number;
					} else {
						// A non-number quantity is read as text and parsed in base 10; a null
						// quantity counts as 0.
						val qtyStr = "" + (currentQuantityVar ?: 0).toString(10);
						currentQty = parseInt(qtyStr);
					}
					
					// For example, an existing quantity of 2 plus an added 1 stores 3.
					val updated_quantity = currentQty + quantity;
					
					// 更新购物车数量
					var updatePayload = object : UTSJSONObject()
					{
						// Unlike the insert, the update always sends merchant_id, so an empty
						// merchantId writes null here.
						var quantity = updated_quantity
						var merchant_id = realMerchantId
					}
					
					val updateResponse = supaInstance.from("ml_shopping_cart")
						.update(updatePayload)
						.eq("id", cartId)
						.execute().await();
						
					if (updateResponse.error != null) {
					     console.error("添加商品到购物车失败:", updateResponse.error, " at utils/supabaseService.uts:2701");
					     return@w false;
					}
				} else {
					// 2. 添加新商品到购物车
					// checkData 为 null，说明查询成功但无记录
					// 现在插入新记录
					val cartData = UTSJSONObject()
					cartData.set("user_id", userId)
					cartData.set("product_id", productId)
					cartData.set("sku_id", realSkuId)
					cartData.set("quantity", quantity)
					cartData.set("selected", true)
					cartData.set("created_at", Date().toISOString())
					cartData.set("updated_at", Date().toISOString())
					if (realMerchantId != null) {
						cartData.set("merchant_id", realMerchantId)
					}
					
					val insertResponse = supaInstance.from("ml_shopping_cart").insert(cartData).execute().await();
					
					if (insertResponse.error != null) {
					    console.error("添加商品到购物车失败:", insertResponse.error, " at utils/supabaseService.uts:2701");
					    return@w false;
					}
				}
				
				return@w true;
			} catch (e: Throwable) {
				console.error("添加商品到购物车异常:", e, " at utils/supabaseService.uts:2707");
				return@w false;
			}
		});
	}
	
}
