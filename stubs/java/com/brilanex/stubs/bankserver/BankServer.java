// Stand-in for the bank's web server (apps.credit-union.example), which can't be had here: a small
// HTTPS server on this machine with the two addresses the app shell calls itself. It serves the
// hidden-URL list it holds at /sso/ob/noNavBarURLs.txt and answers /sso/api/session/SessionCheck
// from the session cookie: 200 for a session it knows that is still live, else 401. Its key and
// self-signed certificate (for localhost) are made by keytool at start; clients trust it through
// clientContext(), as a device trusts the bank's real certificate.
package com.brilanex.stubs.bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BankServer {
    public static final String SESSION_COOKIE = "BankSession";
    /** A session not checked for this long is over. */
    static final long SESSION_IDLE_MS = 15 * 60 * 1000;

    /** The pages that show no bottom bar; "**" lines are notes. */
    private static final List<String> HIDDEN_URLS = Arrays.asList(
            "** Pages without the bottom bar: one part of a URL a line, matched anywhere in it",
            "/sso/mobile/auth",
            "/sso/mobile/SignUp",
            "/sso/mobile/Challenge",
            "/sso/mobile/ForgotPassword",
            "/sso/mobile/ForgotUID",
            "/sso/mobile/PasswordReset");

    private final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Certificate certificate;
    private final HttpsServer server;

    public BankServer() throws Exception {
        char[] pass = UUID.randomUUID().toString().toCharArray();
        KeyStore keys = makeKeyStore(pass);
        certificate = keys.getCertificate("bank");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/sso/ob/noNavBarURLs.txt", ex -> answer(ex, 200, String.join("\n", HIDDEN_URLS)));
        server.createContext("/sso/api/session/SessionCheck",
                ex -> answer(ex, isLive(ex.getRequestHeaders().getFirst("Cookie")) ? 200 : 401, ""));
        server.start();
    }

    /** Starts a session as a sign-in would; the value is the session cookie's. */
    public String signIn() {
        String id = UUID.randomUUID().toString();
        sessions.put(id, System.currentTimeMillis());
        return id;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** This server's address for a path, e.g. url("/sso/ob/noNavBarURLs.txt"). */
    public String url(String path) {
        return "https://localhost:" + port() + path;
    }

    /** A TLS context that trusts this server's certificate. */
    public SSLContext clientContext() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("bank", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), new SecureRandom());
        return ssl;
    }

    public void stop() {
        server.stop(0);
    }

    private boolean isLive(String cookieHeader) {
        if (cookieHeader == null) return false;
        for (String cookie : cookieHeader.split(";")) {
            String[] nv = cookie.trim().split("=", 2);
            if (nv.length == 2 && nv[0].equals(SESSION_COOKIE)) {
                Long seen = sessions.get(nv[1]);
                long now = System.currentTimeMillis();
                if (seen != null && now - seen < SESSION_IDLE_MS) {
                    sessions.put(nv[1], now);
                    return true;
                }
                sessions.remove(nv[1]);
            }
        }
        return false;
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new key pair and self-signed certificate for localhost, made by the JDK's keytool. */
    private static KeyStore makeKeyStore(char[] pass) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("bankserver").toFile();
        File file = new File(dir, "bank.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "bank", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        } finally {
            file.delete();
            dir.delete();
        }
        return keys;
    }
}
