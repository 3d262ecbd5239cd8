// Stands in for PostgREST (Supabase's /rest/v1): reads with select=, embeds through foreign keys,
// filters, order, limit, Range and counts; inserts, updates and deletes; rpc calls to SQL functions.
package stubs.supabase

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.sql.Connection
import java.sql.Types

data class Fk(val table: String, val column: String, val refTable: String, val refColumn: String)

/** Tables, views, their columns, single-column foreign keys and functions of schema public. */
class Catalog(c: Connection) {
    val columns = HashMap<String, MutableSet<String>>()
    val fks = ArrayList<Fk>()
    val functions = HashMap<String, MutableSet<String>>()

    init {
        c.createStatement().use { st ->
            st.executeQuery("""SELECT c.relname, a.attname FROM pg_attribute a JOIN pg_class c ON c.oid = a.attrelid
                JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = 'public' AND c.relkind IN ('r', 'v', 'm', 'p')
                AND a.attnum > 0 AND NOT a.attisdropped""").use { rs ->
                while (rs.next()) columns.getOrPut(rs.getString(1)) { LinkedHashSet() }.add(rs.getString(2))
            }
            // Only the first column of each foreign key is read, so a composite key is treated as
            // a single-column one; PostgREST embeds through composite keys as well.
            st.executeQuery("""SELECT t.relname, a.attname, r.relname, ra.attname FROM pg_constraint k
                JOIN pg_class t ON t.oid = k.conrelid JOIN pg_class r ON r.oid = k.confrelid
                JOIN pg_namespace n ON n.oid = t.relnamespace
                JOIN pg_attribute a ON a.attrelid = k.conrelid AND a.attnum = k.conkey[1]
                JOIN pg_attribute ra ON ra.attrelid = k.confrelid AND ra.attnum = k.confkey[1]
                WHERE k.contype = 'f' AND n.nspname = 'public' ORDER BY k.conname""").use { rs ->
                while (rs.next()) fks += Fk(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4))
            }
            st.executeQuery("""SELECT p.proname, coalesce(p.proargnames, '{}') FROM pg_proc p
                JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = 'public'""").use { rs ->
                while (rs.next()) functions.getOrPut(rs.getString(1)) { HashSet() }.addAll((rs.getArray(2).array as Array<*>).map { it.toString() })
            }
        }
    }
}

class Rest {
    @Volatile private var cached: Catalog? = null

    /** The catalog, read again once when [has] does not hold (the schema may have been loaded since). */
    private fun catalog(c: Connection, has: (Catalog) -> Boolean): Catalog {
        val cat = cached
        if (cat != null && has(cat)) return cat
        return Catalog(c).also { cached = it }
    }

    private fun relation(c: Connection, name: String): Catalog =
        catalog(c) { name in it.columns }.also {
            if (name !in it.columns) throw apiError(404, "PGRST205", "Could not find the table 'public.$name' in the schema cache")
        }

    private fun q(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

    private fun column(cat: Catalog, table: String, col: String): String {
        if (col !in cat.columns[table]!!) throw apiError(400, "42703", "column $table.$col does not exist")
        return q(col)
    }

    class Item(val alias: String?, val name: String, val hint: String?, val children: List<Item>?)

    /** Splits [s] at [sep] outside parentheses and double quotes. */
    private fun splitTop(s: String, sep: Char): List<String> {
        val out = ArrayList<String>(); var depth = 0; var quoted = false; var start = 0; var i = 0
        while (i < s.length) {
            val ch = s[i]
            when {
                quoted && ch == '\\' -> i++
                ch == '"' -> quoted = !quoted
                !quoted && ch == '(' -> depth++
                !quoted && ch == ')' -> depth--
                !quoted && depth == 0 && ch == sep -> { out += s.substring(start, i); start = i + 1 }
            }
            i++
        }
        out += s.substring(start)
        return out
    }

    private fun parseSelect(s: String): List<Item> = splitTop(s, ',').filter { it.isNotEmpty() }.map { part ->
        val paren = part.indexOf('(')
        val head = if (paren >= 0) part.substring(0, paren) else part
        if (paren >= 0 && !part.endsWith(")")) throw apiError(400, "PGRST100", "failed to parse select parameter ($s)")
        val children = if (paren >= 0) parseSelect(part.substring(paren + 1, part.length - 1)) else null
        val alias = if (':' in head) head.substringBefore(':') else null
        val rest = head.substringAfter(':')
        Item(alias, rest.substringBefore('!'), if ('!' in rest) rest.substringAfter('!') else null, children)
    }

    /**
     * The select list for [items] of [table] under [alias]. Each embed becomes a subquery joined through
     * a foreign key: to-one (this table references it) as an object, to-many as an array. `!inner` adds
     * an EXISTS condition to [where].
     */
    private fun selectList(c: Connection, table: String, items: List<Item>, depth: Int, where: MutableList<String>): String {
        val alias = q("t$depth")
        if (items.isEmpty()) return "$alias.*"
        return items.joinToString(", ") { item ->
            val cat = relation(c, table)
            if (item.children == null) {
                if (item.name == "*") "$alias.*" else "$alias.${column(cat, table, item.name)} AS ${q(item.alias ?: item.name)}"
            } else {
                val target = item.name
                relation(c, target)
                val child = q("t${depth + 1}")
                val childWhere = ArrayList<String>()
                val inner = selectList(c, target, item.children, depth + 1, childWhere)
                // When several foreign keys link the two tables, the first by constraint name is
                // used without notice, whereas PostgREST answers such ambiguous embeds with
                // PGRST201 unless a hint names the key; hints other than inner are ignored here.
                val out = cat.fks.firstOrNull { it.table == table && it.refTable == target }
                val into = cat.fks.firstOrNull { it.table == target && it.refTable == table }
                childWhere.add(0, when {
                    out != null -> "$child.${q(out.refColumn)} = $alias.${q(out.column)}"
                    into != null -> "$child.${q(into.column)} = $alias.${q(into.refColumn)}"
                    else -> throw apiError(400, "PGRST200", "Could not find a relationship between '$table' and '$target' in the schema cache")
                })
                val from = "FROM ${q(target)} AS $child WHERE ${childWhere.joinToString(" AND ")}"
                if (item.hint == "inner") where += "EXISTS (SELECT 1 $from)"
                if (out != null) "(SELECT row_to_json(_e) FROM (SELECT $inner $from) _e) AS ${q(item.alias ?: target)}"
                else "(SELECT coalesce(json_agg(_e), '[]') FROM (SELECT $inner $from) _e) AS ${q(item.alias ?: target)}"
            }
        }
    }

    private fun unquote(v: String): String =
        if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) v.substring(1, v.length - 1).replace(Regex("\\\\(.)"), "$1") else v

    /**
     * like and ilike values are bound as given, so * is not turned into %, unlike in PostgREST;
     * operators outside this map and in and is, such as fts or ov, fail with PGRST100.
     */
    private val ops = mapOf("eq" to "=", "neq" to "<>", "gt" to ">", "gte" to ">=", "lt" to "<", "lte" to "<=",
        "like" to "LIKE", "ilike" to "ILIKE", "cs" to "@>", "cd" to "<@")

    /** One condition `[not.]op.value` on [col]; the value goes to [params]. */
    private fun condition(cat: Catalog, table: String, col: String, expr: String, params: MutableList<String?>): String {
        val c = "\"t0\".${column(cat, table, col)}"
        val negate = expr.startsWith("not.")
        val e = expr.removePrefix("not.")
        val op = e.substringBefore('.')
        val v = e.substringAfter('.', "")
        val sql = when (op) {
            in ops -> { params += unquote(v); "$c ${ops[op]} ?" }
            "in" -> {
                val list = v.removeSurrounding("(", ")").let { if (it.isEmpty()) emptyList() else splitTop(it, ',').map(::unquote) }
                params += list
                if (list.isEmpty()) "false" else "$c IN (${list.joinToString(", ") { "?" }})"
            }
            "is" -> when (v.lowercase()) {
                "null" -> "$c IS NULL"; "true" -> "$c IS TRUE"; "false" -> "$c IS FALSE"; "unknown" -> "$c IS UNKNOWN"
                else -> throw apiError(400, "PGRST100", "failed to parse filter (is.$v)")
            }
            else -> throw apiError(400, "PGRST100", "failed to parse filter ($op.$v)")
        }
        return if (negate) "NOT ($sql)" else sql
    }

    /** `(a.eq.1,and(b.gt.2,c.is.null))` joined with [op]. */
    private fun logic(cat: Catalog, table: String, op: String, body: String, params: MutableList<String?>): String =
        splitTop(body.removeSurrounding("(", ")"), ',').joinToString(" $op ", "(", ")") { p ->
            when {
                p.startsWith("and(") -> logic(cat, table, "AND", p.removePrefix("and"), params)
                p.startsWith("or(") -> logic(cat, table, "OR", p.removePrefix("or"), params)
                p.startsWith("not.and(") -> "NOT " + logic(cat, table, "AND", p.removePrefix("not.and"), params)
                p.startsWith("not.or(") -> "NOT " + logic(cat, table, "OR", p.removePrefix("not.or"), params)
                else -> condition(cat, table, p.substringBefore('.'), p.substringAfter('.'), params)
            }
        }

    private fun bind(st: java.sql.PreparedStatement, params: List<String?>) =
        params.forEachIndexed { i, v -> if (v == null) st.setNull(i + 1, Types.OTHER) else st.setString(i + 1, v) }

    /** GET|HEAD|POST|PATCH|DELETE /rest/v1/<table>. */
    fun table(c: Connection, req: Req, table: String): Reply {
        val cat = relation(c, table)
        val prefer = (req.ex.requestHeaders["Prefer"] ?: emptyList()).flatMap { it.split(',') }.map { it.trim() }
        val where = ArrayList<String>()
        val params = ArrayList<String?>()
        var select = "*"; var order: String? = null; var limit: Int? = null
        // Every other key becomes a column filter, so offset, on_conflict, columns and filters on
        // embedded tables such as a.b=eq.1 end in a 42703 error here, while PostgREST accepts
        // them.
        for ((k, v) in req.query) when (k) {
            "select" -> select = v.filterNot { it.isWhitespace() }
            "order" -> order = v
            "limit" -> limit = v.toIntOrNull() ?: throw apiError(400, "PGRST100", "invalid limit $v")
            "or" -> where += logic(cat, table, "OR", v, params)
            "and" -> where += logic(cat, table, "AND", v, params)
            else -> where += condition(cat, table, k, v, params)
        }
        val representation = "return=representation" in prefer
        if (req.method == "GET" || req.method == "HEAD") {
            val selectSql = selectList(c, table, parseSelect(select), 0, where)
            val base = "FROM ${q(table)} AS \"t0\"" + if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")
            val orderSql = order?.split(',')?.filter { it.isNotEmpty() }?.joinToString(", ", " ORDER BY ") {
                // Only asc or desc may follow the column, so col.desc.nullslast, which PostgREST
                // accepts, is rejected.
                val dir = when (it.substringAfter('.', "asc")) { "asc" -> "ASC"; "desc" -> "DESC"; else -> throw apiError(400, "PGRST100", "failed to parse order ($it)") }
                "\"t0\".${column(cat, table, it.substringBefore('.'))} $dir"
            } ?: ""
            val range = req.header("Range")?.let { Regex("(\\d+)-(\\d*)").find(it) }
            val offset = range?.groupValues?.get(1)?.toInt() ?: 0
            val rangeRows = range?.groupValues?.get(2)?.toIntOrNull()?.let { it - offset + 1 }
            val rows = listOfNotNull(limit, rangeRows).minOrNull()
            val rowsSql = "SELECT $selectSql $base$orderSql" + (if (rows != null) " LIMIT CAST(? AS bigint)" else "") + " OFFSET CAST(? AS bigint)"
            val (n, array, first) = c.prepareStatement("SELECT count(*), coalesce(json_agg(_r), '[]')::text, (json_agg(_r) -> 0)::text FROM ($rowsSql) _r").use { st ->
                bind(st, params + listOfNotNull(rows?.toString(), offset.toString()))
                st.executeQuery().let { rs -> rs.next(); Triple(rs.getInt(1), rs.getString(2), rs.getString(3)) }
            }
            // Any count= preference gets an exact count, while PostgREST gives estimates for
            // planned and estimated.
            val total = if (prefer.any { it.startsWith("count=") }) c.prepareStatement("SELECT count(*) $base").use { st ->
                bind(st, params); st.executeQuery().let { rs -> rs.next(); rs.getLong(1).toString() }
            } else "*"
            val headers = mapOf("content-range" to (if (n == 0) "*" else "$offset-${offset + n - 1}") + "/" + total)
            // With no rows, single-object gives 406 with the body [], where PostgREST sends its
            // PGRST116 error object.
            if ("single-object" in prefer) {
                return if (n == 1) Reply(200, first, headers)
                else if (n == 0) Reply(406, "[]", headers)
                else Reply(406, json("code" to "PGRST116", "message" to "JSON object requested, multiple (or no) rows returned"), headers)
            }
            return Reply(200, array, headers)
        }
        val whereSql = if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")
        val (sql, bodyParam) = when (req.method) {
            "POST", "PATCH" -> {
                val body = JsonParser.parseString(req.text().ifBlank { "{}" })
                val rowsJson = if (body.isJsonArray) body.asJsonArray.toList() else listOf(body)
                val keys = LinkedHashSet<String>()
                rowsJson.forEach { r: JsonElement -> keys += r.asJsonObject.keySet() }
                val cols = keys.map { column(cat, table, it) }
                if (req.method == "POST") "INSERT INTO ${q(table)} AS \"t0\" (${cols.joinToString(", ")}) SELECT ${cols.joinToString(", ")} " +
                    "FROM json_populate_recordset(null::${q(table)}, ?::json) RETURNING \"t0\".*" to gson.toJson(rowsJson)
                else "UPDATE ${q(table)} AS \"t0\" SET ${cols.joinToString(", ") { "$it = _r.$it" }} " +
                    "FROM json_populate_record(null::${q(table)}, ?::json) AS _r$whereSql RETURNING \"t0\".*" to gson.toJson(body)
            }
            "DELETE" -> "DELETE FROM ${q(table)} AS \"t0\"$whereSql RETURNING \"t0\".*" to null
            else -> throw apiError(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
        }
        val array = c.prepareStatement("WITH _w AS ($sql) SELECT coalesce(json_agg(_w), '[]')::text FROM _w").use { st ->
            bind(st, listOfNotNull(bodyParam) + params)
            st.executeQuery().let { rs -> rs.next(); rs.getString(1) }
        }
        val status = if (req.method == "POST") 201 else if (representation) 200 else 204
        return Reply(status, if (representation) array else null)
    }

    /** POST /rest/v1/rpc/<fn> with the named arguments of the JSON body; the result goes back as JSON. */
    fun rpc(c: Connection, fn: String, bodyText: String): Reply {
        val body = JsonParser.parseString(bodyText.ifBlank { "{}" }).asJsonObject
        val cat = catalog(c) { fn in it.functions }
        val args = cat.functions[fn]
        if (args == null || !args.containsAll(body.keySet()))
            throw apiError(404, "PGRST202", "Could not find the function public.$fn(${body.keySet().joinToString(", ")}) in the schema cache")
        val keys = body.keySet().toList()
        val values = keys.map { k ->
            val v = body.get(k)
            if (v.isJsonNull) null else if (v.isJsonPrimitive) v.asString else v.toString()
        }
        val result = c.prepareStatement("SELECT to_json(${q(fn)}(${keys.joinToString(", ") { "${q(it)} => ?" }}))::text").use { st ->
            bind(st, values)
            // Only the first result row is read, so a set-returning function yields one value
            // rather than the JSON array that PostgREST returns.
            st.executeQuery().let { rs -> rs.next(); rs.getString(1) }
        }
        return Reply(200, result ?: "null")
    }
}
