/*
 * A screen that sends record, pause, stop, call, talk and three listen commands as MsgBLRecord
 * messages with codes 0 to 7, and shows the status the remote side reports through onRecordStatus.
 * While the screen is resumed, a task on the shared main handler sends a status request (code 8)
 * once a second. On resume the activity also registers itself as the binder's status callback, or
 * as App's ServiceListener so it can register once the service connects. onPause stops the polling
 * and onDestroy clears the callback. Each button shows its state through the activated flag of its
 * inner TextView.
 */
package com.rentevio.ik;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentevio.common.util.ViewUtils;
import com.rentevio.ik.msg.MsgBLRecord;
import com.itcpa.ikv3.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BLRecordActivity extends BaseActivity implements RecordStatusCallback, App.ServiceListener {
	private Handler handler;
	private String timeFormat;
	private TextView timeText;
	private View recordButton;
	private View pauseButton;
	private View stopButton;
	private View listen01Button;
	private View listen02Button;
	private View listen03Button;
	private View callButton;
	private View sayButton;

	/**
	 * Buttons are FrameLayouts whose first child is a TextView. The icon is tinted with the
	 * bl_button color and drawn above the text; views of other types are left unchanged.
	 */
	private void setButtonIcon (View button, int resId) {
		if (button instanceof FrameLayout) {
			((TextView) ((FrameLayout) button).getChildAt(0))
					.setCompoundDrawablesWithIntrinsicBounds(null,
							ViewUtils.getTintedDrawable(this, resId, R.color.bl_button),
							null, null);
		}
	}

	private void setButtonActivated (View button, boolean activated) {
		if (button instanceof FrameLayout) {
			((TextView) ((FrameLayout) button).getChildAt(0)).setActivated(activated);
		}
	}

	/**
	 * The call button uses this to decide whether to open or close.
	 */
	private boolean isButtonActivated (View button) {
		if (button instanceof FrameLayout) {
			return ((FrameLayout) button).getChildAt(0).isActivated();
		}
		return false;
	}

	@Override
	public void onRecordStatus (String json) {
		// Status that arrives while the activity is inactive is dropped. recordTime comes in
		// seconds and is turned into milliseconds, so 75 becomes 75000 before formatting.
		if (isActive()) {
			try {
				JSONObject status = new JSONObject(json);
				int recordTime = status.getInt("recordTime") * 1000;
				timeText.setText(String.format(timeFormat, ViewUtils.formatTime(recordTime)));

				// 1 lights record only, 2 lights record and pause, and 3 clears both; any other
				// value leaves both buttons unchanged.
				switch (status.getInt("recordStatus")) {
					case 1:
						setButtonActivated(recordButton, true);
						setButtonActivated(pauseButton, false);
						break;
					case 2:
						setButtonActivated(recordButton, true);
						setButtonActivated(pauseButton, true);
						break;
					case 3:
						setButtonActivated(recordButton, false);
						setButtonActivated(pauseButton, false);
						break;
				}

				// Call is lit for any positive callStatus, and each listen button only when its
				// status is exactly 2. A missing key throws JSONException and skips the remaining
				// updates, though the time text may already have changed.
				setButtonActivated(callButton, status.getInt("callStatus") > 0);
				setButtonActivated(listen01Button, status.getInt("status1") == 2);
				setButtonActivated(listen02Button, status.getInt("status2") == 2);
				setButtonActivated(listen03Button, status.getInt("status3") == 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bl_record);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		timeText = findViewById(R.id.recordTime);
		recordButton = findViewById(R.id.record);
		setButtonIcon(recordButton, R.mipmap.ic_bl_record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				sendMessage(new MsgBLRecord(1));
			}
		});

		pauseButton = findViewById(R.id.pause);
		setButtonIcon(pauseButton, R.mipmap.ic_bl_pause);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				sendMessage(new MsgBLRecord(2));
			}
		});

		stopButton = findViewById(R.id.stop);
		setButtonIcon(stopButton, R.mipmap.ic_bl_stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				sendMessage(new MsgBLRecord(0));
			}
		});

		callButton = findViewById(R.id.call);
		setButtonIcon(callButton, R.mipmap.ic_bl_call);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				MsgBLRecord msg = new MsgBLRecord(3);
				// open is the inverse of the last reported lit state, so each tap requests the
				// opposite of what the status showed.
				msg.open = !isButtonActivated(v);
				sendMessage(msg);
			}
		});

		listen01Button = findViewById(R.id.listen01);
		setButtonIcon(listen01Button, R.mipmap.ic_bl_listen01);
		listen01Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				sendMessage(new MsgBLRecord(5));
			}
		});

		listen02Button = findViewById(R.id.listen02);
		setButtonIcon(listen02Button, R.mipmap.ic_bl_listen02);
		listen02Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				sendMessage(new MsgBLRecord(6));
			}
		});

		listen03Button = findViewById(R.id.listen03);
		setButtonIcon(listen03Button, R.mipmap.ic_bl_listen03);
		listen03Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				sendMessage(new MsgBLRecord(7));
			}
		});

		sayButton = findViewById(R.id.say);
		setButtonIcon(sayButton, R.mipmap.ic_bl_say);
		sayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				sendMessage(new MsgBLRecord(4));
			}
		});

		// Both fields must be set before onPostResume posts refreshTask and before any status
		// arrives; onCreate runs first.
		handler = App.getMainHandler();
		timeFormat = getString(R.string.bl_record_time);
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		RemoteBinder binder = App.getRemoteService();
		if (binder != null) {
			// Detaches this activity from the binder, which outlives the screen.
			binder.setRecordStatusCallback(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run () {
			sendMessage(new MsgBLRecord(8));
			// The task reposts itself each run. Only the post in onPostResume and the removal in
			// onPause bound the loop, so a second post without a pause would run two loops.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onPause () {
		super.onPause();
		handler.removeCallbacks(refreshTask);
	}

	@Override
	protected void onPostResume () {
		super.onPostResume();
		// Paired with removal in onPause. If the service is not yet bound, the callback is set
		// in onConnected once it is.
		handler.post(refreshTask);
		RemoteBinder binder = App.getRemoteService();
		if (binder != null) {
			binder.setRecordStatusCallback(this);
		} else {
			App.setServiceListener(this);
		}
	}

	@Override
	public void onConnected (RemoteBinder remoteService) {
		remoteService.setRecordStatusCallback(this);
	}
}
