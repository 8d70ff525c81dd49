package com.pelvivo.receiptpter;

public class ReceiptPrinterCreater {
    /**
     * An ordinary method, not a constructor. Every type yields an ESC printer, and a null commType
     * throws in the switch.
     */
    public ReceiptPrinter ReceiptPrinterCreater(String commType) {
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
