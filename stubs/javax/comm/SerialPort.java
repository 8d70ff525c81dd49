// Stand-in for the javax.comm device API: a serial port whose bytes are appended to a file or
// FIFO; its input gives no bytes.
package javax.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final String name;
    private final String file;
    private OutputStream out;

    SerialPort(String name, String file) {
        this.name = name;
        this.file = file;
    }

    public OutputStream getOutputStream() throws IOException {
        if (out == null)
            out = new FileOutputStream(file, true);
        return out;
    }

    public InputStream getInputStream() throws IOException {
        return InputStream.nullInputStream();
    }

    /**
     * Ignores every argument; javax.comm applies the rate, bits and parity.
     */
    public void setSerialPortParams(int rate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
    }

    public String getName() {
        return name;
    }

    public void close() {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
        }
        synchronized (CommPortIdentifier.openPorts) {
            CommPortIdentifier.openPorts.remove(name);
        }
    }
}
