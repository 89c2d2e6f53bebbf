// Stand-in for the report servers, the track server (POST /adtrack) and the API server
// (POST /eventc), serving both over HTTPS on 127.0.0.1:443. stubs/hosts points their names here.
// Run: java stubs/ReportServer.java KEYSTORE PASSWORD EVENTC_JSON
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        Path eventcFile = Path.of(args[2]);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));

        // 事件批量上报：打印收到的内容
        server.createContext("/adtrack", exchange -> {
            System.out.println("adtrack ?" + exchange.getRequestURI().getRawQuery() + " " + readBody(exchange));
            answer(exchange, "{\"ret\":200}");
        });

        // Active config: the register and pay event names, read from the data file on each request.
        server.createContext("/eventc", exchange -> {
            System.out.println("eventc ?" + exchange.getRequestURI().getRawQuery());
            readBody(exchange);
            if (Files.exists(eventcFile)) {
                answer(exchange, "{\"ret\":200,\"data\":" + Files.readString(eventcFile).trim() + "}");
            } else {
                answer(exchange, "{\"ret\":404}");
            }
        });

        server.start();
        System.out.println("report server listening on 127.0.0.1:443");
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
