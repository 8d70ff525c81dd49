package com.pelvivo.eiprinter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

import com.pelvivo.eiprintergui.EiprinterUI;

import standin.PrinterStandIn;

/**
 * The working folder of the tests: settings, number ranges, the printer stand-in and data.txt.
 */
public class TestEnv {
	public static final String SELLER = "12345675";

	/**
	 * Deletes what the program wrote and writes the settings, each "key=value" replacing the
	 * default.
	 */
	public static void reset(String... settings) throws IOException {
		// Deleting eiprinter.dat too means each test starts with no number ranges and no invoice
		// records.
		for (String path : new String[] { "eiprinter.dat", "bak", "error", "log", "temp", "pos", "out.txt", "printer.out", "ftp" })
			delete(new File(path));
		File[] data = new File(".").listFiles((dir, name) -> name.matches("data\\d+\\.dat"));
		for (File f : data)
			f.delete();
		// aes_key has the 32 hex digits InvoiceQRCreater requires. printer_type=0 selects entry 0
		// of CommandEsc's tables. watch_folder ./pos is where drop() writes.
		String text = "seller_id=" + SELLER + "\ninv_header=測試商店\ninv_show_name=\ninv_address=台北市中正區1號\ntel=02-12345678\n"
				+ "branch=總店\npos_num=01\naes_key=BFF2AFE38265B1FC3BC4F3E90255EF3E\nprinter_type=0\nconnection=LAN\n"
				+ "printer_ip=127.0.0.1\ncharset_type=0\nfloat_pos=-1\nreceipt_print=true\nlogo=false\ncash_draw=false\n"
				+ "sample_print=0\nxml_path=./temp\nwatch_folder=./pos\nmonitor_interval=100\nwarning_message=false\n"
				+ "port_detect=false\nftp_host=127.0.0.1\nftp_account=ftp_user\nftp_password=ftp_pass\ncheck_url=http://127.0.0.1:8089/checkEI_new.php?\n";
		for (String s : settings)
			text += s + "\n";
		Files.write(Paths.get(EiprinterData.settings_file), text.getBytes("UTF-8"));
		new File("pos").mkdirs();
	}

	private static void delete(File f) throws IOException {
		// Reverse order deletes children before their folders, because a folder that still has
		// files cannot be deleted.
		if (f.exists())
			Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	/**
	 * A range of the current two-month period with numbers start to end, put in as a CSV import
	 * would.
	 */
	public static void addRange(String word, int start, int end) throws SQLException {
		addRange(word, start, end, start, 0, 0);
	}

	/**
	 * periodsBack 1 gives the previous period.
	 */
	public static void addRange(String word, int start, int end, int current, int status, int periodsBack) throws SQLException {
		Calendar c = Calendar.getInstance();
		// Each period back moves two months before snapping to the period start.
		c.add(Calendar.MONTH, -2 * periodsBack);
		// Periods are two-month blocks starting in January, March, May and so on. For 15 April,
		// month 3 becomes 2, so the range runs from 1 March to 30 April.
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 2 * 2);
		c.set(Calendar.DATE, 1);
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		String st = f.format(c.getTime());
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
		// nanoTime gives each range its own id, so two calls never overwrite each other.
		String id = String.valueOf(System.nanoTime());
		new InvoiceSettingSQL().getInvoiceSetting();
		new InvoiceSettingSQL().fUpdateData("eiprinter.dat", "invoice_setting", new InvoiceSetting(id, st, f.format(c.getTime()), word,
				String.format("%08d", start), String.format("%08d", end), status, current, "20240101000000"));
	}

	/**
	 * The data.txt layout: lines such as "v 01 列印狀態", as the layout editor saves them.
	 */
	public static void layout(String... lines) throws IOException {
		new File("bak").mkdirs();
		Files.write(Paths.get("bak/data_form.txt"), String.join("\r\n", lines).getBytes("UTF-8"));
	}

	public static PrinterStandIn printer(String state) throws IOException {
		// Listens on port 9100, writes what it receives to printer.out, and answers status
		// questions according to state.
		PrinterStandIn printer = new PrinterStandIn(9100, "printer.out", state);
		printer.start();
		return printer;
	}

	public static EiprinterUI start() throws Exception {
		return EiprinterUI.start();
	}

	public static void stop(EiprinterUI ui) {
		// The timer is cancelled first, so the folder watch stops before the window goes away.
		ui.timer.cancel();
		ui.dispose();
	}

	/**
	 * Writes pos/data.txt in Big5 and waits for the program to answer; returns out.txt.
	 */
	public static String drop(String... lines) throws Exception {
		File out = new File("pos/out.txt");
		// The old answer is deleted first, so the wait below cannot return it.
		out.delete();
		Files.write(Paths.get("pos/data.txt"), String.join("\r\n", lines).getBytes("Big5"));
		// Waits up to 300 × 100 ms = 30 s for out.txt to appear and data.txt to be moved away.
		for (int i = 0; i < 300 && (!out.exists() || new File("pos/data.txt").exists()); i++)
			Thread.sleep(100);
		// A further 300 ms lets the program finish writing out.txt. If it never appears, read
		// throws.
		Thread.sleep(300);
		return read("pos/out.txt");
	}

	public static String read(String path) throws IOException {
		// Only out.txt files are Big5; everything else is read as UTF-8.
		return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(path.endsWith("out.txt") ? "Big5" : "UTF-8"));
	}

	/**
	 * The data.txt of a plain invoice in the default layout: serial on line 3, buyer on line 11,
	 * items from line 12.
	 */
	public static String[] invoice(String buyer, String... items) {
		// Example: two items give 13 lines, with the items at indexes 11 and 12.
		String[] lines = new String[11 + items.length];
		java.util.Arrays.fill(lines, "");
		lines[2] = "S001";
		lines[10] = buyer;
		System.arraycopy(items, 0, lines, 11, items.length);
		return lines;
	}
}
