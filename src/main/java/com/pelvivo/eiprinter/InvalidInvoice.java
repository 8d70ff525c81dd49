package com.pelvivo.eiprinter;

public class InvalidInvoice extends XMLHandle {
	public void setCancelContent(String[] content) {
	}

	public void setCancelTime(String date, String time) {
	}

	public String InvalidXMLFileCreate() {
		throw new UnsupportedOperationException("TODO");
	}
}
