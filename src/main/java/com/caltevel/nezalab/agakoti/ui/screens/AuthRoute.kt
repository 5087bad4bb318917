package com.caltevel.nezalab.agakoti.ui.screens

/**
 * Pages of the sign-in flow. An enum, so rememberSaveable keeps the current page across rotation.
 */
internal enum class AuthRoute {
    Main,
    SignUp,
    VerifyLogin,
    VerifySignUp,
    Created,
}
