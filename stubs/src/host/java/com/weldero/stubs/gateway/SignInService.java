/*
 * Stand-in for the web sign-in service that the gateway's /v3/admin/auth/loginurl points the app to
 * (its login page and its oauth2/token endpoint). A sign-in service is not rebuilt: this plain
 * stand-in, served by GatewayServer under /otdsws/, shows a form, checks the user against
 * gateway-data/users.json, redirects to the app's custom scheme with a ticket or an authorization
 * code, and issues access/refresh tokens.
 */
package com.weldero.stubs.gateway;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The /otdsws/login page and /otdsws/oauth2/token endpoint, with the tickets, codes and tokens they
 * issue. Tickets stay valid while the server runs; codes are single use; access tokens expire after
 * {@link #EXPIRES_IN} seconds; refresh tokens stay valid while the server runs.
 */
final class SignInService {

    static final String LOGIN_PATH = "/otdsws/login";
    static final String TOKEN_PATH = "/otdsws/oauth2/token";
    static final int EXPIRES_IN = 3600;

    private final GatewayServer gateway;
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();

    private static final class AccessToken {
        final String userName;
        final long expiresAt;

        AccessToken(String userName, long expiresAt) {
            this.userName = userName;
            this.expiresAt = expiresAt;
        }
    }

    SignInService(GatewayServer gateway) {
        this.gateway = gateway;
    }

    /** Handles a request whose path starts with /otdsws/. */
    void handle(HttpExchange ex, String path, String method) throws IOException, JSONException {
        if (LOGIN_PATH.equals(path) && ("GET".equals(method) || "HEAD".equals(method))) {
            Map<String, String> query = Exchanges.form(ex.getRequestURI().getRawQuery());
            String clientId = query.getOrDefault("client_id", "");
            String redirectUri = query.get("redirect_uri");
            if (redirectUri == null) {
                // The ticket flow names its return address in RFA, prefixed with ':'.
                String rfa = query.getOrDefault("RFA", "");
                redirectUri = rfa.startsWith(":") ? rfa.substring(1) : rfa;
            }
            Exchanges.sendHtml(ex, 200, page(redirectUri, clientId, null));
        } else if (LOGIN_PATH.equals(path) && "POST".equals(method)) {
            login(ex);
        } else if (TOKEN_PATH.equals(path) && "POST".equals(method)) {
            token(ex);
        } else {
            Exchanges.sendJson(ex, 404, new JSONObject().put("error", "Not found"));
        }
    }

    private void login(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = Exchanges.form(Exchanges.body(ex));
        String redirectUri = form.getOrDefault("redirect_uri", "");
        String clientId = form.getOrDefault("client_id", "");
        JSONObject user = gateway.checkPassword(form.get("username"), form.get("password"));
        if (user == null) {
            Exchanges.sendHtml(ex, 401, page(redirectUri, clientId, "Invalid username or password"));
            return;
        }
        if (redirectUri.isEmpty()) {
            Exchanges.sendHtml(ex, 400, page(redirectUri, clientId, "No return address was given"));
            return;
        }
        String userName = user.getString("userName");
        boolean oauth = !clientId.isEmpty();
        String target = redirectUri;
        if (!target.contains("action=")) {
            target += (target.contains("?") ? "&" : "?") + "action=auth&method=" + (oauth ? "oauth2" : "otds");
        }
        target += target.contains("?") ? "&" : "?";
        synchronized (this) {
            if (oauth) {
                String code = newValue();
                codes.put(code, userName);
                target += "code=" + code;
            } else {
                String ticket = newValue();
                tickets.put(ticket, userName);
                target += "ticket=" + ticket;
            }
        }
        Exchanges.redirect(ex, target);
    }

    private void token(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = Exchanges.form(Exchanges.body(ex));
        String grantType = form.getOrDefault("grant_type", "");
        String userName = null;
        String refreshToken = null;
        synchronized (this) {
            // The code grant here reads only the code: any client_id, redirect_uri or client
            // credentials in the form are ignored, whereas OAuth 2.0 requires a code to be
            // redeemed by the client it was issued to and with the same redirect_uri when one was
            // sent.
            if ("authorization_code".equals(grantType)) {
                userName = codes.remove(form.getOrDefault("code", ""));
                if (userName != null) {
                    refreshToken = newValue();
                    refreshTokens.put(refreshToken, userName);
                }
            } else if ("refresh_token".equals(grantType)) {
                refreshToken = form.getOrDefault("refresh_token", "");
                userName = refreshTokens.get(refreshToken);
                String claimed = form.get("username");
                // A username field is checked here, case-insensitively, against the refresh
                // token's user when it is present and non-empty, and a mismatch gives
                // invalid_grant; OAuth 2.0 defines no such parameter for the refresh grant.
                if (userName != null && claimed != null && !claimed.isEmpty() && !claimed.equalsIgnoreCase(userName)) {
                    userName = null;
                }
            }
        }
        if (!"authorization_code".equals(grantType) && !"refresh_token".equals(grantType)) {
            Exchanges.sendJson(ex, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        if (userName == null) {
            Exchanges.sendJson(ex, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String accessToken = issueAccessToken(userName);
        Exchanges.sendJson(ex, 200, new JSONObject()
                .put("access_token", accessToken)
                .put("refresh_token", refreshToken)
                .put("token_type", "Bearer")
                .put("expires_in", EXPIRES_IN));
    }

    synchronized String issueAccessToken(String userName) {
        String accessToken = newValue();
        accessTokens.put(accessToken, new AccessToken(userName, System.currentTimeMillis() + EXPIRES_IN * 1000L));
        return accessToken;
    }

    /** The user a ticket was issued to, or null. */
    synchronized String userForTicket(String ticket) {
        return ticket == null ? null : tickets.get(ticket);
    }

    /** The user of a live access token, or null. */
    synchronized String userForAccessToken(String accessToken) {
        AccessToken token = accessToken == null ? null : accessTokens.get(accessToken);
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return token.userName;
    }

    private static String newValue() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String page(String redirectUri, String clientId, String error) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>\n");
        html.append("<h1>Sign in</h1>\n");
        if (error != null) {
            html.append("<p id=\"error\">").append(Exchanges.html(error)).append("</p>\n");
        }
        html.append("<form method=\"post\" action=\"").append(LOGIN_PATH).append("\">\n");
        html.append("<input type=\"hidden\" name=\"redirect_uri\" value=\"").append(Exchanges.html(redirectUri)).append("\">\n");
        html.append("<input type=\"hidden\" name=\"client_id\" value=\"").append(Exchanges.html(clientId)).append("\">\n");
        html.append("<p><label>User name <input type=\"text\" id=\"username\" name=\"username\"></label></p>\n");
        html.append("<p><label>Password <input type=\"password\" id=\"password\" name=\"password\"></label></p>\n");
        html.append("<p><button type=\"submit\" id=\"signin\">Sign in</button></p>\n");
        html.append("</form>\n</body></html>\n");
        return html.toString();
    }
}
