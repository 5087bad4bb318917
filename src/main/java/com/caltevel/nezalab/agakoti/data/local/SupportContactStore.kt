/*
 * Caches one support contact record per email as a JSON string in private shared preferences,
 * keyed by the lowercased email. get parses the JSON back into a record, and set writes a whole
 * record. setLastSeen reads, updates and rewrites a record, so it only has an effect after a
 * record for that email has been set.
 */
package com.caltevel.nezalab.agakoti.data.local

import android.content.Context
import android.content.SharedPreferences
import com.caltevel.nezalab.agakoti.core.json.Json
import com.caltevel.nezalab.agakoti.core.json.asIntOrNull
import com.caltevel.nezalab.agakoti.core.json.asObjectOrNull
import com.caltevel.nezalab.agakoti.core.json.asStringOrNull
import java.util.Locale

class SupportContactStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("agakoti_support_contact", Context.MODE_PRIVATE)

    fun get(email: String?): SupportContactRecord? {
        if (email.isNullOrEmpty()) return null
        val raw = prefs.getString(key(email), null) ?: return null
        // Unparseable or non-object JSON, or a missing sourceId, makes the record count as absent.
        val obj = runCatching { Json.parse(raw).asObjectOrNull() }.getOrNull() ?: return null
        val sourceId = obj["sourceId"]?.asStringOrNull() ?: return null
        val lastSeen = obj["lastSeen"]?.asObjectOrNull()
            ?.entries
            ?.mapNotNull { (id, seen) -> seen.asIntOrNull()?.let { id to it } }
            ?.toMap()
            ?: emptyMap()

        return SupportContactRecord(
            email = obj["email"]?.asStringOrNull() ?: email,
            sourceId = sourceId,
            pubsubToken = obj["pubsubToken"]?.asStringOrNull(),
            lastSeen = lastSeen,
        )
    }

    fun set(record: SupportContactRecord) {
        val value = mapOf(
            "email" to record.email,
            "sourceId" to record.sourceId,
            "pubsubToken" to record.pubsubToken,
            "lastSeen" to record.lastSeen,
        )
        prefs.edit().putString(key(record.email), Json.stringify(value)).apply()
    }

    fun setLastSeen(email: String?, conversationId: Int, messageId: Int) {
        val record = get(email) ?: return
        val id = conversationId.toString()
        // Only moves forward: with 40 stored for conversation 7, message 35 is ignored and 52 is
        // saved; a missing entry counts as 0.
        if (messageId <= (record.lastSeen[id] ?: 0)) return
        set(record.copy(lastSeen = record.lastSeen + (id to messageId)))
    }

    /**
     * Lowercasing with Locale.ROOT makes lookups case-insensitive and independent of the device
     * locale.
     */
    private fun key(email: String): String = PREFIX + email.lowercase(Locale.ROOT)

    private companion object {
        const val PREFIX = "support_contact_"
    }
}
