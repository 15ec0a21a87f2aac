package com.evvania.katalon.api;

import com.evvania.katalon.api.exception.TokenExpiredException;
import com.evvania.katalon.api.model.Account;
import com.evvania.katalon.api.model.AdminTokenInfo;
import com.evvania.katalon.api.model.AuthenticationToken;
import com.evvania.katalon.api.model.CombinedAuthenticationToken;
import com.evvania.katalon.api.model.JwtTokenInfo;
import com.evvania.katalon.api.model.Organization;
import com.evvania.katalon.api.model.TokenInfo;
import com.evvania.katalon.constants.GlobalStringConstants;
import com.evvania.katalon.core.constants.CoreMessageConstants;
import com.evvania.katalon.core.util.internal.JsonUtil;
import com.evvania.katalon.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide holder of the katOne and admin tokens. combinedToken is loaded lazily, from apiKey
 * when set, otherwise from the persisted authentication property.
 */
public class AuthManager {
	
	protected static final String OAUTH2_CLIENT_ID = "your-client-id";

	protected static final String OAUTH2_CLIENT_SECRET = "your-client-secret";

	protected static final String HEADER_AUTHORIZATION = "Authorization";
	
	protected static final String HEADER_BEARER_AUTHORIZATION_PREFIX = "Bearer ";

	protected static final String HEADER_BASIC_AUTHORIZATION_PREFIX = "Basic ";
	
	protected static final String LOGIN_PARAM_USERNAME = "username";
	
	protected static final String LOGIN_PARAM_PW = "password";
	
	protected static final String LOGIN_PARAM_GRANT_TYPE_NAME = "grant_type";
	
	protected static final String LOGIN_PARAM_REFRESH_TOKEN = "refresh_token";
	
	protected static final String LOGIN_PARAM_CLIENT_ID = "client_id";
	
	protected static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
	
	protected static final String GRANT_TYPE_PASSWORD = "password";
	
	protected static final String KATALON_ORGANIZATION = "organization";

	protected static final String KATALON_AUTHENTICATION_TYPE = "authenticationType";
	
	protected static final String KATALON_AUTHENTICATION_INFO = "authenticationInfo";
	
	public static final int DEFAULT_RETRY_TIMES = 3;
	
	private Organization organization;

	private Account account;

	private CombinedAuthenticationToken combinedToken;
	
	private Properties appProperties;
	
	private String apiKey;
	
	private static AuthManager _instance;
	
	public static AuthManager getInstance() {
		if (_instance == null) {
			_instance = new AuthManager();
		}
		return _instance;
	}
	
	private AuthManager() {}
	
	public void clearAuthenticationInfo() {
		removeAppProperty(KATALON_AUTHENTICATION_INFO);
	}
	
	public Account getAccount() {
		return account;
	}

	/**
	 * Lookup order: return the cached admin token while its access token is unexpired. Otherwise
	 * exchange the katOne access token for a new admin token and cache it in memory. Returns null
	 * when there is no token source. Throws TokenExpiredException when the katOne refresh token is
	 * expired or the exchange fails.
	 */
	public synchronized AuthenticationToken getAdminToken() throws TokenExpiredException {
		
		if (Objects.isNull(combinedToken)) {
			// from api key or app properties
			combinedToken = getCombinedAuthenticationToken();			
		}
		
		if (Objects.nonNull(combinedToken)) {
			long currentEpoch = Instant.now().getEpochSecond();
			// check admin token
			AuthenticationToken adminToken = combinedToken.getAdminToken();
			// A cached admin token is returned only if it has both an access and a refresh token.
			if (Objects.nonNull(adminToken) && StringUtils.isNoneBlank(adminToken.getAccessToken()) &&
					StringUtils.isNoneBlank(adminToken.getRefreshToken())) {
				// check token information
				JwtTokenInfo accessToken = adminToken.parseAccessToken(JwtTokenInfo.class);
				
				// exp and now are epoch seconds with a strict comparison. With exp 1000, the token
				// is valid at 999 and treated as expired at 1000.
				if (accessToken.exp > currentEpoch) {
					return adminToken;
				}
			}

			// get new adminToken from katOne Token if any
			AuthenticationToken katOneToken = getToken();
			if (Objects.nonNull(katOneToken) && StringUtils.isNoneBlank(katOneToken.getAccessToken())) {
				// check refresh token
				JwtTokenInfo katOneRefreshToken = katOneToken.parseRefreshToken(JwtTokenInfo.class);
				if (katOneRefreshToken.exp > currentEpoch) {
					try {
						AdminService adminService = new AdminService();
			            // Blank username, and the katOne access token prefixed with
			            // "access_token_" as the password.
			            TokenInfo refreshedToken = adminService.requestTokenWithRetry("", "access_token_" + katOneToken.getAccessToken());

			            if (!Objects.nonNull(refreshedToken)) {
							// error
			            	return null;
						} else {
							AuthenticationToken newAdminToken = new AuthenticationToken();
							transferTokenInfo(refreshedToken, newAdminToken, adminService.getProvider().getBaseUrl());
							// Kept in memory only; the persisted authentication info is not
							// updated here.
							combinedToken.setAdminToken(newAdminToken);
							return newAdminToken;
						}
			        } catch (Exception e) {
			            // Any failure, including HTTP errors, surfaces as TokenExpiredException
			            // carrying the original message.
			            throw new TokenExpiredException(e.getMessage());
			        }
				} else {
					throw new TokenExpiredException("Your access token and refresh token have been expired.");
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Swallows every exception and returns null, so the caller builds a combined token with a null
	 * admin token.
	 */
	private synchronized AuthenticationToken getAdminTokenFromApiKey(String apiKey) {
		AuthenticationToken adminToken = null;
		
		AdminService adminService = new AdminService();
        try {
			TokenInfo token = adminService.requestTokenWithRetry("", apiKey);
			if (Objects.nonNull(token)) {
				AuthenticationToken newAdminToken = new AuthenticationToken();
				transferTokenInfo(token, newAdminToken, adminService.getProvider().getBaseUrl());
				adminToken = newAdminToken;
			}
		} catch (Exception e) {}
		return adminToken;
	}
	
	/**
	 * Cached after the first successful load. A missing file is created empty first; mkdir creates
	 * only the last directory level. On a load failure this returns null and retries on the next
	 * call.
	 */
	private Properties getAppProperties() {
		if (appProperties != null) {
			return appProperties;
		}
		File appPropFile = new File(GlobalStringConstants.APP_INFO_FILE_LOCATION);
		File katalonDir = new File(GlobalStringConstants.APP_USER_DIR_LOCATION);
		if (!appPropFile.exists()) {
			if (!katalonDir.exists()) {
				katalonDir.mkdir();
			}
			try {
				appPropFile.createNewFile();
			} catch (Exception ex) {
				LogUtil.logError(ex);
			}
		}
		try (FileInputStream in = new FileInputStream(appPropFile)) {
			appProperties = new Properties();
			appProperties.load(in);
		} catch (Exception ex) {
			appProperties = null;
			LogUtil.logError(ex);
		}
		return appProperties;
	}
	
	private String getAppProperty(String key) {
		Properties appProps = getAppProperties();
		if (appProps != null) {
			if(appProps.containsKey(key)) {
				return appProps.getProperty(key);
			}
		}
		return null;
	}
	
	/**
	 * apiKey takes precedence over the stored property. Nothing is cached here; callers assign
	 * combinedToken. JSON parse failures are swallowed and give null.
	 */
	public CombinedAuthenticationToken getCombinedAuthenticationToken() {
		CombinedAuthenticationToken combinedToken = null;	
		if (Objects.nonNull(apiKey)) {
		  // there is apiKey
			AuthenticationToken newAdminToken = getAdminTokenFromApiKey(apiKey);
			combinedToken = new CombinedAuthenticationToken(newAdminToken, null);
		} else {
			try {
				String rawToken = getAppProperty(KATALON_AUTHENTICATION_INFO);
				if (StringUtils.isNoneBlank(rawToken)) {
					combinedToken = JsonUtil.fromJson(rawToken, CombinedAuthenticationToken.class);
				}
			} catch (Exception e) {}	
		}
		return combinedToken;
		
	}
	
	public Organization getOrganization() {
		return organization;
	}

	/**
	 * Prefers the katOne token and refreshes it if its access token has expired. Without a usable
	 * katOne token, it builds one from the katOne JWTs embedded in the admin access token. That
	 * derived token is not cached.
	 */
	public synchronized AuthenticationToken getToken() throws TokenExpiredException {
		if (Objects.isNull(combinedToken)) {
			// from api key or app properties
			combinedToken = getCombinedAuthenticationToken();	
		}
		
		if (Objects.nonNull(combinedToken)) {
			AuthenticationToken katOneToken = combinedToken.getKatOneToken();
			if (Objects.nonNull(katOneToken) && StringUtils.isNoneBlank(katOneToken.getAccessToken()) &&
					StringUtils.isNoneBlank(katOneToken.getRefreshToken())) {
				// compare expiration
				long currentEpoch = Instant.now().getEpochSecond();
				JwtTokenInfo accessToken = katOneToken.parseAccessToken(JwtTokenInfo.class);
				if (accessToken.exp > currentEpoch) {
					return katOneToken;
				} else {
					return refreshToken();
				}
			} else {
				AuthenticationToken adminToken = combinedToken.getAdminToken();
				if (Objects.nonNull(adminToken) && StringUtils.isNoneBlank(adminToken.getAccessToken())) {
					// get katOne token if there is admin token
					AdminTokenInfo adminTokenInfo = adminToken.parseAccessToken(AdminTokenInfo.class);
					AdminService adminService = new AdminService();
					return new AuthenticationToken(adminTokenInfo.getKatOneJwt(),
							adminTokenInfo.getKatOneRefreshJwt(), adminService.getProvider().getBaseUrl());
				}
			}
		}
		return null;
	}

	/**
	 * Requires combinedToken to hold a katOne token whose refresh token parses as a JWT.
	 */
	public synchronized AuthenticationToken refreshToken() throws TokenExpiredException {
		if (Objects.isNull(combinedToken)) {
			// from api key or app properties
			combinedToken = getCombinedAuthenticationToken();	
		}
		if (Objects.nonNull(combinedToken)) {
			AuthenticationToken katOneToken = combinedToken.getKatOneToken();
			JwtTokenInfo refreshToken = katOneToken.parseRefreshToken(JwtTokenInfo.class);
			long currentEpoch = Instant.now().getEpochSecond();
			if (refreshToken.exp > currentEpoch) {
				try {
					JwtTokenInfo tokenInfo = katOneToken.parseAccessToken(JwtTokenInfo.class);
					AuthenticationService authenticationService = new AuthenticationService();
					// The client id is taken from the azp claim of the current access token.
					TokenInfo refreshedToken = authenticationService.refreshTokenWithRetry(katOneToken.getRefreshToken(), tokenInfo.azp);

					if (!Objects.nonNull(refreshedToken)) {
						// error
						return null;
					} else {
						AuthenticationToken newKatOneToken = new AuthenticationToken();
						transferTokenInfo(refreshedToken, newKatOneToken, authenticationService.getProvider().getBaseUrl());
						combinedToken.setKatOneToken(newKatOneToken);
						return newKatOneToken;
					}
				} catch (Exception e) {
		            throw new TokenExpiredException(e.getMessage());
		        }
			} else {
				throw new TokenExpiredException(CoreMessageConstants.MSG_ERR_TOKEN_EXPIRED);
			}
		}
		return null;
	}
	
	private void removeAppProperty(String key) {
		Properties appProps = getAppProperties();
		if (appProps != null) {
			if(appProps.containsKey(key)) {
				appProps.remove(key);
				saveAppProperties();
			}
		}
	}
	
	/**
	 * Clears only in-memory state. The properties file is untouched and is reread on next access.
	 */
	public void reset() {
		appProperties = null;
		combinedToken = null;
        apiKey = null;
		account = null;
		organization = null;
	}

	/**
	 * Requires combinedToken to be loaded. It keeps the katOne token, so the next getAdminToken
	 * goes down the exchange path.
	 */
	public void resetAdminToken() {
		combinedToken.setAdminToken(null);
	}

	/**
	 * No-op if the properties were never loaded. Otherwise it rewrites the whole file with an
	 * empty comment header.
	 */
	private void saveAppProperties() {
        try{
        	if (appProperties == null) {
        		return;	
        	}
            try (FileOutputStream out = new FileOutputStream(GlobalStringConstants.APP_INFO_FILE_LOCATION)) {
                appProperties.store(out, "");
            }
        } catch(Exception ex){
            LogUtil.logError(ex);
        }
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Requires getAppProperties to succeed; a null result here is dereferenced.
	 */
	private void setAppProperty(String key, String value, boolean autoSave) {
		Properties appProps = getAppProperties();
		appProps.setProperty(key, value);
		if (autoSave) {
			saveAppProperties();
		}
	}
	
	// set authentication info into app properties
	public void setAuthenticationInfo(CombinedAuthenticationToken token) {
		// Persists immediately but does not replace the in-memory combinedToken; reset() or a
		// restart picks it up.
		setAppProperty(KATALON_AUTHENTICATION_INFO, JsonUtil.toJson(token, false), true);
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	
	/**
	 * Returns false and leaves token untouched when either argument is null.
	 */
	private boolean transferTokenInfo(TokenInfo info, AuthenticationToken token, String server) {
		if (info == null || token == null) {
			return false;
		}
		token.updateTokens(info.getAccess_token(), info.getRefresh_token(), server);
		return true;
	}

}
