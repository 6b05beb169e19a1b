package pl.net.vallato.burze;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.StandInServer;

/**
 * The host's part that the tests share: the JVM proxies that point the app's fixed hosts at the
 * stand-in server, and letting background work finish on the main looper.
 */
public final class AppHost {

    public static void proxyTo(int port) {
        // The JVM-wide proxy that HttpURLConnection uses for plain http, so the fixed hosts
        // resolve to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Points the https proxy at the stand-in server's tunnel and trusts its certificate, as a
     * device trusts the real server's.
     */
    public static void proxyTlsTo(StandInServer server) throws GeneralSecurityException, IOException {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", server.getCertificate());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Affects every HttpsURLConnection made later in this JVM; clearProxy does not undo it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Points the proxy at a port that nothing listens on, so every download fails. */
    public static void proxyToClosedPort() throws IOException {
        // Port 0 picks a free port, and the socket closes on leaving the block, so connections to
        // it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Cleared as well, so that no exclusion is left over from another test.
        System.clearProperty("http.nonProxyHosts");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Idles the main looper every 50 ms until done holds, at most tries times; gives done. */
    public static boolean idleUntil(BooleanSupplier done, int tries) throws InterruptedException {
        // done is checked before each idle, so a condition that already holds returns at once. 100
        // tries is about 5 s.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
