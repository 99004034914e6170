/*
 * Serves the game over HTTP on port 8080. GET requests return the bundled index.html, an SVG QR
 * code for this device's LAN URL, or the caller's game state. POST requests to the /api routes are
 * read by length and parsed by Json.parse. Their fields are cast one by one and handed to
 * GameEngine, whose JSON text goes back unchanged. Any RuntimeException on the way, from bad JSON
 * to a missing or mistyped field, becomes a 400 JSON error, and unknown method and path pairs get
 * a 404.
 */
package net.melleren.statki

import android.content.res.AssetManager
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.net.Inet4Address
import java.net.NetworkInterface

/** Serwer HTTP gry na porcie 8080: strona, kod QR i API silnika w JSON. */
class GameServer(private val engine: GameEngine, private val assets: AssetManager) : NanoHTTPD(8080) {

    companion object {
        private const val JSON = "application/json; charset=utf-8"

        /** The first up, non-loopback IPv4 of this device; 127.0.0.1 when there is none. */
        fun lanAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress ?: "127.0.0.1"
    }

    @Suppress("UNCHECKED_CAST")
    override fun serve(s: IHTTPSession): Response = try {
        // Matching on the method and path together means a known path with the wrong method, such
        // as GET /api/join, falls through to the 404 branch.
        when (s.method to s.uri) {
            Method.GET to "/" -> ok("text/html; charset=utf-8", assets.open("index.html").use { String(it.readBytes(), Charsets.UTF_8) })
            Method.GET to "/qr.svg" -> ok("image/svg+xml", Qr.renderSvg("http://${lanAddress()}:8080/"))
            // The token comes from the query string; when it is absent the engine receives null.
            Method.GET to "/api/state" -> ok(JSON, engine.stateForToken(s.parms["token"]))
            Method.POST to "/api/join" -> body(s).let { ok(JSON, engine.join(it["token"] as? String, it["name"] as? String)) }
            Method.POST to "/api/place" -> body(s).let { ok(JSON, engine.place(it["token"] as? String, it["ships"] as List<Map<String, Any?>>)) }
            Method.POST to "/api/fire" -> body(s).let {
                // Whole JSON numbers parse as Long, so r and c must be integers: a value such as
                // 1.5 arrives as Double, the cast throws and the request gets a 400.
                ok(JSON, engine.fire(it["token"] as? String, (it["r"] as Long).toInt(), (it["c"] as Long).toInt()))
            }
            Method.POST to "/api/reset" -> ok(JSON, engine.reset(body(s)["token"] as? String))
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, JSON, """{"error":"Nie znaleziono."}""")
        }
    } catch (e: RuntimeException) {
        // Malformed JSON or fields of the wrong type.
        newFixedLengthResponse(Response.Status.BAD_REQUEST, JSON, """{"error":"Błędne żądanie."}""")
    }

    private fun ok(mime: String, text: String) = newFixedLengthResponse(Response.Status.OK, mime, text)

    @Suppress("UNCHECKED_CAST")
    private fun body(s: IHTTPSession): Map<String, Any?> {
        // NanoHTTPD keys headers in lower case. With no content-length nothing is read, the empty
        // text fails to parse, and the request ends as a 400.
        val b = ByteArray(s.headers["content-length"]?.toInt() ?: 0)
        DataInputStream(s.inputStream).readFully(b)
        // A body that is valid JSON but not an object, such as [1], fails this cast and also ends
        // as a 400.
        return Json.parse(String(b, Charsets.UTF_8)) as Map<String, Any?>
    }
}
