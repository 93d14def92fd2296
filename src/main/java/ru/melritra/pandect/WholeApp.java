/*
 * Application object whose helpers are reached through getInstance, set in onCreate: toasts with a
 * single current one, vibration, time formatting, opening the main and authorization screens, and
 * the keep-screen-on flag. It also times the PIN lock: screens call recordActivityPause when
 * paused and, on resume, shouldRequirePin before clearLastActivityName, so the PIN is asked only
 * when the same screen returns at least pinTimeout seconds later.
 */
package ru.melritra.pandect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WholeApp extends Application {
	
	private static WholeApp instance;

	/**
	 * In seconds; shouldRequirePin divides the elapsed nanoseconds down to whole seconds before
	 * comparing.
	 */
	private final long pinTimeout = 5;
	
	private Toast toast = null;

	private String lastActivityName = null;
	private long lastPauseTime = 0;
	
	public static WholeApp getInstance(){
		return instance;
	}

	
	public String formatTime(int unixTime, String format, boolean localTime){
		// The cast to long comes before multiplying by 1000, since an int product overflows for
		// any value above 2147483 seconds, such as 1600000000.
		Date date = new Date(((long)unixTime)*1000L);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone( localTime ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC") );
		return sdf.format(date);
	}
	


	public void showToastResource(int resId) {
		showToast(getString(resId));
	}

	
	// keeps the screen on while the activity is visible, if enabled in settings
	public void applyScreenFlag(Activity activity){
		if(AppPreferences.getInstance().isScreenFlag()){
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

    public void openMainActivity(Activity context, String deviceName, String imei, boolean oneDevice){
        Intent intent = new Intent( context, MainActivity.class );
        intent.putExtra("ONE_DEVICE", oneDevice);
        intent.putExtra("DEVICE_ID", imei);
        intent.putExtra("DEVICE_NAME", deviceName);
        context.startActivity(intent);
    }



	public void showToast(String message){
		if(message!=null && !message.isEmpty()){
			// Only one toast is kept; the previous one is cancelled so a new message replaces it
			// instead of queueing behind it.
			if(toast!=null){
				toast.cancel();
			}
			toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setMargin(0, 0.3f);
			toast.setGravity(Gravity.TOP, 0, 0);
			// A text toast has no view of its own on Android 11 and later.
			if(toast.getView()!=null){
				TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
				v.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			toast.show();
		}
	}
	
	public void vibrate(long... pattern){
		if(pattern!=null && pattern.length!=0){
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// A single value is a duration in milliseconds; several form a delay, on, off pattern
			// played once, since -1 means no repeat.
			if(pattern.length==1){
				v.vibrate(pattern[0]);
			}else{
				v.vibrate(pattern, -1);
			}
		}
	}

	public void cancelToast(){
		if(toast!=null){
			toast.cancel();
			toast = null;
		}
	}

	public void goToAuthorization(Activity activity){
		Intent intent = new Intent(activity, Authorization.class);
		intent.putExtra("FINISH_ALL", true);
		// CLEAR_TOP with SINGLE_TOP closes the activities above an existing authorization screen
		// and hands this intent to it instead of starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		activity.startActivity(intent);
		activity.finish();
	}
	public void clearLastActivityName(){
		lastActivityName = null;
	}
    public void goToAuthorizationClearEdits(Activity activity){
        Intent intent = new Intent(activity, Authorization.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //need to clear all edit text
        intent.putExtra("CLEAR_EDITS", true);
        activity.startActivity(intent);

        activity.finish();
    }
	public void recordActivityPause(Activity activity){
		// nanoTime is monotonic, so changing the device clock does not shift the timeout.
		lastPauseTime = System.nanoTime();
		lastActivityName = activity.getLocalClassName();
	}


	
	public boolean shouldRequirePin(Activity activity){
		long currentTime = System.nanoTime();
		return activity!=null &&
				AppPreferences.getInstance().hasPinCode() &&
				activity.getLocalClassName().equals(lastActivityName) &&
				(currentTime - lastPauseTime) / 1000000000 >= pinTimeout;
	}


	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(getApplicationContext()));
	}
	
	
}
