package uni.UNIEC68BC3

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
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.times
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
    open fun getRefunds(statusList: UTSArray<Number> = utsArrayOf(), page: Number = 1, pageSize: Number = 10): UTSPromise<UTSArray<Any?>> {
        // Every failure resolves to an empty list rather than rejecting, so callers cannot tell an
        // error from having no refunds.
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@w utsArrayOf()
                }
                // The !inner join drops refunds that have no matching ml_orders row. Results come
                // newest first.
                var query = supaInstance.from("ml_refunds").select("\n                *,\n                order:ml_orders!inner (\n                    order_no,\n                    created_at,\n                    ml_order_items (\n                        product_id,\n                        product_name,\n                        image_url\n                    )\n                )\n            ").eq("user_id", userId).order("created_at", OrderOptions(ascending = false))
                // An empty statusList applies no status filter, so every status is returned,
                // including "deleted".
                if (statusList.length > 0) {
                    query = query.`in`("status", statusList as UTSArray<Any>)
                }
                // Range bounds are inclusive and page is 1-based. For example, page 2 with
                // pageSize 10 requests rows 10 through 19.
                query = query.range((page - 1) * pageSize, page * pageSize - 1)
                val result = query.execute()
                val res = await(result)
                if (res.error != null) {
                    console.error("获取售后列表失败:", res.error, " at utils/supabaseService.uts:4072")
                    return@w utsArrayOf()
                }
                return@w if (res.data != null) res.data as UTSArray<Any?> else utsArrayOf<Any?>()
            }
            catch (e: Throwable) {
                console.error("获取售后列表异常:", e, " at utils/supabaseService.uts:4085")
                return@w utsArrayOf<Any?>()
            }
        }
        )
    }
    /**
     * This is a soft delete: the row stays and only its status becomes "deleted". True means the
     * update reported no error, not that a row matched refundId.
     */
    open fun deleteRefund(refundId: String): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend w@{
            try {
                val response = supaInstance.from("ml_refunds").update(_uO(
                    "status" to "deleted"
                )).eq("refund_id", refundId).execute()
                val res = await(response)
                return@w res.error == null
            }
            catch (e: Throwable) {
                console.error("删除售后失败:", e)
                return@w false
            }
        }
        )
    }
    open fun getUserBalance(): UTSPromise<Number> {
        // Missing user, query errors and exceptions all resolve to 0, the same value as a real
        // zero balance.
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                console.log("[Supabase] getUserBalance userId:", userId, " at utils/supabaseService.uts:4114")
                if (userId == null) {
                    return@w 0
                }
                // 1. 优先查专用钱包表 (ml_user_wallets)
                val walletRes = await(supaInstance.from("ml_user_wallets").select("balance").eq("user_id", userId).single().execute())
                if (walletRes.error != null) {
                    console.error("[Supabase] getUserBalance error:", walletRes.error, " at utils/supabaseService.uts:4126")
                } else {
                    console.log("[Supabase] getUserBalance data:", walletRes.data, " at utils/supabaseService.uts:4128")
                }
                if (walletRes.error == null && walletRes.data != null) {
                    var data1: UTSJSONObject? = null
                    var dataRaw: Any? = walletRes.data
                    // The data may still arrive as an array, so the first element is taken. An
                    // empty array is left as is, fails the object cast, and ends in the catch with
                    // 0.
                    if (UTSArray.isArray(dataRaw)) {
                        if ((dataRaw as UTSArray<Any?>).length > 0) {
                            dataRaw = (dataRaw as UTSArray<Any?>)[0]
                        }
                    }
                    if (dataRaw is UTSJSONObject) {
                        data1 = dataRaw
                    }
                    else {
                        // The JSON round trip turns any other map-like value into a UTSJSONObject
                        // so getNumber and getString can be used.
                        data1 = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(dataRaw)), " at utils/supabaseService.uts:3842") as UTSJSONObject
                    }
                    var kVal: Number = data1!!.getNumber("balance") ?: 0
                    // 余额不是数字时，按字符串解析
                    if (numberEquals(kVal, 0) && data1.getString("balance") != null) {
                        kVal = parseFloat(data1.getString("balance")!!)
                    }
                    return@w kVal
                }
                // 2. 钱包表无数据时，回退到用户资料中的 balance 字段
                console.log("[Supabase] Wallet table empty, checking profile...", " at utils/supabaseService.uts:4160")
                // This is reached when the wallet query errored or returned no data. The profile's
                // balance is read as a number only.
                val profile = await(this.getUserProfile())
                if (profile != null) {
                    if (profile is UTSJSONObject) {
                        return@w profile.getNumber("balance") ?: 0
                    } else {
                        val obj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(profile)), " at utils/supabaseService.uts:3858") as UTSJSONObject
                        return@w obj.getNumber("balance") ?: 0
                    }
                }
                return@w 0
            }
            catch (e: Throwable) {
                console.error("[Supabase] getUserBalance exception:", e, " at utils/supabaseService.uts:4174")
                return@w 0
            }
        }
        )
    }
    open fun getUserPoints(): UTSPromise<Number> {
        return wrapUTSPromise(suspend w@{
            try {
                val userId = this.getCurrentUserId()
                console.log("[Supabase] getUserPoints userId:", userId, " at utils/supabaseService.uts:4183")
                if (userId == null) {
                    return@w 0
                }
                val res = await(supaInstance.from("ml_user_points").select("points").eq("user_id", userId).single().execute())
                if (res.error != null) {
                    console.error("[Supabase] getUserPoints error:", res.error, " at utils/supabaseService.uts:4195")
                } else {
                    console.log("[Supabase] getUserPoints data:", res.data, " at utils/supabaseService.uts:4197")
                }
                if (res.error == null && res.data != null) {
                    var data: UTSJSONObject? = null
                    var dataRaw: Any? = res.data
                    if (UTSArray.isArray(dataRaw)) {
                        if ((dataRaw as UTSArray<Any?>).length > 0) {
                            dataRaw = (dataRaw as UTSArray<Any?>)[0]
                        }
                    }
                    if (dataRaw is UTSJSONObject) {
                        data = dataRaw
                    }
                    else {
                        data = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(dataRaw)), " at utils/supabaseService.uts:3903") as UTSJSONObject
                    }
                    // Unlike balance, a points value stored as a string is not parsed and yields
                    // 0.
                    return@w data!!.getNumber("points") ?: 0
                }
                // 积分表无数据时，回退到用户资料中的 points 字段
                val profile = await(this.getUserProfile())
                if (profile != null) {
                    if (profile is UTSJSONObject) {
                        return@w profile.getNumber("points") ?: 0
                    } else {
                        val obj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(profile)), " at utils/supabaseService.uts:3917") as UTSJSONObject
                        return@w obj.getNumber("points") ?: 0
                    }
                }
                return@w 0
            }
            catch (e: Throwable) {
                console.error("[Supabase] getUserPoints exception:", e, " at utils/supabaseService.uts:4235")
                return@w 0
            }
        }
        )
    }
}
