package app.privimex.ui.component

import app.privimex.data.OpenRouterModel

/** The models offered for a provider with a fixed list; empty for OpenRouter (fetched) and OpenAI-compatible servers. */
fun builtInModels(provider: String): List<OpenRouterModel> = when (provider) {
    "anthropic" -> listOf(
        OpenRouterModel("claude-opus-4-1", "Claude Opus 4.1", 200_000, 32_000, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("claude-sonnet-4-5", "Claude Sonnet 4.5", 200_000, 64_000, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("claude-haiku-4-5", "Claude Haiku 4.5", 200_000, 64_000, supportsReasoning = true, supportsImages = true),
    )
    "openai" -> listOf(
        OpenRouterModel("gpt-5", "GPT-5", 400_000, 128_000, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("gpt-5-mini", "GPT-5 mini", 400_000, 128_000, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("gpt-5-nano", "GPT-5 nano", 400_000, 128_000, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("gpt-4.1", "GPT-4.1", 1_047_576, 32_768, supportsImages = true),
    )
    "openai-codex" -> listOf(
        OpenRouterModel("gpt-5.4", "GPT-5.4", 400_000, 128_000, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("gpt-5.4-mini", "GPT-5.4 mini", 400_000, 128_000, supportsReasoning = true, supportsImages = true),
    )
    "google" -> listOf(
        OpenRouterModel("gemini-2.5-pro", "Gemini 2.5 Pro", 1_048_576, 65_536, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("gemini-2.5-flash", "Gemini 2.5 Flash", 1_048_576, 65_536, supportsReasoning = true, supportsImages = true),
        OpenRouterModel("gemini-2.5-flash-lite", "Gemini 2.5 Flash-Lite", 1_048_576, 65_536, supportsReasoning = true, supportsImages = true),
    )
    else -> emptyList()
}
