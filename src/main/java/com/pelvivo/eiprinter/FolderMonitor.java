/*
 * Polls a folder for a file named data.txt each time a Timer runs this task. When the file exists,
 * the task sleeps for iInterval milliseconds and then calls the observer's update; otherwise the
 * run does nothing and waits for the next scheduled run.
 */
package com.pelvivo.eiprinter;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

public class FolderMonitor extends TimerTask implements IMonitor {

	/**
	 * 觀察者
	 */
	private IObserver observers;

	/**
	 * 監聽資料夾
	 */
	private String path;

	/**
	 * 監聽檔名
	 */
	private String fileName = "data.txt";

	/**
	 * 旗標變數
	 */
	private boolean changed;
	
	/**
	 * 監視dog
	 */
	private final Object MUTEX = new Object();
	
	/**
	 * 所有檔案未異動狀態
	 */
	private boolean fileNotChanged = true;
	
	/**
	 * 更新後等待時間
	 */
	private int iInterval;


	public FolderMonitor(final String path, final IObserver reader, final int intVal) {
		this.path = path;
		this.fileName = "data.txt";
		this.observers = reader;
		this.iInterval = intVal;
	}

	/**
	 * 定時監聽檔案異動
	 * 
	 */
	public void startMonitor() throws IOException, InterruptedException {
		final File f = new File(this.path + "/" + fileName);
		if (f.exists()) {
			// The sleep runs on the Timer's own thread, so later tasks on the same Timer are
			// delayed until it ends.
			Thread.sleep(iInterval);
			observers.update();
		}
	}

	@Override
	public void run() {
			// run cannot throw checked exceptions, so they are printed here; an unchecked
			// exception from update would still escape and end the Timer's thread.
			try {
				startMonitor();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
	}

}
