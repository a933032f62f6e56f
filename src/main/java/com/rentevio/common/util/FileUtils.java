package com.rentevio.common.util;

import com.base.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	/**
	 * Writes the bytes over the file, making its parent dir first.
	 */
	public static void writeBytes (File file, byte[] bytes) {
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.close(out);
		}
	}
}
