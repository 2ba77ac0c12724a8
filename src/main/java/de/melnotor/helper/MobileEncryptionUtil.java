/*
 * Provides elliptic-curve cryptography on P-384 for exchanging data with a peer. It makes key
 * pairs, converts public keys between JWK JSON, Base64 X.509 and PEM forms, and derives an AES key
 * by ECDH. The encryptEC overloads all lead to performECDH and encryptWithAES, which return hex IV
 * followed by hex AES-CTR ciphertext. The decrypt overloads lead to decryptECJSONString and
 * decryptAES, which split that string apart again. ECDH gives the same secret for either side's
 * private key paired with the other side's public key, so one party decrypts what the other
 * encrypted. Deflate helpers, PBKDF2 derivation and SHA-512 ECDSA signing hold no shared state.
 */
package de.melnotor.helper;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.security.crypto.codec.Hex;

/**
 * All members are static and stateless; the constants fix the curve, signature and cipher names
 * used by every method below.
 */
public class MobileEncryptionUtil {

    private static final String METHOD = "ECDSA";
    private static final String ALG = "secp384r1";
    private static final String SHA_512_WITH_ECDSA = "SHA512withECDSA";
    private static final String AES_CTR_NO_PADDING = "AES/CTR/NoPadding";
    private static final String BEGIN_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----";
    private static final String END_PUBLIC_KEY = "-----END PUBLIC KEY-----";
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";


    /**
     * Needs the BouncyCastle provider registered as "BC", or getInstance throws
     * NoSuchProviderException. The secp384r1 curve matches the P-384 curve that the JWK converters
     * label keys with.
     */
    public static KeyPair createKeyPair() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(METHOD, "BC");
        ECGenParameterSpec ecParameterSpec = new ECGenParameterSpec(ALG);
        keyPairGenerator.initialize(ecParameterSpec);
        return keyPairGenerator.genKeyPair();
    }

    /**
     * Both keys are cast to EC types, so a non-EC pair fails with ClassCastException. Unlike
     * convertPublicKeyToJWK, the resulting JWK carries the private part.
     */
    public static JWK convertToJWK(KeyPair pair){
        return new ECKey.Builder(Curve.P_384, ((ECPublicKey) pair.getPublic()))
                .privateKey((ECPrivateKey) pair.getPrivate()).build();
    }

    public static JWK convertPublicKeyToJWK(PublicKey pk) {
        return new ECKey.Builder(Curve.P_384, ((ECPublicKey) pk))
                .build();
    }

    /**
     * The JSON holds only public fields, because the JWK is built from the public key alone.
     */
    public static String convertPublicKeyToJsonString(KeyPair keyPair) {
        if (keyPair == null) throw new IllegalArgumentException("keyPair is required for extracting public key");

        return convertPublicKeyToJWK(keyPair.getPublic())
                .toJSONString();
    }

    /**
     * Input is Base64 of a DER X.509 SubjectPublicKeyInfo, the form PublicKey.getEncoded returns.
     * Bad Base64 or bad DER fails in decode or generatePublic, before the else branch is reached.
     */
    public static ECPublicKey convertBase64ToECPublicKey(String publicKeyBase64) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKeyBase64));
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        if (publicKey instanceof ECPublicKey) {
            return (ECPublicKey) publicKey;
        } else {
            throw new IllegalArgumentException("Public key [" + publicKeyBase64 + "] input could not be parsed as EC public key");
        }
    }

    /**
     * Only the first PEM object is read. A public key block is accepted, and so is a certificate,
     * which yields its subject key; empty input (readObject returns null) or any other object type
     * ends in IOException.
     */
    public static PublicKey convertPemStringToPublicKey(String publicKeyPem) throws IOException {
        String pemWithNewLines = fixNewLines(publicKeyPem);
        Object pemKeyObj = new PEMParser(new StringReader(pemWithNewLines)).readObject();
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        if (pemKeyObj instanceof SubjectPublicKeyInfo) {
            return converter.getPublicKey((SubjectPublicKeyInfo) pemKeyObj);
        } else if (pemKeyObj instanceof X509CertificateHolder) {
            return converter.getPublicKey(((X509CertificateHolder) pemKeyObj).getSubjectPublicKeyInfo());
        } else {
            throw new IOException("unknown type for public key [" + publicKeyPem + "] of class [" + ((pemKeyObj == null) ? "null" : pemKeyObj.getClass()) + "]");
        }

    }

    /**
     * Narrows the result to EC, so a valid PEM holding an RSA key is rejected here with
     * IOException.
     */
    public static ECPublicKey convertPemStringToECPublicKey(String publicKeyPem) throws IOException {
        PublicKey publicKey = convertPemStringToPublicKey(publicKeyPem);
        if (publicKey instanceof ECPublicKey) {
            return (ECPublicKey)publicKey;
        } else {
            throw new IOException("Public key [" + publicKeyPem + "] could not be parsed as EC public key. Its class is [" + ((publicKey == null) ? "null" : publicKey.getClass()) + "]");
        }
    }

    /**
     * All CR and LF characters are removed, then one newline is put back after the BEGIN marker
     * and one before the END marker. This lets PEMParser read keys that arrive on a single line or
     * with broken line endings. The "PUBLIC KEY" and "CERTIFICATE" markers get their newlines back.
     */
    private static String fixNewLines(String publicKeyPem) {
        return publicKeyPem.replaceAll("[\\r\\n]","")
                .replace(BEGIN_PUBLIC_KEY, BEGIN_PUBLIC_KEY + "\n")
                .replace(END_PUBLIC_KEY, "\n" + END_PUBLIC_KEY)
                .replace(BEGIN_CERTIFICATE, BEGIN_CERTIFICATE + "\n")
                .replace(END_CERTIFICATE, "\n" + END_CERTIFICATE);
    }

    /**
     * The hex key must decode to 16, 24 or 32 bytes; performECDH yields 64 hex chars, a 32-byte
     * AES-256 key. CTR adds no padding, so a 5-byte input returns 32 IV hex chars plus 10
     * ciphertext hex chars, 42 in all.
     */
    public static String encryptWithAES(byte[] input, String key) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        byte[] decodedKey = Hex.decode(key);
        SecretKeySpec keySpec = new SecretKeySpec(decodedKey, AES_CTR_NO_PADDING);
        Cipher cipher = Cipher.getInstance(AES_CTR_NO_PADDING);
        // A fresh random IV per call matters because the ECDH key is the same for every message
        // between one pair of keys. Reusing an IV with one key in CTR would repeat the keystream.
        IvParameterSpec ivSpec = generateIv();
        // prepare iv that is used by hex
        String ivString = new String(Hex.encode(ivSpec.getIV()));

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        byte[] cipherText = cipher.doFinal(input);
        // prepare encrypted text that is used by hex
        String encryptedText =  new String(Hex.encode(cipherText));

        // hex IV followed by hex encrypted text
        return ivString + encryptedText;
    }

    /**
     * The public key becomes JWK JSON only for performECDH to parse it back; the three decrypt
     * overloads differ only in the form of the public key.
     */
    public static byte[] decryptECBase64(String encrypted, String publicKeyBase64, ECPrivateKey privateKey) throws NoSuchAlgorithmException, ParseException, InvalidKeyException, JOSEException, InvalidAlgorithmParameterException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, IOException {
        return decryptECJSONString(encrypted,
                convertPublicKeyToJWK(convertBase64ToECPublicKey(publicKeyBase64)).toJSONString(),
                privateKey);
    }

    public static byte[] decryptEC(String encrypted, String publicKeyPem, ECPrivateKey privateKey) throws NoSuchAlgorithmException, ParseException, InvalidKeyException, JOSEException, InvalidAlgorithmParameterException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        return decryptECJSONString(encrypted,
                convertPublicKeyToJWK(convertPemStringToECPublicKey(publicKeyPem)).toJSONString(),
                privateKey);
    }

    public static byte[] decryptEC(String encrypted, ECPublicKey publicKey, ECPrivateKey privateKey) throws NoSuchAlgorithmException, ParseException, InvalidKeyException, JOSEException, InvalidAlgorithmParameterException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        return decryptECJSONString(encrypted,
                convertPublicKeyToJWK(publicKey).toJSONString(),
                privateKey);
    }

    /**
     * Always passes zipped as false, matching encryptEC, which does not deflate.
     */
    public static byte[] decryptECJSONString(String encrypted, String publicKeyJson, ECPrivateKey privateKey) throws NoSuchAlgorithmException, ParseException, InvalidKeyException, JOSEException, InvalidAlgorithmParameterException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
        // 1. Generate Shared Secret from keyPair
        String sharedSecret = performECDH(publicKeyJson, privateKey);
        return decryptAES(encrypted,sharedSecret,false);
    }

    /**
     * Expects the encryptWithAES layout. Every 'x' is stripped first, which never touches hex
     * digits; then the first 32 chars decode to the 16-byte IV and the rest is ciphertext. For "x"
     * + 32 IV chars + "a1b2", the cipher gets 2 bytes. Input shorter than 32 chars after stripping
     * throws StringIndexOutOfBoundsException.
     */
    public static byte[] decryptAES(String encrypted, String sharedSecrect, boolean zipped) throws InvalidAlgorithmParameterException, DataFormatException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        //first remove x's
        String encryptedString = encrypted.replace("x","");

        // 2. Seperate IV and encrypted Content
        String ivString = encryptedString.substring(0, 32);
        byte[] ivBytes = Hex.decode(ivString);
        // encrypted content follows the IV
        String encryptedContentJSON = encryptedString.substring(32);

        return decryptAES(encryptedContentJSON, sharedSecrect, ivBytes, zipped);

    }

    /**
     * Spring's Hex.decode rejects odd-length strings. CTR has no padding check, so a wrong key or
     * IV returns same-length wrong bytes instead of throwing; with zipped set, inflating them may
     * then throw DataFormatException.
     */
    public static byte[] decryptAES(String encrypted, String key, byte[] ivBytes, boolean zipped) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, DataFormatException {
        byte[] decode = Hex.decode(encrypted);

        byte[] decodedKey = Hex.decode(key);
        SecretKeySpec keySpec = new SecretKeySpec(decodedKey, AES_CTR_NO_PADDING);

        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        Cipher cipher = Cipher.getInstance(AES_CTR_NO_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        // 4. Decrypt the Encrypted Contnet
        byte[] original = cipher.doFinal(decode);

        if (zipped) {
            // 5. Unzip
            original = unzipData(original);
        }

        return original;
    }

    /**
     * Tries keyJSON as a JWK first, and any failure falls back to PEM parsing, so a PEM public key
     * or certificate also works. Input valid as neither ends in the IOException from the PEM path.
     */
    public static String performECDH(String keyJSON, ECPrivateKey ownPrivateKey) throws NoSuchAlgorithmException, JOSEException, ParseException, InvalidKeyException, IOException {
        if (keyJSON == null) {
            throw new IllegalArgumentException("No public key supplied for ECDH");
        }
        if (ownPrivateKey == null) {
            throw new IllegalArgumentException("No private key supplied for ECDH");
        }

        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        PublicKey pubKey;
        try {
            JWK clientKey = JWK.parse(keyJSON);
            pubKey = clientKey.toECKey().toPublicKey();
        } catch (Exception e) {
            //anything went wrong, let's try to extract public key by a pem string
            pubKey = convertPemStringToPublicKey(keyJSON);
        }

        ka.init(ownPrivateKey);
        ka.doPhase(pubKey, true);
        // For P-384 keys the agreement yields 48 bytes. Only the first 32 are kept, giving the 64
        // hex chars that encryptWithAES and decryptAES decode into an AES-256 key.
        byte[] sharedSecret = Arrays.copyOfRange(ka.generateSecret(), 0, 32);

        return new String(Hex.encode(sharedSecret));
    }

    /**
     * 16 bytes is the AES block size, and it gives the 32 hex chars that decryptAES splits off.
     */
    public static IvParameterSpec generateIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    /**
     * PBKDF2 with HMAC-SHA256, 65536 iterations and 256-bit output yields a raw 32-byte AES key.
     * It is returned as a SecretKey, not as the hex string that encryptWithAES and decryptAES
     * take. salt.getBytes uses the platform default charset.
     */
    public static SecretKey getKeyFromPassword(String password, String salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 65536, 256);
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * Writes the zlib format of a default Deflater, which the default Inflater in unzipData reads.
     * Because finish was called, deflate keeps producing output until finished, so the loop drains
     * the whole stream in 1024-byte chunks. end frees the native zlib memory.
     */
    public static byte[] zipData(byte[] encodeddata) {
        Deflater compressor = new Deflater();
        compressor.setLevel(Deflater.BEST_COMPRESSION);

        compressor.setInput(encodeddata);
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(
                encodeddata.length);

        byte[] buf = new byte[1024];
        while (!compressor.finished()) {
            int count = compressor.deflate(buf);
            bos.write(buf, 0, count);
        }
        compressor.end();
        // ByteArrayOutputStream.close has no effect, so this catch is not reached.
        try {
            bos.close();
        } catch (IOException e) {

        }
        return bos.toByteArray();
    }

    /**
     * Reverses zipData. The buffer starts at the input length and grows as needed, so output
     * larger than the input is fine.
     */
    public static byte[] unzipData(byte[] data) throws DataFormatException {
        Inflater decompressor = new Inflater();
        decompressor.setInput(data);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        byte[] buf = new byte[1024];

        while (!decompressor.finished()) {
            int count = decompressor.inflate(buf);
            // All input was set at once, so a zero count while needing input means a truncated
            // stream. Needing a dictionary means one that is never supplied. Without this check
            // the loop would spin forever; both cases free the Inflater before throwing.
            if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                decompressor.end();
                throw new DataFormatException("Compressed data is incomplete");
            }
            bos.write(buf, 0, count);
        }
        decompressor.end();
        try {
            bos.close();
        } catch (IOException e) {

        }
        return bos.toByteArray();
    }

    /**
     * The String overloads encode input as UTF-8. All four public-key forms lead to encryptEC with
     * an ECPublicKey.
     */
    public static String encryptECBase64(String input, String publicKeyBase64, ECPrivateKey privateKey) throws Exception {
        return encryptECBase64(input.getBytes(StandardCharsets.UTF_8), publicKeyBase64, privateKey);
    }

    public static String encryptECBase64(byte[] input, String publicKeyBase64, ECPrivateKey privateKey) throws Exception {
        return encryptEC(input, convertBase64ToECPublicKey(publicKeyBase64), privateKey);
    }

    public static String encryptEC(String input, String publicKeyPem, ECPrivateKey privateKey) throws Exception {
        return encryptEC(input.getBytes(StandardCharsets.UTF_8), publicKeyPem, privateKey);
    }

    public static String encryptEC(byte[] input, String publicKeyPem, ECPrivateKey privateKey) throws Exception {
        return encryptEC(input, convertPemStringToECPublicKey(publicKeyPem), privateKey);
    }

    /**
     * The peer decrypts the result with decryptEC, passing its own private key and this side's
     * public key, because ECDH gives both sides the same secret.
     */
    public static String encryptEC(byte[] input, ECPublicKey publicKey, ECPrivateKey privateKey) throws Exception {
        String pw = performECDH(convertPublicKeyToJWK(publicKey).toJSONString(), privateKey);
        return encryptWithAES(input, pw);
    }

    /**
     * JCA SHA512withECDSA returns a DER-encoded signature. Here and in verifyECDSA,
     * message.getBytes uses the platform default charset, so a non-ASCII message verifies only
     * where both sides share that charset.
     */
    public static byte[] signECDSA(PrivateKey privateKey, String message) throws Exception {
        Signature signature = Signature.getInstance(SHA_512_WITH_ECDSA);
        signature.initSign(privateKey);
        signature.update(message.getBytes());
        return signature.sign();
    }

    /**
     * Returns lowercase hex of the DER signature, the form that the String overload of verifyECDSA
     * decodes.
     */
    public static String signECDSAasString(PrivateKey privateKey, String message) throws Exception {
        return getHexString(signECDSA(privateKey, message));
    }

    public static String getHexString(byte[] b) {
        return new String(Hex.encode(b));
    }

    public static boolean verifyECDSA(PublicKey publicKey, String signed, String message) throws Exception {
        return verifyECDSA(publicKey, Hex.decode(signed), message);
    }

    /**
     * Returns false for a signature that does not match; a malformed signature may throw
     * SignatureException instead.
     */
    public static boolean verifyECDSA(PublicKey publicKey, byte[] signed, String message) throws Exception {
        Signature signature = Signature.getInstance(SHA_512_WITH_ECDSA);
        signature.initVerify(publicKey);
        signature.update(message.getBytes());
        return signature.verify(signed);
    }

}
