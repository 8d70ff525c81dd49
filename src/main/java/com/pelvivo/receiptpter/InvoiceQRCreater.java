package com.pelvivo.receiptpter;

public class InvoiceQRCreater {
    public InvoiceQRCreater(String aesKey) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public String encode(String text, String charset) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
