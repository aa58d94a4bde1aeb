package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the hybrid-app engine's web view (the engine is a host program that no registry
 * serves): it only gives the module the app's Context.
 */
public class UZWebView {
    private final Context mContext;

    public UZWebView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
