/*
 * Writes each non-null path into one zip stream, copying through a 4 KB buffer, and closes the
 * stream at the end whether or not a file failed.
 */
package net.zenlevik.vpn.app;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files that are not null, each under its own name, into the stream and closes it.
 */
class CompressZip {
	private static final String Tag = "CompressZip";
	private String[] mFiles;
	private FileOutputStream mOut;

	CompressZip(String[] files, FileOutputStream out) {
		mFiles = files;
		mOut = out;
	}

	void zip() {
		ZipOutputStream zip = new ZipOutputStream(mOut);
		try {
			byte[] buffer = new byte[4096];
			for (String file : mFiles) {
				if (file == null)
					continue;
				// Entries use only the file name, so two paths with the same name collide;
				// ZipOutputStream then throws, and the catch below skips the remaining files.
				zip.putNextEntry(new ZipEntry(new File(file).getName()));
				InputStream in = new FileInputStream(file);
				try {
					for (int n; (n = in.read(buffer)) != -1;)
						zip.write(buffer, 0, n);
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		} catch (IOException e) {
			Log.e(Tag, "zip " + e.getMessage());
		} finally {
			try {
				// Closing the zip stream also closes mOut.
				zip.close();
			} catch (IOException e) {
				Log.e(Tag, "close " + e.getMessage());
			}
		}
	}
}
