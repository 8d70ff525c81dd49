/*
 * Processes one data.txt request from the POS side. update reads the file in the configured
 * charset and routes the special actions: showing the window, voiding by invoice number, and raw
 * printer commands. For any other request it parses and validates the fields into instance fields,
 * then createInvoice builds either invoice or allowance content. print renders that content, sends
 * it to the ReceiptPrinter, writes the invoice XML and advances the invoice counter. Outcomes are
 * reported in out.txt through outTXTcreate, usually via setOutTXTError, which records a code and
 * moves data.txt out of the folder. Parsed values, the current XML handle and the pending-content
 * flag are shared fields, so print relies on update having run first for the same request.
 */
package com.pelvivo.eiprinter;

import com.pelvivo.eiprintergui.EiprinterUI;
import com.pelvivo.receiptpter.InvoiceQRCreater;
import com.pelvivo.receiptpter.ReceiptPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PrinterObserver implements IObserver {
	/**
	 * path is the watched folder with a trailing "/" added by the constructor; fileName is the
	 * request file read from it and moved out of it.
	 */
	private String path, fileName = "data.txt";
	/**
	 * Relative folders, resolved against the process working directory. Successful requests go
	 * under ./bak/ (voids under bak/xml/invalid/) and failed ones under ./error/ or
	 * ./error/invalid/.
	 */
	private final String bakPath = "./bak/";
	private final String errorPath = "./error/";
	private IResolve resolve;
	private EiprinterUI ui;
	private ReceiptPrinter printer;
	/**
	 * Printer-ready string built by InvoiceHandle and sent by print.
	 */
	private String invoicePrintData = "";
	private String currentInvoice = "";
	private String serialNum = "";
	/**
	 * Per-request values parsed from data.txt by getInfoFromDataTXT. They are not cleared between
	 * requests, so an option left unchecked keeps whatever an earlier request stored.
	 */
	private String buyer_identify = "", print_action = "", invoice_title = "", tel = "", address = "", branch = "",
			pos_num = "", carrier_id = "", pcode = "", seller_id = "";
	private String invoice_num = "", random = "", time = "", amount = "", tax_total_sale = "", tax_free_total_sale = "",
			total_tax = "", buyer_name = "", sCreditCardCheck = "", sRemark = "";
	/**
	 * Total read from the InvoiceCreate content in createInvoice; print refuses to print when it
	 * is zero or negative.
	 */
	private long total_amount;
	/**
	 * Barcode text written as the second line of out.txt; set in createInvoice or setOutTXTError
	 * and cleared after out.txt is written.
	 */
	private String OneDbarcode = "";
	private XMLHandle xml;
	private allowance Allowance;
	private InvalidInvoice invalid_invoice = new InvalidInvoice();
	public ErrorHandle err = new ErrorHandle();
	private DataTXTForm data_txt_form;
	/**
	 * Status code for out.txt, set by setOutTXTError, by setASBon from the printer reply, or
	 * forced to "20000000" on success; while it is null outTXTcreate writes nothing.
	 */
	private String out_txt_error;
	private InvoiceCreate iv;
	/**
	 * True between createInvoice and a successful InvoiceHandle; print only proceeds while it is
	 * true, so the same content is not rendered twice.
	 */
	private boolean invoiceRenew = false;
	/**
	 * Compared with "LAN" in print to add a connection test before rendering.
	 */
	private String connection_type;
	/**
	 * Shared by all instances; replaced with an empty map at the start of each createAllowance.
	 */
	public static HashMap<String, Integer> allowanceCountRecords;

	public PrinterObserver(String path, DataTXTForm DTXTF) {
		this.path = path + "/";
		data_txt_form = DTXTF;
	}

	@Override
	public void setResolve(IResolve resolve) {
		this.resolve = resolve;
	}

	@Override
	public void setui(EiprinterUI ui) {
		this.ui = ui;
	}

	@Override
	public void setPrinter(ReceiptPrinter printer, String connection_type) {
		this.printer = printer;
		this.connection_type = connection_type;
	}

	/**
	 * Copies each field from the line the DataTXTForm assigns to it, minus one because that index
	 * is 1-based, and runs the matching validator. The validators' return values are ignored here;
	 * update checks DataTxt_err's error pool afterwards. An index past the end of the file throws
	 * IndexOutOfBoundsException, which update reports as FF000001.
	 */
	private void getInfoFromDataTXT(List<String> lines) {
		serialNum = lines.get((data_txt_form.serial_num.getIndex() - 1)).trim();
		data_txt_form.isOptionEmpty(data_txt_form.serial_num.Label.getText().trim(), serialNum);
		buyer_identify = lines.get((data_txt_form.buyer_id.getIndex() - 1)).trim();
		// The buyer identifier is validated as a number of length 8; the random code below uses 4
		// and amounts use 0.
		data_txt_form.isNumberFormOk(data_txt_form.buyer_id.Label.getText().trim(), buyer_identify, 8);
		if (data_txt_form.print_action.getChecked()) {
			print_action = lines.get((data_txt_form.print_action.getIndex() - 1)).trim();

			// Reset before parsing so a date from an earlier request can't carry into this
			// allowance.
			data_txt_form.allowanceCreateDate = "";
			data_txt_form.allowanceInvalidDate = "";
			data_txt_form.checkActionFormat(print_action);
			// 取得指定日期,檢查格式沒問題，再放入_action與各自的屬性中
			String finalPrintAction = data_txt_form.setAllowanceDateFromAction(print_action);
			if (finalPrintAction == null) {
				// 若finalPrintAction為null，代表print_action值沒有指定日期，不用改動它
			} else {
				print_action = finalPrintAction;
			}
		}
		if (data_txt_form.invoice_title.getChecked()) {
			invoice_title = lines.get((data_txt_form.invoice_title.getIndex() - 1)).trim();
			data_txt_form.isOptionEmpty(data_txt_form.invoice_title.Label.getText(), invoice_title);
		}

		if (data_txt_form.tel.getChecked()) {
			tel = lines.get((data_txt_form.tel.getIndex() - 1)).trim();
			data_txt_form.isOptionEmpty(data_txt_form.tel.Label.getText(), tel);
		}

		if (data_txt_form.address.getChecked()) {
			address = lines.get((data_txt_form.address.getIndex() - 1)).trim();
			data_txt_form.isOptionEmpty(data_txt_form.address.Label.getText(), address);
		}

		if (data_txt_form.branch.getChecked()) {
			branch = lines.get((data_txt_form.branch.getIndex() - 1)).trim();
			data_txt_form.isOptionEmpty(data_txt_form.branch.Label.getText(), branch);
		}

		if (data_txt_form.pos_num.getChecked()) {
			pos_num = lines.get((data_txt_form.pos_num.getIndex() - 1)).trim();
			data_txt_form.isOptionEmpty(data_txt_form.pos_num.Label.getText(), pos_num);
		}

		// Carrier and donation code are only read when the buyer identifier is blank once spaces
		// are removed.
		if (buyer_identify.replaceAll(" ", "").equals("")) {
			if (data_txt_form.carrier_id.getChecked()) {
				carrier_id = lines.get((data_txt_form.carrier_id.getIndex() - 1)).trim();
				data_txt_form.isCarrierFormOk(carrier_id);
			}
			if (data_txt_form.pcode.getChecked()) {
				pcode = lines.get((data_txt_form.pcode.getIndex() - 1)).trim();
				data_txt_form.isNumberFormOk(data_txt_form.pcode.Label.getText(), pcode, 0);
			}
		} else { // 存在統編時列印無載具發票, 清空載具與愛心碼
			carrier_id = "";
			pcode = "";
		}

		if (data_txt_form.seller_id.getChecked()) {
			seller_id = lines.get((data_txt_form.seller_id.getIndex() - 1)).trim();
			data_txt_form.isNumberFormOk(data_txt_form.seller_id.Label.getText(), seller_id, 8);
		}

		if (data_txt_form.invoice_num.getChecked()) {
			invoice_num = lines.get((data_txt_form.invoice_num.getIndex() - 1)).trim();
			data_txt_form.isInvoiceNumFormOk(invoice_num);
		}

		if (data_txt_form.random.getChecked()) {
			random = lines.get((data_txt_form.random.getIndex() - 1)).trim();
			data_txt_form.isNumberFormOk(data_txt_form.random.Label.getText(), random, 4);
		}

		if (data_txt_form.time.getChecked()) {
			time = lines.get((data_txt_form.time.getIndex() - 1)).trim();
			data_txt_form.isTimeFormOk(time);
		}

		if (data_txt_form.amount.getChecked()) {
			amount = lines.get((data_txt_form.amount.getIndex() - 1)).trim();
			data_txt_form.isNumberFormOk(data_txt_form.amount.Label.getText(), amount, 0);
		}

		if (data_txt_form.tax_total_sale.getChecked()) {
			tax_total_sale = lines.get((data_txt_form.tax_total_sale.getIndex() - 1)).trim();
			data_txt_form.isNumberFormOk(data_txt_form.tax_total_sale.Label.getText(), tax_total_sale, 0);
		}

		if (data_txt_form.tax_free_total_sale.getChecked()) {
			tax_free_total_sale = lines.get((data_txt_form.tax_free_total_sale.getIndex() - 1)).trim();
			data_txt_form.isNumberFormOk(data_txt_form.tax_free_total_sale.Label.getText(),
					tax_free_total_sale, 0);
		}

		if (data_txt_form.total_tax.getChecked()) {
			total_tax = lines.get((data_txt_form.total_tax.getIndex() - 1)).trim();
			data_txt_form.isNumberFormOk(data_txt_form.total_tax.Label.getText(), total_tax, 0);
		}

		if (data_txt_form.buyer_name.getChecked()) {
			buyer_name = lines.get((data_txt_form.buyer_name.getIndex() - 1)).trim();
		}

		if (data_txt_form.credit_card_check.getChecked()) {
			sCreditCardCheck = lines.get((data_txt_form.credit_card_check.getIndex() - 1)).trim();
		}

		if (data_txt_form.remark.getChecked()) {
			sRemark = lines.get((data_txt_form.remark.getIndex() - 1)).trim();
		}
	}

	/**
	 * Returns false when the yyyyMM prefix lies in the current two-month period (an odd month plus
	 * the next one). During days 1 to 15 of an odd month, the previous period also counts.
	 * Example: on 10 March 2024 the current period is 3–4 and the previous one 1–2, so 20240215 is
	 * in period. On 5 January the previous period is November–December of the prior year.
	 */
	private boolean isOutOfPeriod(String cancel_invoice_date) {
		int cidy, cidm, current_month_start, current_month_end, pre_month_start = 0, pre_month_end = 0;
		int pre_year;
		int year, temp_month, day;
		// The date needs at least six leading digits; a shorter or non-numeric string throws here.
		cidy = Integer.valueOf(cancel_invoice_date.substring(0, 4));
		cidm = Integer.valueOf(cancel_invoice_date.substring(4, 6));
		current_month_start = 0;
		current_month_end = 0;
		pre_month_start = 0;
		pre_month_end = 0;
		temp_month = Integer.valueOf(EIFunctions.DateTime("MM"));
		if (temp_month % 2 == 1) { /* odd */
			current_month_start = temp_month;
			current_month_end = temp_month + 1;
		} else {
			current_month_start = temp_month - 1;
			current_month_end = temp_month;
		}
		year = Integer.valueOf(EIFunctions.DateTime("yyyy"));
		day = Integer.valueOf(EIFunctions.DateTime("dd"));
		if (temp_month % 2 == 1) {// 是否為開立期限內
			if (day <= 15) {
				pre_year = year;
				if (temp_month == 1) { // 1月
					pre_year = year - 1;
					pre_month_start = 11;
					pre_month_end = 12;
				} else {
					pre_month_start = temp_month - 2;
					pre_month_end = temp_month - 1;
				}
				if (cidy == pre_year && (pre_month_start <= cidm && cidm <= pre_month_end)) {
					return false;
				}
			}
		}
		if (cidy == year && (current_month_start <= cidm && cidm <= current_month_end)) {
			// in period
			return false;
		}
		return true;
	}

	/**
	 * Voids an issued invoice. It rejects dates outside the period and looks the invoice up in the
	 * XML history. The void XML is written only when the record's flag at content[5] is "N". Each
	 * branch moves data.txt and reports through setOutTXTError, "20000000" on success; a
	 * NullPointerException anywhere is reported as FF000022.
	 */
	public void search(String invoice_num, String time) {
		try {
			// Stored so setOutTXTError can rebuild the barcode from it.
			this.invoice_num = invoice_num;
			if (isOutOfPeriod(time)) {
				if (ui.EI_setting.WarningMessage.checker) {
					err.ErrorPop("不可作廢非當期發票");
				} else {
					err.DebugMsg("", "不可作廢非當期發票");
				}
				EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
				setOutTXTError("FF000023");
			} else {
				History find = new History(ui.txt_xml_path.getText());
				String[] content = find.searchInvoice(invoice_num, time);
				if (content != null) {
					if (content[5].equals("N")) { // 無作廢過的發票
						setInvalidInvoiceContent(content);
						// The void time comes from the clock, not from the request.
						String date = EIFunctions.DateTime("yyyyMMdd");
						String now = EIFunctions.DateTime("HH:mm:ss");
						setInvalidInvoiceTime(date, now);
						if (!InvalidInvoice(ui)) { // 作廢單 XML 寫入失敗
							err.DebugMsg("", "作廢失敗");
							EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
							setOutTXTError("FF000010");
							return;
						}
						if (ui.EI_setting.WarningMessage.checker) {
							err.ErrorPop("作廢完成");
						} else {
							err.DebugMsg("", "作廢完成");
						}
						// A successful void moves the request to the backup void folder before
						// setOutTXTError reports the code.
						EIFunctions.FileMove(fileName, path, bakPath + "xml/invalid/");
						setOutTXTError("20000000");
					} else {
						if (ui.EI_setting.WarningMessage.checker) {
							err.ErrorPop("此款項已經作廢!");
						} else {
							err.DebugMsg("", "此款項已經作廢!");
						}
						EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
						setOutTXTError("FF000020");
					}
				} else { // 找不到資料
					if (ui.EI_setting.WarningMessage.checker) {
						err.ErrorPop("找不到資料喔!!");
					} else {
						err.DebugMsg("", "找不到資料喔!!");
					}
					err.DebugMsg("", "找不到sql");
					EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
					setOutTXTError("FF000021");
				}
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
			if (ui.EI_setting.WarningMessage.checker) {
				err.ErrorPop("找不到資料喔!!");
			} else {
				err.DebugMsg("", "找不到資料喔!!");
			}
			err.DebugMsg("", "檔案缺失");
			EIFunctions.FileMove(fileName, path, errorPath + "invalid/");
			setOutTXTError("FF000022");
		}
	}

	private boolean isValidUTF8(FileInputStream fs) {
		FileChannel channel = null;
		ByteBuffer byteBuffer = null;

		try {
			fs.getChannel();
			byteBuffer = ByteBuffer.allocate((int) channel.size());
			Charset.availableCharsets().get("UTF-8").newDecoder().decode(byteBuffer);
			channel.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Handles one request end to end. Parsing and content building return early after reporting an
	 * error. print is reached only when these steps fall through or one of the caught exceptions
	 * occurs. The next-number and remaining-count labels are refreshed afterwards.
	 */
	@Override
	public void update() {
		try {
			// read all data from data.txt
			String line = null;
			List<String> lines = new ArrayList<String>();
			EiprinterData eiData = ui.getData();

			// Charset index from the settings: 1, 2 and 3 pick UTF-8, UTF-16 and UTF-32, while 0
			// or any other value keeps Big5. Malformed bytes are dropped instead of failing the
			// read.
			FileInputStream input = new FileInputStream(new File(path + fileName));
			String sCharset = "Big5";
			switch (eiData.getCharsetType()) {
			case 0:
				sCharset = "Big5";
				break;
			case 1:
				sCharset = "UTF-8";
				break;
			case 2:
				sCharset = "UTF-16";
				break;
			case 3:
				sCharset = "UTF-32";
				break;
			}
			CharsetDecoder decoder = Charset.forName(sCharset).newDecoder();
			decoder.onMalformedInput(CodingErrorAction.IGNORE);
			InputStreamReader reader = new InputStreamReader(input, decoder);
			BufferedReader bufferedReader = new BufferedReader(reader);
			try {
				while ((line = bufferedReader.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				input.close();
				reader.close();
				bufferedReader.close();
			}

			// Special actions are matched against the raw, untrimmed line before normal parsing
			// runs.
			if (data_txt_form.print_action.getChecked()) {
				print_action = lines.get(data_txt_form.print_action.getIndex() - 1);

				if(print_action.equals("C")) { // Command C executing
					ui.show(); // 讓他跳出來就好，不用做其他事
					EIFunctions.FileDel(path + fileName);
					return;
				}
				// A void takes the date from the second line and the invoice number from the
				// third, whatever the form's indexes say.
				if (print_action.equals("D")) {
					err.DebugMsg("", "command D executing");
					String date = lines.get(1);
					String invoice_num = lines.get(2);
					search(invoice_num, date);
					return;
				} else if (print_action.equals("ESC command")) {
					// The second line is sent to the printer unchanged and the request is deleted;
					// no out.txt is written for this action.
					String esc_commands = lines.get(1); // read all esc commands from data.txt
					System.out.println(esc_commands);
					executeESC(esc_commands);
					EIFunctions.FileDel(path + fileName);
					return;
				}
			}
			try {
				getInfoFromDataTXT(lines);
			} catch (IndexOutOfBoundsException e) {
				data_txt_form.DataTxt_err.DebugMsg("", "error in catch");
				setOutTXTError("FF000001");
				return;
			}
			// Any queued validation problem stops the request with FF000001.
			if (!data_txt_form.DataTxt_err.isErrorPoolEmpty()) {
				if (ui.EI_setting.WarningMessage.checker) {
					data_txt_form.DataTxt_err.ErrorPop();
				} else {
					data_txt_form.DataTxt_err.DebugMsg("", data_txt_form.DataTxt_err.getErrorPool());
				}
				setOutTXTError("FF000001");
				return; // 如果資料有錯誤的話, 有錯就停止
			}
			// 發票號碼若有指定的話，就繼續; 沒指定的話檢查剩餘可輸出的發票張數量為0時停止
			if (!data_txt_form.invoice_num.getChecked()) {
				// Remaining numbers only matter when the number comes from the counter; after a
				// redraw the thread pauses 100 ms before continuing.
				EiprinterData data = ui.getData();
				if (!data.checkCurrentInvoiceRemindValid()) { // 發票號碼已開完
					ui.show();
					ui.showDialog("發票號碼已開完");
					setOutTXTError("FF000000");
					return;
				} else {
					ui.redraw();
					Thread.sleep(100);
				}
			}
			List<Item> lists = new ArrayList<Item>();
			// Without a resolver the item list stays empty, so only an IA request goes on to
			// createInvoice.
			if (resolve != null) { // 有解析器時才解析商品資料
				lists = resolve.resolveData(lines, data_txt_form.good_start.getIndex() - 1,
						data_txt_form.item_remark.CheckBox.isSelected());
			}
			if (lists == null) {
				setOutTXTError("FF000002");
				return;
			}
			if (lists.size() > 0 || print_action.equals("IA")) { // 無發票內容直接跳過
				try {
					if (!createInvoice(lists)) {
						return;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					setOutTXTError("FF0000FF");
					return;
				}
			}
		} catch (IOException ioe) {
			ui.show();
			ui.showDialog("檔案正由另一個程序使用。 程序無法存取檔案, 或是檔案格式不符, 請使用windows ansi格式");
			ioe.printStackTrace();
		} catch (InterruptedException | SQLException e) {
			setOutTXTError("FF0000FF");
		}

		// 無論輸出是成功或失敗,都要輸出 "可用發票張數"
		EiprinterData data = ui.getData();
		err.DebugMsg(EIFunctions.DateTime(), "Always print mode");
		print();

		// Carrier and donation code inputs are cleared after every request that reaches this
		// point.
		ui.clearCarrierAndPCode();

		try {
			ui.label_current_iv.setText("下一張發票號碼: " + data.getCurrentInvoiceNumber());
			ui.label_remainder.setText("可用發票張數: " + data.getRemindInvoiceNumber());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// 重試偵測印表機狀態, 回傳印表機是否正常
	public boolean retry(int count) {
		// Polls printer status up to count times, pausing 500 ms before each poll, and returns
		// true at the first good status from setASBon. With count 5, a printer that never answers
		// costs at least 2.5 seconds.
		try {
			for (int c = 1; c <= count; c++) {
				Thread.sleep(500);
				if (setASBon()) {
					return true;
				} else {
					err.DebugMsg("", "retry time: " + c);
				}
			}
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Both allowance actions are printed from InvoiceCreate content alone, without invoice XML.
	 */
	public boolean isAllowanceReceipt() { // 列印折讓單/作廢單
		return (print_action.equals("A") || print_action.equals("IA"));
	}

	/**
	 * Renders and prints the pending content, then writes the invoice XML and moves data.txt to
	 * ./bak/. Each failure returns false after reporting its code. Port-detect failures write
	 * out.txt but leave data.txt in place.
	 */
	@Override
	public boolean print() {// 格式輸出
		// The print mark and carrier data go onto xml, which is only built for normal invoices,
		// and only a new invoice content has one.
		if (invoiceRenew && !isAllowanceReceipt()) {
			BarCodeCheck(ui.getCarrierType());
		}

		if (!invoiceRenew) { // 尚未建立新的發票內容
			if (ui.EI_setting.WarningMessage.checker) {
				err.ErrorPop("尚未給予發票內容");
			} else {
				err.DebugMsg("", "尚未給予發票內容");
			}
			return false;
		}

		try {
			// For LAN, a connect-and-close test runs first; a failed connection reports FF000003
			// before anything is rendered.
			if (connection_type.equals("LAN")) { // 因為printer的initial本來是印表機連線特有的屬性
												// 所以，透過此方法確認LAN PORT連線後在comport instance做run
												// printer的動作
				if (!printer.connection()) {
					return setOutTXTError("FF000003");
				}
				Thread.sleep(500);
				printer.close();
			}
		} catch (InstantiationException | IllegalAccessException | InterruptedException | ClassNotFoundException e) {
			return setOutTXTError("FF0000FF");
		}
		try {
			if (!InvoiceHandle()) {
				ui.show();
				ui.showDialog("發票列印錯誤, 請回傳log.txt");
				return setOutTXTError("FF000004");
			} // 抓總金額
			if (total_amount <= 0L) {
				return setOutTXTError("FF000005");
			}
		} catch (SQLException e) {
			return setOutTXTError("FF0000FF");
		}
		try {
			// Only normal invoices (action "" or "Y") are checked; an invoice number already in
			// the history for this date blocks printing with FF000007.
			if (isXMLInvoiceNumberConflict()) {
				if (ui.EI_setting.WarningMessage.checker) {
					err.ErrorPop("重複的xml發票編號");
				} else {
					err.DebugMsg(EIFunctions.DateTime(), "重複的xml發票編號");
				}
				return setOutTXTError("FF000007");
			}
			// When port detection is on, status is checked before and after printing. On failure,
			// out.txt carries the code setASBon stored.
			if (ui.EI_setting.portDetect.checker && !retry(5)) {// 偵測印表機狀態失敗則不列印
				outTXTcreate(false);
				return false;
			}
			printer.connection(); // 為了過 connectHandler.getActive() == false 的防呆
			printer.put(invoicePrintData);
			printer.run();
			Thread.sleep(500);
			printer.close();
			if (ui.EI_setting.portDetect.checker && !retry(5)) { // retry 不能亂放, error 狀況不亂輸出 200
				outTXTcreate(false);
				return false;
			}
			// Stays empty for actions other than "", "Y" and "D". Buyer "00000000" selects the
			// C-prefixed code and any other buyer the A-prefixed one.
			String sAction = "";
			if (print_action.equals("Y") || print_action.equals("")) { // 正常單
				if (!iv.getBuyer().equals("00000000")) {
					sAction = "A0401";
				} else {
					sAction = "C0401";
				}
			} else if (print_action.equals("D")) { // 作廢
				if (!iv.getBuyer().equals("00000000")) {
					sAction = "A0501";
				} else {
					sAction = "C0501";
				}
			}
			// XML is written and the counter advanced unless the action option is on and the
			// action is R, S or N, or the request is an allowance. addInvCurrentNum is told
			// whether the number came from data.txt.
			if ((!data_txt_form.print_action.getChecked()
					|| (!print_action.equals("R") && !print_action.equals("S") && !print_action.equals("N"))) // 且沒有開立帳單動作
					&& !isAllowanceReceipt()) { // 不是要輸出折讓單
				XMLFileOutPut(sAction);

				EiprinterData data = ui.getData();
				if (data.addInvCurrentNum(data_txt_form.invoice_num.getChecked())) {
					if (!data.checkCurrentInvoiceRemindValid()) { // 發票號碼已開完, 這張已印好仍算成功
						ui.show();
						ui.showDialog("發票號碼已開完");
					}
				}
			}
			// 列印跟輸出發票號碼都沒問題時, 這個檔才算真正沒問題, 移到備份
			EIFunctions.FileMove(fileName, path, bakPath);
			outTXTcreate(true);
			return true;
		} catch (Exception e) {
			return setOutTXTError("FF0000FF");
		}
	}

	/**
	 * Fills an AllowanceItem from the parsed fields, taking seller name, address and phone from
	 * EiprinterData when data.txt left them blank. An A action is dated with the date from the
	 * action line or today. An IA action uses the static allowance_date and throws FF000030 while
	 * that is null. The InvoiceCreate time is also set to the chosen date plus the current clock
	 * time.
	 */
	private AllowanceItem makeAllowanceItem(List<Item> items) throws ApplicationException {
		EiprinterData data = ui.getData();

		AllowanceItem Data = new AllowanceItem();
		Data.invoice_number = invoice_num; // data.txt指定

		Data.random = random; // data.txt指定
		// time must hold at least eight characters (yyyyMMdd) here.
		Data.invoice_date = time.substring(0, 8); // 預設值

		// 資料輸出在allowance的結構內;
		String createDate = (data_txt_form.allowanceCreateDate.equals(""))
				? EIFunctions.DateTime("yyyyMMdd")
				: data_txt_form.allowanceCreateDate;
		String invalidDate = (data_txt_form.allowanceInvalidDate.equals(""))
				? EIFunctions.DateTime("yyyyMMdd")
				: data_txt_form.allowanceInvalidDate;

		Data.allowance_date = (print_action.equals("IA")) ? allowance_date : createDate;

		// 設定iv的開立時間
		iv.time = EIFunctions.DateTime((print_action.equals("IA")) ? invalidDate : createDate, "yyyyMMdd",
				"yyyy-MM-dd") + " " + EIFunctions.DateTime("HH:mm:ss");
		// 作廢折讓單的開立日期必須來自折讓單的開立日期
		// 未找到上一張折讓證明的開立日期，丟出例外
		if (print_action.equals("IA") && Data.allowance_date == null) {
			throw new ApplicationException("無法取得上一張折讓證明單的開立日期", "FF000030");
		}

		if (print_action.equals("IA") && !data_txt_form.allowanceInvalidDate.equals("")) {
			Data.invalid_date = data_txt_form.allowanceInvalidDate;
		}

		Data.seller_name = invoice_title.equals("") ? data.getInvHeader() : invoice_title;
		Data.seller_id = seller_id;
		Data.seller_address = address.equals("") ? data.getInvAddress() : address;
		if ((print_action.equals("A") && Data.seller_address.equals("")) || Data.seller_address == null) {
			throw new ApplicationException("賣家地址必填", "FF000030");
		}
		Data.seller_tel = tel.equals("") ? data.getTel() : tel;
		Data.buyer_name = buyer_name;
		Data.buyer_id = buyer_identify;
		Data.tax_amount = total_tax + "";
		// Total is taxed plus tax-free sales: "100" and "50" give "150". The amount field from
		// data.txt is not used here.
		int total_amount = EIFunctions.ConvertToInt(tax_total_sale) + EIFunctions.ConvertToInt(tax_free_total_sale);
		Data.total_amount = String.valueOf(total_amount);
		Data.setItem(items);
		// 明細內容以傳入的items為主

		return Data;
	}

	/**
	 * Looks up the XML invoice number in the history for the request date, or today when no time
	 * was given; a found record counts as a conflict.
	 */
	private boolean isXMLInvoiceNumberConflict() {
		if (print_action.equals("") || print_action.equals("Y")) {
			String xml_invoice_num = xml.getInvoiceNumber();
			String time = this.time.equals("") ? EIFunctions.DateTime("yyyyMMdd") : this.time;
			History find = new History(ui.txt_xml_path.getText());
			String[] content = find.searchInvoice(xml_invoice_num, time);
			if (content != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * createAllowance treats a non-null result as an error code and stops. The random code passed
	 * is the parsed field, not a parameter.
	 */
	public String allowancePreProcess(String header, String invoice_num, String buyer_name)
			throws ApplicationException {
		// 要確認折讓是否有開
		History find = new History(ui.txt_xml_path.getText());
		return find.fetchAllowanceFlag(header, invoice_num, random);
	}

	// 供外部判斷折讓邏輯
	public boolean AllowanceInvoice(String invoice_num, String buyer_name) {
		// Sample-print mode (setting 1) always returns true. Otherwise a record with isAllowance
		// set returns true. A record without it is reported as FF000020 and moves data.txt, and no
		// record returns false.
		History find = new History(ui.txt_xml_path.getText());
		AllowanceItem data = find.searchAllowance(invoice_num);
		if (ui.getData().getSamplePrint() == 1) {
			iv.setBuyerName(buyer_name);
			iv.setInvoiceCreateTime(time);
			new allowance();

			return true;
		}
		if (data != null) {
			if (data.isAllowance) {
				if (data.buyer_id.equals("0000000000"))
					iv.setBuyerName(buyer_name);
				iv.setInvoiceCreateTime(data.invoice_date);
				new allowance();
				return true;
			} else {
				if (ui.EI_setting.WarningMessage.checker) {
					err.ErrorPop("此款項已經作廢!");
				} else {
					err.DebugMsg("", "此款項已經作廢!");
				}
				this.setOutTXTError("FF000020");
				EIFunctions.FileMove(this.fileName, this.path, errorPath + "invalid/");

				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Static, so it outlives the instance; createAllowance nulls it and makeAllowanceItem requires
	 * it for IA.
	 */
	public static String allowance_date = null; // 紀錄折讓證明單的開單日期

	/**
	 * Runs two stages that each yield an error code: allowancePreProcess, then building and
	 * writing the XML through allowance. Null from both means success; otherwise a pop-up, a debug
	 * log and setOutTXTError report the code. ApplicationException codes are kept, and other
	 * exceptions become FF000030.
	 */
	public boolean createAllowance(List<Item> items) {
		String err_code = null;
		allowanceCountRecords = new HashMap<String, Integer>();
		allowance_date = null; // 初始化折讓證明單的開單日期，稍後製作時當作作廢單帶來的開立日期使用
		String pop_message = (print_action.equals("A") ? "開立折讓證明單" : "開立折讓作廢單");
		String xml_title = (print_action.equals("A") ? "allowance" : "invalid_allowance");

		// Default message, used when a stage returns a code without throwing.
		pop_message += "失敗！";
		try {
			err_code = allowancePreProcess(xml_title, invoice_num, buyer_name);
		} catch (ApplicationException e) {
			e.printStackTrace();
			pop_message = (print_action.equals("A") ? "開立折讓證明單" : "開立折讓作廢單");
			pop_message += "失敗：" + e.getMessage() + "。";
			err_code = e.code;
		} catch (Exception e) {
			e.printStackTrace();
			err_code = "FF000030";
		}

		if (null != err_code) {
			err.ErrorPop(pop_message);
			err.DebugMsg("", pop_message);
			setOutTXTError(err_code);
			return false;
		}

		// For an action other than A or IA, err_code stays null and the method returns true
		// without writing anything.
		try {
			allowance Allowance = new allowance();
			if (print_action.equals("A")) {
				Allowance.setAllowance(makeAllowanceItem(items));
				err_code = Allowance.AllowanceXMLFileCreate();
			} else if (print_action.equals("IA")) {
				Allowance.setInvalidAllowance(makeAllowanceItem(items));
				err_code = Allowance.InvalidAllowanceXMLFileCreate();
			}
		} catch (ApplicationException e) {
			e.printStackTrace();
			pop_message = (print_action.equals("A") ? "開立折讓證明單" : "開立折讓作廢單");
			pop_message += "失敗：" + e.getMessage() + "。";
			err_code = e.code;
		} catch (Exception e) {
			e.printStackTrace();
			err_code = "FF000030";
		}

		if (null != err_code) {
			err.ErrorPop(pop_message);
			err.DebugMsg("", pop_message);
			setOutTXTError(err_code);
			return false;
		}

		return true;
	}

	/**
	 * Starts from EiprinterData settings and applies each data.txt value whose option is checked.
	 * The result becomes InvoiceCreate content and, for normal invoices, an XMLHandle. Allowance
	 * actions hand off to createAllowance. A normal invoice without a seller address fails with
	 * FF000009. invoiceRenew is set before these checks.
	 */
	public boolean createInvoice(List<Item> items) throws SQLException { // 寫進字串與 TXT
		EiprinterData data = ui.getData();

		String invoiceNum = data.getCurrentInvoiceNumberWithoutWord();
		// Random code ranges over 0000–9998: nextInt returning 42 gives "0042". data.txt overrides
		// it when the random option is checked.
		Random ran = new SecureRandom();
		String random = String.format("%04d", ran.nextInt(9999));
		String aesKey = data.getAesKey();
		String invoice = data.getInvoiceWord(), year = String.valueOf(data.getYear());
		int month = data.getMonth();
		// Barcode month is the even month closing the two-month period: 3 becomes 4, and 4 stays
		// 4.
		int iBarcodeMonth = (month % 2 == 0) ? month : (month + 1);
		String day = data.getDay();
		String invoice_title = (data.getInvShowName() != "" && data.getInvShowName().length() > 0) ? data.getInvShowName()
				: data.getInvHeader();
		String invoice_head = data.getInvHeader();
		String seller_id = data.getSellerIdent();
		String branch = data.getBranchNum();
		String pos_num = data.getPOSNum();
		String tel = data.getTel();
		String address = data.getInvAddress();
		String action = String.valueOf(data.getReceiptPrint());
		String sCreditCardCheck = "", sRemark = "";
		if (data_txt_form.invoice_title.getChecked()) {
			invoice_title = this.invoice_title;
			invoice_head = this.invoice_title;
		}

		if (data_txt_form.invoice_num.getChecked()) {
			// The first two characters become the invoice word and the rest the number.
			invoice = invoice_num.substring(0, 2);
			invoiceNum = invoice_num.substring(2);
		}

		if (data_txt_form.time.getChecked()) {
			// Subtracts 1911 from the four-digit year: 2024 becomes 113.
			year = String.valueOf(Integer.valueOf(time.substring(0, 4)) - 1911);
			month = Integer.valueOf(time.substring(4, 6));
			iBarcodeMonth = (month % 2 == 0) ? month : (month + 1);
			day = time.substring(6, 8);
			iv = new InvoiceCreate(time); // <yyyyMMddHHmmss>
		} else {
			iv = new InvoiceCreate(); // <空白>
		}

		if (data_txt_form.random.getChecked()) {
			random = this.random;
		}

		if (data_txt_form.seller_id.getChecked()) {
			seller_id = this.seller_id;
		}

		if (data_txt_form.branch.getChecked()) {
			branch = this.branch;
		}

		if (data_txt_form.pos_num.getChecked()) {
			pos_num = this.pos_num;
		}

		if (data_txt_form.tel.getChecked()) {
			tel = this.tel;
		}

		if (data_txt_form.address.getChecked()) {
			address = this.address;
		}
		if (data_txt_form.print_action.getChecked()) {
			action = this.print_action;
		}
		if (data_txt_form.credit_card_check.getChecked()) {
			sCreditCardCheck = this.sCreditCardCheck;
		}
		iv.setCreditCardCheck(sCreditCardCheck);
		if (data_txt_form.remark.getChecked()) {
			sRemark = this.sRemark;
		}
		iv.setRemark(sRemark);
		// add checker option
		iv.setTaxTotalSale(tax_total_sale, data_txt_form.tax_total_sale.getChecked());
		iv.setTaxFreeTotalSale(tax_free_total_sale, data_txt_form.tax_free_total_sale.getChecked());
		iv.setTotalTax(total_tax, data_txt_form.total_tax.getChecked());
		iv.setTotalAmount(amount, data_txt_form.amount.getChecked());
		/////////////////////////////////////////////////////////////////////

		iv.setInvoiceHeader(invoice_title);
		iv.setAllowanceHeader(invoice_head);
		iv.setYear(year);
		iv.setMonth(month);
		iv.setDay(day);
		iv.setInvoiceWord(invoice);
		iv.setInvoiceNum(invoiceNum);
		iv.setRandom(random);
		iv.setSeller(seller_id);
		invoiceRenew = true;

		if (!buyer_identify.equals("")) {
			iv.setBuyer(buyer_identify);
		}
		if (!buyer_name.equals("")) {
			iv.setBuyerName(buyer_name);
		}
		// Barcode is year, two-digit period month, word, number and random code, e.g. 113, 04, AB,
		// 12345678 and 0042 joined together.
		iv.setBarCode(year + String.format("%02d", iBarcodeMonth) + invoice + invoiceNum + random);
		iv.setItems(items);
		// Read after setItems so the total reflects the items.
		total_amount = iv.getTotalAmount(); // 印出總額
		iv.setBranchNum(branch);
		iv.setPOSNum(pos_num);
		iv.setTel(tel);
		iv.setSerialNum(serialNum);
		iv.setAction(action);
		iv.setInvAddress(address);
		iv.setAESKey(aesKey);
		try {
			iv.setQRCreatr(new InvoiceQRCreater(aesKey));
		} catch (Exception e1) {
			e1.printStackTrace();
			setOutTXTError("FF000008");
			return false;
		}
		OneDbarcode = year + String.format("%02d", iBarcodeMonth) + invoice + invoiceNum + random;
		// Back to a four-digit year for the XML date.
		year = String.valueOf(Integer.valueOf(year) + 1911);
		if (action.equals("A") || action.equals("IA")) { // 折讓單或折讓作廢單
			iv.setInvoiceCreateTime(time); // <yyyyMMddHHmmss>
			return createAllowance(items);
		} else if (address.equals("") || address == null) { // 一般發票但沒有賣家地址
			String err_message = "開立發票失敗：賣家地址必填。"; // debug mode 顯示用
			err.ErrorPop(err_message);
			err.DebugMsg("", err_message);
			setOutTXTError("FF000009");
			return false;
		}
		// A fresh XMLHandle per invoice; BarCodeCheck, isXMLInvoiceNumberConflict and
		// XMLFileOutPut use this instance later.
		xml = new XMLHandle();
		xml.xml_path = ui.txt_xml_path.getText(); // 由UI底下textField帶入路徑

		xml.setInvoiceNumber(invoice + invoiceNum);
		xml.setInvoiceDate(year, String.format("%02d", month), day);
		// Keeps only the last eight characters of the InvoiceCreate time.
		xml.setInvoiceTime(iv.getTime().substring(iv.getTime().length() - 8)); // 只取HH:mm:ss
		xml.setSellerIdentifier(seller_id);
		xml.setSellerName(invoice_head.replace(" ", ""));
		xml.setSellerAddress(address);
		xml.setBuyerIdentifier(buyer_identify);
		xml.setBuyerName(buyer_name);
		xml.setRandomNumber(random);
		xml.setDetailItem(items);

		xml.setTaxTotalSale(tax_total_sale, data_txt_form.tax_total_sale.getChecked());
		xml.setTaxFreeTotalSale(tax_free_total_sale, data_txt_form.tax_free_total_sale.getChecked());
		xml.setTotalTax(total_tax, data_txt_form.total_tax.getChecked());
		xml.setTotalAmount(amount, data_txt_form.amount.getChecked());
		return true;
	}

	/**
	 * Allowances always pass "Y" as the mark, while normal invoices pass the mark BarCodeCheck set
	 * on the XML. invoiceRenew is cleared only on success, so a failed render leaves the content
	 * pending.
	 */
	public boolean InvoiceHandle() throws SQLException { // true：發票列印內容建立成功
		try {
			if (isAllowanceReceipt()) { // 是折讓單
				invoicePrintData = iv.create("Y");
			} else {
				invoicePrintData = iv.create(xml.getPrintMark());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		invoiceRenew = false; // false 代表此次印刷無新內容
		return true;
	}

	/**
	 * Uses the UI's carrier and donation code unless data.txt supplies them, and writes both plus
	 * a print mark to the XML. The mark is "Y" only when neither code is present, or when the
	 * carrier starts with '/', a buyer identifier exists and no donation code is given. For
	 * example, carrier "/XYZ" with buyer "12345678" still yields "Y".
	 */
	public boolean BarCodeCheck(String sVehicleType) {

		boolean bResult = true;
		String sPCode = ui.getPCode();
		String sVehicleBarCode = ui.getCarrierBarCode();
		String sTaxID = ui.getTaxID();

		if (data_txt_form.pcode.getChecked())
			sPCode = this.pcode;

		if (data_txt_form.carrier_id.getChecked())
			sVehicleBarCode = this.carrier_id;

		boolean bVMark = true;
		boolean bPMark = true;
		if (!sVehicleBarCode.equals("")) {
			bVMark = false;
		}
		if (!sPCode.equals("")) {
			bPMark = false;
		}

		if (sVehicleBarCode.length() > 0 && sVehicleBarCode.charAt(0) == '/' && !buyer_identify.equals("")) {
			bVMark = true;
		}

		if (bVMark && bPMark) {

			xml.setPrintMark("Y");
		} else {
			xml.setPrintMark("N");
		}

		xml.setNPOBan(sPCode);
		xml.setCarrierID(sVehicleBarCode);

		return bResult;
	}

	/**
	 * An unsupported-encoding failure is only logged, and print still goes on to report success.
	 */
	public void XMLFileOutPut(String sAction) {

		try {
			xml.InvoiceXMLFileCreate(sAction);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setInvalidInvoiceTime(String date, String time) {
		invalid_invoice.setCancelTime(date, time);
	}

	@Override
	public void setInvalidInvoiceContent(String[] content) {
		invalid_invoice.setCancelContent(content);
	}

	/**
	 * Success means InvalidXMLFileCreate returned null; the XML path comes from EiprinterData.
	 */
	@Override
	public boolean InvalidInvoice(EiprinterUI ui) {
		try {
			EiprinterData data = ui.getData();
			invalid_invoice.xml_path = data.getXMLPath();
			return invalid_invoice.InvalidXMLFileCreate() == null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes out.txt in Big5 with CRLF line ends: Y or N, the barcode, the serial number and a
	 * message for the code. A success flag forces "20000000". A code that isn't eight characters
	 * long gets N, two blank lines and the raw code. Afterwards the code, barcode and serial
	 * number are cleared for the next request.
	 */
	public void outTXTcreate(boolean isSuccess) {
		String nextline = "\r\n";
		String outTXTForm = "";
		String filename = "out.txt";
		String encode = "big5";
		EiprinterData data = ui.getData();
		String err_msg = "";
		try {
			if (isSuccess) {
				this.out_txt_error = "20000000";
			}
			if (this.out_txt_error != null) {
				if (this.out_txt_error.length() == 8) {
					err.DebugMsg("", "printer error code :" + this.out_txt_error);
					// Printer status codes stored by setASBon share this table with the program's
					// own FF codes.
					if (this.out_txt_error.equals("60000000")) { // cover opened
						err_msg = "cover未蓋上";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("28001200") || this.out_txt_error.equals("28001500")) {
						err_msg = "缺紙";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000000")) { // 發票未夠用
						err_msg = "發票開完";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000001")) {
						err_msg = "DATA.txt內容錯誤";
						outTXTForm += "N" + nextline;
						ui.show();
						ui.showDialog(err_msg);
					} else if (this.out_txt_error.equals("FF000002")) {
						err_msg = "無商品資訊或是商品資訊錯誤";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000003")) {
						err_msg = "LAN port異常";
						outTXTForm += "N" + nextline;

					} else if (this.out_txt_error.equals("FF000004")) {
						err_msg = "發票處理異常";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000005")) {
						err_msg = "總額異常<=0";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000006")) {
						err_msg = "載具愛心碼驗證異常";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000007")) {
						err_msg = "重複的xml發票編號";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000008")) {
						err_msg = "發票 QRCode 建立異常";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000009")) {
						err_msg = "賣家地址必填";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000010")) {
						err_msg = "Exception異常";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000011")) {
						err_msg = "IOException異常";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000012")) {
						err_msg = "SQLException異常";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000020")) {
						err_msg = "作廢失敗此項已作廢";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000021")) {
						err_msg = "作廢失敗找不到sql紀錄";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000022")) {
						err_msg = "作廢失敗找不到xml檔";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000023")) {
						err_msg = "不可作廢非當期發票";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000030")) {
						err_msg = "檢查折讓證明單/作廢單開立條件資料發生例外";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000031")) {
						err_msg = "未開立發票，不允許開立折讓證明或折讓作廢證明";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000032")) {
						err_msg = "已作廢，不允許開立折讓證明或折讓作廢證明";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000033")) {
						err_msg = "折讓證明單已開立，請先開立折讓作廢單，才能再開立";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("FF000034")) {
						err_msg = "請先開折讓證明單，才能開立折讓作廢單";
						outTXTForm += "N" + nextline;
					} else if (this.out_txt_error.equals("20000000") || this.out_txt_error.equals("20000015")) {// 功能無異常
						err_msg = "指令完成";
						outTXTForm += "Y" + nextline;
					} else {
						err_msg += "尚未定義的錯誤碼: " + this.out_txt_error;
						outTXTForm += "N" + nextline;
					}
					outTXTForm += this.OneDbarcode + nextline;
					outTXTForm += this.serialNum + nextline;
					outTXTForm += err_msg;
				} else {
					outTXTForm += "N" + nextline;
					outTXTForm += "" + nextline;
					outTXTForm += "" + nextline;
					outTXTForm += this.out_txt_error;
				}
				System.out.println("outTXTForm: \n" + outTXTForm);
				EIFunctions.FileOutPut(outTXTForm, this.path, filename, encode);
				this.out_txt_error = "";
				this.OneDbarcode = "";
				this.serialNum = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always returns false, so callers can write return setOutTXTError(code). It rebuilds the
	 * barcode from data.txt's invoice number and time when they pass validation, and otherwise
	 * from the current counter and date. It then moves data.txt to ./error/ and writes out.txt.
	 */
	private boolean setOutTXTError(String err_code) {
		try {
			this.out_txt_error = err_code;
			EiprinterData data = ui.getData();

			// 設定錯誤時，作廢條碼要從data.txt抓取，否則會是目前的年月號碼
			String year = String.valueOf(data.getYear());
			int month = data.getMonth();
			String day = data.getDay();
			String invoice = data.getInvoiceWord();
			String invoiceNum = data.getInvCurrentNum();
			if (data_txt_form.invoice_num.getChecked()) {
				if (data_txt_form.isInvoiceNumFormOk(invoice_num)) {
					invoice = invoice_num.substring(0, 2);
					invoiceNum = invoice_num.substring(2);
				}
			}

			if (data_txt_form.time.getChecked()) {
				if (data_txt_form.isTimeFormOk(time)) {
					year = String.valueOf(Integer.valueOf(time.substring(0, 4)) - 1911);
					month = Integer.valueOf(time.substring(4, 6));
					day = time.substring(6, 8);
				}
			}

			// Example: year 113, month 3, word AB, number 12345678 and random 0042 give
			// 11304AB123456780042.
			this.OneDbarcode = year + String.format("%02d", (month % 2 == 0) ? month : (month + 1)) + invoice + invoiceNum + random;

			data_txt_form.DataTxt_err.DebugMsg("", "pop_error");
			EIFunctions.FileMove(fileName, path, errorPath);
			outTXTcreate(false);
			return false;
		} catch (SQLException e) {
			EIFunctions.FileMove(fileName, path, errorPath);
			outTXTcreate(false);
			return false;
		}

	}

	/**
	 * Sends "&asb#" and reads the reply, formatting each byte as two decimal digits and keeping
	 * the first eight characters as out_txt_error. Bytes 60, 0, 0, 0 give "60000000", which
	 * returns false, as do the two paper codes. Any other non-empty reply returns true; no reply
	 * or an exception returns false.
	 */
	@Override
	public boolean setASBon() {
		try {
			printer.connection();
			printer.put("&asb#");
			printer.run();
			Thread.sleep(200);
			ArrayList<Byte> error = printer.getMsg();
			printer.close();
			String temp = "";
			if (error == null)
				return false;
			for (byte b : error) {
				temp += String.format("%02d", b);
			}
			// 確保 str struct 正確
			if (temp.length() >= 8) {
				temp = temp.substring(0, 8);
				this.out_txt_error = temp;
			}
			err.DebugMsg(EIFunctions.DateTime(), "ASB response: " + temp + " OTE " + this.out_txt_error);
			if (temp.contains("60000000") || temp.contains("28001200") || temp.contains("28001500")) { // 60000000: cover;
				return false;
			} else {
				if (!temp.equals("")) {
					return true;
				} else
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public ArrayList<Byte> getMsg() {
		return printer.getMsg();
	}

	/**
	 * Sends code unchanged and waits 200 ms before closing; any exception returns false.
	 */
	@Override
	public boolean executeESC(String code) {
		try {
			printer.connection();

			// set printers
			printer.put(code);
			printer.run();
			Thread.sleep(200);

			printer.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
