/*
 * Wraps composable content so its resources and layout follow a chosen app language. It picks a
 * Locale, builds a locale-specific context only when a tag is present, and maps the locale to a
 * layout direction, then exposes the context and direction to the content.
 */
package com.caltevel.nezalab.agakoti

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import android.text.TextUtils
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.caltevel.nezalab.agakoti.service.AppLanguage
import java.util.Locale

/**
 * Provides [content] with a context and layout direction matching [language].
 * A language without a locale tag keeps the current context and the first
 * locale of the current configuration.
 */
@Composable
internal fun LocalizedContent(
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    val baseContext: Context = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    val localeTag = language.localeTag
    val locale =
        remember(localeTag, baseConfiguration.locales) {
            // A null tag falls back to the configuration's first locale, so the direction still
            // follows the device.
            localeTag?.let(Locale::forLanguageTag) ?: baseConfiguration.locales[0]
        }
    val localeContext =
        remember(baseContext, localeTag, baseConfiguration) {
            if (localeTag == null) {
                baseContext
            } else {
                baseContext.createConfigurationContext(
                    Configuration(baseConfiguration).apply {
                        setLocales(LocaleList.forLanguageTags(localeTag))
                        setLayoutDirection(locale)
                    },
                )
            }
        }
    val layoutDirection =
        remember(locale) {
            // For example, a locale such as "ar" yields Rtl, while "en" yields Ltr.
            if (TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            }
        }
    CompositionLocalProvider(
        LocalContext provides localeContext,
        LocalLayoutDirection provides layoutDirection,
        content = content,
    )
}
