// Stand-in for the engine's UZUtility: opens the files that a module reads.
package com.uzmap.pkg.uzkit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

	/**
	 * Opens the file at the path; a null path or a missing file throws an IOException.
	 */
	public static InputStream guessInputStream(String path) throws IOException {
		if (path == null) {
			throw new FileNotFoundException("no path");
		}
		return new FileInputStream(path);
	}
}
