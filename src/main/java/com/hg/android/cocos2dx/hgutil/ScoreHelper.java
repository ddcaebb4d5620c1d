/*
 * Maps the game's own leaderboard names to Google Play leaderboard ids and uses them to submit
 * scores, open the leaderboard screens and load scores around the current player. The constructor
 * builds the name-to-id map once from the backend configuration, and every public method passes
 * its identifier through getMappedLeaderboardId before calling the Games API with the backend's
 * API client. Loaded scores arrive asynchronously in OnScoreboardLoadedListener, which reports
 * them through SocialGamingManager under the unmapped identifier the caller used.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class ScoreHelper
{
	/* PRIVATE MEMBERS */
	private SocialGamingBackendGooglePlay mBackend = null;	
	/**
	 * Game-side leaderboard name to Google Play leaderboard id, filled only in the constructor.
	 */
	private HashMap<String, String> leaderboardMappings = new HashMap<String, String>();

	/* INTERFACE */
	public ScoreHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> configuration)
	{
		mBackend = backend;
		
		if (SocialGamingManager.enableLogs)
		{
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Leaderboard Mappings:");
		}

		for (String key : configuration.keySet())
		{
			// The marker may sit anywhere in the key; for a key of the form prefix + marker +
			// "highscore" the identifier becomes "highscore", and the value is read under the
			// module identifier, a dot and the key from the marker onward.
			if (key.contains(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_LEADERBOARD))
			{
				int mapLen = SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_LEADERBOARD.length();
				int mapPos = key.indexOf(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_LEADERBOARD);
				
				String leaderboard = Utility.getStringProperty(mBackend.getModuleIdentifier() + "." + key.substring(mapPos), configuration, true, null);
				// Keys whose value can't be resolved are skipped, so that name later passes
				// through unmapped.
				if (leaderboard != null)
				{
					String identifier = key.substring(mapPos + mapLen);
				
					leaderboardMappings.put(identifier, leaderboard);
					if (SocialGamingManager.enableLogs)
					{
						Log.i("SocialGamingManager", "    " + identifier + " -> " + leaderboard);						
					}
				}
			}
		}
	}
	
	private String getMappedLeaderboardId(String leaderboardId)
	{
		String mapped = leaderboardMappings.get(leaderboardId);
		// Unmapped names are returned as given, so a caller may pass a Google Play id directly.
		return mapped != null ? mapped : leaderboardId;
	}

	public void requestScores(String leaderboardIdentifier, SocialGamingManager.LeaderboardContext context, SocialGamingManager.LeaderboardTimescope timeScope, boolean includeCurrentPlayer)
	{
		String leaderboardId = getMappedLeaderboardId(leaderboardIdentifier);

		boolean social = false;
		
		// leaderboard type: social (otherwise global)
		switch (context)
		{
			// Friends and UserOnly both load the social collection; Global and any other context
			// load the public one.
			case Leaderboard_Context_Friends:
			case Leaderboard_Context_UserOnly:
				social = true;
				break;
				
			case Leaderboard_Context_Global:
			default:
				// NOP;
		}
		
		// timescope
		int timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		switch (timeScope)
		{
			case Leaderboard_TimeScope_Day:
				timeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
				break;
				
			case Leaderboard_TimeScope_Week:
				timeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
				break;
				
			// all-time
			case Leaderboard_TimeScope_Complete:
			default:
				// NOP;
		}
		
		Player currentPlayer = Games.Players.getCurrentPlayer(mBackend.getApiClient());
		// Loads up to 25 scores centred on the player; the current player's id and name are
		// captured now so the callback can filter or append them, and the callback reports the
		// caller's unmapped identifier.
		Games.Leaderboards.loadPlayerCenteredScores(mBackend.getApiClient(), leaderboardId, timeSpan, social ? LeaderboardVariant.COLLECTION_SOCIAL : LeaderboardVariant.COLLECTION_PUBLIC, 25).setResultCallback(new OnScoreboardLoadedListener(mBackend.getModuleIdentifier(), leaderboardIdentifier, currentPlayer.getPlayerId(), currentPlayer.getDisplayName(), includeCurrentPlayer));
	}
	
	public void sendScore(String leaderboardIdentifier, long result)
	{
		String leaderboardId = getMappedLeaderboardId(leaderboardIdentifier);
		Games.Leaderboards.submitScore(mBackend.getApiClient(), leaderboardId, result);
		// Fires as soon as the submit is issued, without waiting for the server's result.
		SocialGamingManager.fireOnScoreSubmitted(mBackend.getModuleIdentifier(), leaderboardIdentifier, result);
	}
	
	public void showLeaderboard(String leaderboardIdentifier, SocialGamingManager.LeaderboardContext context, SocialGamingManager.LeaderboardTimescope timeScope)
	{
		// The request code is only handed to startActivityForResult.
		int requestCode = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
		Intent intent;
		
		// A null or empty identifier opens the list of all leaderboards instead of a single one.
		if ( (leaderboardIdentifier != null) && !"".equals(leaderboardIdentifier))
		{
		    leaderboardIdentifier = getMappedLeaderboardId(leaderboardIdentifier);
		    intent = Games.Leaderboards.getLeaderboardIntent(mBackend.getApiClient(), leaderboardIdentifier);
		}
		else
		{
		    intent = Games.Leaderboards.getAllLeaderboardsIntent(mBackend.getApiClient());
		}
		
		Application.getApplicationInstance().startActivityForResult(intent, requestCode);
	}
	
	/* INTERNAL */
	private class OnScoreboardLoadedListener implements ResultCallback<Leaderboards.LoadScoresResult>
	{
		private String moduleIdentifier;
		private String playerIdentifier;
		private String playerName;
		private String leaderboardIdentifier;
		private boolean includePlayer;
		
		public OnScoreboardLoadedListener(String module, String leaderboard, String playerId, String playerName, boolean includePlayer)
		{
			this.moduleIdentifier = module;
			this.playerIdentifier = playerId;
			this.playerName = playerName;
			this.leaderboardIdentifier = leaderboard;
			this.includePlayer = includePlayer;
		}		
		
		@Override
		public void onResult(Leaderboards.LoadScoresResult scoreResult)
		{
			if (SocialGamingManager.enableLogs)
			{
				Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onScoresLoaded()");
				Log.i("SocialGamingManager", "    StatusCode: " + scoreResult.getStatus().getStatusCode());
				Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
			}

			int statusCode = scoreResult.getStatus().getStatusCode();
			LeaderboardScoreBuffer data = scoreResult.getScores();
			if (statusCode == GamesStatusCodes.STATUS_OK)
			{
				boolean haveCurrentPlayer = false;
				
				int len = data.getCount();
				ArrayList<SocialGamingScore> scores = new ArrayList<SocialGamingScore>(len);
				for (int i = 0; i < len; i++)
				{
					// Items come from the buffer, so they are read before the buffer is closed.
					LeaderboardScore item = data.get(i);

					// current-player-filter
					boolean currentPlayer = playerIdentifier.equals(item.getScoreHolder().getPlayerId()); 
					if (!includePlayer && currentPlayer)
					{
						continue;
					}

					haveCurrentPlayer = haveCurrentPlayer || currentPlayer;
					
					Uri img = item.getScoreHolderIconImageUri(); 
					// A holder without an icon is registered with an empty image string.
					String imgUri = (img == null) ? "" : img.toString();
					// Each score holder is registered with the manager before its score is added.
					SocialGamingManager.createPlayer(moduleIdentifier, item.getScoreHolder().getPlayerId(), item.getScoreHolder().getDisplayName(), imgUri);
					scores.add(new SocialGamingScore(item.getScoreHolder().getPlayerId(), item.getScoreHolder().getDisplayName(), item.getRawScore()));
				}
				
				/* add current player for convenience at end of list, if enabled. */
				if (!haveCurrentPlayer && includePlayer)
				{
					// With includePlayer set and the player absent from the loaded page, they are
					// appended last with score 0.
					scores.add(new SocialGamingScore(playerIdentifier, playerName, 0));
				}
				
				// Closed only after every item has been copied into SocialGamingScore objects.
				data.close();
				SocialGamingManager.fireOnReceivedScores(mBackend.getModuleIdentifier(), leaderboardIdentifier, scores);
			}
			else
			{
				// the leaderboard could not be loaded...
				SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), leaderboardIdentifier);
				// On failure the buffer may be null, so it is closed only when present.
				if (data != null)
					data.close();
			}
		}
	}
}
