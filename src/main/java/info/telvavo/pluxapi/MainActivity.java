/*
 * Android activity that drives one bioplux and one BITalino communication object from buttons, and
 * shows the connection state, the elapsed acquisition time and a Bluetooth scan list. Clicks call
 * the communication objects directly. Results come back either through the two data-callback
 * methods or as broadcasts handled by one receiver, which init() registers and onDestroy()
 * unregisters. The shared fields address, initialTimeStamp, baseFreq and frequencyDivisor tie
 * these paths together: picking a list entry sets address, start actions set initialTimeStamp, and
 * the callbacks compare frame identifiers with address and measure elapsed time from
 * initialTimeStamp.
 */
package info.telvavo.pluxapi;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import info.telvavo.pluxapi.bioplux.BiopluxCommunication;
import info.telvavo.pluxapi.bioplux.BiopluxCommunicationFactory;
import info.telvavo.pluxapi.bioplux.BiopluxException;
import info.telvavo.pluxapi.bioplux.OnBiopluxDataAvailable;
import info.telvavo.pluxapi.bioplux.utils.BiopluxFrame;
import info.telvavo.pluxapi.bioplux.utils.CommandReplyString;
import info.telvavo.pluxapi.bioplux.utils.EventData;
import info.telvavo.pluxapi.bioplux.utils.Schedules;
import info.telvavo.pluxapi.bioplux.utils.Source;
import info.telvavo.pluxapi.bitalino.BITalinoCommunication;
import info.telvavo.pluxapi.bitalino.BITalinoCommunicationFactory;
import info.telvavo.pluxapi.bitalino.BITalinoException;
import info.telvavo.pluxapi.bitalino.BITalinoFrame;
import info.telvavo.pluxapi.bitalino.bth.BTHDeviceScan;
import info.telvavo.pluxapi.bitalino.bth.OnBITalinoDataAvailable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements OnBiopluxDataAvailable, OnBITalinoDataAvailable	{

	private final String TAG = this.getClass().getSimpleName();

	BiopluxCommunication bioplux;
	BITalinoCommunication bitalino;
	BTHDeviceScan bthDeviceScan;

	private RadioButton rBO1, rBO2, rBO3, rBO4;
	private TextView mAddress, mState, mElapsedTime, mNumberBytes;
	private DeviceListAdapter mDeviceListAdapter;
	/**
	 * Each holds 0 or 1, mirroring one digital-output radio button; the trigger button sends only
	 * o1 and o2.
	 */
	int o1 = 0, o2 = 0, o3 = 0, o4 = 0;
	String address, name;
	/**
	 * sampleRate and channels are used only by the BITalino start call; baseFreq and
	 * frequencyDivisor feed the bioplux start calls and the frame-logging interval.
	 */
	int sampleRate = 1000;
	final int[] channels = new int[]{0, 1};
	float baseFreq = 1000;
	int frequencyDivisor = 1;
	/**
	 * Epoch milliseconds; initialTimeStamp stays 0 until an acquisition start, so getTime() before
	 * then reports time since the epoch.
	 */
	long finalTimeStamp, initialTimeStamp;
	private boolean isLedOff = false;

	/**
	 * <p>
	 * Android Activity Life-Cycle
	 * </p>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final Button connectButton = findViewById(R.id.connect_button);
		final Button disconnectButton = findViewById(R.id.disconnect_button);
		final Button startButton = findViewById(R.id.start_button);
		final Button stopButton = findViewById(R.id.stop_button);
		final Button descriptionButton = findViewById(R.id.description_button);
		final Button versionButton = findViewById(R.id.version_button);
		final Button resetButton = findViewById(R.id.reset_button);
		final Button getTimeButton = findViewById(R.id.get_time_button);
		final Button setTimeButton = findViewById(R.id.set_time_button);
		final Button addScheduleButton = findViewById(R.id.add_schedule_button);
		final Button getSchedulesButton = findViewById(R.id.get_schedules_button);
		final Button scanButton = findViewById(R.id.scanBtn);
		final Button triggerButton = findViewById(R.id.triggerButton);
		rBO1 = findViewById(R.id.rBO1);
		rBO2 = findViewById(R.id.rBO2);
		rBO3 = findViewById(R.id.rBO3);
		rBO4 = findViewById(R.id.rBO4);
		mAddress = findViewById(R.id.addressTextView);
		mState = findViewById(R.id.stateTextView);
		mElapsedTime = findViewById(R.id.elapsedTimeTextView);
		mNumberBytes = findViewById(R.id.nBytes_tv);
		final ListView deviceScanList = findViewById(R.id.listView);
		mDeviceListAdapter = new DeviceListAdapter();
		deviceScanList.setAdapter(mDeviceListAdapter);

		bthDeviceScan = new BTHDeviceScan(this);

		// Default address shown until a scanned device is picked; connect reads address at click
		// time, so a later list selection changes the target.
		address = "00:11:22:33:44:55";
		/* BITALINO - BLUETOOTH */
		bitalino = new BITalinoCommunicationFactory().getCommunication(Communication.BTH, getBaseContext(), this);
		bioplux = new BiopluxCommunicationFactory().getCommunication(Communication.BTH, this, this);

		mAddress.setText(address);

		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each device has its own try block, so a failure on the BITalino connect still
				// lets the bioplux connect run.
				try {
					bitalino.connect(address);
				} catch (BITalinoException e) {
					e.printStackTrace();
				}
				try {
					bioplux.connect(address);
				} catch (BiopluxException e) {
					e.printStackTrace();
				}
			}
		});

		descriptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					bitalino.state();
				} catch (BITalinoException e) {
					e.printStackTrace();
				}
			}
		});

		versionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					bitalino.getVersion();
				} catch (BITalinoException e) {
					e.printStackTrace();
				}
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Sends a battery command with the value 50 to the BITalino; any reply is
					// expected through the broadcast receiver.
					bitalino.battery(50);
				} catch (BITalinoException e) {
					e.printStackTrace();
				}
			}
		});

		disconnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					bitalino.disconnect();
				} catch (BITalinoException e) {
					e.printStackTrace();
				}
				try {
					bioplux.disconnect();
				} catch (BiopluxException e) {
					e.printStackTrace();
				}
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Starts the BITalino on channels 0 and 1 at 1000 Hz, then builds two bioplux
					// sources that differ only in port number and byte argument (1 versus 63).
					bitalino.start(channels, sampleRate);
				} catch (BITalinoException e) {
					e.printStackTrace();
				}

				List<Source> sources = new ArrayList<>();

				Source source = new Source(1, 16, (byte) 1, 250);
				sources.add(source);
				Source source2 = new Source(2, 16, (byte) 63, 250);
				sources.add(source2);
				try {
					bioplux.start(baseFreq, sources);
				} catch (BiopluxException e) {
					e.printStackTrace();
				}

				// Stamped after both start calls, even if either one threw, so elapsed time counts
				// from this click.
				initialTimeStamp = Calendar.getInstance().getTimeInMillis();
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					bitalino.stop();
				} catch (BITalinoException e) {
					e.printStackTrace();
				}
				try {
					bioplux.stop();
				} catch (BiopluxException e) {
					e.printStackTrace();
				}
			}
		});

		getTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					bioplux.getTime();
					// The phone's clock in epoch seconds goes into an 8-byte big-endian buffer;
					// the loop walks indexes 7 down to 4, printing the low four bytes in reverse.
					// Example: 0x12345678 fills 00 00 00 00 12 34 56 78 and logs "78 56 34 12 ".
					// The logged value is computed locally, not read from the device reply.
					byte[] startTime = ByteBuffer.allocate(8).putLong(TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis())).array();
					String timeHex = "";
					for (int j = startTime.length - 1; j > 3; j--) {
						timeHex += String.format("%02X ", startTime[j]);
					}
					Log.d(TAG, "Time: " + timeHex);
				} catch (BiopluxException e) {
					e.printStackTrace();
				}
			}
		});

		setTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Sends the phone's current time to the bioplux as whole epoch seconds; the
					// milliseconds are truncated.
					bioplux.setTime(TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis()));
				} catch (BiopluxException e) {
					e.printStackTrace();
				}
			}
		});

		addScheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				List<Source> sources = new ArrayList<>();
				// Four sources on ports 1 to 4 share the same settings, with 1 as the last
				// argument instead of the 250 used by the start button.
				sources.add(new Source(1, 16, (byte) 1, 1));
				sources.add(new Source(2, 16, (byte) 1, 1));
				sources.add(new Source(3, 16, (byte) 1, 1));
				sources.add(new Source(4, 16, (byte) 1, 1));

				// The schedule starts 10 seconds after the current epoch second, with duration
				// 120, no repeats and a repeat period of 0.
				long dateStart = TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis()) + 10;
				long duration = 120;
				int nRepeats = 0;
				long repeatPeriod = 0;

				try {
					bioplux.addSchedule(dateStart, duration, nRepeats, repeatPeriod, baseFreq, sources);
				} catch (BiopluxException e) {
					e.printStackTrace();
				}
			}
		});

		getSchedulesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					bioplux.getSchedules();
				} catch (BiopluxException e) {
					e.printStackTrace();
				}
			}
		});

		triggerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Snapshot of o1 and o2 at click time; o3 and o4 are never sent.
				final int[] digitalChannels = new int[]{o1, o2};

				try {
					bitalino.trigger(digitalChannels);
				} catch (BITalinoException e) {
					e.printStackTrace();
				}
			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first means the list shows only devices found by this discovery; it is
				// redrawn when the receiver adds the next device and calls notifyDataSetChanged.
				mDeviceListAdapter.clear();
				bthDeviceScan.doDiscovery();
			}
		});

		rBO1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The setChecked call below overrides this toggle, so after each click the button
				// is checked exactly when o1 is 1.
				rBO1.toggle();
				if (o1 == 0) {
					o1 = 1;
					rBO1.setChecked(true);
				}
				else {
					o1 = 0;
					rBO1.setChecked(false);
				}
			}
		});

		rBO2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flip as the other buttons without the toggle call; the end state is
				// identical because setChecked decides it.
				if (o2 == 0) {
					o2 = 1;
					rBO2.setChecked(true);
				}
				else {
					o2 = 0;
					rBO2.setChecked(false);
				}
			}
		});

		rBO3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rBO3.toggle();
				if (o3 == 0) {
					o3 = 1;
					rBO3.setChecked(true);
				}
				else {
					o3 = 0;
					rBO3.setChecked(false);
				}
			}
		});

		rBO4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rBO4.toggle();
				if (o4 == 0) {
					o4 = 1;
					rBO4.setChecked(true);
				}
				else {
					o4 = 0;
					rBO4.setChecked(false);
				}
			}
		});

		deviceScanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen entry's address becomes the target for later connect clicks and for
				// the identifier checks on frames and device broadcasts.
				BDevice device = mDeviceListAdapter.getDevice(position);
				address = device.deviceAddress;
				name = device.deviceName;
				mAddress.setText(address);
			}
		});

		// The receiver must be registered here for state, scan and reply broadcasts to reach this
		// activity.
		init();
	}

	/******************************************************************/
	/************************** EVENT RECEIVER ************************/
	/******************************************************************/
	/**
	 * <p>
	 * Include and listen all events and data that the Plux API sends.
	 */
	public void init() {
		// From API 33, a runtime-registered receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, which still covers the
		// ACTION_DEVICE rebroadcast sent from onReceive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mUpdateReceiver, makeUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mUpdateReceiver, makeUpdateIntentFilter());
		}
	}

	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Dispatches on the action string; each branch reads only its own extras, and actions
			// outside the filter never arrive.
			final String action = intent.getAction();

			/* STATUS CHANGED **/
			if ("info.telvavo.pluxapi.ACTION_STATE_CHANGED".equals(action)) {

				final String identifier = intent.getStringExtra("info.telvavo.pluxapi.IDENTIFIER");
				// A missing state extra defaults to 0 before mapping; states other than CONNECTED
				// and DISCONNECTED change nothing. mConnected is local and only logged.
				final Constants.States state = Constants.States.getStates(intent.getIntExtra("info.telvavo.pluxapi.EXTRA_STATE_CHANGED", 0));
				boolean mConnected = false;

				switch (state) {
					case CONNECTED:
						mConnected = true;
						mState.setText("Connected");
						Log.i(TAG, "Device " + identifier + ": " + mConnected);
						break;
					case DISCONNECTED:
						mConnected = false;
						mState.setText("Disconnected");
						Log.i(TAG, "Device " + identifier + ": " + mConnected);
						break;
				}

			}
			/* DATA AVAILABLE **/
			else if ("info.telvavo.pluxapi.ACTION_DATA_AVAILABLE".equals(action)) {

				if (intent.hasExtra("info.telvavo.pluxapi.EXTRA_DATA")) {

					BITalinoFrame frames = intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_DATA");

					// Refreshes the elapsed-time label for each data broadcast, then logs the
					// frame.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mElapsedTime.setText(getTime());
						}
					});

					Log.d(TAG, frames.toString());
				}
			}
			/* EVENT AVAILABLE **/
			else if ("info.telvavo.pluxapi.ACTION_EVENT_AVAILABLE".equals(action)) {

				EventData event = intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_EVENT");
				String str = "[" + event.identifier + "] ";

				// The two descriptions are checked independently; an onBody value other than 0 or
				// 1 logs nothing.
				if(event.eventDescription.equals("info.telvavo.pluxapi.ON_BODY_EVENT")) {
					switch (event.onBody) {
						case 0:
							Log.i(TAG, str + "OnBody: " + false);
							break;
						case 1:
							Log.i(TAG, str + "OnBody: " + true);
							break;
					}
				}
				if(event.eventDescription.equals("info.telvavo.pluxapi.BATTERY_EVENT")) {
					Log.i(TAG, str + "Battery Level: " + event.batteryLevel);
				}
			}
			/* DEVICE AVAILABLE **/
			else if ("info.telvavo.pluxapi.ACTION_DEVICE".equals(action)) {

				final String identifier = intent.getStringExtra("info.telvavo.pluxapi.IDENTIFIER");

				PluxDevice pluxDevice = intent.getParcelableExtra("info.telvavo.pluxapi.PLUX_DEVICE");

				Log.d(TAG, pluxDevice.toString());

				final List<Source> sources = new ArrayList<>();

				// Both sources use frequencyDivisor (1) as their last argument, unlike the fixed
				// 250 in the start button.
				Source source = new Source(1, 16, (byte) 1, frequencyDivisor);
				sources.add(source);
				Source source2 = new Source(2, 16, (byte) 63, frequencyDivisor);
				sources.add(source2);

				// Only the selected address starts streaming, and the elapsed-time origin resets
				// just before the start command.
				if (identifier.equals(address)) {

					initialTimeStamp = Calendar.getInstance().getTimeInMillis();

					try {
						bioplux.start(baseFreq, sources);
					} catch (BiopluxException e) {
						e.printStackTrace();
					}
				}
			}
			/* COMMAND REPLY **/
			else if ("info.telvavo.pluxapi.ACTION_COMMAND_REPLY".equals(action)) {

				final String identifier = intent.getStringExtra("info.telvavo.pluxapi.IDENTIFIER");
				Log.d(TAG, identifier);

				// The reply is dispatched by its exact runtime class, so a subclass of any listed
				// type matches no branch and is ignored.
				if(intent.hasExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY") && intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY") != null) {
					if(intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY").getClass().equals(PluxDevice.class)) {

						PluxDevice pluxDevice = intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY");

						// A PluxDevice reply is rebroadcast as ACTION_DEVICE with the same
						// identifier; this receiver then handles it in the device branch, so such
						// a reply for the selected address starts a bioplux acquisition.
						Intent readyIntent = new Intent("info.telvavo.pluxapi.ACTION_DEVICE");
						readyIntent.putExtra("info.telvavo.pluxapi.PLUX_DEVICE", pluxDevice);
						readyIntent.putExtra("info.telvavo.pluxapi.IDENTIFIER", identifier);

						sendBroadcast(readyIntent);

						Log.d(TAG, "Version: " + pluxDevice.toString());
					}
					else if(intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY").getClass().equals(EventData.class)) {

						final EventData eventData = intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY");

						if(eventData.eventDescription.equals("info.telvavo.pluxapi.BATTERY_EVENT")) {
							Log.d(TAG, "Battery level: " + eventData.getBatteryLevel());
						}
					}
					else if(intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY").getClass().equals(CommandReplyString.class)) {

						final CommandReplyString replyString = intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY");

						Log.d(TAG, "EXTRA_COMMAND_REPLY: " + replyString.getCommandReply());
					}
					else if(intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY").getClass().equals(Schedules.class)) {

						final Schedules schedules = intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_COMMAND_REPLY");

						Log.d(TAG, "EXTRA_COMMAND_REPLY: " + schedules.toString());
					}
				}
			}
			/* DEVICE SCAN **/
			else if ("info.telvavo.pluxapi.ACTION_MESSAGE_SCAN".equals(action)) {

				// Each scan result becomes a name and address entry; addDevice skips one equal to
				// an entry already listed, then the adapter is told to redraw.
				final BluetoothDevice device = intent.getParcelableExtra("info.telvavo.pluxapi.EXTRA_DEVICE_SCAN");

				if (!mDeviceListAdapter.mDevices.contains(device)) {
					mDeviceListAdapter.addDevice(new BDevice(device.getName(), device.getAddress()));
					mDeviceListAdapter.notifyDataSetChanged();
				}
			}
			/* LOG_AVAILABLE **/
			else if("info.telvavo.pluxapi.ACTION_LOG_AVAILABLE".equals(action)) {

				if(intent.hasExtra("info.telvavo.pluxapi.EXTRA_LOG")) {

					final String payload = intent.getStringExtra("info.telvavo.pluxapi.EXTRA_LOG");

					Log.d(TAG, "payload: " + payload);
				}
			}
			/* UPDATE_TIME **/
			else if("info.telvavo.pluxapi.UPDATE_TIME".equals(action)) {

				if(intent.hasExtra("info.telvavo.pluxapi.EXTRA_TIME")) {
					// The label takes the broadcast's preformatted string as is, bypassing
					// getTime().
					mElapsedTime.setText(intent.getStringExtra("info.telvavo.pluxapi.EXTRA_TIME"));
				}
			}
		}

	};

	/**
	 * <p>
	 * Information that can be received from the Plux API.
	 *
	 * @return Some information from Plux API
	 */
	private static IntentFilter makeUpdateIntentFilter() {
		// Lists exactly the eight actions onReceive handles; adding a branch there requires adding
		// its action here.
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("info.telvavo.pluxapi.ACTION_STATE_CHANGED");
		intentFilter.addAction("info.telvavo.pluxapi.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("info.telvavo.pluxapi.ACTION_EVENT_AVAILABLE");
		intentFilter.addAction("info.telvavo.pluxapi.ACTION_DEVICE");
		intentFilter.addAction("info.telvavo.pluxapi.ACTION_COMMAND_REPLY");
		intentFilter.addAction("info.telvavo.pluxapi.ACTION_MESSAGE_SCAN");
		intentFilter.addAction("info.telvavo.pluxapi.ACTION_LOG_AVAILABLE");
		intentFilter.addAction("info.telvavo.pluxapi.UPDATE_TIME");
		return intentFilter;
	}

	//******************************************************************
	//************************* OPTIONAL UI UPDATE *********************
	//******************************************************************

	// ELAPSED TIME SINCE ACQUISITION START, AS HH:MM:SS
	private String getTime() {

		// Also updates finalTimeStamp as a side effect. Each unit subtracts the whole larger
		// units; for 3,725,000 ms the hours are 1, the minutes 62 - 60 = 2 and the seconds 3725 -
		// 3720 = 5, giving "01:02:05".
		finalTimeStamp = Calendar.getInstance().getTimeInMillis();
		long diffTime = finalTimeStamp - initialTimeStamp;

		return String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(diffTime),
				TimeUnit.MILLISECONDS.toMinutes(diffTime) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diffTime)),
				TimeUnit.MILLISECONDS.toSeconds(diffTime) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffTime)));
	}

	float vcc = 2.5f;
	float gain = 1100;

	// CONVERT TO MILIVOLTS
	public float valueConversion(int code) {
		// Scales a 16-bit code to the 2.5 V reference, divides by the gain of 1100 and converts to
		// millivolts; code 32768 gives 0.5 × 2.5 / 1100 × 1000 ≈ 1.136 mV.
		return (float) ((code / (Math.pow(2, 16)) * vcc / gain) * 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration from init(); the bioplux object's own receivers are released
		// only when it was created.
		unregisterReceiver(mUpdateReceiver);
		if (bioplux != null) {
			bioplux.unregisterReceivers();
		}
	}

	/**
	 * Counts frames from the selected address since the activity was created; stopping does not
	 * reset it.
	 */
	private int frameCount = 0;

	@Override
	public void onBiopluxDataAvailable(final BiopluxFrame biopluxFrame) {

		// runOnUiThread runs the label update on the main thread whatever thread delivers the
		// frame.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mElapsedTime.setText(getTime());
			}
		});

		if (biopluxFrame.getIdentifier().equals(address)) {

			frameCount++;

			// baseFreq / frequencyDivisor is 1000.0, so every 1000th matching frame is logged: at
			// frameCount 1000 the remainder is 0 and the frame is logged, at 1500 it is 500 and
			// nothing is logged.
			if (frameCount % (baseFreq / frequencyDivisor) == 0) {
				Log.d(TAG, "D1: " + biopluxFrame.toString());
			}
		}
	}

	@Override
	public void onBITalinoDataAvailable(final BITalinoFrame bitalinoFrame) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mElapsedTime.setText(getTime());
			}
		});

		Log.d(TAG, bitalinoFrame.toString());
	}

	/**
	 * Backs the scan ListView with BDevice entries in discovery order; an item's id is simply its
	 * position.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private ArrayList<BDevice> mDevices;
		private LayoutInflater mInflator;

		public DeviceListAdapter() {
			super();
			mDevices = new ArrayList<BDevice>();
			mInflator = MainActivity.this.getLayoutInflater();
		}

		public void addDevice(BDevice device) {
			if (!mDevices.contains(device)) {
				mDevices.add(device);
			}
		}

		public BDevice getDevice(int position) {
			return mDevices.get(position);
		}

		public void clear() {
			mDevices.clear();
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				// Inflates a row only when no recycled view is given; the ViewHolder stored in the
				// tag lets reused rows skip findViewById.
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();
				viewHolder.deviceAddress = view
						.findViewById(R.id.device_address);
				viewHolder.deviceName = view
						.findViewById(R.id.device_name);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			BDevice device = mDevices.get(i);
			final String deviceName = device.deviceName;
			// A null or empty name shows "Unknown device", while the address is always shown.
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText("Unknown device");
			viewHolder.deviceAddress.setText(device.deviceAddress);

			return view;
		}
	}

	/**
	 * Static so it holds no reference to the activity; it caches only the two text views of a row.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
	}
}
