/*
 * Drives SocialGamingManager with the SocialGamingBackendGooglePlay backend and checks the events
 * it reports for each module. ShadowSocialGamingManager writes every report into one shared list
 * as "module:[args]". received() idles the main looper, keeps the current module's entries without
 * their prefix, clears the list and joins the entries with spaces. Each test creates its module
 * with init and logs in before any call that needs a player; tearDown disposes the module. Screens
 * are read back through started(), and their results are fed to PluginRegistry.onActivityResult
 * with the request code it captured.
 */
package com.hg.android.cocos2dx.hgutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;
import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.BehindSignatureCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The game's social gaming calls, from login to quests, against the in-memory game service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialGamingManagerTest.ShadowSocialGamingManager.class)
public class SocialGamingManagerTest {
  /** Records what native receives, as "module: event args". */
  @Implements(SocialGamingManager.class)
  public static class ShadowSocialGamingManager {
    static List<String> calls = new ArrayList<String>();
    /**
     * Arrays.deepToString prints the event and its arguments in brackets, so a login for module m
     * becomes "m:[login, local]". received() filters on that prefix.
     */
    static void add(String m, Object... a) { calls.add(m + ":" + Arrays.deepToString(a)); }
    @Implementation protected static void jniCreatePlayer(String m, String id, String name, String url) { add(m, "player", id, name, url); }
    @Implementation protected static void jniFireOnLogin(String m, String id) { add(m, "login", id); }
    @Implementation protected static void jniFireOnLogout(String m) { add(m, "logout"); }
    @Implementation protected static void jniFireOnClosedUI(String m) { add(m, "closed"); }
    @Implementation protected static void jniFireOnFailedToReceiveAchievements(String m) { add(m, "achievements failed"); }
    @Implementation protected static void jniFireOnFailedToSubmitAchievement(String m, String id) { add(m, "achievement failed", id); }
    @Implementation protected static void jniFireOnFailedToReceiveScores(String m, String lb) { add(m, "scores failed", lb); }
    @Implementation protected static void jniFireOnFailedToSubmitScore(String m, String lb, long s) { add(m, "score failed", lb, s); }
    @Implementation protected static void jniFireOnReceivedAchievements(String m, SocialGamingAchievement[] list) {
      // Each achievement becomes a separate entry: id, progress as current/total, and whether it
      // is unlocked.
      for (SocialGamingAchievement a : list) add(m, a.achievementIdentifier, a.currentProgress + "/" + a.totalProgress, a.isUnlocked);
    }
    @Implementation protected static void jniFireOnAchievementSubmitted(String m, String id) { add(m, "submitted", id); }
    @Implementation protected static void jniFireOnAchievementEarned(String m, String id) { add(m, "earned", id); }
    @Implementation protected static void jniFireOnReceivedScores(String m, String lb, SocialGamingScore[] list) {
      for (SocialGamingScore e : list) add(m, lb, e.playerIdentifier, e.playerName, e.score);
    }
    @Implementation protected static void jniFireOnScoreSubmitted(String m, String lb, long s) { add(m, "score", lb, s); }
    @Implementation protected static void jniFireOnImageLoaded(String m, String id, int type, byte[] png) {
      // Bytes 1 to 3 of a PNG file are the letters PNG in its signature. The entry therefore shows
      // PNG for an encoded image and null when no image was made.
      add(m, "image", id, type, png == null ? null : new String(png, 1, 3));
    }
    /**
     * The request payload bytes are shown as text, so the gifts read as fuel, gold or ammo.
     */
    @Implementation protected static void jniFireOnRequestReceived(String m, String id, String from, int type, byte[] data) { add(m, "request", id, from, type, new String(data)); }
    @Implementation protected static void jniFireOnRequestRemoved(String m, String id) { add(m, "removed", id); }
    @Implementation protected static void jniFireOnRequestSent(String m) { add(m, "sent"); }
    @Implementation protected static void jniFireOnFailedToSendRequest(String m) { add(m, "send failed"); }
    @Implementation protected static void jniFireOnRequestAccepted(String m, String id) { add(m, "accepted", id); }
    @Implementation protected static void jniFireOnFailedToAcceptRequest(String m, String id) { add(m, "accept failed", id); }
    @Implementation protected static void jniFireOnRequestDismissed(String m, String id) { add(m, "dismissed", id); }
    @Implementation protected static void jniFireOnQuestReceived(String m, String id, String ms, int state, long at, long of) { add(m, "quest", id, ms, state, at + "/" + of); }
    @Implementation protected static void jniFireOnQuestAccepted(String m, String id) { add(m, "accepted", id); }
    @Implementation protected static void jniFireOnFailedToAcceptQuest(String m, String id) { add(m, "accept failed", id); }
    @Implementation protected static void jniFireOnQuestCompleted(String m, String id, String ms) { add(m, "completed", id, ms); }
    @Implementation protected static void jniFireOnQuestClaimed(String m, String id, String ms) { add(m, "claimed", id, ms); }
    @Implementation protected static void jniFireOnFailedToClaimQuest(String m, String id, String ms) { add(m, "claim failed", id, ms); }
  }

  static final String BACKEND = "com.hg.android.cocos2dx.hgutil.SocialGamingBackendGooglePlay";
  Application app;
  String module;

  @Before
  public void setUp() {
    app = BehindSignatureCheck.launch();
  }

  @After
  public void tearDown() {
    SocialGamingManager.dispose(module);
  }

  /**
   * Argument pairs become params prefixed with the module name; an odd count throws when the last
   * key has no value. The list is cleared after init, so reports made during setup are not
   * counted.
   */
  void init(String module, String... keyValues) {
    this.module = module;
    HashMap<String, String> params = new HashMap<String, String>();
    for (int i = 0; i < keyValues.length; i += 2) {
      params.put(module + "." + keyValues[i], keyValues[i + 1]);
    }
    SocialGamingManager.init(BACKEND, module, params);
    ShadowSocialGamingManager.calls.clear();
  }

  /** What native received for this test's module since the last call. */
  String received() {
    // Idling first delivers anything posted to the main thread. Entries of other modules are
    // dropped along with the rest when the list is cleared.
    ShadowLooper.idleMainLooper();
    List<String> mine = new ArrayList<String>();
    for (String call : ShadowSocialGamingManager.calls) {
      if (call.startsWith(module + ":")) {
        mine.add(call.substring(module.length() + 1));
      }
    }
    ShadowSocialGamingManager.calls.clear();
    // Returns an empty string when nothing was reported for this module.
    return String.join(" ", mine);
  }

  GoogleApiClient client() {
    // Reads the manager's private sBackends map by reflection, so these tests depend on that
    // field's name and type.
    HashMap<String, SocialGamingBackend> backends = ReflectionHelpers.getStaticField(SocialGamingManager.class, "sBackends");
    return ((SocialGamingBackendGooglePlay) backends.get(module)).getApiClient();
  }

  @Test
  public void signInCreatesThePlayerAndSignedOutCallsFail() {
    init("signin", "googleplay.popup.gravity.horizontal", "left", "googleplay.popup.gravity.vertical", "middle");
    SocialGamingManager.login(module);
    // Login reports the player first (id local, its name, an empty image URL) and then the login
    // itself.
    assertEquals("[player, local, Local player, ] [login, local]", received());
    // The left and middle settings combine into Gravity.LEFT | Gravity.CENTER_VERTICAL.
    assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, client().getGravityForPopups());

    SocialGamingManager.logout(module);
    assertEquals("[logout]", received());
    SocialGamingManager.requestAchievements(module);
    SocialGamingManager.setAchievementProgress(module, "WIN", 1, 2);
    SocialGamingManager.unlockAchievement(module, "WIN");
    SocialGamingManager.sendScore(module, "HIGH", 42);
    SocialGamingManager.requestScores(module, "HIGH", 0, 2, true);
    SocialGamingManager.showAchievements(module);
    SocialGamingManager.logout(module);
    // While signed out, each data call reports a failure; progress and unlock both report
    // achievement failed for WIN. showAchievements starts nothing, and the second logout reports
    // nothing.
    assertEquals("[achievements failed] [achievement failed, WIN] [achievement failed, WIN] [score failed, HIGH, 42] [scores failed, HIGH]", received());
    assertEquals(null, shadowOf(app).getNextStartedActivityForResult());
  }

  /** The screen that was started, and the result code it was started under. */
  Intent started(int[] code) {
    // Takes the next screen started for a result and returns its request code through code[0].
    // Throws NullPointerException if no screen was started.
    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    code[0] = started.requestCode;
    return started.intent;
  }

  static GoogleApiClient rival() {
    // A second connected client, so that scores and requests can come from another player.
    GoogleApiClient rival = new GoogleApiClient();
    rival.connect(new Player("rival", "Rival", Uri.parse("http://img.example/rival.png")));
    return rival;
  }

  @Test
  public void achievementsWaitForTheCacheInterpolateAndAreEarnedOnce() {
    Games.Achievements.define("g_win", "Win", Achievement.TYPE_STANDARD, 1);
    Games.Achievements.define("g_kills", "Kills", Achievement.TYPE_INCREMENTAL, 10);
    init("ach", "googleplay.map.achievement.WIN", "g_win", "googleplay.map.achievement.KILLS", "g_kills");
    SocialGamingManager.login(module);
    received();
    SocialGamingManager.setAchievementProgress(module, "KILLS", 3, 4);
    SocialGamingManager.requestAchievements(module);
    // 3 of 4 steps on a 10-step achievement gives 7, which is 7.5 rounded down. The submit is
    // reported before the achievement list.
    assertEquals("[submitted, KILLS] [WIN, 0/1, false] [KILLS, 7/10, false]", received());

    // 1 of 2 becomes 5/10 and is only submitted. 4 of 4 reaches 10/10 and is earned once; the
    // repeat is only submitted. WIN behaves the same way, and UNKNOWN has no mapping, so it
    // reports nothing.
    SocialGamingManager.setAchievementProgress(module, "KILLS", 1, 2);
    SocialGamingManager.setAchievementProgress(module, "KILLS", 4, 4);
    SocialGamingManager.setAchievementProgress(module, "KILLS", 4, 4);
    SocialGamingManager.unlockAchievement(module, "WIN");
    SocialGamingManager.unlockAchievement(module, "WIN");
    SocialGamingManager.unlockAchievement(module, "UNKNOWN");
    assertEquals("[submitted, KILLS] [submitted, KILLS] [earned, KILLS] [submitted, KILLS] [submitted, WIN] [earned, WIN] [submitted, WIN]", received());

    SocialGamingManager.showAchievements(module);
    int[] code = new int[1];
    assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started(code).getAction());
    // A reconnect-required result signs the player out and then reports the screen closed.
    PluginRegistry.onActivityResult(code[0], GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
    assertEquals("[logout] [closed]", received());

    SocialGamingManager.login(module);
    SocialGamingManager.requestAchievements(module);
    // The progress survived the logout: both achievements come back complete after signing in
    // again.
    assertEquals("[player, local, Local player, ] [login, local] [WIN, 1/1, true] [KILLS, 10/10, true]", received());
  }

  @Test
  public void aFailedAchievementLoadIsMadeAgainByTheNextCall() {
    Games.Achievements.define("g_win", "Win", Achievement.TYPE_STANDARD, 1);
    init("retry", "googleplay.map.achievement.WIN", "g_win");
    SocialGamingManager.login(module);
    received();
    // the first load comes back failed, as the connection dropped; the progress waits
    HashMap<String, SocialGamingBackend> backends = ReflectionHelpers.getStaticField(SocialGamingManager.class, "sBackends");
    // The backend's private achievementHelper is called directly, bypassing the manager, while the
    // client is disconnected.
    AchievementHelper helper = ReflectionHelpers.getField(backends.get(module), "achievementHelper");
    client().disconnect();
    helper.setAchievementProgress("WIN", 1, 1);
    assertEquals("", received());

    // After reconnecting, the next achievement call retries the failed load. The waiting unlock is
    // submitted and earned before the list, and the rest of the list is not fixed here.
    client().connect(new Player("retry", "Retry", null));
    SocialGamingManager.requestAchievements(module);
    String got = received();
    assertTrue(got, got.startsWith("[submitted, WIN] [earned, WIN] [WIN, "));
  }

  @Test
  public void scoresAreKeptRankedFilteredAndShown() {
    // The rival's scores exist before the module starts, so each listing mixes two players.
    Games.Leaderboards.submitScore(rival(), "g_high", 900);
    Games.Leaderboards.submitScore(rival(), "g_other", 700);
    init("lb", "googleplay.map.leaderboard.HIGH", "g_high");
    SocialGamingManager.login(module);
    received();
    SocialGamingManager.sendScore(module, "HIGH", 500);
    SocialGamingManager.sendScore(module, "HIGH", 300);
    // Both sends are reported, yet the listing below shows 500 for the local player, the higher of
    // the two.
    assertEquals("[score, HIGH, 500] [score, HIGH, 300]", received());

    SocialGamingManager.requestScores(module, "HIGH", 0, 0, true);
    // Player records for everyone listed come first, then the scores from highest to lowest.
    assertEquals("[player, rival, Rival, http://img.example/rival.png] [player, local, Local player, ]"
        + " [HIGH, rival, Rival, 900] [HIGH, local, Local player, 500]", received());
    // Each of these two calls yields one entry: the rival at the top first, then the local player
    // second, each preceded by its player record.
    SocialGamingManager.requestScores(module, "HIGH", 0, 2, false);
    SocialGamingManager.requestScores(module, "HIGH", 1, 1, true);
    assertEquals("[player, rival, Rival, http://img.example/rival.png] [HIGH, rival, Rival, 900]"
        + " [player, local, Local player, ] [HIGH, local, Local player, 500]", received());
    // A name with no mapping is used as the service id. g_other lists the rival's 700 and the
    // local player at 0, while NONE matches nothing and fails.
    SocialGamingManager.requestScores(module, "g_other", 0, 2, true);
    SocialGamingManager.requestScores(module, "NONE", 0, 2, true);
    assertEquals("[player, rival, Rival, http://img.example/rival.png] [g_other, rival, Rival, 700]"
        + " [g_other, local, Local player, 0] [scores failed, NONE]", received());

    int[] code = new int[1];
    SocialGamingManager.showLeaderboard(module, "HIGH", 0, 2);
    assertEquals("g_high", started(code).getStringExtra("leaderboardId"));
    // An empty name opens the list of all leaderboards instead of a single one.
    SocialGamingManager.showLeaderboard(module, "", 0, 2);
    assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", started(code).getAction());
    // A cancelled screen still reports closed.
    PluginRegistry.onActivityResult(code[0], Activity.RESULT_CANCELED, null);
    assertEquals("[closed]", received());
  }

  @Test
  public void requestsAreSentReceivedAcceptedDismissedAndRemoved() {
    // A request that arrives in the launch intent is handled at login. It is received and removed
    // before the login is reported, and accepted after it.
    GameRequest launch = Games.Requests.sendRequest(rival(), "local", GameRequest.TYPE_GIFT, "fuel".getBytes());
    app.setIntent(new Intent().putParcelableArrayListExtra(Requests.EXTRA_REQUESTS, new ArrayList<GameRequest>(Arrays.asList(launch))));
    init("req");
    SocialGamingManager.login(module);
    String id = launch.getRequestId();
    assertEquals("[player, local, Local player, ] [player, rival, Rival, http://img.example/rival.png] [request, " + id
        + ", rival, 1, fuel] [removed, " + id + "] [login, local] [accepted, " + id + "]", received());
    GameRequest gift = Games.Requests.sendRequest(rival(), "local", GameRequest.TYPE_GIFT, "gold".getBytes());
    GameRequest wish = Games.Requests.sendRequest(rival(), "local", GameRequest.TYPE_WISH, "ammo".getBytes());
    String rival = "[player, rival, Rival, http://img.example/rival.png] ";
    String giftIn = rival + "[request, " + gift.getRequestId() + ", rival, 1, gold]";
    String wishIn = rival + "[request, " + wish.getRequestId() + ", rival, 2, ammo]";
    // Requests sent while the player is signed in reach the module with no call from the game.
    // getRequests then reports the same two again.
    assertEquals(giftIn + " " + wishIn, received());
    SocialGamingManager.getRequests(module, true);
    assertEquals(giftIn + " " + wishIn, received());

    int[] code = new int[1];
    SocialGamingManager.sendRequest(module, GameRequest.TYPE_WISH, "help".getBytes(), null, "Send ammo");
    assertEquals("Send ammo", started(code).getStringExtra("description"));
    // The same request code gets two results: RESULT_OK reports sent, and RESULT_CANCELED reports
    // send failed.
    PluginRegistry.onActivityResult(code[0], Activity.RESULT_OK, null);
    PluginRegistry.onActivityResult(code[0], Activity.RESULT_CANCELED, null);
    assertEquals("[sent] [send failed]", received());

    SocialGamingManager.showRequests(module);
    started(code);
    ArrayList<GameRequest> picked = new ArrayList<GameRequest>(Arrays.asList(gift));
    // Picking the gift on the requests screen reports it, removes it, closes the screen and then
    // accepts it.
    PluginRegistry.onActivityResult(code[0], Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Requests.EXTRA_REQUESTS, picked));
    assertEquals(giftIn + " [removed, " + gift.getRequestId() + "] [closed] [accepted, " + gift.getRequestId() + "]", received());

    SocialGamingManager.dismissRequest(module, wish.getRequestId());
    SocialGamingManager.acceptRequest(module, wish.getRequestId());
    // A dismissed request is removed, so accepting it afterwards fails and getRequests finds
    // nothing left.
    assertEquals("[removed, " + wish.getRequestId() + "] [dismissed, " + wish.getRequestId() + "] [accept failed, " + wish.getRequestId() + "]", received());
    SocialGamingManager.getRequests(module, true);
    assertEquals("", received());
  }

  @Test
  public void questsAreAcceptedCompletedByEventsClaimedAndShown() {
    Games.Quests.define("q1", "ev_kill", "m1", 3);
    Games.Quests.define("q2", "ev_coin", "m2", 1);
    // The gone module is created and disposed at once. The check below proves it hears none of the
    // later quest completions.
    init("gone");
    SocialGamingManager.dispose(module);
    init("quest");
    SocialGamingManager.login(module);
    received();
    SocialGamingManager.getQuests(module);
    // Both quests start with no progress: 0 of 3 and 0 of 1 steps.
    assertEquals("[quest, q1, m1, 1, 0/3] [quest, q2, m2, 1, 0/1]", received());

    SocialGamingManager.acceptQuest(module, "q1");
    SocialGamingManager.acceptQuest(module, "q1");
    SocialGamingManager.acceptQuest(module, "q2");
    SocialGamingManager.sendQuestEvent(module, "ev_kill", 2);
    SocialGamingManager.claimQuest(module, "q1", "m1");
    // A second accept of the same quest fails, and claiming q1 after only 2 of 3 kill events
    // fails.
    assertEquals("[accepted, q1] [accept failed, q1] [accepted, q2] [claim failed, q1, m1]", received());
    // The third kill event completes q1 and one coin event completes q2, after which claiming q2
    // succeeds.
    SocialGamingManager.sendQuestEvent(module, "ev_kill", 1);
    SocialGamingManager.sendQuestEvent(module, "ev_coin", 1);
    SocialGamingManager.claimQuest(module, "q2", "m2");
    ShadowLooper.idleMainLooper();
    // This must run before received(), which clears the list.
    assertFalse("a disposed module hears no completion", ShadowSocialGamingManager.calls.toString().contains("gone:"));
    assertEquals("[completed, q1, m1] [completed, q2, m2] [claimed, q2, m2]", received());

    final Quest[] q1 = new Quest[1];
    // Fetches the completed q1 from the service directly, so it can be passed back as the quest
    // screen's result.
    Games.Quests.load(client(), new int[] {Quest.STATE_COMPLETED}, 0, true).setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
      public void onResult(Quests.LoadQuestsResult result) { q1[0] = result.getQuests().get(0); }
    });
    int[] code = new int[1];
    SocialGamingManager.showQuests(module);
    started(code);
    SocialGamingManager.showQuest(module, "q1");
    assertEquals("q1", started(code).getStringExtra("questId"));
    received();
    // Returning a quest from the screen reports it (state 3, 3 of 3), closes the screen and claims
    // its milestone m1.
    PluginRegistry.onActivityResult(code[0], Activity.RESULT_OK, new Intent().putExtra(Quest.EXTRA_QUEST, q1[0]));
    assertEquals("[quest, q1, m1, 3, 3/3] [closed] [claimed, q1, m1]", received());
  }

  @Test
  public void avatarsArePngEncodedOrReportedNull() throws Exception {
    File png = File.createTempFile("avatar", ".png");
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    init("img");
    SocialGamingManager.requestImage(module, "p1", png.toURI().toString(), 2);
    // The second URI names no file, so its load must report null.
    SocialGamingManager.requestImage(module, "p2", png.toURI() + ".missing", 2);
    String got = "";
    // Images arrive asynchronously, so received() is polled every 10 ms, at most 500 times (about
    // 5 seconds), until p2 appears. The entries from each poll are joined in order.
    for (int i = 0; i < 500 && !got.contains("p2"); i++) {
      Thread.sleep(10);
      got = (got + " " + received()).trim();
    }
    assertEquals("[image, p1, 2, PNG] [image, p2, 2, null]", got);
    png.delete();
  }

  @Test
  public void theSignatureCheckStaysInForce() {
    init("sig");
    try {
      // onCreate must throw from checkSignature itself, the top stack frame, which shows the check
      // still runs on this path.
      PluginRegistry.onCreate();
      fail("signature accepted");
    } catch (RuntimeException expected) {
      assertEquals("checkSignature", expected.getStackTrace()[0].getMethodName());
    }
  }
}
