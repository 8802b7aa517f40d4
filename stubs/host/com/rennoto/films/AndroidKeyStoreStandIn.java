/*
 * Stand-in for the Android keystore, a device part that Robolectric lacks: a security provider
 * named "AndroidKeyStore" whose EC KeyPairGenerator takes a KeyGenParameterSpec and keeps the pair
 * under its alias, and whose KeyStore hands it back as a PrivateKeyEntry. The host side (the tests'
 * set-up and AppHost) installs it, as a device would have it.
 */
package com.rennoto.films;

import android.security.keystore.KeyGenParameterSpec;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
  /**
   * Keys live only in this static map for the life of the process, and engineLoad ignores its
   * input, unlike the device keystore, which keeps keys across restarts.
   */
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Android keystore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  /** Installs the provider, replacing one that an earlier class loader installed. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
    }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override public KeyPair generateKeyPair() {
      try {
        // The first EC provider, as SunEC finds no curve for a bare key size inside Robolectric.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        // Only the curve and the alias are taken from the spec; purposes, digests and
        // user-authentication rules are ignored, whereas the device keystore enforces them.
        ec.initialize(spec.getAlgorithmParameterSpec());
        KeyPair pair = ec.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** A certificate that only carries the public key, as CloudSync reads it. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }

    /**
     * This returns the encoded public key, not a certificate, whereas the device keystore hands
     * back a self-signed X.509 certificate whose encoding is the whole certificate.
     */
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey k) {}
    @Override public void verify(PublicKey k, String provider) {}
    @Override public String toString() { return "PublicKeyCertificate " + key; }
    @Override public PublicKey getPublicKey() { return key; }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null
          : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
    }

    @Override public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : new Certificate[] {new PublicKeyCertificate(pair.getPublic())};
    }

    @Override public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain == null ? null : chain[0];
    }

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public void engineLoad(java.io.InputStream in, char[] password) {}
    @Override public void engineStore(java.io.OutputStream out, char[] password) {}
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String a, Certificate c) {
      throw new UnsupportedOperationException();
    }
  }
}
