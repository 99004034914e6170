/*
 * Runs MainActivity under Robolectric so that its server listens on port 8080, then plays the game
 * through real HTTP calls. call sends a GET, or a POST when a body is given, and returns the body
 * even for error statuses. api parses that body, and the join, place, fire and state helpers build
 * their request JSON with string templates. Setup and teardown create and destroy the activity
 * around each test, so every test gets a new engine and a free port.
 */
package net.melleren.statki

import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

/** The whole fleet in rows 0..4 from column 0, as the page sends it. */
val FLEET_JSON = GameEngine.FLEET.withIndex().joinToString(",", "[", "]") { (r, s) ->
    """{"name":"${s.first}","size":${s.second},"cells":[${(0 until s.second).joinToString(",") { "[$r,$it]" }}]}"""
}

/** The jobs, played over HTTP against the server that MainActivity starts. */
@RunWith(RobolectricTestRunner::class)
class GameServerTest {

    private lateinit var app: ActivityController<MainActivity>

    @Before fun start() { app = Robolectric.buildActivity(MainActivity::class.java).setup() }

    @After fun stop() { app.destroy() }

    private fun call(path: String, body: String? = null): String {
        val c = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws on inputStream for statuses of 400 and above, so those bodies
        // are read from errorStream instead.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).use { String(it.readBytes(), Charsets.UTF_8) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun api(path: String, body: String? = null) = Json.parse(call(path, body)) as Map<String, Any?>
    /**
     * A null token becomes the JSON literal null, so join("Ala") sends
     * {"token":null,"name":"Ala"}. Names and tokens are inserted without escaping.
     */
    private fun join(name: String, token: String? = null) =
        api("/api/join", """{"token":${token?.let { "\"$it\"" }},"name":"$name"}""")
    private fun place(token: Any?, ships: String = FLEET_JSON) = api("/api/place", """{"token":"$token","ships":$ships}""")
    private fun fire(token: Any?, r: Int, c: Int) = api("/api/fire", """{"token":"$token","r":$r,"c":$c}""")
    /**
     * The token goes into the query string without URL encoding.
     */
    private fun state(token: Any?) = api("/api/state?token=$token")

    private fun battle(): Pair<Any?, Any?> {
        val t0 = join("Ala")["token"]; val t1 = join("Ola")["token"]
        place(t0); place(t1)
        return t0 to t1
    }

    @Test fun startShowsPageAndQrCode() {
        // The WebView is the only view set as content, so it is child 0 of the content frame.
        val web = app.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:8080/", shadowOf(web).lastLoadedUrl)
        assertEquals("Statki", app.get().applicationInfo.loadLabel(app.get().packageManager))
        assertEquals(R.style.Theme_Statki, app.get().applicationInfo.theme)
        assertEquals(0xFF1E5F8C.toInt(), app.get().getColor(R.color.sea))
        assertTrue(call("/").contains("/qr.svg"))
        // lanAddress is computed again here, and the response must match the QR code built from
        // it.
        assertEquals(Qr.renderSvg("http://${GameServer.lanAddress()}:8080/"), call("/qr.svg"))
    }

    @Test fun joinGivesSlotsThenFull() {
        val a = join("Ala"); val b = join("Ola")
        assertEquals(0L, a["player"]); assertEquals(1L, b["player"])
        assertNotEquals(a["token"], b["token"])
        assertEquals(true, join("Ela")["full"])
        // Joining with an existing token and an empty name returns that token's slot.
        assertEquals(1L, join("", b["token"] as String)["player"])
    }

    @Test fun placeReadiesAndStartsBattle() {
        val t0 = join("Ala")["token"]; val t1 = join("Ola")["token"]
        // An empty fleet is refused before the player becomes ready.
        assertEquals("Nieprawidłowy skład floty.", place(t0, "[]")["error"])
        assertEquals(true, place(t0)["youReady"])
        // One ready player is not enough; the battle starts only once both players have placed.
        assertEquals("placement", state(t0)["phase"])
        place(t1)
        assertEquals("battle", state(t0)["phase"])
        assertEquals(true, state(t0)["yourTurn"]); assertEquals(false, state(t1)["yourTurn"])
    }

    @Test fun fireMissPassesHitKeepsLastSinkWins() {
        val (t0, t1) = battle()
        // Row 9 is empty, so t0 misses and the turn passes to t1.
        assertEquals(false, fire(t0, 9, 9)["yourTurn"])
        // Every shot at a fleet cell hits and keeps the turn. The exception is the last shot at
        // (4,1), which sinks the final ship and ends the game, so yourTurn is false there.
        for ((r, s) in GameEngine.FLEET.withIndex()) for (c in 0 until s.second) assertEquals(r != 4 || c != 1, fire(t1, r, c)["yourTurn"])
        val end = state(t1)
        assertEquals("over", end["phase"]); assertEquals(1L, end["winner"]); assertEquals(true, end["youWin"])
        assertEquals("Zwycięstwo! Cała flota wroga zatopiona.", (end["log"] as List<*>).last())
        assertEquals("Porażka. Cała twoja flota zatopiona.", (state(t0)["log"] as List<*>).last())
    }

    @Test fun stateShowsEachPlayerItsOwnSide() {
        val (t0, t1) = battle()
        fire(t0, 0, 0)
        val s0 = state(t0); val s1 = state(t1)
        assertEquals("Ola", s0["oppName"]); assertEquals(true, s0["oppConnected"]); assertEquals(true, s0["oppReady"])
        // The same hit shows as H on the shooter's enemy board and on the target's own board,
        // while t0's own ship at (0,0) still shows S.
        assertEquals("H", ((s0["enemyBoard"] as List<*>)[0] as List<*>)[0])
        assertEquals("H", ((s1["myBoard"] as List<*>)[0] as List<*>)[0])
        assertEquals("S", ((s0["myBoard"] as List<*>)[0] as List<*>)[0])
        // Cell (0,0) is named A1.
        assertEquals("A1: Trafiony!", (s0["log"] as List<*>).last())
        assertEquals("A1: Zostałeś trafiony!", (s1["log"] as List<*>).last())
        assertEquals("no_slot", state("obcy")["error"])
    }

    @Test fun newGameKeepsSlots() {
        val (t0, t1) = battle()
        fire(t0, 0, 0)
        // Reset answers with state fields whose phase is already back to placement.
        assertEquals("placement", api("/api/reset", """{"token":"$t1"}""")["phase"])
        val s0 = state(t0)
        assertEquals(0L, s0["player"]); assertEquals(false, s0["youReady"])
        // Every cell of the board is cleared to an empty string.
        assertTrue((s0["myBoard"] as List<*>).all { row -> (row as List<*>).all { it == "" } })
        assertEquals(1L, state(t1)["player"])
    }
}
