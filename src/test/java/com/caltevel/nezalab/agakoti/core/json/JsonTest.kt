/*
 * Checks Json.parse and Json.stringify against each other. A text holding every value kind and
 * escape is parsed, its fields are compared with expected JsonValue instances, and it is parsed
 * again from its own stringify output to prove the round trip. Kotlin maps, lists and primitives
 * written by Json.stringify are then parsed back. A list of malformed texts must each raise
 * JsonParseException with a message that names an offset.
 */
package com.caltevel.nezalab.agakoti.core.json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class JsonTest {
    @Test
    fun parsesAndStringifiesRoundTrip() {
        val text = """ {"name":"a\"b\\c\n\u00e9\/","n":-1.5e3,"zero":0,"ok":true,"no":false,"none":null,
            "list":[1,"two",{"k":[]}],"empty":{}} """
        val root = Json.parse(text) as JsonObject
        assertEquals(JsonString("a\"b\\c\né/"), root["name"])
        // Numbers keep their source text, so -1.5e3 compares as JsonNumber("-1.5e3"), not as a
        // converted value.
        assertEquals(JsonNumber("-1.5e3"), root["n"])
        assertEquals(JsonBoolean(true), root["ok"])
        assertEquals(JsonNull, root["none"])
        // Keys come back in document order, so the parsed object keeps insertion order.
        assertEquals(listOf("name", "n", "zero", "ok", "no", "none", "list", "empty"), root.entries.keys.toList())
        assertEquals(JsonArray(listOf(JsonNumber("1"), JsonString("two"), JsonObject(mapOf("k" to JsonArray(emptyList()))))), root["list"])
        assertEquals(root, Json.parse(root.stringify()))

        val written = Json.stringify(
            mapOf(
                "s" to "tab\t\u0001\"q\"",
                "i" to 30,
                "d" to 2.5,
                "b" to false,
                "nil" to null,
                "nested" to mapOf(7 to listOf(1L, "x")),
            ),
        )
        val back = Json.parse(written) as JsonObject
        assertEquals("tab\t\u0001\"q\"", (back["s"] as JsonString).value)
        assertEquals(30, back["i"]?.asIntOrNull())
        // Integers past 2^53 keep every digit.
        assertEquals(9007199254740993L, Json.parse("9007199254740993").asLongOrNull())
        // Grouping commas in a digit string are skipped when it is read as a Long.
        assertEquals(9007199254740993L, JsonString("9,007,199,254,740,993").asLongOrNull())
        assertEquals(JsonNumber("2.5"), back["d"])
        assertEquals(JsonBoolean(false), back["b"])
        assertEquals(JsonNull, back["nil"])
        // The Int map key 7 is written as the string key "7", and the Long 1L reads back as
        // JsonNumber("1").
        assertEquals(JsonArray(listOf(JsonNumber("1"), JsonString("x"))), (back["nested"] as JsonObject)["7"])
    }

    @Test
    fun rejectsInvalidText() {
        val bad = listOf(
            "", "  ", "{", "[1,]", "{\"a\" 1}", "{\"a\":1,}", "{a:1}", "01", "1.", "-", "1e", "+1",
            "\"open", "\"bad \\x\"", "\"\\u12g4\"", "\"raw\u0001\"", "tru", "nul", "{} x", "[1 2]", "'s'",
        )
        for (text in bad) {
            try {
                Json.parse(text)
                fail("parsed: $text")
            } catch (expected: JsonParseException) {
                assertTrue(expected.message.orEmpty().contains("offset"))
            }
        }
    }
}
