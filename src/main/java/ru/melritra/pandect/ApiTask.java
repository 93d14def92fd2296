/*
 * Runs one request sequence against an HTTPS JSON API on an Android background thread and hands
 * the outcome to a ResponseListener. A static factory picks the task type and fills the fields
 * that type needs. doInBackground then dispatches on the type to private steps such as token,
 * logon, profile, devices, updates, command and events. Each step builds a parameter string, sends
 * it through sendRequestWithHeader, runs checkErrors and parses the shared response field. Any
 * exception becomes a ResultCode, and the getters return data only after onPostExecute or
 * onCancelled has set finished.
 */
package ru.melritra.pandect;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every result field below is written on the worker thread. The getters return null (or
 * UNAVAILABLE) for these fields until the finished flag is set on the main thread.
 */
public class ApiTask extends AsyncTask<Void, Void, Void> {
    // OAuth client credentials, sent Base64-encoded as Basic authorization
    private static final String CLIENT_CREDENTIALS = "CLIENT_ID:CLIENT_SECRET";

    /**
     * Starts empty for a full logon and is then replaced by obtainToken. Every other request
     * appends it as the access_token parameter.
     */
    private String accessToken = "";

    /**
     * Login and password are sent only by logon, URL-encoded.
     */
    private String login = "";
    private String password = "";
    private String deviceId = "";
    /**
     * Command code sent by sendCommand, and also used by errorMessage to choose the text for a
     * failed command.
     */
    private int command = 0;
    /**
     * Sent to the updates request as ts after subtracting one.
     */
    private int timestamp = 0;
    /**
     * A negative fromTime or toTime is left out of the feed query. A toTime of zero or below also
     * turns off the upper bound filter in fetchEvents.
     */
    private int fromTime = 0;
    private int toTime = 0;
    /**
     * Default feed size; loadEvents overwrites it.
     */
    private int limit = 10;

    private String firstName = "";
    private String lastName = "";
    private String balance = "";
    /**
     * Maps device name to device id and is filled by fetchDevices. When a name repeats, the last
     * id seen wins.
     */
    private HashMap devices = new HashMap();
    /**
     * Stays null unless a LOAD_EVENTS task reaches fetchEvents.
     */
    private ArrayList events = null;

    private final CommandType taskType;

    /**
     * Holds UNAVAILABLE until performTask records OK or an error code. onCancelled forces CANCEL.
     */
    private ResultCode result = ResultCode.UNAVAILABLE;
    /**
     * Exception behind a failed result. It is passed to the crash handler unless it is a
     * ServerException.
     */
    private Exception error = null;
    private boolean started = false;
    private boolean finished = false;
    private ResponseListener listener;
    /**
     * Command result code read from updates. The value -1 means no code was seen, and errorMessage
     * has its own text for that case.
     */
    private int ucr = -1;
    /**
     * Body of the most recent request. Each request overwrites it, so every step must parse it
     * before making its next call. For UPDATES and RUN_COMMAND it ends up as the rebuilt updates
     * JSON.
     */
    private String response;
    /**
     * HTTP status of the most recent request, inspected by checkErrors.
     */
    private int responseCode;
    /**
     * Label of the current step. sendRequestWithHeader fills in a default only when no step has
     * set one.
     */
    private String stage;


    /**
     * The constructor is private, so tasks come only from the static factories, which then set the
     * extra fields for their type.
     */
    private ApiTask(ResponseListener aListener, CommandType type, String token) {
        setListener(aListener);
        taskType = type;
        accessToken = token;
    }


    /**
     * Returns the time of the first event listed for the given filter group by requesting a single
     * item. For example, group 1 sends id=D&limit=1&filter_1=1&access_token=T. The reply replaces
     * response.
     */
    private int fetchTime(int group) throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, RequestException, ParseException,
            StorageException {
        requestEventsList(-1, -1, -1, 1, group, -1);
        int time = 0;
        JSONArray jsonArray = new JSONArray(response);
        // An empty array leaves the time at 0. fetchUpdates compares these values, so a group with
        // no events counts as older than any group that has some.
        if (jsonArray.length() > 0) {
            JSONObject jsonEvent = jsonArray.getJSONObject(0);
            time = jsonEvent.getInt("time");
        }
        return time;
    }


    /**
     * Turns a command result code into a user string. Code -1 (no code seen) and code 1 have fixed
     * texts, and 0 gives null. Other codes are looked up per command (1, 2, 4, 8), falling back to
     * the unknown-error text with the number appended. For example, command 2 with code 3 gives
     * CmdError_ProtectionOff_03, while command 2 with code 5 gives the unknown text followed by 5.
     */
    private String errorMessage(int command, int errorCode) {
        String errorMessage;
        WholeApp app = WholeApp.getInstance();
        switch (errorCode) {
            case -1:
                errorMessage = app.getString(R.string.CmdError_NoUcr);
                break;
            case 0:
                errorMessage = null;
                break;
            case 1:
                errorMessage = app.getString(R.string.CmdError01);
                break;
            default:
                switch (command) {
                    case 1:
                        switch (errorCode) {
                            case 2:
                                errorMessage = app.getString(R.string.CmdError_ProtectionOn_02);
                                break;
                            case 3:
                                errorMessage = app.getString(R.string.CmdError_ProtectionOn_03);
                                break;
                            case 4:
                                errorMessage = app.getString(R.string.CmdError_ProtectionOn_04);
                                break;
                            case 5:
                                errorMessage = app.getString(R.string.CmdError_ProtectionOn_05);
                                break;
                            case 6:
                                errorMessage = app.getString(R.string.CmdError_ProtectionOn_06);
                                break;
                            default:
                                errorMessage = app.getString(R.string.CmdError_Unknown)
                                        + errorCode;
                        }
                        break;
                    case 2:
                        switch (errorCode) {
                            case 2:
                                errorMessage = app.getString(R.string.CmdError_ProtectionOff_02);
                                break;
                            case 3:
                                errorMessage = app.getString(R.string.CmdError_ProtectionOff_03);
                                break;
                            default:
                                errorMessage = app.getString(R.string.CmdError_Unknown)
                                        + errorCode;
                        }
                        break;
                    case 4:
                        switch (errorCode) {
                            case 2:
                                errorMessage = app.getString(R.string.CmdError_StartEngine_02);
                                break;
                            case 3:
                                errorMessage = app.getString(R.string.CmdError_StartEngine_03);
                                break;
                            case 4:
                                errorMessage = app.getString(R.string.CmdError_StartEngine_04);
                                break;
                            case 5:
                                errorMessage = app.getString(R.string.CmdError_StartEngine_05);
                                break;
                            case 6:
                                errorMessage = app.getString(R.string.CmdError_StartEngine_06);
                                break;
                            default:
                                errorMessage = app.getString(R.string.CmdError_Unknown)
                                        + errorCode;
                        }
                        break;
                    case 8:
                        switch (errorCode) {
                            case 2:
                                errorMessage = app.getString(R.string.CmdError_StopEngine_02);
                                break;
                            case 3:
                                errorMessage = app.getString(R.string.CmdError_StopEngine_03);
                                break;
                            default:
                                errorMessage = app.getString(R.string.CmdError_Unknown)
                                        + errorCode;
                        }
                        break;
                    default:
                        errorMessage = app.getString(R.string.CmdError_Unknown) + errorCode;
                }
        }
        return errorMessage;
    }


    /**
     * Reads the whole body as UTF-8 in chunks of 500 chars. When getInputStream throws, as
     * HttpURLConnection does for error statuses, the error stream is read instead so checkErrors
     * can see the error JSON. If neither stream exists, the result is an empty string.
     */
    private String readResponse(HttpsURLConnection conn) throws IOException,
            ServerException {
        InputStream is = null;
        String result = "";
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }
        if (is != null) {
            try {
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                char[] buffer = new char[500];
                int len;
                do {
                    // Checking for cancellation on each chunk lets a cancelled task stop
                    // mid-download. The ServerException thrown here ends up as ResultCode.CANCEL
                    // in performTask.
                    if (isCancelled()) {
                        throw new ServerException();
                    }
                    len = reader.read(buffer);
                    if (len > 0) {
                        result += new String(buffer, 0, len);
                    }
                } while (len != -1);
            } finally {
                // The stream is closed even when cancellation throws in the middle of a read.
                is.close();
            }
        }
        return result;
    }


    /**
     * Both timeouts are 15 seconds. Running out of either raises SocketTimeoutException, which
     * performTask records as TIMEOUT_EXPIRED. Only POST enables output, because only POST writes a
     * body.
     */
    private HttpsURLConnection openConnection(String url, HttpMethod method)
            throws IOException {
        URL requestUrl = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "PanDECT");
        connection.setDoInput(true);
        switch (method) {
            case POST:
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                break;
            case GET:
                connection.setRequestMethod("GET");
                break;
        }
        return connection;
    }


    /**
     * Reuses a saved token: only the profile and devices are fetched, with no token request and no
     * logon.
     */
    public static ApiTask autoLogon(ResponseListener aListener, String token) {
        return new ApiTask(aListener, CommandType.AUTO_LOGON, token);
    }


    /**
     * Starts with no token; performTask obtains one before logging in with these credentials.
     */
    public static ApiTask fullLogon(ResponseListener aListener,
                                    String aLogin, String aPassword) {
        ApiTask result = new ApiTask(aListener, CommandType.FULL_LOGON, "");
        result.login = aLogin;
        result.password = aPassword;
        return result;
    }


    /**
     * Polls state for one device since the given timestamp.
     */
    public static ApiTask updates(ResponseListener aListener, String token,
                                  String aDeviceId, int aTimestamp) {
        ApiTask result = new ApiTask(aListener, CommandType.UPDATES, token);
        result.deviceId = aDeviceId;
        result.timestamp = aTimestamp;
        return result;
    }


    /**
     * The timestamp is also used by the updates polling that follows the command.
     */
    public static ApiTask runCommand(ResponseListener aListener, String token,
                                     String aDeviceId, int aCommand, int aTimestamp) {
        ApiTask result = new ApiTask(aListener, CommandType.RUN_COMMAND, token);
        result.deviceId = aDeviceId;
        result.command = aCommand;
        result.timestamp = aTimestamp;
        return result;
    }


    /**
     * A negative fromTime or toTime leaves that bound out of the feed request.
     */
    public static ApiTask loadEvents(ResponseListener aListener, String token,
                                     String aDeviceId, int aFromTime, int aToTime,
                                     int aLimit) {
        ApiTask result = new ApiTask(aListener, CommandType.LOAD_EVENTS, token);
        result.deviceId = aDeviceId;
        result.fromTime = aFromTime;
        result.toTime = aToTime;
        result.limit = aLimit;
        return result;
    }


    /**
     * Builds the events list query and adds each numeric parameter only when it is zero or more,
     * so -1 means leave it out. For example, (-1, -1, -1, 1, 2, -1) yields
     * id=D&limit=1&filter_1=2&access_token=T. The body stays in response once checkErrors passes.
     */
    private void requestEventsList(int since, int to, int offset, int aLimit,
                                   int group1, int group2) throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, RequestException, ParseException,
            StorageException {
        stage = "ApiTask.eventsList";
        String content = "id=" + deviceId;
        if (since >= 0) {
            content += "&from=" + since;
        }
        if (to >= 0) {
            content += "&to=" + to;
        }
        if (offset >= 0) {
            content += "&offset=" + offset;
        }
        if (aLimit >= 0) {
            content += "&limit=" + aLimit;
        }
        if (group1 >= 0) {
            content += "&filter_1=" + group1;
        }
        if (group2 >= 0) {
            content += "&filter_2=" + group2;
        }
        content += "&access_token=" + accessToken;
        sendRequest(HttpMethod.GET, "api/events/list", content);
        checkErrors();
    }


    /**
     * Uses the same scheme for the feed: negative numbers and null or empty strings are left out.
     * show is sent as fields and group as filters.
     */
    private void requestLenta(int since, int to, int itemsLimit,
                              String show, String group) throws IOException,
            JSONException, ServerException, ConnectionException,
            PermissionException, SessionException, RequestException,
            ParseException, StorageException {
        stage = "ApiTask.lenta";
        String query = "id=" + deviceId;
        if (since >= 0) {
            query += "&from=" + since;
        }
        if (to >= 0) {
            query += "&to=" + to;
        }
        if (itemsLimit >= 0) {
            query += "&limit=" + itemsLimit;
        }
        if (show != null && !show.isEmpty()) {
            query += "&fields=" + show;
        }
        if (group != null && !group.isEmpty()) {
            query += "&filters=" + group;
        }
        query += "&access_token=" + accessToken;
        sendRequest(HttpMethod.GET, "api/lenta", query);
        checkErrors();
    }


    /**
     * Writes the request as UTF-8. The writer is flushed before the underlying stream closes, so
     * buffered characters reach the connection.
     */
    private void writeBody(HttpsURLConnection conn, String request)
            throws IOException {
        OutputStream os = null;
        try {
            os = conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(os,
                    "UTF-8");
            writer.write(request);
            writer.flush();
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }


    /**
     * Sends a request with no extra header.
     */
    private void sendRequest(HttpMethod method, String url, String request)
            throws IOException, ServerException {
        sendRequestWithHeader(method, url, request, null, null);
    }


    /**
     * Sets response and responseCode for the caller. It raises nothing for an HTTP error status;
     * interpreting errors is left to checkErrors.
     */
    private void sendRequestWithHeader(HttpMethod method, String url,
                                       String request, String name, String header) throws IOException,
            ServerException {
        // A cancelled task stops here, before opening another connection.
        if (isCancelled()) {
            throw new ServerException();
        }
        if (stage == null || stage.isEmpty()) {
            stage = "ApiTask.executeRequest";
        }
        // The URI always ends with "?", even for POST or a null request. The base address is the
        // system property "pandect.api" where one is set.
        String requestUri = System.getProperty("pandect.api", "https://api.vehicle-service.example/") + url + "?";
        // GET parameters go into the query string, POST parameters into the body
        if (!((method == HttpMethod.POST)||(request == null))) {
            // Example: GET to api/devices with access_token=T gives the base address followed by
            // api/devices?access_token=T.
            requestUri += request;
        }
        HttpsURLConnection conn = openConnection(requestUri, method);
        try {
            // The extra header is set only when both its name and value are non-empty. In this
            // class only obtainToken passes one.
            if ((name != null) && !name.isEmpty() && (header != null)
                    && !header.isEmpty()) {
                conn.setRequestProperty(name, header);
            }
            conn.connect();
            // The body goes out after connect and before getResponseCode, which waits for the
            // server's reply.
            if (method == HttpMethod.POST) {
                if ((request != null) && !request.isEmpty()) {
                    writeBody(conn, request);
                }
            }
            responseCode = conn.getResponseCode();
            response = readResponse(conn);
        } finally {
            // Disconnect runs even when reading fails or is cancelled.
            conn.disconnect();
        }
    }


    /**
     * Sends logout for the given token.
     */
    public static ApiTask logout(ResponseListener aListener, String token) {
        return new ApiTask(aListener, CommandType.LOGOUT, token);
    }


    /**
     * Sends a keep-alive ping for the given token.
     */
    public static ApiTask iAmAlive(ResponseListener aListener, String token) {
        return new ApiTask(aListener, CommandType.I_AM_ALIVE, token);
    }


    /**
     * Requests a client-credentials token with Basic authorization and stores it in accessToken.
     * checkErrors is not called here. An error reply surfaces only as a missing access_token key,
     * which raises JSONException and is recorded as WRONG_RESPONSE.
     */
    private void obtainToken() throws IOException, JSONException,
            ServerException {
        stage = "ApiTask.obtainToken";
        // The credentials string is Base64-encoded without line breaks and placed after "Basic ".
        byte[] encTokenBase = Base64.encode(CLIENT_CREDENTIALS.getBytes(), Base64.NO_WRAP);
        String name = "Authorization";
        String header = "Basic " + new String(encTokenBase);
        String request = "grant_type=client_credentials&scope=tracks";
        sendRequestWithHeader(HttpMethod.POST, "oauth/token", request,
                name, header);
        JSONObject json = new JSONObject(response);
        accessToken = json.getString("access_token");
    }


    /**
     * Posts the token and ignores the reply, since neither checkErrors nor any parse runs. Only
     * transport errors or cancellation can make it fail.
     */
    private void sendLogout() throws IOException, ServerException {
        stage = "ApiTask.logout";
        String request = "access_token=" + accessToken;
        sendRequest(HttpMethod.POST, "api/users/logout", request);
    }


    /**
     * Needs the accessToken from obtainToken first. Login and password are URL-encoded so
     * characters such as & or = cannot split the body. Any status other than success raises
     * LogonException, which is recorded as WRONG_RESPONSE.
     */
    private void logon() throws IOException, JSONException, ServerException,
            ConnectionException, PermissionException, SessionException,
            LogonException, RequestException, ParseException,
            StorageException {
        stage = "ApiTask.logon";
        String request = "login=" + URLEncoder.encode(String.valueOf(login), "UTF-8")
                + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8")
                + "&v=3&access_token=" + accessToken;
        sendRequest(HttpMethod.POST, "api/users/login", request);
        checkErrors();
        JSONObject json = new JSONObject(response);
        String status = json.getString("status");
        if (!status.equals("success")) {
            throw new LogonException();
        }
    }


    /**
     * Reads name_i, name_f and balance from the nested response object. A missing key raises
     * JSONException.
     */
    private void fetchProfile() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, RequestException, ParseException,
            StorageException {
        stage = "ApiTask.obtainProfile";
        String request = "access_token=" + accessToken;
        sendRequest(HttpMethod.GET, "api/users/profile", request);
        checkErrors();
        JSONObject json = new JSONObject(response);
        firstName = json.getJSONObject("response").getString("name_i");
        lastName = json.getJSONObject("response").getString("name_f");
        balance = json.getJSONObject("response").getString("balance");
    }


    /**
     * Expects a JSON array of objects with name and id, and adds each pair to devices.
     */
    private void fetchDevices() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, RequestException, ParseException,
            StorageException {
        stage = "ApiTask.obtainDevices";
        String request = "access_token=" + accessToken;
        sendRequest(HttpMethod.GET, "api/devices", request);
        checkErrors();
        JSONArray jsonArray = new JSONArray(response);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonDevice = jsonArray.getJSONObject(i);
            String name = jsonDevice.getString("name");
            String id = jsonDevice.getString("id");
            devices.put(name, id);
        }
    }


    /**
     * Wakes one device by id; the reply must carry status success, otherwise LogonException is
     * raised.
     */
    private void sendWakeup() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, LogonException, RequestException,
            ParseException, StorageException {
        stage = "ApiTask.wakeup";
        String request = "id=" + deviceId + "&access_token=" + accessToken;
        sendRequest(HttpMethod.POST, "api/devices/wakeup", request);
        checkErrors();
        JSONObject json = new JSONObject(response);
        String status = json.getString("status");
        if (!status.equals("success")) {
            throw new LogonException();
        }
    }


    /**
     * Succeeds only when status is exactly "you are alive"; any other value raises LogonException.
     */
    private void sendIAmAlive() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, LogonException, RequestException,
            ParseException, StorageException {
        stage = "ApiTask.iAmAlive";
        String request = "access_token=" + accessToken;
        sendRequest(HttpMethod.POST, "api/iamalive", request);
        checkErrors();
        JSONObject json = new JSONObject(response);
        String status = json.getString("status");
        if (!status.equals("you are alive")) {
            throw new LogonException();
        }
    }


    /**
     * Loads the feed for fromTime to toTime with limit items and rebuilds events from it. Only
     * items of type 0 are kept, and when toTime is positive only those at or before it. Example:
     * toTime 0 keeps every type 0 item, while toTime 1000 drops one at time 1001. Every item's
     * obj.id is read before the type check, so an item without it fails the whole call with
     * JSONException.
     */
    private void fetchEvents() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, RequestException, ParseException,
            StorageException {
        requestLenta(fromTime, toTime, limit, "events", null);
        JSONObject jsonResponse = new JSONObject(response);
        JSONArray jsonArray = jsonResponse.getJSONArray("lenta");
        // A new list is made on each call, so earlier results are not carried over.
        events = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonEvent = jsonArray.getJSONObject(i);
            int id = jsonEvent.getJSONObject("obj").getInt("id");
            int time = jsonEvent.getInt("time");
            int type = jsonEvent.getInt("type");
            if ((type == 0) && ((time <= toTime) || (toTime <= 0))) {
                int eventId1 = jsonEvent.getJSONObject("obj").getInt("eventid1");
                int eventId2 = jsonEvent.getJSONObject("obj").getInt("eventid2");
                double x = jsonEvent.getJSONObject("obj").getDouble("x");
                double y = jsonEvent.getJSONObject("obj").getDouble("y");
                events.add(new Event(id, time, eventId1, eventId2, x, y));
            }
        }
    }


    /**
     * Builds the UPDATES result: the updates JSON plus an alarms_stat object. The updates body is
     * parsed first because fetchTime and requestLenta overwrite response. It then takes the first
     * event time in groups 1 and 2. From the later of the two, it counts feed items filtered as
     * alarms and records the first item's eventid1 and eventid2.
     */
    private void fetchUpdates() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, RequestException, ParseException,
            StorageException {
        requestUpdates();
        JSONObject jsonUpdates = new JSONObject(response);
        int lastAlarm = fetchTime(1);
        int lastCall = fetchTime(2);
        int eventCount = 0;
        int event1 = 0;
        int event2 = 0;
        int alarmGroup = 0;
        // count the alarms since the latest event of the more recent group
        if (lastAlarm > lastCall) {
            alarmGroup = 1;
            requestLenta(lastAlarm, -1, 10, "events", "alarms");
        } else if (lastCall > lastAlarm) {
            alarmGroup = 2;
            requestLenta(lastCall, -1, 10, "events", "alarms");
        }
        // When both times are equal, which includes both being 0, no feed is requested and every
        // statistic stays 0. Example: lastAlarm 1000 and lastCall 900 give counting_cycle 1 and a
        // feed from time 1000 with limit 10. alarm_count is then the number of items returned.
        if (alarmGroup!=0) {
            JSONObject jsonLenta = new JSONObject(response);
            JSONArray jsonArray = jsonLenta.getJSONArray("lenta");
            eventCount = jsonArray.length();
            if (eventCount > 0) {
                JSONObject json = jsonArray.getJSONObject(0).getJSONObject("obj");
                // optInt gives 0 when the key is absent or not numeric, unlike the getInt calls
                // elsewhere.
                event1 = json.optInt("eventid1");
                event2 = json.optInt("eventid2");
            }
        }
        JSONObject jsonAlarmStat = new JSONObject();
        jsonAlarmStat.put("alarm_count", eventCount).put("alarm_event", event1)
                .put("alarm_reason", event2).put("counting_cycle", alarmGroup);
        jsonUpdates.put("alarms_stat", jsonAlarmStat);
        // response now holds the merged JSON, which getResponse returns.
        response = jsonUpdates.toString();
    }


    /**
     * Sends the command, then polls updates until the ucr map has a code for this device or about
     * 40 seconds have passed. Elapsed time is counted in whole seconds and sampled before each 200
     * ms sleep, so one more poll can run past the limit. If no code arrives, ucr stays -1. Any
     * nonzero code raises CommandException, recorded as WRONG_UCR, with its text from
     * errorMessage. On code 0 it calls fetchUpdates so that response carries the fresh state.
     */
    private void awaitCommandResult() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, LogonException, RequestException,
            CommandException, ParseException, StorageException {
        sendCommand();
        boolean updateCommand = false;
        long startTime = System.nanoTime() / 1000000000;
        long queryTime = startTime;
        long timeoutInSeconds = 40;
        while ((queryTime - startTime <= timeoutInSeconds) && (!updateCommand)) {
            queryTime = System.nanoTime() / 1000000000;
            SystemClock.sleep(200);
            requestUpdates();
            try {
                JSONObject jsonUpdates = new JSONObject(response);
                JSONObject jsonUcr = jsonUpdates.getJSONObject("ucr");
                // getInt throws JSONException while the device has no entry, and the catch below
                // treats that as not ready yet. A JSONException from requestUpdates itself is
                // outside this try and ends the task.
                ucr = jsonUcr.getInt(deviceId);
                updateCommand = true;
            } catch (JSONException e) {
                // no command result yet, poll again
            }
        }
        if (!updateCommand || (ucr != 0)) {
            throw new CommandException();
        }
        fetchUpdates();
    }


    /**
     * The command counts as accepted only when action_result maps this device id to "sent".
     * Otherwise LogonException is raised.
     */
    private void sendCommand() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, LogonException, RequestException,
            ParseException, StorageException {
        stage = "ApiTask.sendCommand";
        String request = "id=" + deviceId + "&command=" + command
                + "&access_token=" + accessToken;
        sendRequest(HttpMethod.POST, "api/devices/command", request);
        checkErrors();
        JSONObject json = new JSONObject(response);
        JSONObject jsonResult = json.getJSONObject("action_result");
        String status = jsonResult.getString(deviceId);
        if (!status.equals("sent")) {
            throw new LogonException();
        }
    }


    /**
     * Asks for updates since one less than the stored timestamp, so timestamp 500 sends ts=499.
     * The device id is sent as both id and seld.
     */
    private void requestUpdates() throws IOException, JSONException,
            ServerException, ConnectionException, PermissionException,
            SessionException, RequestException, ParseException,
            StorageException {
        stage = "ApiTask.updates";
        String request = "ts=" + (timestamp - 1) + "&id=" + deviceId
                + "&seld=" + deviceId + "&access_token=" + accessToken;
        sendRequest(HttpMethod.GET, "api/updates", request);
        checkErrors();
    }


    /**
     * Turns known error replies into typed exceptions by matching the exact status code,
     * error_text and status. For 400: "Invalid AccessToken" gives RequestException, "GSM is
     * unreachable" gives ConnectionException, and "Wrong parameters" gives StorageException. For
     * 403: an expired session id gives SessionException, and "No permissions" gives
     * PermissionException. For 404: "User not found" gives ParseException. Any other status or
     * text passes through, and the caller's own parse decides the outcome. An error body that is
     * not JSON, or lacks these keys, raises JSONException.
     */
    private void checkErrors() throws JSONException, ConnectionException,
            PermissionException, SessionException, RequestException,
            ParseException, StorageException {
        if (responseCode == 400) {
            JSONObject error = new JSONObject(response);
            if (error.getString("error_text").equals("Invalid AccessToken")
                    && error.getString("status").equals("fail")) {
                throw new RequestException();
            }
            if (error.getString("error_text").equals("GSM is unreachable")
                    && error.getString("status").equals("fail")) {
                throw new ConnectionException();
            }
            if (error.getString("error_text").equals("Wrong parameters")
                    && error.getString("status").equals("fail")) {
                throw new StorageException();
            }
        }
        if (responseCode == 403) {
            JSONObject error = new JSONObject(response);
            if (error.getString("error_text").equals("invalid session id")
                    && error.getString("status").equals("sid-expired")) {
                throw new SessionException();
            }
            if (error.getString("error_text").equals("No permissions")
                    && error.getString("status").equals("fail")) {
                throw new PermissionException();
            }
        }
        if (responseCode == 404) {
            JSONObject error = new JSONObject(response);
            if (error.getString("error_text").equals("User not found")
                    && error.getString("status").equals("fail")) {
                throw new ParseException();
            }
        }
    }


    /**
     * Runs on the AsyncTask worker thread and delegates everything to performTask.
     */
    @Override
    protected Void doInBackground(Void... params) {
        return performTask(params);
    }


    /**
     * Runs the steps for taskType in order and records the outcome in result and error instead of
     * throwing. The first exception skips the remaining steps, and result becomes OK only when the
     * whole chain completes. Example: in FULL_LOGON, if logon's status is not success,
     * LogonException gives WRONG_RESPONSE and fetchProfile never runs.
     */
    protected Void performTask(Void... params) {
        try {
            try {
                switch (taskType) {
                    case AUTO_LOGON:
                        fetchProfile();
                        fetchDevices();
                        break;
                    case FULL_LOGON:
                        obtainToken();
                        logon();
                        fetchProfile();
                        fetchDevices();
                        break;
                    case UPDATES:
                        fetchUpdates();
                        break;
                    case RUN_COMMAND:
                        awaitCommandResult();
                        break;
                    case LOGOUT:
                        sendLogout();
                        break;
                    case WAKEUP:
                        sendWakeup();
                        break;
                    case LOAD_EVENTS:
                        fetchEvents();
                        break;
                    case I_AM_ALIVE:
                        sendIAmAlive();
                        break;
                }
                result = ResultCode.OK;
            } catch (SessionException e) {
                result = ResultCode.SESSION_ID_EXPIRED;
                error = e;
            } catch (RequestException e) {
                result = ResultCode.INVALID_TOKEN;
                error = e;
            } catch (ParseException e) {
                result = ResultCode.USER_NOT_FOUND;
                error = e;
            } catch (JSONException e) {
                result = ResultCode.WRONG_RESPONSE;
                error = e;
            } catch (LogonException e) {
                result = ResultCode.WRONG_RESPONSE;
                error = e;
            } catch (SocketTimeoutException e) {
                result = ResultCode.TIMEOUT_EXPIRED;
                error = e;
            } catch (IOException e) {
                result = ResultCode.IO_EXCEPTION;
                error = e;
            } catch (ServerException e) {
                result = ResultCode.CANCEL;
                error = e;
            } catch (ConnectionException e) {
                result = ResultCode.GSM_UNREACHABLE;
                error = e;
            } catch (StorageException e) {
                result = ResultCode.WRONG_PARAMETERS;
                error = e;
            } catch (PermissionException e) {
                result = ResultCode.NO_PERMISSIONS;
                error = e;
            } catch (CommandException e) {
                result = ResultCode.WRONG_UCR;
                error = e;
            } catch (Exception e) {
                result = ResultCode.UNEXPECTED_EXCEPTION;
                error = e;
            }
        } finally {
            // cancellation is not reported as a crash
            if (error != null && !(error instanceof ServerException)) {
                // Failures other than cancellation are passed to the crash handler with the
                // current worker thread, then printed.
                CrashHandler.getInstance(WholeApp.getInstance())
                        .uncaughtException(Thread.currentThread(), error);
                error.printStackTrace();
            }
        }
        // The AsyncTask result type is Void, so the outcome travels in fields instead.
        return null;
    }


    public CommandType getTaskType() {
        return taskType;
    }


    /**
     * Marks the task finished before calling the listener, so getters used inside onTaskFinished
     * already return data.
     */
    protected void notifyFinished(Void result) {
        super.onPostExecute(result);
        finished = true;
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }


    public void setListener(ResponseListener aListener) {
        listener = aListener;
    }


    /**
     * After FULL_LOGON this is the newly obtained token; for other types it is the token passed to
     * the factory.
     */
    public String getAccessToken() {
        return (finished) ? accessToken : null;
    }


    public String getFirstName() {
        return (finished) ? firstName : null;
    }


    public String getLastName() {
        return (finished) ? lastName : null;
    }


    public HashMap getDevices() {
        return (finished) ? devices : null;
    }


    public ArrayList getEvents() {
        return (finished) ? events : null;
    }


    public String getResponse() {
        return (finished) ? response : null;
    }


    /**
     * Returns UNAVAILABLE until the task has finished.
     */
    public ResultCode getResult() {
        return (finished) ? result : ResultCode.UNAVAILABLE;
    }


    /**
     * Converts the final result code to a user string. WRONG_UCR defers to errorMessage with the
     * stored command and ucr; for example, command 8 with ucr -1 gives CmdError_NoUcr. Codes with
     * no case here, such as OK and CANCEL, give null, and so does any call made before the task
     * finishes.
     */
    public String getErrorMessage() {
        String result = null;
        if (finished) {
            WholeApp app = WholeApp.getInstance();
            switch (this.result) {
                case IO_EXCEPTION:
                    result = app.getString(R.string.ConnectionError);
                    break;
                case SESSION_ID_EXPIRED:
                    result = app.getString(R.string.SessionIDError);
                    break;
                case INVALID_TOKEN:
                    result = app.getString(R.string.TokenError);
                    break;
                case USER_NOT_FOUND:
                    result = app.getString(R.string.UserNotFoundError);
                    break;
                case TIMEOUT_EXPIRED:
                    result = app.getString(R.string.TimeoutError);
                    break;
                case WRONG_RESPONSE:
                    result = app.getString(R.string.WrongResponseError);
                    break;
                case UNEXPECTED_EXCEPTION:
                    result = app.getString(R.string.UnexpectedError);
                    break;
                case GSM_UNREACHABLE:
                    result = app.getString(R.string.GSMUnreachableError);
                    break;
                case WRONG_PARAMETERS:
                    result = app.getString(R.string.WrongParametersError);
                    break;
                case NO_PERMISSIONS:
                    result = app.getString(R.string.NoPermissionsError);
                    break;
                case WRONG_UCR:
                    result = errorMessage(command, ucr);
                    break;
            }
        }
        return result;
    }


    /**
     * True only from the end of onPreExecute until onPostExecute or onCancelled sets finished.
     */
    public boolean isRunning() {
        return started && !finished;
    }


    /**
     * cancel(false) does not interrupt the worker. The worker stops at its next isCancelled check
     * in sendRequestWithHeader or readResponse, while a sleep or blocking read already in progress
     * runs on. With the listener cleared, the later onCancelled notifies nobody. This method
     * always returns null.
     */
    public ApiTask detach() {
        cancel(false);
        listener = null;
        return null;
    }


    /**
     * AsyncTask calls this instead of onPostExecute once cancellation is requested. It replaces
     * whatever performTask recorded with CANCEL and still reports the finish to any listener.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        finished = true;
        result = ResultCode.CANCEL;
        if (listener != null) {
            listener.onTaskFinished(this);
        }
    }


    @Override
    protected void onPostExecute(Void result) {
        notifyFinished(result);
    }


    /**
     * Runs on the main thread before doInBackground. The listener is called before started is set,
     * so isRunning is still false inside onTaskStarted.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) {
            listener.onTaskStarted(this);
        }
        started = true;
    }
}
