package com.evvania.katalon.api;

import com.evvania.katalon.api.exception.AdminServiceException;
import com.evvania.katalon.api.exception.TokenExpiredException;
import com.evvania.katalon.api.model.AuthenticationToken;
import com.evvania.katalon.api.model.TokenInfo;
import com.evvania.katalon.api.model.admin.Configuration;
import com.evvania.katalon.api.model.admin.User;
import com.evvania.katalon.api.provider.AdminProvider;
import com.evvania.katalon.core.exception.HttpClientException;
import com.evvania.katalon.core.exception.InvalidTokenException;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.logging.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Admin API client. Its executeRequest override retries once with a freshly obtained admin token
 * when the server rejects the current one.
 */
@Creatable
public class AdminService extends BaseService {

    public AdminService() {
        provider = new AdminProvider();
    }

    public Configuration getConfiguration() throws Exception {
        // The constructor always assigns an AdminProvider, so this cast holds unless a subclass or
        // caller replaces provider.
        URIBuilder uriBuilder = new URIBuilder(((AdminProvider) provider).getAdminUsersMeApiUri());
        
        HttpGet request = new HttpGet(uriBuilder.build());
        
        // getAdminToken may do network calls to exchange or refresh tokens before it returns.
        AuthenticationToken adminToken = AuthManager.getInstance().getAdminToken();
        applyAuthHeaders(request, adminToken.getAccessToken());

        String responseString = executeRequest(request);
		User user = JsonUtil.fromJson(responseString, User.class);
		
        return user.getConfigs();
    }

    /**
     * Returns true only when the request succeeds and the body parses as JSON. Any failure,
     * including a parse error, is rethrown wrapped as AdminServiceException.
     */
    public boolean testAdminConnection() throws AdminServiceException {
        try {
        	URIBuilder uriBuilder = new URIBuilder(((AdminProvider) provider).getAdminConnectionUri());
            HttpGet httpGet = new HttpGet(uriBuilder.build().toASCIIString());
            String responseString = executeRequest(httpGet);
            // The parsed value is discarded; the parse only checks that the body is JSON.
            JsonUtil.fromJson(responseString, Object.class);
            return true;
        } catch (Exception e) {
            throw AdminServiceException.wrap(e);
        }
    }
    
    public TokenInfo requestTokenWithRetry(String username, String password) throws Exception {
    	try {
	        // Only the password is checked. A blank username is accepted, which lets AuthManager
	        // send "" and carry the credential in the password field.
	        if (StringUtils.isAnyBlank(password)) {
	            return null;
	        }
	        URIBuilder uriBuilder = new URIBuilder(((AdminProvider) provider).getAdminTokenApiUri());
	
	        HttpPost request = new HttpPost(uriBuilder.build());
	
			// create basic authentication
	        String clientCredentials = AuthManager.OAUTH2_CLIENT_ID + ":" + AuthManager.OAUTH2_CLIENT_SECRET;
	        // Basic credentials are the base64 of "clientId:clientSecret", encoded with the
	        // platform default charset.
	        request.setHeader(
	                AuthManager.HEADER_AUTHORIZATION,
	                AuthManager.HEADER_BASIC_AUTHORIZATION_PREFIX +
	                        Base64.getEncoder().encodeToString((clientCredentials).getBytes())
	        );
	
	        List<NameValuePair> nameValuePairs = new ArrayList<>();
	        nameValuePairs.add(new BasicNameValuePair(AuthManager.LOGIN_PARAM_USERNAME, username));
	        nameValuePairs.add(new BasicNameValuePair(AuthManager.LOGIN_PARAM_PW, password));
	        nameValuePairs.add(new BasicNameValuePair(AuthManager.LOGIN_PARAM_GRANT_TYPE_NAME, AuthManager.GRANT_TYPE_PASSWORD));
	
	        HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8);
	        request.setEntity(entity);
	
            // Uses the retrying overload with DEFAULT_RETRY_TIMES (3).
            String responseString = executeRequest(request, AuthManager.DEFAULT_RETRY_TIMES);
            return JsonUtil.fromJson(responseString, TokenInfo.class);
    	} catch (Exception e) {
    		// Logs and rethrows the same exception, so callers still see the original type.
    		LogUtil.logError(e.getMessage());
    		throw e;
    	}
    }

    /**
     * On InvalidTokenException, this drops the cached admin token, fetches a new one, reapplies
     * the headers and retries exactly once. If the retry fails with an invalid or expired token,
     * it logs and throws an InvalidTokenException. Other HttpClientExceptions propagate.
     */
    @Override
    protected String executeRequest(HttpUriRequest httpRequest) throws HttpClientException {
        try {
            return super.executeRequest(httpRequest);
        } catch (InvalidTokenException e) {
            LogUtil.logError(e.getMessage());
            try {
                AuthManager tokenManager = AuthManager.getInstance();
	        	// The reset must come first so getAdminToken skips the cached token and exchanges
	        	// a new one.
	        	tokenManager.resetAdminToken();
                AuthenticationToken adminToken = tokenManager.getAdminToken();
                if (adminToken == null) {
                    throw e;
                }
                applyAuthHeaders(httpRequest, adminToken.getAccessToken());
                return super.executeRequest(httpRequest);
            } catch (InvalidTokenException e1) {
                LogUtil.logError(e1.getMessage());
                throw e1;
            } catch (TokenExpiredException te) {
                LogUtil.logError(te.getMessage());
                throw e;
            }
        }
    }
}
