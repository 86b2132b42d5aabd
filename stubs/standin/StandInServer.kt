// Stand-in for the outside servers this app talks to, which cannot be had here: the branding
// panel (SBP panel), a player-API playlist server and a OneStream playlist server. One HTTP server
// answers all three from its data file (stubs/standin/data.json), checking credentials and tokens.
// "${SELF}" in the data stands for this server's own address.
//
// Requests and replies:
//   POST /panel/dns  {"device_id": id}      -> {"dns": "a" or "a, b"}; unknown id: 404 {"error"}
//   GET  /player_api.php?username&password  -> {"user_info": {"auth": 1, "status", "exp_date"}}; wrong: {"user_info": {"auth": 0}}
//        ...&action=get_live_categories | get_live_streams | get_vod_categories | get_vod_streams
//                 | get_series_categories | get_series -> a JSON list; wrong credentials: 401
//        ...&action=get_series_info&series_id -> {"episodes": {"1": [...]}}; unknown series: 404
//   GET  /xmltv.php?username&password       -> XMLTV: an hour-long programme each hour, a day either
//                                              side of now, for every live channel
//   GET  /onestream/token?username&password -> {"token"}; wrong: 401 {"error"}
//   With the header "Authorization: <token>"; a bad token: 401 {"error"}:
//   GET  /onestream/account                 -> as the player API's account check
//   GET  /onestream/{live|movies|series}/{categories|streams} -> {"data": [{"id", "name", "category_id",
//                                              "stream_url", "icon", "epg_channel_id", "added"}]}
//   GET  /onestream/series/{id}             -> as get_series_info
//   GET  /onestream/epg                     -> as xmltv.php
//
// Run alone: java -cp "target/classes:<the class path>" standin.StandInServerKt [port] [data file] (README)
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StandInServer(port: Int = 0, dataFile: File = File("stubs/standin/data.json")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address = "http://127.0.0.1:${server.address.port}"
    private val data = JsonParser.parseString(dataFile.readText().replace("\${SELF}", address)).asJsonObject
    private val tokens = ConcurrentHashMap<String, JsonObject>()

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, error(e.toString()))
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }

    private fun reply(exchange: HttpExchange, code: Int, body: Any, type: String = "application/json") {
        val bytes = (if (body is JsonElement) Gson().toJson(body) else body.toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun account(username: String?, password: String?): JsonObject? = data.getAsJsonArray("accounts")
        .map { it.asJsonObject }
        .firstOrNull { it["username"].asString == username && it["password"].asString == password }

    private fun userInfo(account: JsonObject?) = JsonObject().apply {
        add("user_info", JsonObject().apply {
            addProperty("auth", if (account == null) 0 else 1)
            if (account != null) {
                add("status", account["status"])
                add("exp_date", account["exp_date"])
            }
        })
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = query(exchange)
        when {
            path == "/panel/dns" -> {
                val device = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject["device_id"]?.asString
                val dns = data.getAsJsonObject("panel_devices")[device ?: ""]
                if (dns == null) reply(exchange, 404, error("unknown device"))
                else reply(exchange, 200, JsonObject().apply { add("dns", dns) })
            }
            path == "/player_api.php" || path == "/xmltv.php" -> {
                val account = account(params["username"], params["password"])
                val action = params["action"]
                when {
                    path == "/xmltv.php" && account != null -> reply(exchange, 200, xmltv(), "application/xml")
                    action == null && path == "/player_api.php" -> reply(exchange, 200, userInfo(account))
                    account == null -> reply(exchange, 401, error("invalid credentials"))
                    action == "get_series_info" -> seriesInfo(exchange, params["series_id"])
                    else -> {
                        val key = action.orEmpty().removePrefix("get_")
                        val list = data.getAsJsonArray(key)
                        if (list == null) reply(exchange, 404, error("unknown action")) else reply(exchange, 200, list)
                    }
                }
            }
            path == "/onestream/token" -> {
                val account = account(params["username"], params["password"])
                if (account == null) {
                    reply(exchange, 401, error("invalid credentials"))
                } else {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = account
                    reply(exchange, 200, JsonObject().apply { addProperty("token", token) })
                }
            }
            path.startsWith("/onestream/") -> {
                val account = tokens[exchange.requestHeaders.getFirst("Authorization") ?: ""]
                val parts = path.removePrefix("/onestream/").split('/')
                when {
                    account == null -> reply(exchange, 401, error("invalid token"))
                    parts == listOf("account") -> reply(exchange, 200, userInfo(account))
                    parts == listOf("epg") -> reply(exchange, 200, xmltv(), "application/xml")
                    parts.size == 2 && parts[0] == "series" && parts[1] != "categories" && parts[1] != "streams" ->
                        seriesInfo(exchange, parts[1])
                    else -> oneStreamList(exchange, parts)
                }
            }
            else -> reply(exchange, 404, error("not found"))
        }
    }

    private fun seriesInfo(exchange: HttpExchange, seriesId: String?) {
        val info = data.getAsJsonObject("series_info")[seriesId ?: ""]
        if (info == null) reply(exchange, 404, error("unknown series")) else reply(exchange, 200, info)
    }

    /** The player-API content in the OneStream shape. */
    private fun oneStreamList(exchange: HttpExchange, parts: List<String>) {
        val kind = mapOf("live" to "live", "movies" to "vod", "series" to "series")[parts.getOrNull(0)]
        val key = when (parts.getOrNull(1)) {
            "categories" -> "${kind}_categories"
            "streams" -> if (kind == "series") "series" else "${kind}_streams"
            else -> null
        }
        val list = data.getAsJsonArray(key ?: "")
        if (kind == null || list == null) {
            reply(exchange, 404, error("not found"))
            return
        }
        val out = JsonArray()
        list.map { it.asJsonObject }.forEach { item ->
            out.add(JsonObject().apply {
                val id = (item["stream_id"] ?: item["series_id"] ?: item["category_id"]).asString
                addProperty("id", id)
                add("name", item["name"] ?: item["category_name"])
                if (parts[1] == "streams") {
                    add("category_id", item["category_id"])
                    add("icon", item["stream_icon"] ?: item["cover"])
                    add("epg_channel_id", item["epg_channel_id"])
                    add("added", item["added"] ?: item["last_modified"])
                    addProperty("stream_url", "$address/onestream/play/$id")
                }
            })
        }
        reply(exchange, 200, JsonObject().apply { add("data", out) })
    }

    private fun xmltv(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val titles = data.getAsJsonArray("programme_titles").map { it.asString }
        val hour = 3_600_000L
        val thisHour = System.currentTimeMillis() / hour * hour
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        data.getAsJsonArray("live_streams").map { it.asJsonObject["epg_channel_id"].asString }.forEachIndexed { channel, id ->
            for (h in -24..24) {
                val start = thisHour + h * hour
                val title = titles[Math.floorMod(h + channel, titles.size)]
                xml.append("<programme start=\"${format.format(Date(start))}\" stop=\"${format.format(Date(start + hour))}\" channel=\"$id\">")
                    .append("<title>$title</title></programme>\n")
            }
        }
        return xml.append("</tv>\n").toString()
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(args.getOrNull(0)?.toInt() ?: 8085, File(args.getOrNull(1) ?: "stubs/standin/data.json")).start()
    println("Stand-in panel and playlist servers on ${server.address}")
}
