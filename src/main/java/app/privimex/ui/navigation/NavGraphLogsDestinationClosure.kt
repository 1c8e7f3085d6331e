/*
 * Implements the composable content function type as a class, so a nav graph can pass it as
 * destination content while it holds the NavHostController that its back callback uses.
 */
package app.privimex.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.privimex.ui.screen.logs.LogsScreen

/**
 * Content of the logs destination; going back pops the back stack.
 */
internal class NavGraphLogsDestinationClosure(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on navController, so the same callback survives recomposition.
        LogsScreen(onBack = remember(navController) { {
            navController.popBackStack()
        } })
    }
}
