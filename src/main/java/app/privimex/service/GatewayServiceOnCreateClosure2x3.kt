package app.privimex.service

internal class GatewayServiceOnCreateClosure2x3(
    private val service: GatewayService,
) : suspend (String) -> Unit {
    override suspend fun invoke(text: String) {
        service.updateNotification(text)
    }
}
