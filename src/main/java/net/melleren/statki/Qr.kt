/*
 * Turns text into a QR symbol and can draw it as SVG. `generate` runs the pipeline: UTF-8 bytes,
 * then smallest version, then data codewords, then per-block Reed–Solomon correction and
 * interleaving. It then places the function patterns, fills data modules in a zigzag, and tries
 * all eight masks. The GF(256) tables and version tables built in `init` are shared by every call
 * and never change. `placeData` only fills cells still at -1, so all function patterns and
 * reserved areas must be written before it runs.
 */
package net.melleren.statki

import kotlin.math.abs

/**
 * Minimalny generator kodów QR.
 * Zakres wersji 1–10, korekcja błędów M (~15%), kodowanie bajtowe, wybór maski
 * po minimalnej karze.
 */
object Qr {

    /**
     * Correction codewords per block, plus groups as pairs of (block count, data codewords per
     * block); version 8 has 2×38 + 2×39 = 154 data codewords.
     */
    private data class Ec(val ecPerBlock: Int, val groups: List<Pair<Int, Int>>)

    /**
     * Antilog table doubled to 512 entries, so that `LOG[a] + LOG[b]` (at most 508) indexes it
     * without reducing modulo 255.
     */
    private val EXP = IntArray(512)
    /**
     * Discrete logs; `LOG[0]` is never set and must not be used, which `gmul` ensures by returning
     * 0 for zero operands.
     */
    private val LOG = IntArray(256)
    private val ECM: Map<Int, Ec>
    /**
     * Alignment pattern centre coordinates per version; every pair of listed values is a candidate
     * centre.
     */
    private val ALIGN: Map<Int, IntArray>
    /**
     * Indexed by mask number 0–7; the same index is written into the format bits.
     */
    private val MASKS: Array<(Int, Int) -> Boolean>

    init {
        /**
         * Generates successive powers of 2, xoring with 0x11D whenever the shift sets bit 8 so
         * each value stays below 256.
         */
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x; LOG[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        for (i in 255 until 512) EXP[i] = EXP[i - 255]

        ECM = mapOf(
            1 to Ec(10, listOf(1 to 16)),
            2 to Ec(16, listOf(1 to 28)),
            3 to Ec(26, listOf(1 to 44)),
            4 to Ec(18, listOf(2 to 32)),
            5 to Ec(24, listOf(2 to 43)),
            6 to Ec(16, listOf(4 to 27)),
            7 to Ec(18, listOf(4 to 31)),
            8 to Ec(22, listOf(2 to 38, 2 to 39)),
            9 to Ec(22, listOf(3 to 36, 2 to 37)),
            10 to Ec(26, listOf(4 to 43, 1 to 44)),
        )
        ALIGN = mapOf(
            1 to intArrayOf(), 2 to intArrayOf(6, 18), 3 to intArrayOf(6, 22),
            4 to intArrayOf(6, 26), 5 to intArrayOf(6, 30), 6 to intArrayOf(6, 34),
            7 to intArrayOf(6, 22, 38), 8 to intArrayOf(6, 24, 42),
            9 to intArrayOf(6, 26, 46), 10 to intArrayOf(6, 28, 50),
        )
        MASKS = arrayOf(
            { r, c -> (r + c) % 2 == 0 },
            { r, _ -> r % 2 == 0 },
            { _, c -> c % 3 == 0 },
            { r, c -> (r + c) % 3 == 0 },
            { r, c -> ((r / 2) + (c / 3)) % 2 == 0 },
            { r, c -> (r * c) % 2 + (r * c) % 3 == 0 },
            { r, c -> (((r * c) % 2) + ((r * c) % 3)) % 2 == 0 },
            { r, c -> (((r + c) % 2) + ((r * c) % 3)) % 2 == 0 },
        )
    }

    /**
     * Field multiplication by adding logarithms.
     */
    private fun gmul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    /**
     * Builds the generator polynomial, highest degree first, as the product of (x + EXP[i]) for i
     * in 0 until n; the result has n + 1 coefficients with leading 1.
     */
    private fun rsGenerator(n: Int): IntArray {
        var p = intArrayOf(1)
        for (i in 0 until n) {
            val np = IntArray(p.size + 1)
            for (j in p.indices) {
                // `gmul(p[j], 1)` is just `p[j]`, i.e. the x-shifted term of the product.
                np[j] = np[j] xor gmul(p[j], 1)
                np[j + 1] = np[j + 1] xor gmul(p[j], EXP[i])
            }
            p = np
        }
        return p
    }

    /**
     * Polynomial long division of data·x^ecLen by the generator; the returned tail of `res` is the
     * remainder, which forms the correction codewords.
     */
    private fun rsEncode(data: IntArray, ecLen: Int): IntArray {
        val gen = rsGenerator(ecLen)
        val res = IntArray(data.size + ecLen)
        data.copyInto(res, 0, 0, data.size)
        for (i in data.indices) {
            val coef = res[i]
            // Because `gen[0]` is 1, the xor below zeroes `res[i]`, leaving later positions as the
            // running remainder.
            if (coef == 0) continue
            for (j in gen.indices) res[i + j] = res[i + j] xor gmul(gen[j], coef)
        }
        return res.copyOfRange(data.size, res.size)
    }

    private fun totalDataCw(v: Int): Int {
        val ec = ECM[v]!!
        return ec.groups.sumOf { it.first * it.second }
    }

    /**
     * For version 1 there are 16 data codewords (128 bits), and 4 + 8 + 8·n ≤ 128 allows at most
     * 14 bytes.
     */
    private fun chooseVersion(nbytes: Int): Int {
        for (v in 1..10) {
            val countBits = if (v <= 9) 8 else 16
            val needed = 4 + countBits + nbytes * 8
            if (needed <= totalDataCw(v) * 8) return v
        }
        throw IllegalArgumentException("Dane zbyt d\u0142ugie dla QR 1-10")
    }

    /**
     * Emits the mode, length and data bits, then pads to exactly `totalDataCw(version)` codewords.
     */
    private fun encodeBits(data: ByteArray, version: Int): IntArray {
        val countBits = if (version <= 9) 8 else 16
        val bits = ArrayList<Int>()
        fun put(value: Int, n: Int) { for (i in n - 1 downTo 0) bits.add((value shr i) and 1) }
        put(0x4, 4)            // tryb bajtowy
        put(data.size, countBits)
        for (b in data) put(b.toInt() and 0xFF, 8)

        val capBits = totalDataCw(version) * 8
        var term = 0
        // Terminator of up to four zero bits, shortened if capacity is reached first.
        while (term < 4 && bits.size < capBits) { bits.add(0); term++ }
        while (bits.size % 8 != 0) bits.add(0)
        val pad = intArrayOf(0xEC, 0x11)
        var pi = 0
        // Fills remaining bytes alternately with 0xEC and 0x11; one input byte gives 20 + 4 = 24
        // bits, so 13 pad bytes for version 1.
        while (bits.size < capBits) {
            for (i in 7 downTo 0) bits.add((pad[pi] shr i) and 1)
            pi = pi xor 1
        }
        val cw = IntArray(bits.size / 8)
        for (i in cw.indices) {
            var v = 0
            for (j in 0 until 8) v = (v shl 1) or bits[i * 8 + j]
            cw[i] = v
        }
        return cw
    }

    /**
     * Splits data codewords into blocks in group order, encodes each, then emits column-wise: data
     * byte i of every block, then ECC byte i of every block.
     */
    private fun interleave(cw: IntArray, version: Int): IntArray {
        val ec = ECM[version]!!
        data class Blk(val data: IntArray, val ecc: IntArray)
        val blocks = ArrayList<Blk>()
        var idx = 0
        for ((numBlocks, dataCw) in ec.groups) {
            for (i in 0 until numBlocks) {
                val d = cw.copyOfRange(idx, idx + dataCw)
                idx += dataCw
                blocks.add(Blk(d, rsEncode(d, ec.ecPerBlock)))
            }
        }
        val out = ArrayList<Int>()
        val maxData = blocks.maxOf { it.data.size }
        // Blocks shorter than `maxData` are skipped at their last index, so the longer blocks
        // supply the final data bytes.
        for (i in 0 until maxData) for (b in blocks) if (i < b.data.size) out.add(b.data[i])
        val maxEc = blocks.maxOf { it.ecc.size }
        for (i in 0 until maxEc) for (b in blocks) if (i < b.ecc.size) out.add(b.ecc[i])
        return out.toIntArray()
    }

    /**
     * Draws a 7×7 finder with its top-left at (r, c) plus a one-module light ring around it; ring
     * cells outside the matrix are clipped.
     */
    private fun placeFinder(m: Array<IntArray>, r: Int, c: Int) {
        val n = m.size
        for (dr in -1..7) for (dc in -1..7) {
            val rr = r + dr; val cc = c + dc
            if (rr !in 0 until n || cc !in 0 until n) continue
            val dark = if (dr in 0..6 && dc in 0..6)
                (dr == 0 || dr == 6 || dc == 0 || dc == 6 || (dr in 2..4 && dc in 2..4))
            else false
            m[rr][cc] = if (dark) 1 else 0
        }
    }

    private fun placeAlignment(m: Array<IntArray>, version: Int) {
        val centers = ALIGN[version]!!
        val n = m.size
        for (r in centers) for (c in centers) {
            // Skips centres inside the three finder corners; for version 2 (n = 25) only (18, 18)
            // is drawn.
            if ((r < 8 && c < 8) || (r < 8 && c > n - 9) || (r > n - 9 && c < 8)) continue
            for (dr in -2..2) for (dc in -2..2) {
                m[r + dr][c + dc] = if (abs(dr) == 2 || abs(dc) == 2 || (dr == 0 && dc == 0)) 1 else 0
            }
        }
    }

    /**
     * Even positions are dark; because only -1 cells are written, alignment modules on row or
     * column 6 keep their values.
     */
    private fun placeTiming(m: Array<IntArray>) {
        val n = m.size
        for (i in 8..(n - 9)) {
            val v = if (i % 2 == 0) 1 else 0
            if (m[6][i] == -1) m[6][i] = v
            if (m[i][6] == -1) m[i][6] = v
        }
    }

    /**
     * Writes placeholder zeros so `placeData` skips the format cells; `placeFormat` later
     * overwrites them.
     */
    private fun reserveFormat(m: Array<IntArray>) {
        val n = m.size
        for (i in 0..8) {
            if (m[8][i] == -1) m[8][i] = 0
            if (m[i][8] == -1) m[i][8] = 0
        }
        for (i in n - 8 until n) { m[8][i] = 0; m[i][8] = 0 }
        // This module is set dark and is outside both format lists, so it stays dark.
        m[n - 8][8] = 1
    }

    private fun reserveVersion(m: Array<IntArray>, version: Int) {
        if (version < 7) return
        val n = m.size
        for (i in 0..5) for (j in 0..2) { m[i][n - 11 + j] = 0; m[n - 11 + j][i] = 0 }
    }

    /**
     * Walks two-column strips right to left, alternating up and down, taking the right column
     * before the left in each row.
     */
    private fun placeData(m: Array<IntArray>, cw: IntArray) {
        val n = m.size
        val bits = ArrayList<Int>()
        for (b in cw) for (i in 7 downTo 0) bits.add((b shr i) and 1)
        var idx = 0
        var upward = true
        var col = n - 1
        while (col > 0) {
            // Column 6 holds the vertical timing pattern; for n = 21 the strips become (20,19) …
            // (8,7), (5,4), (3,2), (1,0).
            if (col == 6) col--
            val rows = if (upward) (n - 1 downTo 0) else (0 until n)
            for (row in rows) for (c in intArrayOf(col, col - 1)) {
                if (m[row][c] == -1) {
                    // Free cells left after the last bit become light.
                    m[row][c] = if (idx < bits.size) bits[idx] else 0
                    idx++
                }
            }
            upward = !upward
            col -= 2
        }
    }

    private fun applyMask(base: Array<IntArray>, reserved: Array<BooleanArray>, mask: (Int, Int) -> Boolean): Array<IntArray> {
        val n = base.size
        // Copies each row so `base` stays unmasked for the next candidate.
        val out = Array(n) { base[it].copyOf() }
        for (r in 0 until n) for (c in 0 until n) {
            if (!reserved[r][c] && mask(r, c)) out[r][c] = out[r][c] xor 1
        }
        return out
    }

    /**
     * Sums four scores: runs of five or more, 2×2 same-colour squares (overlaps counted),
     * finder-like 11-module sequences in rows and columns, and the dark-module balance.
     */
    private fun penalty(m: Array<IntArray>): Int {
        val n = m.size
        var score = 0
        val lines = ArrayList<IntArray>()
        for (r in 0 until n) lines.add(m[r])
        for (c in 0 until n) { val col = IntArray(n); for (i in 0 until n) col[i] = m[i][c]; lines.add(col) }
        for (line in lines) {
            var run = 1
            for (i in 1 until n) {
                if (line[i] == line[i - 1]) run++
                else { if (run >= 5) score += 3 + (run - 5); run = 1 }
            }
            if (run >= 5) score += 3 + (run - 5)
        }
        for (r in 0 until n - 1) for (c in 0 until n - 1) {
            if (m[r][c] == m[r][c + 1] && m[r][c] == m[r + 1][c] && m[r][c] == m[r + 1][c + 1]) score += 3
        }
        val pat1 = intArrayOf(1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0)
        val pat2 = intArrayOf(0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1)
        for (line in lines) {
            for (i in 0..(n - 11)) {
                var ok1 = true; var ok2 = true
                for (k in 0 until 11) {
                    if (line[i + k] != pat1[k]) ok1 = false
                    if (line[i + k] != pat2[k]) ok2 = false
                }
                if (ok1 || ok2) score += 40
            }
        }
        var dark = 0
        for (row in m) for (v in row) dark += v
        // Integer percentage; 43% dark gives |43 − 50| / 5 = 1, adding 10.
        val ratio = (dark * 100) / (n * n)
        score += (abs(ratio - 50) / 5) * 10
        return score
    }

    /**
     * Five data bits (two zero ECC bits, then the three mask bits), 10 check bits from division by
     * `gen`, and the 15-bit word xored with 0x5412; mask 0 yields 0x5412.
     */
    private fun formatBits(mask: Int): Int {
        val data = (0 shl 3) or mask // ECC M = 00
        var rem = data shl 10
        val gen = 0x537
        for (i in 4 downTo 0) if (rem and (1 shl (i + 10)) != 0) rem = rem xor (gen shl i)
        return ((data shl 10) or rem) xor 0x5412
    }

    /**
     * Six version bits followed by a 12-bit remainder of division by `gen`, 18 bits in total.
     */
    private fun versionBits(version: Int): Int {
        var rem = version shl 12
        val gen = 0x1F25
        for (i in 5 downTo 0) if (rem and (1 shl (i + 12)) != 0) rem = rem xor (gen shl i)
        return (version shl 12) or rem
    }

    private fun placeFormat(m: Array<IntArray>, mask: Int) {
        val n = m.size
        val bits = formatBits(mask)
        val c1 = listOf(8 to 0, 8 to 1, 8 to 2, 8 to 3, 8 to 4, 8 to 5, 8 to 7, 8 to 8,
            7 to 8, 5 to 8, 4 to 8, 3 to 8, 2 to 8, 1 to 8, 0 to 8)
        // The most significant bit goes first; (8, 6) and (6, 8) are skipped as timing cells.
        for ((i, rc) in c1.withIndex()) m[rc.first][rc.second] = (bits shr (14 - i)) and 1
        val c2 = listOf(n - 1 to 8, n - 2 to 8, n - 3 to 8, n - 4 to 8, n - 5 to 8, n - 6 to 8, n - 7 to 8,
            8 to n - 8, 8 to n - 7, 8 to n - 6, 8 to n - 5, 8 to n - 4, 8 to n - 3, 8 to n - 2, 8 to n - 1)
        for ((i, rc) in c2.withIndex()) m[rc.first][rc.second] = (bits shr (14 - i)) and 1
    }

    private fun placeVersion(m: Array<IntArray>, version: Int) {
        if (version < 7) return
        val n = m.size
        val bits = versionBits(version)
        // Bit i goes to row i / 3, column n - 11 + i % 3 of the top-right block, and mirrored into
        // the bottom-left block; i = 4 lands at row 1, column n - 10.
        for (i in 0 until 18) {
            val b = (bits shr i) and 1
            val r = i / 3; val c = i % 3
            m[r][n - 11 + c] = b
            m[n - 11 + c][r] = b
        }
    }

    /** Zwraca macierz modułów (1=ciemny) i rozmiar, lub rzuca dla zbyt długich danych. */
    fun generate(text: String): Pair<Array<IntArray>, Int> {
        val data = text.toByteArray(Charsets.UTF_8)
        val version = chooseVersion(data.size)
        // Version 1 gives 21 modules per side, version 10 gives 57.
        val size = version * 4 + 17
        val cw = encodeBits(data, version)
        val finalCw = interleave(cw, version)

        val base = Array(size) { IntArray(size) { -1 } }
        placeFinder(base, 0, 0)
        placeFinder(base, 0, size - 7)
        placeFinder(base, size - 7, 0)
        placeAlignment(base, version)
        placeTiming(base)
        reserveFormat(base)
        reserveVersion(base, version)

        // Captured after all function areas are written and before data placement, so masking
        // changes only data modules.
        val reserved = Array(size) { r -> BooleanArray(size) { c -> base[r][c] != -1 } }
        placeData(base, finalCw)
        // Remaining -1 cells become light, so the matrix holds only 0 and 1.
        for (r in 0 until size) for (c in 0 until size) if (base[r][c] == -1) base[r][c] = 0

        var best: Array<IntArray> = base
        var bestPen = Int.MAX_VALUE
        for (mask in 0 until 8) {
            val cand = applyMask(base, reserved, MASKS[mask])
            placeFormat(cand, mask)
            placeVersion(cand, version)
            val p = penalty(cand)
            // Strict comparison keeps the lower mask number on ties; the first candidate always
            // replaces `base`, since any score is below `Int.MAX_VALUE`.
            if (p < bestPen) { bestPen = p; best = cand }
        }
        return best to size
    }

    /** SVG kodu QR, domyślnie z marginesem 3 modułów. */
    fun renderSvg(text: String, scale: Int = 6, border: Int = 3, dark: String = "#0a1f2d", light: String = "#ffffff"): String {
        val (m, size) = generate(text)
        // Version 1 with border 3 and scale 6 gives (6 + 21) × 6 = 162 pixels; one light
        // background rect is drawn, then one rect per dark module.
        val dim = (border * 2 + size) * scale
        val sb = StringBuilder()
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"$dim\" height=\"$dim\" ")
        sb.append("viewBox=\"0 0 $dim $dim\" shape-rendering=\"crispEdges\" role=\"img\" aria-label=\"Kod QR\">")
        sb.append("<rect width=\"$dim\" height=\"$dim\" fill=\"$light\"/>")
        for (r in 0 until size) for (c in 0 until size) {
            if (m[r][c] == 1) {
                val x = (c + border) * scale
                val y = (r + border) * scale
                sb.append("<rect x=\"$x\" y=\"$y\" width=\"$scale\" height=\"$scale\" fill=\"$dark\"/>")
            }
        }
        sb.append("</svg>")
        return sb.toString()
    }
}
