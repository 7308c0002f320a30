package anywheresoftware.b4a.agraham.byteconverter;

import java.io.UnsupportedEncodingException;

/**
 * Stand-in runtime: conversions between bytes and text.
 */
public class ByteConverter {
	public String StringFromBytes(byte[] data, String encoding) throws UnsupportedEncodingException {
		return new String(data, encoding);
	}
}
