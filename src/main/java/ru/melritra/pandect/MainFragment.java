/*
 * Shows the live state of one vehicle and sends commands to it when the user holds one of four
 * buttons. Once both pager pages have bound their buttons, a repeating refresh timer drives update
 * requests. Their results come back through onTaskFinished into parseResponse, which fills the
 * state fields, and updateViews redraws the screen from them. Touching a button stops the refresh,
 * records the button in pressedTag and starts the hold timer, which issues the command through
 * executeCommand. Only the task held in loadTask has its callbacks honoured, so starting a new
 * task makes any older one's results ignored.
 */
package ru.melritra.pandect;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnTouchListener, ResponseListener {

    /**
     * Bundle keys under which the two nanoTime stamps are saved and then restored in onCreateView.
     */
    private final String lastAliveKey = "LAST_I_AM_ALIVE";
    private final String lastUpdatesKey = "LAST_UPDATES";

    /**
     * Tags set on the four button backgrounds and matched against pressedTag; since they are
     * constant strings they can serve as switch case labels.
     */
    private final String engineTag = "Engine";
    private final String protectionTag = "Protection";
    private final String preheaterTag = "Preheater";
    private final String trunkTag = "Trunk";

    /**
     * The same value is handed to the hold timer and used as the progress bar maximum, so both
     * share one scale.
     */
    final int progressMax = 1300;
    final long aliveIntervalSec = 60;
    /**
     * Refresh timer period: 3 * 333 gives 999 ms, used as both the total and the tick length of
     * the timer.
     */
    final long updateIntervalSec = 3;


    /**
     * connecting stays true until the first response with stats for this device; noCarData becomes
     * true only if a response lacks stats before any server timestamp was accepted.
     */
    private boolean connecting = true, noCarData = false;
    /**
     * Stays 0 until a response with stats arrives; after that it follows every response's "ts" and
     * is sent with each command.
     */
    int serverTimestamp = 0;
    String deviceId = null;
    private String balanceValue = null, balanceCurrency = null;
    private int gsmLevel = 0;
    private String voltage = null;
    private String cabinTemp = null;
    private String fuelLevel = null, fuelUnit = null;
    /**
     * NaN until stats supply "x" and "y"; optDouble also yields NaN when a key is missing.
     */
    private double coordX = Double.NaN, coordY = Double.NaN;
    private Boolean alarmActive = null;
    private int alarmCount = 0, alarmEvent = 0, alarmReason = 0;
    private Boolean online = null;
    /**
     * Flags decoded from bit_state_1; null means the state is unknown, and updateViews then hides
     * the matching icon or disables the button.
     */
    private Boolean engineOn = null, protectionOn = null, preheaterOn = null, trunkOpen = null, gsmVisible = null,
            smsOn = null, callOn = null, engineAutoStartOn = null, motoOn = null, ignitionOn = null, bit32Flag = null, bit64Flag = null;
    /**
     * Device time in the unit formatTime expects; 0 shows the empty two-line placeholder.
     */
    private int deviceTime = 0;
    private Long pendingTime = null;
    /**
     * Time of the newest reported event; events at or before it are treated as already shown.
     */
    private int lastEventTime = 0;

    /**
     * Tag of the button being held; the empty string means none, because it matches no case in
     * getPressedView.
     */
    String pressedTag = "";
    /**
     * paused silences toasts and vibration; viewsReady turns true only once both pager pages are
     * bound.
     */
    private boolean paused, viewsReady = false;
    /**
     * The current request; callbacks from any other task are ignored, and detach drops the link
     * when it is replaced or finished.
     */
    ApiTask loadTask = null;
    /**
     * Times of the last successful keep-alive and update, from System.nanoTime, kept across
     * recreation through the Bundle.
     */
    long lastAliveNanos = System.nanoTime(), lastUpdatesNanos = 0;

    /**
     * refreshTimer is null while polling is fully stopped; startRefreshTimer creates it on demand.
     */
    private CountDownTimer holdTimer = new ProgressTimer(this, progressMax, 10), refreshTimer = null;
    private TextView alarmText, fromText, alarmCountText, centralStateText, simBalanceText, voltageText, temperatureText, fuelText, onlineStateText;
    /**
     * Button backgrounds and their icons come from the pager pages through bindPageViews; the
     * other views come from the main layout in onCreateView.
     */
    private ImageView engineBackground, engineIcon, securityBackground, securityIcon, engineStateIcon, thirdCircle, secondCircle,
            protectionStateIcon, gsmIcon, trunkIcon, smsIcon, callIcon, engineAutoStartIcon, preheaterIcon, preheaterBackground,
            preheaterArrowIcon, trunkBackground, trunkSmallIcon, ignitionIcon, alarmCountIcon, simIcon, rubIcon, accumulatorIcon,
            temperatureIcon, fuelIcon, onlineStateIcon;
    /**
     * Serves twice: as the hold progress up to progressMax, and as an indeterminate spinner while
     * busy.
     */
    ProgressBar progressBar;

    /**
     * Maps pressedTag to its background view; an empty or unknown tag gives null, which onTouch
     * reads as no button held.
     */
    private ImageView getPressedView() {
        if (pressedTag == null) return null;

        switch (pressedTag) {
            case engineTag:
                return engineBackground;
            case protectionTag:
                return securityBackground;
            case preheaterTag:
                return preheaterBackground;
            case trunkTag:
                return trunkBackground;
        }
        return null;
    }

    /**
     * Restarts polling from scratch; both onResume and a cancelled touch call it.
     */
    final void startRefreshTimer() {
        // Cancelling an existing countdown before the immediate tick keeps two countdowns from
        // running side by side.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        } else {
            refreshTimer = new ReconnectTimer(this, updateIntervalSec * 333, updateIntervalSec * 333);
        }
        refreshTimer.onFinish();    //первый запуск не ждёт начальной паузы таймера
    }

    /**
     * Stops polling completely and forgets the running request, so its late result is ignored; it
     * does nothing when polling is already stopped.
     */
    private void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            if (loadTask != null)
                loadTask = loadTask.detach();
            // Re-enables the buttons, because a detached request will never clear the busy look
            // itself.
            setBusy(false, false);
        }
    }

    // Lets the hold timer start the command of the pressed button.
    static void runCommand(MainFragment fragment, String tag) {
        fragment.executeCommand(tag);
    }

    /**
     * Picks the command id from the current state of the pressed button. The call returns without
     * sending when that state is unknown or the tag is not a button tag.
     */
    private void executeCommand(String tag) {
        // Default id, kept for protection when it is already on.
        int commandId = 2;
        switch (tag) {
            case engineTag:
                if (engineOn == null || motoOn == null) return;
                // Worked case: engineOn=false and motoOn=false gives 4; any other known
                // combination gives 8.
                commandId = !engineOn && !motoOn ? 4 : 8;
                break;
            case protectionTag:
                if (protectionOn == null) return;
                if (!protectionOn) commandId = 1;
                break;
            case preheaterTag:
                if (preheaterOn == null) return;
                commandId = preheaterOn ? 22 : 21;
                break;
            case trunkTag:
                commandId = 35;
                break;
            default:
                return;
        }

        // Storing the task in loadTask makes onTaskStarted and onTaskFinished accept its callbacks
        // and turns any pending update into a stale one.
        loadTask = ApiTask.runCommand(this, AppPreferences.getInstance().getAuthToken(), deviceId, commandId, serverTimestamp);
        loadTask.execute();
    }

    public double getCoordY() {
        return coordY;
    }

    public double getCoordX() {
        return coordX;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // The adapter's pages are expected to call bindPageViews, which fills the button fields
        // and sets viewsReady.
        EventsPagerAdapter adapter = new EventsPagerAdapter(getActivity().getSupportFragmentManager());
        ViewPager vp = view.findViewById(R.id.pgrCommandButtons);
        vp.setAdapter(adapter);

        //видимые элементы
        simIcon = view.findViewById(R.id.imgSIM);
        simBalanceText = view.findViewById(R.id.txtSimBalance);
        rubIcon = view.findViewById(R.id.imgRub);
        accumulatorIcon = view.findViewById(R.id.imgAccumulator);
        voltageText = view.findViewById(R.id.txtVoltage);
        temperatureIcon = view.findViewById(R.id.imgTemperature);
        temperatureText = view.findViewById(R.id.txtTemperature);
        fuelIcon = view.findViewById(R.id.imgFuel);
        fuelText = view.findViewById(R.id.txtFuel);
        fromText = view.findViewById(R.id.txtFrom);
        onlineStateIcon = view.findViewById(R.id.imgOnlineState);
        onlineStateText = view.findViewById(R.id.txtOnlineState);
        alarmCountIcon = view.findViewById(R.id.imgAlarmCount);
        alarmCountText = view.findViewById(R.id.txtAlarmCount);
        gsmIcon = view.findViewById(R.id.imgGSM);
        smsIcon = view.findViewById(R.id.imgSMS);
        callIcon = view.findViewById(R.id.imgCall);
        ignitionIcon = view.findViewById(R.id.imgIgnition);
        engineAutoStartIcon = view.findViewById(R.id.imgEngineAutoStart);
        preheaterIcon = view.findViewById(R.id.imgPreheater);
        trunkSmallIcon = view.findViewById(R.id.imgTrunkSmall);
        centralStateText = view.findViewById(R.id.txtStateCentral);
        alarmText = view.findViewById(R.id.txtAlarm);
        engineStateIcon = view.findViewById(R.id.imgEngineState);
        protectionStateIcon = view.findViewById(R.id.imgProtectionState);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setMax(progressMax);
        thirdCircle = view.findViewById(R.id.imgThirdCircle);
        secondCircle = view.findViewById(R.id.imgSecondCircle);


        // Restored values fall back to 0 when a key is absent.
        if (savedInstanceState != null) {
            lastAliveNanos = savedInstanceState.getLong(lastAliveKey, 0);
            lastUpdatesNanos = savedInstanceState.getLong(lastUpdatesKey, 0);
        }

        // Without a "DEVICE_ID" extra the empty string is used, so the stats lookup for it finds
        // nothing.
        deviceId = getActivity().getIntent().getStringExtra("DEVICE_ID");
        if (deviceId == null) deviceId = "";

        // Because the instance is retained, viewsReady and the parsed state can outlive the old
        // view; the new views are filled at once instead of waiting for the next response.
        if (viewsReady) {
            updateViews();
            updateTimeText();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fields, timers and loadTask alive across configuration changes, which the
        // viewsReady check in onCreateView relies on.
        setRetainInstance(true);
    }

    /**
     * Called with the pager page index: page 0 holds engine and protection, page 1 holds preheater
     * and trunk, and other indexes are ignored.
     */
    public void bindPageViews(View view, int position) {
        switch (position) {
            case 0:
                engineBackground = view.findViewById(R.id.imgEngineBk);
                engineIcon = view.findViewById(R.id.imgEngineIco);
                securityBackground = view.findViewById(R.id.imgSecurityBk);
                securityIcon = view.findViewById(R.id.imgSecurityIco);
                engineBackground.setTag(engineTag);
                securityBackground.setTag(protectionTag);
                engineBackground.setOnTouchListener(this);
                securityBackground.setOnTouchListener(this);
                break;
            case 1:
                preheaterBackground = view.findViewById(R.id.imgPreheaterBk);
                preheaterArrowIcon = view.findViewById(R.id.imgPreheaterIco);
                trunkBackground = view.findViewById(R.id.imgTrunkBk);
                trunkIcon = view.findViewById(R.id.imgTrunkIco);
                preheaterBackground.setTag(preheaterTag);
                trunkBackground.setTag(trunkTag);
                preheaterBackground.setOnTouchListener(this);
                trunkBackground.setOnTouchListener(this);
                break;
        }

        // updateViews touches views from both pages, so polling and drawing start only when both
        // have been bound; binding either page again restarts polling.
        viewsReady = engineBackground != null && preheaterBackground != null;
        if (viewsReady) {
            startRefreshTimer();
            updateViews();
            updateTimeText();
        }
    }

    /**
     * Dims the buttons for a command, or for an update only while still connecting, so routine
     * polling does not flicker the screen.
     */
    @Override
    public void onTaskStarted(ApiTask task) {
        // && binds tighter than ||, so the condition reads as RUN_COMMAND or (UPDATES and
        // connecting).
        if (task == loadTask && (task.getTaskType() == CommandType.RUN_COMMAND
                || task.getTaskType() == CommandType.UPDATES && connecting)) setBusy(true, false);
    }

    /**
     * Busy disables and dims all four buttons and spins the progress bar; not busy restores them.
     */
    public void setBusy(boolean value, boolean instant) {

        // instant gives zero-length fades, used by onResume to restore the look without animation.
        long duration = instant ? 0 : 600;

        fadeButton(engineBackground, engineIcon, !value, duration);
        fadeButton(securityBackground, securityIcon, !value, duration);
        fadeButton(preheaterBackground, preheaterArrowIcon, !value, duration);
        fadeButton(trunkBackground, trunkIcon, !value, duration);

        progressBar.setIndeterminate(value);

        // While busy the held button stays sunk; clearing busy raises every button.
        applyPressDepth(engineBackground, value && isPressed(engineBackground));
        applyPressDepth(securityBackground, value && isPressed(securityBackground));
        applyPressDepth(preheaterBackground, value && isPressed(preheaterBackground));
        applyPressDepth(trunkBackground, value && isPressed(trunkBackground));

    }

    /**
     * True when a rouble balance is shown but the runtime has no defined ₽ character; updateViews
     * then shows a separate icon for the sign.
     */
    private boolean needsRubSign() {
        return (balanceValue != null && !balanceValue.isEmpty() &&
                balanceCurrency != null && balanceCurrency.equals("RUB") &&
                !Character.isDefined('₽'));
    }

    /**
     * Builds the balance label. Example: value "150.5" with "USD" gives "$150.5"; with "CHF" it
     * gives "150.5CHF".
     */
    private String formatBalance() {
        String result = null;
        // No balance gives null, which hides the whole SIM block.
        if (balanceValue == null || balanceValue.isEmpty()) return result;
        if (balanceCurrency == null) return balanceValue;
        Character ch = null;
        switch (balanceCurrency) {
            case "EUR":
                ch = '€';
                break;
            case "GBP":
                ch = '£';
                break;
            case "USD":
                ch = '$';
                break;
            case "JPY":
                ch = '¥';
                break;
            case "RUB":
                ch = '₽';
                break;
        }

        // A symbol is used only when the runtime knows the character; otherwise the code or
        // nothing is appended.
        if ((ch != null) && Character.isDefined(ch.charValue())) {
            result = ch + balanceValue;
        } else {
            // For RUB the bare number is returned because needsRubSign then shows the sign as an
            // icon.
            if (balanceCurrency.equals("RUB")) {
                result = balanceValue;
            } else {
                result = balanceValue + balanceCurrency;
            }
        }

        return result;
    }

    /**
     * Levels 1 to 3 have their own icons; 0 and any other value fall back to the empty-signal
     * icon.
     */
    private int getGsmIconRes() {
        int res = R.drawable.ic_gsm_0;
        switch (gsmLevel) {
            case 1:
                res = R.drawable.ic_gsm_1;
                break;
            case 2:
                res = R.drawable.ic_gsm_2;
                break;
            case 3:
                res = R.drawable.ic_gsm_3;
                break;
        }
        return res;
    }

    /**
     * Redraws every indicator from the state fields and switches button touch handling on or off
     * to match. It needs all views bound, which viewsReady guarantees.
     */
    private void updateViews() {
        // Unknown protection: the centre text shows the connection phase and the protection button
        // stops reacting to touch.
        if (protectionOn == null) {
            if (connecting) {
                centralStateText.setText(R.string.connecting_to_server);
            } else if (noCarData) {
                centralStateText.setText(R.string.no_car_data);
            } else {
                centralStateText.setText("");
            }
            protectionStateIcon.setImageDrawable(null);
            securityIcon.setImageDrawable(null);
            securityBackground.setOnTouchListener(null);
        } else if (protectionOn) {
            centralStateText.setText(R.string.under_protection);
            protectionStateIcon.setImageResource(R.drawable.ic_secu2);
            securityIcon.setImageResource(R.drawable.ic_protection_off);
            securityBackground.setOnTouchListener(this);
        } else {
            centralStateText.setText(R.string.without_protection);
            protectionStateIcon.setImageResource(R.drawable.ic_unsave);
            securityIcon.setImageResource(R.drawable.ic_protection_on);
            securityBackground.setOnTouchListener(this);
        }
        // A null alarm flag counts as no alarm.
        boolean alarm = (alarmActive != null) && alarmActive;
        if (alarm) {
            centralStateText.setVisibility(View.INVISIBLE);
            alarmText.setText(R.string.AlarmMessage);
            alarmText.setVisibility(View.VISIBLE);
            secondCircle.setImageResource(R.drawable.second_circle_alarm);
            thirdCircle.setImageResource(R.drawable.third_circle_alarm);

            Drawable indefinate = WholeApp.getInstance().getResources().getDrawable(R.drawable.progress_circle_alarm);
            progressBar.setProgressDrawable(indefinate);

            // The new indeterminate drawable takes the old one's bounds, so it is drawn in the
            // same place.
            Rect prevBounds = progressBar.getIndeterminateDrawable().getBounds();
            indefinate = WholeApp.getInstance().getResources().getDrawable(R.drawable.indeterminate_circle_alarm);
            progressBar.setIndeterminateDrawable(indefinate);
            progressBar.getIndeterminateDrawable().setBounds(prevBounds);
        } else {
            alarmText.setVisibility(View.INVISIBLE);
            centralStateText.setVisibility(View.VISIBLE);
            secondCircle.setImageResource(R.drawable.second_circle);
            thirdCircle.setImageResource(R.drawable.third_circle);

            Drawable indefinate = WholeApp.getInstance().getResources().getDrawable(R.drawable.progress_circle);
            progressBar.setProgressDrawable(indefinate);

            Rect prevBounds = progressBar.getIndeterminateDrawable().getBounds();
            indefinate = WholeApp.getInstance().getResources().getDrawable(R.drawable.indeterminate_circle);
            progressBar.setIndeterminateDrawable(indefinate);
            progressBar.getIndeterminateDrawable().setBounds(prevBounds);
        }
        // The engine button works only when both engine and moto states are known; the icon shows
        // the start action when both are off.
        if (engineOn != null && motoOn != null) {
            if (!engineOn && !motoOn) {
                engineIcon.setImageResource(R.drawable.ic_motoon);
            } else {
                engineIcon.setImageResource(R.drawable.ic_moto);
            }
            engineStateIcon.setImageResource(R.drawable.ic_moto);
            engineBackground.setOnTouchListener(this);
        } else {
            engineStateIcon.clearAnimation();
            engineStateIcon.setImageDrawable(null);
            engineIcon.setImageDrawable(null);
            engineBackground.setOnTouchListener(null);
        }
        // The state icon spins while engineOn is set and pulses while only motoOn is set.
        updateAnimation(engineStateIcon, engineOn, motoOn);
        if ((gsmVisible != null) && gsmVisible) {
            gsmIcon.setImageResource(getGsmIconRes());
            gsmIcon.setVisibility(View.VISIBLE);
        } else {
            gsmIcon.setImageDrawable(null);
            gsmIcon.setVisibility(View.GONE);
        }
        if ((smsOn != null) && smsOn) {
            smsIcon.setImageResource(R.drawable.ic_text);
            smsIcon.setVisibility(View.VISIBLE);
        } else {
            smsIcon.setImageDrawable(null);
            smsIcon.setVisibility(View.GONE);
        }
        if ((callOn != null) && callOn) {
            callIcon.setImageResource(R.drawable.ic_call);
            callIcon.setVisibility(View.VISIBLE);
        } else {
            callIcon.setImageDrawable(null);
            callIcon.setVisibility(View.GONE);
        }
        if ((ignitionOn != null) && ignitionOn) {
            ignitionIcon.setImageResource(R.drawable.ic_ignition);
            ignitionIcon.setVisibility(View.VISIBLE);
        } else {
            ignitionIcon.setImageDrawable(null);
            ignitionIcon.setVisibility(View.GONE);
        }
        if (preheaterOn == null) {
            preheaterIcon.setImageDrawable(null);
            preheaterIcon.setVisibility(View.GONE);
            preheaterArrowIcon.setImageDrawable(null);
            preheaterBackground.setOnTouchListener(null);
        } else if (preheaterOn) {
            preheaterIcon.setImageResource(R.drawable.ic_wind);
            preheaterIcon.setVisibility(View.VISIBLE);
            preheaterArrowIcon.setImageResource(R.drawable.ic_no_arrow);
            preheaterBackground.setOnTouchListener(this);
        } else {
            preheaterIcon.setImageDrawable(null);
            preheaterIcon.setVisibility(View.GONE);
            preheaterArrowIcon.setImageResource(R.drawable.ic_arrow);
            preheaterBackground.setOnTouchListener(this);
        }
        if ((trunkOpen != null) && trunkOpen) {
            trunkSmallIcon.setImageResource(R.drawable.ic_baga_small);
            trunkSmallIcon.setVisibility(View.VISIBLE);
        } else {
            trunkSmallIcon.setImageDrawable(null);
            trunkSmallIcon.setVisibility(View.GONE);
        }
        if ((engineAutoStartOn != null) && engineAutoStartOn) {
            engineAutoStartIcon.setImageResource(R.drawable.ic_mot);
            engineAutoStartIcon.setVisibility(View.VISIBLE);
        } else {
            engineAutoStartIcon.setImageDrawable(null);
            engineAutoStartIcon.setVisibility(View.GONE);
        }
        // s is reused below for each label built from a value plus its unit.
        String s = formatBalance();
        if (s == null) {
            simIcon.setVisibility(View.GONE);
            simBalanceText.setVisibility(View.GONE);
            rubIcon.setVisibility(View.GONE);
        } else {
            simIcon.setVisibility(View.VISIBLE);
            simBalanceText.setVisibility(View.VISIBLE);
            simBalanceText.setText(s);
            // Shown only for a rouble balance on a runtime without the ₽ character.
            if (needsRubSign()) {//draw ₽ sign
                rubIcon.setVisibility(View.VISIBLE);
            } else {
                rubIcon.setVisibility(View.GONE);
            }
        }
        if (voltage == null) {
            accumulatorIcon.setVisibility(View.GONE);
            voltageText.setVisibility(View.GONE);
        } else {
            accumulatorIcon.setVisibility(View.VISIBLE);
            voltageText.setVisibility(View.VISIBLE);
            s = voltage + "V";
            voltageText.setText(s);
        }
        if (cabinTemp == null) {
            temperatureIcon.setVisibility(View.GONE);
            temperatureText.setVisibility(View.GONE);
        } else {
            temperatureIcon.setVisibility(View.VISIBLE);
            temperatureText.setVisibility(View.VISIBLE);
            s = cabinTemp + "°C";
            temperatureText.setText(s);
        }
        if (fuelLevel == null) {
            fuelIcon.setVisibility(View.GONE);
            fuelText.setVisibility(View.GONE);
        } else {
            fuelIcon.setVisibility(View.VISIBLE);
            fuelText.setVisibility(View.VISIBLE);
            // fuelUnit is "%" or litres, set together with fuelLevel in parseResponse.
            s = fuelLevel + fuelUnit;
            fuelText.setText(s);
        }
        // The trunk command does not depend on a state bit; it is allowed whenever a response with
        // car data has arrived.
        if (connecting || noCarData) {
            trunkIcon.setImageDrawable(null);
            trunkBackground.setOnTouchListener(null);
        } else {
            trunkIcon.setImageResource(R.drawable.ic_car);
            //Если есть связь и есть автомобиль, кнопку можно нажимать
            trunkBackground.setOnTouchListener(this);
        }
        if (alarmCount > 0) {
            // Counts above 9 are shown as "9+" to keep the badge short.
            if (alarmCount > 9) {
                alarmCountText.setText("9+");
            } else {
                s = String.valueOf(alarmCount);
                alarmCountText.setText(s);
            }
            alarmCountIcon.setImageResource(R.drawable.ic_alarm_count);

            alarmCountIcon.setVisibility(View.VISIBLE);
            alarmCountText.setVisibility(View.VISIBLE);
        } else {
            alarmCountIcon.setImageDrawable(null);

            alarmCountIcon.setVisibility(View.INVISIBLE);
            alarmCountText.setVisibility(View.INVISIBLE);
        }
        // Online state and device time are redrawn last, along with everything else.
        updateOnlineState(online);
        updateTimeText();
    }

    /**
     * Shows the device time as date and time on two lines, or the empty placeholder when the time
     * is 0.
     */
    private void updateTimeText() {
        String s;
        if (deviceTime == 0) {
            s = WholeApp.getInstance().getString(R.string.EmptyTwoLineString);
        } else {
            s = WholeApp.getInstance().formatTime(deviceTime, "dd.MM.yyyy\nHH:mm", false);
        }
        fromText.setText(s);
    }

    /**
     * INVISIBLE rather than GONE keeps the layout steady when the online state is unknown.
     */
    private void updateOnlineState(Boolean oState) {
        if ((oState == null)) {
            onlineStateIcon.setVisibility(View.INVISIBLE);
            onlineStateText.setVisibility(View.INVISIBLE);
        } else {
            onlineStateIcon.setVisibility(View.VISIBLE);
            onlineStateText.setVisibility(View.VISIBLE);
            if (oState) {
                onlineStateIcon.setImageResource(R.drawable.ic_online);
                onlineStateText.setText(R.string.online);
            } else {
                onlineStateIcon.setImageResource(R.drawable.ic_offline);
                onlineStateText.setText(R.string.offline);
            }
        }
    }

    /**
     * Applies one server response to the state fields, redraws the views, then reports new events
     * by toast and vibration. showSplash puts the command-sent message at the top of the toast.
     */
    private void parseResponse(final String response, boolean showSplash) {

        // Taken before parsing so that only a change from no alarm to alarm triggers the long
        // vibration.
        final boolean wasAlarm = alarmActive != null && alarmActive;  //alarm visualisation state
        final int prevAlarmCount = alarmCount;
        String eventsText = "";
        JSONObject jResp, stats, alarmsStat;
        JSONObject jObj;
        JSONArray tanks, lenta;
        boolean alarmEvents = false;
        int nevents = 0;
        if (showSplash) {
            eventsText = WholeApp.getInstance().getResources().getString(R.string.tst_msg_CommandSended);
        }

        // A body that is not JSON leaves all state and views untouched.
        try {
            jResp = new JSONObject(response);
        } catch (final JSONException e) {
            e.printStackTrace();
            return; //TODO Что делать если ответ не джейсон?
        }

        // Once a timestamp is known it follows every response and keeps the old one if "ts" is
        // missing; the first one is accepted only with stats.
        if (serverTimestamp > 0) serverTimestamp = jResp.optInt("ts", serverTimestamp);

        // Event list, read newest first: the scan stops at the first event that is not newer than
        // lastEventTime.
        lenta = jResp.optJSONArray("lenta");

        if (lenta != null) {
            int firstTime = 0, tm, ev1, ev2;
            for (int i = 0; i < lenta.length(); i++) {
                JSONObject event = lenta.optJSONObject(i);
                if (event == null) continue;
                tm = event.optInt("time");
                // Only entries of type 0 that carry an "obj" are counted as events; all others are
                // skipped.
                if (event.optInt("type", -1) == 0) {
                    jObj = event.optJSONObject("obj");
                    if (jObj == null) continue;

                    // The first counted event is the newest one and becomes the new high-water
                    // mark.
                    if (nevents == 0) firstTime = tm;
                    // Trace with lastEventTime=100 and times 130, 120, 90: two events are
                    // reported, the scan stops at 90, and lastEventTime becomes 130.
                    if (tm <= lastEventTime) break;

                    ev1 = jObj.optInt("eventid1");
                    ev2 = jObj.optInt("eventid2");

                    nevents++;
                    if (EventFormatter.isAlarm(ev1, ev2)) alarmEvents = true;
                    // Up to two events get a time, type and reason line; a third new one only adds
                    // "..." and ends the scan.
                    String str = nevents > 2 ? "..." : WholeApp.getInstance().formatTime(tm, "HH:mm", false).concat(" ")
                            .concat(EventFormatter.typeName(ev1)).concat("\n")
                            .concat(EventFormatter.reasonName(ev1, ev2));
                    if (!eventsText.isEmpty()) eventsText += "\n";
                    eventsText += str;
                    if (nevents > 2) break;
                }
            }
            // Never moves the mark backwards, even when the newest listed event is already old.
            if (firstTime > lastEventTime) lastEventTime = firstTime;
        }

        //noinspection ConstantConditions
        stats = jResp.optJSONObject("stats") != null ? jResp.optJSONObject("stats").optJSONObject(deviceId) : null;

        // An empty stats object counts as no data, just like a missing one.
        if (stats != null && stats.length() > 0) {
            noCarData = false;
            connecting = false;

            // The first timestamp is taken only here, together with real car data.
            if (serverTimestamp <= 0) serverTimestamp = jResp.optInt("ts", serverTimestamp);

            // A missing balance clears both fields, which hides the SIM block.
            jObj = stats.optJSONObject("balance");
            if (jObj != null) {
                balanceCurrency = jObj.optString("cur", null);
                balanceValue = jObj.optString("value", null);
            } else {
                balanceCurrency = null;
                balanceValue = null;
            }

            // Missing numbers become 0, and missing strings become null, which hides their views.
            deviceTime = stats.optInt("dtime");
            gsmLevel = stats.optInt("gsm_level");
            voltage = stats.optString("voltage", null);
            cabinTemp = stats.optString("cabin_temp", null);
            tanks = stats.optJSONArray("tanks");
            fuelLevel = stats.optString("fuel", null);
            // The fuel percentage is the default; the first tank marked with "m" equal to 1
            // overrides it with litres if it has a "val".
            fuelUnit = "%";
            if (tanks != null && tanks.length() > 0) {
                for (int i = 0; i < tanks.length(); i++) {
                    jObj = tanks.optJSONObject(i);
                    if (jObj != null && jObj.optInt("m") == 1) {
                        final String tankVal = jObj.optString("val", null);
                        if (tankVal != null) {
                            fuelLevel = tankVal;
                            fuelUnit = WholeApp.getInstance().getString(R.string.fuel_litre);
                        }
                        break;
                    }

                }
            }
            // The coordinates are read back through getCoordX and getCoordY.
            coordX = stats.optDouble("x");
            coordY = stats.optDouble("y");
            // Stays null when bit_state_1 is missing, which makes every flag below unknown.
            Integer bitStateIntObj = null;
            try {
                // getInt throws for a missing or non-numeric value, which leaves the online state
                // unknown (null) rather than false.
                online = stats.getInt("online") != 0;
            } catch (final JSONException e) {
                online = null;
                e.printStackTrace();
            }

            try {
                bitStateIntObj = stats.getInt("bit_state_1");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            // Worked case: bit_state_1 = 0x15 gives protectionOn, engineOn and motoOn true and
            // alarmActive false.
            alarmActive = testBit(bitStateIntObj, 0x2);
            engineOn = testBit(bitStateIntObj, 0x4);
            protectionOn = testBit(bitStateIntObj, 0x1);
            preheaterOn = testBit(bitStateIntObj, 0x20000000);
            trunkOpen = testBit(bitStateIntObj, 0x2000000);
            gsmVisible = testBit(bitStateIntObj, 0x80);
            smsOn = testBit(bitStateIntObj, 0x10000);
            callOn = testBit(bitStateIntObj, 0x20000);
            engineAutoStartOn = testBit(bitStateIntObj, 0x8000);
            motoOn = testBit(bitStateIntObj, 0x10);
            ignitionOn = testBit(bitStateIntObj, 0x8);
            bit32Flag = testBit(bitStateIntObj, 0x20);
            bit64Flag = testBit(bitStateIntObj, 0x40);
        } else {
            if (serverTimestamp <= 0) {
                noCarData = true;
                connecting = false;
            }
        }
        alarmsStat = jResp.optJSONObject("alarms_stat");
        if (alarmsStat != null) {
            // The counter is used only when its "counting_cycle" matches the protection state: 0
            // for unknown, 1 for on, 2 for off.
            int alarmMode = protectionOn == null ? 0 : protectionOn ? 1 : 2;
            if (alarmsStat.optInt("counting_cycle") == alarmMode) {
                alarmCount = alarmsStat.optInt("alarm_count");
                alarmEvent = alarmsStat.optInt("alarm_event");
                alarmReason = alarmsStat.optInt("alarm_reason");
            } else {
                // On a mismatch the counter is cleared, which hides the badge.
                alarmCount = 0;
                alarmEvent = 0;
                alarmReason = 0;
            }


        }

        // Views are redrawn even when the response brought only events or alarm counters.
        updateViews();
        // While paused, the state is still updated but the user is not notified.
        if (!paused) {
            if (!eventsText.isEmpty()) {
                WholeApp.getInstance().showToast(eventsText);
            }

            // The long pattern is used for a newly raised alarm or any alarm event; other new
            // events get one long pulse.
            if ((alarmActive != null && alarmActive && !wasAlarm) || alarmEvents) {
                WholeApp.getInstance().vibrate(300, 700, 300, 700, 300, 700, 300, 700, 300, 700);
            } else if (nevents > 0) {
                WholeApp.getInstance().vibrate(1000);
            }
        }

    }

    /**
     * Handles only the current loadTask and releases it first. Each task type updates its own
     * timestamps, busy state and notifications.
     */
    @Override
    public void onTaskFinished(ApiTask task) {
        if (task == loadTask) {
            // Released before parsing, so anything started from here can set a new loadTask.
            loadTask = loadTask.detach();
            switch (task.getTaskType()) {
                // Only a successful keep-alive moves its timestamp.
                case I_AM_ALIVE:
                    if (task.getResult() == ResultCode.OK) {
                        lastAliveNanos = System.nanoTime();

                    }
                    break;
                case UPDATES:
                    if (task.getResult() == ResultCode.OK) {
                        lastUpdatesNanos = System.nanoTime();
                        parseResponse(task.getResponse(), false);
                        // While still connecting the busy look stays, because onTaskStarted dims
                        // for updates only in that phase.
                        if (!connecting) setBusy(false, false);

                    } else if (task.getErrorMessage() != null && !paused) {
                        WholeApp.getInstance().showToast(task.getErrorMessage());
                    }
                    break;
                // A command always ends the busy state and the press, whether it succeeded or
                // failed.
                case RUN_COMMAND:
                    setBusy(false, false);
                    pressedTag = "";
                    if (task.getResult() == ResultCode.OK) {
                        if (!paused) {
                            WholeApp.getInstance().vibrate(100);
                        }
                        // The command's response carries fresh state, so it is parsed with the
                        // command-sent message at the top of the toast.
                        parseResponse(task.getResponse(), true);
                    } else if (task.getErrorMessage() != null && !paused) {
                        WholeApp.getInstance().vibrate(100, 200, 100, 200, 100, 200);
                        WholeApp.getInstance().showToast(task.getErrorMessage());
                    }
                    break;
            }
            // Checked after every task type: a dead session sends the user back to the login
            // screen.
            if (task.getResult() == ResultCode.SESSION_ID_EXPIRED ||
                    task.getResult() == ResultCode.INVALID_TOKEN) {
                WholeApp.getInstance().goToAuthorizationClearEdits(getActivity());
                WholeApp.getInstance().showToast(task.getErrorMessage());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // nanoTime values are only comparable within one boot, so they are stored just for
        // restoring while the process lives.
        outState.putLong(lastAliveKey, lastAliveNanos);
        outState.putLong(lastUpdatesKey, lastUpdatesNanos);
    }

    /**
     * Returns null for a null state, otherwise true only when every bit of the mask is set.
     */
    private Boolean testBit(Integer state, int bitFlag) {
        return state == null ? null : (state & bitFlag) == bitFlag;
    }

    /**
     * A button counts as pressed when its String tag equals pressedTag; null views or tags never
     * match.
     */
    private boolean isPressed(ImageView button) {
        return pressedTag != null && button != null && button.getTag() != null && button.getTag() instanceof String && button.getTag().equals(pressedTag);
    }

    /**
     * Tracks one hold at a time on a button's inner hot zone; the cases fall through on purpose.
     * It returns true so that MOVE and UP events keep coming for the same view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean outside = false;
        int x = (int) event.getX(), y = (int) event.getY();
        // Hot zone: 10%–90% of the width and 33%–90% of the height; a 200x300 view accepts x
        // 20..180 and y 99..270.
        int left = (int) (v.getWidth() * 0.1), right = (int) (v.getWidth() * 0.9);
        int top = (int) (v.getHeight() * 0.33), bottom = (int) (v.getHeight() * 0.9);

        outside = x < left || x > right || y < top || y > bottom;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //нажатие на кнопку начинается
                // A touch outside the zone, or while another button is held, falls through to MOVE
                // and is then ignored or treated as cancel.
                if (!outside && getPressedView() == null) {
                    // Polling stops while holding, so the command becomes the only live task.
                    cancelRefresh();
                    pressedTag = (String) v.getTag();
                    holdTimer.start();
                    applyPressDepth((ImageView) v, true);
                    break;
                }
            // Moving inside the zone keeps the hold; leaving it falls through to cancel.
            case MotionEvent.ACTION_MOVE: //перемещение пальца по кнопке
                if (!outside) {
                    break;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // Only the held button can cancel, so stray events on another button leave the
                // hold alone.
                if (v == getPressedView()) //отменить нажатие на копопку
                {
                    startRefreshTimer();
                    holdTimer.cancel();
                    progressBar.setProgress(0);
                    pressedTag = "";
                    applyPressDepth((ImageView) v, false);
                }
                break;
        }


        return true;
    }

    /**
     * True when the view runs an AnimationSet containing a RotateAnimation that has started and
     * not ended; the check is made on the set.
     */
    private boolean isRotating(View element) {
        boolean result = false;
        Animation a = element.getAnimation(), animSet;

        // Only sets built by updateAnimation are recognised; a lone animation counts as not
        // rotating.
        if (a != null && a instanceof AnimationSet) {
            animSet = a;
            List<Animation> animList = ((AnimationSet) a).getAnimations();
            if (animList != null && !animList.isEmpty())
                for (int i = 0; i < animList.size(); i++) {
                    if (animList.get(i) instanceof RotateAnimation) {
                        a = animList.get(i);
                        result = true;
                        break;
                    }
                }
            if (result) a = animSet;
        }
        return result && a != null && a.hasStarted() && !a.hasEnded();
    }

    /**
     * Same check as isRotating, but it looks for an AlphaAnimation inside the running set.
     */
    private boolean isFading(View element) {
        boolean result = false;
        Animation a = element.getAnimation(), animSet;

        if (a != null && a instanceof AnimationSet) {
            animSet = a;
            List<Animation> animList = ((AnimationSet) animSet).getAnimations();
            if (animList != null && !animList.isEmpty())
                for (int i = 0; i < animList.size(); i++) {
                    if (animList.get(i) instanceof AlphaAnimation) {
                        a = animList.get(i);
                        result = true;
                        break;
                    }
                }
            if (result) a = animSet;
        }
        return result && a != null && a.hasStarted() && !a.hasEnded();
    }

    /**
     * Keeps the view spinning when rotating is true, pulsing when only fading is true, and still
     * otherwise.
     */
    private void updateAnimation(View element, Boolean rotating, Boolean fading) {
        // With an unknown state the current animation is left as it is; updateViews clears it
        // itself in that case.
        if (element == null || rotating == null || fading == null) {
            return;
        }


        // Spinning wins: both flags true gives rotation only.
        fading = fading && !rotating;
        boolean rot = isRotating(element);
        boolean fad = isFading(element);

        // Nothing changes when the running animation already matches, so redraws on every poll do
        // not restart it.
        if ((rotating.booleanValue() == rot) && (fading.booleanValue() == fad)) {
            return;
        }

        // The old animation is removed before starting another, and it stays removed when both
        // flags are false.
        if (rot || fad) {
            element.clearAnimation();
        }
        AnimationSet animationSet;
        if (rotating) {
            animationSet = new AnimationSet(false);
            // Ten turns over 15000 ms, repeated forever with a linear rate, gives a steady 1.5 s
            // per turn.
            RotateAnimation rotateAnimation = new RotateAnimation(
                    0, 360 * 10,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1500 * 10);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(rotateAnimation);
            element.startAnimation(animationSet);
        } else if (fading) {
            animationSet = new AnimationSet(false);
            // Reverse mode makes the alpha swing back and forth every 500 ms without a jump.
            AlphaAnimation alphaAnimation = new AlphaAnimation(2.0f, 0.3f);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            animationSet.addAnimation(alphaAnimation);
            element.startAnimation(animationSet);
        }
    }

    /**
     * Enables or disables a button, fading its icon to 0.3 or back to full.
     */
    private void fadeButton(final ImageView button, final ImageView imageAfter, final boolean enable, final long animationDuration) {
        // Acts only on a change of state, so repeated setBusy calls do not restart fades.
        if (button.isEnabled() != enable) {
            button.setEnabled(enable);
            if (enable) {
                Animation a = imageAfter.getAnimation();
                // The fade-in runs only after a finished dim; otherwise clearing the animation
                // shows the icon at full opacity at once.
                if (a != null && a.hasEnded()) {
                    a = new AlphaAnimation(0.3f, 1f);
                    a.setDuration(animationDuration);
                    a.setFillAfter(true);
                    imageAfter.startAnimation(a);
                } else {
                    imageAfter.clearAnimation();
                }
            } else {
                // Any running fade is dropped first so the dim starts from full opacity.
                imageAfter.clearAnimation();
                AlphaAnimation a = new AlphaAnimation(1f, 0.3f);
                a.setDuration(animationDuration);
                a.setFillAfter(true);
                imageAfter.startAnimation(a);
            }
        }
    }

    /**
     * Shows a button as pressed or released by swapping its image and shifting its parent layout
     * down by a set depth; a null view is ignored.
     */
    private void applyPressDepth(ImageView background, boolean press) {
        RelativeLayout parent = null;
        ViewGroup.MarginLayoutParams mlp = null;
        int margin = 0, drawable = 0, pressedDrawable = 0;
        if (background != null) {

            // The margin is applied only when the parent is a RelativeLayout with margin
            // parameters; the image is swapped either way.
            if (background.getParent() instanceof RelativeLayout){
                parent = (RelativeLayout)background.getParent();
                if (parent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                    mlp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                }
            }

            // Engine and preheater share the left-hand images, protection and trunk the right-hand
            // ones.
            switch (background.getId()) {
                case R.id.imgPreheaterBk:
                case R.id.imgEngineBk: {
                    pressedDrawable = R.drawable.ic_bl_down;
                    drawable = R.drawable.ic_bl;
                    break;
                }
                case R.id.imgSecurityBk:
                case R.id.imgTrunkBk: {
                    pressedDrawable = R.drawable.ic_br_down;
                    drawable = R.drawable.ic_br;
                    break;
                }
            }

            // Released buttons keep a margin of 0, which resets any earlier shift.
            if (press) {
                margin =WholeApp.getInstance().getResources().getDimensionPixelSize(R.dimen.command_button_press_depth);
                background.setImageResource(pressedDrawable);
            } else {
                background.setImageResource(drawable);
            }
            // requestLayout makes the new top margin take effect.
            if (mlp != null&& parent != null) {
                mlp.setMargins(0,margin,0,0);
                parent.requestLayout();
            }
        }
    }


    /**
     * Restarts polling with an immediate tick, and at once restores the busy look for a running
     * command or while still connecting.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (viewsReady) {
            startRefreshTimer();
            setBusy((loadTask != null && loadTask.isRunning()
                            && loadTask.getTaskType() == CommandType.RUN_COMMAND)
                            || connecting,
                    true);

        }
    }

    /**
     * Stops the hold at once, so a held button cannot fire while hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        holdTimer.cancel();
        progressBar.setProgress(0);
        // When the activity is finishing, polling is shut down and the request is dropped.
        if (getActivity().isFinishing()) {
            cancelRefresh();
        } else {
            // Otherwise only the countdown stops; the timer object and loadTask remain, so a
            // running task still reports and onResume reuses the timer.
            if (refreshTimer != null)
                refreshTimer.cancel();
        }
    }

}
