package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {

	// ==================== 订单服务 ====================

	public open fun createOrder(orderData: CreateOrderParams): UTSPromise<String?> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					console.error("CreateOrder: User not logged in")
					return@w null
				}

				// 生成订单号
				val orderNo = "ML" + Date.now().toString(10) + Math.floor(Math.random() * 1000).toString(10)

				// 确定 merchant_id（优先使用传入值，为空时 fallback 到当前用户）
				var merchantId: String? = orderData.merchant_id
				console.log("[CreateOrder] 原始 merchant_id:", merchantId)
				if (merchantId == null || merchantId == "" || merchantId == "unknown") {
					console.warn("[CreateOrder] merchant_id 为空或无效，将使用 userId 作为 fallback")
					merchantId = userId
				}
				console.log("[CreateOrder] 最终使用的 merchant_id:", merchantId)

				// shipping_address 转为字符串
				var shippingAddrStr: String = "{}"
				if (orderData.shipping_address != null) {
					if (UTSAndroid.`typeof`(orderData.shipping_address) == "string") {
						// 已经是字符串，直接使用
						shippingAddrStr = orderData.shipping_address as String
					} else {
						// 是对象，转为 JSON 字符串
						shippingAddrStr = JSON.stringify(orderData.shipping_address as Any)
					}
				}

				// 存储到 ml_orders 表
				val orderPayload = UTSJSONObject()
				orderPayload["user_id"] = userId
				orderPayload["merchant_id"] = merchantId
				orderPayload["order_no"] = orderNo
				orderPayload["product_amount"] = orderData.product_amount
				orderPayload["shipping_fee"] = orderData.shipping_fee
				orderPayload["total_amount"] = orderData.total_amount
				orderPayload["paid_amount"] = 0
				orderPayload["shipping_address"] = shippingAddrStr
				orderPayload["order_status"] = 1
				orderPayload["payment_status"] = 1
				orderPayload["shipping_status"] = 1
				orderPayload["created_at"] = Date().toISOString()
				orderPayload["updated_at"] = Date().toISOString()

				console.log("[CreateOrder] 插入订单数据:", JSON.stringify(orderPayload))
				console.log("[CreateOrder] 期望的订单号:", orderNo)
				val orderResponse = supaInstance.from("ml_orders").insert(orderPayload).execute().await() as AkReqResponse
				console.log("[CreateOrder] insert 完成")
				console.log("[CreateOrder] orderResponse.error:", orderResponse.error)

				if (orderResponse.error != null) {
					console.error("[CreateOrder] 创建订单失败:", orderResponse.error)
					return@w null
				}

				// 插入成功后，通过 order_no 查询新创建的订单获取 id
				console.log("[CreateOrder] 开始查询新创建的订单, order_no:", orderNo)
				val queryResponse = supaInstance.from("ml_orders").select("id, order_no").eq("order_no", orderNo).execute().await() as AkReqResponse
				console.log("[CreateOrder] queryResponse.error:", queryResponse.error)
				console.log("[CreateOrder] queryResponse.data:", JSON.stringify(queryResponse.data))
				if (queryResponse.error != null) {
					console.error("[CreateOrder] 查询订单失败:", queryResponse.error)
					return@w null
				}

				val queryData = queryResponse.data as Any
				var orderId = ""
				console.log("[CreateOrder] queryData 类型:", UTSAndroid.`typeof`(queryData), "是否数组:", UTSArray.isArray(queryData))
				if (UTSArray.isArray(queryData) && (queryData as UTSArray<Any>).length > 0) {
					console.log("[CreateOrder] queryData 长度:", (queryData as UTSArray<Any>).length)
					val firstItemRaw = (queryData as UTSArray<Any>)[0]
					console.log("[CreateOrder] firstItemRaw 类型:", UTSAndroid.`typeof`(firstItemRaw))
					val firstItemStr = JSON.stringify(firstItemRaw)
					val firstItemParsed = JSON.parse(firstItemStr)
					if (firstItemParsed == null) {
						console.error("[CreateOrder] 解析订单数据失败")
						return@w null
					}
					val firstItem = firstItemParsed as UTSJSONObject
					orderId = firstItem.getString("id") ?: ""
					console.log("[CreateOrder] 找到新创建的订单, id:", orderId)
				} else {
					console.error("[CreateOrder] 未找到新创建的订单，插入可能失败")
					return@w null
				}

				console.log("[CreateOrder] 订单创建成功, orderId:", orderId)

				// 插入订单项
				val orderItems = UTSArray<UTSJSONObject>()
				
				console.log("[CreateOrder] orderData.items 类型:", UTSAndroid.`typeof`(orderData.items), "是否数组:", UTSArray.isArray(orderData.items))
				if (orderData.items == null) {
					console.error("[CreateOrder] orderData.items 为 null!")
					return@w orderId
				}
				
				val rawItems = orderData.items as UTSArray<Any>
				console.log("[CreateOrder] rawItems 长度:", rawItems.length)
				
				if (numberEquals(rawItems.length, 0)) {
					console.warn("[CreateOrder] rawItems 为空数组，没有商品项需要插入")
					return@w orderId
				}
				
				run {
					var i: Number = 0
					while (i < rawItems.length) {
						val rawItem = rawItems[i]
						// 将紧密对象转换为 UTSJSONObject
						val itemStr = JSON.stringify(rawItem)
						val itemParsed = JSON.parse(itemStr)
						if (itemParsed == null) {
							console.error("[CreateOrder] 商品项解析失败")
							i++
							continue
						}
						val item = itemParsed as UTSJSONObject
						
						val itemJson = UTSJSONObject()
						val productId = (item["product_id"] ?: item["id"] ?: "") as String
						itemJson["order_id"] = orderId
						itemJson["product_id"] = productId

						val skuIdVal = item["sku_id"]
						if (skuIdVal != null && skuIdVal != "") {
							itemJson["sku_id"] = skuIdVal as String
						}

						itemJson["product_name"] = (item["product_name"] ?: "") as String
						itemJson["sku_name"] = (item["sku_name"] ?: "") as String
						
						val specVal = item["specifications"]
						// sku_snapshot 存为 JSON 字符串
						var skuSnapshot: String = "{}"
						if (specVal != null) {
							if (UTSAndroid.`typeof`(specVal) == "string") {
								// 已经是字符串，直接使用
								skuSnapshot = specVal as String
							} else {
								// 是对象，转为 JSON 字符串
								skuSnapshot = JSON.stringify(specVal)
							}
						}
						itemJson["sku_snapshot"] = skuSnapshot
						itemJson["specifications"] = skuSnapshot
						
						val img1 = item["product_image"]
						val img2 = item["image_url"]
						var imgUrl = (img1 ?: (img2 ?: "")) as String
						while (imgUrl.indexOf("`") >= 0) {
							imgUrl = imgUrl.split("`").joinToString("")
						}
						itemJson["image_url"] = imgUrl
						
						// 手动处理数值字段
						val iPrice: Number = item.getNumber("price") ?: 0
						val iQty: Number = item.getNumber("quantity") ?: 1
						itemJson["price"] = iPrice
						itemJson["quantity"] = iQty
						itemJson["total_amount"] = iPrice * iQty
						itemJson["created_at"] = Date().toISOString()
						
						orderItems.push(itemJson)
						i++
					}
				}

				console.log("[CreateOrder] 插入订单项数量:", orderItems.length)
				run {
					var j: Number = 0
					while (j < orderItems.length) {
						console.log("[CreateOrder] 开始插入订单项", j)
						// 不使用 async，直接使用 await，因为 from().insert().execute() 已经是 Promise
						val itemJson = orderItems[j] as UTSJSONObject
						// 序列化后重新解析为 UTSJSONObject
						console.log("[CreateOrder] 序列化订单项...")
						val itemObjStr = JSON.stringify(itemJson)
						console.log("[CreateOrder] 订单项 JSON:", itemObjStr)
						val itemObjParsed = JSON.parse(itemObjStr)
						console.log("[CreateOrder] itemObjParsed 类型:", UTSAndroid.`typeof`(itemObjParsed))
						if (itemObjParsed == null) {
							console.error("[CreateOrder] 订单项转换失败")
							j++
							continue
						}
						val itemObj = itemObjParsed as UTSJSONObject
						console.log("[CreateOrder] 执行 insert...")
						val itemResponse = supaInstance.from("ml_order_items").insert(itemObj).execute().await() as AkReqResponse
						console.log("[CreateOrder] insert 完成, error:", itemResponse.error)
						if (itemResponse.error != null) {
							console.error("[CreateOrder] 创建订单项失败:", itemResponse.error)
						}
						j++
					}
				}
				console.log("[CreateOrder] 订单项创建成功")

				// 清空已购买的购物车商品
				val cartItemIds = UTSArray<String>()
				run {
					var i: Number = 0
					while (i < rawItems.length) {
						val rawItem = rawItems[i]
						val itemParsed = JSON.parse(JSON.stringify(rawItem))
						if (itemParsed != null) {
							val item = itemParsed as UTSJSONObject
							val iid = item.getString("id")
							if (iid != null && iid.length > 10) {
								cartItemIds.push(iid)
							}
						}
						i++
					}
				}

				if (cartItemIds.length > 0) {
					this.batchDeleteCartItems(cartItemIds).await()
				}

				return@w orderId

			} catch (e: Throwable) {
				console.error("[CreateOrder] 创建订单异常:", e)
				return@w null
			}
		})
	}

}
