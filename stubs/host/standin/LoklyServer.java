/*
 * Stand-in for the Lokly web server (see README), which belongs to the maker and can't be had: it
 * serves on loopback the newest firmware versions (checkNewVersion.php: "host,device", each
 * a-b-c-d), the firmware images (index.php?type=h|d&uid=...), and the authenticity check of a
 * chip's token (authenticity.php: the UID when the token decrypts under the secret registered for
 * that UID). The app is pointed at it through its "server_url" setting.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LoklyServer {
    private final HttpServer server;
    private final Map<String, byte[]> secrets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, int[]> versions = new ConcurrentHashMap<>();

    /** Serves on a free loopback port the given newest versions, as images of chunks chunks. */
    public LoklyServer(int[] hostVersion, int[] deviceVersion, int chunks) throws Exception {
        versions.put("h", hostVersion);
        versions.put("d", deviceVersion);
        images.put("h", Firmware.image(hostVersion, chunks));
        images.put("d", Firmware.image(deviceVersion, chunks));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/checkNewVersion.php", exchange -> answer(exchange,
                (text(versions.get("h")) + "," + text(versions.get("d"))).getBytes("UTF-8")));
        server.createContext("/index.php", exchange -> {
            byte[] image = images.get(query(exchange).getOrDefault("type", ""));
            if (image == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                answer(exchange, image);
            }
        });
        server.createContext("/authenticity.php", exchange -> answer(exchange, check(query(exchange)).getBytes("UTF-8")));
        server.start();
    }

    /** Registers the genuine secrets of a device's chips, as the maker does at manufacture. */
    public void register(LoklyDevice device) {
        for (LoklyDevice.Chip chip : new LoklyDevice.Chip[]{device.host, device.device}) {
            secrets.put(LoklyDevice.uid(chip), chip.secret.clone());
        }
    }

    /** Points the app at this server. */
    public void serve(Context app) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    public void stop() {
        server.stop(0);
    }

    private String check(Map<String, String> query) {
        String uid = query.getOrDefault("uid", "");
        byte[] secret = secrets.get(uid);
        try {
            byte[] iv = Base64.decode(query.get("iv"), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(query.get("encryptedToken"), Base64.NO_WRAP);
            byte[] plain = Base64.decode(query.get("plainToken"), Base64.NO_WRAP);
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
            return Arrays.equals(aes.doFinal(encrypted), plain) ? uid : "NOK";
        } catch (Exception e) {
            return "NOK";
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String text(int[] version) {
        return version[0] + "-" + version[1] + "-" + version[2] + "-" + version[3];
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
