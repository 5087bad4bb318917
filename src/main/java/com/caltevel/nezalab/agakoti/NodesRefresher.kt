/*
 * Fetches the node list with a trimmed token, then saves and applies it. On failure, auth errors
 * go to the model's auth handler. Any other error falls back to the cached list, or is rethrown
 * when nothing is cached.
 */
package com.caltevel.nezalab.agakoti

import android.app.Application

internal class NodesRefresher(
    private val model: AgakotiViewModel,
    private val forceMessage: Boolean,
    private val token: String
) {
    suspend fun run() {
        val result = runCatching { model.apiClient.fetchNodes(token.trim()) }
        result.onSuccess { response ->
            model.nodeCacheStore.save(response)
            model.applyNodeResponse(
                response,
                message = if (forceMessage) model.getApplication<Application>().getString(R.string.nodes_refreshed) else null
            )
        }.onFailure { throwable ->
            if (model.isAuthError(throwable)) {
                model.handleAuthFailure()
                // Returning here skips the cache fallback, so an auth error is never rethrown.
                return
            }
            // Fall back to cached nodes, even expired ones, when the fetch fails.
            val cached = model.nodeCacheStore.load(ignoreTtl = true)
            if (cached != null) {
                // The error's own message takes priority over the generic cached-nodes notice.
                val notice = throwable.message ?: model.getApplication<Application>().getString(R.string.using_cached_nodes)
                model.applyNodeResponse(cached, message = notice)
            } else {
                throw throwable
            }
        }
    }
}
