/*
 * A discovery session that offers one printer: the Bluetooth printer whose name and MAC address
 * are saved in preferences. When discovery starts, it builds a PrinterInfo whose id is generated
 * from the MAC, with capabilities for 58 mm and 80 mm paper, one 600 dpi resolution and monochrome
 * as the default colour mode. It then reports this printer through addPrinters. The other
 * lifecycle callbacks only log.
 */
package cc.fenlabex.printservice.service.printservice;

import android.bluetooth.BluetoothAdapter;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import cc.fenlabex.printservice.R;
import cc.fenlabex.printservice.tool.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class SNPrinterDiscoverySession extends PrinterDiscoverySession {

    private static final String TAG = "SNPrinterDiscoverySession";

    private final SNPrintService printService;

    /**
     * getDefaultAdapter returns null on a device without Bluetooth; the scan helpers check for
     * this before use.
     */
    private BluetoothAdapter bluetoothAdapter;

    public SNPrinterDiscoverySession(SNPrintService printService) {
        this.printService = printService;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> list) {
        String name = (String) SPUtils.get(printService.getApplicationContext(), "bluetooth_name", "");
        String macAddress = (String) SPUtils.get(printService.getApplicationContext(), "bluetooth_mac", "");
        // no printer saved yet: nothing to list, and the builder refuses an empty name
        if (name.isEmpty()) {
            return;
        }

        // The id is generated from the MAC, so the same saved printer gets the same id in every
        // session.
        PrinterId printerId = printService.generatePrinterId(macAddress);
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, name, PrinterInfo.STATUS_IDLE);
        builder.setDescription(macAddress);
        builder.setIconResourceId(R.mipmap.ic_print_logo);

        PrinterCapabilitiesInfo.Builder capabilitiesBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

        //报表纸
        capabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("58mm", "58mm", 2280, 4000), false);
        // MediaSize takes its dimensions in mils: 2280 mils is about 57.9 mm and 3150 mils about
        // 80.0 mm wide, with heights of 4000 and 6000 mils; only the 80 mm size is marked as
        // default.
        capabilitiesBuilder.addMediaSize(new PrintAttributes.MediaSize("80mm", "80mm", 3150, 6000), true);

        //分辨率
        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("1", "default resolution", 600, 600);
        // A single 600 x 600 dpi resolution, marked as the default.
        capabilitiesBuilder.addResolution(resolution, true);
        // The first argument is the bitmask of supported modes (colour and monochrome); the second
        // is the default, monochrome.
        capabilitiesBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
        builder.setCapabilities(capabilitiesBuilder.build());

        List<PrinterInfo> printers = new ArrayList<>();
        printers.add(builder.build());
        // Reports the one-element list to the print system for this session.
        addPrinters(printers);
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.d(TAG, "onStopPrinterDiscovery()");
    }

    @Override
    public void onValidatePrinters(List<PrinterId> list) {
        Log.d(TAG, "onValidatePrinters()");
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        Log.d(TAG, "onStartPrinterStateTracking()");
    }

    private void scanBluetooth() {
        if (bluetoothAdapter != null) {
            // startDiscovery only begins an asynchronous scan; any devices found are reported
            // later as broadcasts.
            bluetoothAdapter.startDiscovery();
            Log.e(TAG, "开始搜索");
        }
    }

    private void cancelScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        Log.d(TAG, "onStopPrinterStateTracking()");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    }

    /**
     * 根据id获取PrinterInfo
     */
    private PrinterInfo findPrinterInfo(PrinterId printerId) {
        List<PrinterInfo> printers = getPrinters();
        int printersSize = getPrinters().size();
        // A linear search over the printers this session has added; returns null when no id
        // matches.
        for (int i = 0; i < printersSize; ++i) {
            PrinterInfo printerInfo = printers.get(i);
            if (printerInfo.getId().equals(printerId)) {
                return printerInfo;
            }
        }
        return null;
    }
}
