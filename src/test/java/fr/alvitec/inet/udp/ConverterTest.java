/*
 * Checks that Converter writes a long as eight bytes, most significant first, and reads it back,
 * including negative and extreme values and a read from an offset inside a longer array.
 */
package fr.alvitec.inet.udp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConverterTest {
	@Test
	void roundTripsNegativeAndExtremeValues() {
		for (long l : new long[] { 0, -1, -2, Long.MIN_VALUE, Long.MAX_VALUE, 0x0123456789abcdefL }) {
			assertEquals(l, Converter.byteArrayToLong(Converter.longToByteArray(l)));
		}
	}

	@Test
	void putsTheMostSignificantByteFirst() {
		byte[] t = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 };
		assertArrayEquals(t, Converter.longToByteArray(0x0102030405060788L));
		assertEquals(0x0102030405060788L, Converter.byteArrayToLong(t));
	}

	@Test
	void offsetFormReadsTheEightBytesAtTheOffset() {
		byte[] t = new byte[12];
		// The 42s sit just outside the eight bytes copied at offset 3, so a read that strayed by
		// one byte would pick one up.
		t[0] = t[11] = 42;
		System.arraycopy(Converter.longToByteArray(-5), 0, t, 3, 8);
		assertEquals(-5, Converter.byteArrayToLong(t, 3));
	}
}
