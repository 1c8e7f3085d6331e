package app.privimex.receiver;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

public final class UpdateReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    String action = intent.getAction();
    if (!Intrinsics.areEqual(action, "android.intent.action.MY_PACKAGE_REPLACED")) {
      return;
    }

    final PendingResult pendingResult = goAsync();

    Job appJob = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()),
        EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateTask(context, pendingResult));
  }
}
