package org.me.dataset;

import org.me.constant.Constant;

/**
 * Equality and hash use only the address, so a rediscovered server with a new mac, type or date
 * equals the old entry.
 */
public class FoundServer implements Constant {
	/**
	 * Device Expired
	 */
	private static final int DEVICE_EXPIRE = 1000 * 60 * 1;

	/**
	 * No Type
	 */
	public static final int NO_TYPE = -1;
	
	/**
	 * Device Adress
	 */
	private final String mAdress, mMac;
	
	/**
	 * Device Type
	 */
	private final int mType;
	
	/**
	 * Device Date
	 */
	private final long mDate;
	
	/**
	 * Constructor
	 * @param adress
	 * @param mac
	 * @param type
	 * @param date
	 */
	public FoundServer(final String adress, final String mac, final int type, final long date) {
		this.mAdress = adress;
		this.mMac = mac;
		this.mType = type;
		this.mDate = date;
	}
	
	/**
	 * Constructor
	 * @param adress
	 * @param mac
	 * @param type
	 */
	public FoundServer(final String adress, final String mac, final int type) {
		this.mAdress = adress;
		this.mMac = mac;
		this.mType = type;
		this.mDate = System.currentTimeMillis();
	}

	/**
	 * @return the mAdress
	 */
	public String getAdress() {
		return mAdress;
	}

	/**
	 * @return the mMac
	 */
	public String getMac() {
		return mMac;
	}
	
	/**
	 * @return the mType
	 */
	public int getType() {
		return mType;
	}

	/**
	 * @return the mDate
	 */
	public long getDate() {
		return mDate;
	}

	/**
	 * @return the expired true if Device is Expired
	 */
	public boolean isExpired() {
		// Expired only after more than 60000 ms, one minute; exactly 60000 ms still counts as
		// fresh.
		return (System.currentTimeMillis() - mDate) > DEVICE_EXPIRE;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 23 * hash + (this.mAdress != null ? this.mAdress.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class match, so subclasses never equal a FoundServer.
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Compare Objects
		final FoundServer other = (FoundServer) obj;
		if ((this.mAdress == null) ? (other.mAdress != null) : !this.mAdress.equals(other.mAdress)) {
			return false;
		}
		// Default Return
		return true;
	}
}
