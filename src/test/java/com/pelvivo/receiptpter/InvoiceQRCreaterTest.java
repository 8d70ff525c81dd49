/*
 * Pins the Base64 output for one key and one invoice-number-plus-random input, and expects
 * construction to fail for a key ending in the non-hex G.
 */
package com.pelvivo.receiptpter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InvoiceQRCreaterTest {
	@Test
	public void encryptsInvoiceNumberAndRandom() throws Exception {
		assertEquals("ODZqybLWY675aloKGEHjhw==", new InvoiceQRCreater("BFABE419609EE2B05EC4C7882ABA5827").encode("AB123456780042", "UTF-8"));
	}

	@Test(expected = Exception.class)
	public void rejectsKeyThatIsNot32HexDigits() throws Exception {
		new InvoiceQRCreater("BFABE419609EE2B05EC4C7882ABA582G");
	}
}
