/*
 * The release server that the updater asks (GitHub's API at api.github.com), for runs and tests
 * on this machine: HTTPS on 127.0.0.1:443 with the keystore the build makes, which the JVM also
 * trusts. It serves the app's repository's latest release from a folder named as the tag that
 * holds one .apk, reading the folder at each request, and answers 404 while there is none.
 * Run beside the launcher: java -cp target/classes:target/test-classes
 *   -Dstub.keystore=target/stub-server.p12 -Dstub.storepass=renvotia dev.renvotia.ReleaseServer FOLDER
 */
package dev.renvotia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements AutoCloseable {

    private final HttpsServer mServer;
    private final File mRelease;

    public static void main(String[] args) throws Exception {
        new ReleaseServer(new File(args[0]));
        System.out.println("serving " + BuildInfo.UPDATE_REPO + " release " + new File(args[0]).getAbsolutePath());
    }

    ReleaseServer(File release) throws Exception {
        mRelease = release;
        char[] pass = System.getProperty("stub.storepass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    private void answer(HttpExchange x) throws IOException {
        File[] apks = mRelease.listFiles((d, n) -> n.endsWith(".apk"));
        String path = x.getRequestURI().getPath(), tag = mRelease.getName();
        byte[] body = null;
        if (apks != null && apks.length == 1) {
            byte[] apk = Files.readAllBytes(apks[0].toPath());
            // where github.com keeps release files, here on this server
            String file = "/" + BuildInfo.UPDATE_REPO + "/releases/download/" + tag + "/" + apks[0].getName();
            if (path.equals(file)) body = apk;
            if (path.equals("/repos/" + BuildInfo.UPDATE_REPO + "/releases/latest"))
                body = ("{\"tag_name\":\"" + tag + "\",\"assets\":[{\"name\":\"" + apks[0].getName()
                        + "\",\"size\":" + apk.length + ",\"browser_download_url\":\"https://api.github.com" + file
                        + "\",\"digest\":\"sha256:" + sha256(apk) + "\"}]}").getBytes(StandardCharsets.UTF_8);
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            if (body != null) o.write(body);
        }
    }

    private static String sha256(byte[] b) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
