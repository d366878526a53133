package com.quavivia.manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for devices whose system store lacks the CA the API's certificate chains up to.
 * It trusts whatever the system's default trust manager trusts and, failing that, only chains
 * that end in the one CA certificate held below (the CA itself or a certificate it signed),
 * checked by a standard PKIX trust manager that has that CA as its only anchor.
 */
public class StaticTrustManager implements X509TrustManager {

	/**
	 * ISRG Root X1 (CN=ISRG Root X1, O=Internet Security Research Group, C=US; valid 2015-06-04
	 * to 2035-06-04, SHA-256 fingerprint 96:BC:EC:06:26:49:76:F3:74:60:77:9A:CF:28:C5:A7:CF:E8:
	 * A3:C0:AA:E1:1A:8F:FC:EE:05:C0:BD:DF:08:C6), a public root that older system stores lack.
	 * Taken from the JDK's cacerts (Debian's /etc/ssl/certs/java/cacerts) with
	 * keytool -list -rfc -cacerts -storepass changeit -alias debian:isrg_root_x1.pem
	 */
	private static final String CA_CERTIFICATE =
			"-----BEGIN CERTIFICATE-----\n" +
			"MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
			"TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
			"cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
			"WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
			"ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
			"MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
			"h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
			"0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
			"A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
			"T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
			"B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
			"B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
			"KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
			"OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
			"jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
			"qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
			"rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
			"HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
			"hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
			"ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
			"3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
			"NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
			"ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
			"TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
			"jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
			"oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
			"4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
			"mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
			"emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
			"-----END CERTIFICATE-----\n";

	private final X509TrustManager mDefaultTrustManager;
	private final X509TrustManager mStaticTrustManager;
	private final X509Certificate mCaCertificate;

	/**
	 * Any failure to parse the certificate or build its trust manager throws here, at
	 * construction, rather than on the first handshake.
	 */
	public StaticTrustManager(X509TrustManager defaultTrustManager) throws GeneralSecurityException {
		mDefaultTrustManager = defaultTrustManager;

		// Parsed once; the same object is the store's only anchor and the extra entry in
		// getAcceptedIssuers.
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		mCaCertificate = (X509Certificate) certificateFactory.generateCertificate(
				new ByteArrayInputStream(CA_CERTIFICATE.getBytes()));

		// A store of the platform's default type that holds only this CA, so the factory below
		// builds a trust manager with exactly one anchor.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keyStore.load(null, null); // an empty store, nothing is read
		} catch (IOException e) {
			// load() declares IOException, which this constructor's throws clause does not cover,
			// so it is wrapped.
			throw new KeyStoreException(e);
		}
		// The alias is only a key inside this private in-memory store.
		keyStore.setCertificateEntry("ca", mCaCertificate);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		X509TrustManager staticTrustManager = null;
		// A factory can return several managers. The first X509TrustManager is used, and finding
		// none fails construction.
		for (TrustManager trustManager : tmf.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				staticTrustManager = (X509TrustManager) trustManager;
				break;
			}
		}
		if (staticTrustManager == null) {
			throw new KeyStoreException("No X509TrustManager for the static CA");
		}
		mStaticTrustManager = staticTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Client certificates are checked by the system alone; the static CA widens only server
		// trust.
		mDefaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			// The system check runs first, so a chain it accepts never depends on the static CA.
			// When both checks fail, the static check's exception is the one thrown.
			mDefaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// Not trusted by the system store: the chain must end in the static CA.
			mStaticTrustManager.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The system issuers followed by the static CA, e.g. 150 system roots give an array of
		// 151.
		X509Certificate[] defaultIssuers = mDefaultTrustManager.getAcceptedIssuers();
		X509Certificate[] issuers = new X509Certificate[defaultIssuers.length + 1];
		System.arraycopy(defaultIssuers, 0, issuers, 0, defaultIssuers.length);
		issuers[defaultIssuers.length] = mCaCertificate;
		return issuers;
	}
}
