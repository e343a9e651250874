/*
 * Runs one request for NetworkClient.execute on its own thread and hands the response body, or the
 * checked exception that ended the request, to the callback.
 */
package com.ixnoria.net;

import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

final class NetworkTask implements Runnable {
    private NetworkClient client;
    private String path;
    private Bundle params;
    private String method;
    private NetworkCallback callback;

    NetworkTask(NetworkClient client, String path, Bundle params, String method, NetworkCallback callback) {
        this.client = client;
        this.path = path;
        this.params = params;
        this.method = method;
        this.callback = callback;
    }

    public final void run() {
        try {
			// The callback runs on this worker thread; a runtime exception escapes without any
			// callback being called.
			String response = client.client.request(path, params, method);
			callback.onComplete(response);
		} catch (MalformedURLException e) {
			callback.onMalformedURLException(e);
		} catch (IOException e) {
			callback.onIOException(e);
		}
    }
}
