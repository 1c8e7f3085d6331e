/*
 * Builds the welcome page, whose buttons hand OpenRouter sign-in, Codex sign-in, a typed API key
 * and skipping to the view model. It reacts to two inputs: an auth redirect URI from outside and
 * the view model's state. isCodexCallback routes each redirect, which either forwards its code
 * parameter or passes the whole URI, and onCompleted runs once isComplete turns true. While
 * state.isLoading is true, every sign-in and save button is disabled.
 */
package app.privimex.ui.screen.onboarding

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.privimex.R

/**
 * Welcome page: OpenRouter sign-in, Codex (ChatGPT) sign-in, a manually entered API key, or skip.
 * An auth redirect in [authCallbackUri] is handed to the view model.
 */
@Composable
fun OnboardingScreen(
    authCallbackUri: Uri?,
    onCompleted: () -> Unit,
    onSkipped: () -> Unit,
    viewModel: OnboardingViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // rememberSaveable keeps the manual section, the typed key and the error flag across rotation
    // and saved-state restore.
    var manualOpen by rememberSaveable { mutableStateOf(false) }
    var apiKey by rememberSaveable { mutableStateOf("") }
    var keyInvalid by rememberSaveable { mutableStateOf(false) }

    // Keyed on the URI, so each new redirect is handled once and a null URI does nothing.
    LaunchedEffect(authCallbackUri) {
        val uri = authCallbackUri ?: return@LaunchedEffect
        if (OnboardingViewModel.isCodexCallback(uri)) {
            // A Codex redirect without a code parameter is dropped without notice; nothing else
            // from that URI is forwarded.
            uri.getQueryParameter("code")?.let(viewModel::handleCodexDeepLinkCallback)
        } else {
            // Every other redirect goes to the view model whole.
            viewModel.handleAuthCallback(uri)
        }
    }
    // Also fires on first composition when the screen opens with state already complete.
    LaunchedEffect(state.isComplete) {
        if (state.isComplete) onCompleted()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.welcome_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(stringResource(R.string.welcome_openrouter_desc))
        Text(
            stringResource(R.string.welcome_free_models),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Disabled while state.isLoading is true, so a second sign-in cannot start during one
        // already under way.
        Button(
            onClick = { viewModel.launchAuth(context) },
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Only this button changes its label while loading.
            Text(stringResource(if (state.isLoading) R.string.welcome_connecting else R.string.welcome_connect_button))
        }
        OutlinedButton(
            onClick = { viewModel.launchCodexAuth(context) },
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.codex_sign_in))
        }
        // Toggles the manual section; collapsing it keeps the typed key, because apiKey is not
        // cleared.
        TextButton(onClick = { manualOpen = !manualOpen }) {
            Text(stringResource(if (manualOpen) R.string.welcome_manual_collapse else R.string.welcome_manual_input))
        }
        if (manualOpen) {
            // Masked like a password; every edit clears keyInvalid, so the error disappears as
            // soon as the user types.
            OutlinedTextField(
                value = apiKey,
                onValueChange = {
                    apiKey = it
                    keyInvalid = false
                },
                label = { Text(stringResource(R.string.onboarding_apikey_title)) },
                singleLine = true,
                isError = keyInvalid,
                supportingText = if (keyInvalid) {
                    { Text(stringResource(R.string.onboarding_apikey_invalid)) }
                } else {
                    // Null removes the supporting-text row entirely.
                    null
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // Example: "  abc " is saved as "abc", while an entry of only spaces just marks the
            // field invalid.
            Button(
                onClick = {
                    val key = apiKey.trim()
                    if (key.isEmpty()) keyInvalid = true else viewModel.saveManualApiKey(key)
                },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.onboarding_btn_done))
            }
        }
        // The error text is formatted into welcome_error, and the close icon asks the view model
        // to clear it.
        state.error?.let { error ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.welcome_error, error),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = viewModel::clearError) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
        }
        // The view model records the skip before onSkipped navigates away; unlike the other
        // buttons, this one stays enabled while loading.
        TextButton(
            onClick = {
                viewModel.skip()
                onSkipped()
            },
            modifier = Modifier.align(Alignment.End),
        ) {
            Text(stringResource(R.string.onboarding_btn_skip))
        }
    }
}
