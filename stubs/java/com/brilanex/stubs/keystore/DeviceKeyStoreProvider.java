/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which a JVM under Robolectric does
 * not have. It keeps this device's AES secret keys in memory by alias: KeyGenerator "AES" makes
 * them from a KeyGenParameterSpec, KeyStore "AndroidKeyStore" (load(null)) lists, reads and
 * deletes them, and Cipher "AES/CBC/PKCS7Padding" (PKCS5Padding in the JDK) runs with them, only
 * in the block mode and padding their spec allows. As on the device, a key's material never
 * leaves the store (getEncoded() and getFormat() are null), and a key that was permanently
 * invalidated (invalidate(alias), as when the biometric enrollment changes) makes Cipher.init
 * throw KeyPermanentlyInvalidatedException. The start run and the tests register it with install().
 */
package com.brilanex.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps AES keys by alias in one in-memory map shared by every KeyStore and KeyGenerator instance
 * this provider hands out, so keys live only as long as the provider object and a second install()
 * starts empty, unlike the device, whose keys outlast the process. Only one KeyStore, one
 * KeyGenerator and one Cipher transformation are offered, where the device provider has many more.
 */
public final class DeviceKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private final Map<String, DeviceKey> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    public DeviceKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
        putService(new SpiService("KeyStore", NAME, KeyStoreImpl.class.getName()));
        putService(new SpiService("KeyGenerator", "AES", KeyGeneratorImpl.class.getName()));
        putService(new SpiService("Cipher", "AES/CBC/PKCS7Padding", CipherImpl.class.getName()));
    }

    /** Registers a new, empty device key store first in the provider list, as the device has it. */
    public static DeviceKeyStoreProvider install() {
        DeviceKeyStoreProvider provider = new DeviceKeyStoreProvider();
        Security.removeProvider(NAME);
        Security.insertProviderAt(provider, 1);
        return provider;
    }

    /** Marks the key under alias permanently invalidated. */
    public void invalidate(String alias) {
        DeviceKey key = entries.get(alias);
        if (key != null) key.invalidated = true;
    }

    private final class SpiService extends Service {
        SpiService(String type, String algorithm, String className) {
            super(DeviceKeyStoreProvider.this, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore": return new KeyStoreImpl(entries);
                case "KeyGenerator": return new KeyGeneratorImpl(entries);
                default: return new CipherImpl();
            }
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return !getType().equals("Cipher") || parameter instanceof DeviceKey;
        }
    }

    static final class DeviceKey implements SecretKey {
        final String alias;
        final byte[] material;
        final String[] blockModes;
        final String[] paddings;
        volatile boolean invalidated;

        DeviceKey(String alias, byte[] material, String[] blockModes, String[] paddings) {
            this.alias = alias;
            this.material = material;
            this.blockModes = blockModes;
            this.paddings = paddings;
        }

        @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_AES; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    static final class KeyGeneratorImpl extends KeyGeneratorSpi {
        private final Map<String, DeviceKey> entries;
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        KeyGeneratorImpl(Map<String, DeviceKey> entries) { this.entries = entries; }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params: " + params);
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(material);
            DeviceKey key = new DeviceKey(spec.getKeystoreAlias(), material, spec.getBlockModes(), spec.getEncryptionPaddings());
            entries.put(key.alias, key);
            return key;
        }
    }

    static final class KeyStoreImpl extends KeyStoreSpi {
        private final Map<String, DeviceKey> entries;

        KeyStoreImpl(Map<String, DeviceKey> entries) { this.entries = entries; }

        /**
         * The stream and password are ignored here, while the device provider rejects a non-null
         * stream.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Key engineGetKey(String alias, char[] password) { return entries.get(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(Arrays.asList(entries.keySet().toArray(new String[0]))); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            DeviceKey key = entries.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Always null here, where the device store gives the key's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        /**
         * Import is refused, and because engineSetEntry is not overridden, setEntry with a
         * KeyProtection fails too, while the device store can import secret keys that way.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("No certificates in this store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device store cannot be exported");
        }
    }

    static final class CipherImpl extends CipherSpi {
        private final Cipher cipher;

        CipherImpl() {
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only the invalidation flag and the key's block modes and paddings are checked; the
         * device also enforces the key's purposes, user-authentication requirement and validity
         * dates, none of which is looked at here.
         */
        private SecretKeySpec open(Key key) throws InvalidKeyException {
            if (!(key instanceof DeviceKey)) throw new InvalidKeyException("Not a key of this store");
            DeviceKey deviceKey = (DeviceKey) key;
            if (deviceKey.invalidated) throw new KeyPermanentlyInvalidatedException();
            if (!Arrays.asList(deviceKey.blockModes).contains(KeyProperties.BLOCK_MODE_CBC)) {
                throw new InvalidKeyException("Block mode CBC not authorized for " + deviceKey.alias);
            }
            if (!Arrays.asList(deviceKey.paddings).contains(KeyProperties.ENCRYPTION_PADDING_PKCS7)) {
                throw new InvalidKeyException("Padding PKCS7Padding not authorized for " + deviceKey.alias);
            }
            return new SecretKeySpec(deviceKey.material, KeyProperties.KEY_ALGORITHM_AES);
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.equalsIgnoreCase("CBC")) throw new NoSuchAlgorithmException(mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!padding.equalsIgnoreCase("PKCS7Padding")) throw new NoSuchPaddingException(padding);
        }

        @Override protected int engineGetBlockSize() { return cipher.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, open(key), random);
        }

        /**
         * A caller-supplied IV is passed straight through even for encryption, while the device
         * refuses one unless the key's spec turned randomized encryption off.
         */
        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, open(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, open(key), params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
