// Stand-in for the MMAP cell-location server and the public-IP lookup service: one small local HTTP
// server. POST /mmap answers the app's MMAP request from a cell table file (CSV lines
// "mcc,mnc,lac,cid,latitude,longitude,accuracy"; status 1 for a cell it lacks); GET /ip answers with
// the caller's address.
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class LookupServer {
    private final Map<String, String[]> cells = new HashMap<>();
    private final HttpServer server;

    /** cellFile: the cell table, or empty for none. */
    public LookupServer(String cellFile) throws IOException {
        if (cellFile != null && !cellFile.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(cellFile))) {
                String[] fields = line.trim().split(",");
                if (fields.length >= 7) cells.put(fields[0] + "," + fields[1] + "," + fields[2] + "," + fields[3], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mmap", this::mmap);
        server.createContext("/ip", this::ip);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void mmap(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        short version = in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++) in.readUTF();  // language, model, version, platform
        byte revision = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();  // request type
        in.readUTF();
        int cellId = in.readInt();
        int areaCode = in.readInt();
        int networkCode = in.readInt();
        int countryCode = in.readInt();
        String[] cell = cells.get(countryCode + "," + networkCode + "," + areaCode + "," + cellId);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(version);
        out.writeByte(revision);
        if (cell == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeInt((int) Math.round(Double.parseDouble(cell[4]) * 1E6));
            out.writeInt((int) Math.round(Double.parseDouble(cell[5]) * 1E6));
            out.writeInt(Integer.parseInt(cell[6].trim()));
        }
        reply(exchange, body.toByteArray());
    }

    /**
     * Answers with the connection's remote address, which is the loopback address because the
     * server listens only on loopback; a public IP lookup service reports the caller's public
     * address instead.
     */
    private void ip(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
        reply(exchange, address.getBytes(StandardCharsets.US_ASCII));
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
