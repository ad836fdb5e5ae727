/*
 * Tests License and RSAUtil by building licence JSON from one payload template, encoding it as
 * Base64 and checking what comes back: parsing, signature trust, expiry, remaining-time text,
 * licence-type mapping, dump output and the payload Jackson rebuilds. Signatures come from RSA key
 * pairs generated during the test, so License is expected to reject them. The helpers share no
 * state, and each test builds its own licences.
 */
package com.evrevio.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LicenseTest {

    // Fields in JsonPropertyOrder with the signature left out: the payload that License rebuilds.
    private static final String PAYLOAD = "{\"license_type\":\"Gold\",\"license_id\":\"L-1\",\"issue_to\":\"ACME\","
            + "\"issue_at\":\"2026-01-01T00:00:00\",\"expire_at\":\"%s\",\"max_nodes\":5,\"product\":\"Vault\","
            + "\"metadata\":{\"seats\":3}}";

    /**
     * Puts the signature field just before max_nodes, so removing it leaves exactly PAYLOAD. For
     * example, signature "00" gives ...,"expire_at":"<time>","signature":"00","max_nodes":5,...
     */
    private static String json(String expireAt, String signature) {
        return String.format(PAYLOAD, expireAt).replace("\"max_nodes\"", "\"signature\":\"" + signature + "\",\"max_nodes\"");
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /**
     * Truncating to seconds drops the fractional part that LocalDateTime.toString would otherwise
     * print.
     */
    private static String fromNow(long minutes) {
        return LocalDateTime.now().plusMinutes(minutes).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * A null expiry gives JSON holding only license_id, which leaves every other field unset.
     * Reading with ObjectMapper skips getLicenseFromString, so the valid flag stays false until
     * setValid is called.
     */
    private static License license(String expireAt) throws Exception {
        String json = expireAt == null ? "{\"license_id\":\"L-1\"}" : json(expireAt, "00");
        return new ObjectMapper().readValue(json, License.class);
    }

    /**
     * Each call makes a new pair, so pem(keyPair()) gives a key that has nothing to do with an
     * earlier signer.
     */
    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * The MIME encoder wraps lines with CRLF, and verifySignature accepts this because it removes
     * all whitespace before decoding.
     */
    private static String pem(KeyPair keyPair) {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keyPair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    private static byte[] sign(byte[] data, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    @Test
    void readsLicencesAndTrustsOnlyTheCaKey() throws Exception {
        // Bad Base64 and text that is not JSON both give null, but null input throws
        // NullPointerException instead.
        assertNull(License.getLicenseFromString("Vault", "not base64 !!"));
        assertNull(License.getLicenseFromString("Vault", base64("not json")));
        assertThrows(NullPointerException.class, () -> License.getLicenseFromString("Vault", null));

        // Surrounding whitespace is accepted, and the fields still parse even though the product
        // asked for, Other, differs from the licence's Vault. Only isValid is false.
        License other = License.getLicenseFromString("Other", " " + base64(json(fromNow(60), "00")) + "\n");
        assertEquals("L-1", other.getLicenseID());
        assertEquals("ACME", other.getIssuedTo());
        assertEquals(5, other.getMaxNodes());
        assertEquals("Vault", other.getProduct());
        assertEquals(Map.of("seats", 3), other.getMetadata());
        assertFalse(other.isValid());

        String expireAt = fromNow(60);
        // The signed bytes are the Base64 text of the payload, not the raw JSON. Signing them with
        // a fresh key makes a signature that is well formed but untrusted, so isValid stays false.
        byte[] signedBytes = base64(String.format(PAYLOAD, expireAt)).getBytes();
        KeyPair keyPair = keyPair();
        byte[] signature = sign(signedBytes, keyPair.getPrivate());
        License selfSigned = License.getLicenseFromString("", base64(json(expireAt, HexFormat.of().formatHex(signature))));
        assertEquals("Vault", selfSigned.getProduct());
        assertFalse(selfSigned.isValid());
    }

    @Test
    void verifiesSignaturesAgainstThePemKey() throws Exception {
        KeyPair keyPair = keyPair();
        byte[] data = "payload".getBytes();
        byte[] signature = sign(data, keyPair.getPrivate());
        assertTrue(RSAUtil.verifySignature(data, signature, pem(keyPair)));
        assertFalse(RSAUtil.verifySignature("payloaD".getBytes(), signature, pem(keyPair)));
        assertFalse(RSAUtil.verifySignature(data, signature, pem(keyPair())));
    }

    @Test
    void verifyNeedsTheValidFlagAndAFutureExpiry() throws Exception {
        // verify needs both the valid flag and an expiry in the future. With no expiry set, the
        // licence counts as expired.
        License ahead = license(fromNow(60));
        assertFalse(ahead.verify());
        ahead.setValid(true);
        assertTrue(ahead.verify());

        License behind = license(fromNow(-60));
        behind.setValid(true);
        assertTrue(behind.isExpired());
        assertFalse(behind.verify());

        License none = license(null);
        none.setValid(true);
        assertTrue(none.isExpired());
        assertFalse(none.verify());
    }

    @Test
    void tellsTheRemainingTime() throws Exception {
        // The licence is 2 days, 3 hours and 1 minute ahead. Minutes are matched by \d+ because
        // time passes between fromNow and the call, so the count may read 0 or 1.
        assertTrue(license(fromNow(2 * 24 * 60 + 3 * 60 + 1)).getRemainingTime()
                .matches("2 days, 3 hours, \\d+ minutes remaining"));
        String expired = license(fromNow(-24 * 60)).getRemainingTime();
        // One day in the past renders as "Expired 1 days, ..." and ends in " ago".
        assertTrue(expired.startsWith("Expired 1 days, ") && expired.endsWith(" ago"), expired);
        assertEquals("Expired or no expiration date set", license(null).getRemainingTime());
    }

    @Test
    void mapsLicenceTypesByExactName() throws Exception {
        for (License.LicenseType type : License.LicenseType.values()) {
            assertEquals(type, License.LicenseType.fromString(type.toString()));
            assertEquals(type.name(), type.toString());
        }
        // The lookup is case-sensitive, so lowercase names, null and unknown names all fall back
        // to UnLicensed.
        assertEquals(License.LicenseType.UnLicensed, License.LicenseType.fromString("gold"));
        assertEquals(License.LicenseType.UnLicensed, License.LicenseType.fromString(null));
        assertEquals(License.LicenseType.UnLicensed, License.LicenseType.fromString("Silver"));
        assertEquals(License.LicenseType.Gold, license(fromNow(60)).getLicenseType());
    }

    @Test
    void dumpsPaddedFields() throws Exception {
        License license = license(fromNow(60));
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush sends the dump output straight to the buffer. The finally block restores
        // System.out so later output is not captured.
        System.setOut(new PrintStream(captured, true));
        try {
            license.dump();
        } finally {
            System.setOut(out);
        }
        String text = captured.toString();
        // Labels are padded to 16 characters, so "id" is followed by 14 spaces before the " = ".
        assertTrue(text.contains("id              = L-1\n"), text);
        assertTrue(text.contains("license_type    = Gold\n"), text);
        assertTrue(text.contains("max_nodes       = 5\n"), text);
        assertTrue(text.contains("valid           = false\n"), text);
        // A licence one hour ahead shows zero days and zero hours.
        assertTrue(text.contains("remaining       = 0 days, 0 hours, "), text);
    }

    @Test
    void rebuildsTheSignedPayload() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        License license = mapper.readValue("{\"metadata\":{},\"product\":\"Vault\",\"max_nodes\":0,"
                + "\"signature\":\"ab\",\"license_id\":\"L-1\",\"license_type\":\"Gold\"}", License.class);
        // The expected JSON leaves out the empty signature, zero max_nodes and the absent fields,
        // but keeps the empty metadata. Keys follow the fixed property order, not the order of the
        // input.
        license.setSignature("");
        assertEquals("{\"license_type\":\"Gold\",\"license_id\":\"L-1\",\"product\":\"Vault\",\"metadata\":{}}",
                mapper.writeValueAsString(license));
    }
}
