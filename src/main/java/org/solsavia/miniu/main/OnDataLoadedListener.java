package org.solsavia.miniu.main;

/**
 * Receives the reply of a request as its raw JSON text, or null when the request failed or no
 * network was available.
 */
public interface OnDataLoadedListener {

	public void onDataLoaded(String data);
}
