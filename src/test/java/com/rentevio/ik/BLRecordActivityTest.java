/*
 * Robolectric tests that drive BLRecordActivity against a RecordingHost on the loopback port named
 * in REMOTE_ADDRESS, with bindService wired to a real RemoteBinder. A press travels through the
 * binder's worker thread and socket, and the host's status line returns on the main looper, so
 * waits poll in real time. Direct onRecordStatus calls test how the screen reads status text.
 */
package com.rentevio.ik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.itcpa.ikv3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import recordhost.RecordingHost;

/**
 * The record screen as the app starts it, commanding the recording host's stand-in on the port
 * of the manifest's REMOTE_ADDRESS. Also the app's start command: it runs the screen against it.
 */
@RunWith(RobolectricTestRunner.class)
public class BLRecordActivityTest {
	private final App app = (App) RuntimeEnvironment.getApplication();
	private RecordingHost host;
	private ActivityController<BLRecordActivity> controller;
	private BLRecordActivity activity;

	@Before
	public void setUp () throws Exception {
		String address = App.getMetaData("REMOTE_ADDRESS");
		// Takes the port after the last colon, as RemoteBinder.connect does, so both sides meet on
		// one port.
		host = new RecordingHost(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteControlService.class),
				Robolectric.setupService(RemoteControlService.class).onBind(null));
		controller = Robolectric.buildActivity(BLRecordActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown () throws Exception {
		// The binder is process-wide: the next test binds its own.
		app.onServiceDisconnected(null);
		// Closing the server ends its accept loop; address reuse lets the next test bind the same
		// port.
		host.close();
	}

	private boolean lit (int id) {
		// A button counts as lit when its group's first child is activated.
		return ((ViewGroup) activity.findViewById(id)).getChildAt(0).isActivated();
	}

	private String time () {
		return ((TextView) activity.findViewById(R.id.recordTime)).getText().toString();
	}

	/**
	 * Presses the button and waits for the host's reply to show.
	 */
	private void press (int id, int litId, boolean lit) throws InterruptedException {
		activity.findViewById(id).performClick();
		// Polls for up to 5 s, 10 ms apart, idling the main looper each pass because the reply is
		// posted there from the worker thread.
		for (long end = System.currentTimeMillis() + 5000; lit(litId) != lit; Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				fail("no reply from the recording host");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void recordPauseStopLightTheButtons () throws Exception {
		press(R.id.record, R.id.record, true);
		assertFalse(lit(R.id.pause));
		// The host reports whole seconds, so a reply right after starting shows zero.
		assertEquals(activity.getString(R.string.bl_record_time, "00:00:00"), time());
		press(R.id.pause, R.id.pause, true);
		// Paused still lights record; only stop clears it.
		assertTrue(lit(R.id.record));
		press(R.id.stop, R.id.record, false);
		assertFalse(lit(R.id.pause));
	}

	@Test
	public void callOpensThenHangsUp () throws Exception {
		press(R.id.call, R.id.call, true);
		press(R.id.call, R.id.call, false);
	}

	@Test
	public void listenLightsItsChannelAlone () throws Exception {
		press(R.id.listen01, R.id.listen01, true);
		// A listen command flips only its own channel, so the other two stay unlit.
		assertFalse(lit(R.id.listen02));
		assertFalse(lit(R.id.listen03));
	}

	@Test
	public void statusRules () {
		// recordStatus 2 lights record and pause, callStatus 1 lights call, a status of 2 lights
		// its listen channel, and 75 seconds shows as 00:01:15.
		activity.onRecordStatus("{\"recordTime\":75,\"recordStatus\":2,\"callStatus\":1,\"status1\":1,\"status2\":2,\"status3\":1}");
		assertEquals(activity.getString(R.string.bl_record_time, "00:01:15"), time());
		assertTrue(lit(R.id.record) && lit(R.id.pause) && lit(R.id.call) && lit(R.id.listen02));

		// Text that is not status leaves the screen unchanged.
		activity.onRecordStatus("not status");
		assertTrue(lit(R.id.pause));

		controller.pause();
		// Once paused the activity ignores status, so time and record keep their earlier values.
		activity.onRecordStatus("{\"recordTime\":0,\"recordStatus\":3,\"callStatus\":0,\"status1\":1,\"status2\":1,\"status3\":1}");
		assertEquals(activity.getString(R.string.bl_record_time, "00:01:15"), time());
		assertTrue(lit(R.id.record));
	}

	@Test
	public void homeArrowFinishes () {
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
