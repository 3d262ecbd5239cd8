/*
 * Holds a process-wide token store and the HTTP and upload helpers that use it. setToken,
 * clearToken and the getters keep the access token, refresh token and expiry both in companion
 * fields and in sync storage. request and upload first call refreshTokenIfNeeded, which in turn
 * calls request with skipRefresh set to true. They then merge Authorization, apikey, Content-Type
 * and Accept headers and retry with doubling delays. Every successful response body that carries
 * access_token, refresh_token and expires_at is written back through setToken, so later calls pick
 * up the new token.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uniapp.extapi.request as uni_request
import io.dcloud.uniapp.extapi.setStorageSync
import io.dcloud.uniapp.extapi.showToast
import io.dcloud.uniapp.extapi.uploadFile
import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.wrapUTSPromise
import uts.sdk.modules.DCloudUniNetwork.OnProgressUpdateResult
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadFileFail
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadTask
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

open class AkReq : IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("AkReq", "uni_modules/ak-req/ak-req.uts", 11, 14)
    }

    /**
     * All state and helpers are static, so every caller in the process shares one token set; the
     * companion fields act as an in-memory cache in front of storage.
     */
    companion object {
        /**
         * Writes memory and storage together so the cache and storage stay in step; expiresAt is
         * compared with Date.now() in seconds by isTokenExpiring.
         */
        fun setToken(token: String, refreshToken: String, expiresAt: Number) {
            _accessToken = token
            _refreshToken = refreshToken
            _expiresAt = expiresAt
            setStorageSync(ACCESS_TOKEN_KEY, token)
            setStorageSync(REFRESH_TOKEN_KEY, refreshToken)
            setStorageSync(EXPIRES_AT_KEY, expiresAt)
        }

        /**
         * Reads storage only while the cached value is null, so once a token is cached, changes
         * made to storage by other code are not seen until clearToken resets the cache.
         */
        fun getToken(): String? {
            if (_accessToken != null) {
                return _accessToken
            }
            val t = (getStorageSync(ACCESS_TOKEN_KEY) as String?)
            _accessToken = t
            return t
        }

        fun getRefreshToken(): String? {
            if (_refreshToken != null) {
                return _refreshToken
            }
            val t = (getStorageSync(REFRESH_TOKEN_KEY) as String?)
            _refreshToken = t
            return t
        }

        /**
         * Same lazy cache as getToken, but copied into a local first so the null check and the
         * return use the same value.
         */
        fun getExpiresAt(): Number? {
            val cached = _expiresAt
            if (cached != null) {
                return cached
            }
            val t = (getStorageSync(EXPIRES_AT_KEY) as Number?)
            _expiresAt = t
            return t
        }

        /**
         * Empties both the cache and storage, so the next getter call reads storage, finds nothing
         * and returns null.
         */
        fun clearToken() {
            _accessToken = null
            _refreshToken = null
            _expiresAt = null
            removeStorageSync(ACCESS_TOKEN_KEY)
            removeStorageSync(REFRESH_TOKEN_KEY)
            removeStorageSync(EXPIRES_AT_KEY)
        }

        // Treats a missing expiry, or one less than five minutes away, as expiring
        fun isTokenExpiring(): Boolean {
            val expiresAt = AkReq.getExpiresAt()
            if (expiresAt == null || numberEquals(expiresAt, 0)) {
                return true
            }
            // Seconds since epoch, floored. Example: expiresAt 1000300 and now 1000100 give 200,
            // which is below 300, so the token counts as expiring.
            val now = Math.floor(Date.now() / 1000)
            return expiresAt - now < 300
        }

        /**
         * Resolves true only when a new token set was stored; false covers both "nothing to do"
         * and "refresh failed". Only the failure paths clear the stored tokens.
         */
        fun refreshTokenIfNeeded(apikey: String?): UTSPromise<Boolean> {
            return wrapUTSPromise(suspend w@{
                val t = AkReq.getToken()
                // With no access token there is no session to refresh, so nothing is cleared.
                if (t == null || t === "") {
                    return@w false
                }
                if (AkReq.isTokenExpiring() == false) {
                    return@w false
                }
                // An expiring token with no refresh token cannot be renewed, so the whole session
                // is dropped.
                val rt = AkReq.getRefreshToken()
                if (rt == null || rt === "") {
                    AkReq.clearToken()
                    return@w false
                }
                // The refresh call must carry the apikey when one is known, because it is added
                // here only when non-empty.
                var headers: UTSJSONObject = object : UTSJSONObject(), IUTSSourceMap {
                    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
                        return UTSSourceMapPosition("headers", "uni_modules/ak-req/ak-req.uts", 74, 13)
                    }
                    var `Content-Type` = "application/json"
                }
                if (apikey != null && apikey !== "") {
                    headers = io.dcloud.uts.Object.assign(UTSJSONObject(), headers, _uO("apikey" to apikey)) as UTSJSONObject
                }
                // skipRefresh true stops request from calling back into this method, which would
                // otherwise recurse. The current, expiring token is still attached as Bearer.
                val res = try {
                    AkReq.request(
                        AkReqOptions(url = SUPA_URL + "/auth/v1/token?grant_type=refresh_token", method = "POST", data = object : UTSJSONObject() {
                            var refresh_token = rt
                        }, headers = headers, contentType = "application/json"),
                        true
                    ).await()
                } catch (e: Throwable) {
                    // request resolves on transport failure rather than throwing, so this branch
                    // catches only errors thrown inside request itself.
                    AkReq.clearToken()
                    return@w false
                }
                // request's success handler has already stored the tokens when the body held all
                // three fields; storing them again here returns the same result. A non-2xx reply
                // without these fields falls to the else branch and clears the session.
                try {
                    val data = res.data as UTSJSONObject?
                    var access_token: String? = null
                    var new_rt: String? = null
                    var expires_at: Number? = null
                    if (data != null) {
                        access_token = data.getString("access_token")
                        new_rt = data.getString("refresh_token")
                        expires_at = data.getNumber("expires_at")
                    }
                    if (access_token != null && new_rt != null && expires_at != null) {
                        AkReq.setToken(access_token, new_rt, expires_at)
                        return@w true
                    } else {
                        AkReq.clearToken()
                        return@w false
                    }
                } catch (e: Throwable) {}
                // Reached only if reading the body threw; treated like a failed refresh.
                AkReq.clearToken()
                return@w false
            })
        }

        /**
         * Always resolves, never rejects: transport failures become a response carrying an error.
         * skipRefresh true turns off both the pre-request refresh and the 401 cleanup.
         */
        fun request(options: AkReqOptions, skipRefresh: Boolean?): UTSPromise<AkReqResponse<Any>> {
            return wrapUTSPromise(suspend w@{
                // The apikey for the refresh call is taken only from the caller's headers; options
                // has no separate apikey here.
                if (skipRefresh != true) {
                    var apikey: String? = null
                    val headersObj = options.headers
                    if (headersObj != null) {
                        apikey = headersObj.getString("apikey")
                    }
                    AkReq.refreshTokenIfNeeded(apikey).await()
                }
                var headers = options.headers ?: (UTSJSONObject())
                val t = AkReq.getToken()
                // Object.assign copies later sources over earlier ones, so this Authorization
                // replaces any Authorization the caller passed.
                if (t != null && t != "") {
                    headers = io.dcloud.uts.Object.assign(UTSJSONObject(), headers, object : UTSJSONObject() {
                        var Authorization = "Bearer " + t
                    }) as UTSJSONObject
                }
                // A Content-Type already in the headers wins over options.contentType; an empty
                // result adds no header.
                var contentType = options.contentType ?: ""
                val ct = headers.getString("Content-Type")
                if (ct != null) {
                    contentType = ct
                }
                if (contentType != "") {
                    headers = io.dcloud.uts.Object.assign(UTSJSONObject(), headers, object : UTSJSONObject() {
                        var `Content-Type` = contentType
                    }) as UTSJSONObject
                }
                // Accept is the first source, so a caller-supplied Accept overrides this default.
                headers = io.dcloud.uts.Object.assign(object : UTSJSONObject() {
                    var Accept = "application/json"
                }, headers) as UTSJSONObject
                // Defaults: 10000 ms timeout, no retries, 300 ms base delay; negative counts and
                // delays clamp to 0.
                var timeout = options.timeout ?: 10000
                var retry = Math.max(0, options.retryCount ?: 0)
                var retryDelay = Math.max(0, options.retryDelayMs ?: 300)
                var attempt: Number = 0
                var lastRes: AkReqResponse<Any>? = null
                // Each call issues a fresh request with the same merged headers and always
                // resolves, so the retry loop needs no try/catch.
                val doOnce = fun(): UTSPromise<AkReqResponse<Any>> {
                    return UTSPromise(fun(resolve: (AkReqResponse<Any>) -> Unit, _reject: (Any?) -> Unit) {
                        uni_request<Any>(RequestOptions(url = options.url, data = options.data, header = headers, method = options.method ?: "GET", timeout = timeout, success = fun(res: RequestSuccess<Any>) {
                            // HEAD replies are reported with an empty array as data, whatever the
                            // body holds.
                            if (options.method == "HEAD") {
                                resolve(AkReq.createResponse(res.statusCode, _uA<Any>(), (res.header as UTSJSONObject)))
                            } else {
                                var normalized: Any? = null
                                if (UTSAndroid.`typeof`(res.data) == "string") {
                                    val s = (res.data as String)
                                    // A blank or empty string becomes null and then an empty
                                    // object. A string that parses to an array fails the cast and
                                    // ends up as raw text, like non-JSON text does.
                                    normalized = if (s.length > 0 && UTSRegExp("[^\\s]", "").test(s)) {
                                        try {
                                            UTSAndroid.consoleDebugError(JSON.parse(s), " at uni_modules/ak-req/ak-req.uts:162") as UTSJSONObject
                                        } catch (_e: Throwable) {
                                            // Body is not a JSON object: keep the raw text
                                            UTSJSONObject(object : UTSJSONObject() {
                                                var raw = s
                                            })
                                        }
                                    } else {
                                        null
                                    }
                                } else if (UTSArray.isArray(res.data)) {
                                    // Array bodies are passed through as is and are never checked
                                    // for token fields.
                                    normalized = (res.data as UTSArray<UTSJSONObject>)
                                } else {
                                    // An object body that holds all three token fields is stored
                                    // before the caller sees it, so a login response updates the
                                    // session without extra code.
                                    normalized = ((res.data as UTSJSONObject?)?.also { data ->
                                        val at = data.getString("access_token")
                                        val rt = data.getString("refresh_token")
                                        val ea = data.getNumber("expires_at")
                                        if (at != null && rt != null && ea != null) {
                                            AkReq.setToken(at, rt, ea)
                                        }
                                    })
                                }
                                resolve(AkReq.createResponse(res.statusCode, normalized ?: UTSJSONObject(), (res.header as UTSJSONObject)))
                            }
                        }, fail = fun(err: RequestFail) {
                            // errCode stands in as the status, and err.data or an empty object
                            // stands in as the body, so callers read failures the same way as
                            // replies.
                            resolve(AkReq.createResponse(err.errCode, err.data ?: UTSJSONObject(), UTSJSONObject(), UniError("uni-request", err.errCode, err.errMsg ?: "request fail")))
                        }, complete = null))
                    })
                }
                // Runs retry + 1 attempts at most; attempt counts from 0. With retry 0 there is a
                // single attempt and no delay.
                while (attempt <= retry) {
                    val res = doOnce().await()
                    lastRes = res
                    val st = res.status ?: 0
                    // Any 2xx or 3xx status ends the loop at once; a missing status counts as 0
                    // and is retried.
                    val ok = st >= 200 && st < 400
                    if (ok == true) {
                        return@w res
                    }
                    if (numberEquals(attempt, retry)) {
                        break
                    }
                    // Exponential backoff before the next attempt
                    val delay = retryDelay * Math.pow(2, attempt)
                    // Waits retryDelay * 2^attempt ms: with 300 ms that is 300, 600, 1200 between
                    // attempts 0-1, 1-2 and 2-3.
                    UTSPromise<Unit>(fun(resolve: (Unit) -> Unit, _reject: (Any?) -> Unit) {
                        setTimeout(fun() {
                            resolve(Unit)
                        }, delay)
                    }).await()
                    attempt++
                }
                // Not null here, because the loop runs at least once and sets lastRes before it
                // can break.
                var finalRes = lastRes!!
                // A final 401 drops the stored tokens and shows a toast. An error thrown by the
                // toast is swallowed, so the response is still returned.
                if (numberEquals(finalRes.status, 401) && skipRefresh != true) {
                    try {
                        AkReq.clearToken()
                        showToast(ShowToastOptions(title = "未授权或登录已过期，请重新登录", icon = "none"))
                    } catch (e: Throwable) {}
                }
                return@w finalRes
            })
        }

        /**
         * Follows the same refresh, header merge and retry steps as request, but always refreshes
         * first and has no skipRefresh flag.
         */
        fun upload(options: AkReqUploadOptions): UTSPromise<AkReqResponse<Any>> {
            return wrapUTSPromise(suspend w@{
                var ak: String? = null
                val oh = options.headers
                if (oh != null) {
                    ak = oh.getString("apikey")
                }
                // An apikey in the headers wins over options.apikey; whichever is used is also
                // sent as the apikey header below.
                if (ak == null && options.apikey != null) {
                    ak = options.apikey
                }
                AkReq.refreshTokenIfNeeded(ak).await()
                var headers = options.headers ?: (UTSJSONObject())
                val t = AkReq.getToken()
                if (t != null && t !== "") {
                    headers = io.dcloud.uts.Object.assign(UTSJSONObject(), headers, object : UTSJSONObject() {
                        var Authorization = "Bearer " + t
                    }) as UTSJSONObject
                }
                if (ak != null && ak !== "") {
                    headers = io.dcloud.uts.Object.assign(UTSJSONObject(), headers, _uO("apikey" to ak)) as UTSJSONObject
                }
                headers = io.dcloud.uts.Object.assign(object : UTSJSONObject() {
                    var Accept = "application/json"
                }, headers) as UTSJSONObject
                var timeout = options.timeout ?: 10000
                var retry = Math.max(0, options.retryCount ?: 0)
                var retryDelay = Math.max(0, options.retryDelayMs ?: 300)
                var attempt: Number = 0
                var lastRes: AkReqResponse<Any>? = null
                val doOnce = fun(): UTSPromise<AkReqResponse<Any>> {
                    return UTSPromise(fun(resolve: (AkReqResponse<Any>) -> Unit, _reject: (Any?) -> Unit) {
                        // A new upload task is started on every attempt, so progress callbacks
                        // restart from zero on each retry.
                        var task = uploadFile(UploadFileOptions(url = options.url, filePath = options.filePath, name = options.name, header = headers, formData = (options.formData ?: UTSJSONObject()), timeout = timeout, success = fun(res: UploadFileSuccess) {
                            var data_json: UTSJSONObject? = null
                            try {
                                // A body that is not a JSON object leaves data_json null, and the
                                // caller then gets an empty object.
                                data_json = UTSAndroid.consoleDebugError(JSON.parse(res.data), " at uni_modules/ak-req/ak-req.uts:275") as UTSJSONObject
                            } catch (e: Throwable) {}
                            if (data_json != null) {
                                val at = data_json.getString("access_token")
                                val rt = data_json.getString("refresh_token")
                                val ea = data_json.getNumber("expires_at")
                                if (at != null && rt != null && ea != null) {
                                    AkReq.setToken(at, rt, ea)
                                }
                            }
                            // The headers passed on are the merged ones built above, not headers
                            // taken from the reply.
                            resolve(AkReq.createResponse(res.statusCode, data_json ?: UTSJSONObject(), headers))
                        }, fail = fun(err: UploadFileFail) {
                            resolve(AkReq.createResponse(err.errCode, err.data ?: UTSJSONObject(), UTSJSONObject(), UniError("uni-upload", err.errCode, err.errMsg ?: "upload fail")))
                        }, complete = null))
                        // The progress listener is attached only when a callback was given and
                        // uploadFile returned a task. It forwards the percentage, bytes sent and
                        // bytes expected.
                        if (options.onProgress != null && task != null) {
                            var progressCallback = fun(res: OnProgressUpdateResult) {
                                val percent = res.progress as Number
                                val sent = res.totalBytesSent
                                val expected = res.totalBytesExpectedToSend
                                options.onProgress?.invoke(percent, sent, expected)
                            }
                            (task as UploadTask).onProgressUpdate(progressCallback)
                        }
                    })
                }
                // The retry rules and delays match request: a 2xx or 3xx status ends the loop,
                // otherwise it waits retryDelay * 2^attempt ms.
                while (attempt <= retry) {
                    val res = doOnce().await()
                    lastRes = res
                    val st = res.status ?: 0
                    val ok = st >= 200 && st < 400
                    if (ok == true) {
                        return@w res
                    }
                    if (numberEquals(attempt, retry)) {
                        break
                    }
                    // Exponential backoff before the next attempt
                    val delay = retryDelay * Math.pow(2, attempt)
                    UTSPromise<Unit>(fun(resolve: (Unit) -> Unit, _reject: (Any?) -> Unit) {
                        setTimeout(fun() {
                            resolve(Unit)
                        }, delay)
                    }).await()
                    attempt++
                }
                // Returns the last response as is; unlike request, a 401 here does not clear the
                // tokens.
                return@w lastRes!!
            })
        }

        /**
         * Passes its arguments straight to AkReqResponse; T is chosen by the caller and data is
         * not checked against it.
         */
        fun <T> createResponse(status: Number, data: Any, headers: UTSJSONObject, error: UniError? = null, total: Number? = null, page: Number? = null, limit: Number? = null, hasmore: Boolean? = null, origin: Any? = null): AkReqResponse<T> {
            return AkReqResponse<T>(status, data, headers, error, total, page, limit, hasmore, origin)
        }
    }
}
