/*
 * Builds a ChannelConfig from five channel settings, wrapped as a suspend function object.
 */
package app.privimex.data

internal class PreferencesManagerChannelConfigClosure :
    suspend (Boolean, Boolean, String, Boolean, String) -> ChannelConfig {
    /**
     * The arguments are forwarded in order, so swapped same-typed arguments still compile.
     */
    override suspend fun invoke(
        telegramEnabled: Boolean,
        discordEnabled: Boolean,
        telegramBotToken: String,
        whatsappEnabled: Boolean,
        discordBotToken: String,
    ): ChannelConfig =
        ChannelConfig(telegramEnabled, discordEnabled, telegramBotToken, whatsappEnabled, discordBotToken)
}
