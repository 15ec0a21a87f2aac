/*
 * Public fields that Gson fills from a decoded JWT payload.
 */
package com.evvania.katalon.api.model;

public class JwtTokenInfo {
    public String iss;

    public String azp;

    public String typ;

    public Long exp;
    
    public String email;
}
