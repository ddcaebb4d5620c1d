/*
 * Declares what a social gaming backend must implement; SocialGamingManager builds a subclass by
 * reflection, so a concrete one needs a public no-argument constructor. Every method returns void,
 * so results go back by other means, such as the manager's static fireOn methods.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Base class of the backends SocialGamingManager creates by class name. The manager forwards the
 * calls native makes by identifier to these methods.
 */
public abstract class SocialGamingBackend
{
	public abstract void acceptQuest(String questId);

	public abstract void acceptRequest(String requestIdentifier);

	public abstract void claimQuest(String questId, String milestoneId);

	public abstract void dismissRequest(String requestIdentifier);

	/**
	 * The manager removes the backend from its map before calling this, so no later forwarded call
	 * reaches it.
	 */
	public abstract void dispose();

	public abstract void getQuests();

	public abstract void getRequests(boolean queryInbox);

	/**
	 * Called by SocialGamingManager.init() after the backend is registered, with the same
	 * identifier and parameter map.
	 */
	public abstract void init(String moduleIdentifier, HashMap<String, String> backendData);

	public abstract void login();

	public abstract void logout();

	public abstract void requestAchievements();

	public abstract void requestImage(String objectIdentifier, String imageUrl, int requestType);

	/**
	 * Both enums arrive already converted from the ordinals native passed; an out-of-range ordinal
	 * throws in the manager first.
	 */
	public abstract void requestScores(String leaderboardIdentifier, SocialGamingManager.LeaderboardContext leaderboardContext, SocialGamingManager.LeaderboardTimescope timescope, boolean forPlayer);

	public abstract void sendQuestEvent(String eventId, int increment);

	public abstract void sendRequest(int type, byte[] data, byte[] icon, String description);

	public abstract void sendScore(String leaderboardIdentifier, long score);

	public abstract void setAchievementProgress(String backendAchievementIdentifier, int increment, int maximum);

	public abstract void showAchievements();

	public abstract void showLeaderboard(String leaderboardIdentifier, SocialGamingManager.LeaderboardContext leaderboardContext, SocialGamingManager.LeaderboardTimescope timescope);

	public abstract void showQuest(String questIdentifier);

	public abstract void showQuests();

	public abstract void showRequests();

	public abstract void unlockAchievement(String achievementId);
}
