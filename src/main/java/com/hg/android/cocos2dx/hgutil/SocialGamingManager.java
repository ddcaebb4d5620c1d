package com.hg.android.cocos2dx.hgutil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SocialGamingManager for android. This class is used by native to create and access backends that
 * provide login, achievements, leaderboards, requests and quests.
 */
public class SocialGamingManager {
	/**Enables the backends' logs. Read from the parameters of each init(), so the last init() wins.*/
	public static boolean enableLogs = false;
	/**
	 * Backends are keyed by the identifier native passes in. Every static call below looks them up
	 * here.
	 */
	private static HashMap<String, SocialGamingBackend> sBackends = new HashMap<String, SocialGamingBackend>();

	/**Leaderboard context. Native passes the ordinal.*/
	public enum LeaderboardContext
	{
		Leaderboard_Context_Global,
		Leaderboard_Context_Friends,
		Leaderboard_Context_UserOnly,
	}

	/**Leaderboard timescope. Native passes the ordinal.*/
	public enum LeaderboardTimescope
	{
		Leaderboard_TimeScope_Day,
		Leaderboard_TimeScope_Week,
		Leaderboard_TimeScope_Complete,
	}

	/**
	 * The class needs a public no-argument constructor. Any listed failure is printed and yields
	 * null, so init() registers nothing.
	 */
	private static SocialGamingBackend createBackend(final String className)
	{
		SocialGamingBackend result = null;
		try {
			result = (SocialGamingBackend) Class.forName(className).newInstance();
		} catch (final InstantiationException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			e.printStackTrace();
		} catch (final ClassNotFoundException e) {
			e.printStackTrace();
		} catch (final ClassCastException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**Accepts a quest.*/
	public static void acceptQuest(final String identifier, final String questId)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.acceptQuest(questId);
		}
	}

	/**Accepts a received request.*/
	public static void acceptRequest(final String identifier, final String requestIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.acceptRequest(requestIdentifier);
		}
	}

	/**Claims the reward of a completed quest milestone.*/
	public static void claimQuest(final String identifier, final String questId, final String milestoneId)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.claimQuest(questId, milestoneId);
		}
	}

	/**Makes a player known to native.*/
	public static void createPlayer(final String moduleIdentifier, final String playerIdentifier, final String name, final String avatarUrl)
	{
		jniCreatePlayer(moduleIdentifier, playerIdentifier, name, avatarUrl);
	}

	/**Dismisses a received request.*/
	public static void dismissRequest(final String identifier, final String requestIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.dismissRequest(requestIdentifier);
		}
	}

	/**Removes and disposes the backend registered under the given identifier.*/
	public static void dispose(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.remove(identifier);
		if (backend != null) {
			backend.dispose();
		}
	}

	/**Called when an achievement was unlocked.*/
	public static void fireOnAchievementEarned(final String moduleIdentifier, final String achievementIdentifier)
	{
		jniFireOnAchievementEarned(moduleIdentifier, achievementIdentifier);
	}

	/**Called when achievement progress was submitted.*/
	public static void fireOnAchievementSubmitted(final String moduleIdentifier, final String achievementIdentifier)
	{
		jniFireOnAchievementSubmitted(moduleIdentifier, achievementIdentifier);
	}

	/**Called when a social gaming UI was closed.*/
	public static void fireOnClosedUI(final String moduleIdentifier)
	{
		jniFireOnClosedUI(moduleIdentifier);
	}

	/**Called when a quest could not be accepted.*/
	public static void fireOnFailedToAcceptQuest(final String moduleIdentifier, final String questId)
	{
		jniFireOnFailedToAcceptQuest(moduleIdentifier, questId);
	}

	/**Called when a request could not be accepted.*/
	public static void fireOnFailedToAcceptRequest(final String moduleIdentifier, final String requestIdentifier)
	{
		jniFireOnFailedToAcceptRequest(moduleIdentifier, requestIdentifier);
	}

	/**Called when a quest milestone could not be claimed.*/
	public static void fireOnFailedToClaimQuest(final String moduleIdentifier, final String questId, final String milestoneId)
	{
		jniFireOnFailedToClaimQuest(moduleIdentifier, questId, milestoneId);
	}

	/**Called when a request could not be dismissed.*/
	public static void fireOnFailedToDismissRequest(final String moduleIdentifier, final String requestIdentifier)
	{
		jniFireOnFailedToDismissRequest(moduleIdentifier, requestIdentifier);
	}

	/**Called when the achievements could not be requested.*/
	public static void fireOnFailedToReceiveAchievements(final String moduleIdentifier)
	{
		jniFireOnFailedToReceiveAchievements(moduleIdentifier);
	}

	/**Called when the quests could not be loaded.*/
	public static void fireOnFailedToReceiveQuests(final String moduleIdentifier)
	{
		jniFireOnFailedToReceiveQuests(moduleIdentifier);
	}

	/**Called when the requests could not be loaded.*/
	public static void fireOnFailedToReceiveRequests(final String moduleIdentifier)
	{
		jniFireOnFailedToReceiveRequests(moduleIdentifier);
	}

	/**Called when the scores of a leaderboard could not be loaded.*/
	public static void fireOnFailedToReceiveScores(final String moduleIdentifier, final String leaderboardIdentifier)
	{
		jniFireOnFailedToReceiveScores(moduleIdentifier, leaderboardIdentifier);
	}

	/**Called when the send request UI was left without sending.*/
	public static void fireOnFailedToSendRequest(final String moduleIdentifier)
	{
		jniFireOnFailedToSendRequest(moduleIdentifier);
	}

	/**Called when achievement progress could not be submitted.*/
	public static void fireOnFailedToSubmitAchievement(final String moduleIdentifier, final String achievementIdentifier)
	{
		jniFireOnFailedToSubmitAchievement(moduleIdentifier, achievementIdentifier);
	}

	/**Called when a score could not be submitted.*/
	public static void fireOnFailedToSubmitScore(final String moduleIdentifier, final String leaderboardIdentifier, final long score)
	{
		jniFireOnFailedToSubmitScore(moduleIdentifier, leaderboardIdentifier, score);
	}

	/**Called when an image was loaded, with its PNG bytes, or with null when loading failed.*/
	public static void fireOnImageLoaded(final String moduleIdentifier, final String objectIdentifier, final int requestType, final byte[] data)
	{
		jniFireOnImageLoaded(moduleIdentifier, objectIdentifier, requestType, data);
	}

	/**Called when the user logged in.*/
	public static void fireOnLogin(final String moduleIdentifier, final String playerIdentifier)
	{
		jniFireOnLogin(moduleIdentifier, playerIdentifier);
	}

	/**Called when the login failed.*/
	public static void fireOnLoginFailed(final String moduleIdentifier)
	{
		jniFireOnLoginFailed(moduleIdentifier);
	}

	/**Called when the user logged out.*/
	public static void fireOnLogout(final String moduleIdentifier)
	{
		jniFireOnLogout(moduleIdentifier);
	}

	/**Called when a quest was accepted.*/
	public static void fireOnQuestAccepted(final String moduleIdentifier, final String questId)
	{
		jniFireOnQuestAccepted(moduleIdentifier, questId);
	}

	/**Called when a quest milestone was claimed; native grants its reward.*/
	public static void fireOnQuestClaimed(final String moduleIdentifier, final String questId, final String milestoneId)
	{
		jniFireOnQuestClaimed(moduleIdentifier, questId, milestoneId);
	}

	/**Called when a quest was completed.*/
	public static void fireOnQuestCompleted(final String moduleIdentifier, final String questId, final String milestoneId)
	{
		jniFireOnQuestCompleted(moduleIdentifier, questId, milestoneId);
	}

	/**Called for each loaded or selected quest.*/
	public static void fireOnQuestReceived(final String moduleIdentifier, final String questId, final String milestoneId, final int state, final long currentProgress, final long targetProgress)
	{
		jniFireOnQuestReceived(moduleIdentifier, questId, milestoneId, state, currentProgress, targetProgress);
	}

	/**Called with the requested achievements.*/
	public static void fireOnReceivedAchievements(final String moduleIdentifier, final ArrayList<SocialGamingAchievement> achievements)
	{
		jniFireOnReceivedAchievements(moduleIdentifier, achievements.toArray(new SocialGamingAchievement[achievements.size()]));
	}

	/**Called with the requested scores of a leaderboard.*/
	public static void fireOnReceivedScores(final String moduleIdentifier, final String leaderboardIdentifier, final ArrayList<SocialGamingScore> scores)
	{
		jniFireOnReceivedScores(moduleIdentifier, leaderboardIdentifier, scores.toArray(new SocialGamingScore[scores.size()]));
	}

	/**Called when a request was accepted.*/
	public static void fireOnRequestAccepted(final String moduleIdentifier, final String requestIdentifier)
	{
		jniFireOnRequestAccepted(moduleIdentifier, requestIdentifier);
	}

	/**Called when a request was dismissed.*/
	public static void fireOnRequestDismissed(final String moduleIdentifier, final String requestIdentifier)
	{
		jniFireOnRequestDismissed(moduleIdentifier, requestIdentifier);
	}

	/**Called for each received request.*/
	public static void fireOnRequestReceived(final String moduleIdentifier, final String requestIdentifier, final String senderIdentifier, final int type, final byte[] data)
	{
		jniFireOnRequestReceived(moduleIdentifier, requestIdentifier, senderIdentifier, type, data);
	}

	/**Called when a request left the inbox.*/
	public static void fireOnRequestRemoved(final String moduleIdentifier, final String requestIdentifier)
	{
		jniFireOnRequestRemoved(moduleIdentifier, requestIdentifier);
	}

	/**Called when the user sent a request.*/
	public static void fireOnRequestSent(final String moduleIdentifier)
	{
		jniFireOnRequestSent(moduleIdentifier);
	}

	/**Called when a score was submitted.*/
	public static void fireOnScoreSubmitted(final String moduleIdentifier, final String leaderboardIdentifier, final long score)
	{
		jniFireOnScoreSubmitted(moduleIdentifier, leaderboardIdentifier, score);
	}

	/**Requests the quest list.*/
	public static void getQuests(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.getQuests();
		}
	}

	/**Requests the received requests, from the inbox or the ones the game was started with.*/
	public static void getRequests(final String identifier, final boolean queryInbox)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.getRequests(queryInbox);
		}
	}

	/**Initializes this SocialGamingManager with the specified backend. The arguments are passed to the backend's init().*/
	public static void init(final String backendClassName, final String identifier, final HashMap<String, String> params)
	{
		enableLogs = Utility.getBooleanProperty("socialgamingmanager.debug.logs", params, true, false);
		final SocialGamingBackend backend = createBackend(backendClassName);
		if (backend != null) {
			// Registered before backend.init(), so callbacks raised during init can already find it.
			sBackends.put(identifier, backend);
			backend.init(identifier, params);
		}
	}

	/**
	 * These are implemented on the native side. Renaming them or changing their signatures breaks
	 * the JNI binding.
	 */
	private static native void jniCreatePlayer(final String moduleIdentifier, final String playerIdentifier, final String name, final String avatarUrl);

	private static native void jniFireOnAchievementEarned(final String moduleIdentifier, final String achievementIdentifier);

	private static native void jniFireOnAchievementSubmitted(final String moduleIdentifier, final String achievementIdentifier);

	private static native void jniFireOnClosedUI(final String moduleIdentifier);

	private static native void jniFireOnFailedToAcceptQuest(final String moduleIdentifier, final String questId);

	private static native void jniFireOnFailedToAcceptRequest(final String moduleIdentifier, final String requestIdentifier);

	private static native void jniFireOnFailedToClaimQuest(final String moduleIdentifier, final String questId, final String milestoneId);

	private static native void jniFireOnFailedToDismissRequest(final String moduleIdentifier, final String requestIdentifier);

	private static native void jniFireOnFailedToReceiveAchievements(final String moduleIdentifier);

	private static native void jniFireOnFailedToReceiveQuests(final String moduleIdentifier);

	private static native void jniFireOnFailedToReceiveRequests(final String moduleIdentifier);

	private static native void jniFireOnFailedToReceiveScores(final String moduleIdentifier, final String leaderboardIdentifier);

	private static native void jniFireOnFailedToSendRequest(final String moduleIdentifier);

	private static native void jniFireOnFailedToSubmitAchievement(final String moduleIdentifier, final String achievementIdentifier);

	private static native void jniFireOnFailedToSubmitScore(final String moduleIdentifier, final String leaderboardIdentifier, final long score);

	private static native void jniFireOnImageLoaded(final String moduleIdentifier, final String objectIdentifier, final int requestType, final byte[] data);

	private static native void jniFireOnLogin(final String moduleIdentifier, final String playerIdentifier);

	private static native void jniFireOnLoginFailed(final String moduleIdentifier);

	private static native void jniFireOnLogout(final String moduleIdentifier);

	private static native void jniFireOnQuestAccepted(final String moduleIdentifier, final String questId);

	private static native void jniFireOnQuestClaimed(final String moduleIdentifier, final String questId, final String milestoneId);

	private static native void jniFireOnQuestCompleted(final String moduleIdentifier, final String questId, final String milestoneId);

	private static native void jniFireOnQuestReceived(final String moduleIdentifier, final String questId, final String milestoneId, final int state, final long currentProgress, final long targetProgress);

	private static native void jniFireOnReceivedAchievements(final String moduleIdentifier, final SocialGamingAchievement[] achievements);

	private static native void jniFireOnReceivedScores(final String moduleIdentifier, final String leaderboardIdentifier, final SocialGamingScore[] scores);

	private static native void jniFireOnRequestAccepted(final String moduleIdentifier, final String requestIdentifier);

	private static native void jniFireOnRequestDismissed(final String moduleIdentifier, final String requestIdentifier);

	private static native void jniFireOnRequestReceived(final String moduleIdentifier, final String requestIdentifier, final String senderIdentifier, final int type, final byte[] data);

	private static native void jniFireOnRequestRemoved(final String moduleIdentifier, final String requestIdentifier);

	private static native void jniFireOnRequestSent(final String moduleIdentifier);

	private static native void jniFireOnScoreSubmitted(final String moduleIdentifier, final String leaderboardIdentifier, final long score);

	/**Starts the login of the user.*/
	public static void login(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.login();
		}
	}

	/**Logs the user out.*/
	public static void logout(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.logout();
		}
	}

	/**Requests the achievement list.*/
	public static void requestAchievements(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestAchievements();
		}
	}

	/**Loads an image, e.g. a player's avatar.*/
	public static void requestImage(final String identifier, final String objectIdentifier, final String imageUrl, final int requestType)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestImage(objectIdentifier, imageUrl, requestType);
		}
	}

	/**Requests the scores of a leaderboard. Context and timescope are the ordinals of the enums above.*/
	public static void requestScores(final String identifier, final String leaderboardIdentifier, final int leaderboardContext, final int timescope, final boolean forPlayer)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.requestScores(leaderboardIdentifier, LeaderboardContext.values()[leaderboardContext], LeaderboardTimescope.values()[timescope], forPlayer);
		}
	}

	/**Sends a quest event.*/
	public static void sendQuestEvent(final String identifier, final String eventId, final int increment)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.sendQuestEvent(eventId, increment);
		}
	}

	/**Lets the user send a request.*/
	public static void sendRequest(final String identifier, final int type, final byte[] data, final byte[] icon, final String description)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.sendRequest(type, data, icon, description);
		}
	}

	/**Submits a score.*/
	public static void sendScore(final String identifier, final String leaderboardIdentifier, final long score)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.sendScore(leaderboardIdentifier, score);
		}
	}

	/**Sets the progress of an achievement.*/
	public static void setAchievementProgress(final String identifier, final String achievementIdentifier, final int increment, final int maximum)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.setAchievementProgress(achievementIdentifier, increment, maximum);
		}
	}

	/**Shows the achievements UI.*/
	public static void showAchievements(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.showAchievements();
		}
	}

	/**Shows one leaderboard, or all of them for an empty identifier. Context and timescope are the ordinals of the enums above.*/
	public static void showLeaderboard(final String identifier, final String leaderboardIdentifier, final int leaderboardContext, final int timescope)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.showLeaderboard(leaderboardIdentifier, LeaderboardContext.values()[leaderboardContext], LeaderboardTimescope.values()[timescope]);
		}
	}

	/**Shows one quest.*/
	public static void showQuest(final String identifier, final String questIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.showQuest(questIdentifier);
		}
	}

	/**Shows the quests UI.*/
	public static void showQuests(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.showQuests();
		}
	}

	/**Shows the request inbox.*/
	public static void showRequests(final String identifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.showRequests();
		}
	}

	/**Unlocks an achievement.*/
	public static void unlockAchievement(final String identifier, final String achievementIdentifier)
	{
		final SocialGamingBackend backend = sBackends.get(identifier);
		if (backend != null) {
			backend.unlockAchievement(achievementIdentifier);
		}
	}
}
