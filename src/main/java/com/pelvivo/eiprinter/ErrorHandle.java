/*
 * Collects error and message text in three string pools, echoes it to the console, shows it in a
 * Swing warning dialog and appends the error pool to a daily log file. Callers first gather text
 * with ErrorCollect or MsgCollect and later flush it with ErrorPop, PrintMsg, MsgPop or DebugMsg.
 * Each flushing method prints, shows and writes the pools before CleanPool resets them, so that
 * order matters. A failure while writing the log is kept in the exception pool and becomes the
 * start of the next error pool, so it is logged on the following flush.
 */
package com.pelvivo.eiprinter;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * ErrorHandle is used handled debug / error info.
 *
 */
public class ErrorHandle {

	/**
	 * A null parent gives JOptionPane no owner frame, so the dialog is placed on the screen by
	 * itself.
	 */
	private final static Component dialog_parent = null;
	private final String err_path = "./log/";
	private final String err_file_name = "log.txt";
	public final String encode = "utf-8";
	private final String date_form = "yyyyMMdd";
	private final String nextline = "\n";
	public String error_type = "";
	private String error_pool = "";
	private String exception_pool = "";
	private String msg_pool = "";
	
	/**
	 * Get Error Pool datas.
	 * */
	public String getErrorPool() {
		// Reading the pool also empties it, so a second call returns "" until more errors are
		// collected.
		String out = error_pool;
		error_pool = "";
		return out;
	}
	
	/**
	 * Show message dialog
	 * */
	public void showMsg(String message) {
		showDialog(message);
	}
	
	/**
	 * Msg collect
	 * */
	public void MsgCollect(String message) {
		msg_pool += message + nextline;
	}
	
	/**
	 * Msg output
	 * */
	public void MsgPop() {
		showDialog(msg_pool);
		msg_pool = "";
	}	

/**
 * Error Collect to pool
 * @param time
 * @param error_message
 */
	public void ErrorCollect(String time, String error_message) {
		// The time goes only into the error pool that is logged; the dialog text in msg_pool gets
		// just the message.
		error_pool += time + nextline + error_message + nextline;
		msg_pool += error_message + nextline;
	}
	
	/**
	 * Error Collect to pool
	 * @param error_message
	 */
		public void ErrorCollect(String error_message) {
			error_pool += error_message + nextline;
			msg_pool += error_message + nextline;
		}	
	
/**
 * Error Send
 */
	public void ErrorPop() {
		System.out.println(error_pool);

		showDialog(error_pool);

		PoolOutput();
		CleanPool();
	}
	
	/**
	 * Error Send 2
	 * @param error_message - 純錯誤訊息
	 */
	public void ErrorPop(String error_message) {
		// Assignment replaces anything collected earlier, so only this message and its timestamp
		// are printed, shown and logged.
		error_pool = EIFunctions.DateTime() + nextline + error_message;
		System.out.println(error_pool);

		showDialog(error_pool);

		PoolOutput();
		CleanPool();
	}		

/**
 * Debug msg.
 * @param time
 * @param error_message
 */
	public void DebugMsg(String time, String error_message) {
		// Unlike ErrorPop, no dialog is shown; the text goes only to the console and the log file.
		error_pool += time + nextline + error_message + nextline;
		msg_pool += error_message + nextline;
		System.out.println(error_pool);
		
		PoolOutput();
		CleanPool();
	}

/**
 * Only print msg.
 */
	public void PrintMsg() {
		// On an empty error pool nothing happens, so text gathered in msg_pool stays pending for a
		// later flush.
		if (error_pool.equals("")) {
		} else {
			error_pool += nextline;
			System.out.println(error_pool);

			showDialog(msg_pool);

			PoolOutput();
			CleanPool();
		}
	}

/**
 * Check error pool is empty or not.
 * @return
 */
	public boolean isErrorPoolEmpty() {
		if (error_pool.equals("")) {
			return true;
		} else {
			return false;
		}
	}

/**
 * dump error to file
 */
	public void PoolOutput() {
		File dest_dir = new File(err_path);
		if (!dest_dir.exists()) {
			try {
				// mkdir creates only the last directory level and reports failure by returning
				// false, so only a SecurityException is recorded here.
				dest_dir.mkdir();
			} catch (SecurityException se) {
				exception_pool = exception_pool + se.getMessage();
			}
		}

		String date = DateTime(date_form);
		try {
			// The name is the yyyyMMdd stamp followed by log.txt inside ./log/, giving one file
			// per day; append mode keeps that day's earlier entries.
			File file = new File(err_path + date + err_file_name);
			FileOutputStream fileWriter = new FileOutputStream(file, true);
			try {
				fileWriter.write(error_pool.getBytes(encode));
				fileWriter.flush();
			} finally {
				fileWriter.close();
			}
		} catch (IOException e) {
			exception_pool = exception_pool + e.getMessage();
		}

	}


/**
 * Get DataTime as string
 * @param date_form
 * @return
 */
	public static String DateTime(String date_form) {
		DateFormat dateFormat = new SimpleDateFormat(date_form);
		Date date = new Date();
		return dateFormat.format(date);
	}

	private void CleanPool() {
		// Carrying exception_pool over means a log-write error becomes the first content of the
		// next error pool instead of being dropped.
		error_pool = exception_pool;
		exception_pool = "";
		msg_pool = "";
	}

/**
 * Swing Warning
 * @param msg
 */
	public void showDialog(final String msg) {
		// invokeLater queues the dialog on the Swing event thread and returns at once, so callers
		// never block on the modal dialog and can clear the pools before it appears; the text
		// shown is the string passed in.
		SwingUtilities.invokeLater(() -> {
				JOptionPane.showMessageDialog(dialog_parent, msg, "Warning", JOptionPane.WARNING_MESSAGE);
			});
	}

}
