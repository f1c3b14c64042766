package org.me.dataset;

import android.bluetooth.BluetoothClass;

/**
 * Device Holder
 *
 */
public class DeviceHolder {
	/**
	 * The Device Name
	 */
	private String mName = null;
	
	/**
	 * The Device Address
	 */
	private String mAdress = null;
	
	/**
	 * The Device Type
	 */
	private int mType = BluetoothClass.Device.Major.UNCATEGORIZED;
	
	/**
	 * Constructor
	 * @param name - The Device Name
	 * @param adress - The Device Address
	 * @param type - The Device Type
	 */
	public DeviceHolder(final String name, final String adress, final int type) {
		this.mName = name;
		this.mAdress = adress;
		// The UNCATEGORIZED default is always replaced here by the given type.
		this.mType = type;
	}
	
	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the mAdress
	 */
	public String getAdress() {
		return mAdress;
	}
	
	/**
	 * @return True if not null
	 */
	public boolean isAdress() {
		// Only the address is checked; the name may still be null.
		return mAdress != null;
	}

	/**
	 * @return the mType
	 */
	public int getType() {
		return mType;
	}

	@Override
	public String toString() {
		return "DeviceHolder{Name=" + mName+", Adress="+mAdress+", Type=" + mType+ '}';
	}
	
}
