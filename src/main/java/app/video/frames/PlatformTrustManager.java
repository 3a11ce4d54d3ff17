/*
 * Wraps the system's default X509 trust manager: the constructor looks it up once through a
 * TrustManagerFactory initialised with no key store, and each check or issuer query is then
 * forwarded to it unchanged. Because the lookup happens at construction, a platform without such a
 * manager fails there with IllegalStateException instead of on the first connection.
 */
package app.video.frames;

import android.app.Activity;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is passed to the platform's default X509 trust manager, so certificates are accepted
 * or rejected just as the platform decides.
 */
public class PlatformTrustManager implements X509TrustManager
{
    // The platform trust manager that does the certificate checks
    private final X509TrustManager platformTrustManager;

    public PlatformTrustManager(Activity activity) {
        platformTrustManager = findPlatformTrustManager();
    }

    private static X509TrustManager findPlatformTrustManager() {
        try {
            // Uses the platform's default trust algorithm, the same one its default SSL setup
            // relies on.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the system's default trust store.
            factory.init((KeyStore) null);
            // The factory may return several managers; the first X509 one is taken and the rest
            // are ignored.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // NoSuchAlgorithmException or KeyStoreException from the factory surfaces as an
            // unchecked exception from the constructor.
            throw new IllegalStateException(e);
        }
        // Thrown at construction, so an instance always has a delegate.
        throw new IllegalStateException("No X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Any CertificateException the platform throws for the server chain reaches the caller
        // unchanged, which aborts the handshake.
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The issuers come from the system trust store loaded at construction.
        return platformTrustManager.getAcceptedIssuers();
    }
}
