package app.privimex.data

/** Chat channel settings handed to the gateway; a channel is configured when its token is set. */
data class ChannelConfig(
    val telegramEnabled: Boolean,
    val discordEnabled: Boolean,
    val telegramBotToken: String,
    val whatsappEnabled: Boolean,
    val discordBotToken: String,
    val discordGuildAllowlist: String = "",
    val discordRequireMention: Boolean = true,
)
