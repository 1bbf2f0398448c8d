/*
 * Receives USB broadcasts, clears the application's current driver on every one of them whatever
 * the action, and passes the action string to each callback in a static list. Any code can add or
 * remove callbacks through the static methods.
 */
package bririnor.isentech.com.bririnor.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import bririnor.isentech.com.bririnor.MyApplication;

/**
 *
 * @Description : USB状态广播接收器
 */
public class UsbReciver extends BroadcastReceiver {

	/**
	 * Shared by every receiver instance and created on the first addListener call, so it stays
	 * null until a listener is registered.
	 */
	private static ArrayList<UsbListener> listeners;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v("UsbReciver", "UsbReciver: " + action);
		MyApplication.setCurrentDriver(null);
		notifyListeners(action);
	}

	private void notifyListeners(String action) {
		if (listeners != null) {
			for (UsbListener listener : listeners) {
				listener.onUsbEvent(action);
			}
		}
	}

	/**
	 * 添加广播接收器的回调
	 * @param listener
     */
	public static void addListener(UsbListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ArrayList<UsbListener>();
			}

			// Adding the same listener twice keeps one entry, so it is called once per broadcast;
			// null listeners are ignored above.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * 移除
	 * @param listener
     */
	public static void removeListener(UsbListener listener) {
		if (listeners != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public interface UsbListener {
		void onUsbEvent(String action);
	}
}
