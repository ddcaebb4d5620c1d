// Stand-in for the GameHelper sign-in helper that comes with Google Play Games services (cannot be
// had here): a plain sign-in. A user-initiated sign-in connects the games client with the local
// player when the games client was asked for, and fails otherwise; after one the helper signs in
// again on start until the player signs out. Requests and a quest the game was launched with (its
// intent's extras) are kept at sign-in.
package com.google.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();

        void onSignOut();

        void onClosedUI();
    }

    /** The games client in the clients flags. */
    public static final int CLIENT_GAMES = 1;

    private Activity mActivity;
    private final int mUnusedResultCode;
    private final GoogleApiClient mClient;
    private GameHelperListener mListener;
    private boolean mConnectOnStart;
    private ArrayList<GameRequest> mRequests;
    private Quest mQuest;

    public GameHelper(Activity activity, int clients, int handleErrorResultCode, int unusedResultCode) {
        mActivity = activity;
        mUnusedResultCode = unusedResultCode;
        mClient = (clients & CLIENT_GAMES) != 0 ? new GoogleApiClient() : null;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        if (mConnectOnStart && !isSignedIn()) {
            signIn();
        }
    }

    public void onStop() {
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    public boolean isSignedIn() {
        return mClient != null && mClient.isConnected();
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void beginUserInitiatedSignIn() {
        if (mClient == null) {
            mListener.onSignInFailed();
        } else {
            mConnectOnStart = true;
            signIn();
        }
    }

    private void signIn() {
        Intent launch = mActivity.getIntent();
        if (launch != null) {
            mRequests = launch.getParcelableArrayListExtra(Requests.EXTRA_REQUESTS);
            mQuest = launch.getParcelableExtra(Quest.EXTRA_QUEST);
        }
        mClient.connect(new Player("local", "Local player", null));
        mListener.onSignInSucceeded();
    }

    public void signOut() {
        mConnectOnStart = false;
        mClient.disconnect();
        mListener.onSignOut();
    }

    /** Results of the Play Games screens opened under the unused result code. */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == mUnusedResultCode) {
            checkForSignOut(responseCode);
            mListener.onClosedUI();
        }
    }

    /** A Play Games screen that returns RESULT_RECONNECT_REQUIRED was signed out in. */
    public void checkForSignOut(int resultCode) {
        if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED && isSignedIn()) {
            signOut();
        }
    }

    /** The requests the game was launched with, or null. */
    public ArrayList<GameRequest> getRequests() {
        return mRequests;
    }

    /** The quest the game was launched with, or null. */
    public Quest getQuest() {
        return mQuest;
    }

    public void clearQuest() {
        mQuest = null;
    }
}
