package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {

	// Looks up the profile row of the current user; resolves to null when there is none or a call fails.
	open fun getUserProfile() : UTSPromise<Any?> {
		return wrapUTSPromise(suspend wrap@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@wrap null
				}
				// At most one row is requested, so data[0] is the only row that can come back.
				val p = getSupaInstance().from("ml_user_profiles").select("*")
					.eq("user_id", userId)
					.limit(1)
					.execute()
				val resp = await(p) as AkReqResponse
				val errResp = resp.error
				if (errResp != null) {
					return@wrap null
				}
				val rawData = resp.data
				if (rawData == null) {
					return@wrap null
				}
				// A payload that is not an array makes this cast throw, which the catch turns into
				// null.
				val data = rawData as UTSArray<Any?>
				if (numberEquals(data.length, 0)) {
					return@wrap null
				}
				data[0]
			}
			catch (e: Throwable) {
				null
			}
		})
	}
}
