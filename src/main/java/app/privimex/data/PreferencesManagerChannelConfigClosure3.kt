package app.privimex.data

internal class PreferencesManagerChannelConfigClosure3 : suspend (ChannelConfig, Boolean) -> ChannelConfig {
    // Replaces the seventh field of the config and keeps all others.
    override suspend fun invoke(config: ChannelConfig, enabled: Boolean): ChannelConfig =
        config.copy(
            config.component1(),
            config.component2(),
            config.component3(),
            config.component4(),
            config.component5(),
            config.component6(),
            enabled,
        )
}
