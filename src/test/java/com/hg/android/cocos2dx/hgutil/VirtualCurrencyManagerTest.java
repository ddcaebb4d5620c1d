/*
 * Drives VirtualCurrencyManager through its SuperSonic and Sponsorpay backends under Robolectric.
 * A shadow replaces the two native callbacks, so every report to the game lands as a string in one
 * shared list that the tests compare against. SuperSonic tests answer the backend's requests from
 * a loopback HTTPS reward server, which logs each request path and replies through a function each
 * test supplies. Time is moved on with idle() so that scheduled polls fire in step. setUp must run
 * before each test: it launches the app, empties the list, drops both singletons and makes
 * AsyncTask work run inline.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;
import com.hg.android.cocos2dx.LoopbackHttps;
import com.sponsorpay.publisher.OfferWallActivity;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.SponsorPayPublisher.UIStringIdentifier;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The native game's part: it calls VirtualCurrencyManager and hears what the shadow records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VirtualCurrencyManagerTest.ShadowVirtualCurrencyManager.class)
public class VirtualCurrencyManagerTest {
  @Implements(VirtualCurrencyManager.class)
  public static class ShadowVirtualCurrencyManager {
    /**
     * Static, so it outlives a single test; setUp clears it, and the test class's calls field
     * refers to this same list.
     */
    static List<String> calls = new ArrayList<String>();
    @Implementation protected static void jniFireOnOfferwallClosed(String id) { calls.add("closed " + id); }
    @Implementation protected static void jniFireOnCoinsEarned(String id, int coins) { calls.add("coins " + id + " " + coins); }
  }

  static final List<String> calls = ShadowVirtualCurrencyManager.calls;
  Application app;

  @Before
  public void setUp() {
    app = BehindSignatureCheck.launch();
    calls.clear();
    // Drops the singleton instances an earlier test may have left, so that test's state cannot
    // carry over into this one.
    ReflectionHelpers.setStaticField(SuperSonicManager.class, "sSharedInstance", null);
    ReflectionHelpers.setStaticField(SponsorpayCurrencyUpdate.class, "sSharedInstance", null);
    // Runs each AsyncTask's work on the calling thread, so a request to the reward server finishes
    // within the idle() call that starts it, and the assertions right after see its effect.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  /**
   * Pairs alternating arguments as key then value; a later duplicate key overwrites an earlier
   * one, and an odd count throws on the missing value.
   */
  static HashMap<String, String> params(String... kv) {
    HashMap<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
    return map;
  }

  /**
   * Moves the main looper's clock on by the given seconds and runs what falls due; idle(0) runs
   * only what is already due.
   */
  static void idle(int seconds) {
    ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
  }

  /** The reward server, stood in on loopback: it records each request and answers what answer gives. */
  static HttpsServer rewardServer(final List<String> hits, final Function<String, String> answer) throws Exception {
    HttpsServer server = LoopbackHttps.create("rewards.example");
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws java.io.IOException {
        // Path plus query, e.g. /check.php?user=DemoStudio&app=game; it is added to hits before
        // answer runs, so answer already sees the current request counted.
        String q = ex.getRequestURI().toString();
        hits.add(q);
        String body = answer.apply(q);
        ex.sendResponseHeaders(200, body.length());
        ex.getResponseBody().write(body.getBytes());
        ex.close();
      }
    });
    server.start();
    return server;
  }

  @Test
  public void superSonicWallCloseThenServerCoinsWithBackOff() throws Exception {
    final List<String> hits = new ArrayList<String>();
    HttpsServer server = rewardServer(hits, q -> {
      // Counts checks including the current one: the first check answers 5@77, the second 7@78,
      // every later one 0@79; only the claim ending =77 gets ok, so the claim for 78 is denied.
      int checks = 0;
      for (String h : hits) if (h.startsWith("/check")) checks++;
      return q.startsWith("/claim") ? (q.endsWith("=77") ? "ok" : "denied") : checks == 1 ? "5@77" : checks == 2 ? "7@78" : "0@79";
    });
    try {
      VirtualCurrencyManager.init(VirtualCurrencyBackendSuperSonic.class.getName(), "m", params(
          "m.supersonic.application.identifier", "key", "m.supersonic.application.name", "game",
          "android.m.supersonic.debug.testmode", "true"));
      VirtualCurrencyManager.requestOffers("m");
      idle(0);
      AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
      // Test mode shows the fixed DemoStudio user and the demoCampaigns parameter.
      assertEquals("app key, user DemoStudio, params {demoCampaigns=1}", shadowOf(wall).getMessage().toString());
      wall.dismiss();
      idle(0);
      assertEquals("[closed m]", calls.toString());
      // Closing the wall is reported at once, but nothing has reached the server yet.
      assertTrue(hits.isEmpty());

      // first poll after 1 s: 5 coins claimed; then 7 coins whose claim is refused; then none to claim
      idle(1);
      // Trace: the check at 1 s answers 5@77, the backend claims issued=77, the server says ok,
      // and 5 coins are reported.
      assertEquals("[closed m, coins m 5]", calls.toString());
      String check = "/check.php?user=DemoStudio&app=game";
      assertEquals(List.of(check, "/claim.php?user=DemoStudio&app=game&issued=77"), hits);
      // Gaps before each later check: 30 s after the paid claim, then 60, 120 and 300, staying at
      // 300. Hits total 2 + the 78 check and its denied claim + four empty checks = 8.
      int[] backOff = {30, 60, 120, 300, 300};
      for (int delay : backOff) {
        int before = hits.size();
        // One second short of the delay, no new request may have arrived; the next second must
        // bring exactly one check.
        idle(delay - 1);
        assertEquals("waits " + delay + " s", before, hits.size());
        idle(1);
        // When nothing arrived, the check path is compared with a message naming the delay, so a
        // failure says which wait went wrong.
        assertEquals(check, hits.size() > before ? hits.get(before) : "no poll after " + delay + " s");
      }
      assertEquals("/claim.php?user=DemoStudio&app=game&issued=78", hits.get(3));
      assertEquals(8, hits.size());
      assertEquals("refused and empty claims report nothing", 2, calls.size());

      VirtualCurrencyManager.dispose("m");
      idle(0);
      // Disposing clears the shared SuperSonicManager's agent.
      assertNull(ReflectionHelpers.getField(SuperSonicManager.sharedInstance(), "mAdAgent"));
      // 600 s is twice the longest gap seen, so a poll still scheduled would show up as a ninth
      // hit.
      idle(600);
      assertEquals("dispose stops the polls", 8, hits.size());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void superSonicPollsGoOnWhenThePolledModuleLeaves() throws Exception {
    final List<String> hits = new ArrayList<String>();
    // Only checks for game-n find coins (4 at issued 9); every other check answers 0@1, and every
    // claim is accepted.
    HttpsServer server = rewardServer(hits, q -> q.startsWith("/claim") ? "ok" : q.endsWith("app=game-n") ? "4@9" : "0@1");
    try {
      for (String m : new String[] {"m", "n"}) {
        VirtualCurrencyManager.init(VirtualCurrencyBackendSuperSonic.class.getName(), m, params(
            m + ".supersonic.application.identifier", "key", m + ".supersonic.application.name", "game-" + m,
            "android." + m + ".supersonic.debug.testmode", "true"));
      }
      // Asks only for coins and opens no wall, so no close is reported for m.
      VirtualCurrencyManager.requestCurrencyUpdate("m");
      idle(0);
      // module m leaves while its poll is due; module n is polled after the back-off
      VirtualCurrencyManager.dispose("m");
      // The poll already due still checks game-m once and finds nothing; the next poll, 30 s
      // later, goes to game-n and claims its 4 coins.
      idle(1);
      idle(30);
      assertEquals(List.of("/check.php?user=DemoStudio&app=game-m", "/check.php?user=DemoStudio&app=game-n",
          "/claim.php?user=DemoStudio&app=game-n&issued=9"), hits);
      assertEquals("[coins n 4]", calls.toString());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void superSonicMissingDataAnswersClosedAtOnce() {
    ShadowLog.clear();
    // Only the identifier is given, so the application name is missing.
    VirtualCurrencyManager.init(VirtualCurrencyBackendSuperSonic.class.getName(), "m", params("m.supersonic.application.identifier", "key"));
    VirtualCurrencyManager.requestOffers("m");
    idle(0);
    assertEquals("[closed m]", calls.toString());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    String log = ShadowLog.getLogsForTag("VirtualCurrencyBackend-Supersonic").toString();
    assertTrue(log.contains("Missing application name"));
    assertFalse(log.contains("Missing application identifier"));

    // without test mode: the device's user and no extra parameters
    VirtualCurrencyManager.init(VirtualCurrencyBackendSuperSonic.class.getName(), "n", params(
        "n.supersonic.application.identifier", "key", "n.supersonic.application.name", "game"));
    VirtualCurrencyManager.requestOffers("n");
    idle(0);
    assertEquals("app key, user " + Utility.getUuid() + ", params null",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void sponsorpayWallStringsCloseAndCoins() {
    // Kept to show that module t, which sets no translation, sees the stock text again.
    String stock = SponsorPayPublisher.getUIString(UIStringIdentifier.LOADING_OFFERWALL);
    // The loading text comes only through the android.-prefixed key and the currency name through
    // the plain one, and both take effect.
    VirtualCurrencyManager.init(VirtualCurrencyBackendSponsorpay.class.getName(), "s", params(
        "s.sponsorpay.application.identifier", "app1", "s.sponsorpay.security.token", "tok",
        "s.sponsorpay.translation.sponsorpay.currency.name", "Gold",
        "android.s.sponsorpay.translation.sponsorpay.loading.offerwall", "Lade Angebote"));
    VirtualCurrencyManager.init(VirtualCurrencyBackendSponsorpay.class.getName(), "t", params(
        "t.sponsorpay.application.identifier", "app2", "t.sponsorpay.security.token", "tok2"));
    VirtualCurrencyManager.requestOffers("s");
    idle(0);
    IntentForResult wall = shadowOf(app).getNextStartedActivityForResult();
    assertEquals("Gold", wall.intent.getStringExtra("currency.name"));
    assertEquals("Lade Angebote", SponsorPayPublisher.getUIString(UIStringIdentifier.LOADING_OFFERWALL));

    VirtualCurrencyManager.requestOffers("t");
    idle(0);
    IntentForResult other = shadowOf(app).getNextStartedActivityForResult();
    // The two walls get distinct request codes; the result handed back below with s's code reaches
    // module s.
    assertNotEquals(wall.requestCode, other.requestCode);
    // Opening t's wall restores the stock loading text, so s's translation does not carry over
    // into t.
    assertEquals(stock, SponsorPayPublisher.getUIString(UIStringIdentifier.LOADING_OFFERWALL));

    // The wall is declared and opens; its button closes it, and the result reaches the backend
    // through the activity, which asks for the coins again.
    VirtualCurrencyBackendSponsorpay backend = (VirtualCurrencyBackendSponsorpay)
        ((Map<?, ?>) ReflectionHelpers.getStaticField(VirtualCurrencyManager.class, "sBackends")).get("s");
    // Credits 1 coin to s's credentials on the connector, so the currency check after the wall
    // closes finds it.
    SPVirtualCurrencyConnector.credit(backend.getCredentials(), 1);
    // The intent resolves, so the activity is declared in the manifest.
    assertNotNull(app.getPackageManager().resolveActivity(wall.intent, 0));
    OfferWallActivity screen = Robolectric.buildActivity(OfferWallActivity.class, wall.intent).setup().get();
    ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
    assertTrue(screen.isFinishing());
    // Hands the activity's result to the app as the platform would, with s's request code.
    app.onActivityResult(wall.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    idle(0);
    // The coins are reported before the close.
    assertEquals("[coins s 1, closed s]", calls.toString());

    // Credited coins reach native rounded to whole coins; the next ask has none to report.
    SPVirtualCurrencyConnector.credit(backend.getCredentials(), 2.5);
    VirtualCurrencyManager.requestCurrencyUpdate("s");
    // Two back-to-back requests before the looper runs still give one report: 2.5 becomes 3 coins.
    VirtualCurrencyManager.requestCurrencyUpdate("s");
    idle(0);
    assertEquals("[coins s 1, closed s, coins s 3]", calls.toString());

    // 0.4 rounds to 0, so none of these deltas (a fraction, a zero and a negative) reaches the
    // game.
    for (double delta : new double[] {0.4, 0, -3}) {
      backend.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccessfulResponse(delta));
    }
    assertEquals("[coins s 1, closed s, coins s 3]", calls.toString());
  }

  @Test
  public void sponsorpayInitFailsWithoutIdentifierOrToken() {
    ShadowLog.clear();
    Exception noId = assertThrows(IllegalArgumentException.class, () -> {
      VirtualCurrencyManager.init(VirtualCurrencyBackendSponsorpay.class.getName(), "x", params("x.sponsorpay.security.token", "tok"));
      // Idles inside the lambda, so the exception is caught whether init throws it directly or
      // from work it posts to the looper.
      idle(0);
    });
    assertTrue(noId.getMessage().contains("Invalid application identifier"));
    Exception noToken = assertThrows(IllegalArgumentException.class, () -> {
      VirtualCurrencyManager.init(VirtualCurrencyBackendSponsorpay.class.getName(), "x", params("x.sponsorpay.application.identifier", "app"));
      idle(0);
    });
    assertTrue(noToken.getMessage().contains("Invalid security token"));
    // Both inits failed, so module x has no credentials: no wall starts, and the manager logs that
    // the credentials are unknown.
    VirtualCurrencyManager.requestOffers("x");
    idle(0);
    assertNull(shadowOf(app).getNextStartedActivityForResult());
    assertTrue(ShadowLog.getLogsForTag("VirtualCurrencyManager").toString().contains("Credentials unknown"));
  }
}
