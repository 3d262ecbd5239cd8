package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.wrapUTSPromise

/**
 * SupabaseService 类
 * 封装与 Supabase 后端的交互。
 */
open class SupabaseService : IUTSSourceMap {

    /**
     * 检查是否已收藏
     */
    fun checkFavorite(productId: String): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                console.log("[CheckFav] Checking for User: " + userId + ", Product: " + productId, " at utils/supabaseService.uts:4489")
                // Without a signed-in user the answer is always false, and no request is made.
                if (userId == null) return@closure false

                val favRes = getSupaInstance().from("ml_user_favorites")
                    .select("*")
                    .eq("user_id", userId)
                    .eq("target_id", productId)
                    .eq("target_type", "1")
                    .limit(1)
                    .execute()
                    .await()

                if (favRes.error != null) {
                    console.error("[CheckFav] Error: " + JSON.stringify(favRes.error), " at utils/supabaseService.uts:4505")
                    return@closure false
                }

                var returnedPid = ""
                if (UTSArray.isArray(favRes.data)) {
                    val dataArr = favRes.data as UTSArray<Any>
                    if (dataArr.length > 0) {
                        val row = dataArr[0]
                        if (row is UTSJSONObject) {
                            returnedPid = row.getString("target_id") ?: ""
                        } else {
                            // Rows that are not a UTSJSONObject go through a JSON round trip so
                            // that target_id can be read the same way.
                            returnedPid = (UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(row)), " at utils/supabaseService.uts:4186") as UTSJSONObject).getString("target_id") ?: ""
                        }
                        
                        // An empty target_id still counts as a favorite. Only a non-empty id that
                        // differs from the one asked for is rejected.
                        if (returnedPid != "" && returnedPid != productId) {
                            console.error("[CheckFav] ID Mismatch! Query " + productId + ", Got " + returnedPid, " at utils/supabaseService.uts:4524")
                            return@closure false
                        }
                        return@closure true
                    }
                } else if (favRes.data is UTSJSONObject) {
                    val row = favRes.data as UTSJSONObject
                    returnedPid = row.getString("target_id") ?: ""
                    if (returnedPid != "" && returnedPid != productId) {
                        return@closure false
                    }
                    return@closure true
                }

                return@closure false
            } catch (e: Throwable) {
                console.error("[CheckFav] Exception: " + e, " at utils/supabaseService.uts:4541")
                return@closure false
            }
        })
    }

    /**
     * 切换收藏状态
     */
    fun toggleFavorite(productId: String): UTSPromise<Boolean> {
        // The result is the favorite state after the call, not success. A failed delete returns
        // true because the item is still favorited, and a failed insert returns false.
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) return@closure false
                console.log("[ToggleFav] Toggling for " + productId, " at utils/supabaseService.uts:4551")
                
                // checkFavorite also returns false on a query error or an exception, so a failed
                // check leads to an insert attempt.
                val isFav = checkFavorite(productId).await()
                console.log("[ToggleFav] Current status: " + isFav, " at utils/supabaseService.uts:4555")

                if (isFav) {
                    val removeRes = getSupaInstance()
                        .from("ml_user_favorites")
                        .eq("user_id", userId)
                        .eq("target_id", productId)
                        .eq("target_type", "1")
                        .delete()
                        .execute()
                        .await()
                    if (removeRes.error != null) {
                        console.error("取消收藏失败:", removeRes.error, " at utils/supabaseService.uts:4567")
                        return@closure true
                    }
                    return@closure false
                } else {
                    val insertRes = getSupaInstance()
                        .from("ml_user_favorites")
                        .insert(object : UTSJSONObject() {
                            var user_id: String = userId
                            var target_id: String = productId
                            var target_type: String = "1"
                        })
                        .execute()
                        .await()
                    if (insertRes.error != null) {
                        console.error("添加收藏失败:", insertRes.error, " at utils/supabaseService.uts:4583")
                        return@closure false
                    }
                    return@closure true
                }
            } catch (e: Throwable) {
                console.error("切换收藏状态异常:", e, " at utils/supabaseService.uts:4589")
                // After an exception the outcome of the write is unknown, so the state is read
                // again and returned instead of guessed.
                return@closure checkFavorite(productId).await()
            }
        })
    }

    /**
     * 添加新的银行卡
     * @param card 卡片信息对象 (用户 ID 将自动注入)
     */
    fun addBankCard(card: UTSJSONObject): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) return@closure false
                // This overwrites any user_id already in the caller's object and changes that
                // object.
                card.set("user_id", userId)
                
                val res = getSupaInstance()
                    .from("ml_user_bank_cards")
                    .insert(card)
                    .execute()
                    .await()
                
                if (res.error != null) {
                    console.error("添加银行卡失败:", res.error, " at utils/supabaseService.uts:4451")
                    return@closure false
                }
                return@closure true
            } catch (e: Throwable) {
                console.error("添加银行卡异常:", e, " at utils/supabaseService.uts:4456")
                return@closure false
            }
        })
    }

    /**
     * 删除银行卡
     * @param cardId 银行卡 ID
     */
    fun deleteBankCard(cardId: String): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend closure@{
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) return@closure false

                val res = getSupaInstance()
                    .from("ml_user_bank_cards")
                    .eq("id", cardId)
                    .eq("user_id", userId)
                    .delete()
                    .execute()
                    .await()

                if (res.error != null) {
                    console.error("删除银行卡失败:", res.error, " at utils/supabaseService.uts:4475")
                    return@closure false
                }
                return@closure true
            } catch (e: Throwable) {
                console.error("删除银行卡异常:", e, " at utils/supabaseService.uts:4480")
                return@closure false
            }
        })
    }

}
