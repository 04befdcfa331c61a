/*
 * Queues analytics events on one background thread, posts them as an encrypted form body to a
 * logging endpoint, and keeps any batch that fails to send in shared preferences so it can be
 * retried. init stores the app and channel identity and must run before any send, since every task
 * reads context and cId; it also schedules a retry of stored events. Each send puts the stored
 * events ahead of the new ones, resets the stored count to zero, and on failure writes the whole
 * merged batch back. In debug mode a batch is only logged, so stored events are cleared without
 * being posted.
 */
package com.base.game.loi.manager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.base.game.loi.utils.EncryptUtil;
import com.base.game.loi.utils.Logger;
import com.base.game.loi.utils.SharedPreferencesUtil;
import com.base.game.loi.utils.StringJoiner;
import com.norrodor.candy.blast.crash.game.notification.BuildConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsManager {

    private String ver;
    private String pkgName;
    private String subCh;
    private String ch;
    private Context context;
    private String cId;
    private boolean isDebug;
    /**
     * One worker thread runs every send and retry in submission order, so each read, reset, send
     * and store sequence on the preference counter finishes before the next task starts.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The statistics.url system property overrides the endpoint; without it the default address is
     * used.
     */
    private static final String URL = System.getProperty("statistics.url", "https://logs.analytics.example/uploadjson.php");
    /**
     * Number of stored events; the entries sit under KEY_EVENT_NAME + 0 up to KEY_EVENT_NAME +
     * (count - 1).
     */
    private static final String KEY_EVENT_COUNT = "key_event_count";
    private static final String KEY_EVENT_NAME = "key_event_name_";
    private static final Logger log = Logger.logger(StatisticsManager.class);

    public static StatisticsManager getInstance() {
        return Holder.SIN;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the single instance is
     * created once, on first use.
     */
    private static class Holder {
        private static final StatisticsManager SIN = new StatisticsManager();
    }

    private StatisticsManager() {

    }

    /**
     * Must run before any logging call, because the queued tasks read context and cId. It ends by
     * scheduling a resend of events left over from earlier failed sends.
     */
    public void init(Context context, String cid, String version, String packageName, String channel, String subChannel, boolean isDebug) {
        this.cId = cid;
        this.ver = version;
        this.pkgName = packageName;
        this.ch = channel;
        this.subCh = subChannel;
        this.context = context;
        this.isDebug = isDebug;
        reissue();
    }

    /**
     * Runs asynchronously; any Throwable inside the task is logged rather than reaching the
     * caller.
     */
    public void timelyLogEvents(List<LogEvent> logEvents) {
        executorService.submit(() -> {
            try {
                final List<LogEvent> logEventList = new ArrayList<>();
                logEventList.addAll(getSendFailedEvents());
                logEventList.addAll(logEvents);
                // With nothing stored and nothing new, the counter is left untouched and no
                // request is made.
                if (logEventList.isEmpty()) {
                    return;
                }
                // Zeroing the counter before sending means a failure re-stores the whole merged
                // batch from index 0. For example, with 2 stored events and 1 new one, 3 events
                // are posted, and on failure they go to slots 0 to 2 instead of being appended
                // after the old 2.
                SharedPreferencesUtil.setInt(context, KEY_EVENT_COUNT, 0);
                sendEvents(logEventList);
            } catch (Throwable e) {
                log.error("发送失败", e);
            }
        });
    }

    /**
     * Same flow as timelyLogEvents, but with no new events.
     */
    public void reissue() {
        executorService.submit(() -> {
            List<LogEvent> logList = getSendFailedEvents();
            if (logList.isEmpty()) {
                return;
            }
            SharedPreferencesUtil.setInt(context, KEY_EVENT_COUNT, 0);
            sendEvents(logList);
        });
    }

    public void timelyLogEvent(LogEvent logEvent) {
        timelyLogEvents(Collections.singletonList(logEvent));
    }

    public void timelyLogEvent(String eventName, String key, String value) {
        timelyLogEvent(new LogEvent(eventName).put(key, value));
    }

    /**
     * Builds the request from the common envelope plus the event array, then picks a completion or
     * failure path from the result.
     */
    private void sendEvents(List<LogEvent> logEventList) {
        if (isDebug) {
            try {
                log.debug("events=>" + toJSONArray(logEventList));
            } catch (JSONException ignored) {
            }
            return;
        }
        try {
            JSONObject json = getBaseRequest("event_log");
            json.put("map", toJSONArray(logEventList));
            Map<String, String> mapJson = new HashMap<>();
            // The first form field's name is the first 9 characters of an encrypted constant, and
            // its value is the encrypted JSON, URL-encoded. The second field's name is the first 4
            // characters of another encrypted constant, and its value is an MD5 of cId followed by
            // the first constant.
            mapJson.put(EncryptUtil.encrypt("IEHzZUE05wEXwT").substring(0, 9), URLEncoder.encode(EncryptUtil.encrypt(json.toString()), "utf-8"));
            mapJson.put(EncryptUtil.encrypt("PZpgNmhlpaOjkgNK").substring(0, 4), EncryptUtil.MD5Encode(cId + "IEHzZUE05wEXwT"));
            StringJoiner stringJoiner = new StringJoiner("&");
            stringJoiner.joins("=", mapJson);
            // An error HTTP status makes getInputStream throw an IOException, which the catch
            // below turns into a failure as well, so the batch is stored again.
            boolean isSuccess = request(URL, stringJoiner.toString());
            if (isSuccess) {
                onSendComplete(logEventList);
            } else {
                onSendFailed(logEventList);
            }
        } catch (JSONException | IOException e) {
            onSendFailed(logEventList);
        }
    }

    /**
     * No bookkeeping is needed here, because the counter was already zeroed before the send.
     */
    private void onSendComplete(List<LogEvent> logEventList) {
        // 发送成功
    }

    private void onSendFailed(List<LogEvent> logEventList) {
        // 发送失败
        try {
            addLogEvents(logEventList);
        } catch (JSONException e) {
            log.error("数据处理失败", e);
        }
    }

    /**
     * Appends after the current count. For example, with a stored count of 3 and a batch of 2, the
     * entries go to KEY_EVENT_NAME + 3 and KEY_EVENT_NAME + 4, and the count becomes 5.
     */
    private void addLogEvents(List<LogEvent> logEventList) throws JSONException {
        if (logEventList == null || logEventList.isEmpty()) {
            return;
        }
        int size = SharedPreferencesUtil.getInt(context, KEY_EVENT_COUNT, 0);
        SharedPreferencesUtil.setInt(context, KEY_EVENT_COUNT, size + logEventList.size());
        int key = size;
        for (LogEvent logEvent : logEventList) {
            String value = logEvent.toJSONObject().toString();
            SharedPreferencesUtil.setString(context, KEY_EVENT_NAME + key, value);
            key++;
        }
    }

    /**
     * Reads slots 0 to count - 1 and skips any entry for which getSendEvent returns null, so the
     * list can be shorter than count. Slots above the count are not cleared but are ignored once
     * the count drops.
     */
    private List<LogEvent> getSendFailedEvents() {
        final int count = SharedPreferencesUtil.getInt(context, KEY_EVENT_COUNT, 0);
        List<LogEvent> eventList = new ArrayList<>(count);
        LogEvent event;
        for (int i = 0; i < count; i++) {
            event = getSendEvent(KEY_EVENT_NAME + i);
            if (event != null) {
                eventList.add(event);
            }
        }
        return eventList;
    }

    /**
     * 读取本地缓存的事件
     *
     * @param eventKey 缓存键
     * @return 事件，无效时返回 null
     */
    private LogEvent getSendEvent(String eventKey) {
        // A missing key reads as "{}", which has no event_name and so yields null.
        String value = SharedPreferencesUtil.getString(context, eventKey, "{}");
        try {
            JSONObject jsonObject = new JSONObject(value);
            String eventName = jsonObject.optString("event_name", "");
            if (TextUtils.isEmpty(eventName)) {
                return null;
            }
            // If the stored entry has no time, the current time is used instead.
            LogEvent logEvent = new LogEvent(eventName, jsonObject.optLong("time", System.currentTimeMillis()));
            // The parameters are stored as a JSON string inside the object, which matches the
            // layout written by toJSONObject.
            JSONObject paramJson = new JSONObject(jsonObject.optString("param", "{}"));
            JSONArray keys = paramJson.names();
            int length = keys.length();
            String key;
            for (int i = 0; i < length; i++) {
                key = keys.getString(i);
                logEvent.put(key, paramJson.optString(key));
            }
            return logEvent;
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Posts the form body and reads the whole response into one string, joining lines without
     * separators; disconnect runs in finally even when writing or reading throws.
     */
    private boolean request(String url, String param) throws IOException {
        URL realUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) realUrl.openConnection();
        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);
            try (PrintWriter out = new PrintWriter(urlConnection.getOutputStream())) {
                out.print(param);
                out.flush();
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    result.append(line);
                }
                return isSendSuccess(result.toString());
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Counts as success only if the body parses as a JSON object whose status object has code 0; a
     * missing code reads as -1 and a malformed body gives false.
     */
    private boolean isSendSuccess(String resultStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            JSONObject statusObj = jsonObject.optJSONObject("status");
            return statusObj != null && statusObj.optInt("code", -1) == 0;
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * The common envelope holds the identity given to init, device and locale details, and the
     * action name; test is 1 when the build config DEBUG flag is set.
     */
    private JSONObject getBaseRequest(String action) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cid", cId);
        json.put("aid", getAndroidID(context));
        json.put("ver", ver);
        json.put("timezone", getCurrentTimeZone());
        json.put("pkg_name", pkgName);
        json.put("os_ver", Build.VERSION.RELEASE);
        json.put("model_code", Build.MODEL);
        json.put("ch", ch);
        json.put("sub_ch", subCh);
        json.put("test", BuildConfig.DEBUG ? 1 : 0);
        json.put("language", getLanguage());
        json.put("action", action);
        return json;
    }

    /**
     * Keeps the list order, so stored events stay ahead of new ones in the posted array.
     */
    private JSONArray toJSONArray(List<LogEvent> logEventList) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (LogEvent logEvent : logEventList) {
            jsonArray.put(logEvent.toJSONObject());
        }
        return jsonArray;
    }

    /**
     * One event with string parameters and a millisecond timestamp; put returns this for chaining,
     * and a repeated key overwrites the earlier value.
     */
    private static class LogEvent {
        private final Map<String, String> params = new HashMap<>();
        private final String eventName;
        private final long timestamp;

        public LogEvent(String eventName, long timestamp) {
            this.eventName = eventName;
            this.timestamp = timestamp;
        }

        public LogEvent(String eventName) {
            this(eventName, System.currentTimeMillis());
        }

        public LogEvent put(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * param is written as a JSON string rather than a nested object, and is left out when
         * there are no parameters.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            if (params.size() > 0) {
                JSONObject paramJson = new JSONObject();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    paramJson.put(entry.getKey(), entry.getValue());
                }
                json.put("param", paramJson.toString());
            }
            json.put("event_name", eventName);
            json.put("time", timestamp);
            return json;
        }
    }

    public static String getLanguage() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * Reads the device's Android ID from the secure settings provider through the given context.
     */
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the short name of the standard-time zone; if that throws, it retries with the
     * current daylight flag, and if that also throws it returns an empty string.
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        try {
            return tz.getDisplayName(false, TimeZone.SHORT);
        } catch (Exception e) {
            try {
                return tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.SHORT);
            } catch (Exception ignored) {
            }
        }
        return "";
    }
}
