/*
 * Relative POST paths for the device-token endpoints declared in Endpoint.
 */
package eu.ixroto.buscoruna.rest;

final class ConstantesRestAPI {
    public static final String KEY_POST_TOKEN = "token-device/";
    public static final String LIVE_TOKEN = "live-token/";
}
