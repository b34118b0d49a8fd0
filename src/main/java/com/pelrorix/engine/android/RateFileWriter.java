/*
 * Writes a text as UTF-8 to a file, replacing its content; an IOException is only logged, so
 * callers never see a failure.
 */
package com.pelrorix.engine.android;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

// MainActivity.wtf: writes the rating mark to the rate file
public class RateFileWriter {
	
	public void writeRate(String text, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e("HoEngine", "Cannot write the rate file " + path + ": " + e.getMessage());
		}
	}
}
