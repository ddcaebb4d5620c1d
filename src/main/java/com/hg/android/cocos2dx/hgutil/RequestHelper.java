/*
 * Turns Google Play game requests into SocialGamingManager callbacks for the module of one
 * SocialGamingBackendGooglePlay. Requests come in from a load of the player's inbox, from the
 * requests the backend holds, or from the inbox UI; all of them pass through onRequestsSelected,
 * which reports each one via onRequestReceived and, for inbox UI picks only, also accepts it. The
 * send and inbox screens are started under request codes taken from the backend, and their results
 * must be handed back to onSendRequestUIClosed and onRequestInboxClosed. Accept and dismiss report
 * their outcome later, from their result callbacks.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;

/**
 * Helper class to send, receive, accept and dismiss Google Play game requests.
 */
public class RequestHelper
{
	/**
	 * The backend supplies the API client, module identifier, request codes and held requests;
	 * every method dereferences it, so it must not be null.
	 */
	private SocialGamingBackendGooglePlay mBackend = null;

	public RequestHelper(final SocialGamingBackendGooglePlay backend)
	{
		mBackend = backend;
	}

	/** Reports the requests in the player's inbox, or with queryInbox false the ones the game was started with. */
	public void getRequests(final boolean queryInbox)
	{
		if (!queryInbox)
		{
			// Requests the backend holds are reported but not accepted; a null list from the
			// backend is ignored by onRequestsSelected.
			onRequestsSelected(mBackend.getGameRequests(), false);
			return;
		}

		Games.Requests.loadRequests(mBackend.getApiClient(), Requests.REQUEST_DIRECTION_INBOUND, GameRequest.TYPE_ALL, Requests.SORT_ORDER_EXPIRING_SOON_FIRST).setResultCallback(new ResultCallback<Requests.LoadRequestsResult>()
		{
			@Override
			public void onResult(final Requests.LoadRequestsResult result)
			{
				if (SocialGamingManager.enableLogs)
				{
					Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsLoaded()");
					Log.i("SocialGamingManager", "    StatusCode: " + result.getStatus().getStatusCode());
				}

				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					final ArrayList<GameRequest> requests = new ArrayList<GameRequest>();
					// Although the load asks for every type, only gift and wish buffers are read,
					// so gifts are reported before wishes. Within each group the load's
					// expiring-soon-first order is kept.
					for (final int type : new int[] {GameRequest.TYPE_GIFT, GameRequest.TYPE_WISH})
					{
						final GameRequestBuffer buf = result.getRequests(type);
						for (int i = 0; i < buf.getCount(); i++)
						{
							requests.add(buf.get(i));
						}
						// Each buffer is closed once its requests have been copied into the list.
						buf.close();
					}
					// Loaded requests are reported without being accepted, since the user picked
					// none of them.
					onRequestsSelected(requests, false);
				}
				else
				{
					// A failed load reports no requests, only the failure for the module.
					SocialGamingManager.fireOnFailedToReceiveRequests(mBackend.getModuleIdentifier());
				}
			}
		});
	}

	/** Opens the send UI. Its result comes back in onSendRequestUIClosed(). */
	public void sendRequest(final int type, final byte[] data, final byte[] icon, final String description)
	{
		// A null icon gives a null bitmap. BitmapFactory also returns null for bytes it cannot
		// decode, so the send screen then gets no icon.
		final Bitmap iconBitmap = (icon != null) ? BitmapFactory.decodeByteArray(icon, 0, icon.length) : null;
		final Intent i = Games.Requests.getSendIntent(mBackend.getApiClient(), type, data, Requests.REQUEST_DEFAULT_LIFETIME_DAYS, iconBitmap, description);
		Application.getApplicationInstance().startActivityForResult(i, mBackend.getSendRequestRequestCode());
	}

	/** Opens the inbox UI. Its result comes back in onRequestInboxClosed(). */
	public void showRequests()
	{
		final Intent i = Games.Requests.getInboxIntent(mBackend.getApiClient());
		Application.getApplicationInstance().startActivityForResult(i, mBackend.getShowRequestInboxRequestCode());
	}

	public void onSendRequestUIClosed(final int resultCode, final Intent data)
	{
		// Any result other than RESULT_OK, a cancel included, is reported as a failed send.
		if (resultCode == Activity.RESULT_OK)
		{
			SocialGamingManager.fireOnRequestSent(mBackend.getModuleIdentifier());
		}
		else
		{
			SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier());
		}
	}

	/** The requests the user picked in the inbox are reported and accepted. */
	public void onRequestInboxClosed(final int resultCode, final Intent data)
	{
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			onRequestsSelected(Games.Requests.getGameRequestsFromInboxResponse(data), true);
		}
		// The closed UI is reported in every case, after any picked requests were reported and
		// their accepts were started, but before those accepts answer.
		SocialGamingManager.fireOnClosedUI(mBackend.getModuleIdentifier());
	}

	/** Reports each request. Requests the user picked (accept is true) are accepted as well. A null list is ignored. */
	public void onRequestsSelected(final ArrayList<GameRequest> requests, final boolean accept)
	{
		if (requests == null)
			return;

		for (final GameRequest request : requests)
		{
			onRequestReceived(request);
			if (accept)
			{
				// Each accept is a separate asynchronous call. For example, three picked requests
				// give three received reports now and three accept outcomes later.
				acceptRequest(request.getRequestId());
			}
		}
	}

	public void acceptRequest(final String requestId)
	{
		Games.Requests.acceptRequest(mBackend.getApiClient(), requestId).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>()
		{
			@Override
			public void onResult(final Requests.UpdateRequestsResult result)
			{
				// Only STATUS_OK counts as accepted; every other status code reports a failure for
				// this request ID.
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					SocialGamingManager.fireOnRequestAccepted(mBackend.getModuleIdentifier(), requestId);
				}
				else
				{
					SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestId);
				}
			}
		});
	}

	public void dismissRequest(final String requestId)
	{
		Games.Requests.dismissRequest(mBackend.getApiClient(), requestId).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>()
		{
			@Override
			public void onResult(final Requests.UpdateRequestsResult result)
			{
				// As with accepting, any status other than STATUS_OK is reported as a failed
				// dismiss.
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					SocialGamingManager.fireOnRequestDismissed(mBackend.getModuleIdentifier(), requestId);
				}
				else
				{
					SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestId);
				}
			}
		});
	}

	/** The sender is made known to native before the request. */
	public void onRequestReceived(final GameRequest request)
	{
		mBackend.createNativePlayer(request.getSender());
		SocialGamingManager.fireOnRequestReceived(mBackend.getModuleIdentifier(), request.getRequestId(), request.getSender().getPlayerId(), request.getType(), request.getData());
	}

	public void onRequestRemoved(final String requestId)
	{
		SocialGamingManager.fireOnRequestRemoved(mBackend.getModuleIdentifier(), requestId);
	}
}
