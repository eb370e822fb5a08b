// Replaces: the hosted Supabase backend (GoTrue auth, PostgREST REST/RPC, Storage, Edge Functions) in front of a local PostgreSQL.
package standin

import io.ktor.http.*
import io.ktor.server.application.*
import io.ktor.server.cio.*
import io.ktor.server.engine.*
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.websocket.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.postgresql.PGConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.*
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Types
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

val env: Map<String, String> = System.getenv()
fun setting(name: String, default: String) = System.getProperty(name) ?: env[name.uppercase().replace('.', '_')] ?: default
val port = setting("standin.port", "54321").toInt()
val dbUrl = setting("standin.db.url", "jdbc:postgresql://127.0.0.1:54322/lifecompanion?user=postgres")
val jwtSecret = setting("standin.jwt.secret", "lifecompanion-stand-in-jwt-secret-not-for-production")
val storageDir = File(setting("standin.storage.dir", "/tmp/lifecompanion-standin/storage"))
val buckets = setOf("chat-images", "discussion-images", "avatars")

class ApiError(val status: Int, val body: JsonObject) : Exception(body.toString())
fun fail(status: Int, code: String, message: String): Nothing =
    throw ApiError(status, buildJsonObject { put("code", code); put("message", message); put("details", JsonNull); put("hint", JsonNull) })
fun authFail(status: Int, code: String, msg: String): Nothing = throw ApiError(status, buildJsonObject {
    put("code", status); put("error_code", code); put("msg", msg); put("error", code); put("error_description", msg) })

// ---- JWT (HS256) ----
fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
fun hmac(s: String): ByteArray = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtSecret.toByteArray(), "HmacSHA256")) }.doFinal(s.toByteArray())
fun sign(claims: JsonObject): String {
    val hp = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
    return hp + "." + b64(hmac(hp))
}
fun verify(token: String): JsonObject {
    val p = token.split('.')
    if (p.size != 3 || !MessageDigest.isEqual(b64(hmac(p[0] + "." + p[1])).toByteArray(), p[2].toByteArray())) fail(401, "PGRST301", "JWT could not be decoded")
    val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(p[1]))).jsonObject
    if ((claims["exp"]?.jsonPrimitive?.longOrNull ?: Long.MAX_VALUE) < System.currentTimeMillis() / 1000) fail(401, "PGRST303", "JWT expired")
    return claims
}
val anonKey = sign(buildJsonObject { put("iss", "supabase-stand-in"); put("role", "anon"); put("iat", 1700000000); put("exp", 4102444800) })
/** The app's configured anon key (ServerConfig's default), taken as the anon role like [anonKey]. */
val appKey = setting("standin.anon.key", "local-anon-key")
/** The signed-in user's id (JWT sub), or null for the anon key / no token. */
fun ApplicationCall.uid(): String? {
    // Only the Authorization header is read, and a request without it counts as anonymous; the
    // hosted Supabase gateway refuses with 401 any request that carries no apikey header.
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: return null
    if (token == appKey) return null
    val c = verify(token)
    return if (c["role"]?.jsonPrimitive?.content == "authenticated") c["sub"]?.jsonPrimitive?.content else null
}

// ---- database ----
suspend fun <T> db(uid: String?, readOnly: Boolean = false, block: (Connection) -> T): T = withContext(Dispatchers.IO) {
    DriverManager.getConnection(dbUrl).use { c ->
        c.autoCommit = false
        try {
            if (readOnly) c.createStatement().use { it.execute("set transaction read only") }
            // Only the user id is passed to the database, and the queries keep running as the
            // connection's own role. PostgREST instead switches to the token's role, anon or
            // authenticated, so grants and the tables' own policies are not in force here.
            c.rows("select set_config('request.jwt.claim.sub', ?, true)", listOf(uid ?: ""))
            block(c).also { c.commit() }
        } catch (e: Throwable) { c.rollback(); throw e }
    }
}
/** Runs [sql]; parameters go as untyped literals so PostgreSQL infers each one's type from where it stands. */
fun Connection.rows(sql: String, ps: List<String?> = emptyList()): List<List<String?>> = prepareStatement(sql).use { st ->
    ps.forEachIndexed { i, v -> if (v == null) st.setNull(i + 1, Types.VARCHAR) else st.setObject(i + 1, v, Types.OTHER) }
    if (!st.execute()) return emptyList()
    st.resultSet.use { rs -> buildList { while (rs.next()) add((1..rs.metaData.columnCount).map { rs.getString(it) }) } }
}
fun Connection.one(sql: String, ps: List<String?> = emptyList()): String? = rows(sql, ps).firstOrNull()?.firstOrNull()

class Column(val default: String?, val identity: Boolean, val type: String)
class Fk(val src: String, val srcCol: String, val dst: String, val dstCol: String)
lateinit var columns: Map<String, Map<String, Column>>   // "table" or "fms.table" -> columns
lateinit var pks: Map<String, List<String>>
lateinit var fks: List<Fk>
fun key(schema: String, table: String) = if (schema == "public") table else "$schema.$table"
fun loadCatalog() = DriverManager.getConnection(dbUrl).use { c ->
    columns = c.rows("""select n.nspname, cl.relname, a.attname, pg_get_expr(d.adbin, d.adrelid), a.attidentity <> '', format_type(a.atttypid, a.atttypmod) from pg_attribute a
        join pg_class cl on cl.oid = a.attrelid join pg_namespace n on n.oid = cl.relnamespace
        left join pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum
        where n.nspname in ('public','fms') and cl.relkind in ('r','v') and a.attnum > 0 and not a.attisdropped order by a.attnum""")
        .groupBy { key(it[0]!!, it[1]!!) }.mapValues { (_, r) -> r.associate { it[2]!! to Column(it[3], it[4] == "t", it[5]!!) } }
    pks = c.rows("""select n.nspname, cl.relname, a.attname from pg_index i join pg_class cl on cl.oid = i.indrelid
        join pg_namespace n on n.oid = cl.relnamespace join pg_attribute a on a.attrelid = cl.oid and a.attnum = any(i.indkey)
        where i.indisprimary and n.nspname in ('public','fms')""").groupBy { key(it[0]!!, it[1]!!) }.mapValues { (_, r) -> r.map { it[2]!! } }
    fks = c.rows("""select cl.relname, a.attname, cf.relname, af.attname from pg_constraint k join pg_class cl on cl.oid = k.conrelid
        join pg_class cf on cf.oid = k.confrelid join pg_namespace n on n.oid = cl.relnamespace
        join pg_attribute a on a.attrelid = k.conrelid and a.attnum = k.conkey[1] join pg_attribute af on af.attrelid = k.confrelid and af.attnum = k.confkey[1]
        where k.contype = 'f' and n.nspname = 'public' and cf.relnamespace = n.oid""").map { Fk(it[0]!!, it[1]!!, it[2]!!, it[3]!!) } +
        Fk("discussion_reactions", "topic_id", "discussion_topics", "id")
}

// ---- row visibility per table ('@' = the row's alias); read, then write (insert/update/delete) ----
class Rule(val read: String, val write: String = read)
const val OWN = "@.user_id = auth.uid()"
const val TOPIC_VISIBLE = "(select v.is_public or v.user_id = auth.uid() or auth.uid()::text = any(v.participants) from public.discussion_topics v where v.id = @.topic_id)"
/**
 * Row access is decided by these hand-written predicates, which are spliced into every query.
 * PostgREST leaves this to the database's row-level security policies. A table missing from this
 * map answers 404 here even when it exists in the database.
 */
val rules: Map<String, Rule> = mapOf(
    "profiles" to Rule("true", "@.id = auth.uid()"),
    "discussion_topics" to Rule("(@.is_public or @.user_id = auth.uid() or auth.uid()::text = any(@.participants))",
        "(@.user_id = auth.uid() or auth.uid()::text = any(@.participants))"),
    "discussion_comments" to Rule(TOPIC_VISIBLE, OWN), "discussion_topic_reactions" to Rule(TOPIC_VISIBLE, OWN),
    "discussion_reactions" to Rule(TOPIC_VISIBLE, "false"), "discussion_comment_reactions" to Rule("true", OWN),
    "chat_messages" to Rule("auth.uid() in (@.sender_id, @.receiver_id)"),
    "chat_connections" to Rule("auth.uid() in (@.requester_id, @.recipient_id)"),
    "fms_balances" to Rule("@.account_id in (select a.id from public.accounts a where a.user_id = auth.uid())"),
    "user_roles" to Rule(OWN, "false"), "subscriptions" to Rule(OWN, "false"), "user_summary" to Rule(OWN, "false"),
) + listOf("user_sessions", "todos", "memos", "events", "contact", "crypto_payments", "accounts", "fms_portfolio", "watchlist",
    "alerts", "user_passwords").associateWith { Rule(OWN) } +
    listOf("app_settings", "pro_features", "country_codes", "supported_cryptos", "fms_sdata", "fms_my_signal", "fms.codes", "fms.countries",
        "fms.symbols", "fms.symbolstats", "fms.sta", "fms.fms_my_signal", "fms.fms_top_buy", "fms.fms_top_sell", "fms.fms_fdata")
        .associateWith { Rule("true", "false") }

// ---- PostgREST request parsing ----
val ident = Regex("[A-Za-z_][A-Za-z0-9_]*")
fun q(id: String): String = if (ident.matches(id)) "\"$id\"" else fail(400, "PGRST100", "invalid name '$id'")
fun splitTop(s: String): List<String> {
    val out = mutableListOf<String>(); var depth = 0; var quoted = false; val cur = StringBuilder()
    for (ch in s) {
        when {
            ch == '"' -> quoted = !quoted
            !quoted && (ch == '(' || ch == '{') -> depth++
            !quoted && (ch == ')' || ch == '}') -> depth--
            !quoted && depth == 0 && ch == ',' -> { out += cur.toString(); cur.clear(); continue }
        }
        cur.append(ch)
    }
    if (cur.isNotBlank()) out += cur.toString()
    return out
}
fun unq(v: String) = if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) v.substring(1, v.length - 1) else v

sealed class Sel
data class Col(val name: String, val alias: String?) : Sel()
data class Emb(val alias: String?, val name: String, val hint: String?, val items: List<Sel>) : Sel()
val aliased = Regex("^([A-Za-z_][A-Za-z0-9_]*):(?!:)(.*)$")
fun parseSelect(s: String): List<Sel> = splitTop(s).map { it.trim() }.filter { it.isNotEmpty() }.map { p ->
    val open = p.indexOf('(')
    val head = if (open < 0) p else p.substring(0, open).trim()
    val m = aliased.find(head); val alias = m?.groupValues?.get(1); val name = (m?.groupValues?.get(2) ?: head).trim()
    if (open < 0) Col(name.substringBefore("::"), alias)
    else Emb(alias, name.substringBefore('!'), name.substringAfter('!', "").ifEmpty { null }, parseSelect(p.substring(open + 1, p.lastIndexOf(')'))))
}
fun pred(k: String, alias: String, write: Boolean = false): String {
    val r = rules[k] ?: fail(404, "PGRST205", "Could not find the table '$k' in the schema cache")
    return "(" + (if (write) r.write else r.read).replace("@", alias) + ")"
}
/** Select list over alias [a] of [table], embedding related tables through their foreign keys. */
fun selectList(schema: String, table: String, items: List<Sel>, a: String, depth: Int = 0): String = items.joinToString(", ") { s ->
    when (s) {
        is Col -> if (s.name == "*") "$a.*" else "$a.${q(s.name)} as ${q(s.alias ?: s.name)}"
        is Emb -> {
            // Embedding follows only the first column of each public-schema foreign key, plus the
            // one pair added by hand in loadCatalog. PostgREST also follows multi-column keys and
            // other schemas.
            val fk = fks.firstOrNull { it.src == table && it.srcCol == s.name }
                ?: fks.firstOrNull { it.src == table && it.dst == s.name && (s.hint == null || it.srcCol == s.hint) }
            val back = if (fk == null) fks.firstOrNull { it.src == s.name && it.dst == table && (s.hint == null || it.srcCol == s.hint) }
                ?: fail(400, "PGRST200", "Could not find a relationship between '$table' and '${s.name}' in the schema cache") else null
            val target = fk?.dst ?: back!!.src
            val x = "x$depth"
            val from = "${q(schema)}.${q(target)} $x where " + (if (fk != null) "$x.${q(fk.dstCol)} = $a.${q(fk.srcCol)}"
                else "$x.${q(back!!.srcCol)} = $a.${q(back.dstCol)}") + " and " + pred(key(schema, target), x)
            val name = q(s.alias ?: s.name)
            when {
                s.items == listOf(Col("count", null)) -> "(select json_build_array(json_build_object('count', count(*))) from $from) as $name"
                fk != null -> "(select row_to_json(e) from (select ${selectList(schema, target, s.items, x, depth + 1)} from $from limit 1) e) as $name"
                else -> "(select coalesce(json_agg(e), '[]') from (select ${selectList(schema, target, s.items, x, depth + 1)} from $from) e) as $name"
            }
        }
    }
}
val binary = mapOf("eq" to "=", "neq" to "<>", "gt" to ">", "gte" to ">=", "lt" to "<", "lte" to "<=", "cs" to "@>", "cd" to "<@", "ov" to "&&")
fun cond(a: String, col: String, opv: String, ps: MutableList<String?>): String {
    val neg = opv.startsWith("not."); val rest = if (neg) opv.substring(4) else opv
    val op = rest.substringBefore('.'); val v = rest.substringAfter('.', "")
    val c = "$a.${q(col)}"
    // Only these operators exist here; PostgREST's others, such as fts, match, isdistinct or the
    // any/all modifiers, answer 400 PGRST100.
    val e = when (op) {
        in binary -> { ps += unq(v); "$c ${binary[op]} ?" }
        "like", "ilike" -> { ps += unq(v).replace('*', '%'); "$c::text $op ?" }
        "in" -> { val vs = splitTop(v.trim().removeSurrounding("(", ")")).map { unq(it.trim()) }; ps += vs
            if (vs.isEmpty()) "false" else "$c in (${vs.joinToString { "?" }})" }
        "is" -> "$c is " + (v.lowercase().takeIf { it in setOf("null", "true", "false", "unknown") } ?: fail(400, "PGRST100", "bad is value"))
        else -> fail(400, "PGRST100", "unsupported operator '$op'")
    }
    return if (neg) "not ($e)" else e
}
fun logic(a: String, op: String, body: String, ps: MutableList<String?>): String =
    splitTop(body.trim().removeSurrounding("(", ")")).joinToString(" $op ", "(", ")") { p ->
        val t = p.trim()
        when {
            t.startsWith("or(") -> logic(a, "or", t.substring(2), ps)
            t.startsWith("and(") -> logic(a, "and", t.substring(3), ps)
            else -> cond(a, t.substringBefore('.'), t.substringAfter('.'), ps)
        }
    }
val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict", "apikey")
fun filters(params: Parameters, a: String, ps: MutableList<String?>): String = params.entries().flatMap { (k, vs) ->
    vs.mapNotNull { v -> when (k) { in reserved -> null; "or" -> logic(a, "or", v, ps); "and" -> logic(a, "and", v, ps); else -> cond(a, k, v, ps) } }
}.joinToString("") { " and $it" }
fun orderBy(v: String?, a: String): String = if (v.isNullOrBlank()) "" else " order by " + v.split(',').joinToString { o ->
    val p = o.trim().split('.')
    "$a.${q(p[0])}" + p.drop(1).joinToString("") { m ->
        mapOf("asc" to " asc", "desc" to " desc", "nullsfirst" to " nulls first", "nullslast" to " nulls last")[m] ?: fail(400, "PGRST100", "bad order '$m'")
    }
}
/**
 * Paging works only through the limit and offset query parameters. A Range header and Prefer count
 * are ignored and no Content-Range header is sent, whereas PostgREST honours the first two and
 * always sends Content-Range.
 */
fun limits(params: Parameters) = listOfNotNull(params["limit"]?.toIntOrNull()?.let { " limit $it" }, params["offset"]?.toIntOrNull()?.let { " offset $it" }).joinToString("")

suspend fun ApplicationCall.json(text: String, status: HttpStatusCode = HttpStatusCode.OK) = respondText(text, ContentType.Application.Json, status)
suspend fun ApplicationCall.body(): JsonElement = receiveText().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it) }
fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** Answers rows as PostgREST does: an array, or one object when asked for application/vnd.pgrst.object+json. */
suspend fun ApplicationCall.rowsAnswer(rows: String, status: HttpStatusCode) {
    if (request.headers["Accept"]?.contains("vnd.pgrst.object") != true) return json(rows, status)
    val arr = Json.parseToJsonElement(rows).jsonArray
    if (arr.size != 1) fail(406, "PGRST116", "JSON object requested, multiple (or no) rows returned")
    json(arr[0].toString(), status)
}

suspend fun rest(call: ApplicationCall, method: HttpMethod) {
    val table = call.parameters["table"]!!
    val schema = (if (method == HttpMethod.Get || method == HttpMethod.Head) call.request.headers["Accept-Profile"] else call.request.headers["Content-Profile"]) ?: "public"
    val k = key(schema, table)
    val meta = columns[k]
    if (meta == null || k !in rules) fail(404, "PGRST205", "Could not find the table '$schema.$table' in the schema cache")
    val target = "${q(schema)}.${q(table)}"
    val items = parseSelect(call.parameters["select"] ?: "*")
    val uid = call.uid()
    val prefer = call.request.headers.getAll("Prefer").orEmpty().joinToString(",")
    val answer = "(select coalesce(json_agg(r), '[]') from (select ${selectList(schema, table, items, "t")} from w t) r)::text"
    val check = "(select coalesce(bool_and(${pred(k, "t", true)}), true) from w t)"
    val ps = mutableListOf<String?>()
    val sql = when (method) {
        HttpMethod.Get, HttpMethod.Head -> {
            val where = filters(call.request.queryParameters, "t", ps)
            val rows = db(uid, readOnly = true) { it.one("select coalesce(json_agg(r), '[]')::text from (select ${selectList(schema, table, items, "t")} " +
                "from $target t where ${pred(k, "t")}$where${orderBy(call.parameters["order"], "t")}${limits(call.parameters)}) r", ps) }!!
            return call.rowsAnswer(rows, HttpStatusCode.OK)
        }
        HttpMethod.Post -> {
            val body = call.body()
            val list = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
            val names = (call.parameters["columns"]?.split(',')?.map { unq(it.trim()) } ?: list.flatMap { it.keys }.distinct())
                .filter { it in meta }   // keys the table lacks are dropped
                .filter { n -> meta[n]!!.let { it.default == null && !it.identity } || list.any { r -> r[n].let { it != null && it !is JsonNull } } }
            if (names.isEmpty()) fail(400, "PGRST102", "All object keys must match")
            // A column with a default also gets that default when the body sends an explicit null,
            // unlike PostgREST, which stores the null it is given.
            val exprs = names.joinToString { n -> meta[n]!!.default?.let { d -> "coalesce(j.${q(n)}, $d)" } ?: "j.${q(n)}" }
            val conflict = call.parameters["on_conflict"]?.split(',')?.map { it.trim() } ?: pks[k].orEmpty()
            val updates = names.filter { it !in conflict }
            val onConflict = when {
                "resolution=merge-duplicates" in prefer && updates.isNotEmpty() -> " on conflict (${conflict.joinToString { q(it) }}) do update set " +
                    updates.joinToString { "${q(it)} = excluded.${q(it)}" } + " where ${pred(k, "t", true)}"
                "resolution=" in prefer -> " on conflict (${conflict.joinToString { q(it) }}) do nothing"
                else -> ""
            }
            ps += JsonArray(list).toString()
            "with w as (insert into $target as t (${names.joinToString { q(it) }}) select $exprs from json_populate_recordset(null::$target, ?::json) j" +
                "$onConflict returning t.*) select $answer, $check"
        }
        HttpMethod.Patch -> {
            val body = call.body().jsonObject
            val names = body.keys.filter { it in meta }.ifEmpty { fail(400, "PGRST102", "Empty or invalid update body") }
            ps += body.toString()
            val where = filters(call.request.queryParameters, "t", ps)
            "with w as (update $target as t set ${names.joinToString { "${q(it)} = j.${q(it)}" }} from json_populate_record(null::$target, ?::json) j " +
                "where ${pred(k, "t", true)}$where returning t.*) select $answer, $check"
        }
        else -> "with w as (delete from $target as t where ${pred(k, "t", true)}${filters(call.request.queryParameters, "t", ps)} returning t.*) select $answer, true"
    }
    val rows = db(uid) { c -> c.rows(sql, ps).first().let { r ->
        if (r[1] != "t") fail(403, "42501", "new row violates row-level security policy for table \"$table\""); r[0]!! } }
    val created = method == HttpMethod.Post
    if ("return=representation" in prefer) call.rowsAnswer(rows, if (created) HttpStatusCode.Created else HttpStatusCode.OK)
    else call.respond(if (created) HttpStatusCode.Created else HttpStatusCode.NoContent)
}

// ---- RPC ----
val rpcs = setOf("check_feature_usage", "increment_feature_usage", "propagate_profile_update")
suspend fun rpc(call: ApplicationCall) {
    val fn = call.parameters["fn"]!!
    val args = call.body().jsonObject
    val uid = call.uid()
    // Only exec_sql and the three functions in rpcs can be called, and only by POST. PostgREST
    // calls any function in an exposed schema and also accepts GET for functions that only read.
    val out = when (fn) {
        "exec_sql" -> {   // the app's own SELECT text, rows back as a JSON array
            val query = args["query"].str()?.trim()?.trimEnd(';') ?: fail(400, "PGRST100", "query is required")
            db(uid, readOnly = true) { it.one("select coalesce(json_agg(t), '[]')::text from ($query) t") }
        }
        in rpcs -> db(uid) { c ->
            val names = args.keys.toList()
            c.one("select public.${q(fn)}(${names.joinToString { "${q(it)} => ?" }})::text", names.map { args[it].let { v -> if (v is JsonPrimitive) v.str() else v?.toString() } })
        }
        else -> fail(404, "PGRST202", "Could not find the function public.$fn in the schema cache")
    }
    call.json(out ?: "null")
}

// ---- Auth (GoTrue subset) ----
val random = SecureRandom()
fun Connection.userJson(id: String): JsonObject = Json.parseToJsonElement(one("""select json_build_object('id', id, 'aud', 'authenticated',
    'role', 'authenticated', 'email', email, 'email_confirmed_at', created_at, 'confirmed_at', created_at, 'last_sign_in_at', last_sign_in_at,
    'app_metadata', json_build_object('provider', 'email', 'providers', json_build_array('email')), 'user_metadata', raw_user_meta_data,
    'identities', '[]'::json, 'created_at', created_at, 'updated_at', updated_at, 'is_anonymous', false)::text from auth.users where id = ?""", listOf(id))!!).jsonObject
fun Connection.session(id: String): JsonObject {
    rows("update auth.users set last_sign_in_at = now() where id = ?", listOf(id))
    val user = userJson(id)
    val now = System.currentTimeMillis() / 1000; val exp = now + 3600
    val refresh = ByteArray(24).also { random.nextBytes(it) }.let { b64(it) }
    // Each session adds a new refresh token, and the token presented for a refresh is never
    // revoked. GoTrue rotates refresh tokens and revokes the one that was used.
    rows("insert into auth.refresh_tokens(token, user_id) values (?, ?)", listOf(refresh, id))
    val access = sign(buildJsonObject { put("sub", id); put("email", user["email"]!!); put("role", "authenticated"); put("aud", "authenticated")
        put("iat", now); put("exp", exp); put("session_id", UUID.randomUUID().toString()); put("is_anonymous", false) })
    return buildJsonObject { put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600); put("expires_at", exp)
        put("refresh_token", refresh); put("user", user) }
}

fun Route.api(method: HttpMethod, path: String, body: suspend RoutingContext.() -> Unit) = route(path, method) {
    handle {
        try { body() } catch (e: ApiError) { call.json(e.body.toString(), HttpStatusCode.fromValue(e.status)) }
        catch (e: java.sql.SQLException) {
            val status = when (e.sqlState) { "23505" -> 409; "42501" -> 403; "42P01", "42883" -> 404; else -> 400 }
            // Only these SQLSTATEs get their own status and everything else becomes 400; PostgREST
            // maps more of them, for example 23503 to 409.
            call.json(buildJsonObject { put("code", e.sqlState); put("message", e.message?.substringBefore("\n  Where:")); put("details", JsonNull); put("hint", JsonNull) }.toString(),
                HttpStatusCode.fromValue(status))
        }
        catch (e: kotlinx.serialization.SerializationException) { call.json(buildJsonObject { put("code", "PGRST102"); put("message", "Invalid JSON body") }.toString(), HttpStatusCode.BadRequest) }
    }
}

fun contentType(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> ContentType.Image.JPEG; "png" -> ContentType.Image.PNG; "gif" -> ContentType.Image.GIF; "webp" -> ContentType("image", "webp")
    else -> ContentType.Application.OctetStream
}
fun objectFile(bucket: String, path: List<String>): File {
    if (bucket !in buckets) fail(400, "404", "Bucket not found")
    if (path.isEmpty() || path.any { it.isEmpty() || it == "." || it == ".." || '/' in it || '\\' in it }) fail(400, "400", "Invalid key")
    return File(storageDir, (listOf(bucket) + path).joinToString("/"))
}
fun storageError(status: Int, error: String, message: String): Nothing =
    throw ApiError(if (status == 404) 404 else 400, buildJsonObject { put("statusCode", status.toString()); put("error", error); put("message", message) })

fun main() {
    loadCatalog()
    println("stand-in on http://127.0.0.1:$port\nanon key: $appKey (or $anonKey)")
    Thread(::listenChanges).apply { isDaemon = true }.start()
    embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/realtime/v1/websocket") { realtime(this, call.request.queryParameters["apikey"]) }
            api(HttpMethod.Get, "/auth/v1/health") { call.json("""{"name":"GoTrue stand-in","version":"1"}""") }
            api(HttpMethod.Post, "/auth/v1/signup") {
                val b = call.body().jsonObject
                val email = b["email"].str()?.trim()?.lowercase()?.takeIf { '@' in it } ?: authFail(400, "validation_failed", "Unable to validate email address: invalid format")
                val password = b["password"].str() ?: authFail(400, "validation_failed", "Signup requires a valid password")
                if (password.length < 6) authFail(422, "weak_password", "Password should be at least 6 characters.")
                val user = db(null) { c ->
                    if (c.one("select id from auth.users where email = ?", listOf(email)) != null) authFail(422, "user_already_exists", "User already registered")
                    val id = c.one("insert into auth.users(email, encrypted_password, raw_user_meta_data) values (?, crypt(?, gen_salt('bf')), ?::jsonb) returning id",
                        listOf(email, password, (b["data"] as? JsonObject ?: JsonObject(emptyMap())).toString()))!!
                    c.userJson(id)
                }
                // Signup answers with the bare user and no session, as GoTrue does when email
                // confirmation is on, yet the user already counts as confirmed. A password grant
                // is therefore needed afterwards to get tokens.
                call.json(user.toString())
            }
            api(HttpMethod.Post, "/auth/v1/token") {
                val b = call.body().jsonObject
                val s = db(null) { c ->
                    when (call.parameters["grant_type"]) {
                        "password" -> c.session(c.one("select id from auth.users where email = lower(?) and encrypted_password is not null " +
                            "and encrypted_password = crypt(?, encrypted_password)", listOf(b["email"].str()?.trim() ?: "", b["password"].str() ?: ""))
                            ?: authFail(400, "invalid_credentials", "Invalid login credentials"))
                        "refresh_token" -> c.session(c.one("select user_id from auth.refresh_tokens where token = ? and not revoked", listOf(b["refresh_token"].str() ?: ""))
                            ?: authFail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found"))
                        else -> authFail(400, "unsupported_grant_type", "unsupported_grant_type")
                    }
                }
                call.json(s.toString())
            }
            api(HttpMethod.Get, "/auth/v1/user") {
                val uid = call.uid() ?: authFail(401, "no_authorization", "This endpoint requires a Bearer token")
                call.json(db(uid) { it.userJson(uid) }.toString())
            }
            api(HttpMethod.Post, "/auth/v1/logout") {
                call.uid()?.let { uid -> db(uid) { it.rows("update auth.refresh_tokens set revoked = true where user_id = ?", listOf(uid)) } }
                call.respond(HttpStatusCode.NoContent)
            }
            api(HttpMethod.Post, "/auth/v1/recover") {   // recorded only: no mail leaves this machine
                val email = call.body().jsonObject["email"].str()?.trim()?.lowercase() ?: authFail(400, "validation_failed", "email is required")
                db(null) { it.rows("insert into auth.recovery_requests(email, user_id) values (?, (select id from auth.users where email = ?))", listOf(email, email)) }
                call.json("{}")
            }
            for (m in listOf(HttpMethod.Get, HttpMethod.Head, HttpMethod.Post, HttpMethod.Patch, HttpMethod.Delete))
                api(m, "/rest/v1/{table}") { rest(call, m) }
            api(HttpMethod.Post, "/rest/v1/rpc/{fn}") { rpc(call) }
            for (m in listOf(HttpMethod.Post, HttpMethod.Put)) api(m, "/storage/v1/object/{bucket}/{path...}") {
                call.uid() ?: storageError(403, "Unauthorized", "sign-in required to upload")
                val bucket = call.parameters["bucket"]!!; val path = call.parameters.getAll("path").orEmpty()
                val f = objectFile(bucket, path)
                if (f.exists() && m == HttpMethod.Post && call.request.headers["x-upsert"] != "true") storageError(409, "Duplicate", "The resource already exists")
                val bytes = call.receive<ByteArray>()
                withContext(Dispatchers.IO) { f.parentFile.mkdirs(); f.writeBytes(bytes) }
                call.json(buildJsonObject { put("Key", "$bucket/${path.joinToString("/")}"); put("Id", UUID.nameUUIDFromBytes(f.path.toByteArray()).toString()) }.toString())
            }
            // Only the public download path is served; Storage's authenticated object download and
            // signed URLs have no route here.
            api(HttpMethod.Get, "/storage/v1/object/public/{bucket}/{path...}") {
                val path = call.parameters.getAll("path").orEmpty()
                val f = objectFile(call.parameters["bucket"]!!, path)
                if (!f.isFile) storageError(404, "not_found", "Object not found")
                call.respondBytes(withContext(Dispatchers.IO) { f.readBytes() }, contentType(f.name))
            }
            api(HttpMethod.Post, "/functions/v1/{name}") { functions(call) }
            api(HttpMethod.Get, "/api/v3/PublicHolidays/{year}/{cc}") { holidays(call) }
        }
    }.start(wait = true)
}

// ---- Edge functions ----
suspend fun functions(call: ApplicationCall) {
    val uid = call.uid()
    when (call.parameters["name"]) {
        "get-market-data" -> call.json(db(uid, true) { it.one("select coalesce(json_agg(json_build_object('name', name, 'value', value, 'change', change, " +
            "'trend', trend) order by rank, name), '[]')::text from fms.market_data") }!!)
        "get-exchange-rates" -> call.json(db(uid, true) { it.one("""select json_build_object('rates', coalesce((select json_object_agg(base, r) from
            (select base, json_object_agg(quote, rate) r from fms.exchange_rates group by base) x), '{}'), 'last_updated',
            coalesce((select max(updated_at) from fms.exchange_rates), now()), 'source', 'stand-in')::text""") }!!)
        // billing stand-in: never grants a trial or a payment (a test may put a subscription row in the database itself)
        "start-pro-trial" -> call.json("""{"error":"trial_not_granted","message":"The billing stand-in grants no trial"}""", HttpStatusCode.PaymentRequired)
        "verify-crypto-payment" -> call.json("""{"success":false,"error":"Payment not verified"}""")
        else -> call.json("""{"code":"NOT_FOUND","message":"Requested function was not found"}""", HttpStatusCode.NotFound)
    }
}

// ---- Public-holiday service (replaces the Nager.Date API the app's HolidayRepository calls): holidays.txt's fixed dates in the year asked ----
val holidayRules: Map<String, List<List<String>>> = File(setting("standin.holidays", "holidays.txt")).readLines()
    .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('|').map(String::trim) }.groupBy { it[0] }
suspend fun holidays(call: ApplicationCall) {
    val year = call.parameters["year"]!!.toIntOrNull() ?: fail(400, "400", "invalid year")
    val cc = call.parameters["cc"]!!.uppercase()
    val rules = holidayRules[cc] ?: return call.respond(HttpStatusCode.NotFound)
    // Every rule is a fixed month and day repeated in each year, with fixed and global set to true
    // and counties null. Nager.Date also returns movable holidays and regional ones together with
    // their counties.
    call.json(JsonArray(rules.map { (_, day, local, name) -> buildJsonObject { put("date", "%04d-%s".format(year, day)); put("localName", local)
        put("name", name); put("countryCode", cc); put("fixed", true); put("global", true); put("counties", JsonNull); put("launchYear", JsonNull)
        put("types", JsonArray(listOf(JsonPrimitive("Public")))) } }).toString())
}

// ---- Realtime (Phoenix JSON protocol, vsn 1.0.0): postgres_changes from the tables' NOTIFY triggers ----
class Joined(@Volatile var uid: String?, val changes: List<JsonObject>)
class Socket(val ws: DefaultWebSocketServerSession, val channels: MutableMap<String, Joined> = ConcurrentHashMap())
val sockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
val changeIds = AtomicInteger(1)
val scope = CoroutineScope(Dispatchers.IO)
fun message(topic: String, event: String, payload: JsonObject, ref: JsonElement?) =
    buildJsonObject { put("topic", topic); put("event", event); put("payload", payload); put("ref", ref ?: JsonNull) }.toString()
fun tokenUid(token: String?): String? = try {
    token?.let { verify(it) }?.takeIf { it["role"]?.jsonPrimitive?.content == "authenticated" }?.get("sub")?.jsonPrimitive?.content
} catch (e: ApiError) { null }

suspend fun realtime(ws: DefaultWebSocketServerSession, apikey: String?) {
    val socket = Socket(ws); sockets += socket
    try {
        for (frame in ws.incoming) {
            val m = (frame as? Frame.Text)?.let { Json.parseToJsonElement(it.readText()).jsonObject } ?: continue
            val topic = m["topic"].str() ?: continue; val ref = m["ref"]
            val payload = m["payload"] as? JsonObject ?: JsonObject(emptyMap())
            var response = JsonObject(emptyMap())
            when (m["event"].str()) {
                "phx_join" -> {
                    val changes = (payload["config"]?.jsonObject?.get("postgres_changes") as? JsonArray).orEmpty()
                        .map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(changeIds.getAndIncrement()))) }
                    socket.channels[topic] = Joined(tokenUid(payload["access_token"].str() ?: apikey), changes)
                    response = buildJsonObject { put("postgres_changes", JsonArray(changes)) }
                }
                "access_token" -> socket.channels[topic]?.uid = tokenUid(payload["access_token"].str())
                "phx_leave" -> socket.channels.remove(topic)
            }
            ws.send(Frame.Text(message(topic, "phx_reply", buildJsonObject { put("status", "ok"); put("response", response) }, ref)))
            if (m["event"].str() == "phx_join") ws.send(Frame.Text(message(topic, "system", buildJsonObject { put("status", "ok")
                put("message", "Subscribed to PostgreSQL"); put("extension", "postgres_changes"); put("channel", topic.removePrefix("realtime:")) }, null)))
        }
    } finally { sockets -= socket }
}

fun matches(cfg: JsonObject, change: JsonObject, row: JsonObject?): Boolean {
    if ((cfg["schema"].str() ?: "public") != change["schema"].str()) return false
    if (cfg["table"].str().let { it != null && it != "*" && it != change["table"].str() }) return false
    if (cfg["event"].str().let { it != null && it != "*" && it != change["type"].str() }) return false
    val filter = cfg["filter"].str() ?: return true
    // Only column=eq.value filters work here; any other filter matches no row, whereas Supabase
    // Realtime also accepts neq, lt, lte, gt, gte and in.
    val col = filter.substringBefore('='); val v = filter.substringAfter("=eq.", "\u0000")
    return row?.get(col)?.let { (it as? JsonPrimitive)?.content } == v
}
suspend fun dispatch(change: JsonObject) {
    val table = change["table"].str() ?: return
    val row = (change["record"] as? JsonObject) ?: (change["old_record"] as? JsonObject)
    // Changes are looked up by the bare table name and checked against public.table, so only
    // public-schema tables reach subscribers, although Supabase Realtime serves other schemas too.
    val meta = columns[table] ?: return
    val data = JsonObject(change.filterValues { it !is JsonNull } + ("columns" to JsonArray(meta.map { (n, c) -> buildJsonObject { put("name", n); put("type", c.type) } })) +
        ("errors" to JsonNull))
    for (socket in sockets) for ((topic, joined) in socket.channels) {
        val ids = joined.changes.filter { matches(it, change, row) }.map { it["id"]!! }
        if (ids.isEmpty() || row == null) continue
        val visible = try { db(joined.uid, true) { it.one("select exists(select 1 from json_populate_record(null::public.${q(table)}, ?::json) t where ${pred(table, "t")})",
            listOf(row.toString())) } == "t" } catch (e: Exception) { false }
        if (visible) socket.ws.send(Frame.Text(message(topic, "postgres_changes", buildJsonObject { put("ids", JsonArray(ids)); put("data", data) }, null)))
    }
}
fun listenChanges() {
    while (true) try {
        DriverManager.getConnection(dbUrl).use { c ->
            c.createStatement().use { it.execute("listen standin_changes") }
            val pg = c.unwrap(PGConnection::class.java)
            while (true) pg.getNotifications(10_000)?.forEach { n ->
                val change = Json.parseToJsonElement(n.parameter).jsonObject
                scope.launch { try { dispatch(change) } catch (e: Exception) { } }
            }
        }
    } catch (e: Exception) { Thread.sleep(2000) }
}
