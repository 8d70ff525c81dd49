/*
 * Encodes one command string with CommandEsc and compares the result, byte for byte, with a
 * sequence built from the MC constants.
 */
package com.pelvivo.receiptpter;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

public class CommandEscTest {
	@Test
	public void encodesTextBarcodeAndQrTokens() throws Exception {
		String bar = "11304AB123456780042", qr = "AB12345678:**:品名";
		byte[] q = qr.getBytes(StandardCharsets.UTF_8);
		// posx and posy become two bytes, low byte first, so 128 is sent as (byte) 128 and then 0.
		byte[] expected = cat(MC.POSX, new byte[] { 46, 0 }, MC.POSY, new byte[] { (byte) 128, 0 }, MC.CHARSIZE,
				new byte[] { 17 }, "電子發票證明聯x#&y".getBytes("Big5"), MC.BARCODE, bar.getBytes(), MC.BARCODEEND,
				MC.QRCODE, new byte[] { (byte) (q.length + 3), 0 }, MC.QRFN, q, MC.QRCODEEND);
		// Tokens run from & to #. Text in <> is sent as Big5 even when it contains #&, and the
		// unknown token &BCC fail adds no bytes.
		ArrayList<Byte> got = new CommandEsc().encode("&posx:46#&posy:128#&charsize:17#&<電子發票證明聯>#&<x#&y>#&barcode:"
				+ bar + "#&BCC fail#&qrcode1:" + qr + "#");
		byte[] actual = new byte[got.size()];
		for (int i = 0; i < actual.length; i++)
			actual[i] = got.get(i);
		assertArrayEquals(expected, actual);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}
}
