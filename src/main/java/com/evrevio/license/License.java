/*
 * Parses a Base64-encoded JSON license, checks its RSA signature against an embedded public key,
 * and reports whether it is valid and unexpired. getLicenseFromString is the entry point: it
 * decodes and deserializes the license, then serializes it again without the signature to rebuild
 * the signed bytes. It sets the valid flag only when verification passes. That flag and the
 * expire_at string are the state that verify, isExpired, getRemainingTime and dump read
 * afterwards; valid stays false unless getLicenseFromString or setValid sets it.
 */
package com.evrevio.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

// The signature is verified against the public key of the CA
@JsonPropertyOrder({"license_type","license_id", "issue_to", "issue_at", "valid_from","expire_at","signature","max_nodes","product","metadata"})
public class License {

    // PEM public key passed to RSAUtil.verifySignature for every license; licenses signed with any
    // other key fail verification and come back with valid false.
    private static final String CA_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4maNwD6+KREXjZix3C5bc09f3\na6f5lUGmHwgzBpaLhGxCTBV7ov/8H/E7uptdDkiwk/uuCyKyk+KH8bqcN0BjAA0o\nTqcxrjgMrtnwjPlBvbtXqoGSujhbEWcoLp4XHqnwq3MrjUgvGmmINP2pSfq1qYiI\ncTaxz3OevQt06u7W1wIDAQAB\n-----END PUBLIC KEY-----";

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("license_type")
    private String licenseType;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("license_id")
    private String licenseID;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("issue_to")
    private String issuedTo;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("issue_at")
    private String issuedAt;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("valid_from")
    private String validFrom;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("expire_at")
    private String expiredAt;

    // NON_EMPTY drops both null and "" when serializing, which is what lets getLicenseFromString
    // remove the signature field from the payload it verifies just by setting it to "".
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("signature")
    private String signature;


    // NON_DEFAULT omits 0, so a license whose max_nodes is 0 and one without max_nodes serialize
    // to the same signed payload.
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("max_nodes")
    private int maxNodes;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("product")
    private String product;

    // NON_NULL still writes an empty map as {}, so an empty metadata object is part of the signed
    // payload while an absent one is not.
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("metadata")
    private Map<String, Object> metadata;

    // Excluded from JSON, so license data can neither set this flag nor change the signed payload
    // through it.
    @JsonIgnore
    private boolean valid;

    public enum LicenseType {
        UnLicensed(0),
        Free(10),
        Gold(20),
        Platinum(30),
        Enterprise(40),
        Evaluation(100);

        private final int value;

        LicenseType(int value){
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive: "Gold" gives Gold, but "gold", null or any unknown
         * name gives UnLicensed.
         */
        public static LicenseType fromString(String licenseType) {
            if (licenseType == null) {
                return UnLicensed;
            }
            return switch (licenseType) {
                case "Free" -> Free;
                case "Gold" -> Gold;
                case "Platinum" -> Platinum;
                case "Enterprise" -> Enterprise;
                case "Evaluation" -> Evaluation;
                default -> UnLicensed;
            };
        }
        @Override
        public String toString() {
            return switch (this) {
                case Free -> "Free";
                case Gold -> "Gold";
                case Platinum -> "Platinum";
                case Enterprise -> "Enterprise";
                case Evaluation -> "Evaluation";
                default -> "UnLicensed";
            };
        }
    }

    // Returns null when decoding, parsing or verification throws, a license with valid false when
    // the product differs or the signature fails, and a valid license otherwise. A null
    // licenseBase64Info throws from trim, outside the try.
    public static License getLicenseFromString(String product, String licenseBase64Info) {

        licenseBase64Info=licenseBase64Info.trim();

        try {
            byte[] decodeBytes = Base64.getDecoder().decode(licenseBase64Info);

            ObjectMapper objectMapper = new ObjectMapper();
            License parsedLicense = objectMapper.readValue(decodeBytes, License.class);
            // A product mismatch returns before the signature is checked, so the result always
            // keeps valid false; an empty or null product argument skips this check.
            if (product != null && !product.isEmpty() && !parsedLicense.getProduct().equalsIgnoreCase(product)) {
                return parsedLicense;
            }

            String signatureString = parsedLicense.getSignature();
            // The signature is cleared before serializing because it cannot sign itself; the field
            // order from JsonPropertyOrder keeps the rebuilt text deterministic.
            parsedLicense.setSignature("");
            String unsignedLicenseJson = objectMapper.writeValueAsString(parsedLicense);

            // The signature covers the Base64 text of the JSON, not the raw JSON bytes, so both
            // steps must match the signing side exactly.
            String finalLicenseBase64Info = Base64.getEncoder().encodeToString(unsignedLicenseJson.getBytes());

            byte[] signatureBytes = hexToBytes(signatureString);

            if (!RSAUtil.verifySignature(finalLicenseBase64Info.getBytes(), signatureBytes, CA_PUBLIC_KEY)) {
                return parsedLicense;
            }

            parsedLicense.setValid(true);
            return parsedLicense;
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes a hex string into its bytes
    private static byte[] hexToBytes(String hexString) {
        // Each pair of characters becomes one byte, high digit first: "0aff" gives {0x0a, (byte)
        // 0xff}. An odd length throws when charAt(i+1) runs past the end.
        int len = hexString.length();
        byte[] byteArray = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            byteArray[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return byteArray;
    }

    protected boolean isValid() {
        return this.valid;
    }

    protected void setValid(boolean valid) {
        this.valid = valid;
    }

    @JsonIgnore
    protected boolean isExpired() {

        // A missing expiry counts as expired, so verify fails for licenses without expire_at; a
        // malformed date throws DateTimeParseException, which is not caught here.
        if(expiredAt == null || expiredAt.isEmpty()){
            return true;
        }

        // 将字符串转换为 LocalDateTime
        LocalDateTime expirationDateTime = LocalDateTime.parse(expiredAt, DateTimeFormatter.ISO_LOCAL_DATE_TIME);

        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();

        // 比较当前时间和过期时间
        return now.isAfter(expirationDateTime);
    }

    // Both the signature flag and the current time must pass.
    protected boolean verify(){
        return this.isValid() && !this.isExpired();
    }

    @JsonIgnore
    public String getRemainingTime() {
        if (expiredAt == null || expiredAt.isEmpty()) {
            return "Expired or no expiration date set";
        }

        // 将字符串转换为 LocalDateTime
        LocalDateTime expirationDateTime = LocalDateTime.parse(expiredAt, DateTimeFormatter.ISO_LOCAL_DATE_TIME);

        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();

        // 检查是否过期
        if (now.isAfter(expirationDateTime)) {
            // 如果已过期，计算从过期时间到现在的时间差
            Duration durationSinceExpired = Duration.between(expirationDateTime, now);
            long daysExpired = durationSinceExpired.toDays();
            // Each unit is the remainder after the larger one: 1 day 2 hours 30 minutes gives
            // toHours 26 % 24 = 2 and toMinutes 1590 % 60 = 30.
            long hoursExpired = durationSinceExpired.toHours() % 24;
            long minutesExpired = durationSinceExpired.toMinutes() % 60;
            return String.format("Expired %d days, %d hours, %d minutes ago", daysExpired, hoursExpired, minutesExpired);
        } else {
            // 如果未过期，计算从现在到过期时间的时间差
            Duration durationUntilExpiration = Duration.between(now, expirationDateTime);
            long daysLeft = durationUntilExpiration.toDays();
            long hoursLeft = durationUntilExpiration.toHours() % 24;
            long minutesLeft = durationUntilExpiration.toMinutes() % 60;
            return String.format("%d days, %d hours, %d minutes remaining", daysLeft, hoursLeft, minutesLeft);
        }
    }

    // Derived from the raw string each call, so an unrecognized value reads back as UnLicensed.
    public LicenseType getLicenseType() {
        return LicenseType.fromString(licenseType);
    }

    public String getIssuedTo() {
        return issuedTo;
    }

    public String getIssuedAt() {
        return issuedAt;
    }

    public String getExpiredAt() {
        return expiredAt;
    }

    public String getLicenseID() {
        return licenseID;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public int getMaxNodes() {
        return maxNodes;
    }

    public String getProduct() {
        return product;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    // Prints each field as a left-aligned name padded to 15 characters followed by its value.
    public void dump() {
        System.out.println("LICENSE INFO:");
        System.out.printf("%-15s = %s%n", "id", this.getLicenseID());
        System.out.printf("%-15s = %s%n", "license_type", this.getLicenseType());
        System.out.printf("%-15s = %s%n", "issue_to", this.getIssuedTo());
        System.out.printf("%-15s = %s%n", "issue_at", this.getIssuedAt());
        System.out.printf("%-15s = %s%n", "valid_from", this.getValidFrom());
        System.out.printf("%-15s = %s%n", "expired_at", this.getExpiredAt());
        System.out.printf("%-15s = %d%n", "max_nodes", this.getMaxNodes());
        System.out.printf("%-15s = %b%n", "valid", this.isValid());
        // isExpired and getRemainingTime parse expire_at, so a malformed date makes dump throw
        // after the earlier lines are already printed.
        System.out.printf("%-15s = %b%n", "expired", this.isExpired());
        System.out.printf("%-15s = %s%n", "remaining", this.getRemainingTime());
    }
}
