package com.fentevik.carservice.device;

import android.content.Context;

/**
 * Byte link to the device; initialize and open it before reading or writing.
 */
public interface Transport {
	
	public static enum Speed {
		LOW, HIGH
	};
	
	boolean initialize(Context context);
	
	boolean close();
	
	int getStatus();
	int read(byte[] buffer) throws TransportException;
	int write(byte[] buffer) throws TransportException;

	boolean open();
	boolean setSpeed(Speed speed);
	
}
