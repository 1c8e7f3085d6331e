package app.privimex.data

/**
 * The copy is positional, so argument order must follow ChannelConfig's constructor. Reordering
 * its fields would silently swap values, for example the two token strings.
 */
internal class PreferencesManagerChannelConfigGuildAllowlistClosure : suspend (ChannelConfig, String) -> ChannelConfig {
    // Replaces the sixth field of the config and keeps all others.
    override suspend fun invoke(config: ChannelConfig, allowlist: String): ChannelConfig =
        config.copy(
            config.component1(),
            config.component2(),
            config.component3(),
            config.component4(),
            config.component5(),
            allowlist,
            config.component7(),
        )
}
