/*
 * Plain data holder: the constructor copies its four arguments into public fields, which stay
 * writable afterward.
 */
package com.hg.android.cocos2dx.hgutil;

/**
 * One achievement as native receives it in SocialGamingManager.fireOnReceivedAchievements().
 */
public class SocialGamingAchievement
{
	public String achievementIdentifier;
	/**
	 * Read together with totalProgress; nothing here checks that it stays within that total.
	 */
	public int currentProgress;
	public int totalProgress;
	public boolean isUnlocked;

	public SocialGamingAchievement(final String id, final int currentProgress, final int totalProgress, final boolean unlocked)
	{
		this.achievementIdentifier = id;
		this.currentProgress = currentProgress;
		this.totalProgress = totalProgress;
		this.isUnlocked = unlocked;
	}
}
