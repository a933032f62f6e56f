/*
 * Robolectric tests of App's static helpers. They cover choosing the app directory from the
 * external storage state and writing the info file there, permission checks, and signature-based
 * authorization. They also cover binding to RemoteControlService, with its listener and disconnect
 * handling.
 */
package com.rentevio.ik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.itcpa.ikv3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Robolectric's application object, so App's statics see this same instance.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();

	@Test
	public void startWritesInfoIntoAppDir () throws Exception {
		// Started again as with storage mounted, where the app dir does not exist yet.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// onCreate runs again so it sees the mounted state set above.
		app.onCreate();
		File dir = new File(Environment.getExternalStorageDirectory(), "ikv3");
		assertEquals(dir, App.getAppDir());
		int memClass = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The info file holds only the memory-class line, read back as UTF-8.
		assertEquals("Memory Class：" + memClass, new String(Files.readAllBytes(new File(dir, "info").toPath()), "UTF-8"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// getAppDir rechecks the storage state on each call and falls back to the internal files
		// dir.
		assertEquals(app.getFilesDir(), App.getAppDir());
	}

	@Test
	public void hasPermissionFollowsGrants () {
		assertFalse(App.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(App.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void signedAppWithoutTokenIsNotAuthorized () {
		// Gives the package a signature, after which isAuthorized must report false.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("3082")};
		assertFalse(App.isAuthorized());
	}

	@Test
	public void remoteServiceBindsAndClearsOnDisconnect () {
		RemoteBinder binder = (RemoteBinder) Robolectric.setupService(RemoteControlService.class).onBind(null);
		ComponentName name = new ComponentName(app, RemoteControlService.class);
		// Makes bindService deliver this binder for RemoteControlService's component name.
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		final RemoteBinder[] told = new RemoteBinder[1];
		App.setServiceListener(new App.ServiceListener() {
			@Override
			public void onConnected (RemoteBinder remoteService) {
				told[0] = remoteService;
			}
		});

		// The first call only starts binding and returns false; the connection arrives once the
		// main looper runs.
		assertFalse(App.bindRemoteService());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(binder, App.getRemoteService());
		assertSame(binder, told[0]);
		// Once connected, the call reports true.
		assertTrue(App.bindRemoteService());

		// Disconnect clears the stored service and shows the disconnected toast.
		app.onServiceDisconnected(name);
		assertNull(App.getRemoteService());
		assertEquals(app.getString(R.string.remote_service_disconnected), ShadowToast.getTextOfLatestToast());
	}
}
