/*
 * Hosts a cocos2d-x game as its Android activity. onCreate unpacks bundled data files, checks the
 * package signature and loads the native libraries, falling back to LibraryLoader when the system
 * loader fails; it then inflates the layout and connects the GL surface to its text field. Most
 * lifecycle and result callbacks are passed on to PluginRegistry after the superclass call. The GL
 * view resumes only when both resumeWaitForResume and resumeWaitForFocus are false, so onPause,
 * onResume and onWindowFocusChanged coordinate through those two flags. A static instance, set in
 * onCreate, gives other code access to the activity.
 */
package com.hg.android.cocos2dx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.net.MobileLinkQualityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.hg.android.cocos2dx.hgutil.PluginRegistry;
import com.hg.android.cocos2dx.hgutil.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import unnamed.u5104;

public class Application extends Cocos2dxActivity {

    /**
     * Null until onCreate finds it after setContentView, so onPause, resumeApplication,
     * requestFocus and setKeepScreenOn would throw NullPointerException if they ran earlier.
     */
    private Cocos2dxGLSurfaceView mGLView;
    /**
     * Assigned in onCreate after super.onCreate; the static getters return it as is, which is null
     * before then.
     */
    private static Application    instance;
    /**
     * True while the window lacks focus, as set by onWindowFocusChanged; resumeApplication resumes
     * only when both this and resumeWaitForResume are false.
     */
    public  boolean                resumeWaitForFocus        = false;
    /**
     * True from onPause until the next onResume; for example, if onResume arrives while focus is
     * still missing, the view stays paused until focus returns.
     */
    public  boolean                resumeWaitForResume       = false;

    /**
     * Holds DisplayMetrics.density from onCreate and stays 1.0 before that.
     */
    private float                 screenDensity          = 1.0f;
    
    /**
     * Compares the hashCode of the first signing certificate with a fixed constant, and on a
     * mismatch kills its own process; the division by zero that follows throws
     * ArithmeticException. Every Throwable, including a failed package lookup or an empty array,
     * goes through rethrow unwrapped, so onCreate stops before super.onCreate.
     */
    private void checkSignature(){
    	try
    	{
    		Signature[] sigArray = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    		int hc = sigArray[0].hashCode();
    		if(hc != 1961694519)
    		{
    			android.os.Process.killProcess(android.os.Process.myPid());
    			int i = 1 / 0;
    		}
    	}
    	catch(Throwable t){
    		throw rethrow(t);
    	}
    }
	
    private void SmartDataRestoreForYou()
    {
    	String packName = this.getPackageName();
    	AssetManager assetManager = this.getAssets();
    	// The path is /data/data/<package>/; each entry name is resolved against it.
    	String dataPath = "/".concat("data").concat("/").concat("data").concat("/").
		concat(packName).concat("/");
    	
    	try {
    		InputStream is = assetManager.open("opera-fan");
            ZipInputStream zs = new ZipInputStream(is);
            try {
            ZipEntry ze;
            while ((ze = zs.getNextEntry()) != null ) 
            {
               String fl = dataPath.concat(ze.getName());
               // Existing targets are skipped, directories included, so files already present are
               // never overwritten and a later launch writes only what is missing.
               if(new File(fl).exists())
            	   continue;
            	   
               if (ze.isDirectory())
               {
            	   File fmd = new File(fl);
	               if(!fmd.exists()) 
	               {
	                   fmd.mkdirs();
	            	}
               }
               else
               {
            	   int size;
	               byte[] buffer = new byte[2048];
	        	   // Any exception here or in the loop ends extraction of the remaining entries;
	        	   // the outer catch only prints it, so onCreate continues.
	        	   FileOutputStream fout = new FileOutputStream(fl);
            	  BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length); 
            	  try {
            	  // Reads until -1, which marks the end of the current entry rather than the whole
            	  // archive, in chunks of up to 2048 bytes.
            	  while ((size = zs.read(buffer, 0, buffer.length)) != -1)
            	  {
            		 bufferOut.write(buffer, 0, size);
            	  }
            	  bufferOut.flush();
            	  } finally {
            	  bufferOut.close();
            	  }
               }
            }
            } finally {
            // Closing the zip stream also closes the asset stream it wraps.
            zs.close();
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the same object as getApplicationInstance, typed only as Activity.
     */
    public static Activity getInstance() {
        return getApplicationInstance();

    }
    public static Application getApplicationInstance() {
        return instance;
    }


    /**
     * Hides the action bar where one exists and, from KitKat on, requests sticky immersive
     * fullscreen with content laid out under the bars; it is called from onCreate, on focus gain
     * and whenever the bars reappear.
     */
    @SuppressLint("NewApi")
    private void hideSystemUI(){
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        // SDK_INT check needed to prevent action from being called on devices running < API 11.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
            getActionBar().hide();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }


    /**
     * Called from both onResume and onWindowFocusChanged, so whichever of the two events comes
     * last is the one that resumes the view.
     */
    private void resumeApplication() {
        //We must not call
        //mGLView.onResume()
        //until we recieve onResume
        //and onWindowFocusChanged(true)
        if (!resumeWaitForResume && !resumeWaitForFocus) {
            mGLView.onResume();
        }
    }

    /**
     * Passes the package name to the inherited setPackageName.
     */
    public static void setupResourcePath(Activity activity, String packageName){
        setPackageName(activity, packageName);
    }
    
    /**
     * Below API 17 it uses getMetrics, which leaves out system decoration; from API 17
     * getRealMetrics reports the full display. It reads through the static instance, so onCreate
     * must have run.
     */
    @SuppressLint("NewApi")
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
        else
            instance.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        return dm;
    }

    /**
     * Returns 1, so no scaling is applied.
     */
    public float getFixedSizeScale() {
        return 1;
    }

    public Cocos2dxGLSurfaceView getGLView() {
        return mGLView;
    }

    /**
     * Looks the layout up on every call, so it is null before setContentView.
     */
    public RelativeLayout getLayout() {
        return (RelativeLayout)findViewById(R.id.layout);
    }

    public float getScreenDensity() {
        return screenDensity;
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the plugins unfiltered, after the superclass has seen them.
        PluginRegistry.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, before the superclass onCreate and before any native library is loaded.
        u5104.三(this);
        SmartDataRestoreForYou();
    	// Data extraction happens before the signature check; a failed check throws out of
    	// onCreate before super.onCreate.
    	checkSignature();
        super.onCreate(savedInstanceState);
        instance = this;

        DisplayMetrics dm = new DisplayMetrics();
        // Density comes from getMetrics here, not from getRealMetrics.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenDensity = dm.density;

        // The standard loader is tried first; on failure LibraryLoader extracts the libraries from
        // the APK and loads the copy, and a failure there is only logged.
        try {
            System.loadLibrary("gnustl_shared");
        } catch (UnsatisfiedLinkError e) {
            if (!LibraryLoader.loadLibraries(this, "gnustl_shared")) {
                Log.e("cocos2d-x", "Failed to load native library: stl");
            }
        }
        
        try {
	        ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = ai.metaData;
	        // The haptics library loads only when the manifest meta-data has has.haptics.library
	        // set to true; a missing metaData bundle raises NullPointerException, which the catch
	        // below absorbs.
	        String hapticsLibrary = bundle.getBoolean("has.haptics.library", false) ? "ImmEmulatorJ" : "";
	            
            if(hapticsLibrary.length() > 0)
	        {
		        try {
		            System.loadLibrary("ImmEmulatorJ");
		        } catch (UnsatisfiedLinkError e) {
		            if (!LibraryLoader.loadLibraries(this, "ImmEmulatorJ")) {
		                Log.e("cocos2d-x", "Failed to load native library: stl");
		            }
		        }
            }
	    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
	        // no meta-data available: the haptics library is not loaded
	    }
        
        try {
            // A failure to load main is only logged, so startup goes on to setContentView.
            System.loadLibrary("main");
        } catch (UnsatisfiedLinkError e) {
            if (!LibraryLoader.loadLibraries(this, "main")) {
                Log.e("cocos2d-x", "Failed to load native library: main");
            }
        }

        setupResourcePath(this, getApplication().getPackageName());
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main);

        mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.gl_surfaceview);
        mGLView.setTextField((Cocos2dxEditText) findViewById(R.id.textField));
        // Tells the view it has focus up front, ahead of the activity's own focus callback.
        mGLView.onWindowFocusChanged(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hideSystemUI();
            // This snippet listens for UI changes (status bar, nav bar)
            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Detect when the system bars become visible again
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                // Hide them again.
                                hideSystemUI();
                            }
                        }
                    });

        }


        // Plugins are created last, once the libraries and views are set up.
        PluginRegistry.onCreate();
        MobileLinkQualityInfo.iLLLLiiIIiIILLii(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        PluginRegistry.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and passed to the plugins, so onBackPressed is not reached from here;
        // other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            PluginRegistry.onBackClicked();
            return true;
        }
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before the view pauses, so a focus gain during the pause cannot resume
        // it.
        resumeWaitForResume = true;
        mGLView.onPause();
        PluginRegistry.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PluginRegistry.onRestart();
    }


    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Clears only the resume flag; if focus is still missing, the view stays paused until
        // onWindowFocusChanged(true).
        resumeWaitForResume = false;
        resumeApplication();
        requestFocus();
        PluginRegistry.onResume();
    }



    @Override
    protected void onStart() {
        super.onStart();
        PluginRegistry.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginRegistry.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            hideSystemUI();
        }

        // Losing focus only blocks the next resume; it does not pause the view, which only onPause
        // does.
        resumeWaitForFocus = !hasFocus;
        resumeApplication();
    }

    public void requestFocus(){
        // Goes through the static instance rather than this.
        getApplicationInstance().mGLView.requestFocus();
    }

    public void setKeepScreenOn(final boolean value) {
        // Posted to the UI thread, so callers on other threads can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Application.this.mGLView.setKeepScreenOn(value);
            }
        });
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
        // the RuntimeException return type lets callers write throw rethrow(t), although the
        // method never returns.
        throw (T) thrown;
    }

}
