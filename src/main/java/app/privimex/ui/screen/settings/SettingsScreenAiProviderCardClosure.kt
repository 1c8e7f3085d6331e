/*
 * Renders the AI provider part of the settings card as a stack of clickable rows. Each row either
 * sets a dialog-visibility flag or calls the view model, and whoever owns those MutableState
 * holders shows the dialogs. The class is a composable function object: the caller builds it with
 * snapshot State holders plus plain values, and reading each holder's value inside invoke makes
 * the rows recompose when it changes. The provider string decides the layout: the model row for
 * all but "openai-compatible", the API type row only when isOpenAiProviderFamily is true, and for
 * "openai-codex" an OAuth sign-in row in place of the API key row. selectedModelDisplay,
 * isOpenAiProviderFamily and openAiProviderLabel are fixed for each instance, so they change only
 * when the caller builds a new one.
 */
package app.privimex.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.privimex.R

/**
 * Composable lambda for the configuration card content (button-based items).
 */
internal class SettingsScreenAiProviderCardClosure(
    private val selectedModelDisplay: String,
    private val viewModel: SettingsViewModel,
    private val isOpenAiProviderFamily: Boolean,
    private val openAiProviderLabel: String,
    private val apiProviderState: State<String>,
    private val showProviderDialogState: MutableState<Boolean>,
    private val showModelDialogState: MutableState<Boolean>,
    private val showGptSubscriptionDialogState: MutableState<Boolean>,
    private val apiKeyState: State<String>,
    private val showApiKeyDialogState: MutableState<Boolean>,
    private val isCodexAuthInProgressState: State<Boolean>,
    private val isCodexAuthenticatedState: State<Boolean>,
    private val codexAuthDebugLineState: State<String?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Lays out the rows top to bottom in its own Column, in the order provider, model, API type,
     * then credential.
     */
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
                        // API Provider
                        val settingCurrentProvider = stringResource(R.string.settings_current_provider)
                        // Reading the value here subscribes this composition, so the label and
                        // every branch below follow provider changes.
                        val provider = apiProviderState.value
                        // Maps known provider ids to localized labels, and "openai" and
                        // "openai-codex" share one label. Unknown ids fall back to the raw id with
                        // its first character uppercased, so "mistral" becomes "Mistral", and an
                        // empty id stays empty.
                        val providerLabel = when (provider) {
                            "openrouter" -> stringResource(R.string.onboarding_provider_openrouter)
                            "anthropic" -> stringResource(R.string.onboarding_provider_anthropic)
                            "openai-compatible" -> stringResource(R.string.onboarding_provider_openai_compatible)
                            "openai", "openai-codex" -> stringResource(R.string.onboarding_provider_openai)
                            "google" -> stringResource(R.string.onboarding_provider_google)
                            else -> apiProviderState.value.replaceFirstChar { it.uppercase() }
                        }
                        // Remembered without keys, so one lambda is reused across recompositions;
                        // it writes through the holder rather than capturing a value, so it needs
                        // no refresh.
                        val onProviderClick = remember {
                            { showProviderDialogState.value = true }
                        }
                        SettingClickableRow(
                            title = settingCurrentProvider,
                            value = providerLabel,
                            onClick = onProviderClick
                        )

                        // Sits outside the model condition, so this divider is drawn even when the
                        // model row is hidden.
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 20.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                        )

                        // Select Model - hidden for openai-compatible
                        if (apiProviderState.value != "openai-compatible") {
                            // Reached for every provider except "openai-compatible".
                            val selectModel = stringResource(R.string.settings_select_model)
                            // Keyed on viewModel so a different view model gets a fresh lambda;
                            // the dialog flag is set before the fetch starts.
                            val onModelClick = remember(viewModel) {
                                {
                                    showModelDialogState.value = true
                                    // Starts loading models for whatever provider is current when
                                    // tapped.
                                    viewModel.fetchModelsForCurrentProvider()
                                }
                            }
                            // The model text comes preformatted from the caller and is not derived
                            // from apiProviderState here.
                            SettingClickableRow(
                                title = selectModel,
                                value = selectedModelDisplay,
                                onClick = onModelClick,
                            )
                        }

                        // This flag comes from the caller and is not checked against
                        // apiProviderState in this code.
                        if (isOpenAiProviderFamily) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 20.dp),
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                            )

                            val apiType = stringResource(R.string.settings_api_type)
                            // "openai-codex" picks the Codex format string, and any other provider
                            // in the family gets the API one; both take openAiProviderLabel as
                            // their format argument.
                            val providerDetail = if (apiProviderState.value == "openai-codex") {
                                stringResource(
                                    R.string.settings_provider_openai_codex,
                                    openAiProviderLabel
                                )
                            } else {
                                        stringResource(
                                            R.string.settings_provider_openai_api,
                                            openAiProviderLabel
                                        )
                                    }
                            // Tapping only opens the subscription dialog, and switching between
                            // API and Codex is left to that dialog.
                            val onSubscriptionClick = remember {
                                { showGptSubscriptionDialogState.value = true }
                            }
                            SettingClickableRow(
                                title = apiType,
                                value = providerDetail,
                                onClick = onSubscriptionClick
                            )
                        }

                        // Always drawn, separating the rows above from the credential row for
                        // every provider.
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 20.dp),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                        )
                        // API Key
                        if (apiProviderState.value != "openai-codex") {
                            val apiKeyTitle = stringResource(R.string.settings_api_key)
                            // A non-blank key shows the configured label plus its first 8
                            // characters, so "sk-abcdefghij" is shown as "(sk-abcde...)". A key
                            // shorter than 8 characters is shown whole before the "...", and a
                            // whitespace-only key counts as not configured.
                            val apiKeyText = if (apiKeyState.value.isNotBlank()) {
                                "${stringResource(R.string.settings_api_key_configured)} (${
                                    apiKeyState.value.take(8)
                                }...)"
                            } else {
                                        stringResource(R.string.settings_api_key_not_configured)
                                    }
                            // The error color marks a missing key, and null leaves the color
                            // choice to SettingClickableRow.
                            val apiKeyColor = if (apiKeyState.value.isBlank()) {
                                MaterialTheme.colorScheme.error
                            } else {
                                        null
                                    }
                            // Opens the key entry dialog and does not touch the key itself.
                            val onApiKeyClick = remember {
                                { showApiKeyDialogState.value = true }
                            }
                            SettingClickableRow(
                                title = apiKeyTitle,
                                value = apiKeyText,
                                valueColor = apiKeyColor,
                                onClick = onApiKeyClick
                            )
                        } else {
                            val codexTitle = stringResource(R.string.settings_codex_oauth_title)
                            // In-progress is checked first, so the row reads "signing in" even if
                            // the authenticated flag is also true.
                            val codexText = when {
                                isCodexAuthInProgressState.value -> stringResource(
                                    R.string.settings_codex_oauth_signing_in
                                )

                                isCodexAuthenticatedState.value -> stringResource(
                                    R.string.settings_api_key_configured
                                )

                                else -> stringResource(R.string.settings_api_key_not_configured)
                            }
                            // The error color appears only when neither flag is set, matching the
                            // else branch of codexText.
                            val codexColor = if (!isCodexAuthenticatedState.value && !isCodexAuthInProgressState.value) {
                                MaterialTheme.colorScheme.error
                            } else {
                                        null
                                    }
                            // Tapping starts the OAuth login directly with no dialog. This happens
                            // even while a sign-in is running or after one has succeeded.
                            val onLoginClick = remember(viewModel) {
                                { viewModel.loginOpenAiCodexOAuth() }
                            }
                            SettingClickableRow(
                                title = codexTitle,
                                value = codexText,
                                valueColor = codexColor,
                                onClick = onLoginClick
                            )
                            // The status line appears only when non-null; the ?: "" below only
                            // satisfies the type, since a State's value can't be smart-cast after
                            // this check.
                            if (codexAuthDebugLineState.value != null) {
                                // Long status text is cut to two lines with an ellipsis, so it
                                // can't stretch the card.
                                Text(
                                    text = codexAuthDebugLineState.value ?: "",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(
                                        start = 20.dp,
                                        end = 20.dp,
                                        bottom = 12.dp
                                    ),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }

                    }
        }
    }
