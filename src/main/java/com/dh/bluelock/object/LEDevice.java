/*
 * Holds one Bluetooth lock's data, mixing scan results (address, RSSI) with stored credentials
 * (password, user ID). When built from an advertised name of at least 10 characters,
 * getDeviceType, getDeviceId and getDeviceName lazily cut characters 0-2, 2-10 and 10 onward from
 * it. Each result is cached in its still-empty field. The object moves between components as a
 * Parcelable through LEDeviceCreator, and writeToParcel and readParcel share one field order.
 */
package com.dh.bluelock.object;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class LEDevice implements Parcelable
{

	private String orgName;
	private String id;
	private String deviceName = "";
	private String deviceAddr;
	private String devicePsw;
	private int visibility;
	private int rssiLevel;
	private int bondState;
	private int rssi;
	private String deviceId = "";
	private String deviceType = "";
	private String deviceAlias;
	private String userId;
	private String params;

	

    /**
     * orgName must not be null. For "AB12345678Door" the getters later yield type "AB", ID
     * "12345678" and name "Door"; a shorter name such as "Lock" becomes deviceName as is, with
     * type and ID left empty.
     */
    public LEDevice(String deviceAddr, String orgName)
    {
        this();
        this.deviceAddr = deviceAddr;
        this.orgName = orgName;
        if (orgName.length() < DEVICE_NAME_MIN_LENGTH)
        {
            this.deviceName = orgName;
            this.deviceType = "";
            this.deviceId = "";
        }
    }
    
	public LEDevice(String id, String deviceName, String deviceAddr, String deviceAlias, String devicePsw)
	{
		this();
		this.id = id;
		this.deviceName = deviceName;
		this.deviceAddr = deviceAddr;
		this.devicePsw = devicePsw;
		this.deviceAlias = deviceAlias;
	}

	/**
	 * Strings start empty so the getters' isEmpty checks don't fail; userId and params stay null.
	 */
	public LEDevice()
	{
		id = "";
		deviceId = "";
		deviceType = "";
		deviceName = "";
		deviceAddr = "";
		deviceAlias = "";
		devicePsw = "";
		rssi = 0;
		rssiLevel = 0;
		bondState = BluetoothDevice.BOND_NONE;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDeviceName()
	{
		// A non-empty name, whether from a constructor or a setter, is returned unchanged.
		if ((deviceName.isEmpty()) && (orgName != null)
				&& (orgName.length() >= DEVICE_NAME_MIN_LENGTH))
		{
			deviceName = orgName.substring(DEVICE_NAME_MIN_LENGTH, orgName.length());
		}
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String getDeviceType()
	{
		if ((deviceType.isEmpty()) && (orgName != null)
				&& (orgName.length() >= DEVICE_NAME_MIN_LENGTH))
		{
			deviceType = orgName.substring(0, 2);
		}
		return deviceType;
	}

	public void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}

    public void setDeviceId(String deviceId)
    {
    		this.deviceId = deviceId;
    }
	public String getDeviceId()
	{
		if ((deviceId.isEmpty()) && (orgName != null)
                            && (orgName.length() >= DEVICE_NAME_MIN_LENGTH))
		{
			// Takes the eight characters after the two-character type.
			deviceId = orgName.substring(2, 10);
		}
		return deviceId;
	}
	
	public String getDeviceAddr()
	{
		return deviceAddr;
	}

	public void setDeviceAddr(String deviceAddr)
	{
		this.deviceAddr = deviceAddr;
	}

	public String getDeviceAlias()
	{
		return deviceAlias;
	}

	public void setDeviceAlias(String deviceAlias)
	{
		this.deviceAlias = deviceAlias;
	}

	public String getDevicePsw()
	{
		return devicePsw;
	}

	public void setDevicePsw(String devicePsw)
	{
		this.devicePsw = devicePsw;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getParams()
	{
		return params;
	}

	public void setParams(String params)
	{
		this.params = params;
	}

	public int getVisibility()
	{
		return visibility;
	}

	public void setVisibility(int visibility)
	{
		this.visibility = visibility;
	}

	public int getRssi()
	{
		return rssi;
	}

	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}

	public int getRssiLevel()
	{
		return rssiLevel;
	}

	public void setRssiLevel(int rssiLevel)
	{
		this.rssiLevel = rssiLevel;
	}

	public int getBondState()
	{
		return bondState;
	}

	public void setBondState(int bondState)
	{
		this.bondState = bondState;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new LEDeviceCreator();

	@Override
	public void writeToParcel(Parcel dest, int flag)
	{
		// userId, params and bondState are not written, so a copy read back has null userId and
		// params.
		dest.writeString(id);
		dest.writeString(deviceName);
		dest.writeString(deviceType);
		dest.writeString(deviceId);
		dest.writeString(deviceAddr);
		dest.writeString(deviceAlias);
		dest.writeString(devicePsw);
		
		dest.writeInt(visibility);
		dest.writeInt(rssi);
		dest.writeInt(rssiLevel);

		dest.writeString(orgName);
	}
	

	/**
	 * Fields must be read in writeToParcel's order.
	 */
	public void readParcel(Parcel p)
	{
		id = p.readString();
		deviceName = p.readString();
		deviceType = p.readString();
		deviceId = p.readString();
		deviceAddr = p.readString();
		deviceAlias = p.readString();
		devicePsw = p.readString();
	
		visibility = p.readInt();
		rssi = p.readInt();
		rssiLevel = p.readInt();

		orgName = p.readString();

	}

	@Override
	public String toString()
	{
		return "[ deviceId: " + deviceId + "deviceName: " + deviceName
				+ "deviceAddr: " + deviceAddr + "deviceAlias:+ " + deviceAlias
				+ "devicePsw: " + devicePsw + "visibility: " + visibility
				+ "rssi:" + rssi + " rssiLevel:" + rssiLevel;
	}

	/**
	 * This instance field is set before any constructor body runs, so the two-argument constructor
	 * already sees 10.
	 */
	private final int DEVICE_NAME_MIN_LENGTH = 10;
	
	/**
	 * Skips the default constructor, so bondState keeps the int default 0 rather than BOND_NONE.
	 */
	LEDevice(Parcel source)
	{
		readParcel(source);
	}
	
	/**
	 * Copies value[start] up to value[end - 1]; start 2 and end 5 give three characters.
	 */
	public String substring(final char[] value, final int start, final int end) {
	    return new String(value, start, end - start);
	}
}
