/*
 * Runs an interactive shell through ProotManager and shows its output as text. TerminalScreen
 * remembers one ShellSession per sessionKey and closes it when the session changes or the screen
 * leaves composition. A ShellSession starts a worker thread as soon as it is built. That thread
 * starts the process, spawns a reader thread that appends the process's standard output to a
 * StateFlow, and then writes queued commands to the shell's stdin. send echoes a command into the
 * output and queues it, so commands sent before the process is up wait in the queue. The screen
 * collects the flow and scrolls to the end whenever the text length changes.
 */
package app.privimex.ui.screen.terminal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.privimex.PriviMexApp
import app.privimex.proot.ProotManager
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * A plain shell in the rootfs: one `/bin/sh` per [sessionKey] while the screen is shown,
 * [initialCommand] sent first; leaving the screen ends the shell.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(sessionKey: String, initialCommand: String?, onBack: () -> Unit) {
    val prootManager = (LocalContext.current.applicationContext as PriviMexApp).prootManager
    // Keyed on sessionKey only; a new key builds a new session, while a changed initialCommand
    // under the same key does not.
    val session = remember(sessionKey) { ShellSession(prootManager, initialCommand) }
    // Keyed on the session, so the old session is closed when sessionKey changes as well as when
    // the screen is left.
    DisposableEffect(session) {
        onDispose { session.close() }
    }
    val output by session.output.collectAsState()
    var input by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    // Runs on each change of length and jumps to the scroll maximum at that moment.
    LaunchedEffect(output.length) { scroll.scrollTo(scroll.maxValue) }

    // Sends even an empty field, which writes a blank line to the shell, then clears the field.
    val submit = {
        session.send(input)
        input = ""
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(sessionKey) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The whole buffer is one Text in a scroll container, bounded by the session's
            // character cap.
            Text(
                output,
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(8.dp),
            )
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { submit() }),
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = submit) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                }
            }
        }
    }
}

/** A `/bin/sh` in the rootfs fed line by line; its merged output collects in [output]. */
private class ShellSession(prootManager: ProotManager, initialCommand: String?) {
    /**
     * Declared before worker because the worker thread starts during construction and may append
     * at once.
     */
    private val _output = MutableStateFlow("")
    val output: StateFlow<String> = _output.asStateFlow()
    /**
     * Unbounded, so send never blocks the UI thread.
     */
    private val commands = LinkedBlockingQueue<String>()

    /**
     * thread() starts immediately, so the process launches while the constructor is still running.
     */
    private val worker = thread(isDaemon = true, name = "terminal-shell") {
        val process = try {
            // On failure the message becomes the only output and queued commands are never
            // written.
            prootManager.startProcess("/bin/sh")
        } catch (e: Exception) {
            append("${e.message ?: e}\n")
            return@thread
        }
        // A separate thread, so a blocking read does not stop commands from being written.
        thread(isDaemon = true, name = "terminal-output") {
            try {
                process.inputStream.reader().use { reader ->
                    val buffer = CharArray(4096)
                    while (true) {
                        val n = reader.read(buffer)
                        // A negative count means end of stream, reached when the shell exits or is
                        // destroyed.
                        if (n < 0) break
                        // Chunks are appended as read and can split lines.
                        append(String(buffer, 0, n))
                    }
                }
            } catch (_: IOException) {
            }
        }
        try {
            process.outputStream.bufferedWriter().use { writer ->
                while (true) {
                    // take blocks until a command arrives; close interrupts it, and the
                    // InterruptedException ends the loop.
                    writer.write(commands.take())
                    writer.newLine()
                    writer.flush()
                }
            }
        } catch (_: InterruptedException) {
        } catch (_: IOException) {
        } finally {
            // Destroying the process ends its output stream, which stops the reader thread with
            // end of stream or an IOException.
            process.destroy()
        }
    }

    init {
        // Runs after worker has started; the command is queued and written once the process is up.
        initialCommand?.let(::send)
    }

    fun send(command: String) {
        // The echo is added locally before the shell receives the command.
        append("$ $command\n")
        commands.put(command)
    }

    fun close() = worker.interrupt()

    /**
     * update retries its compare-and-set, so appends from the reader thread and the caller's
     * thread do not overwrite each other. takeLast keeps the newest text: 99,990 chars plus 20
     * gives 100,010 and drops the first 10.
     */
    private fun append(text: String) = _output.update { (it + text).takeLast(MAX_OUTPUT_CHARS) }

    companion object {
        private const val MAX_OUTPUT_CHARS = 100_000
    }
}
