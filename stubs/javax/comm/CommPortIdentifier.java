// Stand-in for the javax.comm device API (no registry serves it): only what hdif.CommPort calls.
// The ports and where their bytes go come from the setting com_ports, e.g.
// com_ports=COM1=./com1.out,COM2=/tmp/fifo
package javax.comm;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import com.pelvivo.eiprinter.EiprinterData;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    /** Names of the ports open now, shared by all identifiers. */
    static final Set<String> openPorts = new HashSet<>();

    private final String name;
    private final String file;

    private CommPortIdentifier(String name, String file) {
        this.name = name;
        this.file = file;
    }

    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ports = new Vector<>();
        for (String entry : EiprinterData.loadSettings().getProperty("com_ports", "").split(",")) {
            String[] pair = entry.split("=", 2);
            if (pair.length == 2 && !pair[0].trim().isEmpty())
                ports.add(new CommPortIdentifier(pair[0].trim(), pair[1].trim()));
        }
        return ports.elements();
    }

    /**
     * Always serial here; javax.comm also reports parallel ports.
     */
    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getName() {
        return name;
    }

    public SerialPort open(String appName, int timeout) throws PortInUseException {
        synchronized (openPorts) {
            if (!openPorts.add(name))
                throw new PortInUseException();
        }
        return new SerialPort(name, file);
    }
}
