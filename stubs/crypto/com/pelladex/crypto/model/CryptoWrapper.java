// Small replacement for the client crypto library (com.pelladex.crypto), which no registry serves.
package com.pelladex.crypto.model;

import com.pelladex.crypto.model.model.EncryptedDataContainer;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainDataContainer;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;

import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.params.RSAKeyGenerationParameters;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.crypto.util.PrivateKeyInfoFactory;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.crypto.util.SubjectPublicKeyInfoFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * User key pairs: RSA-2048; the private key (PKCS#8) is stored AES-256-GCM encrypted under a key
 * derived from the password with PBKDF2-HMAC-SHA256, as base64 of salt | IV | ciphertext+tag.
 * File keys: AES-256-GCM keys, wrapped for a user with RSA-OAEP (SHA-256).
 */
public class CryptoWrapper {

    private static final int RSA_KEY_SIZE = 2048;
    private static final int AES_KEY_SIZE = 32;
    private static final int IV_SIZE = 12;
    private static final int TAG_SIZE = 16;
    private static final int SALT_SIZE = 16;
    private static final int PBKDF2_ITERATIONS = 10000;

    private static CryptoWrapper sInstance;

    private final SecureRandom mRandom = new SecureRandom();

    public static synchronized CryptoWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new CryptoWrapper();
        }
        return sInstance;
    }

    // --- User key pairs ---

    public UserKeyPair generateUserKeyPair(String version, String password) throws CryptoException {
        if (password == null || password.isEmpty()) {
            throw new CryptoException("Password missing!");
        }

        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), mRandom, RSA_KEY_SIZE, 80));
        AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();

        byte[] publicKeyBytes;
        byte[] privateKeyBytes;
        try {
            publicKeyBytes = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keyPair.getPublic()).getEncoded();
            privateKeyBytes = PrivateKeyInfoFactory.createPrivateKeyInfo(keyPair.getPrivate()).getEncoded();
        } catch (IOException e) {
            throw new CryptoException("Encoding of key pair failed!", e);
        }

        UserPrivateKey userPrivateKey = new UserPrivateKey();
        userPrivateKey.setVersion(version);
        userPrivateKey.setPrivateKey(encryptPrivateKey(privateKeyBytes, password));

        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(version);
        userPublicKey.setPublicKey(CryptoUtils.byteArrayToString(publicKeyBytes));

        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);
        return userKeyPair;
    }

    /**
     * True only if the password opens the private key and it belongs to the public key.
     */
    public boolean checkUserKeyPair(UserKeyPair userKeyPair, String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        try {
            RSAKeyParameters privateKey = decryptPrivateKey(userKeyPair.getUserPrivateKey(), password);
            RSAKeyParameters publicKey = readPublicKey(userKeyPair.getUserPublicKey());
            return privateKey.getModulus().equals(publicKey.getModulus());
        } catch (CryptoException e) {
            return false;
        }
    }

    // --- File keys ---

    public PlainFileKey generateFileKey(String version) throws CryptoException {
        PlainFileKey fileKey = new PlainFileKey();
        fileKey.setKey(CryptoUtils.byteArrayToString(randomBytes(AES_KEY_SIZE)));
        fileKey.setIv(CryptoUtils.byteArrayToString(randomBytes(IV_SIZE)));
        fileKey.setVersion(version);
        return fileKey;
    }

    public EncryptedFileKey encryptFileKey(PlainFileKey plainFileKey, UserPublicKey userPublicKey)
            throws CryptoException {
        RSAKeyParameters publicKey = readPublicKey(userPublicKey);
        byte[] key = decode(plainFileKey.getKey());

        OAEPEncoding cipher = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
        cipher.init(true, new ParametersWithRandom(publicKey, mRandom));
        byte[] encryptedKey;
        try {
            encryptedKey = cipher.processBlock(key, 0, key.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new CryptoException("Encryption of file key failed!", e);
        }

        EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
        encryptedFileKey.setKey(CryptoUtils.byteArrayToString(encryptedKey));
        encryptedFileKey.setIv(plainFileKey.getIv());
        encryptedFileKey.setTag(plainFileKey.getTag());
        encryptedFileKey.setVersion(plainFileKey.getVersion());
        return encryptedFileKey;
    }

    public PlainFileKey decryptFileKey(EncryptedFileKey encryptedFileKey, UserPrivateKey userPrivateKey,
                                       String password) throws CryptoException {
        RSAKeyParameters privateKey = decryptPrivateKey(userPrivateKey, password);
        byte[] encryptedKey = decode(encryptedFileKey.getKey());

        OAEPEncoding cipher = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
        cipher.init(false, privateKey);
        byte[] key;
        try {
            key = cipher.processBlock(encryptedKey, 0, encryptedKey.length);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new CryptoException("Decryption of file key failed!", e);
        }

        PlainFileKey plainFileKey = new PlainFileKey();
        plainFileKey.setKey(CryptoUtils.byteArrayToString(key));
        plainFileKey.setIv(encryptedFileKey.getIv());
        plainFileKey.setTag(encryptedFileKey.getTag());
        plainFileKey.setVersion(encryptedFileKey.getVersion());
        return plainFileKey;
    }

    // --- Content (AES-256-GCM) ---

    public GCMBlockCipher startEncryption(PlainFileKey fileKey) throws CryptoException {
        return createCipher(true, decode(fileKey.getKey()), decode(fileKey.getIv()));
    }

    public GCMBlockCipher startDecryption(PlainFileKey fileKey) throws CryptoException {
        return createCipher(false, decode(fileKey.getKey()), decode(fileKey.getIv()));
    }

    /**
     * Encrypts one block. The last block also gives the 16-byte tag, which is not part of the
     * content.
     */
    public EncryptedDataContainer processEncryption(GCMBlockCipher cipher, PlainDataContainer data,
                                                    boolean isLastBlock) throws CryptoException {
        byte[] in = data.getContent();
        byte[] out = new byte[isLastBlock ? cipher.getOutputSize(in.length) : cipher.getUpdateOutputSize(in.length)];
        int length = cipher.processBytes(in, 0, in.length, out, 0);
        if (!isLastBlock) {
            return new EncryptedDataContainer(Arrays.copyOf(out, length), null);
        }

        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            throw new CryptoException("Encryption failed!", e);
        }
        return new EncryptedDataContainer(Arrays.copyOfRange(out, 0, length - TAG_SIZE),
                Arrays.copyOfRange(out, length - TAG_SIZE, length));
    }

    /**
     * Decrypts one block. On the last block the tag is checked; a bad tag gives a CryptoException
     * whose cause is InvalidCipherTextException.
     */
    public PlainDataContainer processDecryption(GCMBlockCipher cipher, EncryptedDataContainer data,
                                                boolean isLastBlock) throws CryptoException {
        byte[] in = data.getContent();
        if (!isLastBlock) {
            byte[] out = new byte[cipher.getUpdateOutputSize(in.length)];
            int length = cipher.processBytes(in, 0, in.length, out, 0);
            return new PlainDataContainer(Arrays.copyOf(out, length));
        }

        byte[] tag = data.getTag();
        if (tag == null) {
            throw new CryptoException("Tag missing!");
        }
        byte[] out = new byte[cipher.getOutputSize(in.length + tag.length)];
        int length = cipher.processBytes(in, 0, in.length, out, 0);
        length += cipher.processBytes(tag, 0, tag.length, out, length);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            throw new CryptoException("Tag check failed!", e);
        }
        return new PlainDataContainer(Arrays.copyOf(out, length));
    }

    // --- Helpers ---

    private GCMBlockCipher createCipher(boolean forEncryption, byte[] key, byte[] iv) throws CryptoException {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        try {
            cipher.init(forEncryption, new AEADParameters(new KeyParameter(key), TAG_SIZE * 8, iv));
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Invalid key or IV!", e);
        }
        return cipher;
    }

    private String encryptPrivateKey(byte[] privateKey, String password) throws CryptoException {
        byte[] salt = randomBytes(SALT_SIZE);
        byte[] iv = randomBytes(IV_SIZE);
        GCMBlockCipher cipher = createCipher(true, deriveKey(password, salt), iv);

        byte[] out = new byte[SALT_SIZE + IV_SIZE + cipher.getOutputSize(privateKey.length)];
        System.arraycopy(salt, 0, out, 0, SALT_SIZE);
        System.arraycopy(iv, 0, out, SALT_SIZE, IV_SIZE);
        int offset = SALT_SIZE + IV_SIZE;
        offset += cipher.processBytes(privateKey, 0, privateKey.length, out, offset);
        try {
            cipher.doFinal(out, offset);
        } catch (InvalidCipherTextException e) {
            throw new CryptoException("Encryption of private key failed!", e);
        }
        return CryptoUtils.byteArrayToString(out);
    }

    /**
     * Opens the private key; a wrong password or a damaged key gives a CryptoException.
     */
    private RSAKeyParameters decryptPrivateKey(UserPrivateKey userPrivateKey, String password)
            throws CryptoException {
        byte[] in = decode(userPrivateKey.getPrivateKey());
        if (in.length <= SALT_SIZE + IV_SIZE + TAG_SIZE) {
            throw new CryptoException("Private key damaged!");
        }
        byte[] salt = Arrays.copyOfRange(in, 0, SALT_SIZE);
        byte[] iv = Arrays.copyOfRange(in, SALT_SIZE, SALT_SIZE + IV_SIZE);
        GCMBlockCipher cipher = createCipher(false, deriveKey(password, salt), iv);

        int offset = SALT_SIZE + IV_SIZE;
        byte[] out = new byte[cipher.getOutputSize(in.length - offset)];
        try {
            int length = cipher.processBytes(in, offset, in.length - offset, out, 0);
            cipher.doFinal(out, length);
            return (RSAKeyParameters) PrivateKeyFactory.createKey(out);
        } catch (InvalidCipherTextException e) {
            throw new CryptoException("Wrong password or damaged private key!", e);
        } catch (IOException | RuntimeException e) {
            throw new CryptoException("Private key damaged!", e);
        }
    }

    private RSAKeyParameters readPublicKey(UserPublicKey userPublicKey) throws CryptoException {
        try {
            return (RSAKeyParameters) PublicKeyFactory.createKey(decode(userPublicKey.getPublicKey()));
        } catch (IOException | RuntimeException e) {
            throw new CryptoException("Public key damaged!", e);
        }
    }

    private byte[] deriveKey(String password, byte[] salt) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt,
                PBKDF2_ITERATIONS);
        return ((KeyParameter) generator.generateDerivedParameters(AES_KEY_SIZE * 8)).getKey();
    }

    private byte[] decode(String string) throws CryptoException {
        try {
            return CryptoUtils.stringToByteArray(string);
        } catch (RuntimeException e) {
            throw new CryptoException("Invalid base64 data!", e);
        }
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        mRandom.nextBytes(bytes);
        return bytes;
    }

}
