/*
 * Turns JSON text into a JsonValue tree and Kotlin values back into JSON text. parse drives a
 * private Reader that moves one cursor through the input. readValue picks a branch by the first
 * character, and the object and array branches call readValue again for each nested value. Every
 * syntax error ends in fail, which adds the cursor offset to the message. stringify maps the value
 * to a node tree through toJsonValue, then asks the root node to write itself. The extension
 * functions at the end coerce parsed nodes loosely into Kotlin types and return null when a node
 * can't be read that way.
 */
package com.caltevel.nezalab.agakoti.core.json

/**
 * Reads (RFC 8259) and writes JSON. [stringify] takes maps, lists, strings, numbers, booleans,
 * null and JsonValue trees; map keys are written with toString().
 */
object Json {
    /** Parses one JSON text; anything else (empty, trailing data, bad syntax) throws [JsonParseException]. */
    fun parse(text: String): JsonValue {
        val reader = Reader(text)
        reader.skipWhitespace()
        val value = reader.readValue()
        reader.skipWhitespace()
        // Input such as "1 2" reads 1, skips the space and stops at '2', so it fails here rather
        // than quietly ignoring the rest.
        if (!reader.atEnd()) reader.fail("Unexpected trailing data")
        return value
    }

    fun stringify(value: Any?): String = toJsonValue(value).stringify()

    private fun toJsonValue(value: Any?): JsonValue =
        when (value) {
            null -> JsonNull
            is JsonValue -> value
            is String -> JsonString(value)
            is Boolean -> JsonBoolean(value)
            is Double -> if (value.isFinite()) JsonNumber(value.toString()) else JsonNull
            is Float -> if (value.isFinite()) JsonNumber(value.toString()) else JsonNull
            is Number -> JsonNumber(value.toString())
            is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to toJsonValue(item) })
            is Iterable<*> -> JsonArray(value.map(::toJsonValue))
            is Array<*> -> JsonArray(value.map(::toJsonValue))
            else -> throw IllegalArgumentException("Cannot write ${value::class.java.name} as JSON")
        }

    private class Reader(private val text: String) {
        /**
         * This is the cursor shared by all read methods: each starts on its opening character and
         * leaves pos just past what it consumed.
         */
        private var pos = 0

        fun atEnd(): Boolean = pos >= text.length

        /**
         * The offset is pos at the moment of failure, which is why some callers step pos back one
         * first so that it points at the offending character.
         */
        fun fail(message: String): Nothing = throw JsonParseException("$message at offset $pos")

        fun skipWhitespace() {
            // Only the four JSON whitespace characters are skipped, so other Unicode spaces reach
            // readValue and fail there as unexpected characters.
            while (pos < text.length && text[pos].let { it == ' ' || it == '\t' || it == '\n' || it == '\r' }) pos++
        }

        fun readValue(): JsonValue {
            if (atEnd()) fail("Unexpected end of input")
            // Anything unmatched falls through to readNumber, which rejects a non-number start
            // with "Unexpected character".
            return when (text[pos]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> JsonString(readString())
                't' -> readLiteral("true", JsonBoolean(true))
                'f' -> readLiteral("false", JsonBoolean(false))
                'n' -> readLiteral("null", JsonNull)
                else -> readNumber()
            }
        }

        private fun readObject(): JsonObject {
            pos++
            val entries = LinkedHashMap<String, JsonValue>()
            skipWhitespace()
            if (peek() == '}') {
                pos++
                return JsonObject(entries)
            }
            while (true) {
                skipWhitespace()
                // This check runs again after every comma, so a trailing comma as in {"a":1,}
                // fails here.
                if (peek() != '"') fail("Expected a string key")
                val key = readString()
                skipWhitespace()
                expect(':')
                skipWhitespace()
                // If a key repeats, the later value replaces the earlier one, while LinkedHashMap
                // keeps the key at the position of its first occurrence.
                entries[key] = readValue()
                skipWhitespace()
                // At end of input peek returns NUL, so a truncated object also takes the else
                // branch.
                when (peek()) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return JsonObject(entries)
                    }
                    else -> fail("Expected ',' or '}'")
                }
            }
        }

        private fun readArray(): JsonArray {
            pos++
            val items = ArrayList<JsonValue>()
            skipWhitespace()
            if (peek() == ']') {
                pos++
                return JsonArray(items)
            }
            while (true) {
                skipWhitespace()
                // After a comma the next value is required, so [1,] reaches readNumber on ']' and
                // fails.
                items += readValue()
                skipWhitespace()
                when (peek()) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return JsonArray(items)
                    }
                    else -> fail("Expected ',' or ']'")
                }
            }
        }

        private fun readString(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                if (atEnd()) fail("Unterminated string")
                // pos is already past c, so when the loop returns on the closing quote, the quote
                // has been consumed.
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        if (atEnd()) fail("Unterminated escape")
                        when (val e = text[pos++]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                val hex = text.substring(pos, minOf(pos + 4, text.length))
                                if (hex.length < 4 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) fail("Bad unicode escape")
                                out.append(hex.toInt(16).toChar())
                                pos += 4
                            }
                            else -> {
                                // The cursor steps back so that the reported offset points at the
                                // bad escape letter.
                                pos--
                                fail("Bad escape '\\$e'")
                            }
                        }
                    }
                    // Raw characters below U+0020 are rejected as JSON requires, and pos-- makes
                    // the error point at them.
                    c < ' ' -> {
                        pos--
                        fail("Control character in string")
                    }
                    else -> out.append(c)
                }
            }
        }

        /**
         * Reads an optional minus, then either a single 0 or a digit run starting 1-9, then an
         * optional fraction and an optional exponent. The raw text is kept, so -0.5e+3 is stored
         * as written.
         */
        private fun readNumber(): JsonNumber {
            val start = pos
            if (peek() == '-') pos++
            when {
                // A leading 0 consumes only itself, so in 01 the 1 is left over and fails in the
                // caller as an unexpected separator or as trailing data.
                peek() == '0' -> pos++
                peek() in '1'..'9' -> skipDigits()
                else -> fail("Unexpected character")
            }
            if (peek() == '.') {
                pos++
                if (peek() !in '0'..'9') fail("Expected a digit")
                skipDigits()
            }
            if (peek() == 'e' || peek() == 'E') {
                pos++
                if (peek() == '+' || peek() == '-') pos++
                if (peek() !in '0'..'9') fail("Expected a digit")
                skipDigits()
            }
            return JsonNumber(text.substring(start, pos))
        }

        private fun readLiteral(word: String, value: JsonValue): JsonValue {
            // The check compares only the literal's length, so trueX reads true and leaves X for
            // the caller to reject.
            if (!text.startsWith(word, pos)) fail("Unexpected character")
            pos += word.length
            return value
        }

        private fun skipDigits() {
            while (peek() in '0'..'9') pos++
        }

        private fun expect(c: Char) {
            if (peek() != c) fail("Expected '$c'")
            pos++
        }

        /**
         * NUL serves as the end marker. No check matches it, so running out of input falls into
         * the failure branches.
         */
        private fun peek(): Char = if (pos < text.length) text[pos] else '\u0000'
    }
}

fun JsonValue.asObjectOrNull(): JsonObject? = this as? JsonObject

fun JsonValue.asArrayOrNull(): JsonArray? = this as? JsonArray

/**
 * A string that is empty after trimming gives null, and a number gives its raw text, so 1e3 comes
 * back as "1e3".
 */
fun JsonValue.asStringOrNull(): String? =
    when (this) {
        is JsonString -> value.trim().takeIf { it.isNotEmpty() }
        is JsonNumber -> raw
        else -> null
    }

/**
 * Numbers go through Double and toInt, which truncates toward zero and saturates: 3.9 gives 3 and
 * 1e10 gives Int.MAX_VALUE. Strings must be plain integers, so "4.2" gives null.
 */
fun JsonValue.asIntOrNull(): Int? =
    when (this) {
        is JsonNumber -> raw.toDoubleOrNull()?.toInt()
        is JsonString -> value.trim().toIntOrNull()
        else -> null
    }

fun JsonValue.asLongOrNull(): Long? =
    when (this) {
        is JsonNumber -> raw.toLongOrNull() ?: raw.toDoubleOrNull()?.toLong()
        is JsonString -> value.trim().replace(",", "").let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
        else -> null
    }

/**
 * Only JSON booleans and the listed words, in any case, are accepted. A JSON number such as 1
 * gives null, because only the string "1" is recognised.
 */
fun JsonValue.asBooleanOrNull(): Boolean? =
    when (this) {
        is JsonBoolean -> value
        is JsonString ->
            when (value.trim().lowercase()) {
                "1", "true", "yes" -> true
                "0", "false", "no" -> false
                else -> null
            }
        else -> null
    }
