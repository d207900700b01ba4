/*
 * Holds one accessory's descriptive fields and images as public mutable fields, with no behaviour
 * of its own, so callers read and write the fields directly.
 */
package air.SmartLog.android.datatypes;

import android.graphics.Bitmap;

public class AccessoryData {
	public int _version;
	public String _product_id;
	public String _product_name;
	public String _address;
	public String _type;
	public String _maker;
	public String _maker_site;
	public Bitmap _product_img;
	public Bitmap _product_img_thumb;
	public String _mcc;
	public String _serial;
	public int _is_cable;
	public int _is_nfc;
	public int _is_ble;
	public int _is_iot;
	public int _ble_type;
	public int _deleted;
	public int _sort_order;
	
	/**
	 * Sets every int field to 0, while the String and Bitmap fields keep Java's default of null.
	 */
	public AccessoryData( ) {
		this._is_cable=0;
		this._is_nfc=0;
		this._is_ble=0;
		this._is_iot=0;
		this._ble_type=0;
		this._version=0;
		this._deleted=0;
		this._sort_order=0;
	}
}
