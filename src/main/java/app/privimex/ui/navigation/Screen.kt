/*
 * Destinations as objects holding route patterns; only Terminal takes arguments, which its create
 * fills in.
 */
package app.privimex.ui.navigation

import android.net.Uri

/**
 * Navigation destinations and their routes.
 */
sealed class Screen(val route: String) {
   data object Dashboard : Screen("dashboard")

   data object Settings : Screen("settings")

   data object Logs : Screen("logs")

   data object Terminal : Screen("terminal/{sessionKey}?cmd={cmd}") {
      fun create(sessionKey: String, cmd: String? = null): String {
         var result = "terminal/" + sessionKey
         if (cmd != null) {
            // Uri.encode escapes cmd for the query, so create("a", "ls -l") returns
            // terminal/a?cmd=ls%20-l; a null cmd leaves the query out entirely.
            result = "$result?cmd=${Uri.encode(cmd)}"
         }

         return result
      }
   }

   data object Setup : Screen("setup")

   data object Onboarding : Screen("onboarding")
}
