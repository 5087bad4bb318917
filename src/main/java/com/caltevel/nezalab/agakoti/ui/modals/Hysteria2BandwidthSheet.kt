/*
 * Shows a modal bottom sheet for editing Hysteria2 upload and download limits in Mbps. It seeds
 * two local text states from the passed values and keeps only up to six digits as the user types.
 * Save parses both texts to Int, hands them to onSave, then calls onDismiss. Closing the sheet any
 * other way calls only onDismiss, so edits are dropped.
 */
package com.caltevel.nezalab.agakoti.ui.modals

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.ui.components.AppFormField
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * Hysteria2 bandwidth limits (Mbps): up/down. Empty input is saved as 0.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Hysteria2BandwidthSheet(
    upMbps: Int,
    downMbps: Int,
    onSave: (upMbps: Int, downMbps: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme colours come from a composition local, so the sheet follows whatever palette the
    // surrounding theme provides.
    val c = LocalAgakotiColors.current
    // With skipPartiallyExpanded set to false, the sheet may rest half-expanded before opening
    // fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    // remember has no key, so the text is seeded once when the sheet enters composition; a later
    // change to upMbps while it stays shown does not overwrite the field.
    var upText by remember { mutableStateOf(upMbps.toString()) }
    var downText by remember { mutableStateOf(downMbps.toString()) }

    // Swiping the sheet away or tapping the scrim calls onDismiss without onSave, so typed values
    // are discarded.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.background,
    ) {
        Column(
            modifier = Modifier.padding(AgakotiDimens.padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.hy2_bandwidth),
                color = c.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.hy2_bandwidth_hint),
                color = c.text.copy(alpha = 0.7f),
                fontSize = AgakotiDimens.body,
            )
            Spacer(modifier = Modifier.height(AgakotiDimens.padding))

            // Non-digits are stripped and the text is cut to six characters. Pasting "12.5a"
            // becomes "125", and the largest value, 999999, always fits in an Int.
            AppFormField(
                value = upText,
                onValueChange = { v -> upText = v.filter { it.isDigit() }.take(6) },
                label = stringResource(R.string.hy2_upload),
                placeholder = "0",
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next,
            )
            Spacer(modifier = Modifier.height(AgakotiDimens.padding * 0.7f))
            // Same digit-only, six-character rule as the upload field; ImeAction.Done marks it as
            // the last field.
            AppFormField(
                value = downText,
                onValueChange = { v -> downText = v.filter { it.isDigit() }.take(6) },
                label = stringResource(R.string.hy2_download),
                placeholder = "0",
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            )

            Spacer(modifier = Modifier.height(AgakotiDimens.padding))

            // clip comes before background so the fill takes the rounded shape, and padding after
            // clickable keeps the padded area inside the touch target.
            Text(
                text = stringResource(R.string.save),
                color = c.white,
                fontSize = AgakotiDimens.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AgakotiDimens.radius))
                    .background(c.primary)
                    .clickable {
                        // Only blank text fails to parse here, which gives 0. Leading zeros parse
                        // normally, so "007" becomes 7.
                        val up = upText.toIntOrNull() ?: 0
                        val down = downText.toIntOrNull() ?: 0
                        // onSave runs before onDismiss, so the caller has the new values before
                        // the sheet is asked to close.
                        onSave(up, down)
                        onDismiss()
                    }
                    .padding(vertical = AgakotiDimens.padding),
            )
            // Bottom spacer keeps the button clear of the sheet's lower edge.
            Spacer(modifier = Modifier.height(AgakotiDimens.padding))
        }
    }
}
