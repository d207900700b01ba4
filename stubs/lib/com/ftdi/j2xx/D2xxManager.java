package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for FTDI's D2xxManager (the D2XX driver of the FTDI USB serial chip in a meter's cable). There is no
 * USB here: the devices are the ones plugged in with plug(), each a meter that answers what the app writes
 * (see FT_Device).
 */
public class D2xxManager {
	public static final byte FT_BITMODE_RESET = 0x00;
	public static final byte FT_DATA_BITS_8 = 8;
	public static final byte FT_STOP_BITS_1 = 0;
	public static final byte FT_PARITY_NONE = 0;
	public static final short FT_FLOW_NONE = 0x0000;
	public static final byte FT_PURGE_RX = 1;
	public static final byte FT_PURGE_TX = 2;

	private static final List<FT_Device> sDevices = new ArrayList<FT_Device>();
	private static D2xxManager sInstance;

	private D2xxManager() {
	}

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
		if (sInstance == null) {
			sInstance = new D2xxManager();
		}
		return sInstance;
	}

	/** Plugs in a device whose other end answers with meter; gives the device, which records what is written. */
	public static FT_Device plug(FT_Device.Responder meter) {
		FT_Device device = new FT_Device(meter);
		synchronized (sDevices) {
			sDevices.add(device);
		}
		return device;
	}

	public static void unplugAll() {
		synchronized (sDevices) {
			sDevices.clear();
		}
	}

	public int createDeviceInfoList(Context context) {
		synchronized (sDevices) {
			return sDevices.size();
		}
	}

	public int getDeviceInfoList(int count, FtDeviceInfoListNode[] list) {
		int n = Math.min(count, createDeviceInfoList(null));
		for (int i = 0; i < n; i++) {
			list[i] = new FtDeviceInfoListNode();
		}
		return n;
	}

	public FT_Device openByIndex(Context context, int index) {
		FT_Device device;
		synchronized (sDevices) {
			if (index < 0 || index >= sDevices.size()) {
				return null;
			}
			device = sDevices.get(index);
		}
		device.open();
		return device;
	}

	public static class FtDeviceInfoListNode {
	}

	/** The driver could not be loaded; the stand-in always loads. */
	public static class D2xxException extends Exception {
	}
}
