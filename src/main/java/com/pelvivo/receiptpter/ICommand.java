package com.pelvivo.receiptpter;

import java.util.ArrayList;

/**
 * Turns the command text of an invoice into printer bytes.
 */
public interface ICommand {
	ArrayList<Byte> encode(String command);

	/**
	 * CommandEsc queues a logo command for this path instead of sending it at once.
	 */
	void fImageUpload(String imagePath);
}
