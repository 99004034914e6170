/*
 * Checks that Json.parse keeps key order, gives the expected number types and decodes string
 * escapes. It also checks Json.esc, and that a name containing quotes and control characters
 * survives GameEngine's JSON round trip.
 */
package net.melleren.statki

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class JsonTest {

    @Test fun parsesAndEscapes() {
        val v = Json.parse(""" {"a":[1,-20,2.5,1e2,true,false,null],"s":"q\"b\\s\/\n\u0105ż","o":{}} """) as Map<*, *>
        assertEquals(listOf("a", "s", "o"), v.keys.toList())
        assertEquals(listOf(1L, -20L, 2.5, 100.0, true, false, null), v["a"])
        assertEquals("q\"b\\s/\nąż", v["s"]); assertEquals(emptyMap<String, Any?>(), v["o"])
        val name = "Ż\"a\\\t\u0001"
        assertEquals("Ż\\\"a\\\\\\t\\u0001", Json.esc(name))
        val engine = GameEngine()
        val t = (Json.parse(engine.join(null, name)) as Map<*, *>)["token"] as String
        assertEquals(name, (Json.parse(engine.stateForToken(t)) as Map<*, *>)["youName"])
    }

    @Test fun malformedTextThrows() {
        // Each entry breaks a different rule, from empty text and trailing commas to bad escapes,
        // leading zeros and unquoted keys; every one must throw IllegalArgumentException.
        for (bad in listOf("", "{", "{\"a\" 1}", "{\"a\":1,}", "[1,]", "[1 2]", "tru", "\"abc", "\"\\x\"", "\"\\u12\"", "01", "-", "1 2", "{a:1}")) {
            try { Json.parse(bad); fail(bad) } catch (e: IllegalArgumentException) { }
        }
    }
}
