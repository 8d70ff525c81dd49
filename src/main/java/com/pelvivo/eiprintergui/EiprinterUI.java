/*
 * Builds the Swing main window and, through start(), connects the program: the settings and range
 * data, the data.txt layout form, a PrinterObserver driven by a FolderMonitor on a
 * java.util.Timer, and an ESC receipt printer on a COM port or a LAN address. Each menu item runs
 * its job on the Swing event thread through action(). A job returns a message that is shown in a
 * dialog, or null to show nothing. The form, printer and timer fields are filled only by start(),
 * so a window made with the constructor alone has them null.
 */
package com.pelvivo.eiprintergui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.pelvivo.eiprinter.BTBDetailsItem;
import com.pelvivo.eiprinter.BranchTrackBlank;
import com.pelvivo.eiprinter.CSVReader;
import com.pelvivo.eiprinter.DataTXTForm;
import com.pelvivo.eiprinter.DataTXTItem;
import com.pelvivo.eiprinter.EIsetting;
import com.pelvivo.eiprinter.EiprinterData;
import com.pelvivo.eiprinter.FolderMonitor;
import com.pelvivo.eiprinter.InvoiceSetting;
import com.pelvivo.eiprinter.InvoiceSettingSQL;
import com.pelvivo.eiprinter.ItemResolve;
import com.pelvivo.eiprinter.PrinterObserver;
import com.pelvivo.eiprinter.XMLHandle;
import com.pelvivo.hdif.CommPort;
import com.pelvivo.receiptpter.ReceiptPrinter;
import com.pelvivo.receiptpter.ReceiptPrinterCreater;

/**
 * The main window: the next invoice number, the numbers left, the XML path, and the carrier,
 * donation code and tax id that the cashier types for the next invoice.
 */
public class EiprinterUI extends JFrame {
	/**
	 * Built as a field initializer, so the settings file is read again, separately from the copy
	 * held by data.
	 */
	public EIsetting EI_setting = new EIsetting();
	/**
	 * Read-only; blankReport and uploadXML take their folder from this text.
	 */
	public JTextField txt_xml_path = new JTextField(20);
	public JLabel label_current_iv = new JLabel();
	public JLabel label_remainder = new JLabel();
	/**
	 * The selected text itself is what getCarrierType returns and what checkCarrier sends.
	 */
	private JComboBox<String> combo_carrier_type = new JComboBox<String>(new String[] { "手機條碼", "自然人憑證" });
	private JTextField txt_carrier = new JTextField(16);
	private JTextField txt_pcode = new JTextField(16);
	private JTextField txt_tax_id = new JTextField(16);
	private EiprinterData data;
	public DataTXTForm form;
	public ReceiptPrinter printer;
	public Timer timer;
	/**
	 * editLayout compares the job's answer with this exact text to tell whether the layout was
	 * saved.
	 */
	private static final String layout_saved = "格式已儲存";

	public EiprinterUI(EiprinterData data) {
		super("電子發票列印");
		this.data = data;
		txt_xml_path.setText(data.getXMLPath());
		txt_xml_path.setEditable(false);
		JPanel fields = new JPanel(new GridLayout(0, 2));
		fields.add(new JLabel("XML 路徑"));
		fields.add(txt_xml_path);
		fields.add(new JLabel("載具類別"));
		fields.add(combo_carrier_type);
		fields.add(new JLabel("載具條碼"));
		fields.add(txt_carrier);
		fields.add(new JLabel("愛心碼"));
		fields.add(txt_pcode);
		fields.add(new JLabel("統一編號"));
		fields.add(txt_tax_id);
		JPanel labels = new JPanel(new GridLayout(0, 1));
		labels.add(label_current_iv);
		labels.add(label_remainder);
		getContentPane().add(labels, BorderLayout.NORTH);
		getContentPane().add(fields, BorderLayout.CENTER);
		JMenu menu = new JMenu("功能");
		// choose() runs inside the job, so a cancelled file dialog passes null, the job answers
		// null and nothing is shown.
		action(menu, "匯入發票字軌", () -> importRanges(choose()));
		action(menu, "字軌列表與刪除", this::listRanges);
		action(menu, "空白發票上傳檔 (E0402)", this::blankReport);
		action(menu, "上傳 XML", this::uploadXML);
		action(menu, "data.txt 格式設定", this::editLayout);
		action(menu, "上傳 LOGO", () -> uploadLogo(choose()));
		action(menu, "載具檢查", this::checkCarrier);
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		setJMenuBar(bar);
		// Closing the window ends the JVM, which also stops the timer thread of the folder
		// monitor.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The labels are filled before pack() so the frame is sized to fit their text.
		showInvoiceNumber();
		pack();
	}

	/**
	 * Reads the settings, opens the window and starts watching the folder for data.txt.
	 */
	public static EiprinterUI start() throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Constructing EiprinterData queries the ranges, so a database failure stops start before
		// any window appears.
		EiprinterData data = new EiprinterData();
		EiprinterUI ui = new EiprinterUI(data);
		String folder = data.getSetting("watch_folder", "./pos");
		// A non-numeric monitor_interval throws NumberFormatException out of start; the value is
		// in milliseconds and serves both as the timer period and as FolderMonitor's argument.
		int interval = Integer.parseInt(data.getSetting("monitor_interval", "500"));
		// The form must exist before the observer, which is built with it; editLayout later edits
		// this same object, so a saved layout applies to the next data.txt.
		ui.form = new DataTXTForm();
		PrinterObserver observer = new PrinterObserver(folder, ui.form);
		observer.setui(ui);
		observer.setResolve(new ItemResolve());
		ui.printer = new ReceiptPrinterCreater().create("ESC");
		String connection_type = data.getSetting("connection", "LAN");
		// The comparison is case-sensitive, so only "COM" picks the serial port; a non-numeric
		// com_rate throws NumberFormatException.
		if (connection_type.equals("COM")) {
			CommPort port = new CommPort();
			port.setSerialPort(data.getSetting("com_port", "COM1"), Integer.parseInt(data.getSetting("com_rate", "9600")));
			ui.printer.setPort(port);
		} else {
			ui.printer.setIP(data.getSetting("printer_ip", "127.0.0.1"));
		}
		// The printer gets its port or address before it is handed to the observer.
		observer.setPrinter(ui.printer, connection_type);
		// A Timer made this way is not a daemon, so its thread runs until the JVM exits.
		ui.timer = new Timer("folder monitor");
		// The first check comes after one interval and the next ones every interval after that,
		// every 500 ms by default.
		ui.timer.schedule(new FolderMonitor(folder, observer, interval), interval, interval);
		ui.setVisible(true);
		return ui;
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	/**
	 * A menu item that runs job and shows its answer; a null answer shows nothing.
	 */
	private void action(JMenu menu, String name, Supplier<String> job) {
		JMenuItem item = new JMenuItem(name);
		// This runs on the event thread, so the window stays unresponsive until the job returns.
		item.addActionListener(e -> {
			String answer = job.get();
			if (answer != null)
				showDialog(answer);
		});
		menu.add(item);
	}

	private String choose() {
		JFileChooser chooser = new JFileChooser(".");
		// Gives null when the dialog is cancelled or closed; browsing starts in the working
		// folder.
		return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}

	/**
	 * Imports the CSV of allocated number ranges; answers the rows that failed.
	 */
	public String importRanges(String csvPath) {
		if (csvPath == null)
			return null;
		// The rows in the returned list are reported as failed; an empty list gives the plain
		// success message.
		ArrayList<String> failed = new CSVReader(csvPath, ",", "invoice_setting").getArrayList();
		// The labels are refreshed so they show whatever range is in use after the import.
		showInvoiceNumber();
		return failed.isEmpty() ? "匯入完成" : "匯入完成, 失敗的列 (重複或重疊): " + String.join(", ", failed);
	}

	private String listRanges() {
		try {
			ArrayList<InvoiceSetting> ranges = new InvoiceSettingSQL().fGetInoviceRecordsList();
			// Rows follow the order of ranges, so the selected index maps straight back to
			// ranges.get(index).
			JList<String> list = new JList<String>(ranges.stream().map(r -> r.getInvoicePeriod() + "  " + r.getInvWord() + " "
					+ r.getStartInvNum() + "-" + r.getEndInvNum() + "  目前: " + r.getCurrentNum() + "  剩餘: " + r.getRemainInvNum()
					+ "  狀態: " + r.getStatus()).toArray(String[]::new));
			// Only option 0, the delete button, goes on; closing the dialog, choosing 關閉 or
			// selecting no row returns null and deletes nothing.
			if (JOptionPane.showOptionDialog(this, new JScrollPane(list), "字軌列表", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
					null, new String[] { "刪除選取", "關閉" }, "關閉") != 0 || list.getSelectedIndex() < 0)
				return null;
			return deleteRange(ranges.get(list.getSelectedIndex()).getID());
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	/**
	 * Deletes a number range; deleting the one in use moves to the next.
	 */
	public String deleteRange(String id) {
		try {
			// A result below zero is reported as a failure; the file name here is the same text as
			// EiprinterData's sql_file.
			int result = new InvoiceSettingSQL().fDeleteRecordByID(id, "eiprinter.dat");
			// The labels are refreshed before the answer is returned, on failure too.
			showInvoiceNumber();
			return result < 0 ? "刪除失敗" : "刪除完成";
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	/**
	 * Writes the E0402 report of the unused numbers of the previous period.
	 */
	public String blankReport() {
		try {
			ArrayList<BTBDetailsItem> list = new ArrayList<BTBDetailsItem>();
			// One report entry is made for each range that fGetBlankTracker returns.
			for (InvoiceSetting r : new InvoiceSettingSQL().fGetBlankTracker("eiprinter.dat", "invoice_setting")) {
				BTBDetailsItem item = new BTBDetailsItem();
				// Both the head id and the branch id are the seller id from the settings.
				item.HeadBan = item.BranchBan = data.getSellerIdent();
				// A throwaway BranchTrackBlank is built only to derive YearMonth from the range's
				// end date.
				item.YearMonth = new BranchTrackBlank(item.HeadBan, r.getInvWord(), "", r.getEndDate(), "", "").getYearMonth();
				item.InvoiceTrack = r.getInvWord();
				// The unused part starts at the current number, padded to eight digits like the
				// end number.
				item.InvoiceBeginNo = String.format("%08d", r.getCurrentNum());
				// The end number is stored as text: "123" is parsed and padded to "00000123", and
				// non-numeric text throws NumberFormatException, which the SQLException catch does
				// not handle.
				item.InvoiceEndNo = String.format("%08d", Integer.parseInt(r.getEndInvNum()));
				list.add(item);
			}
			if (list.isEmpty())
				return "沒有空白發票";
			// The report is written under the XML path shown in the window.
			new BranchTrackBlank(list).BTBCombineFileCreate(txt_xml_path.getText());
			return "空白發票上傳檔已產生: " + list.size() + " 段";
		} catch (SQLException e) {
			return e.getMessage();
		}
	}

	/**
	 * Uploads the XML of each folder under the XML path by FTP and moves it to ./bak/xml/.
	 */
	public String uploadXML() {
		// Each pair names a local subfolder under the XML path and the remote folder it goes to,
		// so invoice files go to /C0401/SRC.
		String[][] folders = { { "invoice", "C0401" }, { "invalid", "C0501" }, { "allowance", "D0401" },
				{ "invalid_allowance", "D0501" }, { "blank", "E0402" } };
		int count = 0;
		for (String[] folder : folders) {
			File dir = new File(txt_xml_path.getText(), folder[0]);
			// A missing subfolder is skipped without a message.
			if (!dir.isDirectory())
				continue;
			// Files.walk descends to every depth, so XML files in date subfolders are included;
			// try-with-resources closes the stream.
			try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
				ArrayList<File> files = walk.map(java.nio.file.Path::toFile).filter(f -> f.getName().endsWith(".xml"))
						.collect(Collectors.toCollection(ArrayList::new));
				// moveFile makes the date folders one level at a time below this one
				new File("./bak/xml/" + folder[0]).mkdirs();
				new XMLHandle().XMLMultiUploader(files, "./bak/xml/" + folder[0] + "/", "/" + folder[1] + "/SRC");
				// A file counts as uploaded only when it no longer exists at its old path, meaning
				// XMLMultiUploader moved it away.
				count += files.stream().filter(f -> !f.exists()).count();
			} catch (IOException e) {
				// An I/O error stops the remaining folders, and the count gathered so far is not
				// shown.
				return e.getMessage();
			}
		}
		return "已上傳 " + count + " 個 XML";
	}

	/**
	 * Shows the data.txt layout for editing and saves it.
	 */
	private String editLayout() {
		JPanel panel = new JPanel(new GridLayout(0, 3));
		// These are the form's own item objects, so the dialog edits the form directly.
		ArrayList<DataTXTItem> items = layoutItems();
		// Each item's check state and line text are saved before the dialog opens, so a cancelled
		// or rejected layout can be restored.
		ArrayList<Boolean> checked = new ArrayList<Boolean>();
		ArrayList<String> index = new ArrayList<String>();
		for (DataTXTItem item : items) {
			checked.add(item.getChecked());
			index.add(item.Index != null ? item.Index.getText() : null);
			panel.add(item.CheckBox);
			panel.add(item.Label);
			// Three cells per row: an item without an Index gets an empty label so the grid stays
			// aligned.
			panel.add(item.Index != null ? item.Index : new JLabel());
		}
		String answer = null;
		if (JOptionPane.showConfirmDialog(this, panel, "data.txt 格式設定", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
			answer = saveLayout();
		// the next data.txt is read with these same items: a layout not saved is put back
		if (!layout_saved.equals(answer))
			for (int i = 0; i < items.size(); i++) {
				items.get(i).CheckBox.setSelected(checked.get(i));
				if (items.get(i).Index != null)
					items.get(i).Index.setText(index.get(i));
			}
		return answer;
	}

	private ArrayList<DataTXTItem> layoutItems() {
		ArrayList<DataTXTItem> items = new ArrayList<DataTXTItem>();
		try {
			// Reflection collects every public DataTXTItem field of the form; getFields does not
			// promise declaration order, so the dialog's row order can vary.
			for (Field field : DataTXTForm.class.getFields())
				if (field.getType() == DataTXTItem.class)
					items.add((DataTXTItem) field.get(form));
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Saves the layout when it is valid, else answers its errors.
	 */
	public String saveLayout() {
		if (form.isDataOptionsOk()) {
			form.SaveForm();
			return layout_saved;
		}
		// Errors of the form come first, then the errors of each checked item.
		String errors = form.DataTxt_err.getErrorPool();
		for (DataTXTItem item : layoutItems()) {
			// reading the pool empties it; unchecked items only note their empty line numbers
			String itemErrors = item.err.getErrorPool();
			if (item.getChecked())
				errors += itemErrors;
		}
		// An empty text still means the layout was rejected, so this fallback message names the
		// rule on the goods start line.
		return errors.isEmpty() ? "商品起始行必須大於其他項目" : errors;
	}

	/**
	 * Stores the logo image in the printer through the configured connection.
	 */
	public String uploadLogo(String imagePath) {
		if (imagePath == null)
			return null;
		try {
			// canRead rules out a missing file first, and ImageIO.read gives null for a format it
			// cannot decode.
			if (!new File(imagePath).canRead() || ImageIO.read(new File(imagePath)) == null)
				return "LOGO 圖檔讀取失敗";
			if (!printer.connection())
				return "印表機連線失敗";
			printer.fImageUpload(imagePath);
			printer.run();
			Thread.sleep(200);
			printer.close();
			return "LOGO 已上傳";
		} catch (Exception e) {
			// Any failure, including an interrupted sleep, becomes the dialog text.
			return e.getMessage();
		}
	}

	/**
	 * Asks the carrier check service about the carrier, donation code and tax id of the window.
	 */
	public String checkCarrier() {
		// The window's current fields are sent, and the answer is shown as raw JSON text.
		return new XMLHandle().fCheckVehicleFromEIIC(getCarrierType(), getCarrierBarCode(), getPCode(), getTaxID()).toJSONString();
	}

	public EiprinterData getData() {
		return data;
	}

	/**
	 * Shows the next invoice number and the numbers left.
	 */
	public void showInvoiceNumber() {
		try {
			// Each getter queries the ranges separately, so the two labels come from two separate
			// reads.
			label_current_iv.setText("下一張發票號碼: " + data.getCurrentInvoiceNumber());
			label_remainder.setText("可用發票張數: " + data.getRemindInvoiceNumber());
		} catch (SQLException e) {
			showDialog(e.getMessage());
		}
	}

	@Override
	public void show() {
		// Overrides the deprecated Component.show so that the window is shown on the event thread,
		// restored if minimized and brought to the front.
		SwingUtilities.invokeLater(() -> {
			super.show();
			setExtendedState(NORMAL);
			toFront();
		});
	}

	public void showDialog(String message) {
		// Queued on the event thread, so the call returns at once and can be made from another
		// thread.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, message));
	}

	public void redraw() {
		repaint();
	}

	public void clearCarrierAndPCode() {
		// The tax id and the carrier type are left as they are.
		txt_carrier.setText("");
		txt_pcode.setText("");
	}

	public String getPCode() {
		return txt_pcode.getText().trim();
	}

	public String getCarrierBarCode() {
		return txt_carrier.getText().trim();
	}

	public String getTaxID() {
		return txt_tax_id.getText().trim();
	}

	public String getCarrierType() {
		// Returns one of the two texts of the combo box.
		return (String) combo_carrier_type.getSelectedItem();
	}
}
