/*
 * Drives the module's size, transform and clearCache JavaScript methods under Robolectric through
 * Example.call, which builds the module on the test application's context and records every
 * callback the call delivers. Each test draws its source images with bands into a TemporaryFolder,
 * then checks the single {ret, err} pair the method answers with and the files it leaves on disk.
 */
package com.dorrobex.uzthumbnailUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UzThumbnailUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Calls jsmethod_&lt;method&gt; as the start does; returns its one callback {ret, err}. */
	private JSONObject[] call(String method, JSONObject params) throws Exception {
		UZModuleContext moduleContext = Example.call(method, params);
		// Requiring exactly one callback makes a method that answers twice, or never, fail here
		// rather than at the index below.
		assertEquals(1, moduleContext.callbacks.size());
		return moduleContext.callbacks.get(0);
	}

	/** A PNG in three bands, red, green and blue, along its longer side. */
	private String bands(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// The band index is 3 * max(x, y) / max(width, height), which stays in 0..2
				// because max(x, y) is below the longer side; for 120x40, columns 40 to 79 give 3
				// * 40 / 120 = 1 up to 3 * 79 / 120 = 1, so the middle third is green.
				bitmap.setPixel(x, y, colors[3 * Math.max(x, y) / Math.max(width, height)]);
			}
		}
		File file = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the exact colour comparisons in the transform test hold after
			// the round trip.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	private JSONObject transform(String srcPath, String destPath, String imgName) throws Exception {
		return new JSONObject().put("srcPath", srcPath).put("destPath", destPath).put("imgName", imgName)
				.put("size", new JSONObject().put("w", 20).put("h", 20));
	}

	@Test
	public void size() throws Exception {
		JSONObject[] callback = call("size", new JSONObject().put("srcPath", bands(30, 20)));
		assertEquals("30", callback[0].getString("w"));
		assertEquals("20", callback[0].getString("h"));
		assertNull(callback[1]);
	}

	@Test
	public void sizeOfMissingOrUnreadableImage() throws Exception {
		// Covers both a path that does not exist and an empty file that cannot be decoded; both
		// must report a zero picWidth and picHeight in err.
		for (String srcPath : new String[] { folder.getRoot() + "/none.png", folder.newFile().getPath() }) {
			JSONObject err = call("size", new JSONObject().put("srcPath", srcPath))[1];
			assertEquals("0", err.getString("picWidth"));
			assertEquals("0", err.getString("picHeight"));
		}
	}

	@Test
	public void transformKeepsTheMiddleOfWiderAndTallerImages() throws Exception {
		String dest = folder.getRoot() + "/thumbs";
		for (String srcPath : new String[] { bands(120, 40), bands(40, 120) }) {
			assertEquals(dest + "/thumb.png", call("transform", transform(srcPath, dest, "thumb"))[0].getString("destPath"));
			Bitmap thumb;
			try (FileInputStream in = new FileInputStream(dest + "/thumb.png")) {
				thumb = BitmapFactory.decodeStream(in);
			}
			assertEquals(20, thumb.getWidth());
			assertEquals(20, thumb.getHeight());
			// i takes only 0 and 19, so the four corners are checked; a centred square crop lies
			// wholly in the green third, while a crop shifted toward either end would reach red or
			// blue.
			for (int i = 0; i < 20; i += 19) {
				assertEquals(Color.GREEN, thumb.getPixel(i, i));
				assertEquals(Color.GREEN, thumb.getPixel(19 - i, i));
			}
		}
	}

	@Test
	public void transformNamesByTimeInTheCacheByDefault() throws Exception {
		long before = System.currentTimeMillis();
		// Empty destPath and imgName make the module pick the folder and name itself.
		File file = new File(call("transform", transform(bands(30, 20), "", ""))[0].getString("destPath"));
		// Parsing succeeds only if the name is nothing but a millisecond time plus ".png".
		long time = Long.parseLong(file.getName().replace(".png", ""));
		assertTrue(before <= time && time <= System.currentTimeMillis());
		File cache = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "thumbnailUtil");
		// Canonical forms keep symlinked or relative cache paths from failing the comparison.
		assertEquals(cache.getCanonicalFile(), file.getParentFile().getCanonicalFile());
		assertTrue(file.isFile());
	}

	@Test
	public void transformRefusesANameLeavingTheFolderOrNoSize() throws Exception {
		String dest = folder.getRoot() + "/thumbs";
		assertTrue(call("transform", transform(bands(30, 20), dest, "../x"))[1].getString("destPath").contains("invalid file name"));
		// "../x" would land one level above the thumbs folder, so no file may appear there.
		assertFalse(new File(folder.getRoot(), "x.png").exists());
		// Putting null removes the size key, and the failure must be reported in err only.
		JSONObject[] callback = call("transform", transform(bands(30, 20), dest, "thumb").put("size", null));
		assertFalse(callback[0].has("destPath"));
		assertTrue(callback[1].has("destPath"));
	}

	@Test
	public void clearCache() throws Exception {
		File dest = folder.newFolder();
		new File(dest, "a.png").createNewFile();
		for (File file : new File[] { folder.newFolder(), folder.newFile(), dest }) {
			assertEquals("清除成功", call("clearCache", new JSONObject().put("destPath", file))[0].getString("Message"));
			assertFalse(file.exists());
		}
		// dest was deleted on the last pass of the loop, so this call must fail with an error
		// message.
		assertEquals("文件夹不存在", call("clearCache", new JSONObject().put("destPath", dest))[1].getString("Message"));
	}
}
