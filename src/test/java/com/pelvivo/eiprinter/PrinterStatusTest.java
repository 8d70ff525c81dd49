package com.pelvivo.eiprinter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pelvivo.receiptpter.ReceiptPrinter;
import com.pelvivo.receiptpter.ReceiptPrinterCreater;

import standin.PrinterStandIn;

public class PrinterStatusTest {

	/**
	 * The same printer object asks twice over the LAN: cover open first, so the ready answer also
	 * needs the port to reconnect after close.
	 */
	@Test
	public void statusAnswerTellsWhetherThePrinterCanPrint() throws Exception {
		PrinterObserver observer = new PrinterObserver(".", null);
		ReceiptPrinter printer = new ReceiptPrinterCreater().create("ESC");
		// The printer is reached over LAN on localhost, where TestEnv.printer listens on port
		// 9100.
		printer.setIP("127.0.0.1");
		observer.setPrinter(printer, "LAN");
		// With the cover open, setASBon answers false.
		assertFalse(askWith(observer, "cover"));
		assertTrue(askWith(observer, "ready"));
	}

	private static boolean askWith(PrinterObserver observer, String state) throws Exception {
		// A new listener is started for each question and stopped after it.
		PrinterStandIn standIn = TestEnv.printer(state);
		try {
			return observer.setASBon();
		} finally {
			standIn.stop();
		}
	}
}
