// 替身：代替开发商的启动标志开关服务器（真实服务器此处无法访问），只供本地运行和调试。
// 运行：java stubs/SplashServer.java 端口 包名=开关...   例如 java stubs/SplashServer.java 8080 com.belnotra.unzip=1
// 应答 GET /splash?package=包名，返回 {"data":{"show_startup":N}}，未给出的包名返回 0。
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SplashServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> switches = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            switches.put(kv[0], kv[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/splash", exchange -> {
            String pkg = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("package=")) {
                    pkg = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8);
                }
            }
            String show = switches.getOrDefault(pkg, "0");
            byte[] body = ("{\"data\":{\"show_startup\":" + show + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println(pkg + " -> " + show);
        });
        server.start();
        System.out.println("SplashServer listening on " + args[0]);
    }
}
