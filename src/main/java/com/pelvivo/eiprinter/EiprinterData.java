/*
 * Wraps the settings file and the database of invoice number ranges. The constructor loads the
 * properties once and queries the range in use once, so a database failure stops construction with
 * SQLException. After that, every range getter queries the database again, so two calls can see
 * different ranges. Setting getters trim the value and fall back to a default, and the numeric and
 * boolean ones turn bad text into that default or false.
 */
package com.pelvivo.eiprinter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

/**
 * The settings file and the invoice number range in use. Every read of the range goes through
 * InvoiceSettingSQL.getInvoiceSetting(), which retires a used-up range and takes the next one.
 */
public class EiprinterData {
	/**
	 * A relative name, so it is resolved against the working folder of the process; EIsetting
	 * reads the same file through loadSettings.
	 */
	public static final String settings_file = "eiprinter.properties";
	/**
	 * The database file name handed to fUpdateData when an advanced number is stored.
	 */
	private final String sql_file = "eiprinter.dat";
	private final Properties settings;

	public EiprinterData() throws SQLException {
		settings = loadSettings();
		// The result is dropped: the call runs for its effect on the ranges and so that a database
		// error shows up at construction.
		getInvoiceSetting();
	}

	/**
	 * The settings file of the working folder, read as UTF-8; a missing file gives no settings.
	 */
	public static Properties loadSettings() {
		Properties p = new Properties();
		// Properties.load is given a Reader here, so values are decoded as UTF-8 and can hold
		// Chinese text; load(InputStream) would read ISO-8859-1.
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(settings_file), StandardCharsets.UTF_8)) {
			p.load(in);
		} catch (IOException e) {
			// A missing or unreadable file is only logged, and every getter then returns its
			// default.
			new ErrorHandle().DebugMsg(EIFunctions.DateTime(), "設定檔讀取失敗: " + e.getMessage());
		}
		return p;
	}

	public String getSetting(String key, String defaultValue) {
		// An absent key gives defaultValue; trim removes spaces left after a value in the file.
		return settings.getProperty(key, defaultValue).trim();
	}

	private int getInt(String key, int defaultValue) {
		try {
			// Example: "3 " is trimmed to "3" and gives 3, while "abc" lands in the catch and
			// gives defaultValue.
			return Integer.parseInt(getSetting(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private boolean getBoolean(String key) {
		// Only "true", in any case, counts; any other text or a missing key gives false.
		return Boolean.parseBoolean(getSetting(key, "false"));
	}

	private InvoiceSetting getInvoiceSetting() throws SQLException {
		ArrayList<InvoiceSetting> current = new InvoiceSettingSQL().getInvoiceSetting();
		// Only the first range in the list is treated as the one in use; an empty list gives null,
		// which the getters below turn into "" or 0.
		return current.isEmpty() ? null : current.get(0);
	}

	/* 發票日期: 今天 */
	public int getYear() {
		// Subtracting 1911 from the calendar year gives the Minguo (Republic of China) year.
		return Calendar.getInstance().get(Calendar.YEAR) - 1911;
	}

	public int getMonth() {
		// Calendar.MONTH counts from 0, so adding 1 makes January 1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public String getDay() {
		return EIFunctions.DateTime("dd");
	}

	/* 發票號碼 */
	public String getInvoiceWord() throws SQLException {
		InvoiceSetting current = getInvoiceSetting();
		return current == null ? "" : current.getInvWord();
	}

	public String getInvCurrentNum() throws SQLException {
		InvoiceSetting current = getInvoiceSetting();
		// Padded with zeros to eight digits, so 123 becomes "00000123".
		return current == null ? "" : String.format("%08d", current.getCurrentNum());
	}

	public String getCurrentInvoiceNumberWithoutWord() throws SQLException {
		return getInvCurrentNum();
	}

	public String getCurrentInvoiceNumber() throws SQLException {
		InvoiceSetting current = getInvoiceSetting();
		// The word comes before the padded number, so word "AB" with number 123 gives
		// "AB00000123".
		return current == null ? "" : current.getInvWord() + String.format("%08d", current.getCurrentNum());
	}

	public int getRemindInvoiceNumber() throws SQLException {
		InvoiceSetting current = getInvoiceSetting();
		return current == null ? 0 : current.getRemainInvNum();
	}

	public boolean checkCurrentInvoiceRemindValid() throws SQLException {
		// True only when at least one number is left; no range at all also gives false.
		return getRemindInvoiceNumber() > 0;
	}

	/**
	 * Advances the range in use by one, unless data.txt gave the number; true when it advanced.
	 */
	public boolean addInvCurrentNum(boolean numberCameFromDataTxt) throws SQLException {
		// A number supplied by data.txt was not taken from the range, so the range is left
		// unchanged.
		if (numberCameFromDataTxt)
			return false;
		InvoiceSetting current = getInvoiceSetting();
		if (current == null)
			return false;
		// Only the in-memory copy is raised and given status 1; the write below stores it, and the
		// method returns true only when fUpdateData reports success.
		current.setCurrentNum(current.getCurrentNum() + 1);
		current.setStatus(1);
		return new InvoiceSettingSQL().fUpdateData(sql_file, "invoice_setting", current);
	}

	/* 設定 */
	public String getAesKey() {
		return getSetting("aes_key", "");
	}

	public String getInvShowName() {
		return getSetting("inv_show_name", "");
	}

	public String getInvHeader() {
		return getSetting("inv_header", "");
	}

	public String getSellerIdent() {
		return getSetting("seller_id", "");
	}

	public String getBranchNum() {
		return getSetting("branch", "");
	}

	public String getPOSNum() {
		return getSetting("pos_num", "");
	}

	public String getTel() {
		return getSetting("tel", "");
	}

	public String getInvAddress() {
		return getSetting("inv_address", "");
	}

	public boolean getReceiptPrint() {
		return getBoolean("receipt_print");
	}

	public String getXMLPath() {
		// The default ./temp is relative to the working folder.
		return getSetting("xml_path", "./temp");
	}

	public int getSamplePrint() {
		return getInt("sample_print", 0);
	}

	public int getFloatPos() {
		return getInt("float_pos", -1);
	}

	public boolean getlogo() {
		return getBoolean("logo");
	}

	public boolean getCashDraw() {
		return getBoolean("cash_draw");
	}

	public int getPrinterType() {
		return getInt("printer_type", 0);
	}

	public int getCharsetType() {
		return getInt("charset_type", 0);
	}
}
