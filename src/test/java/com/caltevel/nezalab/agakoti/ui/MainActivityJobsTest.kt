/*
 * Walks MainActivity on a phone-sized Robolectric screen through sign-in, profile and logout, the
 * preference sheets and notifications. It checks both the UI and the stored settings or
 * AgakotiViewModel state behind it. signIn seeds an AccountStub user with a fixed password, fills
 * the form and waits for the Home tab. openPreferences then goes through Profile and waits for the
 * language row, so tests call them in that order. Waits poll the semantics tree for up to 20
 * seconds by counting matches, which doesn't fail while a text is still absent.
 */
package com.caltevel.nezalab.agakoti.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.AgakotiViewModel
import com.caltevel.nezalab.agakoti.MainActivity
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.service.AppLanguage
import com.caltevel.nezalab.agakoti.service.AppThemePreference
import com.caltevel.nezalab.agakoti.service.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AccountStub

/** Jobs walked through MainActivity as a user would, against the stand-ins, on a phone-sized screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)

    /**
     * waitUntil throws if the text hasn't appeared after 20 seconds.
     */
    private fun waitForText(value: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForDescription(value: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithContentDescription(value).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(text(label)))

    /**
     * Fetched from the activity's ViewModel store, so it is the instance the screen renders.
     */
    private fun model() = ViewModelProvider(rule.activity)[AgakotiViewModel::class.java]

    /** Signs a new stand-in user in with email and password and waits for the main screen. */
    private fun signIn(email: String) {
        AccountStub.seedUser(email, "secret123")
        // Forgot password marks the sign-in form as loaded.
        waitForText(text(R.string.forgot_password))
        field(R.string.email_or_phone).performTextInput(email)
        field(R.string.password).performTextInput("secret123")
        rule.onNode(hasText(text(R.string.sign_in)) and hasClickAction()).performScrollTo().performClick()
        // The Home content description marks the main screen.
        waitForDescription(text(R.string.home))
    }

    private fun openPreferences() {
        rule.onNodeWithContentDescription(text(R.string.profile)).performClick()
        rule.onNodeWithText(text(R.string.preferences)).performClick()
        waitForText(text(R.string.language))
    }

    @Test
    fun startLandsOnSignIn() {
        waitForText(text(R.string.forgot_password))
        // With no stored session, the app opens on the sign-in form.
        rule.onNode(hasText(text(R.string.sign_in)) and hasClickAction()).assertExists()
    }

    @Test
    fun passwordSignInReachesHomeWithSession() {
        signIn("jobs-home@example.test")
        rule.onNodeWithText(text(R.string.disconnected)).assertExists()
        assertTrue(model().uiState.value.loggedIn)
    }

    @Test
    fun profileShowsAccountAndLogoutReturnsToSignIn() {
        signIn("jobs-profile@example.test")
        rule.onNodeWithContentDescription(text(R.string.profile)).performClick()
        rule.onNodeWithText("jobs-profile@example.test").assertExists()
        rule.onNodeWithText(text(R.string.logout)).performScrollTo().performClick()
        // Logout asks for confirmation, and Yes confirms it.
        rule.onNodeWithText(text(R.string.yes)).performClick()
        waitForText(text(R.string.forgot_password))
        assertFalse(model().uiState.value.loggedIn)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun languageAndThemeSheetsStoreTheChoice() {
        signIn("jobs-sheets@example.test")
        openPreferences()
        rule.onNodeWithText(text(R.string.mode)).performClick()
        rule.onNodeWithText(text(R.string.dark)).performClick()
        // On Home in the dark theme, the unselected route mode's label shows light on the selector.
        rule.waitForIdle()
        // Back leaves Preferences so that the bottom navigation with the Home tab is shown again.
        Espresso.pressBackUnconditionally()
        waitForDescription(text(R.string.home))
        rule.onNodeWithContentDescription(text(R.string.home)).performClick()
        // The bounds are in window coordinates, the same space as the decor view drawn into the
        // bitmap.
        val label = rule.onNodeWithText(text(R.string.global)).fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // Every pixel inside the label's bounds is sampled; one with red above 128 shows that
        // light text was drawn.
        val colours = (label.left.toInt() until label.right.toInt()).flatMap { x ->
            (label.top.toInt() until label.bottom.toInt()).map { y -> screen.getPixel(x, y) }
        }
        assertTrue(colours.any { Color.red(it) > 128 })
        openPreferences()
        rule.onNodeWithText(text(R.string.language)).performClick()
        rule.onNodeWithText("简体中文").performClick()
        // The screen's own texts turn Chinese: "语言" is values-zh-rCN's language.
        waitForText("语言")
        // A new SettingsStore reads what was persisted, not the screen's state.
        val settings = SettingsStore(rule.activity)
        assertEquals(AppLanguage.SimplifiedChinese, settings.getAppLanguage())
        // The Dark choice made earlier in the test is still stored after the language change.
        assertEquals(AppThemePreference.Dark, settings.getThemePreference())
    }

    @Test
    fun switchesAndBandwidthSheetReachTheirStores() {
        signIn("jobs-switches@example.test")
        openPreferences()
        // The first switch is notifications, the second naive QUIC.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithText(text(R.string.hy2_bandwidth)).performClick()
        field(R.string.hy2_upload).performTextClearance()
        field(R.string.hy2_upload).performTextInput("40")
        // Only the upload value is changed; the download value is read back from state for the
        // label check.
        rule.onNodeWithText(text(R.string.save)).performClick()
        rule.waitForIdle()
        assertFalse(SettingsStore(rule.activity).getNotificationsEnabled())
        val state = model().uiState.value
        assertTrue(state.naiveQuic)
        assertEquals(40, state.hysteria2UpMbps)
        // The row shows up and down joined by a slash, here 40 followed by the stored download
        // value.
        rule.onNodeWithText("40/${state.hysteria2DownMbps}").assertExists()
    }

    @Test
    fun notificationsOpenFromHome() {
        signIn("jobs-notify@example.test")
        rule.onNodeWithContentDescription(text(R.string.notifications)).performClick()
        // A fresh user has no notifications, so the empty-state text shows.
        waitForText(text(R.string.no_notifications))
    }
}
