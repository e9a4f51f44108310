/*
 * Opens HTTP or HTTPS connections with fixed timeouts and the given request method and headers.
 * For HTTPS it can replace the default trust with a single supplied CA certificate. openConnection
 * is the entry point used by HttpConnection, and it calls createSslContext only when a certificate
 * string is passed. Errors are logged and rethrown unchanged, so the caller decides about retries.
 */
package safetynet.api;

import android.annotation.SuppressLint;

import app.safetynet.client.core.FormatUtils;
import app.safetynet.SafetyNetLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * <p>
 * BaseConnection will have all the base configurations and methods.
 * </p>
 */
public abstract class BaseConnection {

    /**
     * Builds a TLS context whose only trust anchor is one X.509 certificate read through
     * FormatUtils.openStream, so a server whose chain does not end at that CA fails the handshake.
     * The stream is closed in finally whether parsing succeeds or not, and any exception is
     * printed and rethrown.
     */
    private SSLContext createSslContext(String sslCertificate) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        InputStream caInput = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = FormatUtils.openStream(sslCertificate);
            Certificate ca = cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty keystore; this must happen before
            // setCertificateEntry, which throws on an uninitialized keystore.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // uses the default source.
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (caInput != null) {
                caInput.close();
            }
        }
    }

    @SuppressLint("AllowAllHostnameVerifier")
    HttpURLConnection openConnection(String url, String httpMethodType, Map<String, String> headers, String sslCertificate) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try {
            URL connectionUrl = new URL(url);
            HttpURLConnection connection;

            // Anything not reported as plain HTTP is cast to HttpsURLConnection, so the URL must
            // use the https scheme for that cast to hold.
            if (FormatUtils.isHttp(url)) {
                connection = (HttpURLConnection) connectionUrl.openConnection();
            } else {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connectionUrl.openConnection();
                // With no certificate the connection keeps the platform default socket factory and
                // trust.
                if (sslCertificate != null) {
                    SSLContext sslContext = createSslContext(sslCertificate);
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    httpsConnection.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                }
                connection = httpsConnection;
            }

            // Both timeouts are 10000 ms; with three attempts in HttpConnection, connection setup
            // alone can wait about 30 seconds before the last error is thrown.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod(httpMethodType);
            if (headers != null) {
                for (Map.Entry<String, String> map : headers.entrySet()) {
                    connection.setRequestProperty(map.getKey(), map.getValue());
                }
            }
            connection.setDoInput(true);
            return connection;
        } catch (Exception e) {
            SafetyNetLog.logDebug("NetworkConnection", "Error while creating HttpURLConnection/HttpsURLConnection");
            throw e;
        }
    }


}
