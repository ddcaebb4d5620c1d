package com.hg.android.cocos2dx.hgutil;

/**
 * One leaderboard entry as native receives it in SocialGamingManager.fireOnReceivedScores().
 */
public class SocialGamingScore
{
	public String playerIdentifier;
	public String playerName;
	public long score;

	public SocialGamingScore(final String playerId, final String playerName, final long score)
	{
		this.playerIdentifier = playerId;
		this.playerName = playerName;
		this.score = score;
	}
}
