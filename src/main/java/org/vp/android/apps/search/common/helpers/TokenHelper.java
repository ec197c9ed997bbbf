/*
 * Persists a HashMap by Java-serializing it and storing the bytes as a raw secret-key entry in a
 * password-protected keystore file in the app's private storage, and reads it back the same way.
 * save and delete each build a fresh in-memory keystore and write it over the named file, so after
 * either call the file holds only what that call put in it. load reverses save and returns null
 * whenever the file, keystore or entry cannot be read.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stores a serialized HashMap as a raw secret key entry in a keystore file
 */
public class TokenHelper {
	private static final String _TAG = TokenHelper.class.getName();

	/**
	 * The same password guards both the keystore file and the entry, so load only works with the
	 * one save used.
	 */
	private final static String KEYSTORE_ENCRYPTION_PASS = "KEYSTORE_PASSWORD_PLACEHOLDER";

    @SuppressWarnings("unchecked")
	public static HashMap load(Context ctx, String KEYSTORE_DISK_NAME, String KEYSTORE_ENTRY_NAME) {
        VPLog.d(_TAG, "--- Start load ---");

        HashMap hm = null;
        KeyStore keyStore = null;
        try {
        	keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			VPLog.e(_TAG, e.toString());
		}
        try {
			// A missing file ends here with null through the FileNotFoundException branch;
			// openFileInput resolves the name against the app's private files directory.
			keyStore.load(ctx.openFileInput(KEYSTORE_DISK_NAME), KEYSTORE_ENCRYPTION_PASS.toCharArray());
		} catch (NoSuchAlgorithmException e) {
			VPLog.e(_TAG, e.toString());
			return hm;
		} catch (CertificateException e) {
			VPLog.e(_TAG, e.toString());
			return hm;
		} catch (FileNotFoundException e) {
			VPLog.e(_TAG, e.toString());
			return hm;
		} catch (IOException e) {
			VPLog.e(_TAG, e.toString());
			return hm;
		}
        try {
            // The cast and entry password mirror save. A missing entry gives null and leaves hm
            // null.
            KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEYSTORE_ENTRY_NAME, new KeyStore.PasswordProtection(KEYSTORE_ENCRYPTION_PASS.toCharArray()));
            if ((ske != null) && (ske.getSecretKey() != null)) {
				// getEncoded returns the serialized bytes that save stored as key material, so
				// readObject rebuilds the original map.
				ByteArrayInputStream bais = new ByteArrayInputStream(ske.getSecretKey().getEncoded());
				ObjectInputStream ois = new ObjectInputStream(bais);
				hm = (HashMap) ois.readObject();
			}
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | IOException | ClassNotFoundException e) {
        	VPLog.e(_TAG, e.toString());
        }
        return hm;
    }
    
    public static void save(Context ctx, HashMap tokenMap, String KEYSTORE_DISK_NAME, String KEYSTORE_ENTRY_NAME) {
    	VPLog.d(_TAG, "--- Start save ---");
    	
    	KeyStore keyStore = null;
    	try {
    		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    	    // Loading null creates an empty keystore rather than reading the existing file, so
    	    // other entries in that file are not carried over.
    	    keyStore.load(null, null);

			if (tokenMap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Every key and value in the map must be Serializable. Otherwise writeObject
				// throws, the exception is logged, and the file stays untouched because it is only
				// opened later.
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(tokenMap);
				byte[] key = baos.toByteArray();
				SecretKeySpec pbeKeySpec = new SecretKeySpec(key, 0, key.length, "RAW");

				KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(pbeKeySpec);
				keyStore.setEntry(KEYSTORE_ENTRY_NAME, skEntry, new KeyStore.PasswordProtection(KEYSTORE_ENCRYPTION_PASS.toCharArray()));
			}
    	    //Write to disk
    	    FileOutputStream fos = ctx.openFileOutput(KEYSTORE_DISK_NAME,0);
    	    keyStore.store(fos, KEYSTORE_ENCRYPTION_PASS.toCharArray());
    	    fos.close();
    	} catch (Exception e) {
            VPLog.e(_TAG, e.toString());
        }
    }

    public static void delete(Context ctx, String KEYSTORE_DISK_NAME, String KEYSTORE_ENTRY_NAME) {
        VPLog.d(_TAG, "--- Start delete ---");

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // As in save, the keystore starts empty, so storing it below writes a keystore with no
            // entries over the file.
            keyStore.load(null, null);

            keyStore.deleteEntry(KEYSTORE_ENTRY_NAME);

            //Write to disk
            FileOutputStream fos = ctx.openFileOutput(KEYSTORE_DISK_NAME,0);
            keyStore.store(fos, KEYSTORE_ENCRYPTION_PASS.toCharArray());
            fos.close();
        } catch (Exception e) {
            VPLog.e(_TAG, e.toString());
        }
    }
}
