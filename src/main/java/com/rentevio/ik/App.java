/*
 * An Application subclass that saves itself, a main-thread Handler and the default
 * SharedPreferences in static fields during onCreate. Every static helper depends on those fields,
 * so none may run before onCreate. The class is also the ServiceConnection for
 * RemoteControlService: bindRemoteService starts binding, onServiceConnected caches the binder and
 * passes it to one registered ServiceListener, and onServiceDisconnected clears the cache. The
 * other helpers read package metadata, version, signature, directories and foreground state
 * through PackageManager and ActivityManager. isAuthorized combines a system-uid test with a
 * comparison of the signature hash against a token in a raw resource.
 */
package com.rentevio.ik;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.base.remote.RemoteControl;
import com.base.util.Logger;
import com.base.util.StreamUtils;
import com.rentevio.common.util.FileUtils;
import com.rentevio.reg.Reg;
import com.itcpa.ikv3.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class App extends Application implements ServiceConnection {
	/**
	 * Holds the APP_DIR_NAME metadata after the first lookup; while that key is absent it stays
	 * null and the lookup repeats on each call.
	 */
	private static String appDir;
	/**
	 * A single slot: each setServiceListener call replaces the previous listener.
	 */
	private static ServiceListener serviceListener;
	private static App app;
	private static Handler mainHandler;
	private static SharedPreferences prefs;
	private static RemoteBinder remoteService;
	/**
	 * Boxed so that null means the uid check has not run yet.
	 */
	private static Boolean isSystemApp;

	public static int getResIdentifier (String name, String defType) {
		return app.getResources().getIdentifier(name, defType, app.getPackageName());
	}

	/**
	 * When external storage is mounted and APP_DIR_NAME is non-empty, the result is that name
	 * under the external storage root; otherwise it is the internal files directory. The directory
	 * is not created here.
	 */
	public static File getAppDir () {
		File dir;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File root = Environment.getExternalStorageDirectory();
			if (appDir == null) {
				appDir = getMetaData("APP_DIR_NAME");
			}
			if (!TextUtils.isEmpty(appDir)) {
				dir = new File(root, appDir);
			} else {
				dir = app.getFilesDir();
			}
		} else {
			dir = app.getFilesDir();
		}
		return dir;
	}

	public static void setServiceListener (ServiceListener serviceListener) {
		App.serviceListener = serviceListener;
	}

	public static boolean hasPermission (String name) {
		return ContextCompat.checkSelfPermission(app, name) == PackageManager.PERMISSION_GRANTED;
	}

	public static File getCacheDirectory () {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return app.getExternalCacheDir();
		} else {
			return app.getCacheDir();
		}
	}

	/**
	 * Returns null if onCreate has not run yet, the key is null, the package has no meta-data
	 * bundle, or the key is missing. A NameNotFoundException is printed and also gives null.
	 */
	public static String getMetaData (String key) {
		if (app != null && key != null) {
			try {
				ApplicationInfo info = app.getPackageManager().getApplicationInfo(
						app.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = info != null ? info.metaData : null;
				if(bundle != null){
					return bundle.getString(key);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static App getInstance () {
		return app;
	}

	public static Handler getMainHandler () {
		return mainHandler;
	}

	public static SharedPreferences getPrefs () {
		return prefs;
	}

	public static boolean isSystemUid () {
		// Computed on the first call and cached for the life of the process.
		if (isSystemApp == null) {
			String packageName = app.getPackageManager().getNameForUid(android.os.Process.myUid());
			isSystemApp = packageName != null && packageName.startsWith("android.uid.system");
		}
		return isSystemApp;
	}

	public static RemoteBinder getRemoteService () {
		return remoteService;
	}

	public static RemoteControl getRemoteControl () {
		return remoteService;
	}

	/**
	 * 绑定远程服务。服务未连接（{@link App#getRemoteService()} 返回null）时发起绑定并返回false。
	 */
	public static boolean bindRemoteService () {
		// While no binder is cached this starts a binding and returns false; callers learn of the
		// connection through ServiceListener.onConnected. Each call made before the connection
		// issues another bindService.
		if (remoteService == null) {
			app.bindService(new Intent(app, RemoteControlService.class), app, BIND_AUTO_CREATE);
			return false;
		}
		return true;
	}

	/**
	 * 判断应用程序是否在前台
	 */
	public static boolean isAppForeground () {
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses != null) {
			int myPid = android.os.Process.myPid();
			// Finds this process by pid. The result is false when the list is null or the pid is
			// absent, and only IMPORTANCE_FOREGROUND counts as foreground.
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.pid == myPid) {
					return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	public static int getVersionCode () {
		int code = 0;
		try {
			PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			code = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns 0 if the lookup throws.
		return code;
	}

	public static String getVersionName () {
		String name = "";
		try {
			PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getApplicationContext().getPackageName(), 0);
			name = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns an empty string if the lookup throws.
		return name;
	}

	public static File getApkFile () {
		File file = null;
		try {
			ApplicationInfo appInfo = app.getPackageManager().getApplicationInfo(getAppPackageName(), 0);
			file = new File(appInfo.sourceDir);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static String getAppPackageName () {
		return app.getPackageName();
	}

	public static String getSignature () {
		Context context = app;
		// Scans every installed package for this package name and returns its first signature as a
		// char string, or null when no match is found.
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
		String myPkgName = context.getApplicationContext().getPackageName();
		for (PackageInfo info : packages) {
			if (info.packageName.equals(myPkgName)) {
				return info.signatures[0].toCharsString();
			}
		}
		return null;
	}

	public static boolean isAuthorized () {
		InputStream inputStream = null;
		String spsppsToken = null;
		try {
			// Reads up to 64 bytes and uses the last 7 bytes actually read as the token; a 40-byte
			// read gives bytes 33 to 39. Any exception, such as a read shorter than 7 bytes, is
			// printed and leaves the token null.
			inputStream = app.getResources().openRawResource(R.raw.spspps);
			byte[] bytes = new byte[64];
			int len = inputStream.read(bytes);
			spsppsToken = new String(bytes, len - 7, 7);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(inputStream);
		}

		String sign = App.getSignature();
		String sign1 = sign != null ? Integer.toHexString(sign.hashCode()) : null;
		// The system uid authorizes on its own. Otherwise the hex form of the signature string's
		// hashCode must end with the token, and a null signature or null token fails.
		return App.isSystemUid() || (sign1 != null && spsppsToken != null && sign1.endsWith(spsppsToken));
	}

	public static boolean isClientEnabled () {
		boolean enabled = false;
		// CLIENT_ID names another package. The result is that package's enabled flag, or false
		// when the metadata is missing or the package is not installed.
		String pkgName = getMetaData("CLIENT_ID");
		if (pkgName != null) {
			PackageManager pm = app.getPackageManager();
			try {
				ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
				enabled = info.enabled;
			} catch (PackageManager.NameNotFoundException e) {
				enabled = false;
			}
		}
		return enabled;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Set first so that getAppDir and getMetaData work in the rest of onCreate.
		app = this;
		mainHandler = new Handler(Looper.getMainLooper());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		//设置产品型号
		Reg.setProductModel("M3000");
		//本机信息
		File info = new File(getAppDir(), "info");
		// The info file is written only when it is missing or empty, so an existing file is never
		// overwritten.
		if (!info.exists() || info.length() == 0) {
			int memClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
			FileUtils.writeBytes(info, ("Memory Class：" + memClass).getBytes());
		}
	}

	@Override
	public void onServiceConnected (ComponentName name, IBinder service) {
		Logger.info(getClass().getSimpleName(), "远程服务已连接！");
		// The cast needs the service to return a RemoteBinder object.
		remoteService = (RemoteBinder) service;
		if (serviceListener != null) {
			serviceListener.onConnected(remoteService);
		}
	}

	@Override
	public void onServiceDisconnected (ComponentName name) {
		Logger.error(getClass().getSimpleName(), "远程服务异常断开！");
		Toast.makeText(this, R.string.remote_service_disconnected, Toast.LENGTH_SHORT).show();
		// With the cache cleared, getRemoteService returns null and bindRemoteService binds again.
		remoteService = null;
	}

	@Override
	public void onTerminate () {
		super.onTerminate();
		unbindService(this);
	}

	public static interface ServiceListener {
		void onConnected (RemoteBinder remoteService);
	}
}
