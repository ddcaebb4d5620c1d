/*
 * Tests MoreGames.displayMoreGames end to end. A local HTTPS server answers the catalog's MD5 and
 * zip requests, while the test watches the background cache updater, the cache folder, the
 * layout's children and the play reports counted by ShadowMoreGames. The server's replies come
 * from the static md5 and zip fields, which the test changes between displays so the hash check
 * first fails and then passes. Every display idles the main looper, and every check first joins
 * the updater thread, because fetching and unpacking run off the main thread.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;
import com.hg.android.cocos2dx.LoopbackHttps;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game opens the more-games screen; the catalog server (more.catalog.example, port 443, pointed
 * at loopback by the test hosts file) is stood in by an HttpsServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoreGamesTest.ShadowMoreGames.class)
public class MoreGamesTest {
  @Implements(MoreGames.class)
  public static class ShadowMoreGames {
    /**
     * Static and never reset; the one test here counts up from zero across its four displays.
     */
    static int plays;

    @Implementation
    protected static void jniFireOnPlayButtonClicked(String id) {
      plays++;
    }
  }

  /**
   * Synchronized because the server's handler thread appends to it while the test thread reads it.
   */
  static List<String> hits = Collections.synchronizedList(new ArrayList<String>());
  static byte[] md5;
  static byte[] zip;

  static void display() {
    MoreGames.displayMoreGames("mg");
    ShadowLooper.idleMainLooper();
  }

  static void awaitUpdater() throws InterruptedException {
    // Joins each live thread of that class for up to 20 seconds. If no updater is running, the
    // loop finds none and returns at once.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getClass().getSimpleName().equals("MoreGamesCacheUpdater")) {
        t.join(20000);
      }
    }
  }

  @Test
  public void moreGamesScreenAndCacheUpdate() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream z = new ZipOutputStream(bytes);
    // The first entry's name climbs out of the target folder. Each entry holds its own name as
    // content, so reading a file later shows which entry produced it.
    for (String name : new String[] {"../outside.html", "index.html"}) {
      z.putNextEntry(new ZipEntry(name));
      z.write(name.getBytes());
    }
    z.close();
    zip = bytes.toByteArray();
    // This text does not match the zip's digest, so the first update has to reject the download.
    md5 = "0123\n".getBytes();
    HttpsServer server = null;
    // Makes at most 102 attempts, with i from 0 to 101 and about 20 seconds of sleeps, before the
    // BindException is rethrown.
    for (int i = 0; server == null; i++) {
      try {
        server = LoopbackHttps.create("more.catalog.example");
      } catch (BindException e) {
        // another test of this machine may hold the port for a moment
        if (i > 100) throw e;
        Thread.sleep(200);
      }
    }
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.add(path);
        // Any path ending in .md5 gets the hash text; every other path gets the zip bytes.
        byte[] body = path.endsWith(".md5") ? md5 : zip;
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
      }
    });
    server.start();
    try {
      Application app = BehindSignatureCheck.launch();
      ViewGroup layout = app.getLayout();
      File cache = new File(app.getCacheDir(), "moregames");
      MoreGames.init("img", "mg", new HashMap<String, String>());

      // no cached page: play is reported at once; the update fetches both, the MD5 fails
      display();
      awaitUpdater();
      assertEquals(1, ShadowMoreGames.plays);
      assertEquals("[/android.md5, /android.zip]", hits.toString());
      assertFalse(new File(cache, "index.html").exists());

      // Formats the zip's MD5 as 32 uppercase hex digits plus a newline. %032X keeps leading zeros
      // that BigInteger would drop when the digest starts with zero bits.
      md5 = (String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip))) + "\n").getBytes();
      display();
      awaitUpdater();
      assertEquals(2, ShadowMoreGames.plays);
      // This time the hash matched. index.html is unpacked with its own name as content, and the
      // served hash text is stored in the md5 file.
      assertEquals("index.html", new String(Files.readAllBytes(new File(cache, "index.html").toPath())));
      assertEquals(new String(md5), new String(Files.readAllBytes(new File(cache, "md5").toPath())));
      // The entry named ../outside.html must not end up beside the moregames folder.
      assertFalse(new File(app.getCacheDir(), "outside.html").exists());
      // Still two children: there was no cache when display was called, so play was reported at
      // once and no screen was added.
      assertEquals(2, layout.getChildCount());

      // cached page shown; the play button closes, reports and checks the hash once
      display();
      assertEquals(3, layout.getChildCount());
      WebView web = (WebView) app.findViewById(R.id.webView);
      // The base URL is the cache folder, so relative links in the cached page resolve to the
      // unpacked files.
      assertEquals("file://" + cache + "/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
      app.findViewById(R.id.playButton).performClick();
      awaitUpdater();
      assertEquals(2, layout.getChildCount());
      assertEquals(3, ShadowMoreGames.plays);

      // the back key closes it too
      BehindSignatureCheck.controller.visible();
      display();
      app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      awaitUpdater();
      assertEquals(2, layout.getChildCount());
      assertEquals(4, ShadowMoreGames.plays);
      // The last two hits are lone .md5 requests. Once the stored hash matches the served one, no
      // zip is fetched.
      assertEquals("hash current: no zip", "[/android.md5, /android.zip, /android.md5, /android.zip, /android.md5, /android.md5]",
          hits.toString());
    } finally {
      // Stopping in finally releases the port even when an assertion fails.
      server.stop(0);
    }
  }
}
