// Stand-in for an interstitial ad network's service (the network's SDK and its ad server), which
// cannot be had here: it loads one full-screen image from a plain ad source URL and shows it in a
// dialog.
package standin.ads;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.hg.android.cocos2dx.Application;
import com.hg.android.cocos2dx.hgutil.InterstitialBackend;
import com.hg.android.cocos2dx.hgutil.InterstitialManager;
import com.hg.android.cocos2dx.hgutil.InterstitialTypes;
import com.hg.android.cocos2dx.hgutil.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Interstitial backend for InterstitialManager. requestInterstitial() reads an image from the ad
 * source URL on a worker thread; showInterstitial() shows it full screen until it is tapped or
 * backed out of.
 */
public class InterstitialBackendStandIn implements InterstitialBackend {
  /** URL (http: or file:) the interstitial image is read from. Without it every request fails. */
  public static final String BACKEND_KEY_AD_SOURCE_URL = "standin.interstitial.source.url";
  /** Reward for a rewarded interstitial; 0 (the default) for a plain one. */
  public static final String BACKEND_KEY_REWARD_AMOUNT = "standin.interstitial.reward.amount";

  private String mIdentifier;
  private String mSourceUrl;
  private int mRewardAmount;
  /** The received interstitial until it is shown. */
  private Bitmap mInterstitial;

  @Override
  public void init(String identifier, HashMap<String, String> interstitialManagerParameters) {
    mIdentifier = identifier;
    mSourceUrl = Utility.getStringProperty(BACKEND_KEY_AD_SOURCE_URL, interstitialManagerParameters, true, null);
    mRewardAmount = Utility.getIntegerProperty(BACKEND_KEY_REWARD_AMOUNT, interstitialManagerParameters, true, 0);
    if(InterstitialManager.enableLogs) {
      Log.i(InterstitialManager.TAG, "InterstitialBackendStandIn(" + mIdentifier + "): init()");
      Log.i(InterstitialManager.TAG, "    Source: " + mSourceUrl);
      Log.i(InterstitialManager.TAG, "    Thread: " + Utility.getThreadInfo());
    }
  }

  @Override
  public void dispose() {
    if(InterstitialManager.enableLogs) {
      Log.i(InterstitialManager.TAG, "InterstitialBackendStandIn(" + mIdentifier + "): dispose()");
    }
    mInterstitial = null;
  }

  @Override
  public boolean isInterstitialReady() {
    return mInterstitial != null;
  }

  @Override
  public void requestInterstitial() {
    if(InterstitialManager.enableLogs) {
      Log.i(InterstitialManager.TAG, "InterstitialBackendStandIn(" + mIdentifier + "): requestInterstitial()");
    }
    final String source = mSourceUrl;
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bitmap bitmap = null;
        InterstitialTypes.InterstitialErrors error = InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL;
        if(source == null) {
          error = InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_IDENTIFIER;
        }
        else {
          try {
            InputStream in = new URL(source).openStream();
            try {
              bitmap = BitmapFactory.decodeStream(in);
            }
            finally {
              in.close();
            }
          }
          catch(MalformedURLException e) {
            error = InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST;
          }
          catch(IOException e) {
            error = InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NETWORK;
          }
        }
        final Bitmap interstitial = bitmap;
        final InterstitialTypes.InterstitialErrors interstitialError = error;
        Application.getApplicationInstance().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(interstitial != null) {
              mInterstitial = interstitial;
              InterstitialManager.fireOnInterstitialReceived(mIdentifier);
              if(mRewardAmount > 0) {
                InterstitialManager.fireOnRewardedInterstitialReceived(mIdentifier, mRewardAmount);
              }
            }
            else {
              InterstitialManager.fireOnFailedToReceiveInterstitial(mIdentifier, interstitialError);
            }
          }
        });
      }
    }).start();
  }

  @Override
  public void showInterstitial() {
    Application.getApplicationInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(InterstitialManager.enableLogs) {
          Log.i(InterstitialManager.TAG, "InterstitialBackendStandIn(" + mIdentifier + "): showInterstitial() ready: " + (mInterstitial != null));
        }
        if(mInterstitial == null) {
          return;
        }
        // Each received interstitial is shown once.
        ImageView view = new ImageView(Application.getApplicationInstance());
        view.setImageBitmap(mInterstitial);
        mInterstitial = null;
        final Dialog dialog = new Dialog(Application.getApplicationInstance(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface d) {
            if(mRewardAmount > 0) {
              InterstitialManager.fireOnRewardedInterstitialFinished(mIdentifier, mRewardAmount);
            }
            InterstitialManager.fireOnInterstitialDismissed(mIdentifier);
          }
        });
        dialog.show();
        InterstitialManager.fireOnPresentInterstitial(mIdentifier);
      }
    });
  }
}
