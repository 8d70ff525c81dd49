package com.pelvivo.eiprinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import com.pelvivo.hdif.IHdif;

/**
 * The printer on the LAN: a raw TCP connection to port 9100 of the printer. connection() opens it
 * again after close(), so one object serves every print.
 */
public class LanPortHandle implements IHdif {
	private static final int PORT = 9100;
	/**
	 * Milliseconds. An unreachable printer fails the connect after 3 s instead of waiting for the
	 * system timeout.
	 */
	private static final int CONNECT_TIMEOUT = 3000;

	private final InetAddress address;
	private Socket socket;
	private OutputStream outputStream;
	private InputStream inputStream;

	/**
	 * A null ip throws NullPointerException; a blank one is an unknown host.
	 */
	public LanPortHandle(String ip) throws IOException {
		if (ip.trim().isEmpty())
			throw new UnknownHostException(ip);
		// The name is resolved once, here; reaching the printer at a new address needs a new
		// object.
		this.address = InetAddress.getByName(ip.trim());
	}

	@Override
	public boolean sendMsg(String msg) {
		// Platform default charset, as CommPort.
		return send(msg.getBytes());
	}

	@Override
	public boolean sendMsg(ArrayList<Byte> msg) {
		byte[] bytes = new byte[msg.size()];
		int i = 0;
		for (Byte bt : msg) {
			bytes[i++] = bt;
		}
		return send(bytes);
	}

	private boolean send(byte[] bytes) {
		try {
			// Before connection() the stream is null; the NullPointerException is caught and gives
			// false.
			outputStream.write(bytes);
			outputStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only the bytes already received; does not wait. Null when not connected.
	 */
	@Override
	public ArrayList<Byte> getMsg() {
		try {
			ArrayList<Byte> readbuffer = new ArrayList<Byte>();
			// available() counts only bytes already buffered, so a reply still on its way is not
			// included.
			int max = inputStream.available();
			while ((max--) > 0) {
				readbuffer.add((byte) inputStream.read());
			}
			return readbuffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean connection() {
		if (isConnection())
			return true;
		try {
			// A closed Socket cannot be connected again, so each connect makes a new one.
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, PORT), CONNECT_TIMEOUT);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			return true;
		} catch (IOException e) {
			new ErrorHandle().DebugMsg(EIFunctions.DateTime(), "印表機連線失敗 " + address.getHostAddress() + ":" + PORT + " " + e.getMessage());
			close();
			return false;
		}
	}

	@Override
	public boolean isConnection() {
		// isConnected stays true after close, so isClosed is what detects a closed socket.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public void close() {
		// The field stays set after close; isConnection then reads false through isClosed.
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			new ErrorHandle().DebugMsg(EIFunctions.DateTime(), e.getMessage());
		}
	}
}
