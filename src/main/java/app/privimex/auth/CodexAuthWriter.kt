/*
 * Saves one set of Codex OAuth tokens into two files under the rootfs's /root home. The Codex file
 * is rewritten whole each time. The OpenClaw profile store is read and only its default
 * openai-codex entry replaced, keeping any other profiles. Both go through one helper that creates
 * parent folders and limits access to the app's own user.
 */
package app.privimex.auth

import app.privimex.proot.ProotManager
import java.io.File
import java.time.Instant
import org.json.JSONObject

/** Writes Codex OAuth tokens into the rootfs: Codex CLI's auth.json and OpenClaw's openai-codex auth profile. */
object CodexAuthWriter {
    fun writeAll(
        prootManager: ProotManager,
        accessToken: String,
        refreshToken: String,
        expiresAt: Long,
        accountId: String,
        idToken: String,
    ) {
        // Paths are host paths to the guest's /root, so the files appear under the guest home
        // directory.
        val home = File(prootManager.rootfsDir, "root")
        val tokens = JSONObject()
            .put("id_token", idToken)
            .put("access_token", accessToken)
            .put("refresh_token", refreshToken)
            .put("account_id", accountId)
        write(
            File(home, ".codex/auth.json"),
            JSONObject()
                .put("OPENAI_API_KEY", JSONObject.NULL)
                .put("tokens", tokens)
                .put("last_refresh", Instant.now().toString()),
        )

        val profilesFile = File(home, ".openclaw/agents/main/agent/auth-profiles.json")
        // A missing or unparsable file starts a new store at version 1; an existing store keeps
        // its version and other keys.
        val store = runCatching { JSONObject(profilesFile.readText()) }.getOrNull() ?: JSONObject().put("version", 1)
        val profiles = store.optJSONObject("profiles") ?: JSONObject().also { store.put("profiles", it) }
        // Only this key is overwritten; other profiles in the store stay untouched.
        profiles.put(
            "openai-codex:default",
            JSONObject()
                .put("type", "oauth")
                .put("provider", "openai-codex")
                .put("access", accessToken)
                .put("refresh", refreshToken)
                .put("expires", expiresAt)
                .put("accountId", accountId),
        )
        write(profilesFile, store)
    }

    /**
     * Pretty-prints with two-space indent. The setReadable(false, false) call clears read access
     * for everyone before the owner-only calls grant it back, leaving the file readable and
     * writable by the owner alone.
     */
    private fun write(file: File, json: JSONObject) {
        file.parentFile?.mkdirs()
        file.writeText(json.toString(2))
        file.setReadable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)
    }
}
