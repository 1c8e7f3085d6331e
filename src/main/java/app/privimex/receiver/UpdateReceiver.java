/*
 * Reacts only to the broadcast sent when this app's own package is replaced, and moves that work
 * onto a coroutine on the IO dispatcher.
 */
package app.privimex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      return;
    }

    // goAsync lets the broadcast stay pending after onReceive returns, so the task receives the
    // pending result along with the context.
    final PendingResult pendingResult = goAsync();

    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()),
        EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateTask(context, pendingResult));
  }
}
