package com.evvania.katalon.session.core.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

/**
 * The claims of a katOne JWT that the session reads. The signature is the issuer's business, not checked here.
 */
public class KatOneJwtToken {

    static final ObjectMapper CLAIMS_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Long exp;

    private String azp;

    private String accountUuid;

    /**
     * A token that cannot be read (none, or not a JWT) has no claims, and so counts as expired.
     */
    public static KatOneJwtToken parseToken(String jwt) {
        KatOneJwtToken token = parseClaims(jwt, KatOneJwtToken.class);
        return token != null ? token : new KatOneJwtToken();
    }

    static <T> T parseClaims(String jwt, Class<T> type) {
        try {
            String payload = jwt.split("\\.")[1];
            return CLAIMS_MAPPER.readValue(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8),
                    type);
        } catch (Exception e) {
            return null;
        }
    }

    public Long getExp() {
        return exp;
    }

    public String getAzp() {
        return azp;
    }

    public String getAccountUuid() {
        return accountUuid;
    }

    /**
     * True when the token expires within the given minutes (or has no expiry).
     */
    public boolean isExpiringSoon(int minutes) {
        return exp == null || exp <= Instant.now().getEpochSecond() + minutes * 60L;
    }

    public boolean isExpired() {
        return isExpiringSoon(0);
    }
}
