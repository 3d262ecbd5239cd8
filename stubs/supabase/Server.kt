// Stands in for the Supabase backend the app talks to: one HTTP server (JDK com.sun.net.httpserver)
// over PostgreSQL serving /rest/v1 (Rest.kt), /auth/v1 (Auth.kt) and /storage/v1 uploads.
package stubs.supabase

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Collections
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
fun json(vararg pairs: Pair<String, Any?>): String = gson.toJson(linkedMapOf(*pairs))

class ApiError(val status: Int, val body: String) : Exception(body)
fun apiError(status: Int, code: String, message: String) = ApiError(status, json("code" to code, "message" to message, "details" to null, "hint" to null))

class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = URLDecoder.decode(ex.requestURI.rawPath.replace("+", "%2B"), Charsets.UTF_8)
    val query: List<Pair<String, String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.map {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun text() = String(body, Charsets.UTF_8)
    /** The bearer token, null when absent or empty. */
    fun bearer(): String? = header("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
}

class Reply(val status: Int, val body: String?, val headers: Map<String, String> = emptyMap())

class SupaServer(
    val port: Int, val dbUrl: String, val dbUser: String, val dbPassword: String,
    val key: String, val storageDir: File,
) {
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val connections = Collections.synchronizedList(ArrayList<Connection>())
    private val local = ThreadLocal<Connection>()
    private val rest = Rest()
    private val auth = Auth(this)
    var log = false

    fun connect(url: String = dbUrl): Connection = DriverManager.getConnection(url, Properties().apply {
        setProperty("user", dbUser); setProperty("password", dbPassword)
        setProperty("stringtype", "unspecified") // values go in untyped; PostgreSQL casts them to the column type
    })

    /** Creates the sign-in tables and, with [schema], loads the app's schema.sql. */
    fun initDb(schema: Boolean) = connect().use { c ->
        c.createStatement().use { it.execute(Auth.DDL) }
        if (schema) c.createStatement().use {
            it.execute(SupaServer::class.java.getResource("/schema.sql")!!.readText())
        }
    }

    fun start(init: Boolean = false): SupaServer {
        initDb(init)
        pool = Executors.newFixedThreadPool(8)
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        synchronized(connections) { connections.forEach { runCatching { it.close() } }; connections.clear() }
    }

    /** Runs [block] in one transaction on this thread's connection. */
    fun <T> tx(block: (Connection) -> T): T {
        var c = local.get()
        if (c == null || !c.isValid(2)) {
            c = connect().also { it.autoCommit = false; connections.add(it); local.set(it) }
        }
        try {
            return block(c).also { c.commit() }
        } catch (e: Throwable) {
            c.rollback(); throw e
        }
    }

    /** Sets the user a REST or storage request acts as (auth.uid()): none for the anon key alone; 401 for a bad token, 403 for a wrong key. */
    fun requestUser(req: Req, c: Connection) {
        if (req.header("apikey") != key) throw ApiError(403, json("message" to "Invalid API key"))
        val token = req.bearer()
        if (token == null || token == key) return
        val uid = auth.userForToken(c, token) ?: throw ApiError(401, json("code" to "PGRST301", "message" to "JWT expired or invalid"))
        c.prepareStatement("SELECT set_config('request.user_id', ?, true)").use { it.setString(1, uid); it.execute() }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = Req(ex)
            when {
                req.path.startsWith("/rest/v1/rpc/") && req.method == "POST" -> tx { c ->
                    requestUser(req, c); rest.rpc(c, req.path.removePrefix("/rest/v1/rpc/"), req.text())
                }
                req.path.startsWith("/rest/v1/") -> tx { c ->
                    requestUser(req, c); rest.table(c, req, req.path.removePrefix("/rest/v1/"))
                }
                req.path.startsWith("/auth/v1/") -> tx { c -> auth.handle(c, req, req.path.removePrefix("/auth/v1/")) }
                req.path.startsWith("/storage/v1/object/") && req.method == "POST" -> tx { c ->
                    requestUser(req, c); upload(req, req.path.removePrefix("/storage/v1/object/"))
                }
                else -> Reply(404, json("message" to "no route for ${req.method} ${req.path}"))
            }
        } catch (e: ApiError) {
            Reply(e.status, e.body)
        } catch (e: SQLException) {
            // Every SQLSTATE of class 23 gives 409 and every other one gives 400. PostgREST
            // differs: it gives 409 only for foreign-key and unique violations (23503, 23505), and
            // maps other states, such as an undefined table, to 404, 401, 403 or 5xx.
            Reply(if (e.sqlState?.startsWith("23") == true) 409 else 400, json("code" to e.sqlState, "message" to e.message, "details" to null, "hint" to null))
        } catch (e: Throwable) {
            e.printStackTrace()
            Reply(500, json("message" to e.toString()))
        }
        send(ex, reply)
    }

    private fun send(ex: HttpExchange, r: Reply) {
        if (log) println("${ex.requestMethod} ${ex.requestURI} -> ${r.status}")
        ex.responseHeaders.set("content-type", "application/json; charset=utf-8")
        r.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val bytes = r.body?.toByteArray(Charsets.UTF_8)
        if (bytes == null || ex.requestMethod.equals("HEAD", true) || r.status == 204) {
            ex.sendResponseHeaders(r.status, -1)
        } else {
            ex.sendResponseHeaders(r.status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    /** POST /storage/v1/object/<bucket>/<path>: stores the (first) uploaded file under storageDir. */
    private fun upload(req: Req, key: String): Reply {
        val root = storageDir.toPath().toAbsolutePath().normalize()
        val target = root.resolve(key).normalize()
        if (!target.startsWith(root) || key.count { it == '/' } < 1) throw apiError(400, "InvalidKey", "Invalid key: $key")
        val type = req.header("Content-Type") ?: ""
        var data = req.body
        if (type.startsWith("multipart/form-data")) {
            val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim('"')
            val parts = String(data, Charsets.ISO_8859_1).split(boundary).drop(1).filter { !it.startsWith("--") }
            val part = parts.firstOrNull { it.substringBefore("\r\n\r\n").contains("filename=") } ?: parts.firstOrNull()
                ?: throw apiError(400, "InvalidRequest", "no file in the form")
            data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        target.parent.toFile().mkdirs()
        // Any first path segment is accepted as a bucket, and an existing file is silently
        // overwritten. Supabase Storage instead rejects an unknown bucket, and without x-upsert it
        // also rejects an object that already exists.
        target.toFile().writeBytes(data)
        return Reply(200, json("Key" to key))
    }
}

fun main(args: Array<String>) {
    val env = System.getenv()
    val server = SupaServer(
        port = env["SUPA_PORT"]?.toInt() ?: 54321,
        dbUrl = env["SUPA_DB_URL"] ?: "jdbc:postgresql://localhost:5432/mall",
        dbUser = env["SUPA_DB_USER"] ?: "postgres",
        dbPassword = env["SUPA_DB_PASSWORD"] ?: "postgres",
        key = env["SUPA_KEY"] ?: DEFAULT_ANON_KEY,
        storageDir = File(env["SUPA_STORAGE_DIR"] ?: File(System.getProperty("java.io.tmpdir"), "supa-storage").path),
    )
    server.log = true
    server.start(init = "--init" in args)
    println("Supabase stand-in on http://localhost:${server.port} over ${server.dbUrl}, anon key: ${server.key}")
    Thread.currentThread().join()
}

/** The anon key the app uses by default (SUPA_KEY unset). */
const val DEFAULT_ANON_KEY = "local-anon-key"
