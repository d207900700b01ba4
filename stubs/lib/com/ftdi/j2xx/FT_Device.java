package com.ftdi.j2xx;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stands in for FTDI's FT_Device, an opened FTDI USB serial port. Whatever the app writes is handed to the
 * Responder, the meter at the other end of the cable; its answer waits in the receive queue for getQueueStatus()
 * and read(). Line settings are accepted as given.
 */
public class FT_Device {
	/** The meter on the cable: answers the bytes of one write (null or empty: no answer). */
	public interface Responder {
		byte[] answer(byte[] written);
	}

	private final Responder mMeter;
	private final ArrayDeque<Byte> mReceived = new ArrayDeque<Byte>();
	private boolean mOpen;

	FT_Device(Responder meter) {
		mMeter = meter;
	}

	synchronized void open() {
		mOpen = true;
	}

	public synchronized boolean isOpen() {
		return mOpen;
	}

	public synchronized void close() {
		mOpen = false;
		mReceived.clear();
	}

	public synchronized int write(byte[] data, int length) {
		if (!mOpen) {
			return -1;
		}
		byte[] written = Arrays.copyOf(data, length);
		byte[] answer = mMeter.answer(written);
		for (int i = 0; answer != null && i < answer.length; i++) {
			mReceived.add(answer[i]);
		}
		return length;
	}

	public synchronized int getQueueStatus() {
		return mReceived.size();
	}

	public synchronized int read(byte[] data, int length) {
		int n = Math.min(length, mReceived.size());
		for (int i = 0; i < n; i++) {
			data[i] = mReceived.poll();
		}
		return n;
	}

	public synchronized boolean purge(byte flags) {
		if ((flags & D2xxManager.FT_PURGE_RX) != 0) {
			mReceived.clear();
		}
		return mOpen;
	}

	public boolean setBitMode(byte mask, byte mode) {
		return isOpen();
	}

	public boolean setBaudRate(int baudRate) {
		return isOpen();
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return isOpen();
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return isOpen();
	}

	public boolean setLatencyTimer(byte latency) {
		return isOpen();
	}

	/** Starts the driver's reading again; the stand-in's queue always runs. */
	public void restartInTask() {
	}
}
