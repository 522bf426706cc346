package com.baidu.appx.protocol;

import adserver.AdServer;

/**
 * Test helper: starts the ad server stand-in and points the SDK's protocol client at it, and
 * forgets the SDK's session state between tests.
 */
public final class AdServerSupport {

    private AdServerSupport() {
    }

    /** Starts a fresh stand-in server, points the SDK at its API URL and clears any old session. */
    public static AdServer start() {
        AdServer server = AdServer.start();
        // The URL is set before the session is cleared, so the next call opens its session against
        // this server.
        ProtocolContentProvider.apiUrl = server.apiUrl();
        resetSession();
        return server;
    }

    /** Stops the server (null allowed) and clears the session it issued. */
    public static void stop(AdServer server) {
        if (server != null) {
            server.stop();
        }
        resetSession();
    }

    /** Drops the session key, the pending flag and any queued requests. */
    public static void resetSession() {
        SessionState.clearSessionKey();
        ApiClient.setSessionPending(false);
        // The queue may not exist before the first call.
        if (ApiClient.pendingRequests != null) {
            ApiClient.pendingRequests.clear();
        }
    }

    /** The API URL the SDK currently posts to. */
    public static String apiUrl() {
        return ProtocolContentProvider.apiUrl;
    }
}
