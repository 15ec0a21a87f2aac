/*
 * Builds unsigned JWT licences and checks that every entry point refuses them. That covers parsing
 * a licence, activating offline and checking a testing licence file. The payload carries the
 * claims the code reads, with a year of validity and this machine's id. Signature failure, an
 * algorithm mismatch, a blank string and an empty file each produce a distinct result. A refused
 * offline activation must leave the session inactive and without features.
 */
package com.evvania.katalon.session.services;

import static org.junit.jupiter.api.Assertions.*;

import com.auth0.jwt.exceptions.AlgorithmMismatchException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.evvania.katalon.machine.utils.MachineUtil;
import com.evvania.katalon.session.core.model.License;
import com.evvania.katalon.session.core.services.IFeatureManager;
import com.evvania.katalon.session.core.model.ProductFeature;
import com.evvania.katalon.session.core.services.ISessionManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Offline and testing licence files are verified with the embedded key only, so a file made here is refused.
 */
class LicenseRefusalTest {

    /**
     * Encodes one JWT segment as base64url without padding.
     */
    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** A licence with the claims the code reads, not signed by the licence issuer. */
    private static String madeLicence(String alg) {
        // The expiry and renew time are a year ahead, and the machine id matches this machine, so
        // a refusal can't come from those claims.
        long inAYear = Instant.now().plusSeconds(365 * 86400L).getEpochSecond();
        return part("{\"alg\":\"" + alg + "\",\"typ\":\"JWT\"}") + "." + part("{\"licenseType\":\"ENTERPRISE\","
                + "\"expirationDate\":" + inAYear + ",\"renewTime\":" + inAYear + ",\"machineId\":\""
                + MachineUtil.getMachineId() + "\",\"testing\":true,\"features\":[{\"key\":\"offline\"},"
                + "{\"key\":\"gui\"},{\"key\":\"cli\"}]}") + "." + part("not the issuer's signature");
    }

    @Test
    void madeLicencesAreRefused() throws Exception {
        ISessionManager sessionManager = PlatformFixture.get(ISessionManager.class);
        // An RS256 header reaches the signature check and fails there. A none header is refused
        // earlier as an algorithm mismatch. A blank string parses to null without throwing.
        assertThrows(SignatureVerificationException.class, () -> License.parseJwt(madeLicence("RS256")));
        assertThrows(AlgorithmMismatchException.class, () -> License.parseJwt(madeLicence("none")));
        assertNull(License.parseJwt(" "));

        // Offline activation throws the same signature exception. The asserts after it check that
        // nothing was activated and GUI stays refused.
        assertThrows(SignatureVerificationException.class, () -> sessionManager.activateOffline(madeLicence("RS256")));
        assertFalse(sessionManager.isActivated());
        assertFalse(PlatformFixture.get(IFeatureManager.class).canUse(ProductFeature.GUI));

        // The licence file is created under the fixture's home folder.
        Path file = Files.createTempFile(PlatformFixture.home, "testing", ".lic");
        Files.writeString(file, madeLicence("RS256"));
        assertThrows(SignatureVerificationException.class, () -> sessionManager.checkTestingOfflineLicense(file.toFile()));
        // An empty licence file gives false instead of an exception.
        Files.writeString(file, "");
        assertFalse(sessionManager.checkTestingOfflineLicense(file.toFile()));
    }
}
