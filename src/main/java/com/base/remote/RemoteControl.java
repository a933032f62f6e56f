/*
 * Sends one command text to a remote side; RemoteBinder implements it.
 */
package com.base.remote;

public interface RemoteControl {
	void sendMessage (String msg);
}
