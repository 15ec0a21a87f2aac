/*
 * Holds a license decoded from an RS256-signed JWT: parseJwt (directly, or via parseJwtFromFile)
 * reads a PEM public key into an RSA key, verifies the token's signature, and hands the verified
 * claims to createLicense, which copies them into a new instance. The one-argument overload
 * verifies against the embedded key constant, while the other accepts any PEM key and stores it on
 * the instance with the raw token. After parsing, isExpired, doesReachRenewTime and isOffline
 * answer questions from the stored claim values, comparing epoch-second timestamps with the
 * current clock.
 */
package com.evvania.katalon.session.core.model;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.google.api.client.util.PemReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class License {

	/**
	 * Claim names read from the token payload; the expiration and renewal claims use custom names,
	 * so the library's standard exp check does not apply to them.
	 */
	private static final String EXPIRATION_DATE = "expirationDate";

    private static final String FEATURES = "features";

    private static final String OFFLINE_LICENSE_FEATURE_KEY_FLAG = "offline";

    private static final String LICENSE_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAljznsPZafPzlRo+NyyVTb4ZJaLYtSghoi0lNDOEyHNJhROWi7roPcK0mMkVz+2tCE0OXL+Aps0IS5zHwTZpNMSu7t7IEgFUfUJ7ZSUNM1HGo/kcwJc4knBdK2Zi0QS0bu30VIp9zBmvtuGsxrGTfmV8TI091SHAQfWWJjD2UPfHxz0xeyGNwInSEjJhhV67Cl1r9RlrDUt5Ai2/r5s1AtFD/UDLHObAkGKY4CO7Ei/PnH8OJi9S6MtW5o6NWAjBY4qj1brUGl/IX46KRIny7zJ1zoVSsy8plBBGs9VFAyky7sq7fkjZFvbBw46PWWTFZCuSYeFiXul2IKTVLWaqE0wIDAQAB\n-----END PUBLIC KEY-----";

    private static final String LICENSE_TYPE = "licenseType";

    private static final String MACHINE_ID = "machineId";

    private static final String ORGANIZATION_ID = "organizationId";

    private static final String RENEW_TIME = "renewTime";

    private static final String TESTING = "testing";

    /**
     * Epoch seconds, like renewTime; isExpired and doesReachRenewTime unbox these, so each must be
     * set before that call.
     */
    private Long expirationDate;

    private List<Feature> features;

    /**
     * Neither licenseId nor activationNotice comes from the token; only their setters fill them.
     */
    private Long licenseId;

    private LicenseType licenseType;

    private String machineId;

    private Long organizationId;

    private Long renewTime;

    private boolean testing;

    /**
     * The raw token and PEM key are set only during parsing and have no setters.
     */
    private String jwt;

    private String publicKey;

    private ActivationNotice activationNotice;

    public static License parseJwt(String jwt)
            throws InvalidKeySpecException, IOException, NoSuchAlgorithmException {
        return parseJwt(jwt, LICENSE_PUBLIC_KEY);
    }

    public static License parseJwt(String jwt, String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException,
            IOException {

        if (StringUtils.isBlank(jwt) || StringUtils.isBlank(publicKey)) {
            // A blank token or key gives null rather than an exception, so callers must check for
            // null.
            return null;
        }

        RSAPublicKey key = (RSAPublicKey) getPublicKey(publicKey);

        // With no private key the algorithm can only verify; verify throws if the token is
        // malformed or its signature does not match this key, so no License is built from an
        // unverified payload.
        Algorithm algorithm = Algorithm.RSA256(key, null);
        JWTVerifier verifier = JWT.require(algorithm).build();
        Map<String, Claim> claims = verifier.verify(jwt).getClaims();

        return createLicense(jwt, publicKey, claims);
    }

    public static License parseJwtFromFile(String filename)
            throws InvalidKeySpecException, IOException, NoSuchAlgorithmException {
        // The bytes are decoded with the platform default charset; a blank file yields null
        // through parseJwt.
        String jwt = new String(Files.readAllBytes(Paths.get(filename)));
        return parseJwt(jwt);
    }

    private static License createLicense(String jwt, String pubKey, Map<String, Claim> claims) {
        License license = new License();
        license.jwt = jwt;
        license.publicKey = pubKey;

        // licenseType, expirationDate, renewTime, machineId and features must be present, because
        // their Claim is dereferenced directly; valueOf also needs the text to match a LicenseType
        // constant name exactly.
        license.setLicenseType(LicenseType.valueOf(claims.get(LICENSE_TYPE).asString()));
        license.setExpirationDate(claims.get(EXPIRATION_DATE).asLong());
        license.setRenewTime(claims.get(RENEW_TIME).asLong());
        license.setMachineId(claims.get(MACHINE_ID).asString());

        Long orgId = null;
        Claim orgIdClaim = claims.get(ORGANIZATION_ID);
        // organizationId and testing are optional: when absent, organizationId stays null and
        // testing keeps its default of false.
        if (orgIdClaim != null) {
            orgId = claims.get(ORGANIZATION_ID).asLong();
            license.setOrganizationId(orgId);
        }

        Claim testingClaim = claims.get(TESTING);
        if (testingClaim != null) {
            license.setTesting(claims.get(TESTING).asBoolean());
        }

        license.setFeatures(claims.get(FEATURES).asList(Feature.class));

        return license;
    }

    private static PublicKey getPublicKey(String publicKeyString)
            throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {

        if (StringUtils.isBlank(publicKeyString)) {
            return null;
        }

        // Only the first PEM section is used; its Base64 body must be an X.509
        // SubjectPublicKeyInfo, which parseJwt then casts to RSAPublicKey.
        EncodedKeySpec keySpec = new X509EncodedKeySpec(readPemString(publicKeyString));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");

        return keyFactory.generatePublic(keySpec);
    }

    private static byte[] readPemString(String string) throws IOException {
        StringReader reader = new StringReader(string);
        return PemReader.readFirstSectionAndClose(reader).getBase64DecodedBytes();
    }

    public boolean doesReachRenewTime() {
        Date currentDate = new Date();
        // renewTime is in seconds, so a renewTime of 1000 becomes the instant 1000 seconds after
        // the epoch, and the result is true only once now is strictly later.
        Instant instant = Instant.ofEpochSecond(renewTime);
        return currentDate.after(Date.from(instant));
    }

    public Long getExpirationDate() {
        return expirationDate;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public Long getLicenseId() {
        return licenseId;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getMachineId() {
        return machineId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }

    public Long getRenewTime() {
        return renewTime;
    }

    public String getJwt() {
        return jwt;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public boolean isExpired() {
        Date currentDate = new Date();
        // Same comparison as doesReachRenewTime, applied to expirationDate; a moment equal to now
        // does not yet count as expired.
        Instant instant = Instant.ofEpochSecond(expirationDate);
        return currentDate.after(Date.from(instant));
    }

    public boolean isOffline() {
        // features must be non-null; an empty list gives false, and because the constant comes
        // first, a feature whose key is null counts as a non-match.
        return features.stream().map(Feature::getKey).anyMatch(OFFLINE_LICENSE_FEATURE_KEY_FLAG::equals);
    }

    public boolean isTesting() {
        return testing;
    }

    public void setExpirationDate(Long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    public void setLicenseId(Long licenseId) {
        this.licenseId = licenseId;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public void setRenewTime(Long renewTime) {
        this.renewTime = renewTime;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public ActivationNotice getActivationNotice() {
        return activationNotice;
    }

    public void setActivationNotice(ActivationNotice activationNotice) {
        this.activationNotice = activationNotice;
    }
}
