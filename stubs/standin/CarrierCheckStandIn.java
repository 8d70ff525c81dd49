// Stand-in for the carrier check web service: a plain HTTP server on 127.0.0.1 (port 8089 by
// default) that answers the query cusid, carrierid, pcode with JSON computed from it: whether the
// carrier is a well-formed mobile barcode (3J0002) or citizen certificate (CQ0001), and whether the
// donation code is well formed.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CarrierCheckStandIn {
    private final ServerSocket server;

    public CarrierCheckStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Serves on a daemon thread until stop().
     */
    public void start() {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    answer(client);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private static void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String request = in.readLine();
        while (request != null) {
            String header = in.readLine();
            if (header == null || header.isEmpty())
                break;
        }
        Map<String, String> query = new HashMap<>();
        int start = request == null ? -1 : request.indexOf('?');
        if (start >= 0)
            for (String pair : request.substring(start + 1, request.lastIndexOf(' ')).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        String carrier = query.getOrDefault("carrierid", "");
        String pcode = query.getOrDefault("pcode", "");
        // Only the format is checked here. The public service also checks that the barcode is
        // registered, so any well-formed code counts as valid.
        String type = carrier.matches("/[0-9A-Z.+-]{7}") ? "3J0002" : carrier.matches("[A-Z]{2}[0-9]{14}") ? "CQ0001" : "";
        String body = "{\"carrierid\":\"" + carrier.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"carrier_type\":\"" + type
                + "\",\"carrier_valid\":\"" + (type.isEmpty() ? "N" : "Y") + "\",\"pcode_valid\":\""
                + (pcode.matches("[0-9]{3,7}") ? "Y" : "N") + "\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write((head + body).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * args: [port], 8089 by default.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new CarrierCheckStandIn(port).start();
        System.out.println("載具檢查替代服務: 監聽 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
