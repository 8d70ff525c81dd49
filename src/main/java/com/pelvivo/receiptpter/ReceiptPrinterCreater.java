package com.pelvivo.receiptpter;

public class ReceiptPrinterCreater {
    /**
     * Every type yields an ESC printer, and a null commType throws in the switch.
     */
    public ReceiptPrinter create(String commType) {
        ReceiptPrinter printer = null;

        switch(commType) {
            case "ESC":
            default:
                printer = new ReceiptPrinter(new CommandEsc());
                break;
        }
        return printer;
    }
}
