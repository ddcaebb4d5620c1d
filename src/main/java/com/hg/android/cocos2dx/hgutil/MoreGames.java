/*
 * Shows a "more games" overlay, a web view plus a play button, on top of the activity's root
 * layout, and keeps an offline copy of the catalog in the app cache directory. displayMoreGames
 * builds the overlay on the UI thread and loads either the unpacked index.html or the remote URL.
 * When the cache is missing it goes straight to onPlayButtonClicked. onPlayButtonClicked is
 * reached by click, key or back. It starts a background MoreGamesCacheUpdater, notifies native
 * code through JNI and tears the overlay down. The updater compares a remote MD5 with the stored
 * one, then downloads, verifies and unpacks the zip; init sets platform, which names the catalog
 * file.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.hg.android.cocos2dx.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MoreGames implements IActivityLifecycleListener{

	public static final String BACKEND_KEY_PLATFORM = "moregames.platform";
	public static final String CACHE_SUBDIR = "moregames";
	public static final String TAG = "MoreGames";

	/**
	 * Set to the zip URL whenever a display takes the zip path; onPlayButtonClicked uses it to
	 * start one cache update and then clears it, so later clicks start no further threads.
	 */
	static String moreGamesCacheUrl = null;
	static String platform;
	/**
	 * These three views belong to the overlay currently shown and are shared by displayMoreGames,
	 * onPlayButtonClicked and onResume; teardown sets them back to null.
	 */
	static ViewGroup moreGamesLayout;
	static WebView webView;
	static ImageButton playButton;
	/**
	 * Single listener registered with PluginRegistry by init and released by dispose.
	 */
	private static MoreGames moreGamesInstance = null;

	public static void displayMoreGames(final String moduleIdentifier) {
		final Activity activity = Application.getInstance();
		final OnClickListener onPlayButtonClickedListener = new OnClickListener() {
			public void onClick(View v) {
				onPlayButtonClicked(moduleIdentifier);
			}
		};
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// With no cache directory there is nowhere to read or store the catalog, so native
				// code gets the play event at once and no overlay appears.
				final File cacheDir = getMoreGamesCacheDir();
				if (cacheDir == null) {
					fireOnPlayButtonClicked(moduleIdentifier);
					return;
				}
				// The file name comes from platform, so the value "android" gives a URL ending in
				// android.zip.
				String url = String.format(Locale.US, "https://more.catalog.example/" + platform + ".zip", activity
						.getPackageName());
				boolean local = false;
				// Zip catalogs are only shown from the unpacked cache. On a first display the
				// cache is empty, so the overlay is skipped, but onPlayButtonClicked still starts
				// the download for the next time.
				if (url.toLowerCase(Locale.US).endsWith(".zip")) {
					moreGamesCacheUrl = url;
					if (!isCacheAvailable()) {
						onPlayButtonClicked(moduleIdentifier);
						return;
					}
					local = true;
				}

				final RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layout);

				// inflate layout
				LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				moreGamesLayout = (ViewGroup) li.inflate(R.layout.moregames, null, false);
				playButton = ((ImageButton) moreGamesLayout.findViewById(R.id.playButton));

				DisplayMetrics dm = activity.getResources().getDisplayMetrics(); 
				int width = dm.widthPixels;
				int height = dm.heightPixels;
				// From KitKat on, the GL view's current size replaces the display metrics whenever
				// that view exists.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					View glView = Application.getApplicationInstance().getGLView();
					if(glView != null){
						height = glView.getHeight();
						width = glView.getWidth();
					}
				}
				
				// Landscape: the button takes the full height on the right edge and keeps the
				// background image's aspect ratio, e.g. a 200x400 image at height 720 gives width
				// round(200*720/400)=360.
				if (width > height) {
					int playButtonWidth = playButton.getBackground().getIntrinsicWidth();
					int playButtonHeight = playButton.getBackground().getIntrinsicHeight();
					int calculatedWidth = Math.round((float) (playButtonWidth * height) / playButtonHeight);
					LayoutParams params = new LayoutParams(calculatedWidth, height);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					playButton.setLayoutParams(params);
				} else {
					int playButtonWidth = playButton.getBackground().getIntrinsicWidth();
					int playButtonHeight = playButton.getBackground().getIntrinsicHeight();
					// Portrait: full width, with the height scaled from the image, e.g. a 400x200
					// image at width 1080 gives height round(200*1080/400)=540.
					int calculatedHeight = Math.round((float) (playButtonHeight * width) / playButtonWidth);
					LayoutParams params = new LayoutParams(width, calculatedHeight);
					playButton.setLayoutParams(params);
				}

				// setup listeners
				playButton.setOnClickListener(onPlayButtonClickedListener);
				// Back and every listed gamepad button leave the overlay exactly as a click does;
				// other keys return false and pass on.
				playButton.setOnKeyListener(new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
							case KeyEvent.KEYCODE_BUTTON_A:
							case KeyEvent.KEYCODE_BUTTON_X:
							case KeyEvent.KEYCODE_BUTTON_B:
							case KeyEvent.KEYCODE_BUTTON_Y:
							case KeyEvent.KEYCODE_BUTTON_START:
							case KeyEvent.KEYCODE_BUTTON_SELECT:
							case KeyEvent.KEYCODE_BUTTON_C:
							case KeyEvent.KEYCODE_BUTTON_Z:
								onPlayButtonClicked(moduleIdentifier);
								handled = true;
						}
						return handled;
					}
				});
				// Focus in touch mode lets gamepad and back key events reach the listener above.
				playButton.setFocusableInTouchMode(true);
				playButton.requestFocus();

				webView = (WebView) moreGamesLayout.findViewById(R.id.webView);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setVerticalScrollbarOverlay(true);
				webView.setHorizontalScrollbarOverlay(true);

				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// A load error only shows a toast; the overlay stays open.
						Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean consumed = false;
						// exclude local urls
						if (url == null || !url.startsWith("file://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// load remote url in external web browser
							try {
								activity.startActivity(intent);
								consumed = true;

							// retry market urls over http
							} catch (ActivityNotFoundException ex) {
								if (url != null && url.startsWith("market://")) {
									url = url.replace("market://", "http://");
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										activity.startActivity(intent);
										consumed = true;

									// cannot display market url in web view
									} catch (ActivityNotFoundException ex1) {
									}
								}
							}

						}

						return consumed;
					}
				});

				webView.setOnKeyListener(new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean handled = false;
						switch (keyCode) {
							// Back inside the web view closes the overlay instead of stepping
							// through page history.
							case KeyEvent.KEYCODE_BACK:
								onPlayButtonClicked(moduleIdentifier);
								handled = true;
						}
						return handled;
					}
				});

				layout.addView(moreGamesLayout);
				// A stub page redirects to index.html, tagged with the package name as source. Its
				// base URL is the cache directory, so relative paths such as back.gif resolve to
				// unpacked files.
				if (local) {
					String index = "index.html?source=" + activity.getPackageName();
					String data = "<html><head><meta http-equiv=\"refresh\" content=\"0 ; URL=" + index +
							"\"></head><body style=\"background-image: url('back.gif');\"></body></html>";
					webView.loadDataWithBaseURL("file://" + getMoreGamesCacheDir() + "/", data, "text/html", "UTF-8", null);
				}
				else {
					webView.loadUrl(url);
				}

				// Links the two views so left and right D-pad moves switch focus between them.
				webView.setNextFocusLeftId(R.id.playButton);
				playButton.setNextFocusRightId(R.id.webView);
			}
		});
	}

	static void onPlayButtonClicked(String moduleIdentifier) {
		// Non-null only when the display took the zip path, so each such display starts at most
		// one update.
		if (moreGamesCacheUrl != null) {
			new MoreGamesCacheUpdater(moreGamesCacheUrl).start();
			moreGamesCacheUrl = null;
		}
		// Native code is told before the views are removed.
		fireOnPlayButtonClicked(moduleIdentifier);

		final Activity activity = Application.getInstance();
		if (moreGamesLayout != null) {
			final RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layout);
			layout.removeView(moreGamesLayout);
			
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			playButton = null;
			moreGamesLayout = null;
		}
		// Focus goes back to the application instance so game input resumes.
		Application.getApplicationInstance().requestFocus();
	}


	/**
	 * Copies until read returns zero or -1; closing the source stream is left to the caller.
	 */
	private static byte[] readFromStream(InputStream inputStream) throws IOException {
		byte[] data;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int size;
		while ((size = inputStream.read(buffer)) > 0) {
			outputStream.write(buffer, 0, size);
		}
		data = outputStream.toByteArray();
		outputStream.close();
		return data;
	}

	/**
	 * Returns the whole response body. On any IOException it logs and returns null. The connection
	 * is disconnected either way.
	 */
	private static byte[] download(String url) {
		byte[] data = null;
		InputStream is;
		HttpURLConnection urlConnection = null;
		try {
			URL httpurl = new URL(url);
			urlConnection = (HttpURLConnection) httpurl.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			is = urlConnection.getInputStream();
			data = readFromStream(is);
			is.close();
		} catch (IOException e) {
			Log.e(TAG, TAG + " WebActivity: download " + url, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}

	/**
	 * Canonical paths resolve ".." and links, so an entry like "../x" ends outside and fails the
	 * prefix test. The added separator stops a sibling like "moregames2" from matching
	 * "moregames".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Produces lowercase hex, two digits per byte, 32 characters for MD5. If MD5 is unavailable it
	 * returns an empty string.
	 */
	private static String computeMd5(byte[] src) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(src);
			StringBuilder hexbuf = new StringBuilder();
			for (byte b : digest.digest()) {
				hexbuf.append(String.format("%02x", b));
			}
			return hexbuf.toString();

		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "compute MD5 Hash", e);
			return "";
		}
	}

	/**
	 * Runs off the UI thread at minimum priority. The order is: fetch the remote hash, compare it
	 * with the cached one, download, verify, replace the cache, and write the hash last. A run
	 * that aborts after clearing the cache leaves no stored hash, so the next run downloads again.
	 */
	private static class MoreGamesCacheUpdater extends Thread {
		private final String url;

		public MoreGamesCacheUpdater(String url) {
			super();
			setPriority(MIN_PRIORITY);
			this.url = url;
		}

		@Override
		public void run() {
			Log.i(TAG, "start downloading " + url);
			// The hash file sits beside the zip, with .zip replaced by .md5; the whole URL is
			// lowercased first.
			byte[] md5 = download(url.toLowerCase(Locale.US).replace(".zip", ".md5"));
			if (md5 == null) {
				Log.e(TAG, "failed to load moregames md5 hash.");
				return;
			}
			// Trimmed and lowercased so a trailing newline or uppercase hex in the remote file
			// still matches.
			String hash = new String(md5).toLowerCase(Locale.US).trim();

			String cachedHash = getCachedHash();
			if (hash.equals(cachedHash)) {
				Log.i(TAG, "moregames hash is up to date.");
				return;
			}

			byte[] data = download(url);
			if (data == null) {
				Log.e(TAG, "failed to load moregames cache.");
				return;
			}

			String moreGamesMd5 = computeMd5(data).toLowerCase(Locale.US).trim();
			if (!hash.equals(moreGamesMd5)) {
				Log.e(TAG, "md5 hash failed. Has " + moreGamesMd5 + ", expected: " + hash);
				return;
			}

			File cacheDir = getMoreGamesCacheDir();

			// delete contents of cache dir, if exists
			if (cacheDir.exists()) {
				for (File f : cacheDir.listFiles()) {
					f.delete();
				}
				cacheDir.delete();
			}

			cacheDir.mkdirs();
			try {

				ZipInputStream zipIs = new ZipInputStream(new ByteArrayInputStream(data));
				byte[] buffer = new byte[1024];

				ZipEntry zipEntry = null;
				while ((zipEntry = zipIs.getNextEntry()) != null) {
					// Directory entries are skipped, because each file's parent directories are
					// created below.
					if (!zipEntry.isDirectory()) {
						try {
							File unzippedFile = new File(cacheDir, zipEntry.getName());
							// An entry that resolves outside the cache directory is logged and
							// skipped; the remaining entries still unpack.
							if (!isInsideDirectory(cacheDir, unzippedFile)) {
								throw new IOException("zip entry outside of cache dir");
							}
							unzippedFile.getParentFile().mkdirs();
							FileOutputStream unzipFileOutputStream = new FileOutputStream(unzippedFile);

							try {
								int size;
								while ((size = zipIs.read(buffer)) > 0) {
									unzipFileOutputStream.write(buffer, 0, size);
								}
							} finally {
								unzipFileOutputStream.close();
							}
						} catch (IllegalArgumentException ex) {
							Log.e(TAG, "store moregames zip #" + zipEntry.getName(), ex);
						} catch (IOException e) {
							Log.e(TAG, "store moregames zip #" + zipEntry.getName(), e);
						}
					}
					zipIs.closeEntry();
				}
			} catch (IOException ex) {
				Log.e(TAG, "store moregames zip", ex);
				return;
			}

			// store new hash
			try {
				// Stores the raw downloaded hash bytes; getCachedHash trims and lowercases them
				// again on read.
				FileOutputStream md5Out = new FileOutputStream(new File(cacheDir, "md5"));
				md5Out.write(md5);
				md5Out.close();
			} catch (IOException ex) {
				Log.e(TAG, "store moregames md5", ex);
				return;
			}

			Log.i(TAG, "stored moregames cache. hash=" + moreGamesMd5 + ", size=" + data.length);
		}

	}

	static boolean isCacheAvailable() {
		File cacheDir = getMoreGamesCacheDir();
		// A present index.html counts as a usable cache, the same file the stub page redirects to.
		return cacheDir != null && cacheDir.exists() && new File(cacheDir, "index.html").exists();
	}

	/**
	 * Returns an empty string when the directory or a readable md5 file is missing, so the
	 * updater's comparison fails and it downloads.
	 */
	public static String getCachedHash() {
		File cacheDir = getMoreGamesCacheDir();
		if (!cacheDir.exists()) {
			return "";
		}

		try {
			File md5File = new File(cacheDir, "md5");
			FileInputStream md5In = new FileInputStream(md5File);
			byte[] md5 = readFromStream(md5In);
			md5In.close();

			return new String(md5).toLowerCase(Locale.US).trim();
		} catch (IOException ex) {
			Log.e(TAG, "get cached hash", ex);
		}
		return "";
	}

	/**
	 * Returns null when the activity reports no cache directory; callers treat that as no cache.
	 */
	static File getMoreGamesCacheDir() {
		File baseDir = Application.getInstance().getCacheDir();
		return baseDir != null ? new File(baseDir, CACHE_SUBDIR) : null;
	}

	private static native void jniFireOnPlayButtonClicked(String moduleIdentifier);
	public static void fireOnPlayButtonClicked(String moduleIdentifier){
		jniFireOnPlayButtonClicked(moduleIdentifier);
	}

	/**
	 * A repeated init reuses the existing instance. Platform is read from backendVars under
	 * "<moduleIdentifier>.moregames.platform", with "android" passed as the fallback.
	 */
	public static void init(String gameImageId, String moduleIdentifier, HashMap<String,String> backendVars) {
		if(moreGamesInstance == null){
			moreGamesInstance = new MoreGames();
		}
		PluginRegistry.registerActivityLifecycleListener(moreGamesInstance);
		platform = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_PLATFORM, backendVars, true, "android" );
	}



	public static void dispose(String unused) {
		PluginRegistry.unregisterActivityLifecycleListener(moreGamesInstance);
		moreGamesInstance = null;
	}

	public void onCreate() {
	}

	public void onStart() {
	}

	public void onRestart() {
		
	}

	/**
	 * Restores focus to the play button after resume while an overlay is shown.
	 */
	public void onResume() {
		if(playButton != null){
			playButton.requestFocus();
		}
	}

	public void onPause() {
	}
	
	public void onStop() {
	}

	public void onDestroy() {
	}
	
}
