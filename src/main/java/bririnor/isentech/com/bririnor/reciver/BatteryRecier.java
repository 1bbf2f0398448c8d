/*
 * Turns each battery broadcast into a percentage and stores it on the MyApplication instance.
 */
package bririnor.isentech.com.bririnor.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import bririnor.isentech.com.bririnor.MyApplication;

/**
 * @Description : 电量广播接收器, keeps the battery percentage in MyApplication.setBatteryLevel
 */
public class BatteryRecier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Uses integer division. Level 37 with scale 50 gives 3700 / 50 = 74, and a missing level
		// counts as 0.
		MyApplication.getInstance().setBatteryLevel(level * 100 / scale);
	}
}
