// Stand-in for the engine's UZModuleContext: one JavaScript call, its JSON parameters and its callbacks.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UZModuleContext {

	/** The delivered callbacks in order, each {ret, err}. */
	public final List<JSONObject[]> callbacks = new ArrayList<>();

	private final JSONObject params;
	private boolean deleted;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	/**
	 * An empty or absent path gives null; any other path is returned as given.
	 */
	public String makeRealPath(String path) {
		return path == null || path.isEmpty() ? null : path;
	}

	public void success(JSONObject ret, boolean delete) {
		error(ret, null, delete);
	}

	/**
	 * Delivers one callback (ret, err); once delete is true, later calls deliver nothing.
	 */
	public void error(JSONObject ret, JSONObject err, boolean delete) {
		if (!deleted) {
			callbacks.add(new JSONObject[] { ret, err });
		}
		deleted |= delete;
	}
}
