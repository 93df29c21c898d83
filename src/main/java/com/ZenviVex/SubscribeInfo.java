/*
 * Keeps the ordered list of subscribed group names without duplicates, plus the context of the
 * latest subscribe; CCMsgController merges, removes and replays it as JSON arrays. Methods lock
 * the instance, but mSubList is public and also read directly.
 */
package com.ZenviVex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SubscribeInfo {

	public int context;
	public List<String> mSubList;
	
	
	public SubscribeInfo() {
		mSubList = new ArrayList<String>();
		context = 0;
	}
	
	
	/**
	 * Uses a linear duplicate check: appending ["a","b","a"] to ["a"] gives ["a","b"].
	 */
	public synchronized void appendFromJSONArray(JSONArray array) {
		try {
			for (int i = 0; i < array.length(); i ++) {
				String name = array.optString(i);
				boolean exist = false;
				for (String in : mSubList) {
					if (in.equals(name)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					mSubList.add(name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		}
	}
	
	public synchronized void removeFromJSONArray(JSONArray array) {
		try {
			for (int i = 0; i < array.length(); i ++) {
				String name = array.optString(i);
				// The break after remove is required, because continuing a for-each over a
				// modified ArrayList throws ConcurrentModificationException. Names not in the list
				// are ignored.
				for (String in : mSubList) {
					if (in.equals(name)) {
						mSubList.remove(in);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a snapshot in insertion order, or null only if building the array fails.
	 */
	public synchronized JSONArray toJSONArray() {
		JSONArray array;
		try {
			array = new JSONArray();
			for (String name : mSubList) {
				array.put(name);
			}
			return array;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
