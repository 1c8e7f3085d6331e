package app.privimex.data

internal class PreferencesManagerChannelConfigClosure :
    suspend (Boolean, Boolean, String, Boolean, String) -> ChannelConfig {
    override suspend fun invoke(
        telegramEnabled: Boolean,
        discordEnabled: Boolean,
        discordServerId: String,
        whatsappEnabled: Boolean,
        whatsappPhone: String,
    ): ChannelConfig =
        ChannelConfig(telegramEnabled, discordEnabled, discordServerId, whatsappEnabled, whatsappPhone)
}
