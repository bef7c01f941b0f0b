// Stand-in for the security (IAM) library's SecurityUtil: the HTTP request served on the current
// thread (bound by the servlet layer), and RSA decryption with a key pair this stand-in makes at
// start; clients encrypt with the public key from getRSAPublicKey().
package com.adventnet.iam.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static volatile KeyPair keyPair;

    private SecurityUtil() {
    }

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    /** Called by the servlet layer around each request; null unbinds. */
    public static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            CURRENT_REQUEST.remove();
        } else {
            CURRENT_REQUEST.set(request);
        }
    }

    private static KeyPair keyPair() throws GeneralSecurityException {
        if (keyPair == null) {
            synchronized (SecurityUtil.class) {
                if (keyPair == null) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(2048);
                    keyPair = generator.generateKeyPair();
                }
            }
        }
        return keyPair;
    }

    /** Base64 of the X.509-encoded RSA public key. */
    public static String getRSAPublicKey() throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded());
    }

    public static String encryptDataWithRSA(String plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, keyPair().getPublic());
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decrypts Base64 text encrypted with the public key. */
    public static String decryptDataWithRSA(String encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, keyPair().getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
    }
}
