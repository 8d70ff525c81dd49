package com.pelvivo.eiprintergui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.sql.SQLException;
import java.util.Timer;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.pelvivo.eiprinter.DataTXTForm;
import com.pelvivo.eiprinter.EIsetting;
import com.pelvivo.eiprinter.EiprinterData;
import com.pelvivo.eiprinter.FolderMonitor;
import com.pelvivo.eiprinter.ItemResolve;
import com.pelvivo.eiprinter.PrinterObserver;
import com.pelvivo.hdif.CommPort;
import com.pelvivo.receiptpter.ReceiptPrinter;
import com.pelvivo.receiptpter.ReceiptPrinterCreater;

/**
 * The main window: the next invoice number, the numbers left, the XML path, and the carrier,
 * donation code and tax id that the cashier types for the next invoice.
 */
public class EiprinterUI extends JFrame {
	public EIsetting EI_setting = new EIsetting();
	public JTextField txt_xml_path = new JTextField(20);
	public JLabel label_current_iv = new JLabel();
	public JLabel label_remainder = new JLabel();
	private JComboBox<String> combo_carrier_type = new JComboBox<String>(new String[] { "手機條碼", "自然人憑證" });
	private JTextField txt_carrier = new JTextField(16);
	private JTextField txt_pcode = new JTextField(16);
	private JTextField txt_tax_id = new JTextField(16);
	private EiprinterData data;
	public DataTXTForm form;
	public ReceiptPrinter printer;
	public String printer_type;
	public Timer timer;

	public EiprinterUI(EiprinterData data) {
		super("電子發票列印");
		this.data = data;
		txt_xml_path.setText(data.getXMLPath());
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
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		showInvoiceNumber();
		pack();
	}

	/**
	 * Reads the settings, opens the window and starts watching the folder for data.txt.
	 */
	public static EiprinterUI start() throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		EiprinterData data = new EiprinterData();
		EiprinterUI ui = new EiprinterUI(data);
		String folder = data.getSetting("watch_folder", "./pos");
		int interval = Integer.parseInt(data.getSetting("monitor_interval", "500"));
		ui.form = new DataTXTForm();
		PrinterObserver observer = new PrinterObserver(folder, ui.form);
		observer.setui(ui);
		observer.setResolve(new ItemResolve());
		ui.printer = new ReceiptPrinterCreater().ReceiptPrinterCreater("ESC");
		ui.printer_type = data.getSetting("connection", "LAN");
		if (ui.printer_type.equals("COM")) {
			CommPort port = new CommPort();
			port.setSerialPort(data.getSetting("com_port", "COM1"), Integer.parseInt(data.getSetting("com_rate", "9600")));
			ui.printer.setPort(port);
		} else {
			ui.printer.setIP(data.getSetting("printer_ip", "127.0.0.1"));
		}
		observer.setPrinter(ui.printer, ui.printer_type);
		ui.timer = new Timer("folder monitor");
		ui.timer.schedule(new FolderMonitor(folder, observer, interval), interval, interval);
		ui.setVisible(true);
		return ui;
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	public EiprinterData getData() {
		return data;
	}

	/**
	 * Shows the next invoice number and the numbers left.
	 */
	public void showInvoiceNumber() {
		try {
			label_current_iv.setText("下一張發票號碼: " + data.getCurrentInvoiceNumber());
			label_remainder.setText("可用發票張數: " + data.getRemindInvoiceNumber());
		} catch (SQLException e) {
			showDialog(e.getMessage());
		}
	}

	@Override
	public void show() {
		SwingUtilities.invokeLater(() -> {
			super.show();
			setExtendedState(NORMAL);
			toFront();
		});
	}

	public void showDialog(String message) {
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, message));
	}

	public void redraw() {
		repaint();
	}

	public void clearCarrierAndPCode() {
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
		return (String) combo_carrier_type.getSelectedItem();
	}
}
