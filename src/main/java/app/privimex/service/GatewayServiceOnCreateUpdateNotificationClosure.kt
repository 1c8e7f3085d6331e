/*
 * Passes each status line it receives to the service's updateNotification.
 */
package app.privimex.service

internal class GatewayServiceOnCreateUpdateNotificationClosure(
    private val service: GatewayService,
) : suspend (String) -> Unit {
    override suspend fun invoke(text: String) {
        service.updateNotification(text)
    }
}
