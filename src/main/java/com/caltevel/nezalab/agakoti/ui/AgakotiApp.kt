/*
 * Root Compose screen for the app. It reads `uiState` from `AgakotiViewModel`, together with the
 * states of a support view model and a store view model, and uses them to show a splash screen,
 * the login form, or a navigation graph of logged-in screens. Store events flow back the other
 * way: a finished purchase refreshes the account, and a cashier URL opens in a browser tab. The
 * support model receives an account profile built from the UI state and is told when the app
 * enters the foreground or background. The update check waits until the splash reports that boot
 * has finished. A message banner, a version badge and an update dialog are layered on top of
 * everything else.
 */
package com.caltevel.nezalab.agakoti.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.caltevel.nezalab.agakoti.AgakotiUiState
import com.caltevel.nezalab.agakoti.AgakotiViewModel
import com.caltevel.nezalab.agakoti.R
import com.caltevel.nezalab.agakoti.StoreViewModel
import com.caltevel.nezalab.agakoti.SupportViewModel
import com.caltevel.nezalab.agakoti.domain.model.AccountStatus
import com.caltevel.nezalab.agakoti.domain.model.RouteMode
import com.caltevel.nezalab.agakoti.domain.shop.ShopCatalog
import com.caltevel.nezalab.agakoti.domain.support.SupportContactProfile
import com.caltevel.nezalab.agakoti.service.AppLanguage
import com.caltevel.nezalab.agakoti.service.AppThemePreference
import com.caltevel.nezalab.agakoti.ui.components.BottomBar
import com.caltevel.nezalab.agakoti.ui.components.MainTab
import com.caltevel.nezalab.agakoti.ui.components.MessageBanner
import com.caltevel.nezalab.agakoti.ui.components.VersionBadge
import com.caltevel.nezalab.agakoti.ui.components.inferCountryCode
import com.caltevel.nezalab.agakoti.ui.modals.AccountExpiredDialog
import com.caltevel.nezalab.agakoti.ui.modals.Hysteria2BandwidthSheet
import com.caltevel.nezalab.agakoti.ui.modals.LanguageBottomSheet
import com.caltevel.nezalab.agakoti.ui.modals.LogoutDialog
import com.caltevel.nezalab.agakoti.ui.modals.ModeBottomSheet
import com.caltevel.nezalab.agakoti.ui.modals.UpdateDialog
import com.caltevel.nezalab.agakoti.ui.screens.HomeScreen
import com.caltevel.nezalab.agakoti.ui.screens.LoginScreen
import com.caltevel.nezalab.agakoti.ui.screens.ManageDevicesScreen
import com.caltevel.nezalab.agakoti.ui.screens.NotificationsScreen
import com.caltevel.nezalab.agakoti.ui.screens.PreferencesScreen
import com.caltevel.nezalab.agakoti.ui.screens.ProfileScreen
import com.caltevel.nezalab.agakoti.ui.screens.SignalsScreen
import com.caltevel.nezalab.agakoti.ui.screens.SplashScreen
import com.caltevel.nezalab.agakoti.ui.screens.StoreScreen
import com.caltevel.nezalab.agakoti.ui.screens.SubscriptionsScreen
import com.caltevel.nezalab.agakoti.ui.screens.SupportScreen
import com.caltevel.nezalab.agakoti.ui.theme.AgakotiDimens
import com.caltevel.nezalab.agakoti.ui.theme.LocalAgakotiColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds the contact profile passed to the support model. The name falls back from a non-blank
 * `userInfo.name`, to `userInfo.email`, to a non-blank `state.email`, and finally to null. Devices
 * is null when `onlineDevices` is null. For example, online 2 with allowed 3 gives "2/3", while
 * online 2 with allowed null or 0 gives "2".
 */
private fun supportProfile(state: AgakotiUiState): SupportContactProfile {
    val info = state.userInfo
    val devices = info?.onlineDevices?.let { online ->
        val allowed = info.allowedDevices ?: state.summary?.allowedDevices
        // The positive check keeps a zero or missing limit from producing text such as "2/0".
        if (allowed != null && allowed > 0) "$online/$allowed" else online.toString()
    }
    // `userInfo` values take priority, and `summary` fills in remaining days only when `userInfo`
    // has none.
    return SupportContactProfile(
        name = info?.name?.takeIf { it.isNotBlank() } ?: info?.email ?: state.email.takeIf { it.isNotBlank() },
        email = info?.email ?: state.email.takeIf { it.isNotBlank() },
        userId = info?.userId,
        remainingDays = info?.days ?: state.summary?.days,
        devices = devices,
    )
}

/**
 * Top-level composable that the host supplies with the main view model, a VPN permission launcher,
 * and the language, theme and notification settings with their change callbacks. It owns the nav
 * controller and the boot flag. Every screen decision is recomputed from the collected state on
 * each recomposition.
 */
@Composable
fun AgakotiApp(
    viewModel: AgakotiViewModel,
    onRequestVpnPermission: (Intent?) -> Unit,
    language: AppLanguage,
    theme: AppThemePreference,
    notificationsEnabled: Boolean,
    onLanguageChange: (AppLanguage) -> Unit,
    onThemeChange: (AppThemePreference) -> Unit,
    onNotificationsChange: (Boolean) -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    // `viewModel()` returns the instance stored in the nearest `ViewModelStoreOwner`, so the
    // support and store models persist across recompositions instead of being rebuilt.
    val supportModel: SupportViewModel = viewModel()
    val supportState by supportModel.state.collectAsState()
    val storeModel: StoreViewModel = viewModel()
    val storeState by storeModel.state.collectAsState()
    val colors = LocalAgakotiColors.current
    val context = LocalContext.current
    val nav = rememberNavController()
    // Held with `remember` rather than `rememberSaveable`, so the flag is lost whenever the
    // composition is recreated and the splash screen plays again.
    var bootFinished by remember { mutableStateOf(false) }
    // The badge is hidden during restore, before the splash finishes, and while a message is
    // shown, because the banner and the badge share the bottom-center slot.
    val showVersionBadge = !state.restoring && bootFinished && state.message == null

    // Keyed on `bootFinished`, so the effect runs again when the flag flips to true, and the
    // update check happens exactly then.
    LaunchedEffect(bootFinished) {
        if (bootFinished) viewModel.checkForUpdate()
    }

    // Restarts whenever the token changes, including when it becomes null, so the store model
    // always holds the current token.
    LaunchedEffect(state.token) {
        storeModel.setToken(state.token)
    }

    // Collects for as long as `AgakotiApp` stays composed, and each `purchaseLanded` emission
    // triggers an account refresh.
    LaunchedEffect(Unit) {
        storeModel.purchaseLanded.collect { viewModel.refreshAccount() }
    }

    // A URL that matches `WEB_URL` is consumed first and then opened with `openCustomChrome`. If
    // no activity can handle it, or if the URL does not match, `onCashierOpenFailed` is called
    // instead.
    LaunchedEffect(Unit) {
        storeModel.openCashier.collect { url ->
            if (android.util.Patterns.WEB_URL.matcher(url).matches()) {
                storeModel.consumeCashier()
                try {
                    url.toUri().openCustomChrome(context)
                } catch (e: ActivityNotFoundException) {
                    storeModel.onCashierOpenFailed()
                }
            } else storeModel.onCashierOpenFailed()
        }
    }

    // The effect re-runs only when one of these keys changes. A change only in `userInfo.name` or
    // in the summary fields leaves the pushed profile as it was. Logging out resets the support
    // model.
    LaunchedEffect(
        state.loggedIn, state.userInfo?.email, state.userInfo?.userId, state.userInfo?.days,
        state.userInfo?.onlineDevices, state.userInfo?.allowedDevices, state.email
    ) {
        if (state.loggedIn) supportModel.updateAccount(supportProfile(state)) else supportModel.reset()
    }

    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. `onDispose` removes the observer, so a replaced or disposed
    // owner stops forwarding `ON_START` and `ON_STOP` to the support model.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> supportModel.enterForeground()
                Lifecycle.Event.ON_STOP -> supportModel.enterBackground()
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = colors.background) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The background drawable follows `colors.isDark`, stretches to full width, and sits
            // 56dp above center.
            Image(painter = painterResource(if (colors.isDark) R.drawable.dark_bg else R.drawable.bg),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .offset(y = (-56).dp)
            )
            // Only the screen content is inset by the safe-drawing area. The banner and badge
            // further down sit outside this box and apply `navigationBarsPadding` themselves.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                contentAlignment = Alignment.TopCenter
            ) {
                // `widthIn` caps the content width on wide displays, and the parent's `TopCenter`
                // alignment centers the capped column.
                Box(modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = AgakotiDimens.contentMaxWidth)) {
                    // Three-way choice: the splash screen while restoring or until its callback
                    // sets `bootFinished`, the login form while logged out, and otherwise the
                    // navigation graph starting at `Routes.Main`.
                    if (state.restoring || !bootFinished) SplashScreen { bootFinished = true } else if (!state.loggedIn) LoginScreen(
                        state.email,
                        state.password,
                        state.busy,
                        state.maxDevices,
                        viewModel::updateEmail,
                        viewModel::updatePassword,
                        viewModel::login,
                        viewModel::sendLoginCode,
                        viewModel::loginWithCode,
                        viewModel::sendSignUpCode,
                        viewModel::register,
                        viewModel::stopDevice,
                        viewModel::dismissMaxDevices
                    ) else NavHost(navController = nav, startDestination = Routes.Main) {
                        // The main destination receives the unread support count and a callback
                        // that pushes the support route.
                        composable(Routes.Main) {
                            MainShell(
                                viewModel,
                                state,
                                onRequestVpnPermission,
                                nav,
                                supportState.unreadCount,
                                { nav.navigate(Routes.Support) })
                        }
                        composable(Routes.Support) {
                            SupportScreen(
                                supportModel,
                                { nav.popBackStack() }
                            )
                        }
                        // The class date prefers `userInfo` over `summary`, but days prefer
                        // `summary` over `userInfo`. For example, summary null with
                        // `userInfo.days` 5 gives 5, and both null gives 0. The date is formatted
                        // as yyyy-MM-dd in the default locale.
                        composable(Routes.Subscriptions) {
                            val classDate =
                                state.userInfo?.classDateEpochMillis ?: state.summary?.classDateEpochMillis
                            val date =
                                classDate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(it)) }
                            val days = state.summary?.days ?: state.userInfo?.days ?: 0
                            SubscriptionsScreen(
                                days,
                                state.accountStatus == AccountStatus.ExpiringToday,
                                date,
                                state.userInfo?.allowedDevices ?: state.summary?.allowedDevices,
                                { nav.popBackStack() },
                                { nav.navigate(Routes.Store) })
                        }
                        composable(Routes.Store) {
                            // `LaunchedEffect(Unit)` runs each time this destination enters
                            // composition, so every visit to the store fetches fresh store data.
                            LaunchedEffect(Unit) { storeModel.refresh() }
                            StoreScreen(
                                storeState,
                                state.summary?.days ?: state.userInfo?.days ?: 0,
                                state.accountStatus == AccountStatus.ExpiringToday,
                                ShopCatalog.normalizeMoney(state.userInfo?.money ?: state.summary?.money),
                                state.userInfo?.allowedDevices ?: state.summary?.allowedDevices,
                                { nav.popBackStack() },
                                { storeModel.refresh() },
                                storeModel::payOnline,
                                storeModel::confirmPaid,
                                storeModel::dismissPayDialog)
                        }
                        composable(Routes.Preferences) {
                            // These sheet flags live only while the preferences destination is
                            // composed. Leaving the screen and coming back starts with every sheet
                            // closed.
                            var showLanguage by remember { mutableStateOf(false) }
                            var showTheme by remember { mutableStateOf(false) }
                            var showHysteria2 by remember { mutableStateOf(false) }
                            PreferencesScreen(
                                language, theme, notificationsEnabled,
                                state.hysteria2UpMbps, state.hysteria2DownMbps, state.naiveQuic,
                                { nav.popBackStack() }, { showLanguage = true }, { showTheme = true },
                                { showHysteria2 = true }, onNotificationsChange,
                                viewModel::setNaiveQuic
                            )
                            // Choosing a language or theme calls the host callback first and then
                            // closes the sheet, and dismissing just closes it.
                            if (showLanguage) LanguageBottomSheet(
                                current = language, onSelect = { onLanguageChange(it); showLanguage = false },
                                onDismiss = { showLanguage = false }
                            )
                            if (showTheme) ModeBottomSheet(
                                current = theme, onSelect = { onThemeChange(it); showTheme = false },
                                onDismiss = { showTheme = false }
                            )
                            // The bandwidth callback only stores the values, so this sheet closes
                            // only through its dismiss callback.
                            if (showHysteria2) Hysteria2BandwidthSheet(
                                state.hysteria2UpMbps, state.hysteria2DownMbps,
                                { up, down -> viewModel.setHysteria2Bandwidth(up, down) },
                                { showHysteria2 = false }
                            )
                        }
                        composable(Routes.Notifications) {
                            NotificationsScreen({ nav.popBackStack() })
                        }
                        // Device list, loading flag, error and the device being stopped all come
                        // from the main state. The limit prefers `userInfo` over `summary`.
                        composable(Routes.ManageDevices) {
                            ManageDevicesScreen(
                                devices = state.managedDevices,
                                loading = state.devicesLoading,
                                error = state.devicesError,
                                stoppingDeviceId = state.stoppingDeviceId,
                                allowedDevices = state.userInfo?.allowedDevices
                                    ?: state.summary?.allowedDevices,
                                onBack = { nav.popBackStack() },
                                onRefresh = { viewModel.loadManagedDevices() },
                                onStop = viewModel::stopManagedDevice
                            )
                        }
                    }
                }
            }
            // The banner is drawn after the content box, so it lies over the screens.
            // `clearMessage` removes it, and clearing it lets the version badge return.
            state.message?.let {
                MessageBanner(
                    it,
                    viewModel::clearMessage,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(AgakotiDimens.padding)
                )
            }
            if (showVersionBadge) VersionBadge(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 14.dp)
            )
            // The update dialog appears whenever an update plan exists. It is drawn last, so it
            // sits above the banner and the badge, and it shows download progress while the update
            // is being fetched.
            state.updatePlan?.let { plan ->
                UpdateDialog(
                    plan, state.updateDownloading, state.updateProgress,
                    viewModel::confirmUpdate, viewModel::dismissUpdate
                )
            }
        }
    }
}

/**
 * Logged-in main destination that switches between the Home, Signals and Profile tabs with a
 * bottom bar. It derives the shown node, remaining days and display name from state. It also hosts
 * the account-blocked and logout dialogs, which push routes through `nav`.
 */
@Composable
private fun MainShell(
    model: AgakotiViewModel,
    state: AgakotiUiState,
    onRequestVpnPermission: (Intent?) -> Unit,
    nav: NavHostController,
    supportUnread: Int,
    onOpenSupport: () -> Unit
) {
    // The tab is saved in the main destination's state, so returning from a pushed screen keeps
    // the last tab.
    var tab by rememberSaveable { mutableStateOf(MainTab.Home) }
    // Keyed on `tab`, so every switch onto the Profile tab reloads the managed device list.
    LaunchedEffect(tab) { if (tab == MainTab.Profile) model.loadManagedDevices() }
    var showLogout by remember { mutableStateOf(false) }
    // In auto mode, the shown node is the one whose name equals `displayNodeName`, falling back to
    // `autoEquivalentNode`; in manual mode it is `selectedNode`. It is used only to infer the
    // country code, and an empty string is passed when it is null.
    val selected =
        if (state.autoSelect) state.nodes.firstOrNull { it.name == state.displayNodeName } ?: state.autoEquivalentNode else state.selectedNode
    // Prefers `summary` over `userInfo` and defaults to 0 when both are missing.
    val remainingDays = state.summary?.days ?: state.userInfo?.days ?: 0
    val accountLabel = state.userInfo?.email ?: state.email
    // Only a null name falls through, so a blank `userInfo.name` is shown as is. A blank account
    // label becomes "Agakoti".
    val displayName = state.userInfo?.name ?: accountLabel.ifBlank { "Agakoti" }
    Box(Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            when (tab) {
                MainTab.Home -> HomeScreen(
                    daysLeft = remainingDays,
                    userName = displayName,
                    isGlobal = state.routeMode == RouteMode.Global,
                    connectionState = state.connectionState,
                    selectedNodeName = state.displayNodeName,
                    selectedCountryCode = selected?.let { inferCountryCode(it.name) }
                        ?: "",
                    autoSelect = state.autoSelect,
                    downloadText = state.networkSpeed.downloadText,
                    uploadText = state.networkSpeed.uploadText,
                    onToggleConnection = { model.requestConnect(onRequestVpnPermission) },
                    onChangeMode = {
                        model.setRouteMode(if (it) RouteMode.Global else RouteMode.Rule)
                    },
                    onOpenSignals = { tab = MainTab.Signals },
                    onOpenNotifications = { nav.navigate(Routes.Notifications) },
                    supportUnread = supportUnread,
                    onOpenSupport = onOpenSupport,
                    accountStatus = state.accountStatus,
                    onRenew = { nav.navigate(Routes.Store) }
                )

                // The list counts as busy during a general operation or a node selection, and a
                // manual refresh asks for a message even on success.
                MainTab.Signals -> SignalsScreen(
                    nodes = state.nodes,
                    selectedNodeId = state.selectedNodeId,
                    busy = state.busy || state.nodeSelectionBusy,
                    latencies = state.latencyByNodeId,
                    autoSelect = state.autoSelect,
                    autoNodeName = state.autoEquivalentNode?.name,
                    onSelect = model::selectNode,
                    onSelectAuto = model::selectAuto,
                    onRefresh = { model.refreshNodes(forceMessage = true) }
                )

                MainTab.Profile -> ProfileScreen(
                    name = displayName,
                    email = accountLabel.ifBlank { displayName },
                    daysLeft = remainingDays,
                    expiringToday = state.accountStatus == AccountStatus.ExpiringToday,
                    interruptExistingConnections = state.interruptExistingConnections,
                    onlineDevices = state.userInfo?.onlineDevices,
                    allowedDevices = state.userInfo?.allowedDevices
                        ?: state.summary?.allowedDevices,
                    onOpenSubscriptions = { nav.navigate(Routes.Subscriptions) },
                    onOpenStore = { nav.navigate(Routes.Store) },
                    onOpenManageDevices = {
                        model.loadManagedDevices()
                        nav.navigate(Routes.ManageDevices)
                    },
                    onOpenPreferences = { nav.navigate(Routes.Preferences) },
                    onToggleInterruptConnections = model::setInterruptExistingConnections,
                    onLogout = {
                    showLogout = true
                })
            }
        }
        // Drawn after the tab content, so the bottom bar overlays the bottom edge of each tab.
        Box(
            Modifier.align(Alignment.BottomCenter)
        ) {
            BottomBar(
                tab,
                { tab = it }
            )
        }
        // Shown while `accountBlocked` holds a reason. Renewing dismisses the dialog and then
        // opens the store, while the second action only dismisses it.
        state.accountBlocked?.let { reason ->
            AccountExpiredDialog(
                reason,
                {
                    model.dismissAccountBlocked()
                    nav.navigate(Routes.Store)
                },
                model::dismissAccountBlocked
            )
        }
        // Confirming hides the dialog and then logs out, and the trailing lambda only hides it.
        if (showLogout) LogoutDialog(
            {
                showLogout = false
                model.logout()
            }
        ) { showLogout = false }
    }
}
