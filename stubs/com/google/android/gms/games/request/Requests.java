// Stand-in for Google Play Games services' requests API (Google Play Games services cannot be had
// here): each player's inbox of pending requests. sendRequest stands in for the delivery the send
// screen makes once its player picked a recipient. Accepting or dismissing takes a request out of
// the inbox, and the recipient's registered listeners hear of arrivals and removals.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Requests live in memory for as long as this Requests object does and never expire here: the
 * lifetime passed to getSendIntent only goes into the intent's extras, while the library's
 * requests expire. A listener hears of a request only while its client is connected and signed in
 * as the recipient.
 */
public class Requests {
    public static final int REQUEST_DIRECTION_INBOUND = 0;
    public static final int SORT_ORDER_EXPIRING_SOON_FIRST = 0;
    /** Lets the server choose how long a request lives. */
    public static final int REQUEST_DEFAULT_LIFETIME_DAYS = -1;
    /** The requests the player picked, as a parcelable list in a screen's result or a launch intent. */
    public static final String EXTRA_REQUESTS = "com.google.android.gms.games.REQUESTS";

    public interface LoadRequestsResult extends Result {
        GameRequestBuffer getRequests(int requestType);
    }

    public interface UpdateRequestsResult extends Result {
    }

    private final LinkedHashMap<String, GameRequest> mInbox = new LinkedHashMap<String, GameRequest>();
    private final LinkedHashMap<GoogleApiClient, OnRequestReceivedListener> mListeners = new LinkedHashMap<GoogleApiClient, OnRequestReceivedListener>();
    private int mNextId = 1;

    public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
        mListeners.put(client, listener);
    }

    public void unregisterRequestListener(GoogleApiClient client) {
        mListeners.remove(client);
    }

    /** Delivers a request from the client's player to the recipient's inbox. */
    public GameRequest sendRequest(GoogleApiClient client, String recipientId, int type, byte[] data) {
        GameRequest request = new GameRequest("request-" + mNextId++, Games.Players.getCurrentPlayer(client), recipientId, type, data);
        mInbox.put(request.getRequestId(), request);
        for (OnRequestReceivedListener listener : listenersOf(recipientId)) {
            listener.onRequestReceived(request);
        }
        return request;
    }

    public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description) {
        return new Intent("com.google.android.gms.games.SEND_REQUEST").putExtra("type", type).putExtra("data", data)
                .putExtra("lifetimeDays", requestLifetimeDays).putExtra("icon", icon).putExtra("description", description);
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_REQUESTS");
    }

    public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
        return response.getParcelableArrayListExtra(EXTRA_REQUESTS);
    }

    /**
     * requestDirection and sortOrder are ignored here, so only requests sent to the client's
     * player come back, in arrival order. The library can also load outbound requests and sorts
     * them by the order asked for.
     */
    public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, int types, int sortOrder) {
        final Status status = new Status(Games.statusOf(client));
        final ArrayList<GameRequest> list = new ArrayList<GameRequest>();
        if (client.isConnected()) {
            for (GameRequest request : mInbox.values()) {
                if (request.getRecipientId().equals(client.getPlayer().getPlayerId()) && (request.getType() & types) != 0) {
                    list.add(request);
                }
            }
        }
        return new PendingResult<LoadRequestsResult>(new LoadRequestsResult() {
            public Status getStatus() {
                return status;
            }

            public GameRequestBuffer getRequests(int requestType) {
                ArrayList<GameRequest> ofType = new ArrayList<GameRequest>();
                for (GameRequest request : list) {
                    if (request.getType() == requestType) {
                        ofType.add(request);
                    }
                }
                return new GameRequestBuffer(ofType);
            }
        });
    }

    public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, String requestId) {
        return takeFromInbox(client, requestId);
    }

    public PendingResult<UpdateRequestsResult> dismissRequest(GoogleApiClient client, String requestId) {
        return takeFromInbox(client, requestId);
    }

    private PendingResult<UpdateRequestsResult> takeFromInbox(GoogleApiClient client, String requestId) {
        int code = Games.statusOf(client);
        GameRequest request = mInbox.get(requestId);
        if (code == GamesStatusCodes.STATUS_OK) {
            if (request == null || !request.getRecipientId().equals(client.getPlayer().getPlayerId())) {
                code = GamesStatusCodes.STATUS_NOT_FOUND;
            } else {
                mInbox.remove(requestId);
                for (OnRequestReceivedListener listener : listenersOf(request.getRecipientId())) {
                    listener.onRequestRemoved(requestId);
                }
            }
        }
        final Status status = new Status(code);
        return new PendingResult<UpdateRequestsResult>(new UpdateRequestsResult() {
            public Status getStatus() {
                return status;
            }
        });
    }

    private ArrayList<OnRequestReceivedListener> listenersOf(String playerId) {
        ArrayList<OnRequestReceivedListener> result = new ArrayList<OnRequestReceivedListener>();
        for (GoogleApiClient client : mListeners.keySet()) {
            if (client.isConnected() && client.getPlayer().getPlayerId().equals(playerId)) {
                result.add(mListeners.get(client));
            }
        }
        return result;
    }
}
