package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the engine's context of one JavaScript call module.X(params, callback): it holds
 * the call's JSON params, and success and error print what the JS callback would get, "ret: ..."
 * or "err: ...", and keep it in answer for whoever waits for the call.
 */
public class UZModuleContext extends JSONObject {
    private final Context mContext;
    public volatile String answer;

    public UZModuleContext(String params, Context context) throws JSONException {
        super(params);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void success(String ret, boolean isJson, boolean delete) {
        callback("ret: " + ret);
    }

    public void success(JSONObject ret, boolean delete) {
        callback("ret: " + ret);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback("err: " + err);
    }

    private void callback(String text) {
        System.out.println(text);
        answer = text;
    }
}
