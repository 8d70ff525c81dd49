/*
 * Wraps a javax.comm serial port behind the IHdif interface, writing strings or byte lists and
 * reading whatever bytes have arrived. The constructor lists serial ports and calls connection,
 * but no port name is set yet, so it only fills portList and portMap. setSerialPort must come
 * before a later connection call, which opens the port once and keeps is_connect. close releases
 * the streams and the port and clears is_connect.
 */
package com.pelvivo.hdif;

import com.pelvivo.eiprinter.EIFunctions;
import com.pelvivo.eiprinter.ErrorHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class CommPort implements IHdif {
	
	public Vector<String> portList;
	
	private HashMap<String, CommPortIdentifier> portMap;
	private SerialPort serialPort;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	public ErrorHandle comm_err;
	private boolean is_connect;
	private String portName;
	private int rate;
	
	public CommPort() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		portList = new Vector<String>();
		portMap = new HashMap<String, CommPortIdentifier>();
		comm_err = new ErrorHandle();
		this.is_connect = false;
		// portName is still null here, so this call only collects port names and leaves is_connect
		// false.
		this.connection();
	}
	
	@Override
	public boolean sendMsg(String message) {
		try {
			// Bytes use the platform default charset; any exception, including a missing output
			// stream before connecting, returns false.
			outputStream.write(message.getBytes());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean sendMsg(ArrayList<Byte> message) {
		try {
			byte[] bytes = new byte[message.size()];
			int i = 0;
			for(Byte bt : message){
				// Each Byte is unboxed into the array; a null element throws and the method
				// returns false.
				bytes[i++] = bt;
			}
			outputStream.write(bytes);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public ArrayList<Byte> getMsg() {
		try {
			ArrayList<Byte> readbuffer = new ArrayList<Byte>();
			// Reads only the bytes available right now without waiting, so the list may be empty;
			// null is returned on an exception.
			int max = inputStream.available();
			while((max--) > 0){
				readbuffer.add((byte) inputStream.read());
			}
			return readbuffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Enumeration list = CommPortIdentifier.getPortIdentifiers();

		// A port already listed is not added again, and portMap just overwrites its entries.
		while (list.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) list.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				String name = portId.getName();
				if(!portList.contains(name))
					portList.add(name);
				portMap.put(name, portId);
			}
		}
		
		// An open connection is kept as is; the port is opened only when a name is set and no
		// connection exists yet.
		if(this.portName != null){
			if(!this.is_connect)
				if(this.openSerialPort()){
					this.is_connect = true;
				}
				else{
					this.is_connect = false;
				}
			else
				this.is_connect = true;
		}
		else
			this.is_connect = false;
		
		return this.is_connect;
	}

	@Override
	public boolean isConnection() throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		return this.is_connect;
	}

	public boolean openSerialPort(){
		try {
			// Opens under the owner name "SimpleWriteApp" with a 2000 ms timeout; a name missing
			// from portMap makes get return null, whose NullPointerException none of these catches
			// handles.
			serialPort = (SerialPort) portMap.get(portName).open("SimpleWriteApp", 2000);
			setOutputStream(serialPort.getOutputStream());
			inputStream = serialPort.getInputStream();
			// The given baud rate with 8 data bits, 1 stop bit and no parity.
			serialPort.setSerialPortParams(this.rate, 8, 1, 0);
			return true;
		} catch (PortInUseException e) {
			this.comm_err.ErrorPop("Port正被其他程式使用中，無法開啟! \n " +
					"請檢察該com port是否被占用\n" +
					"若com port正常請先前往裝置管理員先停用該port, 再重新啟用該port ");
			return false;
		} catch (IOException e) {
			serialPort.close(); // 已開啟的 port 要釋放, 下次才能再連
			this.comm_err.ErrorPop("無法建立串流!");
			return false;
		} catch (UnsupportedCommOperationException e) {
			serialPort.close();
			this.comm_err.ErrorPop("無法完成Port設定! \n " +
					"請檢察該com port是否被占用\n" +
					"若com port正常請先前往裝置管理員先停用該port, 再重新啟用該port ");
			return false;
		}
	}
	
	public void setSerialPort(String portName, int rate){
		this.portName = portName;
		this.rate = rate;
	}
	
	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
	
	@Override
	public void close(){
		try {
			// Cleared first, so the port reads as disconnected even if a close below throws; an
			// IOException skips the remaining closes.
			this.is_connect = false;
			if(outputStream != null){
				outputStream.close();
				comm_err.DebugMsg(EIFunctions.DateTime(), "output stream closed");
			}
			if(inputStream != null){
				inputStream.close();
				comm_err.DebugMsg(EIFunctions.DateTime(), "input stream closed");
			}
			if(serialPort != null){
				serialPort.close();
				comm_err.DebugMsg(EIFunctions.DateTime(), serialPort.getName() + " closed");
			}
		}
		catch (IOException e){
			comm_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
		}
	}
}
