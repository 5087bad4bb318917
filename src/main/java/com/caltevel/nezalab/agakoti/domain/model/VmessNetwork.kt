package com.caltevel.nezalab.agakoti.domain.model

/**
 * Each wireValue is the lowercase string matched against input in from.
 */
enum class VmessNetwork(val wireValue: String) {
    Tcp("tcp"),
    Ws("ws"),
    Grpc("grpc"),
    H2("h2");

    companion object {
        // Blank or missing values default to "tcp"; unknown values yield null.
        fun from(value: String?): VmessNetwork? {
            // Null, empty or whitespace-only input becomes "tcp", so it maps to Tcp; " WS "
            // matches Ws after trimming and lowercasing.
            val normalized = value?.trim()?.lowercase().orEmpty().ifEmpty { "tcp" }
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
