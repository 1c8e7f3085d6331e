/*
 * Two-valued tag naming which bundle action applies: retry or recovery.
 */
package app.privimex.ui.screen.dashboard

enum class BundleActionType {
   RETRY,
   RECOVERY
}
