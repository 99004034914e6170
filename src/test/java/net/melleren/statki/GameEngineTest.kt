/*
 * Drives GameEngine directly, without HTTP, through placement, firing, sinking, naming, logging
 * and reset. Every engine call returns JSON text, which the map and ships helpers parse back so
 * that single fields can be checked. FLEET_JSON, defined in the server test file, supplies a fleet
 * with ship r in row r starting at column 0.
 */
package net.melleren.statki

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class GameEngineTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh engine and empty
     * slots.
     */
    private val engine = GameEngine()

    @Suppress("UNCHECKED_CAST")
    private fun map(json: String) = Json.parse(json) as Map<String, Any?>
    @Suppress("UNCHECKED_CAST")
    private fun ships(json: String) = Json.parse(json) as List<Map<String, Any?>>
    private fun join(name: String = "Ala") = map(engine.join(null, name))["token"] as String
    private fun state(t: String) = map(engine.stateForToken(t))
    /**
     * Boards are lists of rows, so r picks the row and c the column.
     */
    private fun cell(s: Map<String, Any?>, board: String, r: Int, c: Int) = ((s[board] as List<*>)[r] as List<*>)[c]
    /** The fleet with the destroyer (row 4, columns 0-1) swapped for [destroyer]. */
    private fun fleetWith(destroyer: String) = ships(FLEET_JSON.replace("\"size\":2,\"cells\":[[4,0],[4,1]]", destroyer))

    private fun battle(): Pair<String, String> {
        val t0 = join(); val t1 = join("Ola")
        engine.place(t0, ships(FLEET_JSON)); engine.place(t1, ships(FLEET_JSON))
        return t0 to t1
    }

    @Test fun placementRefusalsKeepEarlierLayout() {
        val t = join()
        // The first layout moves the destroyer to row 9, so seeing S at (9,9) afterwards shows
        // that this layout is still the one kept.
        engine.place(t, fleetWith("\"size\":2,\"cells\":[[9,8],[9,9]]"))
        // Each refused destroyer hits a different check. The cases are a size-1 ship where the
        // fleet needs size 2, and a cell count that does not match the size. Then come a column of
        // 10, a diagonal step, a gap along a row, a gap down a column, and a cell already taken by
        // the row-3 ship.
        for ((destroyer, msg) in listOf(
            "\"size\":1,\"cells\":[[4,0]]" to "Nieprawidłowy skład floty.",
            "\"size\":2,\"cells\":[[4,0]]" to "Zła długość statku.",
            "\"size\":2,\"cells\":[[4,9],[4,10]]" to "Statek poza planszą.",
            "\"size\":2,\"cells\":[[4,0],[5,1]]" to "Statek musi być w linii prostej.",
            "\"size\":2,\"cells\":[[4,0],[4,2]]" to "Statek musi być ciągły.",
            "\"size\":2,\"cells\":[[5,0],[7,0]]" to "Statek musi być ciągły.",
            "\"size\":2,\"cells\":[[3,2],[4,2]]" to "Statki nachodzą na siebie.",
        )) {
            assertEquals(destroyer, msg, map(engine.place(t, fleetWith(destroyer)))["error"])
            val s = state(t)
            assertEquals(true, s["youReady"]); assertEquals("S", cell(s, "myBoard", 9, 9))
        }
        // A valid second placement replaces the first one whole, which clears (9,9).
        engine.place(t, ships(FLEET_JSON))
        assertEquals("", cell(state(t), "myBoard", 9, 9)); assertEquals("S", cell(state(t), "myBoard", 4, 1))
    }

    @Test fun firingRefusalsChangeNothing() {
        val t0 = join(); val t1 = join("Ola")
        assertEquals("To nie faza bitwy.", map(engine.fire(t0, 0, 0))["error"])
        engine.place(t0, ships(FLEET_JSON)); engine.place(t1, ships(FLEET_JSON))
        assertEquals("Gra już się rozpoczęła.", map(engine.place(t0, ships(FLEET_JSON)))["error"])
        // Row 0 holds a ship, so this shot hits and t0 keeps the turn; that makes t1's shot below
        // out of turn.
        engine.fire(t0, 0, 0)
        // The states are compared as raw JSON strings, so any change from a refused shot,
        // including a new log line, fails the test.
        val before = engine.stateForToken(t0) to engine.stateForToken(t1)
        assertEquals("Nie twoja kolej.", map(engine.fire(t1, 9, 9))["error"])
        assertEquals("Cel poza planszą.", map(engine.fire(t0, 10, 0))["error"])
        assertEquals("Cel poza planszą.", map(engine.fire(t0, 0, -1))["error"])
        assertEquals("Już tu strzelałeś.", map(engine.fire(t0, 0, 0))["error"])
        assertEquals("no_slot", map(engine.fire("obcy", 5, 5))["error"])
        assertEquals(before, engine.stateForToken(t0) to engine.stateForToken(t1))
    }

    @Test fun shipSinksOnlyWhenEveryCellIsHitAndLastShipEndsGame() {
        val (t0, t1) = battle()
        engine.fire(t0, 4, 0)
        // Remaining counts ships, not cells: one hit on the two-cell ship leaves the count at 5.
        assertEquals("H", cell(state(t0), "enemyBoard", 4, 0)); assertEquals(5L, state(t1)["myRemaining"])
        engine.fire(t0, 4, 1)
        for (c in 0..1) { assertEquals("X", cell(state(t0), "enemyBoard", 4, c)); assertEquals("X", cell(state(t1), "myBoard", 4, c)) }
        assertEquals(4L, state(t0)["oppRemaining"])
        // Rows 0 to 3 hold the other ships and every shot there hits, so t0 fires at all of them
        // without losing the turn.
        for ((r, s) in GameEngine.FLEET.withIndex()) for (c in 0 until s.second) if (r < 4) {
            assertEquals("battle", state(t0)["phase"])
            engine.fire(t0, r, c)
        }
        val end = state(t0)
        assertEquals("over", end["phase"]); assertEquals(0L, end["winner"]); assertFalse(end["yourTurn"] as Boolean)
    }

    @Test fun joinNamesResetAndLog() {
        val t0 = join("Ala"); val t1 = join("Bartłomiej-Żółkiewski")
        // A blank name leaves the stored name as it was.
        engine.join(t0, " ")
        // Names are cut to 16 characters, so Bartłomiej-Żółkiewski ends after Żółki.
        assertEquals("Ala", state(t0)["youName"]); assertEquals("Bartłomiej-Żółki", state(t0)["oppName"])
        engine.place(t0, ships(FLEET_JSON)); engine.place(t1, ships(FLEET_JSON))
        // Row 9 is empty, so all 10 shots miss and the turn passes after each one.
        for (i in 0..4) { engine.fire(t0, 9, i); engine.fire(t1, 9, i) }
        val log = state(t0)["log"] as List<*>
        // Only the last 8 of the 10 entries remain, so the log starts at t0's second shot at
        // (9,1). It is written B10: a column letter, then the row plus one.
        assertEquals(8, log.size); assertEquals("B10: Pudło.", log[0]); assertEquals("E10: Przeciwnik spudłował.", log[7])
        // Even an unknown token resets the game, and it gets only this short reply.
        assertEquals("""{"ok":true}""", engine.reset("obcy"))
        val s = state(t1)
        assertEquals("placement", s["phase"]); assertEquals(1L, s["player"]); assertEquals(true, s["oppConnected"])
        assertEquals(emptyList<Any>(), s["log"]); assertEquals(0L, s["myShips"])
        // Slots survive the reset: t0 rejoins as player 0, and a third newcomer still finds the
        // game full.
        assertEquals(0L, map(engine.join(t0, ""))["player"]); assertEquals(true, map(engine.join(null, "Ela"))["full"])
    }
}
