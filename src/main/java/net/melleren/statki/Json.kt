/*
 * Escapes text for JSON output and parses request bodies with a small recursive-descent parser.
 * parse creates a Parser whose cursor i only moves forward. value dispatches on the next non-blank
 * character, and objects and arrays call value again for each member. Every error goes through
 * fail, which throws an IllegalArgumentException that reports the cursor position.
 */
package net.melleren.statki

/** Minimalny JSON: escapowanie napisów i parser treści żądań. */
object Json {

    fun esc(s: String): String {
        val sb = StringBuilder()
        for (ch in s) when {
            ch == '"' -> sb.append("\\\"")
            ch == '\\' -> sb.append("\\\\")
            ch == '\n' -> sb.append("\\n")
            ch == '\r' -> sb.append("\\r")
            ch == '\t' -> sb.append("\\t")
            ch < ' ' -> sb.append("\\u%04x".format(ch.code))
            else -> sb.append(ch)
        }
        return sb.toString()
    }

    /** Objects become Map, arrays List, whole numbers Long, other numbers Double. */
    fun parse(text: String): Any? {
        val p = Parser(text)
        val v = p.value()
        p.ws()
        // Anything but whitespace after the first value is refused, so "1 2" fails.
        if (p.i < text.length) p.fail()
        return v
    }

    private class Parser(val s: String) {
        var i = 0

        fun fail(): Nothing = throw IllegalArgumentException("Błędny JSON przy znaku $i")
        fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }
        /**
         * Skips whitespace first, so callers always see the next meaningful character; at the end
         * of the text it fails, which is how empty input is rejected.
         */
        fun peek(): Char { ws(); return if (i < s.length) s[i] else fail() }
        fun expect(c: Char) { if (peek() != c) fail(); i++ }
        fun word(w: String, v: Any?): Any? { if (!s.startsWith(w, i)) fail(); i += w.length; return v }

        fun value(): Any? = when (peek()) {
            '{' -> {
                i++
                val m = LinkedHashMap<String, Any?>()
                if (peek() == '}') i++ else do {
                    if (peek() != '"') fail()
                    // A repeated key overwrites the earlier value but keeps its first position in
                    // the map.
                    val k = str(); expect(':'); m[k] = value()
                } while (if (peek() == ',') { i++; true } else { expect('}'); false })
                m
            }
            '[' -> {
                i++
                val l = ArrayList<Any?>()
                // After a comma value() must succeed; a closing bracket in that place reaches
                // num(), which fails.
                if (peek() == ']') i++ else do l.add(value())
                while (if (peek() == ',') { i++; true } else { expect(']'); false })
                l
            }
            '"' -> str()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> num()
        }

        fun str(): String {
            i++
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) fail()
                val c = s[i++]
                if (c == '"') return sb.toString()
                // Raw control characters inside a string are refused; they must arrive escaped.
                if (c < ' ') fail()
                if (c != '\\') { sb.append(c); continue }
                if (i >= s.length) fail()
                when (val e = s[i++]) {
                    '"', '\\', '/' -> sb.append(e)
                    'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                    'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                    'u' -> {
                        if (i + 4 > s.length) fail()
                        sb.append((s.substring(i, i + 4).toIntOrNull(16) ?: fail()).toChar()); i += 4
                    }
                    else -> fail()
                }
            }
        }

        fun num(): Any {
            val m = NUM.matchAt(s, i) ?: fail()
            i += m.value.length
            // Integers that fit a Long stay Long, while fractions, exponents and larger integers
            // become Double, so 1e2 gives 100.0.
            return m.value.toLongOrNull() ?: m.value.toDouble()
        }
    }

    /**
     * Nothing after a leading 0 is matched, so "01" parses as 0 and then fails on the leftover 1.
     */
    private val NUM = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
