package com.dorrobex.uzthumbnailUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Does the engine's part: creates the module with a UZWebView on Robolectric's
 * application, calls jsmethod_&lt;args[0]&gt; with the JSON parameters args[1]
 * and prints each callback, ret and err.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static void main(String[] args) {
		// Robolectric loads this class again in its sandbox, so the call goes in system properties
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("example.method", args[0]);
		System.setProperty("example.params", args.length > 1 ? args[1] : "{}");
		Result result = JUnitCore.runClasses(Example.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Creates the module as the engine does and calls jsmethod_&lt;method&gt;; returns the call's context. */
	static UZModuleContext call(String method, JSONObject params) throws Exception {
		UzThumbnailUtil module = new UzThumbnailUtil(new UZWebView(RuntimeEnvironment.getApplication()));
		UZModuleContext moduleContext = new UZModuleContext(params);
		UzThumbnailUtil.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, moduleContext);
		return moduleContext;
	}

	@Test
	public void run() throws Exception {
		UZModuleContext moduleContext = call(System.getProperty("example.method"),
				new JSONObject(System.getProperty("example.params")));
		for (JSONObject[] callback : moduleContext.callbacks) {
			System.out.println("{\"ret\":" + callback[0] + ",\"err\":" + callback[1] + "}");
		}
	}
}
