/*
 * Wraps a backend's HTTP auth and REST endpoints in a client object whose methods each return a
 * UTSPromise, all sending through AkReq.request. Sign-in, refresh and restore-from-storage fill
 * the shared session and user fields and push tokens into AkReq, while the table methods read the
 * current token back from AkReq for their Authorization header. Table reads, writes, deletes and
 * rpc calls go through requestWithAutoRefresh, which on a 401 refreshes the session once and
 * repeats the request. Query builders, realtime channels and the storage API are built around this
 * same instance, so they share its base URL, key and session.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.removeStorageSync
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.wrapUTSPromise

open class AkSupa: IUTSSourceMap {
    override fun `__$getOriginalPosition`(): UTSSourceMapPosition? {
        return UTSSourceMapPosition("AkSupa", "components/supadb/aksupa.uts", 604, 14);
    }
    
    /**
     * Prefix for every endpoint; it is joined directly to paths that begin with "/", such as
     * "/auth/v1/user".
     */
    open lateinit var baseUrl: String;
    
    open lateinit var apikey: String;

    /**
     * Set by signIn, refreshSession and hydrateSessionFromStorage and cleared by signOut;
     * refreshSession reads its refresh_token, so refreshing fails while this is null.
     */
    open var session: AkSupaSignInResult? = null

    /**
     * The user JSON from the last successful sign-in, refresh or restore.
     */
    open var user: UTSJSONObject? = null

    /**
     * Storage API bound to this client, created in the constructor.
     */
    open lateinit var storage: AkSupaStorageApi;
    
    /**
     * The restore is started but not awaited, so session and user may still be null right after
     * construction; the catch only covers errors thrown while starting it.
     */
    constructor(baseUrl: String, apikey: String) {
        this.baseUrl = baseUrl;
        this.apikey = apikey;
        this.storage = AkSupaStorageApi(this);
        try {
            hydrateSessionFromStorage();
        } catch (_error: Throwable) {}
    }

    /**
     * Bundles the current session and user fields as they are at the moment of the call.
     */
    open fun getSession(): AkSupaSessionInfo {
        return AkSupaSessionInfo(session = this.session, user = this.user)
    }

    /**
     * Resolves true only when a stored token exists and GET /auth/v1/user answers with a status
     * from 200 to 399 and a parseable body; every other outcome, including any thrown error,
     * resolves false.
     */
    open fun hydrateSessionFromStorage(): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend suspend@{
            try {
                val token = AkReq.getToken() ?: "";
                if (token == "") {
                    return@suspend false;
                }
                val url = this.baseUrl + "/auth/v1/user";
                val headers = _uO("apikey" to this.apikey, "Authorization" to "Bearer " + token, "Content-Type" to "application/json");
                val res = await(AkReq.request(AkReqOptions(url = url, method = "GET", headers = headers), false));
                // A missing status becomes 0, which fails the range check below and resolves
                // false.
                val status = res.status ?: 0;
                if (status >= 200 && status < 400) {
                    val user = try {
                        UTSJSONObject(res.data);
                    } catch (_error: Throwable) {
                        null;
                    }
                    if (user == null) {
                        return@suspend false;
                    }
                    this.user = user;
                    // An existing session is kept; a new one is built from the stored refresh
                    // token and expiry, with expires_in 0 and the user object also placed in its
                    // session field.
                    if (this.session == null) {
                        val refresh_token = AkReq.getRefreshToken() ?: "";
                        val expires_at = AkReq.getExpiresAt() ?: 0;
                        this.session = AkSupaSignInResult(access_token = token, refresh_token = refresh_token, expires_at = expires_at, user = user, token_type = "bearer", expires_in = 0, session = user);
                    }
                    return@suspend true;
                }
                return@suspend false;
            }
            catch (_error: Throwable) {
                return@suspend false;
            }
        });
    }

    /**
     * Resolves true only for status exactly 200, so any other 2xx status yields false; errors from
     * the request itself reject the promise.
     */
    open fun resetPassword(email: String): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend suspend@{
            val url = this.baseUrl + "/auth/v1/recover";
            val headers = _uO("apikey" to this.apikey, "Content-Type" to "application/json");
            val body = _uO("email" to email);
            val res = await(AkReq.request(AkReqOptions(url = url, method = "POST", data = body, headers = headers, contentType = "application/json"), false));
            return@suspend numberEquals(res.status, 200);
        });
    }

    /**
     * Only the in-memory fields are cleared; tokens held by AkReq are not touched here, so later
     * requests still send whatever AkReq.getToken returns.
     */
    open fun signOut(): UTSPromise<Unit> {
        return wrapUTSPromise(suspend {
            this.session = null;
            this.user = null;
        });
    }

    /**
     * Stores tokens and session on any status from 200 to 399, and otherwise rejects with the
     * server's message or a default message key.
     */
    open fun signIn(email: String, password: String): UTSPromise<AkSupaSignInResult> {
        return wrapUTSPromise(suspend suspend@{
            val res: AkReqResponse<Any?>;
            // Rejects before any request when the key is blank or equals the literal
            // "your-anon-key".
            if (this.apikey == null || this.apikey?.trim()?.toString() == "" || this.apikey == "your-anon-key") {
                throw UTSError("Supabase 配置错误：请在 ak/config.uts 中设置 SUPA_KEY（当前为占位符）");
            }
            else {
                val url = this.baseUrl + "/auth/v1/token?grant_type=password";
                val headers = _uO("apikey" to this.apikey, "Content-Type" to "application/json");
                val body = _uO("email" to email, "password" to password);
                res = await(AkReq.request(AkReqOptions(url = url, method = "POST", data = body, headers = headers, contentType = "application/json"), false));
            }
            val status = res.status ?: 0;
            if (status >= 200 && status < 400) {
                // If the body cannot be parsed, an empty object is used, so the tokens become ""
                // and expires_at becomes 0, and those values are still stored.
                val data = try {
                    UTSJSONObject(res.data);
                } catch (_error: Throwable) {
                    UTSJSONObject(UTSJSONObject());
                }
                val access_token = data.getString("access_token") ?: "";
                val refresh_token = data.getString("refresh_token") ?: "";
                val expires_at = data.getNumber("expires_at") ?: 0;
                val user = data.getJSON("user");
                // Tokens are persisted in AkReq before the fields are set, so later table calls
                // pick up this access token.
                AkReq.setToken(access_token, refresh_token, expires_at);
                val result = AkSupaSignInResult(access_token = access_token, refresh_token = refresh_token, expires_at = expires_at, user = user, token_type = data.getString("token_type") ?: "", expires_in = data.getNumber("expires_in") ?: 0, session = data);
                this.session = result;
                this.user = user;
                return@suspend result;
            }
            // Default message key, replaced by the first non-null field in the order message,
            // error, msg, description, error_description; for a body holding both
            // "error":"invalid_grant" and "error_description" the result is "invalid_grant".
            var msg = "user.login.login_failed";
            try {
                if (res.data != null) {
                    val obj = UTSJSONObject(res.data, UTSSourceMapPosition("obj", "components/supadb/aksupa.uts", 708, 27));
                    msg = obj.getString("message") ?: obj.getString("error") ?: obj.getString("msg") ?: obj.getString("description") ?: obj.getString("error_description") ?: msg;
                }
            }
            catch (_error: Throwable) {}
            throw UTSError(msg);
        });
    }

    /**
     * No status check: the raw body is cast to a JSON object, so a body that is not an object
     * makes the cast throw and the promise reject.
     */
    open fun signUp(email: String, password: String): UTSPromise<UTSJSONObject> {
        return wrapUTSPromise(suspend suspend@{
            val url = this.baseUrl + "/auth/v1/signup";
            val headers = _uO("apikey" to this.apikey, "Content-Type" to "application/json");
            val body = _uO("email" to email, "password" to password);
            val res = await(AkReq.request(AkReqOptions(url = url, method = "POST", data = body, headers = headers, contentType = "application/json"), false));
            return@suspend res.data as UTSJSONObject;
        });
    }

    /**
     * Builds a GET (or HEAD) query string and headers from options and an already encoded filter
     * string, then sends it with automatic refresh on 401.
     */
    open fun select(table: String, filter: String?, options: AkSupaSelectOptions?): UTSPromise<AkReqResponse<Any?>> {
        return wrapUTSPromise(suspend suspend@{
            var url = this.baseUrl + "/rest/v1/" + table;
            val token = AkReq.getToken() ?: "";
            val headers = _uO("__\$originalPosition" to UTSSourceMapPosition("headers", "components/supadb/aksupa.uts", 773, 13), "apikey" to this.apikey, "Content-Type" to "application/json", "Authorization" to "Bearer " + token);
            val params = _uA<String>();
            if (options != null) {
                // Columns are URL-encoded, so "id,name" becomes "select=id%2Cname"; a null or
                // empty value falls through to "select=*" below, which means exactly one select
                // parameter is always added.
                if (options.columns != null && options.columns != "") {
                    run {
                        val columns = options.columns ?: "";
                        params.push(
                            "select=" + UTSAndroid.consoleDebugError(encodeURIComponent(columns), " at components/supadb/aksupa.uts:781")
                        );
                    }
                }
                if (options.limit != null) {
                    val limit = options.limit!!;
                    params.push(
                        "limit=" + limit.toString(10)
                    );
                }
                if (options.order != null && options.order != "") {
                    run {
                        val order = options.order ?: "";
                        params.push(
                            "order=" + UTSAndroid.consoleDebugError(encodeURIComponent(order), " at components/supadb/aksupa.uts:787")
                        );
                    }
                }
                // Both ends are needed; rangeFrom 0 and rangeTo 9 produce the header "Range: 0-9"
                // with unit "items".
                if (options.rangeFrom != null && options.rangeTo != null) {
                    val rangeFrom = options.rangeFrom!!;
                    val rangeTo = options.rangeTo!!;
                    headers.set("Range", "" + rangeFrom.toString(10) + "-" + rangeTo.toString(10));
                    headers.set("Range-Unit", "items");
                }
                // count takes priority over getcount; its value is written raw, for example
                // "count=exact".
                val countOption = options.count ?: options.getcount;
                if (countOption != null) {
                    headers.set("Prefer", "count=" + countOption);
                }
                // head appends to any Prefer value already present, so count "exact" plus head
                // gives "count=exact,return=minimal", and head also switches the method to HEAD
                // further down.
                if (options.head == true) {
                    if (headers.get("Prefer") != null) {
                        headers.set("Prefer", (headers.get("Prefer") as String) + ",return=minimal");
                    }
                    else {
                        headers.set("Prefer", "return=minimal");
                    }
                }
                // Appended after any count or head entries in the same comma-separated Prefer
                // value.
                if (options.single == true) {
                    if (headers.get("Prefer") != null) {
                        headers.set("Prefer", (headers.get("Prefer") as String) + ",return=representation,single-object");
                    }
                    else {
                        headers.set("Prefer", "return=representation,single-object");
                    }
                }
                if (options.columns == null) {
                    params.push(
                        "select=*"
                    );
                }
                else if (options.columns == "") {
                    params.push(
                        "select=*"
                    );
                }
            }
            else {
                params.push(
                    "select=*"
                );
            }
            // The filter is appended as is, not encoded, so the caller must pass a ready query
            // fragment such as "id=eq.5".
            if (filter != null && filter != "") {
                params.push(
                    filter
                );
            }
            // A select parameter is always present, so this branch always runs; columns "id,name",
            // limit 10 and filter "id=eq.5" give "?select=id%2Cname&limit=10&id=eq.5".
            if (params.length > 0) {
                val paramStr = params.join("&");
                url += "?" + paramStr;
            }
            var httpMethod = "GET";
            if (options != null && options.head == true) {
                httpMethod = "HEAD";
            }
            val reqOptions = AkReqOptions(url = url, method = httpMethod, headers = headers);
            return@suspend await(this.requestWithAutoRefresh(reqOptions));
        });
    }

    /**
     * Turns the JSON filter into a query string with buildSupabaseFilterQuery and hands it to
     * select, so options are handled exactly as there.
     */
    open fun selectByFilter(table: String, filter: UTSJSONObject?, options: AkSupaSelectOptions?): UTSPromise<AkReqResponse<Any?>> {
        return wrapUTSPromise(suspend suspend@{
            val filter_str = buildSupabaseFilterQuery(filter);
            return@suspend await(this.select(table, filter_str, options));
        });
    }

    /**
     * The row is sent as the JSON body, and return=representation asks the server to send the
     * written rows back in the response.
     */
    open fun insert(table: String, row: Any): UTSPromise<AkReqResponse<Any?>> {
        return wrapUTSPromise(suspend suspend@{
            val url = this.baseUrl + "/rest/v1/" + table;
            val token = AkReq.getToken() ?: "";
            val headers = _uO("__\$originalPosition" to UTSSourceMapPosition("headers", "components/supadb/aksupa.uts", 862, 15), "apikey" to this.apikey, "Content-Type" to "application/json", "Authorization" to "Bearer " + token, "Prefer" to "return=representation");
            val reqOptions = AkReqOptions(url = url, method = "POST", data = row, headers = headers, contentType = "application/json");
            return@suspend await(this.requestWithAutoRefresh(reqOptions));
        });
    }

    /**
     * With a null or empty filter no query string is added, so the PATCH is sent to the bare table
     * URL.
     */
    open fun update(table: String, filter: String?, values: UTSJSONObject): UTSPromise<AkReqResponse<Any?>> {
        return wrapUTSPromise(suspend suspend@{
            var url = this.baseUrl + "/rest/v1/" + table;
            if (filter != null && filter != "") {
                url += "?" + filter;
            }
            val token = AkReq.getToken() ?: "";
            val headers = _uO("__\$originalPosition" to UTSSourceMapPosition("headers", "components/supadb/aksupa.uts", 891, 15), "apikey" to this.apikey, "Content-Type" to "application/json", "Authorization" to "Bearer " + token, "Prefer" to "return=representation");
            val reqOptions = AkReqOptions(url = url, method = "PATCH", data = values, headers = headers, contentType = "application/json");
            return@suspend await(this.requestWithAutoRefresh(reqOptions));
        });
    }

    /**
     * As with update, a null or empty filter leaves the DELETE without any row condition in the
     * URL.
     */
    open fun delete(table: String, filter: String?): UTSPromise<AkReqResponse<Any?>> {
        return wrapUTSPromise(suspend suspend@{
            var url = this.baseUrl + "/rest/v1/" + table;
            if (filter != null && filter != "") {
                url += "?" + filter;
            }
            val token = AkReq.getToken() ?: "";
            val headers = _uO("__\$originalPosition" to UTSSourceMapPosition("headers", "components/supadb/aksupa.uts", 917, 15), "apikey" to this.apikey, "Content-Type" to "application/json", "Authorization" to "Bearer " + token, "Prefer" to "return=representation");
            val reqOptions = AkReqOptions(url = url, method = "DELETE", headers = headers, contentType = "application/json");
            return@suspend await(this.requestWithAutoRefresh(reqOptions));
        });
    }

    /**
     * Posts the params to /rest/v1/rpc/<functionName>, sending an empty JSON object when params is
     * null.
     */
    open fun rpc(functionName: String, params: UTSJSONObject?): UTSPromise<AkReqResponse<Any?>> {
        return wrapUTSPromise(suspend suspend@{
            val url = "" + this.baseUrl + "/rest/v1/rpc/" + functionName;
            val token = AkReq.getToken() ?: "";
            val headers = _uO("__\$originalPosition" to UTSSourceMapPosition("headers", "components/supadb/aksupa.uts", 939, 15), "apikey" to this.apikey, "Content-Type" to "application/json", "Authorization" to "Bearer " + token);
            val reqOptions = AkReqOptions(url = url, method = "POST", data = params ?: UTSJSONObject(), headers = headers, contentType = "application/json");
            return@suspend await(this.requestWithAutoRefresh(reqOptions));
        });
    }

    /**
     * Returns a query builder tied to this client and the given table.
     */
    open fun from(tableName: String): AkSupaQueryBuilder {
        return AkSupaQueryBuilder(this, tableName);
    }

    open fun channel(topic: String): AkSupaRealtimeChannel {
        return AkSupaRealtimeChannel(this, topic);
    }

    /**
     * Unsubscribes synchronously and always resolves "ok", whatever unsubscribe did.
     */
    open fun removeChannel(channel: AkSupaRealtimeChannel): UTSPromise<String> {
        channel.unsubscribe();
        return UTSPromise.resolve("ok");
    }

    /**
     * Resolves false when there is no session, no refresh token, a non-200 status, an empty body
     * or any thrown error; on success it replaces session and user and saves the new tokens in
     * AkReq.
     */
    open fun refreshSession(): UTSPromise<Boolean> {
        return wrapUTSPromise(suspend suspend@{
            if (this.session == null || this.session?.refresh_token == null) {
                return@suspend false;
            }
            try {
                val url = this.baseUrl + "/auth/v1/token?grant_type=refresh_token";
                val headers = _uO("apikey" to this.apikey, "Content-Type" to "application/json");
                val body = _uO("refresh_token" to this.session?.refresh_token);
                val res = await(AkReq.request(AkReqOptions(url = url, method = "POST", data = body, headers = headers, contentType = "application/json"), false));
                if (numberEquals(res.status, 200) && res.data != null) {
                    // A body that is not a JSON object makes this cast throw, which the catch
                    // below turns into false.
                    val data = res.data as UTSJSONObject;
                    val access_token = data.getString("access_token") ?: "";
                    val refresh_token = data.getString("refresh_token") ?: "";
                    val expires_at = data.getNumber("expires_at") ?: 0;
                    val user = data.getJSON("user");
                    this.session = AkSupaSignInResult(access_token = access_token, refresh_token = refresh_token, expires_at = expires_at, user = user, token_type = data.getString("token_type") ?: "", expires_in = data.getNumber("expires_in") ?: 0, session = data);
                    this.user = user;
                    // Must run before requestWithAutoRefresh reads AkReq.getToken for its retry
                    // header.
                    AkReq.setToken(access_token, refresh_token, expires_at);
                    return@suspend true;
                }
                return@suspend false;
            }
            catch (_error: Throwable) {
                return@suspend false;
            }
        });
    }

    /**
     * Sends the request once; only a 401 on a first attempt triggers a refresh and one repeat, and
     * passing isRetry true returns the first response unchanged.
     */
    open fun requestWithAutoRefresh(reqOptions: AkReqOptions, isRetry: Boolean = false): UTSPromise<AkReqResponse<Any?>> {
        return wrapUTSPromise(suspend suspend@{
            val res = await(AkReq.request(reqOptions, false));
            val isJwtExpired = numberEquals(res.status, 401);
            val isUnauthorized = numberEquals(res.status, 401);
            if ((!isJwtExpired && !isUnauthorized) || isRetry) {
                return@suspend res;
            }
            // When refresh fails, the stored user_id and token are removed and the promise rejects
            // with a login-expired error instead of returning the 401 response.
            val ok = await(this.refreshSession());
            if (!ok) {
                removeStorageSync("user_id");
                removeStorageSync("token");
                console.log("登录已过期，请重新登录", " at components/supadb/aksupa.uts:1062");
                throw toUniError("登录已过期，请重新登录", "用户认证失败");
            }
            // Retry once with the refreshed access token
            val headers = reqOptions.headers ?: UTSJSONObject();
            val newToken = AkReq.getToken() ?: "";
            headers.set("Authorization", "Bearer " + newToken);
            reqOptions.headers = headers;
            // The repeat goes straight to AkReq.request rather than back through this method, so a
            // second 401 is returned as is and never loops.
            return@suspend await(AkReq.request(reqOptions, false));
        });
    }
}
