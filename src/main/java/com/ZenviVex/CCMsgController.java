/*
 * Maintains one WebSocket connection to a messaging server for callers that send JSON control
 * commands and poll for incoming messages. Each command and each socket callback becomes a Message
 * handled on a dedicated looper thread, so connection state, registration and the subscription
 * list change only there. The registration is stored and replayed after every connect, and a
 * successful regist reply resubscribes every stored group. Server messages and local notify
 * records go into a bounded cache that callers drain with fetchUnreadMsgs, while a 30-second
 * heartbeat and randomized, capped reconnect attempts keep the link alive.
 */
package com.ZenviVex;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class CCMsgController {

	
	/**
	 * A command that arrived before the looper thread had a Handler, kept in mStockJobsList and
	 * replayed by handleStockedControlJobs.
	 */
	private class ControlJob {
		JSONObject obj;
		int context;
	}
	
	/**
	 * The order in run matters: Looper.prepare must come before createHandler because the
	 * no-argument Handler binds to the current thread's looper, the stocked jobs need mHandler to
	 * post to, and Looper.loop comes last because it blocks while dispatching messages.
	 */
	class LooperThread extends Thread {
	    @Override
	    public void run() {
	        Looper.prepare();
	        createHandler();
	        handleStockedControlJobs();
	        Looper.loop();
	    }
	}
	
	
	/**
	 * Message.what codes: 1 to 4 come from WebSocket callbacks, 5 to 7 from control commands, and
	 * 8 from a failed address query.
	 */
	private static final int EVENT_WEB_SOCKET_CONNECTED = 1;
	private static final int EVENT_WEB_SOCKET_DISCONNECTED = 2;
	private static final int EVENT_WEB_SOCKET_ERROR = 3;
	private static final int EVENT_WEB_SOCKET_RECV_MSG = 4;
	
	private static final int EVENT_REGIST = 5;
	private static final int EVENT_SUB = 6;
	private static final int EVENT_UNSUB = 7;
	
	private static final int EVENT_RECONNECT = 8;
	
	/**
	 * Sent as "version" only in regist envelopes; see sendData.
	 */
	private static final String VERSION = "1";

	
	/**
	 * mRejoinTimes counts consecutive attempts and only five retries are scheduled, so the sixth
	 * failure yields CONNECT_FAIL instead; a successful connect resets the count to 0.
	 */
	private static final int MAX_REJOIN_TIMES = 5;
	
	/**
	 * Upper bound on mCacheMessageList; addCacheMessage evicts the oldest entry beyond it.
	 */
	private static final int MAX_CACHE_COUNT = 100;
	
	
	private int mRejoinTimes;
	
	private LooperThread mThread;
	private Handler mHandler;
	private WebSocketClient mClient;
	private RegistInfo mRegistInfo;
	private SubscribeInfo mSubInfo;
	private AddressManager mAddressManager;
	
	private Handler mHeartBeatHandler;
	private Runnable mHeartBeatRunnable;
	
	private Handler mRejoinHandler;
	private Runnable mRejoinRunnable;
	
	private boolean mConnected;
	
	/**
	 * Whether a disconnect or error schedules a reconnect; set on every connect, and cleared when
	 * the server rejects registration or the last group is unsubscribed.
	 */
	private boolean mNeedRejoin;

	/**
	 * Raw server messages plus locally built notify records, waiting for fetchUnreadMsgs; guarded
	 * by this object's lock.
	 */
	private List<String> mCacheMessageList;
	
	private List<ControlJob> mStockJobsList;

	public CCMsgController() {
		mRegistInfo = new RegistInfo();
		mSubInfo = new SubscribeInfo();
		mAddressManager = new AddressManager();
		// Runs when AddressManager finishes an address query: on success it starts a connection
		// through regist only if not connected and a registration is stored; on failure it enters
		// the reconnect backoff with reason "http_error".
		mAddressManager.setAddressListener(new AddressManager.AddressListener() {
			
			@Override
			public void onGetAddress(boolean success) {
				Log.i("[ZenviVex]", "onGetAddress");
				if (success) {
					if (!mConnected && mRegistInfo.mInfo != null) {
						regist(mRegistInfo.mInfo, mRegistInfo.context);
					}
				} else {
					Message serverMsg = mHandler.obtainMessage(EVENT_RECONNECT);
					serverMsg.obj = "http_error";
					mHandler.sendMessage(serverMsg);
				}
			}
		});
		mConnected = false;
		mNeedRejoin = true;
		mRejoinTimes = 0;
		mCacheMessageList = new ArrayList<String>();
		mStockJobsList = new ArrayList<ControlJob>();
		mThread = new LooperThread();
		mThread.start();
	}
	
	
	/**
	 * Callable from any thread. Once mHandler exists the command is parsed on the caller's thread,
	 * but regist, subscribe and unsubscribe only post messages, so their effects still happen on
	 * the looper thread. Exceptions are printed and swallowed.
	 */
	public synchronized void control(JSONObject obj, int context) {
		// the looper thread has not created its handler yet; keep the job until it has
		if (mHandler == null) {
			ControlJob job = new ControlJob();
			job.obj = obj;
			job.context = context;
			mStockJobsList.add(job);
		} else {
			try {
				handleControlMessage(obj, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Runs on the looper thread right after mHandler is assigned; synchronized with control so the
	 * list is not modified while being replayed, then emptied.
	 */
	private synchronized void handleStockedControlJobs() {
		for (ControlJob job : mStockJobsList) {
			try {
				handleControlMessage(job.obj, job.context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mStockJobsList.clear();
	}
	
	/**
	 * A missing cmd (optString gives ""), an unknown cmd or a missing required field is ignored.
	 * Example: {"cmd":"sub","groups":["a","b"]} leads to subscribe(["a","b"], context). "close"
	 * unsubscribes every stored group instead of dropping the socket directly.
	 */
	private void handleControlMessage(JSONObject object, int context) {
		String cmd = object.optString("cmd");
		if (cmd.equals("regist") && object.opt("info") != null) {
			regist(object.optJSONObject("info"), context);
		} else if (cmd.equals("sub") && object.opt("groups") != null) {
			subscribe(object.optJSONArray("groups"), context);
		} else if (cmd.equals("unsub") && object.opt("groups") != null) {
			unsubscribe(object.optJSONArray("groups"), context);
		} else if (cmd.equals("config-http") && object.opt("address") != null) {
			mAddressManager.setConfigUrl(object.optString("address"));
		} else if (cmd.equals("close")) {
			unsubscribeAll(context);
		}
	}
	
	
	/**
	 * Requires mHandler; these methods only enqueue, so the handler sees requests in call order.
	 */
	public void regist(JSONObject obj, int context) {
		Log.i("[ZenviVex]", "regist");
		Message controlMsg = mHandler.obtainMessage(EVENT_REGIST);
		controlMsg.obj = obj;
		controlMsg.arg1 = context;
		mHandler.sendMessage(controlMsg);
	}
	
	public void subscribe(JSONArray obj, int context) {
		Log.i("[ZenviVex]", "subscribe");
		Message controlMsg = mHandler.obtainMessage(EVENT_SUB);
		controlMsg.obj = obj;
		controlMsg.arg1 = context;
		mHandler.sendMessage(controlMsg);
	}
	
	public void unsubscribe(JSONArray obj, int context) {
		Log.i("[ZenviVex]", "unsubscribe");
		Message controlMsg = mHandler.obtainMessage(EVENT_UNSUB);
		controlMsg.obj = obj;
		controlMsg.arg1 = context;
		mHandler.sendMessage(controlMsg);
	}
	
	private void unsubscribeAll(int context) {
		Log.i("[ZenviVex]", "unsubscribeAll");
		// Skipped when nothing is subscribed; EVENT_UNSUB would ignore an empty list anyway.
		if (mSubInfo.mSubList.size() > 0) {
			unsubscribe(mSubInfo.toJSONArray(), context);
		}
	}
	
	/**
	 * Copy and clear happen under the same lock as addCacheMessage, so a message arriving
	 * concurrently ends up either in the returned list or still in the cache. Returns an empty
	 * list when nothing is cached.
	 */
	public synchronized List<String> fetchUnreadMsgs() {
		List<String> list = new ArrayList<String>();
		for (String string : mCacheMessageList) {
			list.add(string);
		}
		mCacheMessageList.clear();
		return list;
	}
	
	private void createHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				
				// Re-sending the stored registration on each connect is how a reconnect restores
				// the session; subscriptions follow once the server answers regist with OK.
				case EVENT_WEB_SOCKET_CONNECTED:
					mConnected = true;
					mRejoinTimes = 0;
					mNeedRejoin = true;
					if (mRegistInfo.mInfo != null) {
						regist(mRegistInfo.mInfo, mRegistInfo.context);
					}
					startHeartBeat(true);
					break;

				// Close and error are handled alike: a notify record is cached, mClient is dropped
				// so createWebSocketClient can build a new one, the heartbeat stops, and a
				// reconnect is scheduled unless mNeedRejoin was cleared.
				case EVENT_WEB_SOCKET_DISCONNECTED:
				case EVENT_WEB_SOCKET_ERROR:
					String reason = (String) message.obj;
					pushErrorMessage(message.what == EVENT_WEB_SOCKET_DISCONNECTED ? "DISCONNECT" : "CONNECT_ERROR", reason);
					mConnected = false;
					mClient = null;
					startHeartBeat(false);
					if (mNeedRejoin) {
						reconnectInRandomInterval(reason);
					}
					break;

				case EVENT_WEB_SOCKET_RECV_MSG:
					String msg = (String) message.obj;
					try {
						handleServerMessage(msg);
					} catch (Exception e) {
						Log.e("[ZenviVex]", "handleServerMessage exception" + e.toString());
					}
					break;
					
				// The registration is remembered even when it cannot be sent yet. If offline with
				// no known addresses, the query's listener later calls regist again; otherwise a
				// client is opened and EVENT_WEB_SOCKET_CONNECTED sends the stored info.
				case EVENT_REGIST:
				{
					JSONObject object = (JSONObject) message.obj;
					int context = message.arg1;
					mRegistInfo.mInfo = object;
					mRegistInfo.context = context;
					if (mConnected) {
						sendData("regist", context, object);
					} else if (mAddressManager.addressListEmpty()) {
						mAddressManager.queryAddressList();
					} else {
						createWebSocketClient();
					}
				}
					break;
					
				case EVENT_SUB:
				{
					JSONArray array = (JSONArray)message.obj;
					int context = message.arg1;
					// Groups are merged into mSubInfo before sending, so they survive reconnects.
					// Offline, re-registering drives the connect path and the regist OK reply
					// subscribes the whole stored list; with no registration the groups are only
					// stored.
					mSubInfo.appendFromJSONArray(array);
					mSubInfo.context = context;
					if (mConnected) {
						JSONObject object = new JSONObject();
						try {
							object.put("groups", array);
						} catch (Exception e) {
							e.printStackTrace();
							return ;
						}
						sendData("sub", context, object);
					} else if (mRegistInfo.mInfo != null) {
						regist(mRegistInfo.mInfo, mRegistInfo.context);
					}
				}
					break;
					
				case EVENT_UNSUB:
				{
					if (mSubInfo.mSubList.size() == 0) {
						return ;
					}
					JSONArray array = (JSONArray)message.obj;
					int context = message.arg1;
					// mSubInfo is updated even when offline; sendWebSocketMessage then drops the
					// unsub message.
					mSubInfo.removeFromJSONArray(array);
					JSONObject object = new JSONObject();
					try {
						object.put("groups", array);
					} catch (Exception e) {
						e.printStackTrace();
						return ;
					}
					sendData("unsub", context, object);
					// With no groups left a later disconnect must not reconnect; the server's
					// unsub reply then closes the socket in handleServerMessage.
					if (mSubInfo.mSubList.size() == 0) {
						mNeedRejoin = false;
					}
				}
					break;

				case EVENT_RECONNECT:
					reconnectInRandomInterval((String) message.obj);
					break;
				
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Adding the 101st message removes index 0, leaving 100 entries.
	 */
	private synchronized void addCacheMessage(String msg) {
		mCacheMessageList.add(msg);
		if (mCacheMessageList.size() > MAX_CACHE_COUNT) {
			mCacheMessageList.remove(0);
		}
	}
	
	private void handleServerMessage(String msg) {
		// Every message is cached, even one that fails to parse as JSON below.
		addCacheMessage(msg);
		String cmd;
		String code;
		try {
			JSONObject object = new JSONObject(msg);
			cmd = object.optString("cmd");
			code = object.optString("code");
		} catch (Exception e) {
			Log.i("[ZenviVex]", String.format("server message error, %s", msg));
			e.printStackTrace();
			return;
		}
		// OK replays all stored subscriptions with the last subscribe context; any other code
		// closes the socket and clears mNeedRejoin. The resulting DISCONNECTED message is queued
		// to this same handler, so it runs after the flag is cleared and no reconnect follows.
		if (cmd.equals("regist")) {
			Log.i("[ZenviVex]", String.format("handleServerMessage %s", msg));
			if (code.equals("OK")) {
				if (mSubInfo.mSubList.size() > 0) {
					subscribe(mSubInfo.toJSONArray(), mSubInfo.context);
				}
			} else {
				closeConnection();
				mNeedRejoin = false;
			}
		} else if (cmd.equals("kick")) {
			// mNeedRejoin is left as it is, so the disconnect path reconnects while it is still
			// set.
			closeConnection();
			Log.i("[ZenviVex]", String.format("handleServerMessage %s", msg));
		} else if (cmd.equals("unsub")) {
			Log.i("[ZenviVex]", String.format("handleServerMessage %s", msg));
			if (mSubInfo.mSubList.size() == 0) {
				closeConnection();
			}
		}
	}
	
	/**
	 * Nulling mClient lets createWebSocketClient build a new client; the disconnect itself is
	 * still reported through onClose.
	 */
	private void closeConnection() {
		if (this.mClient != null) {
			this.mClient.close();
			this.mClient = null;
		}
	}
	
	/**
	 * Does nothing if a client already exists. The callbacks run on the socket library's thread
	 * and are forwarded to mHandler, so all state changes stay on the looper thread.
	 */
	private void createWebSocketClient() {
		String address = mAddressManager.getWebSocketAddress();
		String url = String.format("ws://%s/websocket", address);
		Log.i("[ZenviVex]", String.format("connect to %s", url));
		URI uri;

		if (this.mClient != null) {
			return;
		}

		try {
			uri = new URI(url);
			this.mClient = new WebSocketClient(uri) {
				@Override
				public void onOpen(ServerHandshake shake) {
					Log.i("[ZenviVex]", "onOpen");
					mHandler.sendEmptyMessage(EVENT_WEB_SOCKET_CONNECTED);
				}

				@Override
				public void onMessage(String msg) {
					Message serverMsg = mHandler.obtainMessage(EVENT_WEB_SOCKET_RECV_MSG);
					serverMsg.obj = msg;
					mHandler.sendMessage(serverMsg);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					Log.i("[ZenviVex]", "onClose");
					Message serverMsg = mHandler.obtainMessage(EVENT_WEB_SOCKET_DISCONNECTED);
					serverMsg.obj = String.format("code %d, reason %s", code, reason);
					mHandler.sendMessage(serverMsg);
				}

				@Override
				public void onError(Exception error) {
					Log.e("[ZenviVex]", "onError");
					Message serverMsg = mHandler.obtainMessage(EVENT_WEB_SOCKET_ERROR);
					serverMsg.obj = error.toString();
					mHandler.sendMessage(serverMsg);
				}
			};

			this.mClient.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the protocol envelope: sendData("sub", 3, {"groups":["a"]}) yields an object with
	 * context 3, cmd "sub" and data {"groups":["a"]}. A context of 0 or less is omitted, and only
	 * regist adds "version":"1".
	 */
	private void sendData(String cmd, int context, JSONObject data) {
		JSONObject object = new JSONObject();
		String string;
		try {
			if (context > 0) {
				object.put("context", context);
			}
			if (cmd.equals("regist")) {
				object.put("version", VERSION);
			}
			object.put("cmd", cmd);
			object.put("data", data);
			string = object.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Log.i("[ZenviVex]", String.format("send msg: %s", string));
		sendWebSocketMessage(string);
	}

	/**
	 * Drops the message unless connected with a live client.
	 */
	private void sendWebSocketMessage(String message) {
		if (mConnected && mClient != null) {
			this.mClient.send(message);
		}
	}
	
	/**
	 * Records a connection event as a notify message in the cache, so pollers learn of it through
	 * fetchUnreadMsgs.
	 */
	private void pushErrorMessage(String code, String reason) {
		Log.i("[ZenviVex]", String.format("pushErrorMessage: %s--%s", code, reason));
		try {
			JSONObject object = new JSONObject();
			object.put("cmd", "notify");
			object.put("code", code);
			object.put("reason", reason);
			addCacheMessage(object.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * start=true schedules one heartbeat 30 s later, and the runnable sends it and calls
	 * startHeartBeat(true) again, forming a repeating cycle. start=false cancels the pending run
	 * and discards the handler and runnable, so the next start creates new ones.
	 */
	private void startHeartBeat(boolean start) {
		if (start) {
			if (mHeartBeatHandler == null) {
				mHeartBeatHandler = new Handler();
			}
			if (mHeartBeatRunnable == null) {
				mHeartBeatRunnable = new Runnable() {	
					@Override
					public void run() {
						JSONObject object = new JSONObject();
						try {
							object.put("cmd", "heartbeat");
						} catch (Exception e) {
							e.printStackTrace();
							return ;
						}
						sendWebSocketMessage(object.toString());
						startHeartBeat(true);
					}
				};
			}
			mHeartBeatHandler.postDelayed(mHeartBeatRunnable, 30 * 1000);
		} else {
			if (mHeartBeatHandler != null && mHeartBeatRunnable != null) {
				mHeartBeatHandler.removeCallbacks(mHeartBeatRunnable);
				mHeartBeatRunnable = null;
				mHeartBeatHandler = null;
			}
		}
	}

	/**
	 * No-op while connected. The RECONNECT notice is cached before the limit check, so the attempt
	 * past MAX_REJOIN_TIMES caches both RECONNECT and CONNECT_FAIL and schedules nothing. A
	 * scheduled retry re-queries addresses, and the listener then reconnects through regist or
	 * reports http_error back here.
	 */
	private void reconnectInRandomInterval(String reason) {
		if (mConnected) {
			return;
		}
		
		mRejoinTimes ++;
		// random delay of 0..9900 ms in steps of 100 ms
		int delay = 100 * (Math.abs(new Random().nextInt()) % 100);
		pushErrorMessage("RECONNECT", String.format("%s, reconnect in %d ms", reason, delay));
		
		Log.i("[ZenviVex]", String.format("reconnect: %dth, %s", mRejoinTimes, reason));
		if (mRejoinTimes > MAX_REJOIN_TIMES) {
			pushErrorMessage("CONNECT_FAIL", reason);
			return ;
		}
		
		if (mRejoinHandler == null) {
			mRejoinHandler = new Handler();
		}
		if (mRejoinRunnable == null) {
			mRejoinRunnable = new Runnable() {
		
				@Override
				public void run() {
					mAddressManager.queryAddressList();
				}
			};
		}
		mRejoinHandler.postDelayed(mRejoinRunnable, delay);
	}
}
