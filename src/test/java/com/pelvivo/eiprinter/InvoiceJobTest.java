/*
 * Runs the whole program once for the class, in a folder reset by TestEnv with the range AB 1 to
 * 100 and a printer answering "ready", then drops data.txt files into pos and checks the out.txt
 * answer, the C0401 XML under temp/invoice, the bytes in printer.out and the next-number label.
 * All tests share one program and one range, so each reads the current number just before its drop
 * instead of assuming a fixed one.
 */
package com.pelvivo.eiprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvivo.eiprintergui.EiprinterUI;

import standin.PrinterStandIn;

/**
 * The program as its users run it: started by its own setup, fed data.txt in the watched folder.
 */
public class InvoiceJobTest {
	/**
	 * Shared by every test; set up once in startProgram and stopped in stopProgram.
	 */
	private static PrinterStandIn printer;
	private static EiprinterUI ui;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Must come before addRange, because reset deletes eiprinter.dat, the file that addRange
		// writes the range into.
		TestEnv.reset();
		TestEnv.addRange("AB", 1, 100);
		printer = TestEnv.printer("ready");
		ui = TestEnv.start();
	}

	@AfterClass
	public static void stopProgram() {
		TestEnv.stop(ui);
		printer.stop();
	}

	private static String invoiceXml(String number) throws Exception {
		// The XML lands in a folder named by today's date; matching "_" + number + "_" picks the
		// file of that invoice number only.
		File dir = new File("temp/invoice/" + EIFunctions.DateTime("yyyy/MM/dd"));
		for (File f : dir.listFiles())
			if (f.getName().contains("_" + number + "_"))
				return TestEnv.read(f.getPath());
		throw new AssertionError("no C0401 for " + number);
	}

	@Test
	public void printsInvoiceOfDataTxt() throws Exception {
		// Read before the drop, because a successful print moves the program on to the next
		// number.
		String number = ui.getData().getCurrentInvoiceNumber();
		// 30 x 2 + 45 x 1 = 105, the TotalAmount checked below; the answer's lines are Y, a line
		// holding the number, and the serial S001.
		String[] out = TestEnv.drop(TestEnv.invoice("", "綠茶,30,2", "麵包,45,1")).split("\r\n");
		assertEquals("Y", out[0]);
		assertTrue(out[1].contains(number));
		assertEquals("S001", out[2]);
		// A handled data.txt is moved to bak.
		assertTrue(new File("bak/data.txt").exists());
		String xml = invoiceXml(number);
		assertTrue(xml.contains("<TotalAmount>105</TotalAmount>"));
		// Decoded as Big5, the charset CommandEsc sends text in.
		String printed = new String(Files.readAllBytes(Paths.get("printer.out")), "Big5");
		assertTrue(printed.contains("電子發票證明聯"));
		assertTrue(ui.label_current_iv.getText().endsWith(ui.getData().getCurrentInvoiceNumber()));
		assertTrue(!ui.getData().getCurrentInvoiceNumber().equals(number));
	}

	@Test
	public void splitsTaxedAndTaxFreeItems() throws Exception {
		String number = ui.getData().getCurrentInvoiceNumber();
		// "-" marks a tax-free item: 105 x 2 = 210 taxed plus 100 tax-free gives 310, TaxType 9
		// and, with no buyer, TaxAmount 0.
		assertEquals("Y", TestEnv.drop(TestEnv.invoice("", "咖啡,105,2", "-米,100,1")).substring(0, 1));
		String xml = invoiceXml(number);
		assertTrue(xml.contains("<SalesAmount>210</SalesAmount>"));
		assertTrue(xml.contains("<FreeTaxSalesAmount>100</FreeTaxSalesAmount>"));
		assertTrue(xml.contains("<TaxType>9</TaxType>"));
		assertTrue(xml.contains("<TaxAmount>0</TaxAmount>"));
		assertTrue(xml.contains("<TotalAmount>310</TotalAmount>"));

		number = ui.getData().getCurrentInvoiceNumber();
		assertEquals("Y", TestEnv.drop(TestEnv.invoice("24549210", "咖啡,105,2")).substring(0, 1));
		xml = invoiceXml(number);
		assertTrue(xml.contains("<Identifier>24549210</Identifier>"));
		assertTrue(xml.contains("<SalesAmount>200</SalesAmount>"));
		assertTrue(xml.contains("<TaxAmount>10</TaxAmount>"));
		assertTrue(new String(Files.readAllBytes(Paths.get("printer.out")), "Big5").contains("買  方:24549210"));
	}

	@Test
	public void refusesMissingOrBadItems() throws Exception {
		String number = ui.getData().getCurrentInvoiceNumber();
		// An empty item line and a non-numeric price get the same N answer.
		assertArrayEquals(new String[] { "N", "無商品資訊或是商品資訊錯誤" }, pick(TestEnv.drop(TestEnv.invoice("", ""))));
		assertArrayEquals(new String[] { "N", "無商品資訊或是商品資訊錯誤" }, pick(TestEnv.drop(TestEnv.invoice("", "綠茶,三十,2"))));
		// The rejected file is moved to error, and the number is not used up.
		assertTrue(new File("error/data.txt").exists());
		assertEquals(number, ui.getData().getCurrentInvoiceNumber());
	}

	private static String[] pick(String out) {
		String[] lines = out.split("\r\n");
		return new String[] { lines[0], lines[3] };
	}
}
