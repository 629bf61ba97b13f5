/*
 * Accepts only HTTPS addresses that name a host.
 */
package com.drabetec.app;

import java.net.URI;

/** 服务地址只接受带主机名的 HTTPS。 */
final class ServerEndpoint {
    static boolean allowed(URI uri) {
        return "https".equals(uri.getScheme()) && uri.getHost() != null;
    }
}
