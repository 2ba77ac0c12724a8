/*
 * Encrypts the command-line words from one new key pair to another, decrypts them back, then signs
 * and verifies the same text. Each call pairs the other party's public key, given as PEM text,
 * with the caller's own EC private key, so decryption must use the mirrored keys.
 */
import de.melnotor.helper.MobileEncryptionUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryptExample {

    /**
     * The MIME encoder breaks the Base64 body into lines of at most 76 characters joined by CRLF,
     * so the PEM text handed to the util spans several lines.
     */
    private static String toPem(PublicKey key) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    public static void main(String[] args) throws Exception {
        String text = String.join(" ", args);
        Security.addProvider(new BouncyCastleProvider());
        KeyPair sender = MobileEncryptionUtil.createKeyPair();
        KeyPair receiver = MobileEncryptionUtil.createKeyPair();

        String encrypted = MobileEncryptionUtil.encryptEC(text, toPem(receiver.getPublic()), (ECPrivateKey) sender.getPrivate());
        System.out.println("encrypted: " + encrypted);
        // Receiver's private key with the sender's public key derives the same secret the
        // encryption used.
        byte[] decrypted = MobileEncryptionUtil.decryptEC(encrypted, toPem(sender.getPublic()), (ECPrivateKey) receiver.getPrivate());
        System.out.println("decrypted: " + new String(decrypted, StandardCharsets.UTF_8));

        String signature = MobileEncryptionUtil.signECDSAasString(sender.getPrivate(), text);
        System.out.println("signature: " + signature);
        System.out.println("verified: " + MobileEncryptionUtil.verifyECDSA(sender.getPublic(), signature, text));
    }
}
