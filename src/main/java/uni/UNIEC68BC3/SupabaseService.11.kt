package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
    open fun createOrdersByShop(params: ShopOrderParams): UTSPromise<ShopOrderResponse> {
        return wrapUTSPromise(suspend w@{
            try {
                console.log("\uD83D\uDCE6 \u5F00\u59CB\u5206\u5E97\u94FE\u8C03\u8BD5, params:", JSON.stringify(params), " at utils/supabaseService.uts:2983")
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w ShopOrderResponse(success = false, error = "\u7528\u6237\u672A\u767B\u5F55")
                }
                val itemsForRpc: UTSArray<Any> = params.items.map(fun(item: ShopOrderItemDTO): UTSJSONObject {
                    return UTSJSONObject().apply {
                        this["id"] = item.product_id
                        this["qty"] = item.quantity
                        this["price"] = 0
                    }
                }
                )
                console.log("\uD83D\uDCE4 \u6700\u7EC8\u8DEF\u7531: [\u533A\u5757\u94FE\u5165\u53E3] \u8C03\u7528 RPC \u51FD\u6570", JSON.stringify(params), " at utils/supabaseService.uts:3028")
                val promise = supaInstance.rpc("create_orders_by_shop", UTSJSONObject().apply {
                    this["p_user_id"] = userId
                    this["p_items"] = itemsForRpc
                    this["p_address_id"] = params.addressId
                }
                )
                val response = await(promise)
                console.error(if (UTSAndroid.`typeof`(response.error) === "object") ((response.error as Any?) as UTSJSONObject)["message"] else null, response.data, " at utils/supabaseService.uts:3040")
                if (response.error != null) {
                    val errorObj = response.error as UTSJSONObject
                    return@w ShopOrderResponse(success = false, error = ("RPC Error: " + errorObj["message"].toString()))
                }
                val data = response.data as UTSJSONObject
                return@w ShopOrderResponse(success = true, data = data)
            }
             catch (e: Throwable) {
                console.error("\u521B\u5EFA\u8BA2\u5355\u5F02\u5E38:", e, " at utils/supabaseService.uts:3054")
                return@w ShopOrderResponse(success = false, error = "\u521B\u5EFA\u8BA2\u5355\u5F02\u5E38")
            }
        }
        )
    }
    open fun getOrders(status: Number = 0): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w UTSArray<Any>()
                }
                var query = supaInstance.from("ml_orders").select("*, " + "ml_order_items(*), " + "ml_shops(shop_name)").eq("user_id", userId).order("created_at", OrderOptions(ascending = false))
                if (status > 0) {
                    query = query.eq("order_status", status)
                }
                val response = await(query.execute())
                console.log("[getOrders] response.error:", response.error, " at utils/supabaseService.uts:3637")
                if (response.data != null && UTSArray.isArray(response.data)) {
                    console.log("[getOrders] \u8BA2\u5355\u6570\u91CF:", (response.data as UTSArray<Any?>).length, " at utils/supabaseService.uts:3639")
                }
                if (response.error != null) {
                    console.error("\u83B7\u53D6\u8BA2\u5355\u5217\u8868\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3643")
                    return@w UTSArray<Any>()
                }
                val orders = (response.`data` ?: return@w (UTSArray<Any>())) as UTSArray<Any>
                // Each order and its items are copied into plain JSON objects so the image URLs can be normalized
                orders.forEachIndexed(fun(index, order){
                    val orderObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(order)), " at utils/supabaseService.uts:3401") as UTSJSONObject
                    val itemsRaw = orderObj["ml_order_items"]
                    if (itemsRaw != null && UTSArray.isArray(itemsRaw)) {
                        val items = itemsRaw as UTSArray<Any>
                        items.forEachIndexed(fun(j, item){
                            val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:3408") as UTSJSONObject
                            val imgUrl = itemObj.getString("image_url")
                            if (imgUrl != null) {
                                itemObj["image_url"] = fixImageUrl(imgUrl)
                            }
                            val prodImg = itemObj.getString("product_image")
                            if (prodImg != null) {
                                itemObj["product_image"] = fixImageUrl(prodImg)
                            }
                            items[j] = itemObj
                        }
                        )
                        orderObj["ml_order_items"] = items
                        orders[index] = orderObj
                    }
                }
                )
                return@w orders
            }
             catch (e: Throwable) {
                console.error("\u83B7\u53D6\u8BA2\u5355\u5217\u8868\u5F02\u5E38:", e, " at utils/supabaseService.uts:3684")
                return@w UTSArray<Any>()
            }
        }
        )
    }
    open fun getOrderDetail(orderId: String): UTSPromise<Any?> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w null
                }
                val response = await(supaInstance.from("ml_orders").select("*, " + "ml_order_items(*), " + "ml_shops(shop_name)").eq("id", orderId).eq("user_id", userId).single().execute())
                if (response.error != null) {
                    console.error("\u83B7\u53D6\u8BA2\u5355\u8BE6\u60C5\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3477")
                    return@w null
                }
                val order = response.`data`
                if (order == null) {
                    return@w null
                }
                val orderObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(order)), " at utils/supabaseService.uts:3485") as UTSJSONObject
                console.log("[getOrderDetail] \u8BA2\u5355\u72B6\u6001:", orderObj["order_status"], " at utils/supabaseService.uts:3487")
                val itemsRaw = orderObj["ml_order_items"]
                if (itemsRaw != null && UTSArray.isArray(itemsRaw)) {
                    val items = itemsRaw as UTSArray<Any>
                    items.forEachIndexed(fun(index, item){
                        val itemObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:3492") as UTSJSONObject
                        val imgUrl = itemObj.getString("image_url")
                        if (imgUrl != null) {
                            val fixedUrl = fixImageUrl(imgUrl)
                            if (fixedUrl != imgUrl) {
                                itemObj["image_url"] = fixedUrl
                            }
                        }
                        val prodImg = itemObj.getString("product_image")
                        if (prodImg != null) {
                            val fixedProdImg = fixImageUrl(prodImg)
                            if (fixedProdImg != prodImg) {
                                itemObj["product_image"] = fixedProdImg
                            }
                        }
                        items[index] = itemObj
                    }
                    )
                    orderObj["ml_order_items"] = items
                }
                return@w orderObj
            }
             catch (e: Throwable) {
                console.error("\u83B7\u53D6\u8BA2\u5355\u8BE6\u60C5\u5F02\u5E38:", e, " at utils/supabaseService.uts:3510")
                return@w null
            }
        }
        )
    }
    open fun payOrder(orderId: String, paymentMethod: String, amount: Number): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    console.error("[payOrder] \u7528\u6237\u672A\u767B\u5F55", " at utils/supabaseService.uts:3767")
                    return@w false
                }
                console.log("[payOrder] \u5F00\u59CB\u66F4\u65B0\u8BA2\u5355\u72B6\u6001, orderId:", orderId, "userId:", userId, " at utils/supabaseService.uts:3771")
                val updatePayload = UTSJSONObject(UTSSourceMapPosition("updatePayload", "utils/supabaseService.uts", 3504, 19)).apply {
                    this["order_status"] = 2
                    this["payment_status"] = 1
                    this["payment_method"] = paymentMethod
                    this["payment_time"] = Date().toISOString()
                    this["paid_amount"] = amount
                    this["updated_at"] = Date().toISOString()
                }
                console.log("[payOrder] \u66F4\u65B0\u6570\u636E:", JSON.stringify(updatePayload), " at utils/supabaseService.uts:3781")
                val response = await(supaInstance.from("ml_orders").update(updatePayload).eq("id", orderId).eq("user_id", userId).execute())
                if (response.error != null) {
                    console.error("[payOrder] \u66F4\u65B0\u8BA2\u5355\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3791")
                    return@w false
                }
                console.log("[payOrder] \u8BA2\u5355\u72B6\u6001\u66F4\u65B0\u6210\u529F", " at utils/supabaseService.uts:3795")
                if (paymentMethod == "balance") {
                    console.log("[payOrder] \u4F59\u989D\u652F\u4ED8\uFF0C\u6682\u4E0D\u6263\u51CF\u4F59\u989D", " at utils/supabaseService.uts:3798")
                }
                return@w true
            }
             catch (e: Throwable) {
                console.error("[payOrder] \u652F\u4ED8\u5F02\u5E38:", e, " at utils/supabaseService.uts:3803")
                return@w false
            }
        }
        )
    }
    open fun getOrderById(orderId: String): UTSPromise<UTSJSONObject?> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    console.error("[getOrderById] \u7528\u6237\u672A\u767B\u5F55", " at utils/supabaseService.uts:3813")
                    return@w null
                }
                console.log("[getOrderById] \u67E5\u8BE2\u8BA2\u5355, orderId:", orderId, " at utils/supabaseService.uts:3817")
                val response = await(supaInstance.from("ml_orders").select("*").eq("id", orderId).eq("user_id", userId).execute())
                if (response.error != null) {
                    console.error("[getOrderById] \u67E5\u8BE2\u8BA2\u5355\u5931\u8D25:", response.error, " at utils/supabaseService.uts:3827")
                    return@w null
                }
                val data = response.`data` as UTSArray<Any>
                if (numberEquals(data.length, 0)) {
                    console.log("[getOrderById] \u672A\u627E\u5230\u8BA2\u5355", " at utils/supabaseService.uts:3833")
                    return@w null
                }
                val orderRaw = data[0]
                // Rows that are not already JSON objects are converted through a JSON round trip
                var orderObj: UTSJSONObject? = null
                if (orderRaw is UTSJSONObject) {
                    orderObj = orderRaw
                } else {
                    orderObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(orderRaw)), " at utils/supabaseService.uts:3563") as UTSJSONObject
                }
                console.log("[getOrderById] \u8BA2\u5355\u6570\u636E:", JSON.stringify(orderObj), " at utils/supabaseService.uts:3845")
                return@w orderObj
            }
             catch (e: Throwable) {
                console.error("[getOrderById] \u67E5\u8BE2\u5F02\u5E38:", e, " at utils/supabaseService.uts:3848")
                return@w null
            }
        }
        )
    }
    open fun createRefund(data: Any): UTSPromise<RefundResponse> {
        return wrapUTSPromise(suspend w@{
            try {
                return@w RefundResponse(error = null)
            }
             catch (e: Throwable) {
                return@w RefundResponse(error = e)
            }
        }
        )
    }
    open fun cancelRefund(orderId: String): UTSPromise<RefundResponse> {
        return wrapUTSPromise(suspend w@{
            try {
                return@w RefundResponse(error = null)
            }
             catch (e: Throwable) {
                return@w RefundResponse(error = e)
            }
        }
        )
    }
    open fun rePurchase(order: Any): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                return@w true
            }
             catch (e: Throwable) {
                return@w false
            }
        }
        )
    }
    open fun applyRefund(orderId: String, reason: String): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                return@w true
            }
             catch (e: Throwable) {
                return@w false
            }
        }
        )
    }
}
