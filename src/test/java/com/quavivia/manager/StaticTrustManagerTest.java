package com.quavivia.manager;

import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class StaticTrustManagerTest {

    /** The default X.509 trust manager over the given roots, or over the JDK's own store for none. */
    private static X509TrustManager trustManager(X509Certificate... roots) throws Exception {
        KeyStore store = null;
        if (roots.length > 0) {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store for the entries below.
            store.load(null, null);
            // Entries are keyed by subject name, so of two roots with one subject only the last is
            // kept.
            for (X509Certificate root : roots) store.setCertificateEntry(root.getSubjectX500Principal().getName(), root);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory use the JDK's default trust store.
        factory.init(store);
        // The first manager of the default algorithm is taken as the X.509 one.
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Test
    public void trustsWhatTheDefaultTrustsAndOtherwiseOnlyAChainEndingInItsOwnCa() throws Exception {
        X509Certificate[] issuers = new StaticTrustManager(trustManager()).getAcceptedIssuers();
        X509Certificate own = issuers[issuers.length - 1]; // its CA follows the default's issuers
        List<X509Certificate> others = new ArrayList<>(); // two other public roots of the JDK's store
        for (X509Certificate root : trustManager().getAcceptedIssuers()) {
            // The test needs at least two JDK roots besides its own CA.
            if (!root.equals(own) && others.size() < 2) others.add(root);
        }
        // A default over an empty store throws a RuntimeException on the JDK instead of rejecting,
        // so this default trusts one unrelated root and rejects the rest.
        StaticTrustManager manager = new StaticTrustManager(trustManager(others.get(0)));

        manager.checkServerTrusted(new X509Certificate[] {others.get(0)}, "RSA"); // the default's
        manager.checkServerTrusted(new X509Certificate[] {own}, "RSA"); // rejected by the default
        try {
            // Neither the default nor its own CA trusts this root.
            manager.checkServerTrusted(new X509Certificate[] {others.get(1)}, "RSA");
            fail("a root neither trusts was accepted");
        } catch (CertificateException expected) {
        }
    }
}
