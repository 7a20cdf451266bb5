/*
 * Fragment, hosted by MainActivity, that lists nearby Bluetooth printers and connects to the one
 * the user taps. On view creation it registers a broadcast receiver and checks location
 * permissions. Once they are allowed, it lists bonded devices whose names pass the filter and
 * starts discovery. The receiver then adds found devices that are classic or dual-mode and not
 * bonded, and it restarts discovery each time it finishes. Tapping a row runs connect on a
 * background executor, which shows a loading dialog and opens a port through the shared
 * DeviceConnFactoryManager; later connection-state broadcasts dismiss the dialog and recolour the
 * list.
 */
package cc.fenlabex.printservice.ui.connect;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.adapter.SNBaseAdapter;
import cc.fenlabex.printservice.adapter.SNViewHolder;
import cc.fenlabex.printservice.service.keepalive.KeepAliveService;
import cc.fenlabex.printservice.tool.AppExecutors;
import cc.fenlabex.printservice.tool.AppToast;
import cc.fenlabex.printservice.tool.DeviceConnFactoryManager;
import cc.fenlabex.printservice.tool.DialogHelper;
import cc.fenlabex.printservice.tool.Permission;
import cc.fenlabex.printservice.tool.SPUtils;
import cc.fenlabex.printservice.ui.main.MainActivity;
import cc.fenlabex.printservice.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ConnectActivity extends Fragment {

	private final static String TAG = "ConnectActivity";
	/**
	 * Scheduling a job with an id that is already scheduled replaces the earlier job, so repeated
	 * connects leave a single keep-alive job.
	 */
	private final static int JOB_INFO_ID = 1000;
	private static final int REQUEST_SCAN_CODE = 1002;
	public static final int SETTING_REQUEST_CODE = 10;
	public final static int REQUEST_ENABLE_BT = 1003;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	private RecyclerView rvBluetoothList;
	/**
	 * Static, so the list is shared by every instance of this fragment. It is cleared on each view
	 * creation and each pull-to-refresh.
	 */
	private static List<BluetoothDevice> mPeripheralList = new ArrayList<>();
	private BluetoothAdapter bluetoothAdapter;
	private IntentFilter intentFilter;
	private LoadingDialog dialog;
	private AppExecutors executors;
	private AppOpsManager appOpsManager;
	private AppExecutors appExecutors;
	/**
	 * Name substrings read from R.array.legitimate. A device is listed only if its name contains
	 * at least one of them.
	 */
	private String[] LEGITIMATE;
	private MainActivity activity;

	private static final long JOB_PERIODIC = 10 * 1000;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity, since the cast throws otherwise. The toolbar and the
		// dialog callbacks use it to remove this fragment.
		activity = (MainActivity) getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.fragment_connect, null, false);

		Toolbar toolbar = inflate.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
		toolbar.setNavigationOnClickListener(view -> activity.removeFragmentToActivity(this));

		executors = new AppExecutors();
		LEGITIMATE = getResources().getStringArray(R.array.legitimate);
		SwipeRefreshLayout swipeRefreshLayout = inflate.findViewById(R.id.srl_refresh);
		// The spinner is stopped right away and does not wait for the scan. The list is emptied
		// first so bonded devices are re-added to an empty list.
		swipeRefreshLayout.setOnRefreshListener(() -> {
			mPeripheralList.clear();
			checkBleState();
			swipeRefreshLayout.setRefreshing(false);

		});
		rvBluetoothList = inflate.findViewById(R.id.rv_ble_list);
		rvBluetoothList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		rvBluetoothList.setAdapter(new SNBaseAdapter<BluetoothDevice>(getContext(), R.layout.item_ble_info, mPeripheralList) {
			@Override
			protected void convert(SNViewHolder holder, BluetoothDevice device, int position) {
				TextView tv_title = holder.findViewById(R.id.tv_title);
				tv_title.setText(mPeripheralList.get(position).getName());
				TextView tv_sub_title = holder.findViewById(R.id.tv_sub_title);
				tv_sub_title.setText(mPeripheralList.get(position).getAddress());
				if (DeviceConnFactoryManager.getDeviceConnFactoryManager().getConnState() && DeviceConnFactoryManager.getDeviceConnFactoryManager().getMacAddress()!=null && DeviceConnFactoryManager.getDeviceConnFactoryManager().getMacAddress().equals(device.getAddress())){
					tv_title.setTextColor(Color.GREEN);
					tv_sub_title.setTextColor(Color.GREEN);
				}else{
					tv_title.setTextColor(Color.DKGRAY);
					tv_sub_title.setTextColor(Color.DKGRAY);
				}
				// connect runs on the network executor because it can sleep and open a port, which
				// must not block the UI thread.
				holder.itemView.setOnClickListener(v ->
						appExecutors.getNetworkIO().execute(() ->
								connect(device.getAddress(), device.getName())));
			}
		});
		// One receiver handles discovery results, discovery end and connection-state changes. It
		// is unregistered in onDestroy.
		intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(DeviceConnFactoryManager.ACTION_CONN_STATE);
		getContext().registerReceiver(mFindBluetoothReceiver, intentFilter);
		mPeripheralList.clear();
		// Must be set before permission() below, which may post the lack-permission dialog on its
		// main-thread executor. Row clicks also rely on it.
		appExecutors = new AppExecutors();
		BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		permission();

		return inflate;
	}

	private void permission() {
		appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
		// Permissions are requested when any is missing. When all are held, an ignored op
		// shows the lack-permission dialog, and any other result starts the scan.
		int checkOp = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION, Process.myUid(), getContext().getPackageName());
		List<String> permissions = Permission.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissions != null && permissions.size() > 0) {
			//没有权限
			Permission.requestPermission(getActivity(), PERMISSION_REQUEST_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			//有权限没有开启定位
			if (permissions != null && checkOp == AppOpsManager.MODE_IGNORED) {
				// Choosing cancel in the dialog closes this fragment.
				appExecutors.getMainThread().execute(() -> {
					//提示缺少权限
					DialogHelper.showLackPermissionDialog(getActivity(), getString(R.string.str_warning), String.format(getString(R.string.str_permission_warn_message), getString(R.string.str_bluetooth_discovery_peripherals)), getString(R.string.str_cancel), getString(R.string.str_setting), SETTING_REQUEST_CODE, (dialog, which) -> activity.removeFragmentToActivity(this)
					);
				});
			} else {
				init();
			}
		}
	}

	private void init() {
		checkBleState();
	}

	/**
	 * 检测蓝牙连接状态
	 */
	private void checkBleState() {
		// Does nothing when the device has no Bluetooth adapter or after onDestroy has cleared it.
		// When Bluetooth is off, it asks the user to turn it on, and onActivityResult runs this
		// again on RESULT_OK.
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				//蓝牙已开启
				addPairedList();
				scanBluetooth();
			} else {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Denied: the lack-permission dialog is shown. Granted but the coarse-location op is
		// ignored: the fragment closes without a dialog. Otherwise scanning starts.
		if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
			if (!Permission.validatePermission(grantResults)) {
				appExecutors.getMainThread().execute(() -> {
					//提示缺少权限
					DialogHelper.showLackPermissionDialog(getActivity(), getString(R.string.str_warning), String.format(getString(R.string.str_permission_warn_message), getString(R.string.str_bluetooth_discovery_peripherals)), getString(R.string.str_cancel), getString(R.string.str_setting), SETTING_REQUEST_CODE, (dialog1, which) -> activity.removeFragmentToActivity(this)
					);
				});
			} else {
				int checkOp = appOpsManager.noteOp(AppOpsManager.OPSTR_COARSE_LOCATION, Process.myUid(), getActivity().getPackageName());
				if (checkOp == AppOpsManager.MODE_IGNORED) {
					activity.removeFragmentToActivity(this);
				} else {
					init();
				}
			}
		}
	}

	/**
	 * 页面返回结果回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//如果结果不是成功，直接返回
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		//如果是开启蓝牙的回调，重新检测蓝牙状态
		if (REQUEST_ENABLE_BT == requestCode) {
			checkBleState();
		}
	}

	private WebPrintServiceConnection webPrintServiceConnection;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		getContext().unregisterReceiver(mFindBluetoothReceiver);
		if (webPrintServiceConnection != null) {
			getContext().unbindService(webPrintServiceConnection);
		}
		// Clearing the adapter makes scanBluetooth, cancelScan and checkBleState skip their work
		// if they are called after destruction.
		bluetoothAdapter = null;
	}

	private void scanBluetooth() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.startDiscovery();
		}
	}

	private void cancelScan() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	/**
	 * 保存配对的蓝牙打印机信息
	 */
	private synchronized void addPairedList() {
		// Runs on the caller's thread, which is the UI thread for its callers here, so the adapter
		// is notified directly. Bonded devices are added without a duplicate check.
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		if (bondedDevices.size() > 0) {
			for (final BluetoothDevice device : bondedDevices) {
				if (verifyLegalEquipment(device)) {
					mPeripheralList.add(device);
				}
			}
		}
		rvBluetoothList.getAdapter().notifyDataSetChanged();
	}

	/**
	 * 添加扫描的蓝牙打印机信息
	 *
	 * @param device
	 */
	private synchronized void addDevice(BluetoothDevice device) {
		// Devices without an address or a non-empty name are dropped before the name filter is
		// applied.
		if (device.getAddress() == null || device.getName() == null || device.getName().isEmpty()) {
			return;
		}
		if (!verifyLegalEquipment(device)) {
			return;
		}
		// The flag stays true unless an entry with the same address is already listed. Example: if
		// the list holds a device with address X and X is found again, the flag becomes false and
		// nothing is added.
		boolean isExist = true;
		for (int i = 0; i < mPeripheralList.size(); i++) {
			if (mPeripheralList.get(i).getAddress().equals(device.getAddress())) {
				isExist = false;
			}
		}
		//判断设备重复,搜索处的蓝牙设备如果重复则不添加
		if (isExist) {
			mPeripheralList.add(device);
		}
		// Discovery broadcasts can arrive off the UI thread, so the refresh is posted there.
		getActivity().runOnUiThread(() ->
				rvBluetoothList.getAdapter().notifyDataSetChanged());
	}

	private boolean verifyLegalEquipment(BluetoothDevice device) {
		String name = device.getName();
		// A name must be non-empty, at most 15 characters long, and contain some LEGITIMATE entry.
		// A 16-character name is rejected even if it contains a match.
		if (name == null || name.isEmpty() || name.length() > 15) {
			return false;
		}
		for (String s : LEGITIMATE) {
			if (name.contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 连接蓝牙打印机
	 *
	 * @param address
	 */
	private void connect(String address, String name) {
		// A showing loading dialog means a connect is already under way, so further taps are
		// ignored until it is dismissed.
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		getActivity().runOnUiThread(() -> showLoadDialog(getString(R.string.str_connecting)));
		//检查连接
		if (DeviceConnFactoryManager.getDeviceConnFactoryManager() != null && DeviceConnFactoryManager.getDeviceConnFactoryManager().getConnState()) {
			DeviceConnFactoryManager.getDeviceConnFactoryManager().closePort();
			// 等待断开后再次连接
			SystemClock.sleep(200);
		}
		// Exceptions thrown while setting up or opening only dismiss the dialog. Failures reported
		// later arrive as CONN_STATE_FAILED broadcasts.
		try {
			DeviceConnFactoryManager.getDeviceConnFactoryManager()
					.setMacAddress(address)
					.setContext(getContext())
					.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
					.setName(name)
					.openPort(() -> {
						// Once openPort's callback runs, the name and MAC are saved under these
						// keys, KeepAliveService is scheduled every JOB_PERIODIC, and a Message
						// with what = JOB_INFO_ID (1000) is posted on EventBus.
						SPUtils.put(getContext(), "bluetooth_name", name);
						SPUtils.put(getContext(), "bluetooth_mac", address);
						JobScheduler scheduler = (JobScheduler) getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
						scheduler.schedule(new JobInfo.Builder(JOB_INFO_ID, new ComponentName(getContext(), KeepAliveService.class))
								.setPeriodic(JOB_PERIODIC).build());
						Message message = Message.obtain();
						message.what = JOB_INFO_ID;
						EventBus.getDefault().post(message);
					});
		} catch (Exception e) {
			e.printStackTrace();
			dismiss();
		}
	}

	/**
	 * 蓝牙扫描广播接收器
	 */
	private final BroadcastReceiver mFindBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only unbonded classic or dual-mode devices are taken here, because bonded ones
				// are already added by addPairedList.
				if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						addDevice(device);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				//搜索完成的广播
				if (dialog != null && dialog.isShowing()) {
					// While the loading dialog is showing, discovery is not restarted, so scanning
					// stays stopped during a connect.
					return;
				}
				//重新扫描
				scanBluetooth();
			} else if (DeviceConnFactoryManager.ACTION_CONN_STATE.equals(action)) {
				// If the extra is absent, 0x90 is used and compared against the three states like
				// any other value.
				int connect_state = intent.getIntExtra(DeviceConnFactoryManager.STATE, 0x90);
				//连接成功
				if (DeviceConnFactoryManager.CONN_STATE_CONNECTED == connect_state) {
					dismiss();
					getActivity().runOnUiThread(() -> {
						AppToast.snackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_connected));
						rvBluetoothList.getAdapter().notifyDataSetChanged();
					});
				} else if (DeviceConnFactoryManager.CONN_STATE_DISCONNECT == connect_state) {
					//连接断开
					getActivity().runOnUiThread(() -> {
						AppToast.snackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_disconnect));
						rvBluetoothList.getAdapter().notifyDataSetChanged();
					});
				} else if (DeviceConnFactoryManager.CONN_STATE_FAILED == connect_state) {
					//连接失败
					dismiss();
					scanBluetooth();
					getActivity().runOnUiThread(() -> AppToast.snackbar(getActivity().getWindow().getDecorView(), getString(R.string.str_connect_fail)));
				}
			}
		}
	};

	/**
	 * 展示加载弹窗
	 *
	 * @param message 展示文字
	 */
	private void showLoadDialog(final String message) {
		getActivity().runOnUiThread(() -> {
			// A new dialog is made only when none is showing. If one is already showing, only its
			// message changes, so repeated calls never stack dialogs.
			if (dialog == null || !dialog.isShowing()) {
				dialog = new LoadingDialog(getActivity());
			}
			dialog.setMessage(message);
			if (!dialog.isShowing()) {
				dialog.show();
			}
		});
	}

	private void dismiss() {
		// Posted to the UI thread so that callers on the network executor or in the receiver can
		// use it.
		getActivity().runOnUiThread(() -> {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		});

	}

	private class HttpPrintServiceConnect implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	private class WebPrintServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}
}
