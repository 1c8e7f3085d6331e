/*
 * Startup bundle update phases, declared in order: checking, updating, done.
 */
package app.privimex

internal enum class StartupBundleUpdateStatus {
    CHECKING,
    UPDATING,
    DONE,
}
