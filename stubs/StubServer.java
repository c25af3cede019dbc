/*
 * Stand-in for the two servers that the app talks to and that can't be had here: the update
 * server (GET /android/INSPECTOR2_VERSION and /android/inspector2.apk, served from FOLDER, 404
 * for what isn't there) and the PlanManager company check (GET /planmanager/companyNameExists
 * ?name=..., "true" when the name is a line of FOLDER/companies.txt, else "false").
 * Run: java stubs/StubServer.java PORT FOLDER, and point the app at it with the JVM's proxy
 * setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): it takes absolute-form requests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class StubServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/android/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.createContext("/planmanager/companyNameExists", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query != null && query.startsWith("name=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
            boolean found = Files.readAllLines(new File(folder, "companies.txt").toPath()).contains(name);
            send(exchange, 200, String.valueOf(found).getBytes("UTF-8"));
        });
        server.start();
        System.out.println("StubServer on 127.0.0.1:" + server.getAddress().getPort() + ", serving " + folder);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
