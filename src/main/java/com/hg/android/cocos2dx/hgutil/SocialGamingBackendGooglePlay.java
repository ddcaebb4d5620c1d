/*
 * Connects the game's social-gaming layer to Google Play Games. Each public operation is posted to
 * the UI thread, checked against the sign-in state held by a GameHelper from
 * GooglePlayServicesWrapper, and passed to one of four helper objects for achievements, scores,
 * requests or quests. Results return to the game through static SocialGamingManager fire methods,
 * and results from Play Games screens come back through onActivityResult, using request codes that
 * init registers with PluginRegistry. init must run first, because it creates the helpers and the
 * helper reference that every other call reads. Request and quest update listeners are static and
 * shared by all instances: each is registered with the Games API once and passed on to every
 * attached helper.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hears sign-in outcomes as a GameHelperListener, acts on onCreate and onStop as a lifecycle
 * listener, and receives the results of the Play Games screens it opens as an activity-result
 * listener.
 */
public class SocialGamingBackendGooglePlay extends SocialGamingBackend implements 
        GameHelper.GameHelperListener, IActivityLifecycleListener, IActivityResultListener {

    /**
     * Prefix for backend-data keys that map achievements; this class only publishes it and never
     * reads it.
     */
    public static final String BACKEND_KEY_MAP_ACHIEVEMENT       = "googleplay.map.achievement.";

    /**
     * Prefix for backend-data keys that map leaderboards; like the achievement prefix, it is
     * published here but not read in this class.
     */
    public static final String BACKEND_KEY_MAP_LEADERBOARD       = "googleplay.map.leaderboard.";

    /**
     * Popup placement keys, looked up after prefixing with the module identifier and a dot; left,
     * right, top and bottom are recognised, and any other value centres the popup on that axis.
     */
    public static final String BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL   = "googleplay.popup.gravity.horizontal";
    public static final String BACKEND_KEY_POPUP_GRAVITY_VERTICAL     = "googleplay.popup.gravity.vertical";
   
    /**
     * Sign-in helper taken from GooglePlayServicesWrapper in init and set back to null in dispose;
     * while it is null, isAuthorized is false and login fails at once.
     */
    private GameHelper helper;
    
    /**
     * Gravity flags for Play Games popups, computed once in init and applied to the API client on
     * each successful sign-in.
     */
    private int mPopupGravity;
    
    /**
     * Identifier passed to init; it prefixes the settings keys and goes with every
     * SocialGamingManager callback, so each module's events can be told apart.
     */
    private String mModuleIdentifier;

    /**
     * Per-instance helpers created in init's runnable; every delegating method assumes they exist,
     * so calls that reach them before init has run would find null.
     */
    private AchievementHelper achievementHelper;

    private ScoreHelper scoreHelper;
    
    private RequestHelper requestHelper;
    private QuestHelper questHelper;
    
    /**
     * Holds each pending avatar listener strongly, so it stays reachable until its own
     * onImageLoaded removes it.
     */
    private ArrayList<LoadAvatarListener> avatarListeners;    

    /**
     * Activity request codes from PluginRegistry, one per Play Games screen; onActivityResult
     * matches against them and dispose unregisters all four. Only the quest-detail code has no
     * getter.
     */
    private int mSendRequestRequestCode;
    private int mShowRequestInboxRequestCode;
    private int mShowQuestsRequestCode;
    private int mShowQuestRequestCode;

    /**
     * One request listener shared by every instance; sRequestListenerAttached records whether it
     * is currently registered with the Games API, so registration happens at most once however
     * many instances exist.
     */
    private static RequestReceivedListener sRequestListener;
    private static boolean sRequestListenerAttached;    
    
    /**
     * Shared quest listener; its registered state lives in the static
     * QuestHelper.UpdateListener.isAttached rather than in a field of this class.
     */
    private static QuestHelper.UpdateListener sQuestUpdateListener;     
    
    /**
     * Kills the process if the package signature does not match the expected one.
     */
    private void checkSignature() {
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, so signatures[0] is the first signing
            // certificate; its hashCode is compared with a fixed value.
            if (1961694519 != Application.getApplicationInstance().getPackageManager().getPackageInfo(Application.getApplicationInstance().getPackageName(), 64).signatures[0].hashCode()) {
                android.os.Process.killProcess(android.os.Process.myPid());
                int i = 0 / 0;
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions from the package lookup, such as
            // NameNotFoundException, leave this method without a throws clause.
            throw rethrow(thrown);
        }
    }
    
    /**
     * Reports a Play Games Player to SocialGamingManager as a player of this module. A null player
     * is ignored, and a missing icon URI becomes an empty avatar URL, the same rule
     * onSignInSucceeded uses.
     */
    public void createNativePlayer(Player player) {
        if (player != null) {
            String nativePlayerId = player.getPlayerId();
            String name = player.getDisplayName();
            String avatarUrl = "";
            Uri image = player.getIconImageUri();
            if (image != null) {
                avatarUrl = image.toString();
            }
            SocialGamingManager.createPlayer(mModuleIdentifier, nativePlayerId, name, avatarUrl);
        }
    }
    
    /**
     * Returns null before init has attached a helper and after dispose has cleared it;
     * attachGameListeners and detachGameListeners pass the result straight to the Games API, so
     * they need a connected client.
     */
    public GoogleApiClient getApiClient() {
        if (helper != null) {
            return helper.getApiClient();
        } else {
            return null;
        }
    }
    
    public String getModuleIdentifier() {
        return mModuleIdentifier;
    }
    
    /**
     * True only when a helper exists, it has an API client and it reports a signed-in user. The
     * delegating methods check this inside their UI-thread runnables, so the check and the call
     * that follows run on the same thread.
     */
    public boolean isAuthorized() {
        if (helper != null && helper.getApiClient() != null) {
            return helper.isSignedIn();
        } else {
            return false;
        }
    }
    
    /**
     * Lets the request helper start the send-request screen with a code that onActivityResult will
     * route back to it.
     */
    public int getSendRequestRequestCode() {
        return mSendRequestRequestCode;
    }
    
    /**
     * Code for the request inbox screen, whose result onActivityResult sends to
     * RequestHelper.onRequestInboxClosed.
     */
    public int getShowRequestInboxRequestCode() {
        return mShowRequestInboxRequestCode;
    }
    
    /**
     * Code for the quest list screen; onActivityResult routes its result to
     * QuestHelper.onQuestsUIClosed.
     */
    public int getShowQuestsRequestCode() {
        return mShowQuestsRequestCode;
    }
    
    /**
     * Returns whatever requests the helper currently holds, or null when there is no helper.
     */
    public ArrayList<GameRequest> getGameRequests() {
        if (helper != null) {
            return helper.getRequests();
        } else {
            return null;
        }
    }
    
    /**
     * Builds the popup gravity from the horizontal and vertical backend settings.
     */
    private int getPopupGravity(HashMap<String, String> data) {
        // Keys are built as moduleIdentifier + "." + property, so for module "gp" the key is
        // "gp.googleplay.popup.gravity.horizontal"; missing values default to "center" and "top".
        String horizontalGravity = Utility.getStringProperty(mModuleIdentifier + "." + BACKEND_KEY_POPUP_GRAVITY_HORIZONTAL, data, true, "center");
        String verticalGravity = Utility.getStringProperty(mModuleIdentifier + "." + BACKEND_KEY_POPUP_GRAVITY_VERTICAL, data, true, "top");
        // Exactly one horizontal and one vertical flag are OR-ed in. For example, horizontal
        // "left" with no vertical value gives Gravity.LEFT | Gravity.TOP, and horizontal "middle"
        // falls to the else branch and gives CENTER_HORIZONTAL.
        int popupGravity = 0;
        if ("left".equals(horizontalGravity)) {
            popupGravity |= Gravity.LEFT;
        } else if ("right".equals(horizontalGravity)) {
            popupGravity |= Gravity.RIGHT;
        } else {
            popupGravity |= Gravity.CENTER_HORIZONTAL;
        }
        if ("top".equals(verticalGravity)) {
            popupGravity |= Gravity.TOP;
        } else if ("bottom".equals(verticalGravity)) {
            popupGravity |= Gravity.BOTTOM;
        } else {
            popupGravity |= Gravity.CENTER_VERTICAL;
        }
        return popupGravity;
    }
    
    /**
     * Throws only while logging is enabled, so the thread check works as a development guard and
     * costs nothing when logs are off.
     */
    public void assertUIThread() {
        if (SocialGamingManager.enableLogs) {
            if (!Utility.isUiThread()) {
                throw new IllegalStateException("This method must be called from the main UI thread.");
            }
        }        
    }
    
    /**
     * Registers the shared request and quest listeners with the Games API, each only if it exists
     * and is not already marked as registered. The static flags stop a second instance or a
     * repeated sign-in from registering twice. Needs a connected client from getApiClient.
     */
    private void attachGameListeners() {
        
        assertUIThread();
        
        if (!sRequestListenerAttached && sRequestListener != null) {
            if (SocialGamingManager.enableLogs) {
                Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): attach Request Listener");
                Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            
            Games.Requests.registerRequestListener(getApiClient(), sRequestListener);
            // The flag is static, so it describes registration across all instances, not just this
            // one.
            sRequestListenerAttached = true;
        }
        
        if (!QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
            if (SocialGamingManager.enableLogs) {
                Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): attach Quest Listener");
                Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            
            Games.Quests.registerQuestUpdateListener(getApiClient(), sQuestUpdateListener);
            QuestHelper.UpdateListener.isAttached = true;
        }
        
    }
    
    /**
     * Reverses attachGameListeners: each shared listener marked as registered is unregistered and
     * its flag cleared, so the next attachGameListeners call, for example after a later sign-in,
     * registers it again.
     */
    private void detachGameListeners() {
        
        assertUIThread();
        
        if (sRequestListenerAttached && sRequestListener != null) {
            if (SocialGamingManager.enableLogs) {
                Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): detach Request Listener");
                Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            
            Games.Requests.unregisterRequestListener(getApiClient());
            sRequestListenerAttached = false;
        }
        
        if (QuestHelper.UpdateListener.isAttached && sQuestUpdateListener != null) {
            if (SocialGamingManager.enableLogs) {
                Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): detach Quest Listener");
                Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            
            Games.Quests.unregisterQuestUpdateListener(getApiClient());
            QuestHelper.UpdateListener.isAttached = false;
        }
        
    }
    
    @Override
    public void acceptQuest(final String questId) {
        // Posted to the UI thread like every operation here, which keeps the helpers and fields on
        // one thread. When the user is not signed in, the quest is not accepted and no failure
        // callback fires.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): acceptQuest()");
                    Log.i("SocialGamingManager", "    Quest Id: " + questId);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    questHelper.acceptQuest(questId);
                }
            } });
    }
    
    @Override
    public void acceptRequest(final String requestIdentifier) {
        // When the user is not signed in, the request identifier is dropped without notifying the
        // game.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): acceptRequest()");
                    Log.i("SocialGamingManager", "    Request Id: " + requestIdentifier);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    requestHelper.acceptRequest(requestIdentifier);
                }
            } });
    }
    
    @Override
    public void claimQuest(final String questId, final String milestoneId) {
        // Claims a quest milestone through QuestHelper; when the user is not signed in, nothing
        // happens and no callback fires.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): claimQuest()");
                    Log.i("SocialGamingManager", "    Quest Id: " + questId);
                    Log.i("SocialGamingManager", "    Milestone Id: " + milestoneId);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    questHelper.claimQuest(questId, milestoneId);
                }
            } });
    }
    
    @Override
    public void dismissRequest(final String requestIdentifier) {
        // Dismisses a game request through RequestHelper when signed in; otherwise the call does
        // nothing.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): dismissRequest()");
                    Log.i("SocialGamingManager", "    Request Id: " + requestIdentifier);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    requestHelper.dismissRequest(requestIdentifier);
                }
            } });
    }
    
    @Override
    public void dispose() {
        // Undoes init. It removes this instance's helpers from the shared listeners, unregisters
        // the Games listeners only when no RequestHelper remains, releases the four request codes
        // and the lifecycle registration, and detaches from the wrapper. Afterwards helper is
        // null, so isAuthorized returns false and login reports failure.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): dispose()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }
                sRequestListener.removeListener(requestHelper);
                sQuestUpdateListener.removeListener(questHelper);
                // The count of attached request helpers alone decides whether both shared
                // listeners, request and quest, are unregistered from the Games API.
                if (sRequestListener.getListenerCount() == 0) {
                    detachGameListeners();
                }
                PluginRegistry.unregisterActivityResultListener(mSendRequestRequestCode);
                PluginRegistry.unregisterActivityResultListener(mShowRequestInboxRequestCode);
                PluginRegistry.unregisterActivityResultListener(mShowQuestsRequestCode);
                PluginRegistry.unregisterActivityResultListener(mShowQuestRequestCode);
                PluginRegistry.unregisterActivityLifecycleListener(SocialGamingBackendGooglePlay.this);
                GooglePlayServicesWrapper.getInstance().detachClient(SocialGamingBackendGooglePlay.this);
                helper = null;
            } });
    }

    @Override
    public void getQuests() {
        // Loads quests through QuestHelper when signed in; without a sign-in the game gets no
        // callback.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): getQuests()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    questHelper.getQuests();
                }
            } });
    }
    
    @Override
    public void getRequests(final boolean queryInbox) {
        // queryInbox is passed unchanged to RequestHelper.getRequests; the call is skipped when
        // not signed in.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): getRequests()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    requestHelper.getRequests(queryInbox);
                }
            } });
    }
    
    @Override
    public void init(final String moduleIdentifier, final HashMap<String, String> backendData) {
        // All setup happens in the posted runnable, so the fields stay unset until it runs. If
        // init is called from the UI thread it runs at once; otherwise it runs in posting order,
        // ahead of operations posted later from the same thread.
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mPopupGravity = 0;
                avatarListeners = new ArrayList<LoadAvatarListener>();
                
                mModuleIdentifier = moduleIdentifier;
                
                // mModuleIdentifier must already be set here, because getPopupGravity prefixes its
                // keys with it.
                mPopupGravity = getPopupGravity(backendData);
                
                // Both the achievement and score helpers receive the full backendData, so their
                // own settings come from the same map as the popup gravity.
                achievementHelper = new AchievementHelper(SocialGamingBackendGooglePlay.this, backendData);
                scoreHelper = new ScoreHelper(SocialGamingBackendGooglePlay.this, backendData);
                requestHelper = new RequestHelper(SocialGamingBackendGooglePlay.this);
                questHelper = new QuestHelper(SocialGamingBackendGooglePlay.this);
                
                // Four registrations of the same listener give four request codes, one per screen,
                // which is how onActivityResult tells the screens apart.
                mSendRequestRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
                mShowRequestInboxRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
                mShowQuestsRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
                mShowQuestRequestCode = PluginRegistry.registerActivityResultListener(SocialGamingBackendGooglePlay.this);
                
                PluginRegistry.registerActivityLifecycleListener(SocialGamingBackendGooglePlay.this);
                
                // The helper is obtained last, after the sub-helpers exist, so any sign-in
                // callback that uses them finds them created.
                helper = GooglePlayServicesWrapper.getInstance().attachClient(SocialGamingBackendGooglePlay.this);
                
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): init()");
                    Log.i("SocialGamingManager", "    PopupGravity: "  + mPopupGravity);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }
                
                // The first instance to initialise creates the shared listeners, and later
                // instances reuse them; their registered flags are reset only when a listener is
                // created.
                if (sRequestListener == null) {
                    sRequestListener = new RequestReceivedListener();
                    sRequestListenerAttached = false;
                }
                if (sQuestUpdateListener == null) {
                    sQuestUpdateListener = new QuestHelper.UpdateListener();
                    QuestHelper.UpdateListener.isAttached = false;
                }
                
                // attachListener ignores null and duplicates, so each RequestHelper is held at
                // most once.
                sRequestListener.attachListener(requestHelper);
                sQuestUpdateListener.attachListener(questHelper);
            } });
    }
    
    @Override
    public void login() {
        Application app = Application.getApplicationInstance();
        // Starts the interactive Play Games sign-in, whose outcome arrives through
        // onSignInSucceeded or onSignInFailed. Without a helper, before init or after dispose, the
        // login fails at once through fireOnLoginFailed.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): login()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Helper: "  + helper);
                }
                if (helper != null) {
                    helper.beginUserInitiatedSignIn();
                } else {
                    SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
                }
            } });
    }
    
    @Override
    public void logout() { 
        Application app = Application.getApplicationInstance();
        // Signs out only when currently signed in; otherwise the call is a no-op.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): logout()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    helper.signOut();
                }
            } });
    }
    
    @Override
    public void requestAchievements() {
        Application app = Application.getApplicationInstance();
        // Unlike the quest and request calls, a missing sign-in here is reported to the game
        // through fireOnFailedToReceiveAchievements.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): requestAchievements()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    achievementHelper.requestAchievements();
                } else {
                    SocialGamingManager.fireOnFailedToReceiveAchievements(mModuleIdentifier);
                }
            } });
    }
    
    @Override
    public void requestImage(final String objectIdentifier, final String imageUrl, final int requestType) {
        Application app = Application.getApplicationInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): requestAvatar()");
                    Log.i("SocialGamingManager", "    PlayerIdentifier: " + objectIdentifier);
                    Log.i("SocialGamingManager", "    ImageURL: " + imageUrl);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }
                                
                LoadAvatarListener loadAvatarListener = new LoadAvatarListener(mModuleIdentifier, objectIdentifier, requestType);
                avatarListeners.add(loadAvatarListener);

                if (imageUrl.startsWith("content://")) {
                    ImageManager manager = ImageManager.create(Application.getApplicationInstance());
                    Uri uri = Uri.parse(imageUrl);
                    manager.loadImage(loadAvatarListener, uri);                    
                } else {
                    new DownloadImageTask(loadAvatarListener).execute(imageUrl);
                }
            } });
    }
    
    @Override
    public void requestScores(final String leaderboardIdentifier, final SocialGamingManager.LeaderboardContext leaderboardContext, final SocialGamingManager.LeaderboardTimescope timescope, final boolean forPlayer) {
        Application app = Application.getApplicationInstance();
        // Without a sign-in, the game is told at once through fireOnFailedToReceiveScores for this
        // leaderboard, so a score query is always answered.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): requestScores()");
                    Log.i("SocialGamingManager", "    Leaderboard: " + leaderboardIdentifier);
                    Log.i("SocialGamingManager", "    Leaderboard Context: " + leaderboardContext);
                    Log.i("SocialGamingManager", "    Leaderboard Timescope: " + timescope);
                    Log.i("SocialGamingManager", "    Include Player: " + forPlayer);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                }
                if (isAuthorized()) {
                    scoreHelper.requestScores(leaderboardIdentifier, leaderboardContext, timescope, forPlayer);
                } else {
                    SocialGamingManager.fireOnFailedToReceiveScores(mModuleIdentifier, leaderboardIdentifier);
                }
            } });
    }
    
    @Override
    public void sendQuestEvent(final String eventId, final int increment) {
        Application app = Application.getApplicationInstance();
        // Sends a quest event increment when signed in; otherwise it is dropped without any
        // callback.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): sendQuestEvent()");
                    Log.i("SocialGamingManager", "    Event Id: " + eventId);
                    Log.i("SocialGamingManager", "    Increment: " + increment);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                }
                if (isAuthorized()) {
                    questHelper.sendQuestEvent(eventId, increment);
                } 
            } });
    }
    
    @Override
    public void sendRequest(final int type, final byte[] data, final byte[] icon, final String description) {
        Application app = Application.getApplicationInstance();
        // data and icon are passed to RequestHelper as given; the call is skipped without a
        // callback when not signed in.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): sendRequest()");
                    // The log labels any type other than TYPE_GIFT as TYPE_WISH.
                    Log.i("SocialGamingManager", "    RequestType: " + ((type == GameRequest.TYPE_GIFT)?"TYPE_GIFT":"TYPE_WISH"));
                    Log.i("SocialGamingManager", "    Data Size: " + ((data != null)?data.length:0));
                    Log.i("SocialGamingManager", "    Description: " + description);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                }
                if (isAuthorized()) {
                    requestHelper.sendRequest(type, data, icon, description);
                } 
            } });
    }
    
    @Override
    public void sendScore(final String leaderboardIdentifier, final long score) {
        Application app = Application.getApplicationInstance();
        // Without a sign-in, the score is not queued for later; the game receives
        // fireOnFailedToSubmitScore with the same leaderboard and score.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): sendScore()");
                    Log.i("SocialGamingManager", "    Leaderboard: " + leaderboardIdentifier);
                    Log.i("SocialGamingManager", "    Score: " + score);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                }
                if (isAuthorized()) {
                    scoreHelper.sendScore(leaderboardIdentifier, score);
                } else {
                    SocialGamingManager.fireOnFailedToSubmitScore(mModuleIdentifier, leaderboardIdentifier, score);
                }
            } });
    }
    
    @Override
    public void setAchievementProgress(final String backendAchievementIdentifier, final int increment, final int maximum) {
        Application app = Application.getApplicationInstance();
        // increment and maximum go to AchievementHelper unchanged; without a sign-in, the
        // achievement is reported as failed to submit.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): setAchievementProgress()");
                    Log.i("SocialGamingManager", "    AchievementId: " + backendAchievementIdentifier);
                    Log.i("SocialGamingManager", "    Steps: " + increment);
                    Log.i("SocialGamingManager", "    Total Steps: " + maximum);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                }
                if (isAuthorized()) {
                    achievementHelper.setAchievementProgress(backendAchievementIdentifier, increment, maximum);
                } else {
                    SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, backendAchievementIdentifier);
                }
            } });
    }
    
    @Override
    public void showAchievements() {
        Application app = Application.getApplicationInstance();
        // Opens the achievements screen only when signed in; otherwise nothing is shown and no
        // callback fires.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showAchievements()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    achievementHelper.showAchievements();
                }
            } });
    }
     
    @Override
    public void showLeaderboard(final String leaderboardIdentifier, final SocialGamingManager.LeaderboardContext leaderboardContext, final SocialGamingManager.LeaderboardTimescope timescope) {
        Application app = Application.getApplicationInstance();
        // Opens the leaderboard screen through ScoreHelper with the given context and timescope;
        // it does nothing when signed out.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showLeaderboard()");
                    Log.i("SocialGamingManager", "    Leaderboard: " + leaderboardIdentifier);
                    Log.i("SocialGamingManager", "    Leaderboard Context: " + leaderboardContext);
                    Log.i("SocialGamingManager", "    Leaderboard Timescope: " + timescope);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    scoreHelper.showLeaderboard(leaderboardIdentifier, leaderboardContext, timescope);
                }
            } });
    }
    
    @Override
    public void showQuest(final String questIdentifier) {
        Application app = Application.getApplicationInstance();
        // Opens the screen for one quest when signed in; its result comes back under
        // mShowQuestRequestCode.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showQuest()");
                    Log.i("SocialGamingManager", "    Quest Id: " + questIdentifier);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    questHelper.showQuest(questIdentifier);
                }
            } });
    }
    
    @Override
    public void showQuests() {
        Application app = Application.getApplicationInstance();
        // Opens the quest list screen when signed in; its result comes back under
        // mShowQuestsRequestCode.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showQuests()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    questHelper.showQuests();
                }
            } });
    }
    
    @Override
    public void showRequests() {
        Application app = Application.getApplicationInstance();
        // Opens the request inbox through RequestHelper when signed in; otherwise the call is
        // ignored.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): showRequests()");
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                 }
                if (isAuthorized()) {
                    requestHelper.showRequests();
                }
            } });
    }
    
    @Override
    public void unlockAchievement(final String achievementId) {
        Application app = Application.getApplicationInstance();
        // Without a sign-in, this reports failure through the same fireOnFailedToSubmitAchievement
        // callback that setAchievementProgress uses.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): unlockAchievement()");
                    Log.i("SocialGamingManager", "    AchievementId: " + achievementId);
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    Log.i("SocialGamingManager", "    Authorized: "  + isAuthorized());
                }
                if (isAuthorized()) {
                    achievementHelper.unlockAchievement(achievementId);
                } else {
                    SocialGamingManager.fireOnFailedToSubmitAchievement(mModuleIdentifier, achievementId);
                }
            } });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Routes a finished screen to the helper that opened it by matching requestCode, and both
        // quest codes go to onQuestsUIClosed. The null checks cover results that arrive before
        // init's runnable has created the helpers.
        if (requestCode == mSendRequestRequestCode && requestHelper != null) {
            requestHelper.onSendRequestUIClosed(resultCode, data);
        } else if (requestCode == mShowRequestInboxRequestCode && requestHelper != null) {
            requestHelper.onRequestInboxClosed(resultCode, data);
        } else if (requestCode == mShowQuestsRequestCode && questHelper != null) {
            questHelper.onQuestsUIClosed(resultCode, data);
        } else if (requestCode == mShowQuestRequestCode && questHelper != null) {
            questHelper.onQuestsUIClosed(resultCode, data);
        }
        // Every result, matched or not, is then passed to the helper's checkForSignOut with its
        // resultCode.
        helper.checkForSignOut(resultCode);
    }

    @Override
    public void onCreate() {
        // Runs the signature check whenever the activity is created; on a mismatch the process is
        // killed.
        checkSignature();
    }
    

    /**
     * The remaining lifecycle hooks need no work; only onCreate and onStop act.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        
        // Unregisters the shared Games listeners when the activity stops; attachGameListeners
        // registers them again on the next onSignInSucceeded.
        detachGameListeners();
        
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onSignInFailed() {
        // GameHelper callback; passed on to the game as a login failure for this module.
        if (SocialGamingManager.enableLogs) {
            Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onSignInFailed()");
            Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        SocialGamingManager.fireOnLoginFailed(mModuleIdentifier);
    }

    @Override
    public void onSignInSucceeded() {
        
        // Steps run in this order: popup gravity, listener registration, achievement cache reset,
        // player creation, delivery of the requests the helper holds, the login event, then the
        // quest the helper holds, which is cleared afterwards. Because the player is created
        // first, it already exists when fireOnLogin reports its id.
        if (SocialGamingManager.enableLogs) {
            Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onSignInSucceeded()");
        }
        
        // Gravity has to be set on the connected client; mPopupGravity was computed from the
        // settings in init.
        Games.setGravityForPopups(helper.getApiClient(), mPopupGravity);
        
        attachGameListeners();
        
        // clear the caches!        
        achievementHelper.clearAchievementCache();
                
        // Player data is read straight from the connected client, with the same empty-string rule
        // for a missing icon as in createNativePlayer.
        String playerId = Games.Players.getCurrentPlayerId(helper.getApiClient());
        String displayName = Games.Players.getCurrentPlayer(helper.getApiClient()).getDisplayName();
        Uri avatarUri = Games.Players.getCurrentPlayer(helper.getApiClient()).getIconImageUri();
        
        String avatarUrl = "";
        if (avatarUri != null) { 
            avatarUrl = avatarUri.toString();
        }
        
        if (SocialGamingManager.enableLogs) {
            Log.i("SocialGamingManager", "    PlayerID: "  + playerId);
            Log.i("SocialGamingManager", "    PlayerName: "  + displayName);
            Log.i("SocialGamingManager", "    Avatar URL: " + avatarUri);
            Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        
        SocialGamingManager.createPlayer(mModuleIdentifier, playerId, displayName, avatarUrl);
        
        // The requests held by the helper go to RequestHelper before fireOnLogin, so they are
        // handled before the login event reaches the game.
        requestHelper.onRequestsSelected(helper.getRequests(), true);
        
        SocialGamingManager.fireOnLogin(mModuleIdentifier, playerId);
        
        questHelper.onQuestSelected(helper.getQuest());
        helper.clearQuest();
    }

    @Override
    public void onSignOut() {
        // GameHelper callback; passed on to the game as a logout for this module.
        if (SocialGamingManager.enableLogs) {
            Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onSignOut()");
            Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }        
        SocialGamingManager.fireOnLogout(mModuleIdentifier);
    }
    
    @Override
    public void onClosedUI() {
        // Tells the game that a Play Games screen has closed, so it can resume.
        if (SocialGamingManager.enableLogs) {
            Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onClosedUI()");
            Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        
        SocialGamingManager.fireOnClosedUI(mModuleIdentifier);
    }
    
    /**
     * Generic rethrow: the unchecked cast to T is erased at run time, so any Throwable, checked or
     * not, is thrown unchanged. The RuntimeException return type only lets callers write throw
     * rethrow(x); the method never actually returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    //
    // ----- BEGIN ASYNC IMAGE DOWNLOAD -----
    //
    
    private class LoadAvatarListener implements ImageManager.OnImageLoadedListener {
        
        /**
         * The request data is stored so the callback answers for the right module, object and
         * request type; this mModuleIdentifier shadows the outer field.
         */
        private String mModuleIdentifier;
        private String mObjectIdentifier;
        private int mRequestType;
        
        public LoadAvatarListener(String moduleIdentifier, String objectIdentifier, int requestType) {
            super();
            mModuleIdentifier = moduleIdentifier;
            mObjectIdentifier = objectIdentifier;
            mRequestType = requestType;
        }

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            
            // Turns the loaded drawable into PNG bytes and fires fireOnImageLoaded exactly once.
            // It passes bytes on success, and null when the drawable or its bitmap is missing or
            // compression fails.
            if (SocialGamingManager.enableLogs) {
                Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mModuleIdentifier + "): onImageLoaded()");
                Log.i("SocialGamingManager", "    URI: " + uri);
                Log.i("SocialGamingManager", "    Drawable: " + drawable);
                Log.i("SocialGamingManager", "    Is requested drawable: " + isRequestedDrawable);
                Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }
            
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The cast expects a BitmapDrawable; DownloadImageTask always supplies one.
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd != null && bd.getBitmap() != null) {
                // Quality 100 is ignored for lossless PNG, so the bytes encode the bitmap exactly.
                if (!bd.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, null);
                } else {
                    SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, stream.toByteArray());
                }
            } else {
                SocialGamingManager.fireOnImageLoaded(mModuleIdentifier, mObjectIdentifier, mRequestType, null);
            }
            
            // Removing itself drops the strong reference taken in requestImage, so each listener
            // is held only while its load is pending.
            SocialGamingBackendGooglePlay.this.avatarListeners.remove(this);
        }
        
    }
    
    /**
     * Fetches a URL off the UI thread and hands the result to its listener on the UI thread in
     * onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private LoadAvatarListener mListener;
        private Uri mImageUrl;

        private Bitmap mBitmap;
        
        public DownloadImageTask(LoadAvatarListener listener){
            this.mListener = listener;
        }

        /**
         * Only urls[0] is used. Any exception, such as a malformed URL or a network error, is
         * logged and leaves mBitmap null, which the listener then reports as a null image.
         */
        protected Bitmap doInBackground(String...urls){
            String url = urls[0];
            mImageUrl = Uri.parse(url);
            try{
                InputStream in = new URL(url).openStream();
                // decodeStream returns null when the bytes are not a decodable image, which takes
                // the same null-image path.
                mBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mBitmap;
        }

        protected void onPostExecute(Bitmap result) { 
            // Even a null bitmap is wrapped in a BitmapDrawable; onImageLoaded then sees
            // getBitmap() == null and fires null. isRequestedDrawable is always true on this path.
            Drawable d = new BitmapDrawable(Application.getContext().getResources(), mBitmap);
            mListener.onImageLoaded(mImageUrl, d, true);
        }
    }
    
    /**
     * Passes events on from one Games registration to every attached RequestHelper, so each helper
     * sees every request received or removed.
     */
    private static class RequestReceivedListener implements OnRequestReceivedListener {

        /**
         * Kept in attach order, with duplicates refused by attachListener; each helper is called
         * in that order.
         */
        private ArrayList<RequestHelper> mAttachedListeners;
        
        public RequestReceivedListener() {
            super();
            mAttachedListeners = new ArrayList<RequestHelper>();
        }

        public void attachListener(RequestHelper helper) {
            if (!mAttachedListeners.contains(helper) && helper != null) {
                mAttachedListeners.add(helper);
            }
        }

        public int getListenerCount() {
            return mAttachedListeners.size();
        }

        @Override
        public void onRequestReceived(GameRequest request) {
            // Null requests are dropped before any logging or forwarding.
            if (request != null) {
                if (SocialGamingManager.enableLogs) {
                    Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(): onRequestReceived");
                    Log.i("SocialGamingManager", "    RequestID: " + request.getRequestId());
                    Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }   
                for (RequestHelper helper : mAttachedListeners) {
                    helper.onRequestReceived(request);
                }
            }

        }

        @Override
        public void onRequestRemoved(String requestId) {
            // Unlike onRequestReceived, this has no null check; the id goes to each helper as
            // given.
            if (SocialGamingManager.enableLogs) {
                Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(): onRequestRemoved");
                Log.i("SocialGamingManager", "    RequestID: " + requestId);
                Log.i("SocialGamingManager", "    Thread: "  + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
            }   
            for (RequestHelper helper : mAttachedListeners) {
                helper.onRequestRemoved(requestId);
            }
        }

        /**
         * Removing a helper that is not in the list does nothing; dispose then uses
         * getListenerCount to decide whether to unregister from the Games API.
         */
        public void removeListener(RequestHelper helper) {
            mAttachedListeners.remove(helper);
        }

    }
}
