package org.vp.android.apps.search.push;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;

import javax.crypto.SecretKey;

/**
 * Host part: the device's default KeyStore type. On Android it is "BKS", which keeps a
 * SecretKeyEntry without a protection parameter (as TokenHelper stores its maps); the JVM's
 * default (PKCS12) refuses that. install() makes "BKS" (BouncyCastle's, from the test class path)
 * with Android's rule for such entries the default type.
 */
public class AndroidKeyStoreType extends BcKeyStoreSpi.Std {

    public static void install() {
        if (Security.getProvider("AndroidBKS") == null) {
            Provider p = new Provider("AndroidBKS", "1.0", "BKS as on Android") {
            };
            p.put("KeyStore.BKS", AndroidKeyStoreType.class.getName());
            Security.insertProviderAt(p, 1);
        }
        if (!"BKS".equals(Security.getProperty("keystore.type"))) {
            // the JVM's own trust store keeps its format
            System.setProperty("javax.net.ssl.trustStoreType", Security.getProperty("keystore.type"));
            Security.setProperty("keystore.type", "BKS");
        }
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter p) throws KeyStoreException {
        if (p == null && entry instanceof KeyStore.SecretKeyEntry) {
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        } else {
            super.engineSetEntry(alias, entry, p);
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        if (p == null && engineIsKeyEntry(alias)) {
            return new KeyStore.SecretKeyEntry((SecretKey) engineGetKey(alias, null));
        }
        return super.engineGetEntry(alias, p);
    }
}
