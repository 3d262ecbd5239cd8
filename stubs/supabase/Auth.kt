// Stands in for Supabase Auth (/auth/v1): e-mail sign-up and sign-in, token refresh, the current
// user and password recovery; users with PBKDF2 password hashes and random expiring tokens in schema auth.
package stubs.supabase

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.sql.Connection
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Auth(private val server: SupaServer) {
    companion object {
        const val DDL = """
            CREATE SCHEMA IF NOT EXISTS auth;
            CREATE TABLE IF NOT EXISTS auth.users (
              id text PRIMARY KEY DEFAULT gen_random_uuid()::text,
              email text UNIQUE NOT NULL, password_hash text NOT NULL, created_at timestamptz DEFAULT now());
            CREATE TABLE IF NOT EXISTS auth.tokens (
              token text PRIMARY KEY, user_id text NOT NULL REFERENCES auth.users ON DELETE CASCADE,
              kind text NOT NULL, expires_at timestamptz NOT NULL);
        """
        const val ACCESS_SECONDS = 3600L
        const val REFRESH_SECONDS = 30 * 24 * 3600L
        private const val ITERATIONS = 20000
        private val random = SecureRandom()

        fun hash(password: String, salt: ByteArray = ByteArray(16).also { random.nextBytes(it) }, iterations: Int = ITERATIONS): String {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded
            val b64 = Base64.getEncoder()
            return "pbkdf2-sha256$$iterations$${b64.encodeToString(salt)}$${b64.encodeToString(key)}"
        }

        fun verify(password: String, stored: String): Boolean {
            val parts = stored.split('$')
            val again = hash(password, Base64.getDecoder().decode(parts[2]), parts[1].toInt())
            return MessageDigest.isEqual(again.toByteArray(), stored.toByteArray())
        }

        /** Adds a user; null when the e-mail is taken. */
        fun createUser(c: Connection, email: String, password: String): String? =
            c.prepareStatement("INSERT INTO auth.users (email, password_hash) VALUES (?, ?) ON CONFLICT (email) DO NOTHING RETURNING id").use {
                it.setString(1, email.trim().lowercase()); it.setString(2, hash(password))
                it.executeQuery().let { rs -> if (rs.next()) rs.getString(1) else null }
            }
    }

    fun handle(c: Connection, req: Req, path: String): Reply {
        val grant = req.query.firstOrNull { it.first == "grant_type" }?.second
        if (req.header("apikey") != server.key)
            throw ApiError(403, json("message" to "Invalid API key"))
        val body = if (req.method == "POST" && req.body.isNotEmpty()) JsonParser.parseString(req.text()).asJsonObject else JsonObject()
        fun str(k: String) = body.get(k)?.takeIf { it.isJsonPrimitive }?.asString
        return when {
            req.method == "POST" && path == "signup" -> {
                val email = str("email"); val password = str("password")
                // Only a blank e-mail or an empty password is refused here; Supabase Auth also
                // rejects a malformed address and a password shorter than its minimum length.
                if (email.isNullOrBlank() || password.isNullOrEmpty()) return fail(400, "validation_failed", "Signup requires a valid email and password")
                val id = createUser(c, email, password) ?: return fail(422, "user_already_exists", "User already registered")
                Reply(200, session(c, id, null))
            }
            req.method == "POST" && path == "token" && grant == "password" -> {
                val row = c.prepareStatement("SELECT id, password_hash FROM auth.users WHERE email = ?").use {
                    it.setString(1, (str("email") ?: "").trim().lowercase())
                    it.executeQuery().let { rs -> if (rs.next()) rs.getString(1) to rs.getString(2) else null }
                }
                if (row == null || !verify(str("password") ?: "", row.second)) return fail(400, "invalid_credentials", "Invalid login credentials")
                Reply(200, session(c, row.first, null))
            }
            req.method == "POST" && path == "token" && grant == "refresh_token" -> {
                val refresh = str("refresh_token") ?: ""
                val uid = lookup(c, refresh, "refresh") ?: return fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                // Supabase Auth rotates refresh tokens, answering each use with a new one and
                // revoking the old one; this stub hands the same token back.
                Reply(200, session(c, uid, refresh)) // the refresh token is kept, so parallel refreshes all succeed
            }
            req.method == "POST" && path == "token" -> fail(400, "unsupported_grant_type", "unsupported grant_type")
            req.method == "GET" && path == "user" -> {
                val uid = req.bearer()?.let { userForToken(c, it) } ?: return fail(401, "bad_jwt", "invalid or expired token")
                Reply(200, gson.toJson(user(c, uid)))
            }
            req.method == "POST" && path == "recover" -> {
                val uid = c.prepareStatement("SELECT id FROM auth.users WHERE email = ?").use {
                    it.setString(1, (str("email") ?: "").trim().lowercase())
                    it.executeQuery().let { rs -> if (rs.next()) rs.getString(1) else null }
                }
                // No mail goes out here: the recovery token is stored and printed instead.
                if (uid != null) println("recovery token for ${str("email")}: ${issue(c, uid, "recovery", ACCESS_SECONDS)}")
                Reply(200, "{}")
            }
            else -> fail(404, "not_found", "no route for ${req.method} /auth/v1/$path")
        }
    }

    fun userForToken(c: Connection, token: String): String? = lookup(c, token, "access")

    private fun lookup(c: Connection, token: String, kind: String): String? =
        c.prepareStatement("SELECT user_id FROM auth.tokens WHERE token = ? AND kind = ? AND expires_at > now()").use {
            it.setString(1, token); it.setString(2, kind)
            it.executeQuery().let { rs -> if (rs.next()) rs.getString(1) else null }
        }

    private fun issue(c: Connection, uid: String, kind: String, seconds: Long): String {
        // Tokens are random strings checked by a table lookup, unlike the signed JWTs of Supabase
        // Auth, so no claims such as the user id or expiry can be read out of an access token.
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        c.prepareStatement("INSERT INTO auth.tokens (token, user_id, kind, expires_at) VALUES (?, ?, ?, now() + ? * interval '1 second')").use {
            it.setString(1, token); it.setString(2, uid); it.setString(3, kind); it.setLong(4, seconds); it.execute()
        }
        return token
    }

    private fun user(c: Connection, uid: String): Map<String, Any?> =
        c.prepareStatement("SELECT id, email, to_json(created_at)#>>'{}' FROM auth.users WHERE id = ?").use {
            it.setString(1, uid)
            val rs = it.executeQuery().also { rs -> rs.next() }
            // The user object carries only these five fields; Supabase Auth's also has metadata,
            // identities and confirmation times, which are absent here.
            linkedMapOf("id" to rs.getString(1), "aud" to "authenticated", "role" to "authenticated",
                "email" to rs.getString(2), "created_at" to rs.getString(3))
        }

    private fun session(c: Connection, uid: String, refresh: String?): String = json(
        "access_token" to issue(c, uid, "access", ACCESS_SECONDS),
        "token_type" to "bearer",
        "expires_in" to ACCESS_SECONDS,
        "expires_at" to System.currentTimeMillis() / 1000 + ACCESS_SECONDS,
        "refresh_token" to (refresh ?: issue(c, uid, "refresh", REFRESH_SECONDS)),
        "user" to user(c, uid),
    )

    private fun fail(status: Int, code: String, msg: String) = Reply(status, json("code" to status, "error_code" to code, "msg" to msg))
}
