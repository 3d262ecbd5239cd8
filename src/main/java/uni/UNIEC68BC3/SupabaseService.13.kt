package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
    // === 钱包相关 ===
    open fun getTransactions(page: Number = 1, limit: Number = 20): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                val from = (page - 1) * limit
                val to = from + limit - 1
                val res = await<AkReqResponse>(supaInstance.from("ml_wallet_transactions")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .range(from, to)
                    .execute())
                if (res.error != null) {
                    console.error("获取交易记录失败:", res.error, " at utils/supabaseService.uts:4261")
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                console.error("获取交易记录异常:", e, " at utils/supabaseService.uts:4274")
                UTSArray<Any>()
            }
        }
    }

    // === 积分系统 ===
    open fun getPointRecords(): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                val res = await<AkReqResponse>(supaInstance.from("ml_point_records")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute())
                if (res.error != null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                UTSArray<Any>()
            }
        }
    }

    // === 红包系统 ===
    open fun getUserRedPackets(): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                val res = await<AkReqResponse>(supaInstance.from("ml_user_red_packets")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute())
                if (res.error != null) {
                    console.error("获取红包失败:", res.error, " at utils/supabaseService.uts:4329")
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                console.error("获取红包异常:", e, " at utils/supabaseService.uts:4340")
                UTSArray<Any>()
            }
        }
    }

    // === 银行卡系统 ===
    open fun getUserBankCards(): UTSPromise<UTSArray<Any>> {
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise UTSArray<Any>()
                }
                val res = await<AkReqResponse>(supaInstance.from("ml_user_bank_cards")
                    .select("*")
                    .eq("user_id", userId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute())
                if (res.error != null) {
                    console.error("获取银行卡失败:", res.error, " at utils/supabaseService.uts:4363")
                    return@wrapUTSPromise UTSArray<Any>()
                }
                (res.data ?: UTSArray<Any>()) as UTSArray<Any>
            } catch (e: Throwable) {
                console.error("获取银行卡异常:", e, " at utils/supabaseService.uts:4374")
                UTSArray<Any>()
            }
        }
    }

    // === 充值/提现适配 ===
    open fun rechargeBalance(amount: Number): UTSPromise<Boolean> {
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise false
                }
                val res = await<AkReqResponse>(supaInstance.rpc("recharge_wallet", object : UTSJSONObject() {
                    var p_user_id = userId
                    var p_amount = amount
                }))
                if (res.error != null) {
                    console.error("充值失败RPC:", res.error, " at utils/supabaseService.uts:4392")
                    return@wrapUTSPromise false
                }
                val data = res.data
                if (data is UTSJSONObject) {
                    return@wrapUTSPromise data.getBoolean("success") ?: false
                }
                false
            } catch (e: Throwable) {
                console.error("充值异常:", e, " at utils/supabaseService.uts:4404")
                false
            }
        }
    }

    open fun withdrawBalance(amount: Number): UTSPromise<Boolean> {
        return wrapUTSPromise {
            try {
                val userId = getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise false
                }
                val res = await<AkReqResponse>(supaInstance.rpc("withdraw_wallet", object : UTSJSONObject() {
                    var p_user_id = userId
                    var p_amount = amount
                }))
                if (res.error != null) {
                    console.error("提现失败RPC:", res.error, " at utils/supabaseService.uts:4421")
                    return@wrapUTSPromise false
                }
                val data = res.data
                if (data is UTSJSONObject) {
                    return@wrapUTSPromise data.getBoolean("success") ?: false
                }
                false
            } catch (e: Throwable) {
                console.error("提现异常:", e, " at utils/supabaseService.uts:4431")
                false
            }
        }
    }
}
