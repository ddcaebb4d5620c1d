/*
 * Static helpers for the game side that read device and package facts from Build, the package
 * manager and the vibrator service, and that open URLs, vibrate and toggle keep-screen-on.
 */
package com.hg.android.cocos2dx.hgutil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.hg.android.cocos2dx.Application;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CCDevicePlatform 
{
    public static String getDeviceName() 
    {
        return Build.MODEL;
    }

    public static String getPackageName() 
    {
        return Cocos2dxActivity.getInstance().getPackageName();
    }

    public static int getSDKVersion() 
    {
        return Build.VERSION.SDK_INT;
    }

    public static String getVendorName() 
    {
        return Build.MANUFACTURER;
    }

    public static String getVersionNumber() 
    {
        // This fallback is returned only when the package lookup throws NameNotFoundException.
        String retVal = "1.0.0";
        try 
        {
        	Context context = Cocos2dxActivity.getContext ();
        	PackageManager manager = context.getPackageManager ();
            PackageInfo info = manager.getPackageInfo(context.getPackageName (), 0);
            retVal = info.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        }
        
        return retVal;
    }

    @SuppressLint("NewApi")
	public static boolean isVibraSupported() 
    {
    	Vibrator vibrator = (Vibrator) Application.getInstance ().getSystemService(Context.VIBRATOR_SERVICE);
    	// hasVibrator exists only from Honeycomb on, so older versions report true without asking,
    	// which is also why NewApi lint is suppressed.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        {
    		return vibrator.hasVibrator ();
        }
        return true;
    }

    public static void openURL(String urlString) 
    {
    	try
    	{
    		// A NullPointerException, as from a null urlString, is dropped, and nothing opens.
    		Utility.openURL(Uri.parse(urlString));
    	}
    	catch(NullPointerException e)
    	{
    	}
    }

    public static void setKeepScreenOn(final boolean value) 
    {
		Application.getApplicationInstance().setKeepScreenOn(value);
    }

    public static void vibrate(float duration) 
    {
    	Vibrator vibrator = (Vibrator) Application.getInstance ().getSystemService(Context.VIBRATOR_SERVICE);    
        // The duration is in seconds: 0.25 becomes 250 ms, and the cast truncates any fraction of
        // a millisecond.
        vibrator.vibrate((long) (duration * 1000));
    }
}
