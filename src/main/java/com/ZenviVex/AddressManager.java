/*
 * Keeps a round-robin list of server addresses that is fetched in the background. queryAddressList
 * downloads the list on a new thread and swaps it in only when it is non-empty, so a failed fetch
 * leaves the old addresses in use. It then tells the listener whether anything arrived.
 * getWebSocketAddress walks the current list in turn. The list and its cursor are guarded by the
 * instance lock. A listener must be set before querying, because it is called without a null
 * check.
 */
package com.ZenviVex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// The message servers' addresses: the config address ("config-http") answers a text list of
// host:port, one a line; each connection takes the next one.
public class AddressManager {

	public interface AddressListener {
		void onGetAddress(boolean success);
	}

	private AddressListener mListener;
	private volatile String mConfigUrl;
	private List<String> mAddressList = new ArrayList<String>();
	private int mNext;

	public void setAddressListener(AddressListener listener) {
		mListener = listener;
	}

	public void setConfigUrl(String url) {
		mConfigUrl = url;
	}

	public synchronized boolean addressListEmpty() {
		return mAddressList.isEmpty();
	}

	public synchronized String getWebSocketAddress() {
		// Callers must check addressListEmpty first: on an empty list size() is 0 and the modulo
		// throws ArithmeticException. For example, with three addresses and mNext at 4, index 1 is
		// returned and mNext becomes 5.
		return mAddressList.get(mNext++ % mAddressList.size());
	}

	public void queryAddressList() {
		new Thread() {
			@Override
			public void run() {
				List<String> list = fetchAddressList();
				if (!list.isEmpty()) {
					synchronized (AddressManager.this) {
						mAddressList = list;
					}
				}
				mListener.onGetAddress(!list.isEmpty());
			}
		}.start();
	}

	private List<String> fetchAddressList() {
		List<String> list = new ArrayList<String>();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mConfigUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						list.add(line.trim());
					}
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e("[ZenviVex]", "address list: " + e);
		}
		return list;
	}
}
