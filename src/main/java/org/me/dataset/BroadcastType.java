package org.me.dataset;

/**
 * Holder with public fields; type takes the PHONE or TABLET constant.
 */
public class BroadcastType {
	/**
	 * Phone Type
	 */
	public static final int PHONE = 0;
	
	/**
	 * Tablet Type
	 */
	public static final int TABLET = 1;
	
	/**
	 * Device Adress
	 */
	public String adress;
	
	/**
	 * Mac Address
	 */
	public String mac;
	
	/**
	 * Type
	 */
	public int type;

	/**
	 * Empty Constructor
	 */
	public BroadcastType() {}

	/**
	 * Constructor
	 * @param adress
	 * @param mac
	 * @param type
	 */
	public BroadcastType(String adress, String mac, int type) {
		this.adress = adress;
		this.mac = mac;
		this.type = type;
	}
}
