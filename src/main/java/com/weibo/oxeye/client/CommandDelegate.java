/*
 * Receives a server's changed status; AbstractClientFactory passes itself to UpdateCommandHandler.
 */
package com.weibo.oxeye.client;

import com.weibo.oxeye.disco.AppInfo;

public interface CommandDelegate {
    void updateServiceAddress(AppInfo appInfo);
}
