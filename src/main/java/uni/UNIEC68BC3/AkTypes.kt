package uni.UNIEC68BC3

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.toString

/** Options of one AkReq.request call; timeout and retry delay are in milliseconds. */
open class AkReqOptions(
    open var url: String,
    open var method: String? = null,
    open var data: Any? = null,
    open var headers: UTSJSONObject? = null,
    open var contentType: String? = null,
    open var timeout: Number? = null,
    open var retryCount: Number? = null,
    open var retryDelayMs: Number? = null,
)

open class AkReqUploadOptions(
    open var url: String,
    open var filePath: String,
    open var name: String,
    open var headers: UTSJSONObject? = null,
    open var apikey: String? = null,
    open var formData: UTSJSONObject? = null,
    open var timeout: Number? = null,
    open var retryCount: Number? = null,
    open var retryDelayMs: Number? = null,
    open var onProgress: ((progress: Number, totalBytesSent: Number, totalBytesExpectedToSend: Number) -> Unit)? = null,
)

/** The result of a request; T only marks what data holds, and get/set("data") act on data. */
open class AkReqResponse<out T>(
    open var status: Number,
    open var data: Any? = null,
    open var headers: UTSJSONObject? = null,
    open var error: UniError? = null,
    open var total: Number? = null,
    open var page: Number? = null,
    open var limit: Number? = null,
    open var hasmore: Boolean? = null,
    open var origin: Any? = null,
) : UTSObject()

open class AkSupaSignInResult(
    open var access_token: String,
    open var refresh_token: String?,
    open var expires_at: Number,
    open var user: UTSJSONObject? = null,
    open var token_type: String,
    open var expires_in: Number,
    open var session: UTSJSONObject? = null,
)

open class AkSupaSessionInfo(open var session: AkSupaSignInResult? = null, open var user: UTSJSONObject? = null)

/** Select options; keys of a UTSJSONObject are copied onto these properties by Object.assign. */
open class AkSupaSelectOptions(
    open var columns: String? = null,
    open var limit: Number? = null,
    open var order: String? = null,
    open var rangeFrom: Number? = null,
    open var rangeTo: Number? = null,
    open var count: String? = null,
    open var getcount: String? = null,
    open var head: Boolean? = null,
    open var single: Boolean? = null,
) : UTSObject()

open class AkSupaCondition(open var field: String, open var op: String, open var value: Any?, open var logic: String)

open class OrderOptions(open var ascending: Boolean? = null)

open class AkSupaStorageApi(open var supa: AkSupa)

open class AkSupaRealtimeChannel(open var supa: AkSupa, open var topic: String) {
    open fun unsubscribe() {}
}

/**
 * A where() filter as a query fragment: key=eq.value, an array gives key=in.(a,b), a nested
 * object {op: value} gives key=op.value; null when there is nothing to filter on.
 */
fun buildSupabaseFilterQuery(filter: UTSJSONObject?): String? {
    if (filter == null) return null
    val parts = filter.entries.flatMap { (k, v) ->
        when (v) {
            is UTSArray<*> -> listOf("$k=in.(" + v.joinToString(",") { encodeURIComponent(it.toString(10))!! } + ")")
            is UTSJSONObject -> v.entries.map { (op, x) -> "$k=$op." + encodeURIComponent(x.toString(10)) }
            else -> listOf("$k=eq." + encodeURIComponent(v.toString(10)))
        }
    }
    return if (parts.isEmpty()) null else parts.joinToString("&")
}

fun toUniError(message: String, detail: String): UniError = UniError("ak-supa", -1, "$message ($detail)")
