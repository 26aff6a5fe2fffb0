/**
 * Stand-in for an OAuth2 / OpenID Connect server laid out as Keycloak's; no sign-in server is
 * rebuilt here. It serves only the token introspection endpoint, from a JSON data file (see
 * data.json beside it): the realm, one client's id and secret, and the claims of each token.
 * It also serves as an HTTP proxy's target, since an absolute request URI is routed by its path.
 */
package oauth2server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Starts the stand-in on 127.0.0.1; port 0 takes a free port, which the returned server tells.
 */
fun startOAuth2Server(port: Int, dataFile: File): HttpServer {
    val data = Json.parseJson(dataFile.readText()).jsonObject
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange -> exchange.use { introspect(exchange = it, data = data) } }
    server.start()
    return server
}

/**
 * Arguments: the port and the data file.
 */
fun main(args: Array<String>) {
    val server = startOAuth2Server(port = args[0].toInt(), dataFile = File(args[1]))
    println("OAuth2 server stand-in listening on http://127.0.0.1:${server.address.port}")
}

private fun introspect(exchange: HttpExchange, data: JsonObject) {
    val realm = data.getPrimitive("realm").content
    if (exchange.requestURI.path != "/realms/$realm/protocol/openid-connect/token/introspect") {
        return send(exchange = exchange, status = 404, body = """{"error":"realm or path not found"}""")
    }
    val form = String(exchange.requestBody.readBytes(), StandardCharsets.UTF_8).split("&")
        .map { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, StandardCharsets.UTF_8) } }
        .associate { it[0] to it.getOrElse(1) { "" } }
    if (form["client_id"] != data.getPrimitive("clientId").content ||
        form["client_secret"] != data.getPrimitive("clientSecret").content) {
        return send(exchange = exchange, status = 401, body = """{"error":"invalid client credentials"}""")
    }
    val claims = form["token"]?.let { data.getObject("tokens").getObjectOrNull(it) }
    val expiry = claims?.getPrimitiveOrNull("exp")?.long
    // A token counts as active here only by being listed and unexpired. Keycloak also checks its
    // signature and session.
    val active = claims != null && (expiry == null || expiry > System.currentTimeMillis() / 1000)
    val answer = if (active) claims!!.content + ("active" to JsonPrimitive(true)) else mapOf("active" to JsonPrimitive(false))
    send(exchange = exchange, status = 200, body = JsonObject(answer).toString())
}

private fun send(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray(StandardCharsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
