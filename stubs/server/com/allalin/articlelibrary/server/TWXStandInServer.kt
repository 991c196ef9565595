// Stand-in for the distribution server (reader API, downloads, analytics, entitlements), which cannot be had here:
// serves one sample publication from stubs/server/data on the settings' host and port, and records what the app posts.
package com.allalin.articlelibrary.server

import android.database.sqlite.SQLiteDatabase
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The stand-in server: `val server = TWXStandInServer.start()`, then `server.stop()`; posts land in [posts]. */
class TWXStandInServer private constructor(readerUrl: String, analyticsUrl: String) {
    private val readerPath = URI(readerUrl).path
    private val analyticsPath = URI(analyticsUrl).path

    /** A request the app posted: its path below the API base ("purchase", "analytics-submit", "analytics/submit"...). */
    class Post(val path: String, val query: Map<String, String>, val form: Map<String, String>, val body: String)

    val posts = CopyOnWriteArrayList<Post>()
    /** Paths of every request served, in order (GETs and POSTs), e.g. "application", "download/article/...". */
    val requests = CopyOnWriteArrayList<String>()
    /** The query of every request served, in the order of [requests]. */
    val queries = CopyOnWriteArrayList<Map<String, String>>()
    /** Project ids the server knows; tests may clear it to make the sample project unknown. */
    val projects = mutableSetOf(PROJECT_ID)
    private val http = HttpServer.create(InetSocketAddress(URI(readerUrl).host, URI(readerUrl).port), 0)
    private val searchDb: File = buildSearchDb()

    fun posts(path: String): List<Post> = posts.filter { it.path == path }

    fun stop() {
        http.stop(0)
        searchDb.delete()
        if (running === this) running = null
    }

    init {
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, error(e.toString()))
            } finally {
                exchange.close()
            }
        }
        http.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = parse(ex.requestURI.rawQuery)
        val rel = when {
            path.startsWith(readerPath) -> path.removePrefix(readerPath)
            path.startsWith(analyticsPath) -> "analytics/" + path.removePrefix(analyticsPath)
            else -> return send(ex, 404, error("Not found"))
        }
        requests.add(rel)
        queries.add(query)
        if (ex.requestMethod == "POST") return post(ex, rel, query)
        val base = "http://" + ex.requestHeaders.getFirst("Host") + readerPath
        val parts = rel.split("/")
        when {
            rel == "application" -> {
                if (query["app_key"] !in projects) return send(ex, 404, error("Invalid app key"))
                sendTagged(ex, application(base).toString(2).toByteArray(), "application/json")
            }
            parts[0] == "files" && parts.size == 2 -> sendFile(ex, File(DATA, "files/" + parts[1]))
            parts[0] == "download" && parts.size >= 3 -> {
                if (parts[2] !in projects) return send(ex, 404, error("Invalid app key"))
                when (parts[1]) {
                    "resources" -> sendTagged(ex, resources(), "application/zip")
                    "search" -> send(ex, 200, searchDb.readBytes(), "application/x-sqlite3")
                    "article" -> article(ex, base, parts.getOrNull(3))
                    else -> send(ex, 404, error("Not found"))
                }
            }
            else -> send(ex, 404, error("Not found"))
        }
    }

    private fun post(ex: HttpExchange, rel: String, query: Map<String, String>) {
        var bytes = ex.requestBody.readBytes()
        if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") bytes = GZIPInputStream(bytes.inputStream()).readBytes()
        val body = String(bytes)
        val form = if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) parse(body) else emptyMap()
        posts.add(Post(rel, query, form, body))
        when (rel) {
            "entitlements/signin" -> {
                if (form["username"].isNullOrEmpty() || form["password_value"].isNullOrEmpty()) {
                    return send(ex, 401, error("Please enter your user name and password."))
                }
                send(ex, 200, JSONObject().put("token", "token-" + form["username"]).toString().toByteArray())
            }
            "purchase", "register-push-token", "register-test-device", "report-a-problem", "analytics-submit", "analytics/submit" ->
                send(ex, 200, JSONObject().put("result", "ok").toString().toByteArray())
            else -> send(ex, 404, error("Not found"))
        }
    }

    private fun article(ex: HttpExchange, base: String, itemId: String?) {
        val items = application(base).getJSONArray("items")
        val item = (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { it.getString("id") == itemId }
            ?: return send(ex, 404, error("Unknown item"))
        if (item.optBoolean("isPackaged")) {
            val folder = File(DATA, "articles/$itemId")
            send(ex, 200, zip(folder.listFiles()!!.sortedBy { it.name }.map { it.name to it.readBytes() }), "application/zip")
        } else {
            sendFile(ex, File(DATA, "files/" + item.getString("contentUrlString").substringAfterLast('/')))
        }
    }

    private fun application(base: String) = JSONObject(File(DATA, "application.json").readText().replace("{base}", base))

    /** The templates at the package root and the project's font under fonts/. */
    private fun resources(): ByteArray {
        val entries = File(DATA, "templates").listFiles()!!.sortedBy { it.name }.map { it.name to it.readBytes() }
        val font = javaClass.classLoader!!.getResourceAsStream("fonts/$FONT")?.use { it.readBytes() }
        return zip(if (font != null) entries + ("fonts/$FONT" to font) else entries)
    }

    /** The full-text search database: one row per item with its title, texts and article text. */
    private fun buildSearchDb(): File {
        val file = File.createTempFile("stand-in-search", ".sqlite")
        file.delete()
        val items = application("").getJSONArray("items")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, text)")
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val id = item.getString("id")
                val texts = item.optJSONObject("textLibrary")?.let { t -> t.keys().asSequence().map { t.getString(it) }.toList() } ?: emptyList()
                val article = File(DATA, "articles/$id/index.json").takeIf { it.exists() }?.let { JSONObject(it.readText()).optString("body") } ?: ""
                val text = (listOf(item.optString("title")) + texts + article.replace(Regex("<[^>]+>"), " ")).joinToString(" ")
                db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf(id, text))
            }
        }
        return file
    }

    private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name).apply { time = 0 })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun sendFile(ex: HttpExchange, file: File) {
        if (!file.isFile) return send(ex, 404, error("Not found"))
        val type = mapOf("png" to "image/png", "pdf" to "application/pdf", "mp4" to "video/mp4")[file.extension]
        send(ex, 200, file.readBytes(), type ?: "application/octet-stream")
    }

    /** Answers with an ETag; 304 without a body when the request's If-None-Match names it. */
    private fun sendTagged(ex: HttpExchange, bytes: ByteArray, type: String) {
        val tag = "\"" + MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) } + "\""
        ex.responseHeaders.add("ETag", tag)
        ex.responseHeaders.add("Cache-Control", "no-cache")
        if (ex.requestHeaders.getFirst("If-None-Match") == tag) {
            ex.sendResponseHeaders(304, -1)
        } else {
            send(ex, 200, bytes, type)
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun error(message: String) = JSONObject().put("error", message).toString().toByteArray()

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    companion object {
        const val PROJECT_ID = "sample-project"
        const val ROOT_COLLECTION = "col-root"
        const val DETAIL_COLLECTION = "col-features"
        const val PAID_COLLECTION = "col-paid"
        const val PAID_PRODUCT = "reader.collection.paid"
        private const val FONT = "Arvo-Regular.ttf"
        /** Item ids by content type (all in the root collection but the detail and paid collections' articles). */
        val ITEMS = mapOf(
            "article" to "item-article", "image" to "item-image", "movie" to "item-movie", "pdf" to "item-pdf",
            "weblink" to "item-weblink", "collection-link" to "item-link-features", "paid-collection-link" to "item-link-paid",
            "embedded-webviewer" to "item-embedded", "detail-article" to "item-feature-offline", "paid-article" to "item-paid-story"
        )
        val DATA = File(System.getProperty("user.dir"), "stubs/server/data")
        private val SETTINGS = File(System.getProperty("user.dir"), "src/main/res/raw/twx_settings.json")

        @Volatile private var running: TWXStandInServer? = null

        /** Starts the server on the settings' api_base_url (stopping one left running by this class loader). */
        @JvmStatic
        fun start(): TWXStandInServer {
            running?.stop()
            val settings = JSONObject(SETTINGS.readText())
            return TWXStandInServer(settings.getString("api_base_url"), settings.getString("new_analytics_api_url")).also { running = it }
        }

        /** Stops the server left running, if any. */
        @JvmStatic
        fun stopRunning() = running?.stop()
    }
}
