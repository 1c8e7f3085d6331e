/*
 * Builds the app's Compose navigation graph and picks the first screen from two completion flags:
 * setup first, then onboarding, then the dashboard. A launched effect watches the current
 * back-stack route. When the flags move past the step the user is on, it navigates to the new
 * start destination and removes the finished screen. Dashboard callbacks push settings, logs and
 * terminal routes on the shared controller. The terminal reads its session key and optional
 * command back out of the route arguments.
 */
package app.privimex.ui.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import app.privimex.ui.screen.dashboard.DashboardScreen
import app.privimex.ui.screen.onboarding.OnboardingScreen
import app.privimex.ui.screen.setup.SetupScreen
import app.privimex.ui.screen.terminal.TerminalScreen

/**
 * Navigation graph setup
 */
@Composable
fun PriviMexNavGraph(
    navController: NavHostController,
    setupCompleted: Boolean,
    onboardingCompleted: Boolean,
    authCallbackUri: Uri? = null,
    onOnboardingCompleted: () -> Unit = {},
    onOnboardingSkipped: () -> Unit = {}
) {
    // Setup outranks onboarding, so on a fresh install with both flags false the start is Setup.
    val startDestination = when {
        !setupCompleted -> Screen.Setup.route
        !onboardingCompleted -> Screen.Onboarding.route
        else -> Screen.Dashboard.route
    }

    // Collected as state so the effect below reruns on every navigation, not only when the flags
    // change.
    val currentDestination by navController.currentBackStackEntryAsState()
    val currentRoute = currentDestination?.destination?.route

    // Leave the setup or onboarding screen once the start destination has moved past it
    LaunchedEffect(startDestination, currentRoute) {
        // Null before the graph has a current entry, so the effect waits for the next route
        // change.
        val activeRoute = currentRoute ?: return@LaunchedEffect
        val shouldRedirect = when {
            // For example, if setupCompleted flips true while Setup is shown, startDestination
            // becomes Onboarding or Dashboard and the user is moved on.
            activeRoute == Screen.Setup.route -> startDestination != Screen.Setup.route
            activeRoute == Screen.Onboarding.route -> startDestination != Screen.Onboarding.route
            else -> false
        }
        if (shouldRedirect) {
            navController.navigate(startDestination) {
                // The inclusive pop keeps Back from returning to a finished step, and
                // launchSingleTop avoids stacking a second copy if the effect fires twice.
                popUpTo(activeRoute) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        // Setup screen (first run wizard)
        composable(Screen.Setup.route) {
            SetupScreen()
        }

        // Completion and skipping are reported upward through the callbacks, so the redirect only
        // happens once the caller passes new flag values.
        composable(Screen.Onboarding.route) {
            OnboardingScreen(
                authCallbackUri = authCallbackUri,
                onCompleted = onOnboardingCompleted,
                onSkipped = onOnboardingSkipped
            )
        }

        // Dashboard (main screen)
        composable(Screen.Dashboard.route) {
            DashboardScreen(
                onNavigateToSettings = {
                    navController.navigate(Screen.Settings.route)
                },
                onNavigateToLogs = {
                    navController.navigate(Screen.Logs.route)
                },
                onNavigateToTerminal = { sessionKey, initialCommand ->
                    navController.navigate(Screen.Terminal.create(sessionKey, initialCommand))
                }
            )
        }

        composable(
            route = Screen.Terminal.route,
            arguments = listOf(
                navArgument("sessionKey") { type = NavType.StringType },
                navArgument("cmd") {
                    // Nullable with a null default lets the terminal route open without a command.
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) { backStackEntry ->
            val sessionKey = backStackEntry.arguments?.getString("sessionKey") ?: "shell"
            // Null when no command was given, while a missing session key falls back to "shell".
            val initialCommand = backStackEntry.arguments?.getString("cmd")
            // onBack pops this entry, returning to whichever screen pushed it.
            TerminalScreen(
                sessionKey = sessionKey,
                initialCommand = initialCommand,
                onBack = { navController.popBackStack() }
            )
        }

        // Logs viewer
        composable(Screen.Logs.route, content = { NavGraphLogsDestinationClosure(navController)(this, it) })

        // Settings
        composable(Screen.Settings.route, content = { NavGraphSettingsDestinationClosure(navController)(this, it) })
    }
}
