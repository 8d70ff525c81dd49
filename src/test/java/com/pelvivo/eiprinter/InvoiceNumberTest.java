/*
 * Checks how EiprinterData walks through the number ranges, and how the running program answers
 * once the last number is used.
 */
package com.pelvivo.eiprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelvivo.eiprintergui.EiprinterUI;

import standin.PrinterStandIn;

public class InvoiceNumberTest {

	@Test
	public void advancesThroughRangesUntilNoneIsLeft() throws Exception {
		TestEnv.reset();
		// Ranges AB 1 to 2 and CD 11 to 11 give three numbers in all; the remainder reported below
		// is 2, the numbers of AB alone.
		TestEnv.addRange("AB", 1, 2);
		TestEnv.addRange("CD", 11, 11);
		EiprinterData data = new EiprinterData();
		assertEquals("AB00000001", data.getCurrentInvoiceNumber());
		assertEquals(2, data.getRemindInvoiceNumber());
		// With true the call returns false and the number stays; with false it moves on.
		assertFalse(data.addInvCurrentNum(true));
		assertEquals("AB00000001", data.getCurrentInvoiceNumber());
		assertTrue(data.addInvCurrentNum(false));
		assertEquals("AB00000002", data.getCurrentInvoiceNumber());
		// Past AB00000002 the next range, CD, starts at its first number.
		assertTrue(data.addInvCurrentNum(false));
		assertEquals("CD00000011", data.getCurrentInvoiceNumber());
		// Moving past CD's only number leaves no range, and the current number becomes "".
		assertTrue(data.addInvCurrentNum(false));
		assertFalse(data.checkCurrentInvoiceRemindValid());
		assertEquals("", data.getCurrentInvoiceNumber());
		// a range is still taken up on its last day
		String today = EIFunctions.DateTime("yyyyMMdd");
		// A range whose start and end dates are both today is taken up at once.
		new InvoiceSettingSQL().fUpdateData("eiprinter.dat", "invoice_setting",
				new InvoiceSetting("1", today, today, "GH", "00000001", "00000005", 0, 1, "20240101000000"));
		assertEquals("GH00000001", data.getCurrentInvoiceNumber());
	}

	@Test
	public void answersNoNumbersLeftAfterTheLastOneIsPrinted() throws Exception {
		TestEnv.reset();
		TestEnv.addRange("EF", 7, 7);
		PrinterStandIn printer = TestEnv.printer("ready");
		EiprinterUI ui = TestEnv.start();
		try {
			assertEquals("下一張發票號碼: EF00000007", ui.label_current_iv.getText());
			// Range EF 7 to 7: the one invoice prints and the remainder drops to 0.
			assertEquals("Y", TestEnv.drop(TestEnv.invoice("", "綠茶,30,1")).substring(0, 1));
			assertEquals("可用發票張數: 0", ui.label_remainder.getText());
			String[] out = TestEnv.drop(TestEnv.invoice("", "綠茶,30,1")).split("\r\n");
			assertEquals("N", out[0]);
			assertEquals("發票開完", out[3]);
		} finally {
			// Runs even when an assert fails, so the UI's timer and the printer's port are
			// released.
			TestEnv.stop(ui);
			printer.stop();
		}
	}
}
