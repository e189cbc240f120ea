package com.fentevik.carservice.device;

import com.fentevik.carservice.event.CommandResultEvent;
import com.fentevik.carservice.event.MessageEvent;
import com.fentevik.carservice.bus.EventBus;
import com.fentevik.carservice.menu.EventDispatcher;
import com.fentevik.carservice.util.logging.Logger;

/**
 * This is a singleton that has all mutable device state in one place, for sharing with/among multiple threads.
 */
public class DeviceState extends EventDispatcher<MessageEvent> {
	
	private static final Logger LOG = new Logger(DeviceState.class);
	
	// system defaults
	private String serialNumber = "";

	// device defaults
	private int status = 1;
	private byte powerOnEvent = 0;
	private byte powerOffEvent = 0;
	
	/**
	 * -1 means unknown until the device reports. reset() restores -1, so the first increment after
	 * a reset yields 0.
	 */
	private long rxCount = -1;			// number of messages the device received (sent to it)
	private long txCount = -1;			// number of messages the device sent (received from it)
	private long usdtResetPacketsCount = -1;			// number of usdt reset packets

	private int hardwareVersion;
	private int softwareVersion;
	private int powerOnDelay;
	/**
	 * null means unknown, so the first setSleeping call after a reset always sends an intent.
	 */
	private Boolean sleeping;
	private int adapterSleepDelay;
	private int powerOffDelay;
	
	// singleton instance and lock
	private static volatile DeviceState instance = null;
	private static final Object lock = new Object();
	
	// singleton constructor
    private DeviceState() {
    	super();
    }
    
    // singleton accessor
	public static DeviceState getInstance() {
	    // Double-checked locking. The outer check skips the lock once the instance exists, and the
	    // volatile field makes the inner check see a fully built instance.
	    if (instance == null) {
	        synchronized (lock) {
	            if (instance == null) {
	                instance = new DeviceState();
	            }
	        }
	    }
	    return instance;
	}

	@Override
	protected Logger getLogger() {
		return LOG;
	}
	
	/**
	 * Sets the serial number of the device, clears the sleeping state and
	 * advertises the new serial number to other components expressing interest.
	 */
	public void setSerialNumber(String newSerialNumber) {
		LOG.start("setSerialNumber", "newSerialNumber: ", newSerialNumber);
		// A new serial number implies an awake device. No sleeping intent is sent for this change,
		// and setSleeping(false) afterwards is a no-op.
		sleeping = false;
		serialNumber = newSerialNumber;
		fireStringEvent("com.fentevik.intent.system.SERIAL_NUMBER", serialNumber, false);
		LOG.end();
	}
	
	public void setPowerOnDelay(int newPowerOnDelay) {
		powerOnDelay = newPowerOnDelay;
	}
	
	/**
	 * Sets the software version of the device.
	 */
	public void setSoftwareVersion(int newSoftwareVersion) {
		LOG.start("setSoftwareVersion", "newSoftwareVersion: ", newSoftwareVersion);
		softwareVersion = newSoftwareVersion;
		fireIntEvent("com.fentevik.intent.system.DEVICE_SW_VERSION", softwareVersion, false);
		LOG.end();
	}
		
	public void setStatus(int newStatus) {
		LOG.start("setStatus", "newStatus: ", newStatus);

		// no-op if it's the same
		if (status == newStatus) {
			LOG.end("status = newStatus - returning");
			return;
		}

		status = newStatus;

		// send status to intent
		fireIntEvent("com.fentevik.intent.system.DEVICE_STATUS", status, true);

		LOG.end();
	}
	

	/**
	 * Sets the sleeping state for the connected device.
	 */
	public void setSleeping(boolean newIsSleeping) {
		LOG.start("setSleeping", "newIsSleeping: ", newIsSleeping);
		
		// no-op if there's no change
		if ((sleeping != null) && (sleeping == newIsSleeping)) {
			LOG.end("isSleeping = newIsSleeping - returning");
			return;
		}
		
		sleeping = newIsSleeping;
		
		sendBooleanIntent("com.fentevik.intent.system.SLEEPING_STATE", sleeping,false, true);
		LOG.end();
	}


	public int getAdapterSleepDelay() {
		return adapterSleepDelay;
	}

	public long getTxCount() {
		return txCount;
	}

	public long getRxCount() {
		return rxCount;
	}
	
	public int getHardwareVersion() {
		return hardwareVersion;
	}

	public int getPowerOffDelay() {
		return powerOffDelay;
	}

	public byte getPowerOnEvent() {
		return powerOnEvent;
	}
	
	public int getPowerOnDelay() {
		return powerOnDelay;
	}

	public byte getPowerOffEvent() {
		return powerOffEvent;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public int getSoftwareVersion() {
		return softwareVersion;
	}
	
	public int getStatus() {
		return status;
	}
	
	public long getUsdtResetPacketsCount() {
		return usdtResetPacketsCount;
	}

	public Boolean getSleeping() {
		return sleeping;
	}
	
	/**
	 * Clears the device identity and marks device counters as unknown (RXcnt=TXcnt=unknown)
	 */
	public void reset() {
		LOG.start("reset");
		
		// clear device state
		status = 1;
		serialNumber = "";
		hardwareVersion = 0;
		softwareVersion = 0;
		sleeping = null;

		// reset transmit and receive counters
		rxCount = -1;
		txCount = -1;
		usdtResetPacketsCount = -1;
		
		LOG.end();
	}

	@Override
	protected MessageEvent newEvent(String action) {
		return new MessageEvent(action);
	}

	public void incrementTxCount() {
		txCount++;
	}

	/**
	 * Sets the hardware version of the device.
	 */
	public void setHardwareVersion(int newHardwareVersion) {
		LOG.start("setHardwareVersion", "newHardwareVersion: ", newHardwareVersion);
		hardwareVersion = newHardwareVersion;		
		fireIntEvent("com.fentevik.intent.system.DEVICE_HW_VERSION", hardwareVersion, false);
		LOG.end();
	}

	public void setPowerOffDelay(int newPowerOffDelay) {
		powerOffDelay = newPowerOffDelay;
	}

	public void incrementRxCount() {
		rxCount++;	
	}
	
	public void incrementUsdtResetPacketsCount() {
		LOG.start("setUsdtResetPacketsCount");
		usdtResetPacketsCount++;	
		LOG.verbose("New usdtResetPacketsCount: ", usdtResetPacketsCount);
		LOG.end();
	}

	public void setPowerOnEvent(byte newPowerOnEvent) {
		powerOnEvent = newPowerOnEvent;
	}

	public void reportCommandResult(byte reqId, byte res) {
		// %02X formats a negative byte as its unsigned value, so (byte) -1 logs as FF.
		LOG.start("setCommandResult", String.format("requestId: %02X, result: %02X", reqId, res));
		CommandResultEvent event = new CommandResultEvent(reqId, res);
		// The result only goes out on the EventBus. No field is changed here.
		EventBus.getInstance().post(event);
		LOG.end();
	}

	public void setAdapterSleepDelay(int newAdapterSleepDelay) {
		adapterSleepDelay = newAdapterSleepDelay;		
	}

	public void setPowerOffEvent(byte newPowerOffEvent) {
		powerOffEvent = newPowerOffEvent;		
	}


}
