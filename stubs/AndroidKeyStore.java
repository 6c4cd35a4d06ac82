/*
 * Registers a Java security provider named AndroidKeyStore whose AES generator and key store share
 * one static in-memory map of keys by alias.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stand-in for the hardware keystore, which Robolectric lacks: a provider named AndroidKeyStore
 * whose AES KeyGenerator takes a KeyGenParameterSpec and keeps the key under its alias, and whose
 * KeyStore reaches those keys. Robolectric installs it before every run through this plugin.
 */
public final class AndroidKeyStore extends Provider implements TestEnvironmentLifecyclePlugin {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "Keystore stand-in");
    put("KeyGenerator.AES", Generator.class.getName());
    put("KeyStore.AndroidKeyStore", Store.class.getName());
  }

  @Override public void onSetupApplicationState() {
    if (Security.getProvider(getName()) == null) Security.addProvider(this);
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int size;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
      size = ((KeyGenParameterSpec) spec).getKeySize();
    }

    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int keySize, SecureRandom random) {}

    /**
     * Keys come from SunJCE and live only in this JVM map, so their material is exportable and the
     * spec's user-authentication settings are not enforced, unlike Android's keystore, which keeps
     * key material out of the app process and gates its use.
     */
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        aes.init(size);
        SecretKey key = aes.generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
  }
}
