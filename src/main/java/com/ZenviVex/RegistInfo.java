package com.ZenviVex;

import org.json.JSONObject;

// The last "regist" command: its info and context, sent again whenever the connection is made anew.
public class RegistInfo {

	public JSONObject mInfo;
	public int context;
}
