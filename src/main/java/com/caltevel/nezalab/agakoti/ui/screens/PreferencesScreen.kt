/*
 * Renders a stateless settings page: every value shown comes in as a parameter and every change
 * goes out through a callback, so the caller owns the state and must pass new values back before
 * labels or switches change. A fixed header with a back button sits above a scrolling column of
 * ActionLine rows separated by equal spacers. Two private helpers turn the language and theme
 * enums into the trailing label text. The privacy row is the one row that acts without a callback,
 * launching a view intent from the local context.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.service.AppLanguage
import com.caltevel.nezalab.agakoti.service.AppThemePreference
import com.caltevel.nezalab.agakoti.ui.components.ActionLine
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors

// Preferences page: language, theme mode, privacy policy, notification toggle,
// Hysteria2 bandwidth and the Naive QUIC toggle.
@Composable
fun PreferencesScreen(
    language: AppLanguage,
    theme: AppThemePreference,
    notificationsEnabled: Boolean,
    hysteria2UpMbps: Int,
    hysteria2DownMbps: Int,
    naiveQuic: Boolean,
    onBack: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenMode: () -> Unit,
    onOpenHysteria2: () -> Unit,
    onToggleNotifications: (Boolean) -> Unit,
    onToggleNaiveQuic: (Boolean) -> Unit
) {
    val c = LocalAgakotiColors.current
    val context = LocalContext.current
    // Built once per composition and shared by both switches so they look the same; only the
    // checked colors are overridden, and unchecked colors keep the defaults.
    val switchColors = SwitchDefaults.colors(
        checkedThumbColor = c.white,
        checkedTrackColor = c.primary
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AgakotiDimens.padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The trailing 40 dp spacer matches the 40 dp back box, so the two equal weighted spacers
        // center the title across the whole row, not just in the space after the button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).clickable { onBack() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Outlined.ArrowBack, null, modifier = Modifier.size(22.dp), tint = c.text) }
            Spacer(Modifier.weight(1f))
            Text(stringResource(R.string.preferences), color = c.text, fontSize = AgakotiDimens.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(40.dp))
        }

        Spacer(Modifier.height(AgakotiDimens.padding))

        // Only this inner column scrolls; the header stays pinned because it sits outside the
        // scroll modifier.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ActionLine(
                title = stringResource(R.string.language),
                iconRes = R.drawable.ic_lucide_languages,
                trailing = languageLabel(language),
                onClick = onOpenLanguage
            )

            // Rows are separated by 0.7 of the standard padding; with a 16 dp padding, for
            // example, each gap would be 11.2 dp.
            Spacer(Modifier.height(AgakotiDimens.padding * 0.7f))

            ActionLine(
                title = stringResource(R.string.mode),
                iconRes = R.drawable.ic_lucide_sun_moon,
                trailing = themeLabel(theme),
                onClick = onOpenMode
            )

            Spacer(Modifier.height(AgakotiDimens.padding * 0.7f))

            // Privacy row: clicking opens the privacy policy URL in a browser.
            ActionLine(
                title = stringResource(R.string.privacy_policy),
                iconRes = R.drawable.ic_lucide_lock_keyhole_open,
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/privacy"))
                    context.startActivity(intent)
                }
            )

            Spacer(Modifier.height(AgakotiDimens.padding * 0.7f))

            // The switch is controlled: checked comes from the parameter and onCheckedChange only
            // forwards the requested value, so the switch flips visually only after the caller
            // recomposes with the new notificationsEnabled.
            ActionLine(
                title = stringResource(R.string.allow_notifications),
                iconRes = R.drawable.ic_lucide_bell,
                trailingContent = {
                    Switch(
                        checked = notificationsEnabled,
                        onCheckedChange = onToggleNotifications,
                        colors = switchColors
                    )
                }
            )
            Spacer(Modifier.height(AgakotiDimens.padding * 0.7f))

            // Shows upload first, then download, joined by a slash; for example, 50 up and 100
            // down gives "50/100". The numbers are printed as passed, with no unit or range check.
            ActionLine(
                title = stringResource(R.string.hy2_bandwidth),
                iconRes = R.drawable.ic_lucide_activity,
                trailing = "$hysteria2UpMbps/$hysteria2DownMbps",
                onClick = onOpenHysteria2
            )

            Spacer(Modifier.height(AgakotiDimens.padding * 0.7f))

            // Follows the same controlled-switch pattern as the notifications row and reuses the
            // bandwidth row's icon.
            ActionLine(
                title = stringResource(R.string.naive_quic),
                iconRes = R.drawable.ic_lucide_activity,
                trailingContent = {
                    Switch(
                        checked = naiveQuic,
                        onCheckedChange = onToggleNaiveQuic,
                        colors = switchColors
                    )
                }
            )
            // The hint sits directly under the toggle with only 4 dp of top padding, and no spacer
            // follows it because it is the last item in the scrolling column.
            Text(
                text = stringResource(R.string.naive_quic_hint),
                color = c.gray,
                fontSize = AgakotiDimens.caption,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}

@Composable
private fun languageLabel(language: AppLanguage): String = when (language) {
    AppLanguage.System -> stringResource(R.string.system)
    AppLanguage.English -> "English"
    AppLanguage.SimplifiedChinese -> "简体中文"
    AppLanguage.Arabic -> "العربية"
}

@Composable
private fun themeLabel(theme: AppThemePreference): String = when (theme) {
    AppThemePreference.System -> stringResource(R.string.system)
    AppThemePreference.Light -> stringResource(R.string.light)
    AppThemePreference.Dark -> stringResource(R.string.dark)
}
