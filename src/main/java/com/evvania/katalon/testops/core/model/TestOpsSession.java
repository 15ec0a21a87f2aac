/*
 * A mutable holder whose fields all start null and are filled one by one through setters, so a
 * session can be partly set while it is being built. It keeps two authentication tokens side by
 * side, each read and replaced on its own. It also keeps a map of server addresses by server type
 * next to a single server URL. The getters hand back the stored objects themselves, so changes
 * made to the map after it is set are seen through the session.
 */
package com.evvania.katalon.testops.core.model;

import com.evvania.katalon.discovery.core.model.ServerType;
import com.evvania.katalon.session.core.model.AuthenticationToken;
import com.evvania.katalon.session.core.model.Organization;
import com.evvania.katalon.session.core.model.UserInfo;

import java.util.Map;

/**
 * A sign-in to the test-management server of its own: the credentials (kept to renew the token), the tokens, the
 * user, the servers and the organization.
 */
public class TestOpsSession {

    private String email;

    private String password;

    private AuthenticationToken token;

    /**
     * Independent of token: setting one leaves the other unchanged.
     */
    private AuthenticationToken katOneToken;

    private UserInfo userInfo;

    private String serverUrl;

    /**
     * The map is stored as passed in, not copied.
     */
    private Map<ServerType, String> serverInfo;

    private Organization organization;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public AuthenticationToken getToken() {
        return token;
    }

    public void setToken(AuthenticationToken token) {
        this.token = token;
    }

    public AuthenticationToken getKatOneToken() {
        return katOneToken;
    }

    public void setKatOneToken(AuthenticationToken katOneToken) {
        this.katOneToken = katOneToken;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public Map<ServerType, String> getServerInfo() {
        return serverInfo;
    }

    /**
     * Replaces the whole map reference; entries are not merged.
     */
    public void setServerInfo(Map<ServerType, String> serverInfo) {
        this.serverInfo = serverInfo;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
}
