package app.privimex.data

internal class PreferencesManagerChannelConfigClosure2 : suspend (ChannelConfig, String) -> ChannelConfig {
    // Replaces the sixth field of the config and keeps all others.
    override suspend fun invoke(config: ChannelConfig, value: String): ChannelConfig =
        config.copy(
            config.component1(),
            config.component2(),
            config.component3(),
            config.component4(),
            config.component5(),
            value,
            config.component7(),
        )
}
