package app.privimex.data

/**
 * The copy is positional: argument order must match ChannelConfig's constructor, or values land in
 * the wrong fields without any error.
 */
internal class PreferencesManagerChannelConfigRequireMentionClosure : suspend (ChannelConfig, Boolean) -> ChannelConfig {
    // Replaces the seventh field of the config and keeps all others.
    override suspend fun invoke(config: ChannelConfig, requireMention: Boolean): ChannelConfig =
        config.copy(
            config.component1(),
            config.component2(),
            config.component3(),
            config.component4(),
            config.component5(),
            config.component6(),
            requireMention,
        )
}
