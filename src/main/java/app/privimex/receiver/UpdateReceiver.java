package app.privimex.receiver;

import B2.UpdateTask;

import M3.Checks;

import V3.AppScope;
import V3.Coroutines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import c4.Dispatchers;
import c4.Job;

public final class UpdateReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    Checks.checkNotNullParameter(context, "context");
    Checks.checkNotNullParameter(intent, "intent");
    String action = intent.getAction();
    if (!Checks.areEqual(action, "android.intent.action.MY_PACKAGE_REPLACED")) {
      return;
    }

    final PendingResult pendingResult = goAsync();

    Job appJob = AppScope.job;
    Coroutines.launch(
        Coroutines.createScope(Dispatchers.io), null, null, new UpdateTask(context, pendingResult, null, 4), 3);
  }
}
