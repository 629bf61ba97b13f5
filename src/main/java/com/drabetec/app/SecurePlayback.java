package com.drabetec.app;

import org.json.JSONObject;

/**
 * Play, renew and release all post to /documentary/play; the body's "action" (none, "renew" or
 * "release") tells the server which one it is.
 */
final class SecurePlayback {
    Object play(Api api, JSONObject body) throws Exception {
        return api.callRaw("/documentary/play", body);
    }
}
