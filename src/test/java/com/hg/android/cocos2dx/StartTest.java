package com.hg.android.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The README's start: launching the game activity restores its data, then stops at the signature check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launchRestoresDataAndStopsAtSignatureCheck() throws Exception {
    File restored = new File("/data/data/com.hg.gunsandglory4/restore/placeholder.txt");
    restored.delete();
    ActivityController<Application> controller = Robolectric.buildActivity(Application.class);
    Throwable stop = null;
    try {
      controller.create();
    } catch (Throwable t) {
      // The package has no signing certificate with the expected hash.
      stop = t;
    }
    assertNotNull(stop);
    assertEquals("checkSignature", stop.getStackTrace()[0].getMethodName());
    assertEquals("placeholder\n", new String(Files.readAllBytes(restored.toPath()), "UTF-8"));
    assertNotSame(controller.get(), Application.getApplicationInstance());
  }
}
