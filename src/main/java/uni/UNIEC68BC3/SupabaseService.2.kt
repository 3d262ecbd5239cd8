package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toLowerCase

class SupabaseService {
    suspend fun isShopFollowed(shopId: String, userId: String): Boolean {
        try {
            val res = supaInstance.from("ml_shop_follows")
                .select("id", object : UTSJSONObject() {
                    var count = "exact"
                })
                .eq("shop_id", shopId)
                .eq("user_id", userId)
                .limit(1)
                .execute()
                .await()
            // total comes from the exact count, so a missing count reads as not followed.
            return (res.total ?: 0) > 0
        }
        catch (e: Throwable) {
            console.error("Check follow error:", e)
            return false
        }
    }
    suspend fun rePurchase(order: Any): Boolean {
        try {
            // The JSON round trip turns any order object into a UTSJSONObject that get can read.
            val orderObj = JSON.parse(JSON.stringify(order)) as UTSJSONObject
            // Order lines may sit under "ml_order_items" or "items". The first key that is not
            // null is used.
            var itemsKey = "ml_order_items"
            var itemsRaw: Any? = orderObj.get(itemsKey)
            if (itemsRaw == null) {
                itemsKey = "items"
                itemsRaw = orderObj.get(itemsKey)
            }
            if (itemsRaw == null) return false
            val items = itemsRaw as UTSArray<Any>
            if (numberEquals(items.length, 0)) return false
            var i: Number = 0
            while(i < items.length){
                val item = JSON.parse(JSON.stringify(items[i])) as UTSJSONObject
                val productId = item.getString("product_id")
                val skuId = item.getString("sku_id")
                val quantity = item.getNumber("quantity") ?: 1
                // Items without product_id are skipped, but the result is still true.
                if (productId != null) {
                    // Items are added one at a time. If one add throws, the earlier ones stay in
                    // the cart and the method returns false.
                    addToCart(productId, quantity, skuId ?: "", "").await()
                }
                i++
            }
            return true
        }
        catch (e: Throwable) {
            console.error("rePurchase error", e)
            return false
        }
    }
    suspend fun searchProducts(sortBy: String, ascending: Boolean, page: Number, limit: Number, keyword: String): PaginatedResponse<Product> {
        try {
            var query = supaInstance.from("ml_products_detail_view")
                .select("*", object : UTSJSONObject() {
                    var count = "exact"
                })
            if (sortBy == "price") {
                query = query.order("base_price", OrderOptions(ascending = ascending))
            } else {
                if (sortBy == "sales" || sortBy == "sale_count") {
                    query = query.order("sale_count", OrderOptions(ascending = false))
                } else {
                    query = query.order("sale_count", OrderOptions(ascending = false))
                }
            }
            // Keyword and status filtering run only on this fetched page, so a page can hold fewer
            // than limit products, and total counts the unfiltered rows.
            val response = query.page(page).limit(limit).execute().await()
            if (response.error != null) {
                console.error("搜索商品失败:", response.error)
                return PaginatedResponse(UTSArray(), 0, page, limit, false)
            }
            val rawData = response.data ?: return PaginatedResponse(UTSArray(), 0, page, limit, false)
            val products = UTSArray<Product>()
            val rawList = rawData as UTSArray<Any>
            // An empty keyword is found at index 0 of every string, so it keeps every status-1
            // product.
            val keywordLower = keyword.toLowerCase()
            var i: Number = 0
            // Keep only products with status 1 whose text fields contain the keyword
            while(i < rawList.length){
                val item = rawList[i]
                val prodObj = JSON.parse(JSON.stringify(item)) as UTSJSONObject
                val rawStatus = prodObj.get("status")
                var statusNum: Number = 0
                // A status that is missing or not a number counts as 0, so the product is dropped.
                if (UTSAndroid.`typeof`(rawStatus) == "number") statusNum = rawStatus as Number
                if (!numberEquals(statusNum, 1)) {
                    i++
                    continue
                }
                val name = safeGetString(prodObj, "name").toLowerCase()
                val desc = safeGetString(prodObj, "description").toLowerCase()
                val subtitle = safeGetString(prodObj, "subtitle").toLowerCase()
                val brandName = safeGetString(prodObj, "brand_name").toLowerCase()
                val matchName = !numberEquals(name.indexOf(keywordLower), -1)
                val matchDesc = !numberEquals(desc.indexOf(keywordLower), -1)
                val matchSub = !numberEquals(subtitle.indexOf(keywordLower), -1)
                val matchBrand = !numberEquals(brandName.indexOf(keywordLower), -1)
                if (matchName || matchDesc || matchSub || matchBrand) {
                    products.push(parseProductFromRaw(item))
                }
                i++
            }
            return PaginatedResponse(products, response.total ?: products.length, page, limit, response.hasmore ?: false)
        }
        catch (e: Throwable) {
            console.error("搜索商品异常:", e)
            return PaginatedResponse(UTSArray<Product>(), 0, page, limit, false)
        }
    }
}
