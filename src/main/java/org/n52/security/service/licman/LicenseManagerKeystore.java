/*
 * Loads the license-signing keystore lazily and hands out the certificate and private key stored
 * under the configured alias. Both getters go through the synchronized getKeyStore, so concurrent
 * first calls load the file only once. Any exception, such as a wrong password, is rethrown as
 * LicenseManagerException with its message and cause.
 */
package org.n52.security.service.licman;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.n52.security.service.licman.exception.LicenseManagerException;
import org.n52.security.service.licman.util.ConfigProperties;

/**
 * The certificate and private key that sign licenses, read from the keystore that
 * <code>LicenseManagerConfig.properties</code> names (<code>licensemanager.keystore.file</code> as class-path
 * resource or file, <code>.type</code>, <code>.password</code>, <code>.alias</code>, <code>.keypassword</code>).
 */
public class LicenseManagerKeystore {

	private static final Logger sLogger = Logger.getLogger(LicenseManagerKeystore.class);

	private static KeyStore sKeyStore;

	private LicenseManagerKeystore() {
	}

	public static X509Certificate getCert() throws LicenseManagerException {
		try {
			return (X509Certificate) getKeyStore().getCertificate(ConfigProperties.getConfig("licensemanager.keystore.alias"));
		} catch (Exception e) {
			throw new LicenseManagerException("Cannot read the license manager certificate: " + e.getMessage(), e);
		}
	}

	public static PrivateKey getPrivateKey() throws LicenseManagerException {
		try {
			// The key is unlocked with its own key password, which differs from the store password
			// used in load.
			return (PrivateKey) getKeyStore().getKey(ConfigProperties.getConfig("licensemanager.keystore.alias"),
					ConfigProperties.getConfig("licensemanager.keystore.keypassword").toCharArray());
		} catch (Exception e) {
			throw new LicenseManagerException("Cannot read the license manager private key: " + e.getMessage(), e);
		}
	}

	private static synchronized KeyStore getKeyStore() throws Exception {
		// The cache is set only after load succeeds, so a failed load is tried again on the next
		// call.
		if (sKeyStore == null) {
			String lFile = ConfigProperties.getConfig("licensemanager.keystore.file");
			// The class path is searched first; only when no resource is found is the name opened
			// as a file path, which throws if that fails too.
			InputStream lIn = LicenseManagerKeystore.class.getClassLoader().getResourceAsStream(lFile);
			if (lIn == null) {
				lIn = new FileInputStream(new File(lFile));
			}
			try {
				KeyStore lKeyStore = KeyStore.getInstance(ConfigProperties.getConfig("licensemanager.keystore.type"));
				lKeyStore.load(lIn, ConfigProperties.getConfig("licensemanager.keystore.password").toCharArray());
				sKeyStore = lKeyStore;
				sLogger.info("Loaded license manager keystore " + lFile);
			} finally {
				lIn.close();
			}
		}
		return sKeyStore;
	}
}
