/*
 * Names the two actions a PairingActionProgress can carry.
 */
package app.privimex.ui.screen.dashboard

enum class PairingActionType { APPROVE, DENY }
