package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class to store and manage Google Play achievements.
 */
public class AchievementHelper
{
	/**
	 * Records a setAchievementProgress() call made before the cache was loaded. execute() replays
	 * it through the same method, so the id mapping and step interpolation are applied only once
	 * the cache exists.
	 */
	private class CachedAchievmentCall
	{
		private final String mAchievementId;
		private final int mSteps;
		private final int mTotalSteps;

		public CachedAchievmentCall(final String achievementId, final int steps, final int totalSteps)
		{
			mAchievementId = achievementId;
			mSteps = steps;
			mTotalSteps = totalSteps;
		}

		public void execute()
		{
			setAchievementProgress(mAchievementId, mSteps, mTotalSteps);
		}
	}

	private class GooglePlayAchievement extends SocialGamingAchievement
	{
		private int mAchievementType;

		public GooglePlayAchievement(final Achievement achievement, final int currentProgress, final int totalProgress)
		{
			// The Google id is turned back into the project name, so cache entries carry the same
			// ids that callers pass to setAchievementProgress().
			super(getOriginalAchievementId(achievement.getAchievementId()), currentProgress, totalProgress, achievement.getState() == Achievement.STATE_UNLOCKED);
			mAchievementType = achievement.getType();
		}

		public String getAchievementId() {
			return this.achievementIdentifier;
		}


		public int getAchievementType() {
			return this.mAchievementType;
		}
	}

	/**
	 * This boolean is set to true as soon we have successfully loaded the achievement cache.
	 */
	private boolean mAchievementCacheLoaded = false;

	/**
	 * A ArrayList with cached GooglePlayAchievements.
	 */
	private ArrayList<SocialGamingAchievement> mAchievementCache = null;

	/**
	 * An ArrayList that stores calls to this.setAchievementProgress() that are made while the achievement cache is not yet loaded.
	 */
	private ArrayList<CachedAchievmentCall> mPendingSetAchievementProgressCalls = new ArrayList<CachedAchievmentCall>();

	/**
	 * This boolean indicates that this.requestAchievements() was called while the achievement cache was not yet loaded and a call to fireOnReceivedAchievements()
	 * is still pending.
	 */
	private boolean mHasPendingRequestAchievementCall = false;

	private SocialGamingBackendGooglePlay mBackend = null;

	/**
	 * Map that stores the project specific achievement mappings.
	 */
	private HashMap<String, String> mAchievementMappings = null;


	/**
	 * For each key containing the prefix, the Google id is read from "<moduleIdentifier>." plus
	 * the key from the prefix on. With module "gp" and key "googleplay.map.achievement.WIN", the
	 * value of "gp.googleplay.map.achievement.WIN" is mapped to "WIN". Keys without such a value
	 * add no mapping.
	 */
	public AchievementHelper(final SocialGamingBackendGooglePlay backend, final HashMap<String, String> properties)
	{
		mAchievementMappings = new HashMap<String, String>();
		mBackend = backend;

		if (SocialGamingManager.enableLogs)
		{
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Achievement Mappings:");
		}

		for (final String key : properties.keySet()) {
			if (!key.contains(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_ACHIEVEMENT)) {
				continue;
			}
			// key = "googleplay.map.achievement.<ACHIVEMNTNAME>"
			final int prefixLength = SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_ACHIEVEMENT.length();
			final int keyOffset = key.indexOf(SocialGamingBackendGooglePlay.BACKEND_KEY_MAP_ACHIEVEMENT);
			final String project_key = mBackend.getModuleIdentifier()
					+ "." + key.substring(keyOffset);

			final String google_key = Utility.getStringProperty(project_key, properties, true, null);
			if (google_key != null) {
				// mapping exists
				final String hgleanName = key.substring(keyOffset + prefixLength);
				mAchievementMappings.put(hgleanName, google_key);

				if (SocialGamingManager.enableLogs) {
					Log.i("SocialGamingManager", "    " + hgleanName + " -> " + google_key);
				}
			}
		}
	}

	/**
	 * The list is created before the load starts. Because it is non-null, later calls know a load
	 * is already in flight and do not start another one. The load passes true to force a reload.
	 */
	private void generateAchievementCache()
	{
		final ArrayList<SocialGamingAchievement> cache = new ArrayList<SocialGamingAchievement>();
		mAchievementCache = cache;

		Games.Achievements.load(mBackend.getApiClient(), true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
		{
			@Override
			public void onResult(final Achievements.LoadAchievementsResult result)
			{
				if (SocialGamingManager.enableLogs)
				{
					Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onAchievementsLoaded()");
					Log.i("SocialGamingManager", "    StatusCode: " + result.getStatus().getStatusCode());
					Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				final int rc = result.getStatus().getStatusCode();
				final AchievementBuffer buf = result.getAchievements();

				// clearAchievementCache() ran while the load was in flight, and a newer load may
				// have started since. The result is dropped, but the buffer is still closed.
				if (mAchievementCache != cache)
				{
					buf.close();
					return;
				}

				// On any other status the loaded flag stays false and the cache is reset to null.
				// Queued calls then stay queued until the next call starts a new load.
				if (rc == GamesStatusCodes.STATUS_OK)
				{
					final int count = buf.getCount();

					if (SocialGamingManager.enableLogs)
					{
						Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): AchievementCount: " + count);
					}

					for (int i = 0; i < count; i++)
					{
						final Achievement achievement = buf.get(i);
						final GooglePlayAchievement playAchievement;

						if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
						{
							playAchievement = new GooglePlayAchievement(achievement, achievement.getCurrentSteps(),
									achievement.getTotalSteps());

							if (SocialGamingManager.enableLogs)
							{
								Log.i("SocialGamingManager", "    Incremental Achievement: " + achievement.getName() + " (" + achievement.getAchievementId()
										+ ") Progress: " + achievement.getCurrentSteps() + "/" + achievement.getTotalSteps() + " State: " + achievement.getState());
							}

						}
						else
						{
							// A standard achievement is modelled as 0 or 1 out of 1 step.
							playAchievement = new GooglePlayAchievement(achievement, achievement.getState() == Achievement.STATE_UNLOCKED ? 1
									: 0, 1);

							Log.i("SocialGamingManager", "    Standard Achievement: " + achievement.getName() + " (" + achievement.getAchievementId()
									+ ") State: " + achievement.getState());
						}

						playAchievement.isUnlocked = achievement.getState() == Achievement.STATE_UNLOCKED;
						mAchievementCache.add(playAchievement);
					}

					// This must be set before the replay below. Otherwise each execute() would see
					// an unloaded cache and append to the list being walked.
					mAchievementCacheLoaded = true;

					// If there are any cached setAchievementProgress() calls, do them now.
					for (int i = 0; i < mPendingSetAchievementProgressCalls.size(); i++)
					{
						final CachedAchievmentCall call = mPendingSetAchievementProgressCalls.get(i);
						call.execute();
					}

					mPendingSetAchievementProgressCalls.clear();

					// If there is still a pending requestAchievements(), do it now.
					if (mHasPendingRequestAchievementCall)
					{
						// The loaded flag is now true, so this fires the achievements directly
						// instead of queuing again.
						requestAchievements();
					}

					mHasPendingRequestAchievementCall = false;
				}
				else
				{
					mAchievementCache = null;
				}

				buf.close();
			}
		});
	}

	/**
	 * Returns the id unchanged when no mapping exists.
	 */
	private String getMappedAchievmentId(final String hgLeanId) {
		final String mappedGoogleId = mAchievementMappings.get(hgLeanId);
		if (mappedGoogleId != null) {
			return mappedGoogleId;
		} else {
			return hgLeanId;
		}
	}

	/**
	 * Reverse lookup by linear search. If several project names map to the same Google id,
	 * whichever the HashMap yields first is returned. Unmapped ids come back unchanged.
	 */
	private String getOriginalAchievementId(final String googleId)
	{
		for (final String hgleanKey : mAchievementMappings.keySet()) {
			if (mAchievementMappings.get(hgleanKey).equals(googleId)) {
				return hgleanKey;
			}
		}

		return googleId;
	}

	/** Clears the achievement cache. */
	public void clearAchievementCache()
	{
		// Must be called on the UI thread. A load still in flight will see the null cache and
		// discard its result.
		mBackend.assertUIThread();
		mAchievementCache = null;
		mAchievementCacheLoaded = false;
		mHasPendingRequestAchievementCall = false;
		mPendingSetAchievementProgressCalls.clear();
	}

	/** Requests the achievement list. It will be sent back via SocialGamingManager.fireOnReceivedAchievements(). If the achievement cache is not yet loaded and you call this method, it will be
	 *  deferred until the achievement cache is loaded. */
	public void requestAchievements()
	{
		if (!mAchievementCacheLoaded)
		{
			mHasPendingRequestAchievementCall = true;

			if (mAchievementCache == null)
				generateAchievementCache();
		}
		else
		{
			SocialGamingManager.fireOnReceivedAchievements(mBackend.getModuleIdentifier(), mAchievementCache);
		}
	}

	/** Sets the given numSteps on the achievement specified by achievementId. If the achievment was not unlocked before and numSteps equal numTotalSteps or are greater than numTotalSteps, it will be
	 *  unlocked.*/
	public void setAchievementProgress(final String achievementId, final int numSteps, final int numTotalSteps)
	{
		// Calls made before the cache loads are queued in order and replayed once the load
		// succeeds.
		if (!mAchievementCacheLoaded)
		{
			mPendingSetAchievementProgressCalls.add(new CachedAchievmentCall(achievementId, numSteps, numTotalSteps));

			if (mAchievementCache == null)
				generateAchievementCache();

			return;
		}

		final String googleId = getMappedAchievmentId(achievementId);
		final int cacheCount = mAchievementCache.size();
		for (int i = 0; i < cacheCount; i++)
		{
			GooglePlayAchievement achievement = (GooglePlayAchievement) mAchievementCache.get(i);
			int numInterpolatedSteps = numSteps;
			// Scales the caller's progress to the achievement's own step count. For example, 3 of
			// 4 against a total of 10 gives 0.75 * 10 = 7.5, which truncates to 7. A numTotalSteps
			// of 0 gives an infinite or NaN quotient, which casts to Integer.MAX_VALUE or 0.
			if (numTotalSteps != achievement.totalProgress)
				numInterpolatedSteps = (int) (((float) numSteps / (float) numTotalSteps) * achievement.totalProgress);

			// Matching uses the project id, not the mapped Google id.
			if (achievementId.equals(achievement.getAchievementId()))
			{
				// Already unlocked achievements go to the default branch. They only report a
				// submission and make no server call.
				switch (achievement.isUnlocked ? -1 : achievement.getAchievementType()) {
					case Achievement.TYPE_INCREMENTAL:
						// Check if the user has done enough steps to unlock the achievement.
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

						// Progress is only ever raised. Equal or lower values send nothing, but
						// the submission is still reported.
						if (numInterpolatedSteps > achievement.currentProgress)
						{
							if (SocialGamingManager.enableLogs)
							{
								Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.increment()");
								Log.i("SocialGamingManager", "    AchievementID: " + achievementId);
								Log.i("SocialGamingManager", "    Google AchievementID: " + googleId);
								Log.i("SocialGamingManager", "    NumSteps: " + numSteps);
								Log.i("SocialGamingManager", "    NumInterpolatedSteps: " + numInterpolatedSteps);
								Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
							}

							Games.Achievements.setSteps(mBackend.getApiClient(), googleId, numInterpolatedSteps);
							achievement.currentProgress = numInterpolatedSteps;

							// Unlocking is judged on the caller's raw numbers, not the
							// interpolated ones. Setting isUnlocked means the earned event fires
							// at most once per cache.
							if (numSteps >= numTotalSteps)
							{
								achievement.isUnlocked = true;
								SocialGamingManager.fireOnAchievementEarned(mBackend.getModuleIdentifier(), achievementId);
							}
						}
						break;

					case Achievement.TYPE_STANDARD:
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);

						if (numSteps >= numTotalSteps)
						{
							if (SocialGamingManager.enableLogs)
							{
								Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Games.Achievements.unlock()");
								Log.i("SocialGamingManager", "    AchievementID: " + achievementId);
								Log.i("SocialGamingManager", "    Google AchievementID: " + googleId);
								Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/"
										+ Thread.currentThread().getId());
							}

							achievement.isUnlocked = true;
							Games.Achievements.unlock(mBackend.getApiClient(), googleId);
							SocialGamingManager.fireOnAchievementEarned(mBackend.getModuleIdentifier(), achievementId);
						}
						break;
					default:
						SocialGamingManager.fireOnAchievementSubmitted(mBackend.getModuleIdentifier(), achievementId);
				}

				// Only the first matching entry is updated.
				break;
			}
		}
	}

	/** Shows the native achievement management UI. */
	public void showAchievements()
	{
		final Intent i = Games.Achievements.getAchievementsIntent(mBackend.getApiClient());
		// A result code not used elsewhere keeps this activity's result apart from other
		// startActivityForResult() requests.
		final int code = GooglePlayServicesWrapper.getInstance().getUnusedResultCode();
		Application.getApplicationInstance().startActivityForResult(i, code);
	}

	/** Directly unlocks the achievement specified by achievementId */
	public void unlockAchievement(final String achievementId)
	{
		// 1 of 1 satisfies numSteps >= numTotalSteps. For incremental achievements it interpolates
		// to the full total: 1 / 1 * total.
		setAchievementProgress(achievementId, 1, 1);
	}
}
