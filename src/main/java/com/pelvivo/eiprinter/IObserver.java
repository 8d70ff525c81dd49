/*
 * EiprinterUI.start calls setui, setResolve and setPrinter on its PrinterObserver before it
 * schedules the folder monitor that drives it.
 */
package com.pelvivo.eiprinter;

import java.util.ArrayList;

import com.pelvivo.eiprintergui.EiprinterUI;
import com.pelvivo.receiptpter.ReceiptPrinter;

/**
 * Told by the folder monitor when data.txt arrives.
 */
public interface IObserver {
	void setResolve(IResolve resolve);

	void setui(EiprinterUI ui);

	/**
	 * connection_type is the connection setting: "COM" for a serial port, and any other value for
	 * LAN.
	 */
	void setPrinter(ReceiptPrinter printer, String connection_type);

	void update();

	boolean print();

	void setInvalidInvoiceTime(String date, String time);

	void setInvalidInvoiceContent(String[] content);

	boolean InvalidInvoice(EiprinterUI ui);

	boolean setASBon();

	ArrayList<Byte> getMsg();

	boolean executeESC(String code);
}
