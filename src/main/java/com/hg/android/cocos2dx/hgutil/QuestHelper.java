package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;

/**
 * Helper class to list, accept and claim Google Play quests and to send quest events.
 */
public class QuestHelper
{
	/**
	 * Shared by every backend, so the Games API sees one quest listener. It passes each quest update
	 * on to the attached helpers in the order they were attached.
	 */
	public static class UpdateListener implements QuestUpdateListener
	{
		/** Whether the listener is registered with the Games API. The backend keeps it. */
		public static boolean isAttached = false;

		private ArrayList<QuestHelper> mAttachedListeners = new ArrayList<QuestHelper>();

		public void attachListener(final QuestHelper helper)
		{
			if (!mAttachedListeners.contains(helper) && helper != null)
			{
				mAttachedListeners.add(helper);
			}
		}

		@Override
		public void onQuestCompleted(final Quest quest)
		{
			for (final QuestHelper helper : mAttachedListeners)
			{
				helper.onQuestCompleted(quest);
			}
		}

		public void removeListener(final QuestHelper helper)
		{
			mAttachedListeners.remove(helper);
		}
	}

	private SocialGamingBackendGooglePlay mBackend = null;

	public QuestHelper(final SocialGamingBackendGooglePlay backend)
	{
		mBackend = backend;
	}

	/** Reports each quest through SocialGamingManager.fireOnQuestReceived(). */
	public void getQuests()
	{
		Games.Quests.load(mBackend.getApiClient(), Quest.SELECT_ALL_QUESTS, Quests.SORT_ORDER_ENDING_SOON_FIRST, true).setResultCallback(new ResultCallback<Quests.LoadQuestsResult>()
		{
			@Override
			public void onResult(final Quests.LoadQuestsResult result)
			{
				if (SocialGamingManager.enableLogs)
				{
					Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onQuestsLoaded()");
					Log.i("SocialGamingManager", "    StatusCode: " + result.getStatus().getStatusCode());
				}

				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					final QuestBuffer buf = result.getQuests();
					for (int i = 0; i < buf.getCount(); i++)
					{
						fireOnQuestReceived(buf.get(i));
					}
					buf.close();
				}
				else
				{
					SocialGamingManager.fireOnFailedToReceiveQuests(mBackend.getModuleIdentifier());
				}
			}
		});
	}

	public void acceptQuest(final String questId)
	{
		Games.Quests.accept(mBackend.getApiClient(), questId).setResultCallback(new ResultCallback<Quests.AcceptQuestResult>()
		{
			@Override
			public void onResult(final Quests.AcceptQuestResult result)
			{
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					SocialGamingManager.fireOnQuestAccepted(mBackend.getModuleIdentifier(), questId);
				}
				else
				{
					SocialGamingManager.fireOnFailedToAcceptQuest(mBackend.getModuleIdentifier(), questId);
				}
			}
		});
	}

	/** A successful claim tells native to grant the milestone's reward. */
	public void claimQuest(final String questId, final String milestoneId)
	{
		Games.Quests.claim(mBackend.getApiClient(), questId, milestoneId).setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>()
		{
			@Override
			public void onResult(final Quests.ClaimMilestoneResult result)
			{
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					SocialGamingManager.fireOnQuestClaimed(mBackend.getModuleIdentifier(), questId, milestoneId);
				}
				else
				{
					SocialGamingManager.fireOnFailedToClaimQuest(mBackend.getModuleIdentifier(), questId, milestoneId);
				}
			}
		});
	}

	public void sendQuestEvent(final String eventId, final int increment)
	{
		Games.Events.increment(mBackend.getApiClient(), eventId, increment);
	}

	/** Opens the quests UI. Its result comes back in onQuestsUIClosed(). */
	public void showQuests()
	{
		final Intent i = Games.Quests.getQuestsIntent(mBackend.getApiClient(), Quest.SELECT_ALL_QUESTS);
		Application.getApplicationInstance().startActivityForResult(i, mBackend.getShowQuestsRequestCode());
	}

	/** Opens the UI of one quest. Its result comes back in onQuestsUIClosed(). */
	public void showQuest(final String questId)
	{
		final Intent i = Games.Quests.getQuestIntent(mBackend.getApiClient(), questId);
		Application.getApplicationInstance().startActivityForResult(i, mBackend.getShowQuestsRequestCode());
	}

	public void onQuestsUIClosed(final int resultCode, final Intent data)
	{
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			onQuestSelected((Quest) data.getParcelableExtra(Quest.EXTRA_QUEST));
		}
		SocialGamingManager.fireOnClosedUI(mBackend.getModuleIdentifier());
	}

	/** Reports the quest the user picked and claims its milestone if that is completed. A null quest is ignored. */
	public void onQuestSelected(final Quest quest)
	{
		if (quest == null)
			return;

		fireOnQuestReceived(quest);
		final Milestone milestone = quest.getCurrentMilestone();
		if (milestone.getState() == Milestone.STATE_COMPLETED_NOT_CLAIMED)
		{
			claimQuest(quest.getQuestId(), milestone.getMilestoneId());
		}
	}

	private void onQuestCompleted(final Quest quest)
	{
		SocialGamingManager.fireOnQuestCompleted(mBackend.getModuleIdentifier(), quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId());
	}

	private void fireOnQuestReceived(final Quest quest)
	{
		final Milestone milestone = quest.getCurrentMilestone();
		SocialGamingManager.fireOnQuestReceived(mBackend.getModuleIdentifier(), quest.getQuestId(), milestone.getMilestoneId(), quest.getState(), milestone.getCurrentProgress(), milestone.getTargetProgress());
	}
}
