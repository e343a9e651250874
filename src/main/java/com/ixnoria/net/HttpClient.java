package com.ixnoria.net;

import android.os.Bundle;

import com.ixnoria.core.Config;
import com.ixnoria.core.SessionState;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Sends requests to the API endpoint, adding the session's user id and token
 * to the parameters when a session is set.
 */
public final class HttpClient
{
    private SessionState session;

    public HttpClient(SessionState session) {
        this.session = session;
    }

    public HttpClient() {

    }

    public final String request(String path, Bundle params, String method)
            throws MalformedURLException, IOException {
        // With a session set, params must be non-null. The user id and token overwrite any caller
        // values under the same keys.
        if (session != null) {
            params.putString("userId", String.valueOf(session.userId));
            params.putString("token", session.token);
        }
        // A null path targets the API base URL itself.
        if (path != null) {
            path = Config.apiUrl + path;
        } else {
            path = Config.apiUrl;
        }
        return ResponseParser.request(path, method, params);
    }
}
