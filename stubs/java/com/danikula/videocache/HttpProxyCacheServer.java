/*
 * Stand-in for the video-cache library's proxy, which no registry serves: the app asks it for a URL to play or
 * show, and this plainest form hands back the URL it is given (the media is fetched from the server itself).
 */
package com.danikula.videocache;

public class HttpProxyCacheServer {
    public String getProxyUrl(String url) {
        return url;
    }
}
