package com.caltevel.nezalab.agakoti.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltevel.nezalab.agakoti.AgakotiViewModel
import com.caltevel.nezalab.agakoti.MainActivity
import com.caltevel.nezalab.agakoti.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import stubs.AccountStub

@RunWith(AndroidJUnit4::class)
class ScratchUiDebugTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun debug() {
        ShadowLog.stream = System.out
        val t = { id: Int -> rule.activity.getString(id) }
        AccountStub.seedUser("dbg@example.test", "secret123")
        rule.waitUntil(20_000) { rule.onAllNodesWithText(t(R.string.forgot_password)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction() and hasText(t(R.string.email_or_phone))).performTextInput("dbg@example.test")
        rule.onNode(hasSetTextAction() and hasText(t(R.string.password))).performTextInput("secret123")
        val vm = ViewModelProvider(rule.activity)[AgakotiViewModel::class.java]
        println("STATE before: " + vm.uiState.value.email + " / " + vm.uiState.value.password)
        rule.onNode(hasText(t(R.string.sign_in)) and hasClickAction()).performClick()
        repeat(10) {
            Thread.sleep(1000); rule.waitForIdle()
            val s = vm.uiState.value
            println("STATE $it: loggedIn=${s.loggedIn} busy=${s.busy} msg=${s.message} restoring=${s.restoring} maxDevices=${s.maxDevices}")
        }
        println(rule.onRoot().printToString())
    }
}
