// Stand-in for the engine's UZWebView: holds the Android Context the engine runs in.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

	private final Context context;

	public UZWebView(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
