package com.rentevio.ik;

import android.support.v7.app.AppCompatActivity;

import com.rentevio.ik.msg.MsgBLRecord;

public class BaseActivity extends AppCompatActivity {
	private boolean active;

	/**
	 * True from onResume to onPause.
	 */
	public boolean isActive () {
		return active;
	}

	@Override
	protected void onResume () {
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause () {
		active = false;
		super.onPause();
	}

	/**
	 * Sent only once the remote service is bound. Before that the call starts the binding.
	 */
	protected void sendMessage (MsgBLRecord msg) {
		if (App.bindRemoteService()) {
			App.getRemoteControl().sendMessage(msg.toJson());
		}
	}
}
