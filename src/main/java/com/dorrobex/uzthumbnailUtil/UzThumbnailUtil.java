/*
 * Exposes three jsmethod_ entry points: size decodes the image at srcPath and reports its width
 * and height, transform decodes it, scales it to cover a requested w by h box, crops the center
 * and writes it as a PNG into a destination folder, and clearCache deletes that folder
 * recursively. The latest request's context and paths are kept in fields. transform and clearCache
 * assign moduleContex first because SaveImage reports through that field rather than a parameter.
 * Results go back as JSON through the context's success or error callbacks.
 */
package com.dorrobex.uzthumbnailUtil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UzThumbnailUtil extends UZModule {

	private String photoPath;
	private String realPath;
	/**
	 * Context of the latest transform or clearCache call, read by SaveImage when it sends its
	 * result.
	 */
	private UZModuleContext moduleContex;

	public UzThumbnailUtil(UZWebView webView) {
		super(webView);
	}
	/**
	 * 获取图片的长高
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_size(final UZModuleContext moduleContext) {
		photoPath = moduleContext.optString("srcPath");
		realPath = makeRealPath(photoPath);
		Bitmap bitmap = getBitmap(realPath);
		// A failed decode leaves bitmap null, so both sizes become 0 and the error branch below is
		// taken.
		int widthOrg = bitmap == null ? 0 : bitmap.getWidth();
		int heightOrg = bitmap == null ? 0 : bitmap.getHeight();
		if (widthOrg != 0 && heightOrg != 0) {
			getPicMessageBack(moduleContext, true, widthOrg, heightOrg);
		} else {
			getPicMessageBack(moduleContext, false, widthOrg, heightOrg);
		}
		// Only the dimensions are needed, so the decoded pixels are released once the result has
		// been sent.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	/**
	 * 图片转换方法
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_transform(final UZModuleContext moduleContext) {
		moduleContex = moduleContext;
		String fsPath = moduleContext.optString("destPath");
		String saveName = moduleContext.optString("imgName");
		// When destPath resolves to null, the fallback is a thumbnailUtil folder in the external
		// cache directory. clearCache uses the same fallback, so both reach the same folder.
		String saveRealPath = moduleContext.makeRealPath(fsPath);
		if (saveRealPath == null) {
			saveRealPath = mContext.getExternalCacheDir() + "/thumbnailUtil";
		}
		// 未指定文件名时以当前时间命名
		if (saveName.equals("")) {
			// The millisecond timestamp becomes the base name, and SaveImage appends .png to it.
			saveName = String.valueOf(System.currentTimeMillis());
		}
		photoPath = moduleContext.optString("srcPath");
		realPath = makeRealPath(photoPath);
		Bitmap bitmap = getBitmap(realPath);
		JSONObject size = moduleContext.optJSONObject("size");
		int width = 0;
		int height = 0;
		// A missing size object leaves w and h at 0, so centerSquareScaleBitmap1 returns null and
		// SaveImage reports "no image to save".
		if (size != null) {
			width = size.optInt("w");
			height = size.optInt("h");
		}
		Bitmap scaleBitmap1 = centerSquareScaleBitmap1(bitmap, width, height);
		SaveImage(scaleBitmap1, saveName, saveRealPath);
	}
	/**
	 * 清理图片
	 * 
	 * @param moduleContext
	 */
	public void jsmethod_clearCache(final UZModuleContext moduleContext) {
		moduleContex = moduleContext;
		String fsPath = moduleContext.optString("destPath");
		String saveRealPath = moduleContext.makeRealPath(fsPath);
		if (saveRealPath == null) {
			saveRealPath = mContext.getExternalCacheDir() + "/thumbnailUtil";
		}
		File file = new File(saveRealPath);
		// 判断目录是否存在
		if (file.exists()) {
			// DeleteFile removes the folder itself as well as everything inside it.
			DeleteFile(file, moduleContex);
			deleteCacheBack(moduleContext, true, "清除成功");
		} else {
			deleteCacheBack(moduleContext, false, "文件夹不存在");
		}
	}
	/**
	 * 清除文件夹以及文件夹下文件
	 * 
	 * @param file
	 * @param moduleContext
	 */
	public void DeleteFile(File file, UZModuleContext moduleContext) {
		// Children are deleted before their parent because File.delete only removes an empty
		// directory. A null listFiles result is handled like an empty folder.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
				} else {
					for (File f : files) {
						DeleteFile(f, moduleContex);
					}
					file.delete();
				}

			}
		}
	}
	/**
	 * 读取图片
	 * 
	 * @param path
	 */
	public Bitmap getBitmap(String path) {
		InputStream input = null;
		Bitmap bitmap = null;
		try {
			// Returns null if opening the stream throws IOException or if decodeStream cannot
			// decode the data. The stream is closed afterwards in either case.
			input = UZUtility.guessInputStream(path);
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	/**
	 * 缩放重绘
	 * 
	 * @param bitmap
	 */
	public static Bitmap centerSquareScaleBitmap1(Bitmap bitmap, int width,
			int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return null;
		}

		Bitmap bitmap1 = null;
		try {
			int widthOrg = bitmap.getWidth();
			int heightOrg = bitmap.getHeight();
			float ratioOrg = (float) (widthOrg * 1.0 / (heightOrg * 1.0));
			float ratio = (float) (width * 1.0 / (height * 1.0));
			float scaledHeight = 0;
			float scaledWidth = 0;
			// The image is scaled so that it fully covers the target box. Sources at least as wide
			// as the target ratio are fitted by height and overflow in width, and narrower ones
			// are fitted by width.
			if (ratioOrg >= ratio) {
				scaledHeight = height;
				scaledWidth = (float) (widthOrg * 1.0 * (height * 1.0) / (heightOrg * 1.0));
			} else {
				scaledHeight = (float) (heightOrg * 1.0 * (width * 1.0) / (widthOrg * 1.0));
				scaledWidth = width;
			}
			int desWidth = (int) scaledWidth;
			int desHeight = (int) scaledHeight;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, desWidth,
					desHeight, true);
			// For example, a 400x200 source with a 100x100 target has ratioOrg 2.0 and ratio 1.0.
			// It is scaled to 200x100 and then cropped from x=50, y=0.
			int x = (int) ((scaledWidth - width) / 2);
			int y = (int) ((scaledHeight - height) / 2);
			bitmap1 = Bitmap.createBitmap(scaled, x, y, width, height);
		} catch (Exception e) {
			// Any exception thrown while scaling or cropping yields null.
			return null;
		}
		return bitmap1;
	}
	/**
	 * 保存图片
	 * 
	 * @param finalBitmap
	 * @param saveName
	 * @param saveRealPath
	 */
	private void SaveImage(Bitmap finalBitmap, String saveName,
			String saveRealPath) {
		File myDir = new File(saveRealPath);
		myDir.mkdirs();
		String fname = saveName + ".png";
		File file = new File(myDir, fname);
		try {
			// Canonical paths catch a saveName such as "../x" that would place the file outside
			// myDir. The rejection goes to the error callback.
			if (!isInsideDir(myDir, file)) {
				throw new IOException("invalid file name: " + fname);
			}
			if (finalBitmap == null) {
				throw new IOException("no image to save");
			}
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so Android ignores the quality value of 70.
			finalBitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
			String returnPath = saveRealPath + "/" + fname;

			// The path is reported before the stream is flushed and closed.
			getCallBack(moduleContex, returnPath, true);

			out.flush();
			out.close();
		} catch (Exception e) {
			getCallBack(moduleContex, "错误信息为:" + e.toString(), false);
			e.printStackTrace();
		}

	}
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Appending the separator stops a sibling such as /cache/thumbnailUtil2/a.png from
		// matching the base /cache/thumbnailUtil.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	/**
	 * 图片保存状态返回Callback
	 * 
	 */
	private void getCallBack(UZModuleContext moduleContext, String result,
			boolean match) {
		// Both outcomes go through error(ret, err, false). On success ret carries destPath and err
		// stays empty, and on failure it is the reverse.
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		if (match) {
			try {
				ret.put("destPath", result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				err.put("destPath", result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		moduleContext.error(ret, err, false);
	}
	/**
	 * 图片尺寸返回Callback
	 * 
	 * @param moduleContext
	 * @param status
	 * @param widthOrg
	 * @param heightOrg
	 */
	private void getPicMessageBack(UZModuleContext moduleContext,
			boolean status, int widthOrg, int heightOrg) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		if (status) {
			try {
				// Sizes are sent as strings. The failure branch uses the keys picWidth and
				// picHeight instead of w and h.
				ret.put("w", String.valueOf(widthOrg));
				ret.put("h", String.valueOf(heightOrg));
				moduleContext.success(ret, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				err.put("picWidth", String.valueOf(widthOrg));
				err.put("picHeight", String.valueOf(heightOrg));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.error(ret, err, false);
		}
	}
	/**
	 * 图片清理状态CallBack
	 * 
	 * @param moduleContext
	 * @param status
	 * @param Message
	 */
	private void deleteCacheBack(UZModuleContext moduleContext, boolean status,
			String Message) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		// Follows the same pattern as getCallBack: Message goes into ret or err depending on
		// status, and both are passed to error.
		if (status) {
			try {
				ret.put("Message", Message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				err.put("Message", Message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		moduleContext.error(ret, err, false);
	}
}
