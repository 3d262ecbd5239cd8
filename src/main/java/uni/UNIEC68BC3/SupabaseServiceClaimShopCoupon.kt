/*
 * Claims a coupon template for a user. It reads the template row, works out an expiry time, and
 * inserts a row into ml_user_coupons. The expiry is valid_days counted from now when that is
 * positive, otherwise the template's end_time, otherwise 30 days. If the insert error mentions
 * merchant_id, one more insert is tried without that field. Every failure is logged and returned
 * as false rather than thrown.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times

internal suspend fun claimShopCouponInternal(templateId: String, userId: String): Boolean {
    try {
        console.log("Claiming coupon templateId:", templateId, "userId:", userId)
        
        // 1. Get template info
        val tmplRes = await(supaInstance.from("ml_coupon_templates")
            .select("*")
            .eq("id", templateId)
            .limit(1)
            .execute());

        // Query errors, null data and an empty list each get their own log line, but callers only
        // ever see false.
        if (tmplRes.error != null) {
            console.error("Claim Coupon: Template query error", tmplRes.error)
            return false
        }
        
        if (tmplRes.data == null) {
             console.error("Claim Coupon: Template data response is null")
             return false
        }

        // The cast assumes the select returned an array; any other shape throws, is caught below,
        // and yields false.
        val dataList = tmplRes.data as UTSArray<Any>

        if (numberEquals(dataList.length, 0)) {
            console.error("Claim Coupon: Template not found (empty list)")
            return false
        }
        
        // Ensure we handle the data structure safely
        val template = dataList[0]

        var validDays: Number = 0
        var endTimeStr: String? = null
        var merchantId: String? = null
        // A row may arrive as a UTSJSONObject or as another map type. Both paths read the same
        // three fields, and a missing valid_days counts as 0.
        if (template is UTSJSONObject) {
            validDays = template.getNumber("valid_days") ?: 0
            endTimeStr = template.getString("end_time")
            merchantId = template.getString("merchant_id")
        } else {
            // Convert other shapes to UTSJSONObject via a JSON round-trip
            val tJson = JSON.parse(JSON.stringify(template)) as UTSJSONObject
            validDays = tJson.getNumber("valid_days") ?: 0
            endTimeStr = tJson.getString("end_time")
            merchantId = tJson.getString("merchant_id")
        }
        
        // Default to 30 days from now
        val defaultExpire: Number = Date.now() + 2592000000L
        var expireAt = Date(defaultExpire).toISOString()

        // valid_days wins over end_time. For example, valid_days 7 gives now + 7 * 86400000 = now
        // + 604800000 ms. end_time is used as given, with no format check.
        if (validDays > 0) {
            val finalExpire: Number = Date.now() + validDays * 86400000
            expireAt = Date(finalExpire).toISOString()
        } else if (endTimeStr != null && endTimeStr != "") {
            expireAt = endTimeStr
        }

        // An empty merchant_id is sent as null instead of an empty string; a null one stays null.
        val finalMerchantId: String? = if (merchantId?.length == 0) null else merchantId

        // 3. Insert
        // RETRY LOGIC: Try with merchant_id first; if the error mentions merchant_id, retry without it
        
        // Prepare data object
        val insertData = claimCouponInsertData(userId, templateId, finalMerchantId, expireAt)

        console.log("Claim Coupon Insert Payload:", JSON.stringify(insertData))

        // Success is judged only by error being null; any rows the insert returns are never read.
        val response = await(supaInstance.from("ml_user_coupons")
            .insert(insertData) 
            .execute())

            // Check for error in response
            if (response.error != null) {
                console.error("Claim Coupon: Insert failed:", JSON.stringify(response.error))
            
            // Retry logic WITHOUT merchant_id
            if (JSON.stringify(response.error).includes("merchant_id")) {
                console.log("Retrying without merchant_id...")
                // The match is a substring search on the serialized error, so any error text
                // naming merchant_id triggers this fallback, even when no merchant id was sent.
                val fallbackData = claimCouponFallbackData(userId, templateId, expireAt)
                
                val fallbackRes = await(supaInstance.from("ml_user_coupons").insert(fallbackData).execute());
                if (fallbackRes.error != null) {
                     return false
                }
                return true
            }

            // Errors that don't mention merchant_id are not retried.
            return false
        }

        return true
    } catch (e: Throwable) {
        console.error("Claim coupon error:", e)
        return false
    }
}
