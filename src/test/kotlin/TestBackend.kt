package testsupport

import stubs.supabase.Auth
import stubs.supabase.DEFAULT_ANON_KEY
import stubs.supabase.SupaServer
import java.net.URI
import java.nio.file.Files
import java.sql.Connection
import java.sql.Types

/**
 * The backend replacement for tests: started once per JVM on the port of the app's SUPA_URL, over a
 * fresh database `mall_test_<port>` with the app's schema; plus JDBC helpers to make rows and read what is stored.
 */
object TestBackend {
    val url: String = System.getenv("SUPA_URL") ?: "http://localhost:54321"
    val key: String = System.getenv("SUPA_KEY") ?: DEFAULT_ANON_KEY
    private val adminUrl = System.getenv("SUPA_DB_URL") ?: "jdbc:postgresql://localhost:5432/mall"
    private val dbName = "mall_test_" + URI(url).port
    val dbUrl = adminUrl.substringBefore('?').substringBeforeLast('/') + "/" + dbName

    val server: SupaServer by lazy {
        SupaServer(URI(url).port, dbUrl, System.getenv("SUPA_DB_USER") ?: "postgres", System.getenv("SUPA_DB_PASSWORD") ?: "postgres",
            key, Files.createTempDirectory("supa-storage").toFile()).apply {
            connect(adminUrl).use { c ->
                c.createStatement().use { it.execute("DROP DATABASE IF EXISTS $dbName WITH (FORCE)"); it.execute("CREATE DATABASE $dbName") }
            }
            start(init = true)
            Runtime.getRuntime().addShutdownHook(Thread { stop() })
        }
    }
    private val db: Connection by lazy { server.connect() }

    /** Starts the server (once); call it before the app's first request. */
    fun start(): SupaServer = server

    /** Empties every table, the sign-in users and tokens included. */
    fun reset() {
        val tables = query("SELECT format('%I.%I', schemaname, tablename) AS t FROM pg_tables WHERE schemaname IN ('public', 'auth')").map { it["t"] }
        db.createStatement().use { it.execute("TRUNCATE ${tables.joinToString(", ")} CASCADE") }
    }

    /** A sign-in user (as /auth/v1/signup makes one); returns its id. */
    fun user(email: String, password: String = "secret1"): String {
        start()
        return Auth.createUser(db, email, password)!!
    }

    /** Inserts one row (strings are cast to the column type, JSON text into jsonb); returns its id. */
    fun insert(table: String, vararg values: Pair<String, Any?>): String =
        query("INSERT INTO \"$table\" (${values.joinToString(", ") { "\"${it.first}\"" }}) VALUES (${values.joinToString(", ") { "?" }}) RETURNING id",
            *values.map { it.second }.toTypedArray()).single()["id"] as String

    /** Runs [sql] with [params]; the rows as column-to-value maps (jsonb as its text). */
    fun query(sql: String, vararg params: Any?): List<Map<String, Any?>> {
        start()
        return db.prepareStatement(sql).use { st ->
            params.forEachIndexed { i, v -> if (v == null) st.setNull(i + 1, Types.OTHER) else st.setObject(i + 1, v) }
            if (!st.execute()) return emptyList()
            val rs = st.resultSet
            val rows = ArrayList<Map<String, Any?>>()
            while (rs.next()) rows += (1..rs.metaData.columnCount).associate { i ->
                rs.metaData.getColumnLabel(i) to rs.getObject(i).let { if (it is org.postgresql.util.PGobject) it.value else it }
            }
            rows
        }
    }
}
