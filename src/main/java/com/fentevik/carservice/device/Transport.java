package com.fentevik.carservice.device;

import android.content.Context;

/**
 * Byte link to the device; connect before reading or writing.
 */
public interface Transport {
	
	public static enum Speed {
		LOW, HIGH
	};
	
	boolean connect(Context context);
	
	boolean close();
	
	int getAvailable();
	int read(byte[] buffer) throws TransportException;
	int write(byte[] buffer) throws TransportException;

	boolean isConnected();
	boolean setSpeed(Speed speed);
	
}
