package com.rentevio.ik.msg;

/**
 * A record room command: 0 stop, 1 record, 2 pause, 3 call (open or hang up), 4 say, 5/6/7
 * listen on channel 1/2/3, 8 status.
 */
public class MsgBLRecord {
	private int cmd;
	public boolean open;

	public MsgBLRecord (int cmd) {
		this.cmd = cmd;
	}

	public String toJson () {
		return "{\"cmd\":" + cmd + ",\"open\":" + open + "}";
	}
}
