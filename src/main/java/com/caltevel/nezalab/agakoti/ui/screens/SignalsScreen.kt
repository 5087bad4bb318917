/*
 * Draws the Signals tab only from the values it is given and reports taps back through the
 * callbacks, so it holds no state of its own. It first resolves which node counts as selected and
 * which node the auto row names, then lays out a title row with a refresh control and a lazy list.
 * The list begins with the auto-select row, followed by one row per node. The auto row is marked
 * selected exactly when autoSelect is true, and node rows only when it is false, so the two kinds
 * are never marked together. Every row is disabled while busy is true.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.model.VmessNode
import com.caltevel.nezalab.agakoti.ui.components.SignalRow
import com.caltevel.nezalab.agakoti.ui.components.inferCountryCode
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Signals tab: the auto-select row, then one row per node with its latency, and a refresh button
 * that shows progress while [busy].
 */
@Composable
fun SignalsScreen(
    nodes: List<VmessNode>,
    selectedNodeId: String?,
    busy: Boolean,
    latencies: Map<String, Int?>,
    autoSelect: Boolean,
    autoNodeName: String?,
    onSelect: (VmessNode) -> Unit,
    onSelectAuto: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    // An id that matches no node falls back to the first one, as AgakotiUiState.selectedNode does.
    val currentId = selectedNodeId?.takeIf { id -> nodes.any { it.id == id } } ?: nodes.firstOrNull()?.id
    // The auto row names the first node whose name equals autoNodeName; a name that matches no
    // node leaves autoNode null, and the auto row then shows only its label.
    val autoNode = nodes.firstOrNull { it.name == autoNodeName }
    val autoLabel = stringResource(R.string.auto_select)

    // Padding is applied to the sides and top only; the bottom gap comes from the list's own
    // content padding below.
    Column(modifier = modifier.fillMaxSize().padding(horizontal = AgakotiDimens.padding).padding(top = AgakotiDimens.padding)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.signals),
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // Refresh is disabled while busy, so taps cannot queue overlapping refreshes.
            Box(
                modifier = Modifier.size(40.dp).clickable(enabled = !busy, onClick = onRefresh),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner and the icon share the same 40dp box, so switching between them does
                // not move the title.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.refresh), modifier = Modifier.size(22.dp), tint = colors.primary)
                }
            }
        }
        Spacer(Modifier.height(AgakotiDimens.padding * 0.6f))

        // With no nodes the tab shows only the no-location message, and no auto-select row is
        // shown either.
        if (nodes.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.no_location), color = colors.text.copy(alpha = 0.7f), fontSize = AgakotiDimens.body)
            }
            // Returning from the Column's content lambda skips building the list below it.
            return@Column
        }

        // The bottom padding keeps the last row clear of the bottom bar drawn over the tab.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(bottom = 110.dp),
        ) {
            item {
                // Example: with the label "Auto" and an auto node named "X", the row reads "Auto ·
                // X"; with no auto node it reads just "Auto", with an empty country code and a
                // null latency.
                SignalRow(
                    name = autoNode?.name?.let { "$autoLabel · $it" } ?: autoLabel,
                    countryCode = autoNode?.let { inferCountryCode(it.name) }.orEmpty(),
                    latencyMs = autoNode?.let { latencies[it.id] },
                    selected = autoSelect,
                    enabled = !busy,
                    onClick = onSelectAuto,
                )
            }
            // A node missing from latencies and a node mapped to null both pass a null latencyMs
            // to the row.
            items(nodes) { node ->
                SignalRow(
                    name = node.name,
                    countryCode = inferCountryCode(node.name),
                    latencyMs = latencies[node.id],
                    selected = !autoSelect && node.id == currentId,
                    enabled = !busy,
                    onClick = { onSelect(node) },
                )
            }
        }
    }
}
