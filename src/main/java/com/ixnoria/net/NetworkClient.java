package com.ixnoria.net;

import android.os.Bundle;

public final class NetworkClient {
    protected HttpClient client;

    public NetworkClient(HttpClient client) {
        this.client = client;
    }

    /**
     * Run a server request in a new thread.
     *
     * @param path Request path, appended to the API base URL
     * @param params Parameters to use for the request
     * @param method Network method
     * @param callback Callback interface to notify the application
     */
    public final void execute(final String path, final Bundle params, final String method,
                              final NetworkCallback callback) {
        // Each call starts its own thread with no pool or queue, so requests run concurrently and
        // each callback arrives on its own thread.
        new Thread(new NetworkTask(this, path, params, method, callback)).start();
    }
}
