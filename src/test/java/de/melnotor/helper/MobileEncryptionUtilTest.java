/*
 * Tests MobileEncryptionUtil by round trips between two EC key pairs made once before all tests.
 * Public keys reach the util in several forms (PEM, one-line PEM, CRLF PEM, certificate PEM,
 * Base64 DER, JWK JSON), and each form must give the same key or the same decrypted bytes. ECDH
 * output feeds the AES tests as a hex key, and compression is checked alone and under AES. Failure
 * paths are checked too: a null argument must throw IllegalArgumentException, non-EC or non-PEM
 * input must throw IOException, truncated compressed data must throw DataFormatException, and a
 * wrong key or message must fail verification.
 */
package de.melnotor.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.zip.DataFormatException;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MobileEncryptionUtilTest {

    /**
     * Shared by every test and only read after setup, so test order does not matter.
     */
    private static KeyPair sender;
    private static KeyPair receiver;

    @BeforeAll
    static void registerProvider() throws Exception {
        // The provider is added before createKeyPair runs; addProvider returns -1 and changes
        // nothing if it is already installed.
        Security.addProvider(new BouncyCastleProvider());
        sender = MobileEncryptionUtil.createKeyPair();
        receiver = MobileEncryptionUtil.createKeyPair();
    }

    /**
     * Closing the writer in try-with-resources flushes the PEM into the StringWriter before it is
     * read; reading earlier could give an empty string.
     */
    private static String pem(Object keyOrCertificate) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(keyOrCertificate);
        }
        return out.toString();
    }

    /**
     * The cast holds because createKeyPair gives EC keys, as createKeyPairGivesP384Pair checks.
     */
    private static ECPrivateKey privateKey(KeyPair pair) {
        return (ECPrivateKey) pair.getPrivate();
    }

    private static ECPublicKey publicKey(KeyPair pair) {
        return (ECPublicKey) pair.getPublic();
    }

    @Test
    void createKeyPairGivesP384Pair() {
        // A 384-bit field size is what a P-384 key has; the test checks only the field size.
        assertEquals(384, publicKey(sender).getParams().getCurve().getField().getFieldSize());
        assertTrue(sender.getPrivate() instanceof ECPrivateKey);
    }

    @Test
    void jwkExportKeepsThePrivatePartOnlyWhenAsked() throws Exception {
        JWK full = MobileEncryptionUtil.convertToJWK(sender);
        assertTrue(full.isPrivate());
        assertEquals(Curve.P_384, full.toECKey().getCurve());

        assertFalse(MobileEncryptionUtil.convertPublicKeyToJWK(sender.getPublic()).isPrivate());

        String json = MobileEncryptionUtil.convertPublicKeyToJsonString(sender);
        ECKey parsed = ECKey.parse(json);
        assertFalse(parsed.isPrivate());
        // Parsing the exported JSON back must give a key equal to the original, so no coordinate
        // is lost on export.
        assertEquals(sender.getPublic(), parsed.toPublicKey());

        assertThrows(IllegalArgumentException.class, () -> MobileEncryptionUtil.convertPublicKeyToJsonString(null));
    }

    @Test
    void publicKeyFromBase64() throws Exception {
        String base64 = Base64.getEncoder().encodeToString(sender.getPublic().getEncoded());
        assertEquals(sender.getPublic(), MobileEncryptionUtil.convertBase64ToECPublicKey(base64));
    }

    @Test
    void publicKeyFromPemWithAnyLineEndings() throws Exception {
        String withBreaks = pem(sender.getPublic());
        // Three spellings of one key: writer output, all line breaks removed so the markers touch
        // the Base64, and Windows CRLF endings.
        String oneLine = withBreaks.replaceAll("[\\r\\n]", "");
        String crlf = withBreaks.replace("\n", "\r\n");
        for (String text : new String[] {withBreaks, oneLine, crlf}) {
            assertEquals(sender.getPublic(), MobileEncryptionUtil.convertPemStringToPublicKey(text));
            assertEquals(sender.getPublic(), MobileEncryptionUtil.convertPemStringToECPublicKey(text));
        }
    }

    @Test
    void pemThatIsNoEcKeyOrNoPemIsRefused() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        // Any key size works here, since the test only needs a key that is not EC.
        rsa.initialize(1024);
        String rsaPem = pem(rsa.generateKeyPair().getPublic());
        // The general parser accepts RSA, but the EC variant must reject it with IOException
        // rather than a cast failure.
        assertEquals("RSA", MobileEncryptionUtil.convertPemStringToPublicKey(rsaPem).getAlgorithm());
        assertThrows(IOException.class, () -> MobileEncryptionUtil.convertPemStringToECPublicKey(rsaPem));

        assertThrows(IOException.class, () -> MobileEncryptionUtil.convertPemStringToPublicKey("no pem"));
        assertThrows(IOException.class, () -> MobileEncryptionUtil.convertPemStringToECPublicKey("no pem"));
    }

    @Test
    void certificatePemGivesItsSubjectKey() throws Exception {
        X500Name name = new X500Name("CN=receiver");
        Date now = new Date();
        // Self-signed certificate valid for one day (86,400,000 ms is 24 hours), with issuer and
        // subject both CN=receiver, signed by the receiver's own key.
        String certificate = pem(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                new Date(now.getTime() + 86_400_000L), name, receiver.getPublic())
                .build(new JcaContentSignerBuilder("SHA384withECDSA").build(receiver.getPrivate())));

        assertEquals(receiver.getPublic(), MobileEncryptionUtil.convertPemStringToECPublicKey(certificate));
        assertEquals(receiver.getPublic(),
                MobileEncryptionUtil.convertPemStringToECPublicKey(certificate.replaceAll("[\\r\\n]", "")));

        // encryptEC takes the certificate PEM as the recipient key; decryption with the receiver's
        // private key proves the certificate's subject key was used.
        String encrypted = MobileEncryptionUtil.encryptEC("to the certificate", certificate, privateKey(sender));
        assertEquals("to the certificate", new String(MobileEncryptionUtil.decryptEC(encrypted,
                pem(sender.getPublic()), privateKey(receiver)), StandardCharsets.UTF_8));
    }

    @Test
    void ecdhGivesTheSameKeyOnBothSides() throws Exception {
        String senderSide = MobileEncryptionUtil.performECDH(
                MobileEncryptionUtil.convertPublicKeyToJWK(receiver.getPublic()).toJSONString(), privateKey(sender));
        // The sender gives a JWK JSON string and the receiver a PEM string, so performECDH must
        // accept both and still agree.
        String receiverSide = MobileEncryptionUtil.performECDH(pem(sender.getPublic()), privateKey(receiver));
        // 64 hex characters encode 32 bytes, a 256-bit shared key.
        assertEquals(64, senderSide.length());
        assertEquals(senderSide, receiverSide);

        assertThrows(IllegalArgumentException.class, () -> MobileEncryptionUtil.performECDH(null, privateKey(sender)));
        assertThrows(IllegalArgumentException.class, () -> MobileEncryptionUtil.performECDH(pem(sender.getPublic()), null));
    }

    @Test
    void aesWithHexKeyRoundTrips() throws Exception {
        String key = MobileEncryptionUtil.performECDH(pem(receiver.getPublic()), privateKey(sender));
        byte[] message = "a message for AES".getBytes(StandardCharsets.UTF_8);

        String encrypted = MobileEncryptionUtil.encryptWithAES(message, key);
        // The output is a 32-hex-character (16-byte) IV followed by hex ciphertext as long as the
        // message: 17 bytes give 32 + 34 = 66 characters.
        assertEquals(32 + 2 * message.length, encrypted.length());
        // A fresh random IV on each call makes two encryptions of the same message differ.
        assertNotEquals(encrypted, MobileEncryptionUtil.encryptWithAES(message, key));
        // One 'x' goes before the IV and two go at offset 40, inside the ciphertext; decryptAES
        // must still recover the message.
        String withX = "x" + encrypted.substring(0, 40) + "xx" + encrypted.substring(40);
        assertArrayEquals(message, MobileEncryptionUtil.decryptAES(withX, key, false));

        byte[] iv = HexFormat.of().parseHex(encrypted.substring(0, 32));
        // This overload takes the IV apart, so the first 32 characters are cut off.
        assertArrayEquals(message, MobileEncryptionUtil.decryptAES(encrypted.substring(32), key, iv, false));

        String zipped = MobileEncryptionUtil.encryptWithAES(MobileEncryptionUtil.zipData(message), key);
        // With the flag true, decryptAES inflates after decrypting, undoing zipData.
        assertArrayEquals(message, MobileEncryptionUtil.decryptAES(zipped, key, true));

        // 16 bytes is the AES block size.
        assertEquals(16, MobileEncryptionUtil.generateIv().getIV().length);
    }

    @Test
    void ecEncryptionBetweenTwoParties() throws Exception {
        String receiverPem = pem(receiver.getPublic());
        String senderPem = pem(sender.getPublic());
        String receiverBase64 = Base64.getEncoder().encodeToString(receiver.getPublic().getEncoded());
        String senderBase64 = Base64.getEncoder().encodeToString(sender.getPublic().getEncoded());
        String senderJson = MobileEncryptionUtil.convertPublicKeyToJsonString(sender);
        String text = "hello receiver";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ECPrivateKey from = privateKey(sender);
        ECPrivateKey to = privateKey(receiver);

        // Five ways to name the recipient key and message form; each result must open with all
        // four decryption variants, 20 checks in all.
        String[] encrypted = {
                MobileEncryptionUtil.encryptEC(text, receiverPem, from),
                MobileEncryptionUtil.encryptEC(bytes, receiverPem, from),
                MobileEncryptionUtil.encryptEC(bytes, publicKey(receiver), from),
                MobileEncryptionUtil.encryptECBase64(text, receiverBase64, from),
                MobileEncryptionUtil.encryptECBase64(bytes, receiverBase64, from),
        };
        for (String e : encrypted) {
            assertArrayEquals(bytes, MobileEncryptionUtil.decryptEC(e, senderPem, to));
            assertArrayEquals(bytes, MobileEncryptionUtil.decryptEC(e, publicKey(sender), to));
            assertArrayEquals(bytes, MobileEncryptionUtil.decryptECBase64(e, senderBase64, to));
            assertArrayEquals(bytes, MobileEncryptionUtil.decryptECJSONString(e, senderJson, to));
        }
        KeyPair stranger = MobileEncryptionUtil.createKeyPair();
        // A stranger's key derives another shared secret; decryptEC returns bytes instead of
        // throwing, but they differ from the message.
        assertFalse(Arrays.equals(bytes, MobileEncryptionUtil.decryptEC(encrypted[0], senderPem, privateKey(stranger))));
    }

    @Test
    void passwordGivesA256BitAesKey() throws Exception {
        SecretKey key = MobileEncryptionUtil.getKeyFromPassword("secret", "salt");
        assertEquals("AES", key.getAlgorithm());
        // 32 bytes is a 256-bit key; the same password and salt give it again, and another salt
        // changes it.
        assertEquals(32, key.getEncoded().length);
        assertArrayEquals(key.getEncoded(), MobileEncryptionUtil.getKeyFromPassword("secret", "salt").getEncoded());
        assertFalse(Arrays.equals(key.getEncoded(), MobileEncryptionUtil.getKeyFromPassword("secret", "pepper").getEncoded()));
    }

    @Test
    void compressionRoundTripsAndRefusesTruncatedData() throws Exception {
        // "repeat " is 7 bytes, so 500 copies give 3,500 bytes, repetitive enough to shrink.
        byte[] data = "repeat ".repeat(500).getBytes(StandardCharsets.UTF_8);
        byte[] zipped = MobileEncryptionUtil.zipData(data);
        assertTrue(zipped.length < data.length);
        assertArrayEquals(data, MobileEncryptionUtil.unzipData(zipped));
        // Half of the compressed stream ends mid-data, which unzipData must report as
        // DataFormatException rather than return short output.
        assertThrows(DataFormatException.class,
                () -> MobileEncryptionUtil.unzipData(Arrays.copyOf(zipped, zipped.length / 2)));
    }

    @Test
    void ecdsaVerifiesOnlyTheSignedMessageAndKey() throws Exception {
        byte[] signature = MobileEncryptionUtil.signECDSA(sender.getPrivate(), "signed text");
        // The hex string form must verify like the raw signature bytes.
        String hex = MobileEncryptionUtil.signECDSAasString(sender.getPrivate(), "signed text");
        assertTrue(MobileEncryptionUtil.verifyECDSA(sender.getPublic(), signature, "signed text"));
        assertTrue(MobileEncryptionUtil.verifyECDSA(sender.getPublic(), hex, "signed text"));
        // Changing the text or the public key must each make verification return false rather than
        // throw.
        assertFalse(MobileEncryptionUtil.verifyECDSA(sender.getPublic(), hex, "other text"));
        assertFalse(MobileEncryptionUtil.verifyECDSA(receiver.getPublic(), hex, "signed text"));
    }
}
