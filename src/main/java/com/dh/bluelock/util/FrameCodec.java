package com.dh.bluelock.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Frames are 55 AA LL TT payload CS: LL counts the bytes after the header, CS is the byte sum of
 * LL, TT and payload. Hex arrives with spaces between bytes (as notifications are logged) or
 * without.
 */
public final class FrameCodec
{
	private static final String TAG = "bluelock";

	public static void logDebug(String msg)
	{
		Log.d(TAG, msg);
	}

	public static String toPaddedHex(int value, int width)
	{
		// The width is only a minimum: 12 with width 2 gives "0C", but 0x100 gives "100".
		return String.format("%0" + width + "X", value);
	}

	public static String checksumHex(String hex)
	{
		int sum = 0;
		for (byte b : hexToBytes(hex))
		{
			// The mask is needed because Java bytes are signed; without it 0xAA would add -86.
			sum += b & 0xFF;
		}
		// Keeps only the low byte: 0x0C + 0x15 + 0xF0 = 0x111 gives "11".
		return toPaddedHex(sum & 0xFF, 2);
	}

	public static String bytesToHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
		{
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static byte[] hexToBytes(String hex)
	{
		hex = hex.replace(" ", "");
		// A trailing odd digit is dropped, and a pair that isn't hex throws NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			// parseInt gives 0 to 255, and the cast keeps the bits: "AA" becomes -86.
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static int hexToInt(String hex)
	{
		// An empty string throws NumberFormatException, so getFrameLength on fewer than 3 bytes
		// throws.
		return Integer.parseInt(hex.trim(), 16);
	}

	/** The hex of byte index, or "" when hex is shorter, as the last piece of a frame may be. */
	private static String byteAt(String hex, int index)
	{
		hex = hex.replace(" ", "");
		return hex.length() < 2 * index + 2 ? "" : hex.substring(2 * index, 2 * index + 2);
	}

	public static String getFrameHead(String hex)
	{
		return byteAt(hex, 0) + byteAt(hex, 1);
	}

	public static String getFrameType(String hex)
	{
		return byteAt(hex, 3);
	}

	/** The frame's LL: how many bytes follow its 3-byte header. */
	public static int getFrameLength(String hex)
	{
		return hexToInt(byteAt(hex, 2));
	}

	public static String headerHexOfFirstThreeBytes(byte[] data)
	{
		return bytesToHex(Arrays.copyOf(data, 3));
	}

	/**
	 * Builds a frame in hex, encrypted after the header as Constants says. Each field is tagged: an
	 * Integer (1) as 4 bytes, a String (2) as its length and UTF-8, a List (3) as its count and
	 * items; a Date goes as the Integer of its minutes since 1970, a Byte as one bare byte (a
	 * reply's status).
	 */
	public static String buildFrame(int type, Object... fields)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(type);
		for (Object field : fields)
		{
			writeField(body, field);
		}
		String data = bytesToHex(body.toByteArray());
		// LL counts the type, the fields and the checksum, hence the +1: type plus 10 field bytes
		// gives 12, "0C".
		String length = toPaddedHex(data.length() / 2 + 1, 2);
		// The checksum covers LL too, and it is taken before encryption.
		data = data + checksumHex(length + data);
		if (Constants.NEED_ENCRYPT_OR_DECRYPT)
		{
			data = bytesToHex(CryptoUtil.encrypt(data));
		}
		// The header stays plain, so a reader gets LL without decrypting.
		return "55AA" + length + data;
	}

	private static void writeField(ByteArrayOutputStream out, Object field)
	{
		if (field instanceof Byte)
		{
			// Untagged; readField can't read it, so readFields must start after it.
			out.write((Byte) field);
			return;
		}
		if (field instanceof Date)
		{
			// Truncated to whole minutes: 1796000000000 ms becomes 29933333.
			field = (int) (((Date) field).getTime() / 60000);
		}
		if (field instanceof Integer)
		{
			out.write(1);
			out.write(ByteBuffer.allocate(4).putInt((Integer) field).array(), 0, 4);
		}
		else if (field instanceof List)
		{
			out.write(3);
			// The count must stay under 256, because write keeps only the low 8 bits.
			out.write(((List) field).size());
			for (Object item : (List) field)
			{
				writeField(out, item);
			}
		}
		else
		{
			// null goes as an empty string, and any other type as its toString. The length byte
			// caps text at 255 UTF-8 bytes; "Tür" is 4.
			byte[] text = (field == null ? "" : field.toString()).getBytes(StandardCharsets.UTF_8);
			out.write(2);
			out.write(text.length);
			out.write(text, 0, text.length);
		}
	}

	/** Reads the tagged fields of a plain frame from index from up to its checksum. */
	public static List readFields(byte[] frame, int from)
	{
		// Stops one byte short of the end to leave out the checksum; the frame must already be
		// decrypted.
		ByteBuffer in = ByteBuffer.wrap(frame, from, frame.length - 1 - from);
		List fields = new ArrayList();
		while (in.hasRemaining())
		{
			// A truncated field throws BufferUnderflowException.
			fields.add(readField(in));
		}
		return fields;
	}

	private static Object readField(ByteBuffer in)
	{
		byte tag = in.get();
		if (tag == 1)
		{
			return in.getInt();
		}
		// Every tag other than 1 reads a count, so tag 2 or an unknown tag comes back as a String.
		int count = in.get() & 0xFF;
		if (tag == 3)
		{
			List items = new ArrayList();
			for (int i = 0; i < count; i++)
			{
				items.add(readField(in));
			}
			return items;
		}
		byte[] text = new byte[count];
		in.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}
}
