/*
 * Loads native libraries when System.loadLibrary fails. On the first call it empties the private
 * lib folder and copies gnustl_shared, main and, if present, ImmEmulatorJ for Build.CPU_ABI out of
 * the APK zip into it. It then loads the requested library by absolute path. Extraction runs at
 * most once per process, guarded by unpackedLibraries.
 */
package com.hg.android.cocos2dx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryLoader {
	/**
	 * Set before extraction is tried, so a failed extraction is never retried and later calls go
	 * straight to System.load.
	 */
	private static boolean unpackedLibraries = false;

	private static void extractLibrary(Context context, String library,
			ZipFile zipFile, boolean optional) throws IOException {
		// For example, library main on armeabi-v7a maps to the entry lib/armeabi-v7a/libmain.so.
		ZipEntry zipEntry = zipFile.getEntry("lib/" + Build.CPU_ABI + "/"
				+ System.mapLibraryName(library));
		if (zipEntry == null) {
			if (optional)
				return;

			zipFile.close();
			throw new IOException(library + " not found in APK");
		}

		File f = getLibraryFile(context, library);
		Log.i("cocos2d-x", "Extract library file: " + f.getAbsolutePath());
		try {
			// Fails if the file already exists; the folder was cleared beforehand, and getDir has
			// recreated it.
			if (!f.createNewFile()) {
				throw new IOException();
			}

			InputStream i = null;
			FileOutputStream o = null;
			try {
				i = zipFile.getInputStream(zipEntry);
				o = new FileOutputStream(f);
				byte[] buf = new byte[16384];
				while (true) {
					int count = i.read(buf);
					if (count <= 0) {
						break;
					}

					o.write(buf, 0, count);
				}
			} finally {
				if (i != null) {
					try {
						i.close();
					} finally {
						if (o != null) {
							o.close();
						}
					}
				}
			}

			f.setReadable(true, false);
			f.setExecutable(true, false);
			f.setWritable(true);
		} catch (IOException e) {
			if (optional)
				return;

			zipFile.close();
			throw new IOException(library + " not found in APK");
		}
	}

	private static boolean extractLibrary(Context context) {
		boolean extracted = true;
		File sourceDir = null;

		File destinationDir = context.getDir("lib", Context.MODE_PRIVATE);

		try {
			File[] files = destinationDir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}

			// Removing the folder leaves nothing stale behind; getLibraryFile recreates it through
			// getDir.
			destinationDir.delete();
		} catch (Exception e) {
			Log.e("cocos2d-x", "Failed to remove old libraries, ", e);
		}

		try {
			ApplicationInfo ai = context.getApplicationInfo();
			sourceDir = new File(ai.sourceDir);

			ZipFile file = new ZipFile(sourceDir, ZipFile.OPEN_READ);

			// A failure on a required library throws and skips the remaining extractions, so the
			// method returns false.
			LibraryLoader.extractLibrary(context, "gnustl_shared", file, false);
			LibraryLoader.extractLibrary(context, "ImmEmulatorJ", file, true);
			LibraryLoader.extractLibrary(context, "main", file, false);

			file.close();
		} catch (IOException e) {
			Log.e("cocos2d-x", "Failed to extract native libraries",
					e);
			extracted = false;
		}

		return extracted;
	}

	private static File getLibraryFile(Context context, String library) {
		String fileName = System.mapLibraryName(library);
		File destinationDir = context.getDir("lib", Context.MODE_PRIVATE);

		return new File(destinationDir, fileName);
	}

	public static boolean loadLibraries(Context context, String library) {
		boolean hasLib = false;

		// Unpacking happens once per process. Each call then loads its own library from the
		// extracted folder.
		if (!unpackedLibraries) {
			unpackedLibraries = true;

			if (!LibraryLoader.extractLibrary(context)) {
				Log.e("cocos2d-x", "Failed to extract native libraries");
				return false;
			}
		}

		File f = LibraryLoader.getLibraryFile(context, library);
		try {
			// Loads the extracted copy; an UnsatisfiedLinkError is logged and the method returns
			// false.
			System.load(f.getAbsolutePath());
			hasLib = true;
		} catch (UnsatisfiedLinkError ex) {
			Log.e("cocos2d-x", "Could not load library", ex);
		}

		return hasLib;
	}
}
