package com.evrevio.license;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

// RSA signature checks for License.
public class RSAUtil {

    // Verifies a SHA256withRSA signature over data against a PEM "PUBLIC KEY" block (X.509
    // SubjectPublicKeyInfo). A malformed key or a signature of the wrong length throws.
    static boolean verifySignature(byte[] data, byte[] signature, String publicKeyPem) throws Exception {
        String keyBase64 = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyBase64)));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
