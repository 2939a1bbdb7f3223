/*
 * Forwards an intent's extras to a remote service in a single call, then unbinds. When the service
 * connects, the extras are copied into a new Bundle and passed to the binder's process method, and
 * any exception is only logged. Disconnects are ignored.
 */
package push;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import mcs.util.Logger2;

import remote.RemoteServiceFactory;

public final class McsServiceConnection implements ServiceConnection {
    public final Intent intent;
    public final PushManager manager;

    public McsServiceConnection(PushManager manager, Intent intent) {
        this.manager = manager;
        this.intent = intent;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Bundle bundle = new Bundle();
        bundle.putAll(this.intent.getExtras());
        try {
            RemoteServiceFactory.asInterface(service).process(bundle);
        } catch (Exception e) {
            Logger2.logInfo("bindMcsService exception:" + e);
        }
        // Unbinding comes after the try block, so the connection is released whether or not
        // process succeeded.
        PushManager.getAppContext(this.manager).unbindService(this);
    }
}
