/*
 * Takes each status reply line the recording host sends back.
 */
package com.rentevio.ik;

public interface RecordStatusCallback {
	void onRecordStatus (String json);
}
