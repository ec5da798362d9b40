package com.briratec.rest;

import android.util.Log;

import java.security.MessageDigest;

import org.jarjar.apache.commons.codec.binary.Hex;
import org.openudid.OpenUDID_manager;

/**
 * Util methods for building authorization headers
 */
class AuthorizationHeaderUtil {
    private static final String TAG = "AuthorizationHeaderUtil";
    private static final String AUTH_VERSION = "1.0"; //version of auth method
    private static final String COLON = ":";
    private static final String BRIRATEC_API = "STRIIVAPI ";
    private static final String EMPTY = "";
    private static String sharedSecret;


    static void setSharedSecret(String s) {
        sharedSecret = s;
    }


    static String getAuthorizationHeader(boolean isApp, String id, long expires, String token, String resource) {
        String auth = null;
        if (!isApp) {
            auth = getUserAuthorizationHeader(id, expires, token, resource);
        } else {
            auth = getAppAuthorizationHeader(resource);
        }
        return auth;
    }

    /**
     * App authorization header
     * STRIIVAPI Version:AppToken:HashValue
     * where
     * AppToken = The OpenUDID of the device
     * HashValue = SHA-1 hex of AppToken, Version, the shared app secret and the resource
     *
     * @param resource
     * @return App authorization header, or null if OpenUDID is not initialized
     */
    static String getAppAuthorizationHeader(String resource) {
        assert sharedSecret != null;
        String uuid = OpenUDID_manager.getOpenUDID();
        String result = null;
        if (uuid == null || uuid.isEmpty()) {
            Log.e(TAG, "Can't create auth header, OpenUDID not initialized.");
        } else {
            final String hash = hashWithSHA1(appendHashParams(
                    uuid,
                    AUTH_VERSION,
                    sharedSecret,
                    resource));
            result = BRIRATEC_API + AUTH_VERSION + COLON + uuid + COLON + hash;
        }
        return result;
    }

    /**
     * User authorization header
     * STRIIVAPI Version:UserId:HashValue
     * where
     * UserId = Briratec user id
     * HashValue = SHA-1 hex of UserId, Version, the user access token, the shared app secret and the resource
     *
     * @param id   userId
     * @param expires, in seconds
     * @param accessToken
     * @param resource
     * @return User authorization header, or null if the id is empty or the token has expired
     */
    static String getUserAuthorizationHeader(String id, long expires, String accessToken, String resource) {
        assert sharedSecret != null;
        String result = null;
        if (id == null || id.isEmpty() || (expires <= (System.currentTimeMillis() / 1000))) return result;
        final String hash = hashWithSHA1(appendHashParams(
                id,
                AUTH_VERSION,
                accessToken,
                sharedSecret,
                resource));

        result = BRIRATEC_API + AUTH_VERSION + COLON + id + COLON + hash;

        return result;
    }

    private static String appendHashParams(String... params) {
        StringBuilder sbuilder = new StringBuilder();
        for (String str : params) {
            sbuilder.append(str == null || str.isEmpty() ? EMPTY : str);
        }
        return sbuilder.toString();
    }

    private static String hashWithSHA1(String params) {
        String hex = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(params.getBytes("UTF-8"));
            byte[] result = digest.digest();
            hex = Hex.encodeHexString(result);
            return hex;
        } catch (Exception e) {
            Log.e(TAG, "exception in hashWithSHA1", e);
        }
        return hex;
    }

    static String getByteAuthorizationHeader(String id, long expires, String token, byte[] files) {
        assert sharedSecret != null;
        String result = null;
        if (id == null || id.isEmpty() || (expires <= (System.currentTimeMillis() / 1000))) return result;

        final String hp = appendHashParams(
                id,
                AUTH_VERSION,
                token,
                sharedSecret);

        final String hash = hashWithSHA1(hp, files);

        result = BRIRATEC_API + AUTH_VERSION + COLON + id + COLON + hash;

        return result;
    }

    private static String hashWithSHA1(String params, byte[] files) {
        String hex = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(params.getBytes("UTF-8"));
            digest.update(files);

            byte[] result = digest.digest();
            hex = Hex.encodeHexString(result);
            return hex;
        } catch (Exception e) {
            Log.e(TAG, "exception in hashWithSHA1 bytearray", e);
        }
        return hex;
    }
}
