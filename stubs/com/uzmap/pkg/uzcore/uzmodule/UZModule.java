// Stand-in for the engine's UZModule: the base class of a module, made with the UZWebView it serves.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

	protected Context mContext;

	public UZModule(UZWebView webView) {
		mContext = webView.getContext();
	}

	/**
	 * An empty or absent path gives null; any other path is returned as given.
	 */
	public String makeRealPath(String path) {
		return path == null || path.isEmpty() ? null : path;
	}
}
