/*
 * Plain holder of one account's proxy, domain, server, display name, enabled flag and login
 * credentials.
 */
package com.selnevan.ello.ngn.model;

public final class AccountInfo
{

    public String proxy;
    public String domain;
    public boolean enabled;
    public String displayName;
    public String username;
    public String password;
    public String server;
    
}
