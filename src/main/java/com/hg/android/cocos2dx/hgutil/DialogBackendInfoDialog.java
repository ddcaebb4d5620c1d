/*
 * Shows an informational AlertDialog whose title, message, button labels, web-view flag and policy
 * URL are read once in init from the module's backend data. init must therefore run before
 * requestDialog. requestDialog builds and shows the dialog on the UI thread. Each button, and
 * cancelling the dialog, reports a button index to DialogManager. The policy button also opens the
 * policy URL, either in a web view or through Utility.openURL.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DialogBackendInfoDialog extends DialogBackend
{
	/**
	 * Each key is read with the module identifier and a dot in front, as in init.
	 */
	private static final String BACKEND_KEY_TITLE = "info.title";
	
	private static final String BACKEND_KEY_MESSAGE = "info.message";
	
	private static final String BACKEND_KEY_BACK_BUTTON = "info.back.button";
	
	private static final String BACKEND_KEY_POLICY_BUTTON = "info.policy.button";
	
	private static final String BACKEND_KEY_USE_WEBVIEW = "info.use.webview";
	
	private static final String BACKEND_KEY_POLICY_URL = "info.policy.url";
	
	private String dialogTitle;
	
	private String dialogMessage;
	
	private String dialogBackButton;
	
	private String dialogPolicyButton;
	
	private boolean dialogUseWebView;
	
	private Uri policyURL;
	
	public void init(String moduleIdentifier, HashMap<String, String> backendData)
	{
		super.init(moduleIdentifier, backendData);
		
		dialogTitle = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_TITLE, backendData, true, "");
		dialogMessage = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_MESSAGE, backendData, true, "");
		dialogBackButton = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_BACK_BUTTON, backendData, true, "");
		dialogPolicyButton = Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_POLICY_BUTTON, backendData, true, "");
		dialogUseWebView = Utility.getBooleanProperty(moduleIdentifier + "." + BACKEND_KEY_USE_WEBVIEW, backendData, true, false);
		policyURL = Uri.parse(Utility.getStringProperty(moduleIdentifier + "." + BACKEND_KEY_POLICY_URL, backendData, true, ""));
	}
	
	public void dispose(String moduleIdentifier)
	{
	}
	
	public void requestDialog(final int requestID, final String moduleIdentifier)
	{
		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				// The dialog is built inside the posted Runnable, because dialogs must be created
				// and shown on the UI thread.
				AlertDialog.Builder dialog = new AlertDialog.Builder(Cocos2dxActivity.getContext());
				
				dialog.setTitle(dialogTitle);
				dialog.setMessage(dialogMessage);
				
				dialog.setPositiveButton(dialogBackButton, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						onBackClicked(moduleIdentifier);
					}
				});
				
				dialog.setNegativeButton(dialogPolicyButton, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						onPolicyClicked(moduleIdentifier);
					}
					
				});
				
				// Cancelling, for example with the device back key, reports the same index as the
				// back button.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
						onBackClicked(moduleIdentifier);
					}
				});
				
				dialog.create();
				dialog.show();
			}
		});
	}
	
	private void onBackClicked(String moduleIdentifier)
	{
		// button index 1: back
		DialogManager.fireOnDialogButtonClicked(moduleIdentifier, 1);
	}
	
	private void onPolicyClicked(String moduleIdentifier)
	{
		// button index 0: policy
		DialogManager.fireOnDialogButtonClicked(moduleIdentifier, 0);
		// The click index is reported before the URL opens, and the flag chosen in init decides
		// whether an in-app web view or Utility.openURL handles it.
		if(dialogUseWebView)
		{
			Utility.openWebViewForUrl(dialogPolicyButton, policyURL.toString(), dialogBackButton);
		}
		else
		{
			Utility.openURL(policyURL);
		}
	}
}
