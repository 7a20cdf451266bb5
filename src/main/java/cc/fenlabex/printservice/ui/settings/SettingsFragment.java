/*
 * Builds the settings screen: the saved Bluetooth printer name and MAC, a row that opens the
 * connect screen in the host's container, a test button, and a 58/80 mm receipt width choice.
 * SPUtils stores the width and the printer details. The test button goes through the shared
 * DeviceConnFactoryManager and sends an ESC text command once the port is open. The fragment is
 * registered on the default EventBus from onCreate to onDestroy, and it refreshes the printer
 * labels on the main thread when a Message with what 1000 arrives.
 */
package cc.fenlabex.printservice.ui.settings;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cc.fenlabex.library.command.EscCommand;
import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.callback.Callback;
import cc.fenlabex.printservice.tool.AppExecutors;
import cc.fenlabex.printservice.tool.DeviceConnFactoryManager;
import cc.fenlabex.printservice.tool.SPUtils;
import cc.fenlabex.printservice.ui.connect.ConnectActivity;
import cc.fenlabex.printservice.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment {

    /**
     * The cast in onCreate means this fragment must be hosted by MainActivity; any other host
     * throws ClassCastException.
     */
    private MainActivity activity;

    // Threading Thread Pool
    private AppExecutors appExecutors;

    // Printer Settings
    private TextView tvTest;
    private RadioGroup rgReceiptWidth;

    // BLE
    private TextView tvBluetoothName;
    private TextView tvBluetoothMac;
    private LinearLayout llPrinterDevice;

    // Label Pager Settings
    private View labelPaperSettings;
    private Spinner spCommand;
    private Spinner spLabelGap;
    private EditText etLabelWidth;
    private EditText etLabelHeight;

    /**
     * Holds the manager from the last connect call. The test callback sends through this field, so
     * connect must have assigned it first.
     */
    private DeviceConnFactoryManager deviceConnFactoryManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_settings, null, false);

        // BLE
        llPrinterDevice = contentView.findViewById(R.id.ll_printer_device);
        tvBluetoothName = contentView.findViewById(R.id.tv_ble_name);
        tvBluetoothMac = contentView.findViewById(R.id.tv_ble_mac);
        // ConnectActivity is added into the same fl_container through the host. It lands on the
        // host's fragment stack, so Back in MainActivity pops it again.
        llPrinterDevice.setOnClickListener(view -> activity.addFragmentToActivity(new ConnectActivity(), R.id.fl_container));

        // TEST
        tvTest = contentView.findViewById(R.id.tv_test);
        tvTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect(() -> {
                    EscCommand cmd = new EscCommand();
                    cmd.addText("Welcome!\n\n\n");
                    // Runs straight away when already connected; otherwise openPort decides when
                    // it runs. The three newlines after the text feed blank lines.
                    deviceConnFactoryManager.sendDataImmediately(cmd.getCommand());
                });
            }
        });

        // Receipt Configuration Settings
        rgReceiptWidth = contentView.findViewById(R.id.rg_receipt_width);
        rgReceiptWidth.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the 58 mm button stores 80, including -1 when the
                // group is cleared.
                int width = (checkedId == R.id.rb_receipt_58mm) ? 58 : 80;
                SPUtils.put(getContext(),"receipt_width", width);
            }
        });

        // The default is 80 when nothing is stored. The listener is set before check(), so
        // checking the saved button fires it and writes the same value back.
        int receiptWidth = (Integer) SPUtils.get(getContext(), "receipt_width", 80);
        rgReceiptWidth.check((receiptWidth == 58) ? R.id.rb_receipt_58mm : R.id.rb_receipt_80mm);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every onStart, so a printer chosen in the connect screen shows when this
        // fragment returns.
        tvBluetoothName.setText((String) SPUtils.get(getActivity(), "bluetooth_name", "UNKNOW"));
        tvBluetoothMac.setText((String) SPUtils.get(getActivity(), "bluetooth_mac", "00:00:00:00:00:00"));

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * If the shared manager reports connected, cb runs at once. Otherwise the manager is set up
     * for Bluetooth with the saved name and MAC, or empty strings if none are saved, and openPort
     * receives cb.
     */
    private void connect(Callback cb) {
        deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManager();
        //打开端口
        if (deviceConnFactoryManager == null ||
                !deviceConnFactoryManager.getConnState()) {
            deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManager()
                    .setContext(getActivity())
                    .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
                    .setName((String) SPUtils.get(getActivity(), "bluetooth_name", ""))
                    .setMacAddress((String) SPUtils.get(getActivity(), "bluetooth_mac", ""));

            deviceConnFactoryManager.openPort(cb);
        } else {
            cb.callback();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void action(Message msg) {
        // Only what == 1000 is handled; it repeats the label refresh done in onStart. Other
        // messages on the bus are ignored.
        switch (msg.what) {
            case 1000:
                tvBluetoothName.setText((String) SPUtils.get(getActivity(), "bluetooth_name", "UNKNOW"));
                tvBluetoothMac.setText((String) SPUtils.get(getActivity(), "bluetooth_mac", "00:00:00:00:00:00"));
                break;
        }
    }
}
