package com.ixnoria.core;

import android.content.Context;
import android.os.Bundle;

import com.ixnoria.net.HttpClient;
import com.ixnoria.net.ResponseParser;
import com.ixnoria.util.log.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Queues records in the database and uploads them from a thread of its own, every
 * Config.uploadInterval and at once on signalPost.
 */
public final class RecordPipeline {
	private static final String TAG = RecordPipeline.class.getSimpleName();
	private static final int BATCH_SIZE = 100;

	private Context context;
	private DBHelper dbHelper;
	private Thread thread = null;
	private final Object lock = new Object();
	private boolean postRequested = false;

	public RecordPipeline(Context context, DBHelper dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;
	}

	public final synchronized void start(Context context) {
		this.context = context;
		if (thread != null) {
			return;
		}
		thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					synchronized (lock) {
						try {
							if (!postRequested) {
								lock.wait(Config.uploadInterval);
							}
						} catch (InterruptedException e) {
							return;
						}
						postRequested = false;
					}
					upload();
				}
			}
		}, TAG);
		thread.setDaemon(true);
		thread.start();
	}

	public final void addRecord(JSONObject record) {
		dbHelper.addRecord(record.toString());
	}

	public final void signalPost() {
		synchronized (lock) {
			postRequested = true;
			lock.notifyAll();
		}
	}

	/**
	 * POSTs one batch as the "data" parameter while the session holds a user id. A JSON answer
	 * without "error" deletes the batch; anything else keeps it for the next try.
	 */
	private void upload() {
		SessionState session = SessionState.getInstance();
		if (session.userId < 0) {
			return;
		}
		try {
			LinkedHashMap batch = dbHelper.getRecords(BATCH_SIZE);
			if (batch.size() == 0) {
				return;
			}
			JSONArray data = new JSONArray();
			for (Iterator i = batch.values().iterator(); i.hasNext();) {
				data.put(new JSONObject((String) i.next()));
			}
			Bundle params = new Bundle();
			params.putString("data", data.toString());
			String response = new HttpClient(session).request("/records/", params, "POST");
			if (!ResponseParser.parseJson(response).has("error")) {
				dbHelper.deleteRecords(batch.keySet());
			}
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(1, TAG, e, "upload failed, records kept");
		}
	}
}
