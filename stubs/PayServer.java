// Stand-in for the game's pay server, which can't be had here. For WeiXing's
// GET /payment/weixinself/payorder?appid=APPID&order=ORDERID it answers WeChat's app-pay
// parameters for that order, signed as WeChat Pay signs them; else {"retcode", "retmsg"}.
// Start: java [-Dmch.id=ID] [-Dmch.key=KEY] stubs/PayServer.java PORT APPID   (on 127.0.0.1;
// PORT 0 takes a free port; the first line it prints names the address it serves on)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        String appId = args[1];
        String mchId = System.getProperty("mch.id", "1900000109");
        String mchKey = System.getProperty("mch.key", "stand-in-merchant-key-0123456789");
        Map<String, String> prepayIds = new ConcurrentHashMap<>();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/payment/weixinself/payorder", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String order = query.getOrDefault("order", "");
            Map<String, String> reply = new TreeMap<>();
            if (!appId.equals(query.get("appid"))) {
                reply.put("retcode", "1");
                reply.put("retmsg", "unknown appid");
            } else if (order.isEmpty()) {
                reply.put("retcode", "2");
                reply.put("retmsg", "order is empty");
            } else {
                reply.put("appid", appId);
                reply.put("partnerid", mchId);
                // The prepay id is random and kept per order for the life of the process. A real
                // WeChat Pay prepay id is issued by WeChat's unified-order API, so WeChat itself
                // would not accept this one.
                reply.put("prepayid", prepayIds.computeIfAbsent(order, o -> "wx" + randomHex(14)));
                reply.put("noncestr", randomHex(16));
                reply.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                reply.put("package", "Sign=WXPay");
                StringBuilder signed = new StringBuilder();
                reply.forEach((key, value) -> signed.append(key).append('=').append(value).append('&'));
                // The signature uses the merchant key from mch.key or its fixed default, not the
                // merchant's real key.
                reply.put("sign", md5(signed + "key=" + mchKey).toUpperCase());
            }
            answer(exchange, reply);
        });
        server.start();
        System.out.println("PayServer on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, Map<String, String> reply) throws IOException {
        StringBuilder json = new StringBuilder("{");
        reply.forEach((key, value) -> json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":\"").append(value).append('"'));
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
