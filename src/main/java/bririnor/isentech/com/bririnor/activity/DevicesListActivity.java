/*
 * Lists the devices this screen can open and keeps that list current. The list is filled by a
 * background task that pings over the network through DeviceClient and shows at most one reachable
 * IP. The task reruns on resume, on USB events from UsbReciver, on a granted USB permission
 * broadcast, on the refresh menu item and on a language switch. Tapping a row opens MainActivity
 * with that IP. An empty result instead shows a screen-sized attach image and a "no devices"
 * title.
 */
package bririnor.isentech.com.bririnor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.isentech.bririnor.routerads.R;

import java.util.ArrayList;
import java.util.List;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.adapter.DevicesAdapter;
import bririnor.isentech.com.bririnor.network.DeviceClient;
import bririnor.isentech.com.bririnor.reciver.UsbReciver;
import bririnor.isentech.com.bririnor.util.ImageLoader;
import bririnor.isentech.com.bririnor.util.Logger;

public class DevicesListActivity extends BaseAdActivity implements UsbSerialManager.StatusListener, UsbReciver.UsbListener {

	/**
	 * Static and shared across instances; cleared to null whenever a refresh finds no devices and
	 * on every USB event.
	 */
	public static UsbSerialDriver pendingTask;
	private ListView deviceListView;

	private final boolean enabled = true;
	private DevicesAdapter deviceAdapter;
	private ImageView attachImage;
	/**
	 * Gates openMainOnce: true lets one unforced call open MainActivity, and each USB event sets
	 * it back to true.
	 */
	private boolean mainPending = true;

	@Override
	protected void onLanguageChanged() {
		super.onLanguageChanged();
		deviceListView = null;
		deviceAdapter = null;
		attachImage = null;
		setContentView(R.layout.activity_devices);
		setupViews();
		refreshDeviceList("languageChange");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devices);

		setupViews();
		// Registered here and unregistered in onDestroy; the two calls must stay paired with the
		// same receiver instance.
		registerReceiver(usbPermissionReceiver, new IntentFilter("com.wch.wchusbdriver.USB_PERMISSION"));
	}

	private void setupViews() {
		setupToolbar(getString(R.string.title_addDevices));
		initUsbManager();
		setupDeviceList();
	}

	private void setupDeviceList() {
		deviceAdapter = new DevicesAdapter();
		deviceListView = findViewById(R.id.lv);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter can yield null for a position, which shows a toast instead of
				// opening MainActivity.
				final String ipStr = deviceAdapter.getItem(position);
				if(ipStr == null){
					showToast(getString(R.string.device_not_found));
				}else {
					Intent intent = new Intent(DevicesListActivity.this, MainActivity.class);
					intent.putExtra("IP", ipStr);
					startActivity(intent);
				}
			}
		});

	}

	private void updateAttachImage() {
		if (attachImage == null) {
			attachImage = findViewById(R.id.attach_image);
		}

		// The image takes half the screen in each dimension and is centred horizontally, e.g. on
		// 1080x1920 it is 540x960 with margins 270 left and 320 top.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) attachImage.getLayoutParams();
		params.width = dm.widthPixels / 2;
		params.height = dm.heightPixels / 2;
		params.leftMargin = dm.widthPixels / 4;
		params.topMargin = dm.heightPixels / 6;
		attachImage.setLayoutParams(params);
		Bitmap bitmap = ImageLoader.getInstance().reloadResourceBitmap(this, R.drawable.usb_add, dm.widthPixels / 2,
				dm.heightPixels / 2, true);
		attachImage.setImageBitmap(bitmap);
	}

	/**
	 * Starts true so the first onResume can refresh before any permission broadcast arrives.
	 */
	private boolean usbPermissionGranted = true;

	@Override
	protected void onResume() {
		super.onResume();
		Logger.verbose(tag, "onResume");
		// Refresh when permission is granted and no USB driver is stored, or when the list
		// is empty. Returning to a populated list therefore usually keeps its contents.
		if ((usbPermissionGranted && MyApplication.getCurrentDriver() == null) || this.deviceAdapter.getCount() == 0) {
			refreshDeviceList("onResume");
		}
		// The listener is added on every resume and removed only in onDestroy.
		UsbReciver.addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes the stored driver, possibly null, to UsbSerialManager each time the screen leaves
		// the foreground.
		UsbSerialManager.getInstance().onDeviceStateChange(MyApplication.getCurrentDriver());
	}

	private UsbManager usbManager;

	private void initUsbManager() {
		this.usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
	}

	private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String ACTION_USB_PERMISSION = "com.wch.wchusbdriver.USB_PERMISSION";
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				// A broadcast without the extra counts as denied, because the default is false.
				usbPermissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (usbPermissionGranted) {
					refreshDeviceList("permission access");
				} else {
					showToastRes(R.string.permission_usb_deny);
				}
			} else {
				Log.d("123456789", "......");
			}
		}
	};

	private void setTitleText(String title) {
		TextView titleText = findViewById(R.id.title);
		titleText.setText(title);
	}

	private void setupToolbar(String title) {
		setTitleText(title);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_deviceslist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			int id = item.getItemId();

			//noinspection SimplifiableIfStatement
			if (id == R.id.action_refresh) {
				refreshDeviceList("action_refresh");
				return true;
			} else if (id == R.id.action_jump_main) {
				openMainOnce(true);
				return true;
			} else if (id == R.id.action_switch_language) {
				MyApplication.getInstance().toggleLanguage(false);
				onLanguageChanged();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStatus(int state, String stateDescription) {
	}

	/**
	 * The from argument is only logged. Each call starts its own AsyncTask, so overlapping
	 * refreshes each apply their result and the last to finish wins.
	 */
	private void refreshDeviceList(String from) {
		Logger.verbose(tag, "refreshDeviceList : " + from);

		new AsyncTask<Void, Void, List<String>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected List<String> doInBackground(Void... params) {

				List<String> devices = new ArrayList<>();
				Logger.verbose(tag, "doInBackground : ");
				DeviceClient deviceClient = new DeviceClient();
				// The list gets the IP only when ping returns non-empty text, so the list holds
				// zero or one entry.
				String ip = deviceClient.ping();
				if(!TextUtils.isEmpty(ip)){
					devices.add(ip);
				}
				return devices;
			}

			@Override
			protected void onPostExecute(List<String> devices) {
				Log.v(tag, "onPostExecute");
				showDevices(devices);

			}

			protected void showDevices(List<String> devices) {
				int size = 0;
				// The adapter takes the list before the null check, so a null list reaches it as
				// is and is shown as size 0.
				deviceAdapter.setDevices(devices);
				if(devices != null){
					size = devices.size();
				}
				showSnackbar(size == 0 ? getString(R.string.title_noDevices) : getString(R.string.devices_exist));
				if (size == 0) {
					pendingTask = null;
					updateAttachImage();
					setTitleText(getString(R.string.title_noDevices));
				} else {
					setTitleText(getString(R.string.title_addDevices));
				}
			}

		}.execute((Void) null);

	}

	/**
	 * force bypasses the flag. The menu always passes true, so it can open MainActivity
	 * repeatedly.
	 */
	private void openMainOnce(boolean force) {
		if (force || mainPending) {
			mainPending = false;
			MainActivity.start(this);
		}
	}

	@Override
	protected void onDestroy() {
		UsbReciver.removeListener(this);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch keeps onDestroy reaching super.onDestroy.
		try {
			unregisterReceiver(usbPermissionReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onUsbEvent(String action) {
		// Any USB action resets the pending state and rescans, whatever the action string is.
		pendingTask = null;
		mainPending = true;
		refreshDeviceList("usbIOOperation->" + action);
	}

}
