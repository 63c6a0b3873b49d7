/*
 * Records a scheduled interval as a single JSON object with key interval in the app-private file
 * interval.log. MODE_PRIVATE truncates the file on each call, so it holds only the latest value,
 * written without a trailing newline. The writer is closed in finally even when writing fails.
 */
package com.brivelor.cloud.analytics.impl;

import android.content.Context;

import com.brivelor.cloud.storage.utils.Utils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class IntervalLogger {

	private static final String FILENAME = "interval.log";

	private static final String INTERVAL = "interval";

	public static void logScheduledInterval(Context context, long interval) throws IOException, JSONException {
		BufferedWriter bw = null;
		try {
			FileOutputStream fos = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new OutputStreamWriter(fos));

			JSONObject json = new JSONObject();
			json.put(INTERVAL, interval);
			bw.write(json.toString());
		} finally {
			Utils.closeSilently(bw);
		}
	}
}
