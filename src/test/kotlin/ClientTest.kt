/*
 * Exercises the Supabase client against the test backend and against a throwaway local HTTP
 * server. It covers sign-up, sign-in, session hydration, refresh and sign-out. It tests the
 * request layer's header merging, retry backoff, 401 handling, near-expiry token refresh and file
 * upload. It also tests the query builder's filters, ordering, paging, counts, writes, RPC and
 * typed results. Tokens live both in AkReq's memory and under three storage keys, and many
 * assertions compare them with auth.tokens rows. fresh clears the backend, UniHost, AkReq's tokens
 * and supaInstance's session and user before each test.
 */
import com.sun.net.httpserver.HttpServer
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.extapi.UniStorage
import io.dcloud.uts.*
import java.io.File
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import testsupport.TestBackend.query
import uni.UNIEC68BC3.*

/** The Supabase client (AkSupa, AkReq, AkSupaQueryBuilder) through supaInstance against the backend replacement. */
class ClientTest {
    // Target type for executeAs: a row needs both id and name to become a Cat.
    class Cat(val id: String, val name: String)

    // Runs a suspend block on the UTS event loop and returns its result, so every await finishes
    // inside the test.
    private fun <T> run(block: suspend () -> T): T = UTSEventLoop.runBlocking(block)
    private fun now() = System.currentTimeMillis() / 1000
    // The stored access token, refresh token and expiry, in that order; null where removed.
    private fun stored() = listOf(ACCESS_TOKEN_KEY, REFRESH_TOKEN_KEY, EXPIRES_AT_KEY).map { UniStorage.data[it] }
    // The user that owns a token according to auth.tokens, or null once the server no longer knows
    // it.
    private fun tokenUser(t: String?) = query("SELECT user_id FROM auth.tokens WHERE token = ?", t).singleOrNull()?.get("user_id")
    // Creates ann, signs her in through supaInstance and returns her user id.
    private fun signIn() = TestBackend.user("ann@example.com").also { run { await(supaInstance.signIn("ann@example.com", "secret1")) } }
    // Runs the block, requires it to throw and returns the message.
    private fun fails(block: suspend () -> Any?) = assertThrows(Throwable::class.java) { run(block) }.message!!
    // Reads one key from each row of a response whose data is an array.
    private fun AkReqResponse<*>.list(key: String) = (data as UTSArray<*>).map { (it as UTSJSONObject)[key] }

    @BeforeEach
    fun fresh() {
        TestBackend.start(); TestBackend.reset(); UniHost.reset(); AkReq.clearToken()
        // supaInstance is one shared top-level object, so its session and user are cleared by
        // hand.
        supaInstance.session = null; supaInstance.user = null
    }

    @Test
    fun `sign up and sign in store the tokens and set the session, a bad key or password is refused`() {
        // Refused before any request: one to port 1 would fail otherwise.
        for (key in listOf(" ", "your-anon-key")) assertTrue(fails { await(AkSupa("http://localhost:1", key).signIn("a@b.c", "x")) }.contains("SUPA_KEY"))
        // The email is given in mixed case but is found in lowercase in auth.users, and the
        // response's access token goes straight into AkReq.
        val up = run { await(supaInstance.signUp("Ann@Example.com", "secret1")) }
        val id = query("SELECT id FROM auth.users WHERE email = 'ann@example.com'").single()["id"]
        assertEquals(id, up.getJSON("user")!!.getString("id"))
        assertEquals(up.getString("access_token"), AkReq.getToken())
        AkReq.clearToken()
        // Sign-in returns the session object that also becomes supaInstance.session, and writes
        // its three values to storage.
        val s = run { await(supaInstance.signIn("ann@example.com", "secret1")) }
        assertEquals(listOf(s.access_token, s.refresh_token, s.expires_at), stored())
        assertEquals(id, tokenUser(s.access_token))
        assertSame(s, supaInstance.session)
        assertEquals(id, supaInstance.user!!.getString("id"))
        // A wrong password throws the server's message and leaves the earlier session in place.
        assertEquals("Invalid login credentials", fails { await(supaInstance.signIn("ann@example.com", "wrong")) })
        assertSame(s, supaInstance.session)
    }

    @Test
    fun `a new start hydrates the stored session, refreshSession, a 401 refreshes once, resetPassword and signOut`() {
        val id = signIn()
        val token = AkReq.getToken()
        // Clearing the in-memory tokens and the session mimics a new start, leaving only storage
        // with the tokens.
        _accessToken = null; _refreshToken = null; _expiresAt = null; supaInstance.session = null; supaInstance.user = null
        // Hydration resolves true and rebuilds the user and session from the stored tokens.
        assertTrue(run { await(supaInstance.hydrateSessionFromStorage()) })
        assertEquals(id, supaInstance.user!!.getString("id"))
        assertEquals(listOf(token, UniStorage.data[REFRESH_TOKEN_KEY]), supaInstance.session!!.let { listOf(it.access_token, it.refresh_token) })

        // refreshSession swaps in a new access token, updated in memory, in the session and in
        // storage, and still owned by the same user.
        assertTrue(run { await(supaInstance.refreshSession()) })
        val t2 = AkReq.getToken()
        assertNotEquals(token, t2)
        assertEquals(listOf(t2, t2), listOf(supaInstance.session!!.access_token, UniStorage.data[ACCESS_TOKEN_KEY]))
        assertEquals(id, tokenUser(t2))
        // The server drops the token: the REST call gets a 401, refreshes and is sent again.
        query("DELETE FROM auth.tokens WHERE token = ?", t2)
        // Still 200, and the token in use afterwards belongs to the same user.
        assertEquals(200, run { await(supaInstance.from("ml_brands").select("*").execute()) }.status)
        assertEquals(id, tokenUser(AkReq.getToken()))

        // resetPassword leaves exactly one recovery token for the user.
        assertTrue(run { await(supaInstance.resetPassword("ann@example.com")) })
        assertEquals(1, query("SELECT 1 FROM auth.tokens WHERE user_id = ? AND kind = 'recovery'", id).size)
        run { await(supaInstance.signOut()) }
        assertNull(supaInstance.session ?: supaInstance.user)
        assertNotNull(AkReq.getToken()) // the stored tokens stay
    }

    @Test
    fun `request merges headers and retries with backoff, a lasting 401 clears the tokens with a toast`() {
        // Records every request to the local server with its arrival time and headers.
        val seen = java.util.Collections.synchronizedList(mutableListOf<Pair<Long, com.sun.net.httpserver.Headers>>())
        val http = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                seen += System.currentTimeMillis() to ex.requestHeaders
                val body = "{\"n\":${seen.size}}".toByteArray()
                // Replies 401, then 503, then 200 to every later request; the body holds the
                // number of requests so far.
                ex.sendResponseHeaders(listOf(401, 503).getOrElse(seen.size - 1) { 200 }, body.size.toLong())
                ex.responseBody.write(body); ex.close()
            }
            start()
        }
        val url = "http://localhost:${http.address.port}/x"
        AkReq.setToken("t1", "r1", now() + 3600)
        val headers = _uO("Authorization" to "Bearer mine", "Content-Type" to "text/plain", "X-App" to "mall")
        // Three retries with a 100 ms starting delay.
        val res = run { await(AkReq.request(AkReqOptions(url, "POST", _uO("a" to 1), headers, "application/json", retryCount = 3, retryDelayMs = 100), false)) }
        // The 401 is retried like any other failure; the third attempt succeeds, so nothing is cleared.
        assertEquals(listOf(200, 3, 3), listOf(res.status, (res.data as UTSJSONObject)["n"], seen.size))
        // The gaps are at least 100 ms and then 200 ms, so the delay doubles on each retry.
        assertTrue(seen[1].first - seen[0].first >= 100 && seen[2].first - seen[1].first >= 200)
        // The stored token replaces the caller's Authorization, and the caller's Content-Type is
        // kept. Accept takes the contentType argument, and other headers pass through.
        assertEquals(listOf("Bearer t1", "text/plain", "application/json", "mall"), listOf("Authorization", "Content-Type", "Accept", "X-App").map { seen[0].second.getFirst(it) })
        // The caller's header object itself stays unchanged.
        assertEquals("Bearer mine", headers["Authorization"])
        assertEquals("t1", AkReq.getToken())
        AkReq.clearToken()
        // Without a token no Authorization is sent. Here contentType fills Content-Type instead,
        // and the caller's Accept is kept.
        run { await(AkReq.request(AkReqOptions(url, headers = _uO("Accept" to "text/plain"), contentType = "application/json"), false)) }
        assertEquals(listOf(null, "application/json", "text/plain"), listOf("Authorization", "Content-Type", "Accept").map { seen[3].second.getFirst(it) })
        http.stop(0)
        // Nothing up to this point has shown a toast.
        assertTrue(UniHost.log.isEmpty())

        // The backend does not know the token stale. With one retry the request ends at 401, which
        // clears storage and memory and shows a single login-expired toast.
        AkReq.setToken("stale", "r1", now() + 3600)
        val r = run { await(AkReq.request(AkReqOptions(TestBackend.url + "/rest/v1/ml_brands", headers = _uO("apikey" to TestBackend.key), retryCount = 1, retryDelayMs = 10), false)) }
        assertEquals(401, r.status)
        assertEquals(listOf(null, null, null), stored())
        assertNull(AkReq.getToken())
        assertEquals(listOf("toast: 未授权或登录已过期，请重新登录"), UniHost.log)
    }

    @Test
    fun `a token within five minutes of expiry is refreshed first, upload reports progress and returns the answer`() {
        val id = signIn()
        val (token, rt) = AkReq.getToken()!! to AkReq.getRefreshToken()!!
        // With 310 s left the token is not refreshed. At 290 s, inside the 300 s window, the next
        // query refreshes it first.
        AkReq.setToken(token, rt, now() + 310)
        assertFalse(run { await(AkReq.refreshTokenIfNeeded(TestBackend.key)) })
        AkReq.setToken(token, rt, now() + 290)
        assertEquals(200, run { await(supaInstance.from("ml_brands").select("*").execute()) }.status)
        val t2 = AkReq.getToken()
        assertNotEquals(token, t2)
        // The new access token is stored while the refresh token stays the same, and the new
        // expiry lies more than 3000 s ahead.
        assertEquals(listOf(t2, rt), stored().take(2))
        assertTrue(AkReq.getExpiresAt()!!.toLong() > now() + 3000)
        assertEquals(id, tokenUser(t2))
        AkReq.setToken(t2!!, "unknown", now() + 10) // a refresh the server refuses clears the tokens
        assertFalse(run { await(AkReq.refreshTokenIfNeeded(TestBackend.key)) })
        assertEquals(listOf(null, null, null), stored())

        // A five-byte temp file is uploaded as the multipart field file; onProgress receives the
        // percent, the bytes sent and the total.
        val file = File.createTempFile("ava", ".txt").apply { writeText("hello"); deleteOnExit() }
        val progress = mutableListOf<List<Number>>()
        val res = run { await(AkReq.upload(AkReqUploadOptions(TestBackend.url + "/storage/v1/object/avatars/$id/a.txt", file.path, "file",
            apikey = TestBackend.key, onProgress = { p, sent, total -> progress += listOf(p, sent, total) }))) }
        // The storage API answers with the object's Key, and the file lands under the backend's
        // storage directory.
        assertEquals(listOf(200, "avatars/$id/a.txt"), listOf(res.status, (res.data as UTSJSONObject)["Key"]))
        assertEquals("hello", File(TestBackend.server.storageDir, "avatars/$id/a.txt").readText())
        assertEquals(listOf(100, progress.last()[2]), progress.last().take(2)) // the whole multipart body sent
    }

    @Test
    fun `select filters, orders on two columns, pages, single and count`() {
        val u = signIn()
        val phones = TestBackend.insert("ml_categories", "name" to "Phones", "sort_order" to 1)
        TestBackend.insert("ml_categories", "name" to "Phone cases", "parent_id" to phones, "level" to 2, "sort_order" to 2)
        val books = TestBackend.insert("ml_categories", "name" to "Books", "sort_order" to 3)
        val toys = TestBackend.insert("ml_categories", "name" to "Toys", "sort_order" to 9)
        // Builds a fresh builder on each call, because each builder collects its own filters.
        val cat = { supaInstance.from("ml_categories").select("*") }
        fun names(b: AkSupaQueryBuilder) = run { await(b.order("sort_order", null).execute()) }.list("name")
        // is null keeps the three top-level categories, ordered by sort_order 1, 3, 9.
        assertEquals(listOf("Phones", "Books", "Toys"), names(cat().`is`("parent_id", null)))
        assertEquals(listOf("Books", "Toys"), names(cat().`in`("id", _uA<Any>(toys, books))))
        // ilike ignores case: %PHONE% matches both names that contain phone.
        assertEquals(listOf("Phones", "Phone cases"), names(cat().ilike("name", "%PHONE%")))
        // Phone cases matches the ilike branch, and Toys matches level 1 with sort_order 9 > 5.
        // Books (3) and Phones (1) fail the sort_order test.
        assertEquals(listOf("Phone cases", "Toys"), names(cat().or("name.ilike.\"%case%\",and(level.eq.1,sort_order.gt.5)")))
        // With or(null) between them, the two eq filters select either name.
        assertEquals(listOf("Books", "Toys"), names(cat().eq("name", "Books").or(null).eq("name", "Toys")))

        for ((name, day) in listOf("old" to 1, "home" to 2, "new" to 3))
            TestBackend.insert("ml_user_addresses", "user_id" to u, "receiver_name" to name, "is_default" to (name == "home"), "created_at" to "2025-01-0${day}T00:00:00Z")
        TestBackend.insert("ml_user_addresses", "user_id" to "other", "receiver_name" to "theirs")
        // The alias renames receiver_name to recipient_name. is_default descending puts home
        // first, created_at descending puts new before old, and the other user's row is filtered
        // out.
        val addr = run { await(supaInstance.from("ml_user_addresses").select("*, recipient_name:receiver_name").eq("user_id", u)
            .order("is_default", OrderOptions(ascending = false)).order("created_at", OrderOptions(false)).execute()) }
        assertEquals(listOf("home", "new", "old"), addr.list("recipient_name"))

        // Four categories in pages of three: page 1 has 3 rows and more to come, and page 2 has
        // the last one, Toys. The total is 4 both times.
        val pages = (1..2).map { p -> run { await(supaInstance.from("ml_categories").select("*", _uO("count" to "exact")).order("sort_order", null).page(p).limit(3).execute()) } }
        assertEquals(listOf(listOf(3, 4, true), listOf(1, 4, false)), pages.map { listOf((it.data as UTSArray<*>).size, it.total, it.hasmore) })
        assertEquals(listOf("Toys"), pages[1].list("name"))

        assertEquals("Books", (run { await(cat().eq("id", books).single().execute()) }.data as UTSJSONObject)["name"])
        // single with no matching row returns status 406 instead of throwing.
        assertEquals(406, run { await(cat().eq("id", "nope").single().execute()) }.status)
        // count() returns only the total, 3 top-level rows, with null data.
        val count = run { await(supaInstance.from("ml_categories").select("id").`is`("parent_id", null).count().execute()) }
        assertEquals(listOf(3, null), listOf(count.total, count.data))
    }

    @Test
    fun `insert, update and delete with their refusals, rpc, executeAs`() {
        val u = signIn()
        val addr = { supaInstance.from("ml_user_addresses") }
        fun name(id: String) = query("SELECT receiver_name FROM ml_user_addresses WHERE id = ?", id).singleOrNull()?.get("receiver_name")
        // An insert with select and single answers 201 with the new row, still as an array.
        val ins = run { await(addr().insert(_uO("user_id" to u, "receiver_name" to "Ann")).select("*", UTSJSONObject()).single().execute()) }
        assertEquals(201, ins.status)
        val id = ins.list("id").single() as String
        assertEquals("Ann", name(id))
        // An empty insert object, an empty array and an empty update all throw at once, before
        // execute.
        for (bad in listOf<() -> Any>({ addr().insert(UTSJSONObject()) }, { addr().insert(_uA<Any>()) }, { addr().update(UTSJSONObject()) }))
            assertTrue(assertThrows(Throwable::class.java) { bad() }.message!!.startsWith("No values set"))
        assertEquals(listOf(true), run { await(addr().update(_uO("is_default" to true)).eq("id", id).eq("user_id", u).execute()) }.list("is_default"))
        assertEquals(true, query("SELECT is_default FROM ml_user_addresses WHERE id = ?", id).single()["is_default"])
        // An update or delete without a filter is refused when executed, and the row stays
        // untouched.
        assertTrue(fails { await(addr().update(_uO("receiver_name" to "X")).execute()) }.startsWith("No filter set for update"))
        assertTrue(fails { await(addr().delete().execute()) }.startsWith("No filter set for delete"))
        assertEquals("Ann", name(id))
        run { await(addr().delete().eq("id", id).execute()) }
        assertNull(name(id))

        // The recharge adds 50 and the withdraw through from().rpc takes 20, leaving a balance of
        // 30 and two transaction rows.
        assertEquals(true, (run { await(supaInstance.rpc("recharge_wallet", _uO("p_user_id" to u, "p_amount" to 50))) }.data as UTSJSONObject)["success"])
        val w = run { await(supaInstance.from("ml_user_wallets").rpc("withdraw_wallet", _uO("p_user_id" to u, "p_amount" to 20)).execute()) }
        assertEquals(30, (w.data as UTSJSONObject)["balance"])
        assertEquals(30, (query("SELECT balance FROM ml_user_wallets WHERE user_id = ?", u).single()["balance"] as Number).toInt())
        assertEquals(2, query("SELECT 1 FROM ml_wallet_transactions WHERE user_id = ?", u).size)

        TestBackend.insert("ml_categories", "name" to "Books", "sort_order" to 1)
        TestBackend.insert("ml_categories", "name" to "Toys", "sort_order" to 2)
        // executeAs maps each row of the array into a Cat.
        val cats = run { await(supaInstance.from("ml_categories").select("id, name").order("sort_order", null).executeAs<Cat>()) }
        assertEquals(listOf("Books", "Toys"), (cats.data as UTSArray<*>).map { (it as Cat).name })
        // A single row that does not parse into Cat (no name) is kept as it came.
        val one = run { await(supaInstance.from("ml_categories").select("id").eq("name", "Toys").single().executeAs<Cat>()) }
        assertEquals(listOf(query("SELECT id FROM ml_categories WHERE name = 'Toys'").single()["id"]), (one.data as UTSArray<*>).map { (it as UTSJSONObject)["id"] })
    }
}
