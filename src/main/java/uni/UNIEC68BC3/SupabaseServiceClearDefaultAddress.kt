/*
 * Applies clearDefaultAddressUpdate to the user's address rows where is_default is true. It
 * returns the awaited result, or Unit after logging if the call throws.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.await
import io.dcloud.uts.console

internal suspend fun SupabaseService.clearDefaultAddressAction(userId: String): Any {
    // 辅助方法：清除默认地址标记
    try {
        return await(supaInstance.from("ml_user_addresses").update(clearDefaultAddressUpdate()).eq("user_id", userId).eq("is_default", true).execute());
    } catch (e: Throwable) {
        console.error("清除默认地址异常:", e);
    }
    return Unit
}
