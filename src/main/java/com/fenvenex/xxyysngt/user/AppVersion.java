/*
 * Describes an app version: a numeric code, a version string, info text and a url string.
 */
package com.fenvenex.xxyysngt.user;

public class AppVersion {
    /**
     * Boxed Integer, so it is null when never set; check for null before comparing it with
     * AppUtils.getVersionCode, since unboxing null throws.
     */
    private Integer version_code;
    private String version;
    private String info;
    private String open_qq_url;

    public Integer getVersion_code() {
        return version_code;
    }

    public void setVersion_code(Integer version_code) {
        this.version_code = version_code;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getOpen_qq_url() {
        return open_qq_url;
    }

    public void setOpen_qq_url(String open_qq_url) {
        this.open_qq_url = open_qq_url;
    }
}
