package app.privimex.ui.screen.onboarding

/** UI state of the onboarding screen. */
data class OnboardingState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isComplete: Boolean = false,
)
