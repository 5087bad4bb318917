package com.caltevel.nezalab.agakoti.core.json

data class JsonBoolean(val value: Boolean) : JsonValue {
    override fun stringify(): String = value.toString()
}
