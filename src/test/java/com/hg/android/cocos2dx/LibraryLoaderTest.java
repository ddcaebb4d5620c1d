/*
 * Tests LibraryLoader.loadLibraries against a fake APK. useApk writes a zip whose entries are
 * lib/<ABI>/lib<name>.so, each holding only its name, points the application's sourceDir at the
 * zip and clears the loader's unpackedLibraries flag. The outcome is read from the files in the
 * app's "lib" folder and from messages logged under the "cocos2d-x" tag. The extracted files are
 * no real libraries, so every loadLibraries call here returns false. The tests check that
 * extraction runs only once per process and that an APK lacking a needed library fails extraction.
 */
package com.hg.android.cocos2dx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderTest {
  private static void useApk(Context context, String... libraries) throws Exception {
    File apk = File.createTempFile("game", ".apk");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
    for (String library : libraries) {
      // Build.CPU_ABI puts each entry under the folder for the running ABI. Writing the name as
      // the file's content lets the extracted file be compared byte for byte.
      zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/lib" + library + ".so"));
      zip.write(library.getBytes("UTF-8"));
    }
    zip.close();
    context.getApplicationInfo().sourceDir = apk.getPath();
    // Clears the once-per-process flag, so each test extracts afresh even after an earlier test
    // has done so in the same process.
    ReflectionHelpers.setStaticField(LibraryLoader.class, "unpackedLibraries", false);
  }

  private static boolean extractionFailed() {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2d-x")) {
      if (item.msg.equals("Failed to extract native libraries")) return true;
    }
    return false;
  }

  /**
   * A load attempt shows up as "Could not load library" with a throwable naming the mapped file.
   * For example, "main" maps to libmain.so on Linux.
   */
  private static boolean triedToLoad(String library) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2d-x")) {
      if (item.msg.equals("Could not load library") && item.throwable.getMessage().contains(System.mapLibraryName(library))) return true;
    }
    return false;
  }

  @Test
  public void extractsLibrariesFromTheApkOncePerProcess() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File libDir = context.getDir("lib", 0);
    useApk(context, "gnustl_shared", "main");

    // The extracted files are no host libraries, so loading them fails after extraction.
    assertFalse(LibraryLoader.loadLibraries(context, "main"));
    assertFalse(extractionFailed());
    assertArrayEquals("main".getBytes("UTF-8"), Files.readAllBytes(new File(libDir, System.mapLibraryName("main")).toPath()));
    assertTrue(new File(libDir, System.mapLibraryName("gnustl_shared")).exists());

    // With the file deleted, a second call must not recreate it, which shows that extraction is
    // skipped.
    new File(libDir, System.mapLibraryName("main")).delete();
    assertFalse(LibraryLoader.loadLibraries(context, "main"));
    assertFalse("unpacked only once", new File(libDir, System.mapLibraryName("main")).exists());

    // A later call for another library loads that one from the extracted folder.
    assertFalse(triedToLoad("gnustl_shared"));
    assertFalse(LibraryLoader.loadLibraries(context, "gnustl_shared"));
    assertTrue(triedToLoad("gnustl_shared"));
  }

  @Test
  public void missingRequiredLibraryFails() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The APK holds only gnustl_shared, yet asking for that very library still logs the extraction
    // failure.
    useApk(context, "gnustl_shared");
    assertFalse(LibraryLoader.loadLibraries(context, "gnustl_shared"));
    assertTrue(extractionFailed());
  }
}
