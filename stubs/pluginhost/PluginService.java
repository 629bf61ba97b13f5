/*
 * Stand-in for the plugin host APK's service (com.drabetec.pluginhost/.PluginService), which can't
 * be had here. It answers PluginClient's Messenger requests (what 1, data {id, request}; reply
 * {id, result} or {id, error}) from the sites in sites.json beside this file. The start and the
 * tests register its binder with Robolectric, the part of Android that would bind the installed APK.
 */
package com.drabetec.pluginhost;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginService extends Service {
    private static final int PAGE = 3;
    private JSONArray sites;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message message) {
            if (message.what != 1 || message.replyTo == null) return;
            Bundle reply = new Bundle();
            reply.putInt("id", message.getData().getInt("id"));
            try {
                reply.putString("result", answer(new JSONObject(message.getData().getString("request"))).toString());
            } catch (Exception error) {
                reply.putString("error", String.valueOf(error.getMessage()));
            }
            Message answer = Message.obtain(null, 1);
            answer.setData(reply);
            try { message.replyTo.send(answer); } catch (Exception ignored) { }
        }
    });

    @Override public IBinder onBind(Intent intent) { return messenger.getBinder(); }

    private JSONArray sites() throws Exception {
        if (sites == null) sites = new JSONObject(Files.readString(Path.of("stubs/pluginhost/sites.json"))).getJSONArray("sites");
        return sites;
    }

    private JSONObject site(String id) throws Exception {
        for (int i = 0; i < sites().length(); i++) if (sites().getJSONObject(i).getString("id").equals(id)) return sites().getJSONObject(i);
        throw new IllegalArgumentException("站点不存在：" + id);
    }

    private static JSONObject row(JSONObject video) throws Exception {
        return new JSONObject().put("vod_id", video.getString("vod_id")).put("vod_name", video.getString("vod_name"))
                .put("vod_remarks", video.getString("vod_remarks"));
    }

    private JSONObject answer(JSONObject request) throws Exception {
        String method = request.optString("method");
        if (method.equals("list")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < sites().length(); i++) {
                JSONObject site = sites().getJSONObject(i);
                list.put(new JSONObject().put("id", site.getString("id")).put("name", site.getString("name"))
                        .put("status", site.getString("status")).put("verification", site.getString("verification"))
                        .put("fixture", site.optBoolean("fixture")));
            }
            return new JSONObject().put("sites", list);
        }
        JSONObject site = site(request.optString("site"));
        JSONArray videos = site.getJSONArray("videos");
        switch (method) {
            case "home":
                return new JSONObject().put("class", site.getJSONArray("classes"));
            case "category": {
                JSONArray matches = new JSONArray();
                for (int i = 0; i < videos.length(); i++)
                    if (videos.getJSONObject(i).getString("type").equals(request.optString("category"))) matches.put(row(videos.getJSONObject(i)));
                int page = Math.max(1, Integer.parseInt(request.optString("page", "1")));
                JSONArray list = new JSONArray();
                for (int i = (page - 1) * PAGE; i < Math.min(matches.length(), page * PAGE); i++) list.put(matches.get(i));
                return new JSONObject().put("list", list).put("pagecount", Math.max(1, (matches.length() + PAGE - 1) / PAGE));
            }
            case "search": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < videos.length(); i++)
                    if (videos.getJSONObject(i).getString("vod_name").contains(request.optString("query"))) list.put(row(videos.getJSONObject(i)));
                return new JSONObject().put("list", list);
            }
            case "detail": {
                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = videos.getJSONObject(i);
                    if (!video.getString("vod_id").equals(request.optString("id"))) continue;
                    StringBuilder from = new StringBuilder(), urls = new StringBuilder();
                    JSONArray lines = video.getJSONArray("lines");
                    for (int l = 0; l < lines.length(); l++) {
                        if (l > 0) { from.append("$$$"); urls.append("$$$"); }
                        from.append(lines.getJSONObject(l).getString("name"));
                        JSONArray episodes = lines.getJSONObject(l).getJSONArray("episodes");
                        for (int e = 0; e < episodes.length(); e++) {
                            if (e > 0) urls.append('#');
                            urls.append(episodes.getJSONArray(e).getString(0)).append('$').append(episodes.getJSONArray(e).getString(1));
                        }
                    }
                    return new JSONObject().put("list", new JSONArray().put(row(video)
                            .put("vod_play_from", from.toString()).put("vod_play_url", urls.toString())));
                }
                throw new IllegalArgumentException("影片不存在");
            }
            case "play": {
                String address = request.optString("id");
                for (int i = 0; i < videos.length(); i++) {
                    JSONArray lines = videos.getJSONObject(i).getJSONArray("lines");
                    for (int l = 0; l < lines.length(); l++) {
                        JSONArray episodes = lines.getJSONObject(l).getJSONArray("episodes");
                        for (int e = 0; e < episodes.length(); e++) {
                            if (!episodes.getJSONArray(e).getString(1).equals(address)) continue;
                            // A media file resolves to itself; any other page needs web parsing.
                            boolean media = address.endsWith(".mp4") || address.endsWith(".m3u8");
                            return new JSONObject().put("parse", media ? 0 : 1).put("url", address)
                                    .put("header", new JSONObject().put("Referer", "https://localhost/" + site.getString("id")));
                        }
                    }
                }
                throw new IllegalArgumentException("剧集不存在");
            }
            default:
                throw new IllegalArgumentException("未知方法：" + method);
        }
    }
}
