package com.ixnoria.net;

import java.io.IOException;

/**
 * Receives the result of an asynchronous request, or the error that ended it.
 */
public interface NetworkCallback {
	/**
	 * Runs on the request thread, not the UI thread. The text may also be an error body or an
	 * exception message.
	 */
	public void onComplete(String response);
    public void onMalformedURLException(Exception e);
    public void onIOException(IOException e);
}
