/*
 * Hosts a native engine in a full-screen SurfaceView with an optional splash image on top. It
 * forwards surface, touch, key, accelerometer and orientation events to native methods, and gives
 * native code static helpers for alerts, URLs, sharing, sensors and sound. Start, resume, focus
 * and surface callbacks each set or clear one bit in `state`. StateSet resumes native code and
 * sound when all four bits are set and pauses them when any bit drops, but only after CS_Init has
 * run NativeInit; a surface that arrives earlier is held and handed over during init. Purchase
 * results from onActivityResult go back to native code as numeric callback results.
 */
package com.cs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class CSBaseActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener
{
	/**
	 * Set in onCreate and cleared in onDestroy; static helpers and AlertThread reach the activity
	 * through it, so it is null before creation and after destruction.
	 */
	public static CSBaseActivity instance = null;
	public static boolean CS_DEBUG = false;
	/**
	 * LogInfo prints only while this is true, and onCreate forces it false in non-debuggable
	 * builds; LogError always logs.
	 */
	public static boolean CS_EnableJavaLog = false;
	public static void LogInfo(String text){ if(CS_EnableJavaLog) Log.i("CS-Activity", text); }
	public static void LogError(String text){ Log.e("CS-Activity", text); }
	
	/**
	 * Lets Java code such as onActivityResult report a result code for a native callback id.
	 */
	public static boolean CallCallBack(int cbId, int nReturnValue) { return CallCallBackNative(cbId,nReturnValue); }
	
	/**
	 * When true, StateSet starts CSSound on each resume; shutdown on pause happens whatever this
	 * flag says.
	 */
	protected static boolean hasSound = false;
	public static String packagePath = null;
	
	/**
	 * Window flags are changed inside runnables posted to the UI thread; any exception there,
	 * including instance having become null before the runnable runs, is swallowed.
	 */
	public void keepDeviceAwake(boolean on)
	{
		if(on)
		{
			runOnUiThread(new Runnable() {
				public void run(){
					try{ instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch(Exception e){}
				}});
		}
		else
		{
			runOnUiThread(new Runnable() {
				public void run(){
					try{ instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch(Exception e){}
				}});
		}
	}
	
	/**
	 * Cached result of onNativeReady, refreshed by jNativeReady whenever an instance exists.
	 */
	public static boolean bNativeReady = false;

	protected static final int STATE_STARTED = 1;
	protected static final int STATE_RESUMED = 2;
	protected static final int STATE_FOCUSED = 4;
	protected static final int STATE_HASSURFACE = 8;
	/**
	 * Value 15: StateSet treats the app as runnable only when state equals this exactly.
	 */
	protected static final int STATE_READY = (STATE_STARTED | STATE_RESUMED | STATE_FOCUSED | STATE_HASSURFACE);

	protected int state = 0;
	/**
	 * True when NativeInit returned false; onCreate then shows no splash.
	 */
	protected boolean wasInitialised = false;	
	/**
	 * Until this is set, StateSet only records bits and surfaceChanged holds the surface in
	 * storedSurface.
	 */
	protected boolean cs_Initialised = false;
	/**
	 * Starts true so that the first time state reaches READY, NativeResume runs; jEnableSound
	 * ignores requests while it is true.
	 */
	protected boolean appPaused = true;
	/**
	 * useSensor is the requested state; gotSensor records whether the listener is actually
	 * registered.
	 */
	protected boolean useSensor = false;
	private boolean gotSensor = false;
	
	SensorManager sensorManager = null;
	protected Sensor sensor = null;
	protected ImageView splash = null;
	protected FrameLayout fl = null;
	protected SurfaceView sv = null;
	/**
	 * Stays 0, meaning no splash, unless changed before onCreate builds the layout.
	 */
	protected int SPLASH_ID = 0;
	
	/**
	 * Keeps the bits in `mask`, then ORs in `set`: StateSet(X, STATE_READY) adds bit X and
	 * StateSet(0, ~X) clears it. Example: from state 15, onPause calls StateSet(0, ~2), leaving
	 * 13, which is not READY, so a running app takes the pause path.
	 */
	private void StateSet(int set, int mask)
	{
		state = (state & mask) | set;
		// Before init, lifecycle bits are still recorded so CS_Init can act on them later.
		if (!cs_Initialised)
		{
			LogInfo("JavaState: state(" + state + ") set(" + set + ") mask(" + mask + ") - WAITING FOR INIT");
			return;
		}
		
		LogInfo("JavaState: state(" + state + ") appPaused(" + appPaused + ") set(" + set + ") mask(" + mask + ")");

		if (state == STATE_READY)
		{
			// The appPaused check stops a bit that is set again, such as a second focus gain, from
			// resuming twice.
			if (appPaused)
			{
				LogInfo("Calling RESUME...");
				NativeResume();
				if (hasSound) CSSound.Init();
				appPaused = false;
			}
		}
		else if (!appPaused)
		{
			LogInfo("Calling Pause...");
			// The AppPausing hook runs before NativePause.
			AppPausing();
			NativePause();
			CSSound.Shutdown();
			appPaused = true;
		}
	}	
	
	/**
	 * Hook for subclasses; does nothing here.
	 */
	protected void AppPausing() {}
	
	/**
	 * Returning true makes onCreate skip CS_Init, so init must be called later; lifecycle bits are
	 * recorded meanwhile.
	 */
	public boolean delayCSInit()
	{
		LogInfo("Base Init...");
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the code that follows can use the static instance.
		instance=this;
		super.onCreate(savedInstanceState);
		OSKeyboard.SetContext(this);
		CS_DEBUG = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		if(!CS_DEBUG) CS_EnableJavaLog = false;
		appPaused = true;
		
		// Listen for fullscreen changes and hide navigation bar
		hideAndroidUI();
		View v = null;
		Window w = getWindow();
		if(w!=null) v = w.getDecorView();
		if(v!=null)
		{
			// Hides the bars again whenever system UI visibility changes, such as after the user
			// swipes them in.
			v.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					hideAndroidUI();//Navigation bar & status bar are visible
				}
			});
		}
		
		// Lifecycle callbacks such as onStart and onResume arrive after onCreate and rebuild the
		// bits from zero.
		state = 0;
		if(!delayCSInit())
		{
			CS_Init();
		}

		fl = new FrameLayout(this);
		fl.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT));
		fl.setKeepScreenOn(true);
		sv = new SurfaceView(this);
		sv.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT));
		// Registering this activity as the callback makes surfaceChanged and surfaceDestroyed
		// drive STATE_HASSURFACE.
		sv.getHolder().addCallback(this);
		fl.addView(sv);
		// Added after the SurfaceView, so the FrameLayout draws it on top until jSplashOff removes
		// it.
		if(SPLASH_ID!=0 && !wasInitialised)
		{
			splash = new ImageView(this);
			splash.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT));
			splash.setImageResource(SPLASH_ID);
			splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
			fl.addView(splash);
		}
		setContentView(fl);

		// Initialise sensors
		sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
		// A sensor assigned before this point is kept and logged as the gravity sensor; otherwise
		// the default accelerometer is looked up, and it may be null on devices without one.
		if(sensor==null)
		{
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(sensor!=null){ LogInfo("Using ACCELEROMETER sensor"); }
			else{ LogInfo("NO SENSOR FOUND"); }
		}
		else
		{
			LogInfo("Using GRAVITY sensor"); 
		}
	}
	
	/**
	 * The cs_Initialised guard turns repeated calls into no-ops.
	 */
	public void CS_Init()
	{
		LogInfo("CS_Init");
		if(!cs_Initialised)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			wasInitialised = !NativeInit(getPackageResourcePath(), getFilesDir().getAbsolutePath(), metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics.ydpi);
			// A surface held before init is passed to native code only after NativeInit.
			// cs_Initialised is still false at this point, so the StateSet below only records the
			// bit.
			if (storedSurface != null)
			{
				NativeSetSurface(storedSurface, stored_surfaceW, stored_surfaceH);
				storedSurface = null;
				StateSet(STATE_HASSURFACE, STATE_READY);
			}
			// Setting the flag first lets StateSet(0, STATE_READY) act on the bits gathered while
			// waiting, resuming at once if all four are already set.
			cs_Initialised = true;
			StateSet(0, STATE_READY);
		}
	}
	
	/**
	 * View changes must happen on the UI thread, so the removal is posted there.
	 */
	public void jSplashOff()
	{
		if(splash!=null)
		{
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	fl.removeView(splash);
	            	splash = null;
	            }
	        });
		}
	}	

	@Override
	protected void onStart()
	{
		super.onStart();
		LogInfo("onStart()");
		StateSet(STATE_STARTED, STATE_READY);
	}
	
	/**
	 * Returns false when there is no instance or no sensor; true only means the request was passed
	 * on, not that registration succeeded.
	 */
	public static boolean jActivateSensor(boolean b, int fps)
	{
		if(instance!=null)
		{
			if(instance.sensor!=null)
			{
				instance.internal_jActivateSensor(b, fps);
				return true;
			}
		}
		return false;
	}

	private void internal_jActivateSensor(boolean b, int fps)
	{
		try
		{
			if(sensor==null) return;
			useSensor = b;
			// Registers only when not already registered and unregisters only when registered, so
			// repeated calls with the same flag do nothing.
			if(useSensor && !gotSensor)
			{
				if(fps>0)
				{
					// The rate is converted to a microsecond period: 60 fps gives 1000000/60 =
					// 16666 µs.
					int us = 1000000/fps;
					if(sensorManager.registerListener(this, sensor, us))
					{
						gotSensor = true;
						return;
					}
				}
				// Reached when fps is 0 or less, or when the custom rate was refused; gotSensor is
				// set without checking this call's result.
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
				gotSensor = true;
			}
			else if(!useSensor && gotSensor)
			{
				// Removes this listener from every sensor it was registered for.
				sensorManager.unregisterListener(this);
				gotSensor = false;
			}
		}
		catch(Exception ex)
		{
			LogInfo(ex.toString());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Activate sensor if not activated
		if(useSensor && !gotSensor)
		{
			// Re-registers the listener that onPause removed, using the game delay.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			gotSensor = true;
		}
		hideAndroidUI();
		LogInfo("onResume()");
		StateSet(STATE_RESUMED, STATE_READY);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Disable sensor if activated
		if(gotSensor)
		{
			sensorManager.unregisterListener(this);
			gotSensor = false;
		}
		LogInfo("onPause()");
		StateSet(0, ~STATE_RESUMED);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		LogInfo("ON WINDOW FOCUS CHANGED");
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			hideAndroidUI();
			
			LogInfo("onWindowFocusChanged(TRUE)");
			StateSet(STATE_FOCUSED, STATE_READY);
		}
		else
		{
			LogInfo("onWindowFocusChanged(FALSE)");
			StateSet(0, ~STATE_FOCUSED);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		LogInfo("onStop()");
		StateSet(0, ~STATE_STARTED);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogInfo("onDestroy()");
		// Clearing every bit pauses a running native side before the static instance is dropped.
		StateSet(0, 0);
		instance = null;
	}

	/**
	 * Holds a surface, with its size, that arrived before CS_Init; cleared once handed over or
	 * lost.
	 */
	private Surface storedSurface;
	private int stored_surfaceW, stored_surfaceH;

	/** called when the size of the surface changes (such as rotation) */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		LogInfo("surfaceChanged(" + w + "," + h + ")");
		Surface s = holder.getSurface();
		// Only a surface with both sides positive counts as usable.
		if(s != null && w > 0 && h > 0)
		{
			if(cs_Initialised)
			{
				NativeSetSurface(s, w, h);
				StateSet(STATE_HASSURFACE, STATE_READY);
				storedSurface = null;
			}
			else
			{
				storedSurface = s;
				stored_surfaceW = w;
				stored_surfaceH = h;
			}
		}
		else if((state & STATE_HASSURFACE) != 0)
		{
			// The bit is cleared first so the pause path, including NativePause, runs before
			// native code loses its surface.
			StateSet(0, ~STATE_HASSURFACE);
			NativeSetSurface(null, 0, 0);
			LogInfo("WARNING: ZERO sized window detected!");
			storedSurface = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		LogInfo("surfaceCreated()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		LogInfo("surfaceDestroyed()");
		// As above, pausing comes before detaching, and only when a surface had been given.
		if((state & STATE_HASSURFACE) != 0)
		{
			StateSet(0, ~STATE_HASSURFACE);
			NativeSetSurface(null, 0, 0);
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hideAndroidUI()
	{
		// Older versions use the window fullscreen flag; newer ones set system UI visibility flags
		// on the decor view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			View v = null;
			Window w = getWindow();
			if(w!=null) v = w.getDecorView();
			if(v!=null)
			{
				int uiOptions = v.getSystemUiVisibility();
				int newUiOptions = uiOptions;

				// This branch replaces the current flags with the immersive set; the other adds
				// fullscreen flags to the existing ones.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					LogInfo("Immersive mode");
					newUiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY 
								 | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								 | View.SYSTEM_UI_FLAG_FULLSCREEN
								 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
				}
				else
				{
					LogInfo("Dynamic fullscreen");
					newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN
					               |View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					               |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
				}

				v.setSystemUiVisibility(newUiOptions);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		int rot = getWindowManager().getDefaultDisplay().getRotation();
		
		// Orientations that are neither landscape nor portrait are not reported.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			nativeOrientationChanged(true, rot);
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			nativeOrientationChanged(false, rot);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press asks native code: a false answer consumes the event, and true
		// falls through to default handling. Repeated back events go to the else branch.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if(!nativeBackPressed())
			{
				return true;
			}
		}
		else
		{
			// Other keys reach native code and OSKeyboard together with their Unicode character,
			// and are still passed to the superclass.
			nativeKeyDown(keyCode);
			OSKeyboard.OSKeyboard_Press(keyCode, event.getUnicodeChar());
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x, y, z;

		int rot = getWindowManager().getDefaultDisplay().getRotation();
		// Maps device axes to screen axes for the current rotation. Example: with ROTATION_90 and
		// readings (1, 2), x = -2 and y = 1.
		switch(rot)
		{
			case Surface.ROTATION_90:
			{
				x =-event.values[1];
				y = event.values[0];
				break;
			}
			case Surface.ROTATION_180:
			{
				x =-event.values[0];
				y =-event.values[1];
				break;
			}	
			case Surface.ROTATION_270:
			{
				x = event.values[1];
				y =-event.values[0];
				break;
			}
			default:
			{
				x = event.values[0];
				y = event.values[1];
				break;
			}
		}
		// z stays 0 for sensors that report fewer than three values.
		z = 0;
		if(event.values.length > 2)
		{
			z = event.values[2];
		}

		nativeUpdateSensor(x, y, z);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The action index picks the pointer for down, up and cancel events.
		int action = ev.getActionMasked();
		int i = ev.getActionIndex();
		int id = ev.getPointerId(i);
		float x = ev.getX(i);
		float y = ev.getY(i);
		switch(action & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			{
				nativeTouchDown(id, x, y);
				break;
			}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			{
				nativeTouchUp(id, x, y);
				break;
			}
		case MotionEvent.ACTION_MOVE:
			{
				// A move event carries every active pointer, so each one is forwarded with its own
				// id.
				int tc = ev.getPointerCount();
				for(int t=0;t<tc;t++)
				{
					int idd = ev.getPointerId(t);
					nativeTouchMove(idd, ev.getX(t), ev.getY(t));
				}
				break;
			}
		case MotionEvent.ACTION_CANCEL:
			{
				nativeTouchCancel(id);
				break;
			}
		// Returning false for unhandled actions leaves them to default handling.
		default: return false;
		}
		return true;
	}
	
	// ------------------------------------------------------------
	// ANDROID DEBUG: 
	// ------------------------------------------------------------
	private boolean mDebAlert = false;
	/**
	 * Holds messages that arrive while a dialog is open; they are shown one at a time, in order.
	 */
	private Queue<String> mDebQueue = new LinkedList<String>();
	/**
	 * Works only in debug builds. A message that arrives while a dialog is open is queued.
	 * Pressing OK clears the flag and calls this with null to show the next queued message. A null
	 * call with an empty queue does nothing.
	 */
	public void DebugAlert(String msg)
	{
		if(!CS_DEBUG) return;
		if((msg!=null) && mDebAlert)
		{
			mDebQueue.add(msg);
			return;
		}
		if((msg==null) && !mDebQueue.isEmpty())
		{
			msg = mDebQueue.remove();
		}
		if(msg!=null)
		{
			LogInfo("DebugAlert: " + msg);
			mDebAlert = true;
			// Not cancelable, so only the OK button moves the queue forward.
			new AlertDialog.Builder(this)
				.setMessage(msg)
				.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   mDebAlert = false;
									   DebugAlert(null);
								   }})
				.setCancelable(false).show();
		}
	}	
	
	/**
	 * Ignored while paused; StateSet starts and stops sound as the app resumes and pauses.
	 */
	public void jEnableSound(boolean enable)
	{
		if(appPaused) return;
		if(enable)
		{
			if(!CSSound.IsActive() && CSSound.Init()) LogInfo("enabled sound system");
		}
		else
		{
			if(CSSound.IsActive() && CSSound.Shutdown()) LogInfo("disabled sound system");
		}
	}
	
	/**
	 * Posts the dialog to the UI thread; does nothing when there is no instance.
	 */
	public static void Alert(String message, String title)
	{
		if(instance!=null)
		{
			LogInfo("Alert: [" + title + "]" + message);
			instance.runOnUiThread(
			   new AlertThread(message, title));
		}
	}
	
	public static void jOpenURL(String url)
	{
		if(instance!=null){ instance.internal_jOpenURL(url); }
	}

	/**
	 * Opens a chooser for a plain-text send; failures are only logged, and only when Java logging
	 * is on.
	 */
	public void jShare(String subject, String text)
	{
		try
		{
			LogInfo("share");
			final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
		}
		catch(Exception e)
		{
			CSBaseActivity.LogInfo("Failed to share: " + e.getCause() + ", " + e.getMessage());
		}
	}
	
	/**
	 * Failures, such as no app being able to handle the URI, are caught and logged.
	 */
	public void internal_jOpenURL(String url)
	{
		try
		{
			CSBaseActivity.LogInfo("Open url: " + url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		catch(Exception e)
		{
			CSBaseActivity.LogInfo("Failed to open url: " + e.getCause() + ", " + e.getMessage());
		}
	}
	
	
	/**
	 * Implemented in the native library; the methods below are the Java-to-native event and
	 * lifecycle channel.
	 */
	public static native boolean CallCallBackNative(int cbId, int nReturnValue);
	public native boolean NativeInit(String ApkPath, String FilesDir, int Width, int Height, float Xdpi, float Ydpi);
	public static native void NativeSetSurface(Surface surface, int Width, int Height);
	
	private static native void nativeOrientationChanged(boolean landscape, float rot);
	protected static native void nativeUpdateSensor(float x, float y, float z);
	private static native boolean nativeBackPressed();
	private static native void nativeKeyDown(int val);
	public static native void NativeResume();
	public static native void NativePause();

	protected static native void nativeTouchDown(int id, float x, float y);
	protected static native void nativeTouchMove(int id, float x, float y);
	protected static native void nativeTouchUp(int id, float x, float y);
	protected static native void nativeTouchCancel(int id);
	protected static native void nativeTouchCancelAll();
	
	protected static native void nativeCallback(int cbId, int nReturnValue);
	
	/**
	 * Subclass hook whose result jNativeReady caches.
	 */
	protected boolean onNativeReady() { return true; }
	
	/**
	 * Without an instance, returns the last cached value instead of asking again.
	 */
	public static boolean jNativeReady()
	{
		if(instance!=null)
		{
			bNativeReady = instance.onNativeReady();
		}
		return bNativeReady;
	}
	
	/**
	 * Always returns 1.
	 */
	public static int jNativeGeneral1() { return 1; }
	
	/**
	 * Returns -1 without an instance, otherwise 1. The name "list" logs the public method names of
	 * the runtime class; other names are only logged.
	 */
	public static int jNativeGeneral(String name, String payload)
	{
		if(instance==null) return -1;
		Log.i("CS-JNI", "called: " + name + " - " + payload);
		@SuppressWarnings("rawtypes")
		Class c = instance.getClass();
		
		if(name.equals("list"))
		{
			Method[] m = c.getMethods();
			for(int i=0;i<m.length;i++)
			{
				Log.i("CS-JNI", "method = " + m[i].getName());
			}
		}
		
		return 1;		
	}
	
	// ----------------------------------------
	// IN-APP PAYMENTS

	private static String lastPL = "";
	
	public static void LogPayload(String s) { lastPL = s; }
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
    	// The upper 16 bits must hold the tag 1974 and the lower 16 bits carry the callback id;
    	// for example, (1974 << 16) | 5 gives cb 5.
    	if( ((requestCode >> 16) & 0xffff) == 1974 ) // register callback activity
    	{
    		int cb = requestCode & 0xffff;
    		data.getIntExtra("RESPONSE_CODE", 0);
    		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    		data.getStringExtra("INAPP_DATA_SIGNATURE");
    		
    		// Results are reported as 101 on success, -108 on payload mismatch, -105 on JSON
    		// failure or an unexpected result code, and -104 on cancel.
    		if(resultCode == RESULT_OK)
    		{
    			try
    			{
    				JSONObject jo = new JSONObject(purchaseData);
    				String pl = jo.getString("developerPayload");
    				// lastPL is cleared on both paths, so a second result with the same payload
    				// fails the check.
    				if(!pl.equals(lastPL)) // payload verification failed...
    				{
    					CallCallBack(cb, -108);
    					lastPL = "";
    				}
    				else
    				{
    					lastPL = ""; // stop any repeats.
    					CallCallBack(cb, 101);
    				}
    			}
    			catch(JSONException e)
    			{
			        CallCallBack(cb, -105);
    			}
    		}
    		else if(resultCode == RESULT_CANCELED)
    		{
    			// user cancelled
   		        CallCallBack(cb, -104);
    		}
    		else
    		{
    			// failed in some way
   		        CallCallBack(cb, -105);
    		}
    	}
    	else
    	{
    		// Requests without the tag go to the default handling.
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }	
}
