/*
 * Two modal bottom sheets let the user pick an app language or a light/dark mode preference. Each
 * sheet builds a list of value and label pairs and draws one rounded, full-width row per pair. The
 * row whose value equals current gets a tinted background and a check icon. Tapping a row only
 * reports its value through onSelect, and the sheet stays composed until the caller stops showing
 * it. The caller also receives onDismiss when the user swipes the sheet away or taps outside it.
 * Both functions share the same layout and styling, so a change to one usually needs the same
 * change in the other.
 */
package com.caltevel.nezalab.agakoti.ui.modals

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.service.AppLanguage
import com.caltevel.nezalab.agakoti.service.AppThemePreference
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

/**
 * The opt-in is needed because ModalBottomSheet and its state holder are marked experimental in
 * Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageBottomSheet(
    current: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    // The remembered state keeps the sheet's expansion across recompositions; with default
    // settings the sheet may rest at a partially expanded height.
    val sheetState = rememberModalBottomSheetState()

    // Only System takes its label from string resources. The other labels are literals written in
    // their own language and script, so each reads the same whatever the current locale. List
    // order is display order.
    val options = listOf(
        AppLanguage.System to stringResource(R.string.system),
        AppLanguage.English to "English",
        AppLanguage.SimplifiedChinese to "简体中文",
        AppLanguage.Arabic to "العربية",
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.background,
    ) {
        Column(
            modifier = Modifier.padding(AgakotiDimens.padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.language),
                color = colors.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(AgakotiDimens.padding))
            // Highlighting works by equality with current. For current = English, only the English
            // row gets the tint and the check, and a current value missing from this list leaves
            // every row plain.
            options.forEach { (lang, label) ->
                val selected = lang == current
                // Order matters here. clip comes before background so the fill follows the rounded
                // corners. clickable comes before padding so the whole padded row is tappable and
                // its ripple stays inside the clipped shape.
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                    .background(if (selected) colors.primary.copy(alpha = 0.08f) else colors.card)
                    .clickable { onSelect(lang) }
                    .padding(horizontal = AgakotiDimens.padding, vertical = 14.dp)
                Row(
                    modifier = rowModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label all remaining width, which pushes the check icon
                    // to the row's end side; in a right-to-left layout such as Arabic, that is the
                    // left edge.
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = AgakotiDimens.titleMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    if (selected) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colors.primary,
                        )
                    }
                }
                // This 8 dp gap follows every row, including the last, so the closing spacer adds
                // to it.
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(AgakotiDimens.padding))
        }
    }
}

/**
 * This sheet has the same structure as LanguageBottomSheet but works on AppThemePreference. Here
 * every label, including the title, comes from string resources and so follows the app locale.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModeBottomSheet(
    current: AppThemePreference,
    onSelect: (AppThemePreference) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    val sheetState = rememberModalBottomSheetState()

    val options = listOf(
        AppThemePreference.System to stringResource(R.string.system),
        AppThemePreference.Light to stringResource(R.string.light),
        AppThemePreference.Dark to stringResource(R.string.dark),
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.background,
    ) {
        Column(
            modifier = Modifier.padding(AgakotiDimens.padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.mode),
                color = colors.text,
                fontSize = AgakotiDimens.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(AgakotiDimens.padding))
            // The same equality rule applies here. If current is Dark, only the Dark row gets the
            // 8% primary tint and the check icon.
            options.forEach { (pref, label) ->
                val selected = pref == current
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(AgakotiDimens.smallRadius))
                    .background(if (selected) colors.primary.copy(alpha = 0.08f) else colors.card)
                    .clickable { onSelect(pref) }
                    .padding(horizontal = AgakotiDimens.padding, vertical = 14.dp)
                Row(
                    modifier = rowModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = AgakotiDimens.titleMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    if (selected) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = colors.primary,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // This adds padding-sized space below the last row's 8 dp gap, so the sheet ends with
            // a larger margin than the gaps between rows.
            Spacer(Modifier.height(AgakotiDimens.padding))
        }
    }
}
