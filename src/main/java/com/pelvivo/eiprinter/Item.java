package com.pelvivo.eiprinter;

import java.io.UnsupportedEncodingException;

/**
 * One goods line. amount is the line total with tax included. A name starting with "-" is tax
 * free; any other is taxed at 5%.
 */
public class Item {
	private static final double tax_rate = 0.05;
	public String name;
	public String remark;
	public double price;
	public double count;
	public double amount;
	public double sale;
	public double tax;
	public int taxType;
	public int seq;

	public Item(String name, double price, double count, String remark, int seq) {
		this.name = name;
		this.price = price;
		this.count = count;
		this.remark = remark;
		this.seq = seq;
		// The unit price already includes tax, so amount is the taxed total.
		this.amount = price * count;
		if (name.startsWith("-")) {
			taxType = 3;
			sale = amount;
			tax = 0;
		} else {
			taxType = 1;
			// The 5% is taken back out of the total: amount 105 gives sale 100 and tax 5. Nothing
			// is rounded here.
			sale = amount / (1 + tax_rate);
			tax = amount - sale;
		}
	}

	public double total() {
		return amount;
	}

	public double sale() {
		return sale;
	}

	public double tax() {
		return tax;
	}

	/**
	 * UTF-8 bytes this item adds to the second QR code, its ":" separator included.
	 */
	public int size() {
		try {
			// Counted in UTF-8 bytes, not characters; a CJK character takes three bytes.
			return (toInvoceString() + ":").getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			return toInvoceString().length() + 1;
		}
	}

	public String toQRcode1Item() throws UnsupportedEncodingException {
		return toInvoceString();
	}

	/**
	 * The QR code text of the item: "name:quantity:unit price", without the leading + or -.
	 */
	public String toInvoceString() {
		// Only the first sign is dropped. A leading "+" changes nothing but this text.
		String text = (name.startsWith("+") || name.startsWith("-")) ? name.substring(1) : name;
		return text + ":" + number(count) + ":" + number(price);
	}

	private static String number(double value) {
		// Whole values print without ".0": 2.0 gives "2", while 2.5 stays "2.5".
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}
}
