package com.base.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
	/**
	 * Closes quietly. A null stream is allowed.
	 */
	public static void close (Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
