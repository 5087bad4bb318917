/*
 * Hosts the Compose UI and keeps the language, theme and notification preferences in state flows
 * that start from SettingsStore and drive recomposition. Each change callback passed to AgakotiApp
 * writes the new value to SettingsStore and then updates the matching flow; language changes also
 * reset the app locales. VPN consent goes through an activity-result launcher whose OK result
 * starts the VPN service on the view model. On Android 13 and later, the notification permission
 * is requested at creation if it is not yet granted.
 */
package com.caltevel.nezalab.agakoti

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.core.os.LocaleListCompat
import com.caltevel.nezalab.agakoti.service.AppLanguage
import com.caltevel.nezalab.agakoti.service.AppThemePreference
import com.caltevel.nezalab.agakoti.service.SettingsStore
import com.caltevel.nezalab.agakoti.ui.AgakotiApp
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    private val viewModel: AgakotiViewModel by viewModels()
    private lateinit var settings: SettingsStore
    /**
     * These defaults hold only until onCreate reads the stored values, and collectAsState in
     * setContent recomposes on every later change.
     */
    private val languageState = MutableStateFlow(AppLanguage.System)
    private val themeState = MutableStateFlow(AppThemePreference.System)
    private val notificationsState = MutableStateFlow(true)

    /**
     * The grant result is not read here, and the notifications toggle is kept separately in
     * notificationsState.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    /**
     * Only a RESULT_OK consent starts the VPN service, and any other result code does nothing.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                viewModel.startVpnService()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store must exist before the flows are seeded, and seeding must come before
        // setContent so the first frame shows the stored choices.
        settings = SettingsStore(this)
        languageState.value = settings.getAppLanguage()
        themeState.value = settings.getThemePreference()
        notificationsState.value = settings.getNotificationsEnabled()
        applyLocale(languageState.value)
        enableEdgeToEdge()
        requestNotificationPermissionIfNeeded()

        setContent {
            val appTheme = themeState.collectAsState().value
            AgakotiTheme(
                forceDark = when (appTheme) {
                    AppThemePreference.System -> null
                    AppThemePreference.Light -> false
                    AppThemePreference.Dark -> true
                }
            ) {
                val currentLanguage = languageState.collectAsState().value
                val notificationsEnabled = notificationsState.collectAsState().value
                LocalizedContent(language = currentLanguage) {
                    AgakotiApp(
                        viewModel = viewModel,
                        onRequestVpnPermission = remember(this) {
                            { intent: Intent? -> intent?.let { vpnPermissionLauncher.launch(it) } }
                        },
                        language = currentLanguage,
                        theme = appTheme,
                        notificationsEnabled = notificationsEnabled,
                        onLanguageChange = remember(this) {
                            { newLanguage: AppLanguage ->
                                settings.setAppLanguage(newLanguage)
                                // The value is persisted first, then published to the flow so the
                                // UI recomposes, then applied as the app locale.
                                languageState.value = newLanguage
                                applyLocale(newLanguage)
                            }
                        },
                        onThemeChange = remember(this) {
                            { newThemePreference: AppThemePreference ->
                                settings.setThemePreference(newThemePreference)
                                themeState.value = newThemePreference
                            }
                        },
                        onNotificationsChange = remember(this) {
                            { enabled: Boolean ->
                                settings.setNotificationsEnabled(enabled)
                                notificationsState.value = enabled
                            }
                        }
                    )
                }
            }
        }
    }

    private fun applyLocale(language: AppLanguage) {
        // A null localeTag yields an empty list, which AppCompatDelegate treats as following the
        // system locales, while a tag such as "fr" gives a one-entry list.
        val locales = language.localeTag?.let(LocaleListCompat::forLanguageTags)
            ?: LocaleListCompat.getEmptyLocaleList()
        AppCompatDelegate.setApplicationLocales(locales)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
