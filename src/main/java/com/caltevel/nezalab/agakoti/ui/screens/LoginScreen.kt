/*
 * Renders the whole sign-in and sign-up flow as one composable that switches between content
 * blocks according to a saved route value. LoginScreen keeps the state its caller does not own in
 * rememberSaveable so that it survives configuration changes: the tab, the route, the sign-up
 * fields, the code, the new passwords and the countdown key. The caller supplies the email, the
 * password, the busy flag and the max-devices state. All network work goes through callbacks. The
 * send-code and register callbacks take a completion lambda, and the screen clears fields, bumps
 * the countdown key and changes route only inside that lambda. Both verify routes share
 * VerifyScaffold, whose ResendCodeControl restarts a 60-second timer each time the countdown key
 * changes, and a max-devices panel is emitted after the scaffold whenever the caller passes a
 * non-null state.
 */
package com.caltevel.nezalab.agakoti.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.domain.model.DeviceSession
import com.caltevel.nezalab.agakoti.domain.model.MaxDevicesState
import com.caltevel.nezalab.agakoti.ui.components.AppFormField
import com.caltevel.nezalab.agakoti.ui.components.AuthSegmented
import com.caltevel.nezalab.agakoti.ui.components.AuthTab
import com.caltevel.nezalab.agakoti.ui.components.DeviceSessionRow
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(
    email: String,
    password: String,
    busy: Boolean,
    maxDevices: MaxDevicesState?,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onSendLoginCode: (String, () -> Unit) -> Unit,
    onLoginWithCode: (String, String) -> Unit,
    onSendSignUpCode: (String, () -> Unit) -> Unit,
    onRegister: (String, String, String, String, () -> Unit) -> Unit,
    onStopDevice: (DeviceSession) -> Unit,
    onDismissMaxDevices: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAgakotiColors.current
    val context = LocalContext.current
    // 0 selects the password form and any other value selects the verification-code form, matching
    // the tab order built in LoginMainContent.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Picks which of the five branches of the when below is shown, starting on Main.
    var route by rememberSaveable { mutableStateOf(AuthRoute.Main) }
    // One flag drives the sign-in password field and both sign-up password fields, so toggling
    // visibility in one carries over to the others.
    var obscured by rememberSaveable { mutableStateOf(true) }
    var verificationEmail by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var signUpEmail by rememberSaveable { mutableStateOf("") }
    // Both verify routes share this code, and every successful send or resend resets it to empty.
    var code by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    // Serves as the key for ResendCodeControl, so each increment restarts its 60-second countdown;
    // increments happen only inside send-code completion lambdas.
    var countdownId by rememberSaveable { mutableIntStateOf(0) }

    // After a successful registration, return to the sign-in form after a short pause
    LaunchedEffect(route) {
        // The effect is keyed on route, so it restarts on every route change, and leaving Created
        // before the delay ends cancels the pending switch back.
        if (route == AuthRoute.Created) {
            delay(5_000)
            route = AuthRoute.Main
            // Resetting the tab makes the return land on the password form even if the user had
            // last used the code form.
            selectedTab = 0
        }
    }

    AuthScaffold(modifier = modifier) {
        when (route) {
            // The verification email is trimmed before sending; on completion the code is cleared,
            // the countdown key is bumped and the route moves to VerifyLogin, while the
            // forgot-password link opens an external ACTION_VIEW intent.
            AuthRoute.Main -> LoginMainContent(
                email = email,
                password = password,
                busy = busy,
                selectedTab = selectedTab,
                obscured = obscured,
                verificationEmail = verificationEmail,
                onEmailChange = onEmailChange,
                onPasswordChange = onPasswordChange,
                onTabChange = { selectedTab = it },
                onObscuredChange = { obscured = it },
                onVerificationEmailChange = { verificationEmail = it },
                onSubmit = onSubmit,
                onSendLoginCode = { onSendLoginCode(verificationEmail.trim()) { code = ""; countdownId += 1; route = AuthRoute.VerifyLogin } },
                onForgotPassword = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite.example/password/reset?lang=en"))) },
                onSignUp = { code = ""; route = AuthRoute.SignUp },
            )
            // Continue trims the email only for the send call; its completion clears the code and
            // both new passwords so the verify step starts empty.
            AuthRoute.SignUp -> SignUpContent(
                name = name,
                email = signUpEmail,
                busy = busy,
                onNameChange = { name = it },
                onEmailChange = { signUpEmail = it },
                onContinue = { onSendSignUpCode(signUpEmail.trim()) { code = ""; newPassword = ""; confirmPassword = ""; countdownId += 1; route = AuthRoute.VerifySignUp } },
                onSignIn = { route = AuthRoute.Main },
            )
            // Code input keeps digits only and is capped at six, e.g. "12a-34567" has digits
            // "1234567" and is stored as "123456"; resend stays on this route and only clears the
            // code and restarts the timer.
            AuthRoute.VerifyLogin -> VerifyLoginContent(
                email = verificationEmail,
                code = code,
                busy = busy,
                countdownId = countdownId,
                onCodeChange = { code = it.filter(Char::isDigit).take(6) },
                onConfirm = { onLoginWithCode(verificationEmail, code) },
                onResend = { onSendLoginCode(verificationEmail) { code = ""; countdownId += 1 } },
                onBack = { route = AuthRoute.Main },
            )
            // onRegister is called only when both passwords match, and its completion moves to
            // Created, which starts the timed return; going back keeps the name and email entered
            // on SignUp.
            AuthRoute.VerifySignUp -> VerifySignUpContent(
                email = signUpEmail,
                code = code,
                newPassword = newPassword,
                confirmPassword = confirmPassword,
                busy = busy,
                countdownId = countdownId,
                obscured = obscured,
                onCodeChange = { code = it.filter(Char::isDigit).take(6) },
                onNewPasswordChange = { newPassword = it },
                onConfirmPasswordChange = { confirmPassword = it },
                onObscuredChange = { obscured = it },
                onConfirm = { if (newPassword == confirmPassword) onRegister(name, signUpEmail, newPassword, code) { route = AuthRoute.Created } },
                onResend = { onSendSignUpCode(signUpEmail) { code = ""; countdownId += 1 } },
                onBack = { route = AuthRoute.SignUp },
            )
            AuthRoute.Created -> CreatedContent()
        }
    }
    // Emitted only while maxDevices is non-null, after the scaffold, and it reuses the same busy
    // flag for its stop buttons.
    maxDevices?.let { MaxDevicesPanel(it, busy, onStopDevice, onDismissMaxDevices) }
}

@Composable
private fun AuthScaffold(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Vertical scrolling keeps every field reachable when the content is taller than the screen.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = AgakotiDimens.padding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        AuthLogo()
        Spacer(Modifier.height(AgakotiDimens.padding * 0.8f))
        content()
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun AuthLogo() {
    val colors = LocalAgakotiColors.current
    // A 68 dp circle with an 8% primary tint behind a 54 dp logo leaves a 7 dp ring on each side,
    // since (68 − 54) / 2 = 7.
    Box(
        modifier = Modifier.size(68.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center,
    ) {
        // The logo is decorative, so it has no content description.
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(54.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun LoginMainContent(
    email: String,
    password: String,
    busy: Boolean,
    selectedTab: Int,
    obscured: Boolean,
    verificationEmail: String,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTabChange: (Int) -> Unit,
    onObscuredChange: (Boolean) -> Unit,
    onVerificationEmailChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onSendLoginCode: () -> Unit,
    onForgotPassword: () -> Unit,
    onSignUp: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    // List order defines the tab indices: 0 is the password tab and 1 is the verification tab,
    // which the selectedTab check below depends on.
    val tabs = listOf(AuthTab(stringResource(R.string.password), R.drawable.ic_key), AuthTab(stringResource(R.string.verification), R.drawable.ic_verified_user))
    AuthTitle(stringResource(R.string.sign_in), stringResource(R.string.to_your_account))
    Spacer(Modifier.height(AgakotiDimens.padding * 0.8f))
    AuthSegmented(tabs, selectedTab, onTabChange)
    Spacer(Modifier.height(AgakotiDimens.padding * 1.4f))
    if (selectedTab == 0) {
        AppFormField(email, onEmailChange, stringResource(R.string.email_or_phone), stringResource(R.string.enter_email_or_phone), iconRes = R.drawable.ic_email_outline, enabled = !busy, keyboardType = KeyboardType.Email)
        Spacer(Modifier.height(AgakotiDimens.padding * 0.8f))
        // The trailing eye icon shows the open eye while text is hidden and flips the shared
        // obscured flag; the keyboard Done action calls onSubmit.
        AppFormField(password, onPasswordChange, stringResource(R.string.password), stringResource(R.string.enter_password), iconRes = R.drawable.ic_lock, trailingIconRes = if (obscured) R.drawable.ic_eye else R.drawable.ic_eye_off, onTrailingIconClick = { onObscuredChange(!obscured) }, enabled = !busy, isPassword = true, obscured = obscured, imeAction = ImeAction.Done, onDone = onSubmit)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Text(stringResource(R.string.forgot_password), modifier = Modifier.clickable(onClick = onForgotPassword).padding(8.dp), color = colors.primary, fontSize = AgakotiDimens.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        // Enabled only when both fields are non-blank; AuthButton also disables it while busy.
        AuthButton(stringResource(R.string.sign_in), busy, email.isNotBlank() && password.isNotBlank(), onSubmit)
    } else {
        // Done here triggers the same trimmed send-code wrapper as the Get code button.
        AppFormField(verificationEmail, onVerificationEmailChange, stringResource(R.string.email_or_phone), stringResource(R.string.enter_email_or_phone), iconRes = R.drawable.ic_email_outline, enabled = !busy, imeAction = ImeAction.Done, keyboardType = KeyboardType.Email, onDone = onSendLoginCode)
        Spacer(Modifier.height(AgakotiDimens.padding))
        AuthButton(stringResource(R.string.get_code), busy, verificationEmail.isNotBlank(), onSendLoginCode)
    }
    AuthDivider()
    // The whole hint text is the tap target, not only the highlighted suffix.
    Text(authSwitchHint(colors.text, colors.primary, R.string.do_not_have_account, R.string.sign_up), modifier = Modifier.clickable(onClick = onSignUp).padding(8.dp), fontSize = AgakotiDimens.body)
}

@Composable
private fun SignUpContent(
    name: String,
    email: String,
    busy: Boolean,
    onNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onContinue: () -> Unit,
    onSignIn: () -> Unit,
) {
    val colors = LocalAgakotiColors.current
    AuthTitle(stringResource(R.string.create_account), stringResource(R.string.explore))
    Spacer(Modifier.height(AgakotiDimens.padding * 1.4f))
    AppFormField(name, onNameChange, stringResource(R.string.name), stringResource(R.string.enter_name), iconRes = R.drawable.ic_lucide_user, enabled = !busy)
    Spacer(Modifier.height(AgakotiDimens.padding * 0.8f))
    AppFormField(email, onEmailChange, stringResource(R.string.email_or_phone), stringResource(R.string.enter_email_or_phone), iconRes = R.drawable.ic_email_outline, enabled = !busy, imeAction = ImeAction.Done, keyboardType = KeyboardType.Email, onDone = onContinue)
    Spacer(Modifier.height(AgakotiDimens.padding))
    // Continue needs both a non-blank name and a non-blank email before the sign-up code can be
    // requested.
    AuthButton(stringResource(R.string.continue_text), busy, name.isNotBlank() && email.isNotBlank(), onContinue)
    AuthDivider()
    Text(authSwitchHint(colors.text, colors.primary, R.string.already_have_account, R.string.sign_in), modifier = Modifier.clickable(onClick = onSignIn).padding(8.dp), fontSize = AgakotiDimens.body)
}

@Composable
private fun VerifyLoginContent(email: String, code: String, busy: Boolean, countdownId: Int, onCodeChange: (String) -> Unit, onConfirm: () -> Unit, onResend: () -> Unit, onBack: () -> Unit) {
    // A plain pass-through, so the default confirm rule of a six-character code applies and there
    // is no extra content.
    VerifyScaffold(email, code, busy, countdownId, onCodeChange, onConfirm, onResend, onBack)
}

@Composable
private fun VerifySignUpContent(
    email: String,
    code: String,
    newPassword: String,
    confirmPassword: String,
    busy: Boolean,
    countdownId: Int,
    obscured: Boolean,
    onCodeChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onObscuredChange: (Boolean) -> Unit,
    onConfirm: () -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    // Confirm needs a six-digit code, a new password of at least six characters and a matching
    // confirmation; because input is capped at six digits, length >= 6 means exactly six.
    VerifyScaffold(
        email = email,
        code = code,
        busy = busy,
        countdownId = countdownId,
        onCodeChange = onCodeChange,
        onConfirm = onConfirm,
        onResend = onResend,
        onBack = onBack,
        confirmEnabled = code.length >= 6 && newPassword.length >= 6 && confirmPassword == newPassword,
    ) {
        Spacer(Modifier.height(AgakotiDimens.padding * 0.8f))
        AppFormField(newPassword, onNewPasswordChange, stringResource(R.string.new_password), "********", iconRes = R.drawable.ic_lock, trailingIconRes = if (obscured) R.drawable.ic_eye else R.drawable.ic_eye_off, onTrailingIconClick = { onObscuredChange(!obscured) }, enabled = !busy, isPassword = true, obscured = obscured)
        Spacer(Modifier.height(AgakotiDimens.padding * 0.8f))
        // This field has no eye icon but follows the same obscured flag, and Done runs the same
        // confirm lambda as the button.
        AppFormField(confirmPassword, onConfirmPasswordChange, stringResource(R.string.confirm_new_password), "********", iconRes = R.drawable.ic_lock, enabled = !busy, isPassword = true, obscured = obscured, imeAction = ImeAction.Done, onDone = onConfirm)
    }
}

@Composable
private fun VerifyScaffold(
    email: String,
    code: String,
    busy: Boolean,
    countdownId: Int,
    onCodeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
    confirmEnabled: Boolean = code.length >= 6,
    extra: @Composable () -> Unit = {},
) {
    val colors = LocalAgakotiColors.current
    AuthTitle(stringResource(R.string.verify_code), stringResource(R.string.confirm_address))
    Spacer(Modifier.height(AgakotiDimens.padding))
    // The address is shown through mask, so only its ends are visible.
    Text("${stringResource(R.string.code_sent_to)} ${mask(email)}", color = colors.text, fontSize = AgakotiDimens.body)
    Spacer(Modifier.height(AgakotiDimens.padding))
    PinCodeField(code = code, onCodeChange = onCodeChange, enabled = !busy)
    // Caller content, such as the sign-up password fields, sits between the code field and the
    // confirm button.
    extra()
    Spacer(Modifier.height(AgakotiDimens.padding))
    AuthButton(stringResource(R.string.confirm_code), busy, confirmEnabled, onConfirm)
    AuthDivider()
    ResendCodeControl(countdownId = countdownId, busy = busy, onResend = onResend)
    Text(stringResource(R.string.cancel), modifier = Modifier.clickable(onClick = onBack).padding(8.dp), color = colors.gray, fontSize = AgakotiDimens.body)
}

@Composable
private fun PinCodeField(code: String, onCodeChange: (String) -> Unit, enabled: Boolean) {
    AppFormField(
        value = code,
        onValueChange = onCodeChange,
        label = stringResource(R.string.enter_code),
        placeholder = "000000",
        iconRes = R.drawable.ic_verified_user,
        enabled = enabled,
        imeAction = ImeAction.Done,
        keyboardType = KeyboardType.Number,
    )
}

@Composable
private fun ResendCodeControl(countdownId: Int, busy: Boolean, onResend: () -> Unit) {
    // remember keyed on countdownId creates a fresh 60 whenever the key changes; it is not
    // saveable, so a configuration change also restarts the wait at 60.
    var seconds by remember(countdownId) { mutableIntStateOf(60) }
    LaunchedEffect(countdownId) {
        // Resetting at effect start covers a key change that reuses the existing state holder
        // before the new remember value applies.
        seconds = 60
        // Ticks once per second for 60 seconds; the loop is cancelled when the key changes or the
        // control leaves composition.
        while (seconds > 0) {
            delay(1_000)
            seconds -= 1
        }
    }
    val colors = LocalAgakotiColors.current
    // Resend needs the countdown at zero and no request in flight.
    val canResend = seconds == 0 && !busy
    // The label shows the remaining time as mm:ss, e.g. 60 seconds reads "01:00" and 59 reads
    // "00:59".
    val text = if (canResend) stringResource(R.string.resend_code) else "${stringResource(R.string.resend_code_in)} ${formatDuration(seconds)}"
    Text(
        text = text,
        modifier = Modifier
            .clickable(enabled = canResend, onClick = onResend)
            .padding(8.dp),
        color = if (canResend) colors.primary else colors.text.copy(alpha = 0.7f),
        fontSize = AgakotiDimens.body,
        fontWeight = if (canResend) FontWeight.SemiBold else FontWeight.Normal,
    )
}

@Composable
private fun CreatedContent() {
    val colors = LocalAgakotiColors.current
    // Decorative success icon, so it has no content description.
    Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(96.dp), tint = colors.primary)
    Spacer(Modifier.height(AgakotiDimens.padding))
    AuthTitle(stringResource(R.string.congratulation), stringResource(R.string.congratulation_message))
}

@Composable
private fun AuthTitle(title: String, subtitle: String) {
    val colors = LocalAgakotiColors.current
    Text(title, color = colors.primary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // A 96 × 3 dp primary bar with rounded ends underlines the title.
    Box(Modifier.width(96.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(colors.primary))
    Spacer(Modifier.height(8.dp))
    Text(subtitle, color = colors.text.copy(alpha = 0.75f), fontSize = AgakotiDimens.body, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun AuthButton(title: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = LocalAgakotiColors.current
    // The button is disabled when the caller says so or while busy, and the disabled color is
    // primary at half alpha instead of the default gray.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(AgakotiDimens.radius),
        colors = ButtonDefaults.buttonColors(containerColor = colors.primary, disabledContainerColor = colors.primary.copy(alpha = 0.5f)),
    ) {
        // While busy, a small white spinner replaces the label.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(title, color = Color.White, fontSize = AgakotiDimens.titleMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun AuthDivider() {
    Spacer(Modifier.height(AgakotiDimens.padding))
    val colors = LocalAgakotiColors.current
    // Horizontal padding of four times the standard padding on each side shortens the 1 dp line so
    // that it sits centered.
    Box(Modifier.fillMaxWidth().padding(horizontal = AgakotiDimens.padding * 4).height(1.dp).background(colors.indicator.copy(alpha = 0.3f)))
    Spacer(Modifier.height(AgakotiDimens.padding * 0.8f))
}

@Composable
private fun MaxDevicesPanel(state: MaxDevicesState, busy: Boolean, onStopDevice: (DeviceSession) -> Unit, onDismiss: () -> Unit) {
    val colors = LocalAgakotiColors.current
    // A 28% black scrim covers the screen, and tapping anywhere outside the sheet calls onDismiss.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.28f)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        // The empty click handler keeps taps on the sheet from dismissing it
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = AgakotiDimens.radius, topEnd = AgakotiDimens.radius)).background(colors.card).clickable(onClick = {}).padding(AgakotiDimens.padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.max_devices_reached), color = colors.text, fontSize = AgakotiDimens.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(state.message, color = colors.text.copy(alpha = 0.75f), fontSize = AgakotiDimens.body)
            Spacer(Modifier.height(AgakotiDimens.padding))
            // One row per listed device, and each stop action passes that row's own device.
            state.devices.forEach { device ->
                DeviceSessionRow(device = device, busy = busy, onStop = { onStopDevice(device) })
            }
            Spacer(Modifier.height(AgakotiDimens.padding))
            // Passing busy = false and enabled = true keeps Close usable even while a stop request
            // is running.
            AuthButton(stringResource(R.string.close), false, true, onDismiss)
        }
    }
}

@Composable
private fun authSwitchHint(textColor: Color, primary: Color, prefix: Int, suffix: Int) = buildAnnotatedString {
    withStyle(SpanStyle(color = textColor.copy(alpha = 0.7f))) { append(stringResource(prefix)) }
    append(' ')
    withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold)) { append(stringResource(suffix)) }
}

// Hides most of an e-mail address or phone number, keeping only its ends
private fun mask(value: String): String {
    // Trimming first keeps surrounding spaces out of both the masked result and the length checks.
    val trimmed = value.trim()
    val at = trimmed.indexOf('@')
    return when {
        // Applies only when at least two characters precede '@', e.g. "jd@host" becomes
        // "j***@host"; with '@' at index 0 or 1 the next branch is used instead.
        at > 1 -> "${trimmed.take(1)}***${trimmed.substring(at)}"
        // Non-email values longer than four characters keep two characters at each end, e.g.
        // "5551234567" becomes "55****67"; four characters or fewer are returned unmasked.
        trimmed.length > 4 -> "${trimmed.take(2)}****${trimmed.takeLast(2)}"
        else -> trimmed
    }
}

/**
 * Splits whole seconds into zero-padded minutes and seconds, e.g. 75 gives 1 and 15, shown as
 * "01:15".
 */
private fun formatDuration(seconds: Int): String {
    val minutes = seconds / 60
    val rest = seconds % 60
    return "%02d:%02d".format(minutes, rest)
}
