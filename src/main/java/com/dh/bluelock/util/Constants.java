/*
 * Holds the encryption switch that FrameCodec.buildFrame reads and the one-byte frame types it
 * writes as TT; getFrameType reads that byte back as two hex digits, so 0x15 becomes "15".
 */
package com.dh.bluelock.util;

/**
 * Frame settings and the command table: each operation's frame type (TT), which its reply carries
 * too.
 */
public final class Constants
{
	/**
	 * When true, buildFrame encrypts everything after 55 AA LL, checksum included;
	 * CommandExchangeTest asserts it is true because its frame helper always decrypts.
	 */
	public static final boolean NEED_ENCRYPT_OR_DECRYPT = true;

	/**
	 * Types run without gaps from 0x01 to 0x2F; buildFrame writes the int with
	 * ByteArrayOutputStream.write, which keeps only the low 8 bits, so every value here goes out
	 * unchanged.
	 */
	public static final int CMD_READ_VER_INFO = 0x01;
	public static final int CMD_READ_DEVICE_INFO = 0x02;
	public static final int CMD_READ_DEVICE_CONFIG = 0x03;
	public static final int CMD_SET_DEVICE_CONFIG = 0x04;
	public static final int CMD_MODIFY_PASSWORD = 0x05;
	public static final int CMD_INIT_PASSWORD = 0x06;
	public static final int CMD_ADJUST_SENSITIVITY = 0x07;
	public static final int CMD_MODIFY_NAME = 0x08;
	public static final int CMD_READ_INPUT_STATUS = 0x09;
	public static final int CMD_OPEN_DEVICE = 0x0A;
	public static final int CMD_CLOSE_DEVICE = 0x0B;
	public static final int CMD_RESET_DEVICE = 0x0C;
	public static final int CMD_OPEN_DEVICE_USER_ID = 0x0D;
	public static final int CMD_OPEN_DEVICE_EXT = 0x0E;
	public static final int CMD_OPEN_WITH_USER_SIGN = 0x0F;
	public static final int CMD_CLOSE_DEVICE_USER_ID = 0x10;
	public static final int CMD_REGISTE_DEVICE = 0x11;
	public static final int CMD_READ_KEY = 0x12;
	public static final int CMD_ADD_KEY = 0x13;
	public static final int CMD_DELETE_KEY = 0x14;
	/**
	 * CommandExchangeTest sends this type with its LL and checksum spoiled, and the reply still
	 * arrives as readClockCallBack with the clock set just before.
	 */
	public static final int CMD_READ_CLOCK = 0x15;
	public static final int CMD_SET_CLOCK = 0x16;
	public static final int CMD_CONFIG_WIFI_SSID = 0x17;
	public static final int CMD_CONFIG_WIFI_PASSWORD = 0x18;
	public static final int CMD_CONFIG_SERVER = 0x19;
	public static final int CMD_CONFIG_WIFI_HEART_BEAT = 0x1A;
	public static final int CMD_FLASH_ADD_KEY = 0x1B;
	public static final int CMD_FLASH_ADD_WEEK_KEY = 0x1C;
	public static final int CMD_FLASH_DELETE_KEY = 0x1D;
	public static final int CMD_SET_DEFAULT_DEVICE = 0x1E;
	public static final int CMD_CONFIG_DEVICE_EXT = 0x1F;
	public static final int CMD_SERVICE_CONFIG = 0x20;
	public static final int CMD_READ_DEVICE_UNIT = 0x21;
	public static final int CMD_CONF_DEVICE_UNIT = 0x22;
	public static final int CMD_READ_COMMUNITY_UNIT = 0x23;
	public static final int CMD_CONF_COMMUNITY_UNIT = 0x24;
	public static final int CMD_DEL_COMMUNITY_UNIT = 0x25;
	public static final int CMD_READ_GPRS_APN = 0x26;
	public static final int CMD_SET_GPRS_APN = 0x27;
	public static final int CMD_SET_LORA_LOCK_CONF = 0x28;
	public static final int CMD_READ_LORA_LOCK_CONF = 0x29;
	public static final int CMD_SET_LORA_SLAVE_LIST = 0x2A;
	public static final int CMD_READ_OPEN_RECORD = 0x2B;
	public static final int CMD_DEL_OPEN_RECORD = 0x2C;
	public static final int CMD_READ_IBEACON_CONFIG = 0x2D;
	public static final int CMD_SET_IBEACON_CONFIG = 0x2E;
	public static final int CMD_SET_IBEACON_UUID = 0x2F;
}
