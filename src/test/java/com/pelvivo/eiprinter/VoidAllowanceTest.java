package com.pelvivo.eiprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvivo.eiprintergui.EiprinterUI;

import standin.PrinterStandIn;

/**
 * Voids (D), allowances (A) and allowance voids (IA) of invoices the program printed.
 */
public class VoidAllowanceTest {
	/**
	 * Set once when the class loads; file names and XML dates are compared with it.
	 */
	private static final String TODAY = EIFunctions.DateTime("yyyyMMdd");
	private static PrinterStandIn printer;
	private static EiprinterUI ui;

	@BeforeClass
	public static void startProgram() throws Exception {
		TestEnv.reset();
		// Each "v NN name" line places a field on line NN of data.txt: status 1, seller 2, serial
		// 3, number 4, random code 5, date-time 6, buyer 11, goods from 12.
		TestEnv.layout("v 01 列印狀態", "v 02 賣方統編", "v 03 交易序號", "v 04 發票號碼", "v 05 隨機碼", "v 06 日期時間",
				"v 11 買方統編", "v 12 商品起始");
		TestEnv.addRange("AB", 1, 100);
		printer = TestEnv.printer("ready");
		ui = TestEnv.start();
	}

	@AfterClass
	public static void stopProgram() {
		TestEnv.stop(ui);
		printer.stop();
	}

	/**
	 * Sends the action for invoice number (random 1234, dated today); returns out.txt's lines 1
	 * and 4.
	 */
	private static String send(String action, String number) throws Exception {
		return answer(TestEnv.drop(action, TestEnv.SELLER, "S001", number, "1234", TODAY + "-120000", "", "", "", "", "",
				"茶,50,2"));
	}

	private static String answer(String out) {
		String[] lines = out.split("\r\n");
		return lines[0] + " " + lines[3];
	}

	@Test
	public void voidsPrintedInvoiceOnce() throws Exception {
		assertEquals("Y 指令完成", send("Y", "AB00000011"));
		// A void file has three lines: "D", the invoice date and the number.
		assertEquals("Y 指令完成", answer(TestEnv.drop("D", TODAY, "AB00000011")));
		File dir = new File("temp/invalid/" + EIFunctions.DateTime("yyyy/MM/dd"));
		// Exactly one C0501 file, named with the seller and the number, must exist.
		File[] files = dir.listFiles((d, name) -> name.startsWith("C0501_" + TestEnv.SELLER + "_AB00000011_"));
		assertEquals(1, files.length);
		assertTrue(TestEnv.read(files[0].getPath()).contains("<InvoiceDate>" + TODAY + "</InvoiceDate>"));

		// A second void, an unknown number, and the same date one year earlier are all refused.
		assertEquals("N 作廢失敗此項已作廢", answer(TestEnv.drop("D", TODAY, "AB00000011")));
		assertEquals("N 作廢失敗找不到sql紀錄", answer(TestEnv.drop("D", TODAY, "AB00000019")));
		String lastYear = (Integer.parseInt(TODAY.substring(0, 4)) - 1) + TODAY.substring(4);
		assertEquals("N 不可作廢非當期發票", answer(TestEnv.drop("D", lastYear, "AB00000011")));
	}

	@Test
	public void issuesAndVoidsAllowance() throws Exception {
		assertEquals("Y 指令完成", send("Y", "AB00000021"));
		// The file's length grows only if the allowance was printed.
		long printed = new File("printer.out").length();
		assertEquals("Y 指令完成", send("A", "AB00000021"));
		assertTrue(new File("printer.out").length() > printed);
		// The allowance number is the invoice number, random code 1234 and sequence 01:
		// AB00000021123401.
		String xml = TestEnv.read("temp/allowance/D0401_AB00000021123401_" + TODAY + ".xml");
		assertTrue(xml.contains("<OriginalInvoiceNumber>AB00000021</OriginalInvoiceNumber>"));

		assertEquals("Y 指令完成", send("IA", "AB00000021"));
		xml = TestEnv.read("temp/invalid_allowance/D0501_AB00000021123401_" + TODAY + ".xml");
		assertTrue(xml.contains("<AllowanceDate>" + TODAY + "</AllowanceDate>"));
		// Once voided, the next allowance takes the next number.
		assertEquals("Y 指令完成", send("A", "AB00000021"));
		assertTrue(new File("temp/allowance/D0401_AB00000021123402_" + TODAY + ".xml").exists());
	}

	@Test
	public void writesAnAmpersandAsXmlText() throws Exception {
		// Parsing the allowance XML with a DOM builder must give "茶&餅" back, so the ampersand has
		// to be written as XML text and not raw.
		String[] lines = { "Y", TestEnv.SELLER, "S001", "AB00000041", "1234", TODAY + "-120000", "", "", "", "", "", "茶&餅,50,2" };
		assertEquals("Y 指令完成", answer(TestEnv.drop(lines)));
		lines[0] = "A";
		assertEquals("Y 指令完成", answer(TestEnv.drop(lines)));
		File xml = new File("temp/allowance/D0401_AB00000041123401_" + TODAY + ".xml");
		assertEquals("茶&餅", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getElementsByTagName("OriginalDescription").item(0).getTextContent());
		// the void reads the invoice's C0401 back
		assertEquals("Y 指令完成", answer(TestEnv.drop("D", TODAY, "AB00000041")));
	}

	@Test
	public void answersNWhenTheVoidXmlCannotBeWritten() throws Exception {
		assertEquals("Y 指令完成", send("Y", "AB00000051"));
		// An empty file named temp/invalid leaves no folder to write the C0501 into, so the void
		// fails.
		File invalid = new File("temp/invalid"), aside = new File("temp/invalid.aside");
		invalid.renameTo(aside);
		Files.write(invalid.toPath(), new byte[0]);
		// The failed void answers N and does not mark the invoice void: once the folder is
		// restored, the same void succeeds.
		assertEquals("N Exception異常", answer(TestEnv.drop("D", TODAY, "AB00000051")));
		invalid.delete();
		aside.renameTo(invalid);
		assertEquals("Y 指令完成", answer(TestEnv.drop("D", TODAY, "AB00000051")));
	}

	@Test
	public void allowsOneOpenAllowanceOfALiveInvoice() throws Exception {
		assertEquals("Y 指令完成", send("Y", "AB00000031"));
		// The rules in order: IA needs an open allowance, only one A may be open, A needs a
		// printed invoice, and a voided invoice takes no A.
		assertEquals("N 請先開折讓證明單，才能開立折讓作廢單", send("IA", "AB00000031"));
		assertEquals("Y 指令完成", send("A", "AB00000031"));
		assertEquals("N 折讓證明單已開立，請先開立折讓作廢單，才能再開立", send("A", "AB00000031"));
		assertEquals("N 未開立發票，不允許開立折讓證明或折讓作廢證明", send("A", "AB00000039"));
		// Its answer is not checked; the void only sets up the last refusal.
		TestEnv.drop("D", TODAY, "AB00000031");
		assertEquals("N 已作廢，不允許開立折讓證明或折讓作廢證明", send("A", "AB00000031"));
	}
}
