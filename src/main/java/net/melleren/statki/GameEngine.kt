/*
 * Runs a two-player Battleship match held in one shared object. join hands each of the two slots a
 * random token, and callers pass that token to place, fire, reset and stateForToken. place
 * validates a fleet and stores it. When both players are ready, the phase moves from placement to
 * battle. fire records shots against the opponent and ends the game once the opponent's whole
 * fleet is sunk. Each public method is synchronized on the instance, so players, logs, turn, phase
 * and winner change one call at a time. stateFor turns that shared state into a per-player JSON
 * view.
 */
package net.melleren.statki

import java.security.SecureRandom

/**
 * Battleship game engine.
 *
 * Both players place their whole fleet, then take turns firing at the opponent's
 * grid. A hit grants another shot; a miss passes the turn.
 */
class GameEngine {

    companion object {
        const val GRID = 10
        val FLEET: List<Pair<String, Int>> = listOf(
            "Lotniskowiec" to 5,
            "Pancernik" to 4,
            "Krążownik" to 3,
            "Okręt podwodny" to 3,
            "Niszczyciel" to 2,
        )
        private val COLS = "ABCDEFGHIJ"
        private val RNG = SecureRandom()
        /**
         * Packs a cell into one int, for example r=3, c=7 gives 37; stateFor decodes it back with
         * k / GRID and k % GRID.
         */
        private fun key(r: Int, c: Int) = r * GRID + c
    }

    class Ship(val name: String, val size: Int, val cells: List<Pair<Int, Int>>) {
        val hits = HashSet<Int>()
        /**
         * hits is a set of cell keys, so hitting the same cell again would not count twice toward
         * size.
         */
        fun sunk() = hits.size >= size
    }

    class Player {
        var connected = false
        var ready = false
        var token: String? = null
        var name = ""
        var ships = ArrayList<Ship>()
        /**
         * The values are positions in ships, so place rebuilds this map whenever ships is
         * replaced.
         */
        val occupied = HashMap<Int, Int>()       // cell key -> ship index
        val incoming = HashMap<Int, String>()    // enemy shots on this board
        val shots = HashMap<Int, String>()       // my shots on enemy board
    }

    private val players = arrayOf(Player(), Player())
    private val logs = arrayOf(ArrayList<String>(), ArrayList<String>())
    private var turn = 0
    private var winner: Int? = null
    private var phase = "placement" // placement -> battle -> over

    // ---------- helpers ----------

    private fun logBoth(m0: String, m1: String) {
        // Both logs always get one entry per event, and each is then trimmed to its newest 8 lines
        // by dropping from the front.
        logs[0].add(m0); logs[1].add(m1)
        for (p in 0..1) while (logs[p].size > 8) logs[p].removeAt(0)
    }

    private fun findByToken(token: String?): Int? {
        // An unclaimed slot also has a null token, so a null token must not be matched against the
        // slots.
        if (token == null) return null
        for (pid in 0..1) if (players[pid].token == token) return pid
        return null
    }

    // ---------- public API (each call is synchronized) ----------

    @Synchronized
    fun join(token: String?, name: String? = null): String {
        // A null name becomes empty, and names are cut to 16 characters.
        val clean = (name ?: "").take(16)
        // A known token rejoins its own slot and keeps its token; a blank name leaves the stored
        // name as it is.
        findByToken(token)?.let {
            players[it].connected = true
            if (clean.isNotBlank()) players[it].name = clean
            return """{"player":$it,"token":"${players[it].token}"}"""
        }
        // The first slot without a token is claimed. Since tokens are never cleared, not even by
        // reset, a third caller gets full.
        for (slot in 0..1) if (players[slot].token == null) {
            val nt = randomToken()
            players[slot].token = nt; players[slot].name = clean; players[slot].connected = true
            return """{"player":$slot,"token":"$nt"}"""
        }
        return """{"full":true}"""
    }

    private fun randomToken(): String {
        val b = ByteArray(8); RNG.nextBytes(b)
        // Eight random bytes become 16 lowercase hex characters.
        return b.joinToString("") { "%02x".format(it) }
    }

    private fun validatePlacement(shipsIn: List<Map<String, Any?>>, out: ArrayList<Ship>): String? {
        val expected = FLEET.map { it.second }.sorted()
        // Sizes must arrive as Long values; anything else becomes -1. Comparing the sorted lists
        // checks the exact multiset, here [2,3,3,4,5], whatever the ship order.
        val got = shipsIn.map { ((it["size"] as? Long)?.toInt() ?: -1) }.sorted()
        if (got != expected) return "Nieprawidłowy skład floty."
        val occupied = HashSet<Int>()
        for (s in shipsIn) {
            val size = (s["size"] as? Long)?.toInt() ?: -1
            val name = s["name"] as? String ?: "Statek"
            val rawCells = s["cells"] as? List<*> ?: emptyList<Any>()
            val cells = rawCells.map { c ->
                val pair = c as List<*>
                ((pair[0] as Long).toInt()) to ((pair[1] as Long).toInt())
            }
            // The cell count must equal the declared size, so the five ships cover exactly 17
            // cells.
            if (cells.size != size) return "Zła długość statku."
            for ((r, c) in cells) if (r !in 0 until GRID || c !in 0 until GRID) return "Statek poza planszą."
            val rows = cells.map { it.first }.toSet()
            val cols = cells.map { it.second }.toSet()
            // A ship is straight when all its cells share one row or one column.
            if (rows.size != 1 && cols.size != 1) return "Statek musi być w linii prostej."
            if (rows.size == 1) {
                val cs = cells.map { it.second }.sorted()
                // The sorted columns must form an unbroken run from the smallest one. Columns
                // 4,6,5 sort to [4,5,6], which matches 4 until 7 and passes; 4,5,7 or 4,4,5 fail.
                if (cs != (cs[0] until cs[0] + size).toList()) return "Statek musi być ciągły."
            } else {
                val rs = cells.map { it.first }.sorted()
                if (rs != (rs[0] until rs[0] + size).toList()) return "Statek musi być ciągły."
            }
            // HashSet.add returns false for a cell some earlier ship already took, which marks an
            // overlap.
            for ((r, c) in cells) if (!occupied.add(key(r, c))) return "Statki nachodzą na siebie."
            // Ships go into out as they pass, but place only uses out after the whole validation
            // returns null.
            out.add(Ship(name, size, cells))
        }
        return null
    }

    @Synchronized
    fun place(token: String?, shipsIn: List<Map<String, Any?>>): String {
        val pid = findByToken(token) ?: return errJson("no_slot")
        if (phase != "placement") return errJson("Gra już się rozpoczęła.")
        val parsed = ArrayList<Ship>()
        // Validation runs before any change, so a rejected fleet leaves the earlier one in place.
        // A valid fleet sent again during placement replaces it.
        validatePlacement(shipsIn, parsed)?.let { return errJson(it) }

        val p = players[pid]
        p.ships = parsed
        p.occupied.clear()
        // Each cell maps to the ship's index in ships, which fire uses to find the ship that was
        // hit.
        for ((i, ship) in parsed.withIndex()) for ((r, c) in ship.cells) p.occupied[key(r, c)] = i
        p.ready = true

        // The battle starts only once both players are ready. Player 0 always moves first, which
        // is why the log messages take that order.
        if (players[0].ready && players[1].ready) {
            phase = "battle"; turn = 0
            logBoth("Bitwa się rozpoczęła! Twój ruch.", "Bitwa się rozpoczęła! Ruch przeciwnika.")
        }
        return stateFor(pid)
    }

    @Synchronized
    fun fire(token: String?, r: Int, c: Int): String {
        val pid = findByToken(token) ?: return errJson("no_slot")
        if (phase != "battle") return errJson("To nie faza bitwy.")
        if (turn != pid) return errJson("Nie twoja kolej.")
        if (r !in 0 until GRID || c !in 0 until GRID) return errJson("Cel poza planszą.")
        val me = players[pid]
        val opp = players[1 - pid]
        // Repeat shots are refused before any state changes, so the turn stays with the shooter.
        if (me.shots.containsKey(key(r, c))) return errJson("Już tu strzelałeś.")

        // The column becomes a letter and the row is counted from 1, so r=0, c=2 gives C1.
        val coord = "${COLS[c]}${r + 1}"
        // The shooter's message goes to the shooter's log, whichever slot fired.
        fun log(mine: String, theirs: String) = if (pid == 0) logBoth(mine, theirs) else logBoth(theirs, mine)
        val occIdx = opp.occupied[key(r, c)]
        // A hit leaves turn unchanged, so the shooter fires again.
        if (occIdx != null) {
            val ship = opp.ships[occIdx]
            ship.hits.add(key(r, c))
            me.shots[key(r, c)] = "hit"
            opp.incoming[key(r, c)] = "hit"
            if (ship.sunk()) {
                log("$coord: TRAFIONY–ZATOPIONY (${ship.name})!", "$coord: Twój ${ship.name} zatopiony!")
            } else log("$coord: Trafiony!", "$coord: Zostałeś trafiony!")
            // all() is true on an empty list, so without the isNotEmpty check a fleet with no
            // ships would count as sunk.
            if (opp.ships.isNotEmpty() && opp.ships.all { it.sunk() }) {
                phase = "over"; winner = pid
                log("Zwycięstwo! Cała flota wroga zatopiona.", "Porażka. Cała twoja flota zatopiona.")
            }
        } else {
            me.shots[key(r, c)] = "miss"
            opp.incoming[key(r, c)] = "miss"
            log("$coord: Pudło.", "$coord: Przeciwnik spudłował.")
            // Only a miss hands the turn to the other player.
            turn = 1 - pid
        }
        return stateFor(pid)
    }

    @Synchronized
    fun reset(token: String?): String {
        // Tokens and connection flags survive the reset, so both players keep their slots. Ships,
        // names, ready flags, logs and the winner are cleared.
        val keepTokens = arrayOf(players[0].token, players[1].token)
        val keepConn = arrayOf(players[0].connected, players[1].connected)
        phase = "placement"; turn = 0; winner = null
        for (i in 0..1) { players[i] = Player(); logs[i].clear() }
        players[0].token = keepTokens[0]; players[0].connected = keepConn[0]
        players[1].token = keepTokens[1]; players[1].connected = keepConn[1]
        // A caller with an unknown token still resets the game but gets {"ok":true} instead of a
        // state.
        return findByToken(token)?.let { stateFor(it) } ?: """{"ok":true}"""
    }

    /**
     * The message goes through Json.esc before it is placed inside the JSON string.
     */
    private fun errJson(msg: String) = """{"error":"${Json.esc(msg)}"}"""

    @Synchronized
    fun stateForToken(token: String?): String {
        val pid = findByToken(token) ?: return errJson("no_slot")
        return stateFor(pid)
    }

    // ---------- state serialization ----------

    @Synchronized
    fun stateFor(pid: Int): String {
        val me = players[pid]
        val opp = players[1 - pid]

        // Own-board codes: "" is empty water, S is an intact ship cell, H is a hit, X is a cell of
        // a sunk ship, and M is an enemy miss.
        val my = Array(GRID) { Array(GRID) { "" } }
        for (s in me.ships) for ((r, c) in s.cells) {
            val sunk = s.sunk()
            my[r][c] = if (s.hits.contains(key(r, c))) { if (sunk) "X" else "H" } else "S"
        }
        for ((k, v) in me.incoming) {
            val r = k / GRID; val c = k % GRID
            // Only misses are copied from incoming, because hits already show through each ship's
            // hits set.
            if (v == "miss") my[r][c] = "M"
        }
        // The opponent's ship cells appear only where this player has fired. They show as X once
        // that ship is fully sunk, and as H before that.
        val enemySunkCells = HashSet<Int>()
        for (s in opp.ships) if (s.sunk()) for ((r, c) in s.cells) enemySunkCells.add(key(r, c))

        val en = Array(GRID) { Array(GRID) { "" } }
        for ((k, res) in me.shots) {
            val r = k / GRID; val c = k % GRID
            en[r][c] = if (res == "hit") { if (enemySunkCells.contains(k)) "X" else "H" } else "M"
        }

        val myRem = me.ships.count { !it.sunk() }
        val oppRem = opp.ships.count { !it.sunk() }
        // yourTurn is false outside the battle phase, even though turn keeps its last value.
        val yourTurn = phase == "battle" && turn == pid

        fun boardJson(a: Array<Array<String>>): String {
            val rows = (0 until GRID).map { r ->
                "[" + (0 until GRID).joinToString(",") { c -> "\"${a[r][c]}\"" } + "]"
            }
            return "[" + rows.joinToString(",") + "]"
        }
        // Log lines are escaped. Board cells hold only the fixed codes above, so they are written
        // as they are.
        fun logJson(l: List<String>) = "[" + l.joinToString(",") { "\"${Json.esc(it)}\"" } + "]"

        val sb = StringBuilder()
        sb.append('{')
        sb.append("\"player\":$pid,")
        sb.append("\"phase\":\"$phase\",")
        sb.append("\"yourTurn\":$yourTurn,")
        sb.append("\"youReady\":${me.ready},")
        sb.append("\"oppReady\":${opp.ready},")
        sb.append("\"oppConnected\":${opp.connected},")
        sb.append("\"youName\":\"${Json.esc(me.name)}\",")
        sb.append("\"oppName\":\"${Json.esc(opp.name)}\",")
        // winner is written as null until a game ends.
        sb.append("\"winner\":${winner ?: "null"},")
        sb.append("\"youWin\":${(winner != null && winner == pid)},")
        sb.append("\"myBoard\":${boardJson(my)},")
        sb.append("\"enemyBoard\":${boardJson(en)},")
        sb.append("\"myShips\":${me.ships.size},")
        sb.append("\"myRemaining\":$myRem,")
        sb.append("\"oppRemaining\":$oppRem,")
        sb.append("\"totalShips\":${FLEET.size},")
        sb.append("\"log\":${logJson(logs[pid])}")
        sb.append('}')
        return sb.toString()
    }
}
