/*
 * Hands every client the one binder this service instance owns, so all binds share its connection.
 */
package com.rentevio.ik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteControlService extends Service {
	private final RemoteBinder binder = new RemoteBinder();

	@Override
	public IBinder onBind (Intent intent) {
		return binder;
	}
}
