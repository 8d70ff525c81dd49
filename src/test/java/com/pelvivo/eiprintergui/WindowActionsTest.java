/*
 * Drives the window's range import and delete, blank report, FTP upload, layout save, logo upload
 * and carrier check, checking each returned message, label or written file. Each test starts from
 * a reset environment with one fixed data layout, seeds ranges with TestEnv.addRange, then brings
 * up the printer and UI. @After stops both.
 */
package com.pelvivo.eiprintergui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pelvivo.eiprinter.EIFunctions;
import com.pelvivo.eiprinter.InvoiceSetting;
import com.pelvivo.eiprinter.InvoiceSettingSQL;
import com.pelvivo.eiprinter.TestEnv;
import com.pelvivo.eiprinter.XMLHandle;

import standin.CarrierCheckStandIn;
import standin.PrinterStandIn;

/**
 * The window's actions, each run as its menu item runs it.
 */
public class WindowActionsTest {
	private PrinterStandIn printer;
	private EiprinterUI ui;

	@Before
	public void startProgram() throws Exception {
		TestEnv.reset();
		// Only layout entries 1, 3, 11 and 12 are filled. The layout-save test expects the saved
		// file to hold the texts of entries 1 and 12.
		TestEnv.layout("v 01 列印狀態", "", "v 03 交易序號", "", "", "", "", "", "", "", "v 11 買方統編", "v 12 商品起始");
	}

	/**
	 * Starts the printer first, then the UI. The logo test calls TestEnv.start() alone, so its
	 * window starts with no printer listening.
	 */
	private void start() throws Exception {
		printer = TestEnv.printer("ready");
		ui = TestEnv.start();
	}

	@After
	public void stopProgram() {
		TestEnv.stop(ui);
		printer.stop();
	}

	@Test
	public void importsListsAndDeletesRanges() throws Exception {
		// a deleted range whose numbers 1 to 19 were used
		TestEnv.addRange("EF", 1, 50, 20, -2, 0);
		start();
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so month/2*2+1 is the first, odd month of the current
		// two-month period: May is 4, which gives 5 and the period 05~06, with years written as
		// the calendar year minus 1911.
		int first = now.get(Calendar.MONTH) / 2 * 2 + 1;
		String period = String.format("%d/%02d~%d/%02d", now.get(Calendar.YEAR) - 1911, first, now.get(Calendar.YEAR) - 1911, first + 1);
		// Row 3 has no start or end, rows 4 and 5 overlap AB 1 to 50, and row 6 falls inside EF
		// numbers already used, so only rows 1 and 2 can be imported.
		Files.write(Paths.get("ranges.csv"), Arrays.asList("no,type,kind,period,word,start,end", "1,07,1," + period + ",AB,00000001,00000050",
				"2,07,1," + period + ",CD,00000001,00000050", "3,07,1," + period + ",AB", "4,07,1," + period + ",AB,00000040,00000060",
				"5,07,1," + period + ",AB,00000010,00000019", "6,07,1," + period + ",EF,00000005,00000010"));
		assertTrue(ui.importRanges("ranges.csv").endsWith(": 3, 4, 5, 6"));
		ArrayList<InvoiceSetting> ranges = new InvoiceSettingSQL().fGetInoviceRecordsList();
		// The three records are AB and CD plus the deleted EF range seeded before start.
		assertEquals(3, ranges.size());
		assertEquals("下一張發票號碼: AB00000001", ui.label_current_iv.getText());
		// Deleting the first listed record moves the next number on to the CD range.
		assertEquals("刪除完成", ui.deleteRange(ranges.get(0).getID()));
		assertEquals("下一張發票號碼: CD00000001", ui.label_current_iv.getText());
	}

	@Test
	public void reportsUnusedNumbersOfThePreviousPeriod() throws Exception {
		TestEnv.addRange("AB", 1, 50, 1, 1, 0);
		start();
		assertEquals("沒有空白發票", ui.blankReport());
		TestEnv.addRange("XY", 1, 10, 5, 1, 1);
		ui.blankReport();
		// Takes the first file, so the report is expected to be the only file in temp/blank.
		String xml = TestEnv.read(new File("temp/blank").listFiles()[0].getPath());
		assertTrue(xml.contains("<InvoiceTrack>XY</InvoiceTrack>"));
		// With next number 5 in a range ending at 10, the report covers 5 to 10.
		assertTrue(xml.contains("<InvoiceBeginNo>00000005</InvoiceBeginNo>"));
		assertTrue(xml.contains("<InvoiceEndNo>00000010</InvoiceEndNo>"));
	}

	@Test
	public void uploadsXmlByFtpAndStillVoidsTheInvoice() throws Exception {
		TestEnv.addRange("AB", 1, 50);
		start();
		new File("ftp/C0401/SRC").mkdirs();
		BaseUser user = new BaseUser();
		user.setName("ftp_user");
		user.setPassword("ftp_pass");
		user.setHomeDirectory(new File("ftp").getAbsolutePath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		FtpServerFactory factory = new FtpServerFactory();
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// The server listens on port 21 of the loopback address. The finally block stops it so the
		// port is freed even when an assertion fails.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		FtpServer server = factory.createServer();
		server.start();
		try {
			assertEquals("Y", TestEnv.drop(TestEnv.invoice("", "綠茶,30,2")).substring(0, 1));
			assertEquals("已上傳 1 個 XML", ui.uploadXML());
			String name = new File("ftp/C0401/SRC").list()[0];
			assertTrue(new File("bak/xml/invoice/" + EIFunctions.DateTime("yyyy/MM/dd/") + name).exists());
			// Voiding AB00000001 with today's date must still succeed after its XML was uploaded.
			String out = TestEnv.drop("D", EIFunctions.DateTime("yyyyMMdd"), "AB00000001");
			assertEquals("Y", out.substring(0, 1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void savesTheLayoutThatTheNextDataTxtIsReadWith() throws Exception {
		TestEnv.addRange("AB", 1, 50);
		// Deleting the file first means the file read below can only come from this test's save.
		new File("bak/data_form.txt").delete();
		start();
		ui.form.print_action.setItem(true, 1);
		assertEquals("格式已儲存", ui.saveLayout());
		assertTrue(TestEnv.read("bak/data_form.txt").contains("v 01 列印狀態"));
		String[] lines = TestEnv.invoice("", "綠茶,30,2");
		lines[0] = "N";
		// With the first line changed to N, the drop still succeeds and takes AB00000001 under the
		// saved layout.
		assertEquals("Y", TestEnv.drop(lines).substring(0, 1));
		assertEquals("AB00000001", ui.getData().getCurrentInvoiceNumber());

		ui.form.good_start.setItem(true, 2);
		// A goods start line of 2 is refused, and the saved file keeps the entry 12 text it held
		// before.
		assertEquals("商品起始行必須大於其他項目", ui.saveLayout());
		assertTrue(TestEnv.read("bak/data_form.txt").contains("v 12 商品起始"));
	}

	@Test
	public void sendsTheLogoToThePrinter() throws Exception {
		TestEnv.addRange("AB", 1, 50);
		ui = TestEnv.start();
		BufferedImage image = new BufferedImage(16, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xffffff);
		ImageIO.write(image, "png", new File("logo.png"));
		assertEquals("印表機連線失敗", ui.uploadLogo("logo.png"));
		printer = TestEnv.printer("ready");
		// A printed receipt shows that the newly started printer connects before the logo is sent.
		TestEnv.drop(TestEnv.invoice("", "茶,50,1"));
		assertTrue(new String(Files.readAllBytes(Paths.get("printer.out")), "Big5").contains("電子發票證明聯"));
		assertEquals("LOGO 圖檔讀取失敗", ui.uploadLogo("pos/out.txt"));
		assertEquals("LOGO 已上傳", ui.uploadLogo("logo.png"));
		byte[] sent = Files.readAllBytes(Paths.get("printer.out"));
		byte[] define = { 0x1d, 0x28, 0x4c, 15, 0, 0x30, 0x43, 0x30, 0x30, 0x31, 0x01, 16, 0, 2, 0, 0x31, 0x7f, (byte) 0xff, (byte) 0xff, (byte) 0xff };
		// The upload's bytes must be the very end of printer.out.
		assertTrue(Arrays.equals(define, Arrays.copyOfRange(sent, sent.length - define.length, sent.length)));
	}

	@Test
	public void checksACarrierWithTheCheckService() throws Exception {
		start();
		CarrierCheckStandIn service = new CarrierCheckStandIn(8089);
		service.start();
		try {
			// Under the service's rules, /ABC1234 is a slash plus seven allowed characters and
			// counts as a mobile barcode, while ABC1234 matches neither pattern.
			assertEquals("Y", new XMLHandle().fCheckVehicleFromEIIC("手機條碼", "/ABC1234", "", "").get("carrier_valid"));
			assertEquals("N", new XMLHandle().fCheckVehicleFromEIIC("手機條碼", "ABC1234", "", "").get("carrier_valid"));
		} finally {
			service.stop();
		}
	}
}
