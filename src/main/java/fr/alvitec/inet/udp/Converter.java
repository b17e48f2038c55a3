package fr.alvitec.inet.udp;

public class Converter {
	/**
	 * encode l in 8 bytes, most significant byte first
	 **/
	public static byte[] longToByteArray(long l) {
		byte[] t = new byte[8];
		for (int i = 0; i < 8; i++) {
			t[7 - i] = (byte) (l & 0xFF);
			l >>= 8;
		}
		return t;
	}

	/** reconstruct the original value **/
	public static long byteArrayToLong(byte[] t) {
		long l = 0;
		for (int i = 7; i >= 0; i--) {
			// The 0xFF mask stops a negative byte from sign-extending, so byte -1 adds only 0xFF
			// instead of setting all the higher bits.
			l <<= 8;
			l |= (t[(7 - i)] & 0xFF);
		}
		return l;
	}

	/**
	 * reconstruct the original value with an offset ; copy/past of the previous
	 * one
	 **/
	public static long byteArrayToLong(byte[] t, int offset) {
		long l = 0;
		for (int i = 7; i >= 0; i--) {
			l <<= 8;
			// Reads t[offset] to t[offset+7] with the first byte most significant, so t must hold
			// at least offset+8 bytes.
			l |= (t[(7 - i + offset)] & 0xFF);
		}
		return l;
	}

}
