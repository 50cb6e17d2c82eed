/*
 * Builds the request URLs for the media server by joining a fixed base address with the
 * credentials from AppConfig and the given action, ids or path parts. Values are joined as they
 * are, with no URL encoding. For example, buildSeriesInfoUrl("get_series_info", "7") gives the
 * base followed by "player_api.php?username=U&password=P&action=get_series_info&series_id=7". Here
 * U and P stand for whatever AppConfig holds when the call is made.
 */
package com.britetro.alwan.utils;

public class UrlBuilder {
    private static String serverUrl;

    /**
     * The suffix must end with "?" or "&", because the username parameter is added straight after
     * it.
     */
    public static String buildAuthUrl(String suffix) {
        String url = "http://media.example:31000/" + suffix;
        return url + "username=" + AppConfig.username + "&password=" + AppConfig.password;
    }

    public static String buildActionUrl(String action) {
        return buildAuthUrl(AppConfig.playerApiPath) + "&action=" + action;
    }

    public static String buildSeriesInfoUrl(String action, String id) {
        return buildActionUrl(action) + "&series_id=" + id;
    }

    public static String buildVodInfoUrl(String action, String id) {
        return buildActionUrl(action) + "&vod_id=" + id;
    }

    public static String buildStreamUrl(String streamType, String streamId) {
        return "http://media.example:31000/" + streamType + "/" + AppConfig.username + "/" + AppConfig.password + "/" + streamId;
    }

    /**
     * The path order is credentials, then duration, then start, then stream id, then ".m3u8". For
     * example, streamId "42", start "S" and duration "60" give ".../timeshift/U/P/60/S/42.m3u8".
     */
    public static String buildTimeshiftUrl(String streamId, String start, String duration) {
        return "http://media.example:31000/" + AppConfig.timeshiftPath + AppConfig.username + "/" + AppConfig.password + "/" + duration + "/" + start + "/" + streamId + ".m3u8";
    }

    /**
     * Returns whatever setServerUrl last stored, or null if it was never called; the builders
     * above do not read this field.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        UrlBuilder.serverUrl = serverUrl;
    }
}
