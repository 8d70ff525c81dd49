/*
 * Builds the on-disk path of one XML file, nested in year, month and day folders cut from a
 * yyyyMMdd-prefixed time.
 */
package com.pelvivo.eiprinter;

import java.io.File;

public class filelist {
	public String header;
	public String filename;
	public String filepath;
	public File file;
	public boolean status;
	
	public filelist(){
		
	}
	
	public filelist(String header, String filename, String time, boolean is_upload, String xml_path){
		this.header = header;
		this.filename = filename;
		status = is_upload;
		String spath = "";
		// Uploaded files are looked up under ./bak/xml/, pending ones under the given xml_path.
		if(status)
			spath = "./bak/xml/";
		else
			spath = xml_path;
		this.filepath = spath + header + "/" + time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8) + "/" + filename;
		this.file = new File(this.filepath);
		System.out.println(this.status+""+this.filepath);
	}
}
