/*
 * Finds a shop in ml_shops in two steps. It first matches merchant_id against the given string. If
 * that finds no row, it tries the same string as the shop id. The first row found goes through
 * parseShopFromRaw. Null comes back when both lookups find nothing or fail, or when an exception
 * is thrown.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

/**
 * 根据商户ID获取店铺信息
 */
suspend fun SupabaseService.fetchShopByMerchantId(merchantId: String): Shop? {
    try {
        console.log("[getShopByMerchantId] 开始获取店铺信息，merchantId:", merchantId, " at utils/supabaseService.uts:1235")
        
        var query = supaInstance.from("ml_shops")
            .select("*")
            .eq("merchant_id", merchantId)
            .limit(1)
        
        val response = await(query.execute())
        
        // An error on this first query is not logged. The code simply moves on to the id lookup.
        if (response.error == null && response.data != null) {
            val data = response.data as UTSArray<Any>
            if (data.length > 0) {
                val shopData = data[0]
                val shop = parseShopFromRaw(shopData)
                console.log("[getShopByMerchantId] 通过 merchant_id 找到店铺:", shop.shop_name, " at utils/supabaseService.uts:1247")
                return shop
            }
        }
        
        // Fallback: look the shop up by its id when no merchant_id matches
        console.log("getShopByMerchantId: merchant_id not found, trying id...", merchantId, " at utils/supabaseService.uts:1252")
        // The merchantId argument is reused here as a shop id, so a caller may pass either value.
        var subQuery = supaInstance.from("ml_shops")
            .select("*")
            .eq("id", merchantId)
            .limit(1)
        
        val subResponse = await(subQuery.execute())
        
        if (subResponse.error == null && subResponse.data != null) {
            val subData = subResponse.data as UTSArray<Any>
            if (subData.length > 0) {
                console.log("Found shop by ID instead of MerchantID", " at utils/supabaseService.uts:1261")
                val shopData = subData[0]
                val shop = parseShopFromRaw(shopData)
                return shop
            }
        }

        // Only an error from the id lookup is logged. If the id lookup succeeds with no rows, the
        // function returns null silently.
        if (subResponse.error != null) {
            console.error("获取店铺信息失败:", subResponse.error, " at utils/supabaseService.uts:1268")
        }
        return null
    } catch(e: Throwable) {
        console.error("获取店铺信息异常:", e, " at utils/supabaseService.uts:1272")
        return null
    }
}
