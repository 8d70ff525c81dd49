package com.pelvivo.eiprinter;

public class History {
	public History(String xmlPath) {
	}

	public String[] searchInvoice(String invoiceNumber, String time) {
		throw new UnsupportedOperationException("TODO");
	}

	public String fetchAllowanceFlag(String header, String invoiceNumber, String random) throws ApplicationException {
		throw new UnsupportedOperationException("TODO");
	}

	public AllowanceItem searchAllowance(String invoiceNumber) {
		throw new UnsupportedOperationException("TODO");
	}
}
