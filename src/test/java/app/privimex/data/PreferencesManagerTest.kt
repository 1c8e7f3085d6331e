package app.privimex.data

import androidx.test.core.app.ApplicationProvider
import app.privimex.PriviMexApp
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {
    private val prefs get() = ApplicationProvider.getApplicationContext<PriviMexApp>().preferencesManager

    @Test
    fun selectedModelWrittenThroughSetterComesBackThroughFlows() = runBlocking {
        prefs.setSelectedModel(
            OpenRouterModel("vendor/model-x", contextLength = 32000, maxOutputTokens = 8000, supportsReasoning = true),
        )
        assertEquals("vendor/model-x", prefs.selectedModel.first())
        assertTrue(prefs.selectedModelReasoning.first())
        assertFalse(prefs.selectedModelImages.first())
        assertEquals(32000, prefs.selectedModelContext.first())
        assertEquals(8000, prefs.selectedModelMaxOutput.first())
    }

    @Test
    fun apiKeysAreKeptPerProvider() = runBlocking {
        prefs.setApiProvider("openrouter")
        prefs.setApiKey("sk-or-key")
        prefs.setApiProvider(" Anthropic ")
        prefs.setApiKey("sk-ant-key")
        assertEquals("anthropic", prefs.apiProvider.first())
        assertEquals("sk-ant-key", prefs.apiKey.first())
        prefs.setApiProvider("openrouter")
        assertEquals("sk-or-key", prefs.apiKey.first())
        // The retired "nvidia" provider reads back as OpenRouter.
        prefs.setApiProvider("nvidia")
        assertEquals("openrouter", prefs.apiProvider.first())
    }

    @Test
    fun deprecatedCodexModelIdsMigrateOthersStay() = runBlocking {
        for (old in listOf("gpt-5.2-codex", "openai-codex/gpt-5.2-codex")) {
            prefs.setSelectedModelId(old)
            prefs.migrateDeprecatedModelIds()
            assertEquals("gpt-5.4-mini", prefs.selectedModel.first())
        }
        prefs.setSelectedModelId("anthropic/claude-sonnet-4")
        prefs.migrateDeprecatedModelIds()
        assertEquals("anthropic/claude-sonnet-4", prefs.selectedModel.first())
    }

    @Test
    fun rewardStreakRules() = runBlocking {
        prefs.setRewardStreak(9)
        assertEquals(7, prefs.rewardStreakCount.first())
        prefs.setRewardStreak(-2)
        assertEquals(0, prefs.rewardStreakCount.first())
    }

    @Test
    fun setupAndOnboardingFallBackToFalseOnlyOnReadFailure() = runBlocking {
        val failing = flow<Boolean> { throw IOException("disk") }
        assertFalse(failing.catch(PreferencesManagerIsSetupCompleteClosure()).first())
        assertFalse(failing.catch(PreferencesManagerIsOnboardingCompleteClosure()).first())
        val broken = flow<Boolean> { throw IllegalStateException("bug") }
        assertThrows(IllegalStateException::class.java) {
            runBlocking { broken.catch(PreferencesManagerIsSetupCompleteClosure()).first() }
        }
        Unit
    }
}
