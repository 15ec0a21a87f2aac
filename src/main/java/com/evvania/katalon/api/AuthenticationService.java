/*
 * Builds form-encoded POST requests to the provider's token endpoint and turns the JSON answers
 * into tokens. getToken trades an authorization code and its verifier for an AuthenticationToken,
 * and refreshTokenWithRetry trades a refresh token for a TokenInfo. Both call the two-argument
 * executeRequest inherited from BaseService, so the one-argument override below is not on their
 * path. Both also rely on the constructor having set provider to an AuthenticationProvider.
 */
package com.evvania.katalon.api;

import com.evvania.katalon.api.exception.TokenExpiredException;
import com.evvania.katalon.api.model.AuthenticationToken;
import com.evvania.katalon.api.model.TokenInfo;
import com.evvania.katalon.api.provider.AuthenticationProvider;
import com.evvania.katalon.core.exception.HttpClientException;
import com.evvania.katalon.core.exception.InternalServerException;
import com.evvania.katalon.core.exception.InvalidTokenException;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.logging.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client for the token endpoint through AuthenticationProvider, covering the authorization code
 * and refresh token grants.
 */
public class AuthenticationService extends BaseService {
	
	/**
	 * Sent as client_id in every code exchange; refreshTokenWithRetry ignores it and sends the
	 * clientId passed by its caller.
	 */
	private String clientId;
	
	/**
	 * Sent unchanged as redirect_uri in every code exchange.
	 */
	private String redirectUri;
    
    public AuthenticationService() {
		super();
		
		clientId = "your-studio-client-id";
		redirectUri = "";
        // provider is assigned after super() and never replaced here, so the casts to
        // AuthenticationProvider in both token methods hold.
        provider = new AuthenticationProvider();
    }
	
	/**
	 * Exchanges the authorization code; codeVerifier is the verifier whose challenge went with the authorization
	 * request that gave the code.
	 */
	public AuthenticationToken getToken(final String code, final String codeVerifier) throws URISyntaxException, UnsupportedEncodingException, InvalidTokenException, HttpClientException {

        URIBuilder uriBuilder = new URIBuilder(((AuthenticationProvider) provider).getTokenApiUri());
        HttpPost request = new HttpPost(uriBuilder.build());

        List<NameValuePair> body = new ArrayList<>();
        // Standard fields of an authorization_code grant; the server checks code_verifier against
        // the challenge sent with the authorization request.
        body.add(new BasicNameValuePair("grant_type", "authorization_code"));
        body.add(new BasicNameValuePair("client_id", clientId));
        body.add(new BasicNameValuePair("code", code));
        body.add(new BasicNameValuePair("code_verifier", codeVerifier));
        body.add(new BasicNameValuePair("redirect_uri", redirectUri));

        HttpEntity entity = new UrlEncodedFormEntity(body, StandardCharsets.UTF_8);
        request.setEntity(entity);

        // This goes through the BaseService retry overload, not the null-returning override, so a
        // 401 reaches the caller as InvalidTokenException, and a 5xx or an I/O failure is tried
        // again.
        String responseString = executeRequest(request, AuthManager.DEFAULT_RETRY_TIMES);

        TokenInfo tokenInfo = JsonUtil.fromJson(responseString, TokenInfo.class);
		// The access and refresh tokens from the answer are kept together in a new
		// AuthenticationToken.
		AuthenticationToken token = new AuthenticationToken();
        // The provider's base URL is stored with the tokens, recording which server issued them.
        token.updateTokens(tokenInfo.getAccess_token(), tokenInfo.getRefresh_token(), provider.getBaseUrl());
        
		return token;
    }

    public TokenInfo refreshTokenWithRetry(String refreshToken, String clientId) throws URISyntaxException, ParseException, IOException, GeneralSecurityException, HttpClientException, InternalServerException, InvalidTokenException, TokenExpiredException {
        // Returns null without any request if either argument is blank.
        if (StringUtils.isAnyBlank(refreshToken, clientId)) {
            return null;
        }
        URIBuilder uriBuilder = new URIBuilder(((AuthenticationProvider) provider).getTokenApiUri());

        HttpPost httpPost = new HttpPost(uriBuilder.build());

        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        // Refresh grant fields: the token to redeem, the caller's client id and the refresh_token
        // grant type.
        nameValuePairs.add(new BasicNameValuePair(AuthManager.LOGIN_PARAM_REFRESH_TOKEN, refreshToken));
        nameValuePairs.add(new BasicNameValuePair(AuthManager.LOGIN_PARAM_CLIENT_ID, clientId));
        nameValuePairs.add(new BasicNameValuePair(AuthManager.LOGIN_PARAM_GRANT_TYPE_NAME, AuthManager.GRANT_TYPE_REFRESH_TOKEN));
        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8);
        httpPost.setEntity(entity);

        // Same retrying overload as getToken, so failures surface as exceptions rather than as a
        // null body.
        String responseString = executeRequest(httpPost, AuthManager.DEFAULT_RETRY_TIMES);
        return JsonUtil.fromJson(responseString, TokenInfo.class);
    }
    
    /**
     * Unlike AdminService, there is no token retry: InvalidTokenException is logged and null is
     * returned. Callers then parse a null body.
     */
    @Override
    protected String executeRequest(HttpUriRequest httpRequest) throws HttpClientException {
        try {
            return super.executeRequest(httpRequest);
        } catch (InvalidTokenException e) {
            LogUtil.logError(e.getMessage());
        }
        return null;
    }

	/**
	 * 32 random bytes encoded as URL-safe base64 without padding give 43 characters (256 bits / 6
	 * bits per char, rounded up).
	 */
	private String generateCodeVerifier() throws UnsupportedEncodingException {
	    SecureRandom secureRandom = new SecureRandom();
	    byte[] codeVerifier = new byte[32];
	    secureRandom.nextBytes(codeVerifier);
	    return Base64.getUrlEncoder().withoutPadding().encodeToString(codeVerifier);
	}
}
