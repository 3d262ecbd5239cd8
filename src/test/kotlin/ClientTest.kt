import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.extapi.UniStorage
import io.dcloud.uts.*
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.*

/** The Supabase client (AkSupa, AkReq, AkSupaQueryBuilder) through supaInstance against the backend replacement. */
class ClientTest {
    class Cat(val id: String, val name: String)

    private fun <T> run(block: suspend () -> T): T = UTSEventLoop.runBlocking(block)
    private fun now() = System.currentTimeMillis() / 1000
    private fun signIn(email: String = "ann@example.com"): String =
        TestBackend.user(email).also { run { await(supaInstance.signIn(email, "secret1")) } }
    private fun rows(sql: String, vararg p: Any?) = TestBackend.query(sql, *p)

    @BeforeEach
    fun fresh() {
        TestBackend.start(); TestBackend.reset(); UniHost.reset(); AkReq.clearToken()
        supaInstance.session = null; supaInstance.user = null
    }

    @Test
    fun `sign up and sign in store the tokens and set the session, a bad key or password is refused`() {
        // A blank or placeholder key is refused before any request (one to port 1 would fail otherwise).
        for (key in listOf(" ", "your-anon-key")) {
            val e = assertThrows(UTSError::class.java) { run { await(AkSupa("http://localhost:1", key).signIn("a@b.c", "x")) } }
            assertTrue(e.message!!.contains("SUPA_KEY"))
        }
        val up = run { await(supaInstance.signUp("Ann@Example.com", "secret1")) }
        val id = rows("SELECT id FROM auth.users WHERE email = 'ann@example.com'").single()["id"]
        assertEquals(id, up.getJSON("user")!!.getString("id"))
        assertEquals(up.getString("access_token"), UniStorage.data[ACCESS_TOKEN_KEY]) // a token reply is stored by AkReq
        assertEquals("User already registered", run { await(supaInstance.signUp("ann@example.com", "x")) }.getString("msg"))

        AkReq.clearToken()
        val s = run { await(supaInstance.signIn("ann@example.com", "secret1")) }
        assertEquals(listOf(s.access_token, s.refresh_token, s.expires_at),
            listOf(ACCESS_TOKEN_KEY, REFRESH_TOKEN_KEY, EXPIRES_AT_KEY).map { UniStorage.data[it] })
        assertTrue(s.expires_at.toLong() > now() + 3000)
        assertSame(s, supaInstance.session)
        assertEquals(id, supaInstance.user!!.getString("id"))
        assertEquals(1, rows("SELECT 1 FROM auth.tokens WHERE token = ? AND user_id = ? AND kind = 'access'", s.access_token, id).size)

        val e = assertThrows(UTSError::class.java) { run { await(supaInstance.signIn("ann@example.com", "wrong")) } }
        assertEquals("Invalid login credentials", e.message)
        assertSame(s, supaInstance.session)
        assertEquals(s.access_token, AkReq.getToken())
    }

    @Test
    fun `a new start hydrates the stored session, refreshSession, resetPassword and signOut`() {
        val id = signIn()
        val token = AkReq.getToken()!!
        // A new start: nothing in memory, the tokens in storage.
        _accessToken = null; _refreshToken = null; _expiresAt = null
        supaInstance.session = null; supaInstance.user = null
        assertTrue(run { await(supaInstance.hydrateSessionFromStorage()) })
        assertEquals(id, supaInstance.user!!.getString("id"))
        assertEquals(token, supaInstance.session!!.access_token)
        assertEquals(UniStorage.data[REFRESH_TOKEN_KEY], supaInstance.session!!.refresh_token)

        assertTrue(run { await(supaInstance.refreshSession()) })
        val newToken = AkReq.getToken()
        assertNotEquals(token, newToken)
        assertEquals(newToken, supaInstance.session!!.access_token)
        assertEquals(newToken, UniStorage.data[ACCESS_TOKEN_KEY])
        assertEquals(id, rows("SELECT user_id FROM auth.tokens WHERE token = ?", newToken).single()["user_id"])

        assertTrue(run { await(supaInstance.resetPassword("ann@example.com")) })
        assertEquals(1, rows("SELECT 1 FROM auth.tokens WHERE user_id = ? AND kind = 'recovery'", id).size)

        run { await(supaInstance.signOut()) }
        assertNull(supaInstance.session)
        assertNull(supaInstance.user)
        assertEquals(newToken, AkReq.getToken()) // signOut leaves the stored tokens
    }

    @Test
    fun `request merges headers and retries with backoff, a lasting 401 clears the tokens with a toast`() {
        val seen = java.util.Collections.synchronizedList(mutableListOf<Pair<Long, Headers>>())
        val statuses = listOf(401, 503, 200)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                seen += System.currentTimeMillis() to ex.requestHeaders
                val body = "{\"n\":${seen.size}}".toByteArray()
                ex.sendResponseHeaders(statuses.getOrElse(seen.size - 1) { 200 }, body.size.toLong())
                ex.responseBody.write(body); ex.close()
            }
            start()
        }
        try {
            val url = "http://localhost:${http.address.port}/echo"
            AkReq.setToken("t1", "r1", now() + 3600)
            val headers = _uO("Authorization" to "Bearer mine", "Content-Type" to "text/plain", "X-App" to "mall")
            val res = run { await(AkReq.request(AkReqOptions(url = url, method = "POST", data = _uO("a" to 1), headers = headers,
                contentType = "application/json", retryCount = 3, retryDelayMs = 100), false)) }
            // A 401 is retried like any other failure; the third attempt succeeds, so nothing is cleared.
            assertEquals(200, res.status)
            assertEquals(3, (res.data as UTSJSONObject).getNumber("n"))
            assertEquals(3, seen.size)
            assertTrue(seen[1].first - seen[0].first >= 100 && seen[2].first - seen[1].first >= 200)
            val h = seen[0].second
            assertEquals(listOf("Bearer t1", "text/plain", "application/json", "mall"),
                listOf("Authorization", "Content-Type", "Accept", "X-App").map { h.getFirst(it) })
            assertEquals("Bearer mine", headers.getString("Authorization")) // the caller's object is left unchanged
            assertEquals("t1", AkReq.getToken())
            assertTrue(UniHost.log.isEmpty())

            AkReq.clearToken()
            run { await(AkReq.request(AkReqOptions(url = url, headers = _uO("Accept" to "text/plain"), contentType = "application/json"), false)) }
            assertEquals(listOf(null, "application/json", "text/plain"),
                listOf("Authorization", "Content-Type", "Accept").map { seen[3].second.getFirst(it) })
        } finally {
            http.stop(0)
        }

        AkReq.setToken("stale", "r1", now() + 3600)
        val res = run { await(AkReq.request(AkReqOptions(url = TestBackend.url + "/rest/v1/ml_brands",
            headers = _uO("apikey" to TestBackend.key), retryCount = 1, retryDelayMs = 10), false)) }
        assertEquals(401, res.status)
        assertNull(AkReq.getToken())
        assertFalse(UniStorage.data.containsKey(ACCESS_TOKEN_KEY))
        assertEquals(listOf("toast: 未授权或登录已过期，请重新登录"), UniHost.log)
    }

    @Test
    fun `a token within five minutes of expiry is refreshed, upload reports progress and returns the answer`() {
        val id = signIn()
        val (token, rt) = AkReq.getToken()!! to AkReq.getRefreshToken()!!
        AkReq.setToken(token, rt, now() + 310)
        assertFalse(run { await(AkReq.refreshTokenIfNeeded(TestBackend.key)) })
        assertEquals(token, AkReq.getToken())
        AkReq.setToken(token, rt, now() + 290)
        // The next request refreshes first, then goes out with the new token.
        val user = run { await(supaInstance.from("ml_brands").select("*").execute()) }
        assertEquals(200, user.status)
        val newToken = AkReq.getToken()!!
        assertNotEquals(token, newToken)
        assertTrue(AkReq.getExpiresAt()!!.toLong() > now() + 3000)
        assertEquals(listOf(newToken, rt), listOf(ACCESS_TOKEN_KEY, REFRESH_TOKEN_KEY).map { UniStorage.data[it] })
        assertEquals(id, rows("SELECT user_id FROM auth.tokens WHERE token = ?", newToken).single()["user_id"])

        val file = File.createTempFile("avatar", ".txt").apply { writeText("hello"); deleteOnExit() }
        val progress = mutableListOf<List<Number>>()
        val res = run { await(AkReq.upload(AkReqUploadOptions(url = TestBackend.url + "/storage/v1/object/avatars/$id/a.txt",
            filePath = file.path, name = "file", apikey = TestBackend.key, formData = _uO("note" to "x"),
            onProgress = { p, sent, total -> progress += listOf(p, sent, total) }))) }
        assertEquals(200, res.status)
        assertEquals("avatars/$id/a.txt", (res.data as UTSJSONObject).getString("Key"))
        assertEquals("hello", File(TestBackend.server.storageDir, "avatars/$id/a.txt").readText())
        assertEquals(100, progress.last()[0])
        assertEquals(progress.last()[2], progress.last()[1])
    }

    @Test
    fun `select filters, orders, pages, single and count`() {
        val u = signIn()
        val phones = TestBackend.insert("ml_categories", "name" to "Phones", "sort_order" to 1)
        val cases = TestBackend.insert("ml_categories", "name" to "Phone cases", "parent_id" to phones, "level" to 2, "sort_order" to 2)
        val books = TestBackend.insert("ml_categories", "name" to "Books", "sort_order" to 3)
        val toys = TestBackend.insert("ml_categories", "name" to "Toys", "sort_order" to 9)
        fun names(b: AkSupaQueryBuilder) = (run { await(b.order("sort_order", null).execute()) }.data as UTSArray<*>)
            .map { (it as UTSJSONObject).getString("name") }
        val cat = { supaInstance.from("ml_categories").select("*") }
        assertEquals(listOf("Phones", "Books", "Toys"), names(cat().`is`("parent_id", null)))
        assertEquals(listOf("Phone cases"), names(cat().eq("parent_id", phones)))
        assertEquals(listOf("Books", "Toys"), names(cat().`in`("id", _uA<Any>(toys, books))))
        assertEquals(listOf("Phones", "Phone cases"), names(cat().ilike("name", "%PHONE%")))
        assertEquals(listOf("Phone cases", "Toys"), names(cat().or("name.ilike.\"%case%\",and(level.eq.1,sort_order.gt.5)")))

        TestBackend.insert("ml_user_addresses", "user_id" to u, "receiver_name" to "old", "created_at" to "2025-01-01T00:00:00Z")
        TestBackend.insert("ml_user_addresses", "user_id" to u, "receiver_name" to "home", "is_default" to true, "created_at" to "2025-01-02T00:00:00Z")
        TestBackend.insert("ml_user_addresses", "user_id" to u, "receiver_name" to "new", "created_at" to "2025-01-03T00:00:00Z")
        TestBackend.insert("ml_user_addresses", "user_id" to "other", "receiver_name" to "theirs")
        val addr = run { await(supaInstance.from("ml_user_addresses").select("*, recipient_name:receiver_name").eq("user_id", u)
            .order("is_default", OrderOptions(ascending = false)).order("created_at", OrderOptions(false)).execute()) }
        assertEquals(listOf("home", "new", "old"), (addr.data as UTSArray<*>).map { (it as UTSJSONObject).getString("recipient_name") })

        val pages = (1..2).map { p -> run { await(supaInstance.from("ml_categories").select("*", _uO("count" to "exact"))
            .order("sort_order", null).page(p).limit(3).execute()) } }
        assertEquals(listOf(3, 1), pages.map { (it.data as UTSArray<*>).size })
        assertEquals(listOf("Toys"), (pages[1].data as UTSArray<*>).map { (it as UTSJSONObject).getString("name") })
        assertEquals(listOf(4, 4), pages.map { it.total })
        assertEquals(listOf(true, false), pages.map { it.hasmore })

        val one = run { await(cat().eq("id", books).single().execute()) }
        assertEquals("Books", (one.data as UTSJSONObject).getString("name"))
        val none = run { await(cat().eq("id", "nope").single().execute()) }
        assertEquals(406, none.status)
        val count = run { await(supaInstance.from("ml_categories").select("id").`is`("parent_id", null).count().execute()) }
        assertEquals(3, count.total)
        assertNull(count.data)
    }

    @Test
    fun `insert, update and delete with their refusals, rpc, executeAs`() {
        val u = signIn()
        val addr = { supaInstance.from("ml_user_addresses") }
        val ins = run { await(addr().insert(_uO("user_id" to u, "receiver_name" to "Ann", "is_default" to false)).select("*", UTSJSONObject()).single().execute()) }
        assertEquals(201, ins.status)
        val id = ((ins.data as UTSArray<*>).single() as UTSJSONObject).getString("id")!!
        assertEquals("Ann", rows("SELECT receiver_name FROM ml_user_addresses WHERE id = ?", id).single()["receiver_name"])
        for (bad in listOf<() -> Any>({ addr().insert(UTSJSONObject()) }, { addr().insert(_uA<Any>()) }, { addr().update(UTSJSONObject()) }))
            assertTrue(assertThrows(Throwable::class.java) { bad() }.message!!.startsWith("No values set"))

        val upd = run { await(addr().update(_uO("is_default" to true)).eq("id", id).eq("user_id", u).execute()) }
        assertEquals(true, ((upd.data as UTSArray<*>).single() as UTSJSONObject).getBoolean("is_default"))
        assertEquals(true, rows("SELECT is_default FROM ml_user_addresses WHERE id = ?", id).single()["is_default"])
        assertTrue(assertThrows(Throwable::class.java) { run { await(addr().update(_uO("receiver_name" to "X")).execute()) } }.message!!.startsWith("No filter set for update"))
        assertTrue(assertThrows(Throwable::class.java) { run { await(addr().delete().execute()) } }.message!!.startsWith("No filter set for delete"))
        assertEquals("Ann", rows("SELECT receiver_name FROM ml_user_addresses WHERE id = ?", id).single()["receiver_name"])
        run { await(addr().delete().eq("id", id).execute()) }
        assertTrue(rows("SELECT 1 FROM ml_user_addresses").isEmpty())

        val recharge = run { await(supaInstance.rpc("recharge_wallet", _uO("p_user_id" to u, "p_amount" to 50))) }.data as UTSJSONObject
        assertEquals(true, recharge.getBoolean("success"))
        val withdraw = run { await(supaInstance.from("ml_user_wallets").rpc("withdraw_wallet", _uO("p_user_id" to u, "p_amount" to 20)).execute()) }
        assertEquals(30, (withdraw.data as UTSJSONObject).getNumber("balance"))
        assertEquals(30, (rows("SELECT balance FROM ml_user_wallets WHERE user_id = ?", u).single()["balance"] as Number).toInt())
        assertEquals(2, rows("SELECT 1 FROM ml_wallet_transactions WHERE user_id = ?", u).size)

        TestBackend.insert("ml_categories", "name" to "Books", "sort_order" to 1)
        TestBackend.insert("ml_categories", "name" to "Toys", "sort_order" to 2)
        val cats = run { await(supaInstance.from("ml_categories").select("id, name").order("sort_order", null).executeAs<Cat>()) }
        assertEquals(listOf("Books", "Toys"), (cats.data as UTSArray<*>).map { (it as Cat).name })
    }
}
