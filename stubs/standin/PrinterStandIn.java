// Stand-in for the receipt printer device: listens on 127.0.0.1 (port 9100 by default), appends
// every byte it receives to a file and answers the status request ASB (GS a 0x0F) with the four
// status bytes of the state it was started with.
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class PrinterStandIn {
    private static final byte[] ASB = { 0x1D, 0x61, 0x0F };

    private final int port;
    private final String outFile;
    private final byte[] status;
    private final Set<Socket> clients = new HashSet<>();
    private ServerSocket server;
    private Thread acceptor;

    /**
     * state: "ready", "cover" (cover open) or "paper" (paper out).
     */
    public PrinterStandIn(int port, String outFile, String state) {
        this.port = port;
        this.outFile = outFile;
        switch (state) {
            case "ready":
                status = new byte[] { 0x14, 0x00, 0x00, 0x0F };
                break;
            case "cover":
                status = new byte[] { 0x3C, 0x00, 0x00, 0x00 };
                break;
            case "paper":
                status = new byte[] { 0x1C, 0x00, 0x0C, 0x00 };
                break;
            default:
                throw new IllegalArgumentException("state: ready | cover | paper");
        }
    }

    /**
     * Returns once listening; each connection is served on its own daemon thread.
     */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        acceptor = daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (clients) {
                        clients.add(s);
                    }
                    daemon(() -> serve(s));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        });
    }

    /**
     * Returns once the port is free: the listening socket is only released when the thread
     * blocked in accept has left it.
     */
    public void stop() {
        try {
            server.close();
            acceptor.join();
        } catch (IOException | InterruptedException e) {
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            clients.clear();
        }
    }

    private void serve(Socket s) {
        try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buf = new byte[4096];
            int matched = 0; // bytes of ASB matched so far, also across reads
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (this) {
                    try (FileOutputStream f = new FileOutputStream(outFile, true)) {
                        f.write(buf, 0, n);
                    }
                }
                for (int i = 0; i < n; i++) {
                    if (buf[i] == ASB[matched])
                        matched++;
                    else
                        matched = buf[i] == ASB[0] ? 1 : 0;
                    // One reply per request. A printer with ASB enabled also sends its status
                    // unprompted whenever it changes, and these four bytes never change.
                    if (matched == ASB.length) {
                        out.write(status);
                        out.flush();
                        matched = 0;
                    }
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * args: [state] [outFile] [port], defaults ready, printer.out, 9100.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        String state = args.length > 0 ? args[0] : "ready";
        String outFile = args.length > 1 ? args[1] : "printer.out";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 9100;
        new PrinterStandIn(port, outFile, state).start();
        System.out.println("印表機替代程式: 監聽 127.0.0.1:" + port + ", 狀態 " + state + ", 收到的資料寫入 " + outFile);
        Thread.currentThread().join();
    }
}
