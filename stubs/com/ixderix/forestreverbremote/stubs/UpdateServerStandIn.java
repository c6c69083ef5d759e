package com.ixderix.forestreverbremote.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the vendor's update server: a small HTTPS server on loopback that serves the release
 * file it is given. Its key store is made at run time with the JDK's keytool, and this JVM's default
 * HTTPS socket factory is set to trust it. url() is what forest.update.feed points at.
 */
public final class UpdateServerStandIn implements AutoCloseable {
    private final HttpsServer server;
    private volatile String release;
    /** How many feed requests arrived. */
    public final AtomicInteger requests = new AtomicInteger();

    public UpdateServerStandIn(String release) throws Exception {
        this.release = release;
        File store = new File(Files.createTempDirectory("forest-update").toFile(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "forest", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/reverb-remote.json", exchange -> {
            requests.incrementAndGet();
            byte[] body = this.release.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort() + "/reverb-remote.json"; }

    /** Replaces the release file that the server serves. */
    public void serve(String release) { this.release = release; }

    @Override public void close() { server.stop(0); }
}
