/*
 * Holds the app's shared session, driver, order, location, connection and screen-flag state as
 * static fields, so every thread and screen reads and writes the same values without passing
 * objects around. The class is abstract and has only static members, so it is used without an
 * instance. The small helpers turn integer codes such as dutyStatus, dispatchMode and orderStage
 * into boolean checks, and a few private fields are reached only through getters and setters.
 * resetState returns most of this state to its starting values: it clears shared lists in place
 * and replaces per-session objects. Several values are mirrored in LiveData for observers, and
 * resetState posts to those with postValue.
 */
package app.state;

import app.ble.BleStatus;

import app.callback.ResultCallback;

import app.pay.model.ItemCache;

import app.log.VoucherInfo;

import app.menuconfig.DriverProfile;
import app.menuconfig.ServiceConfig;

import app.net2.LoginConfig;
import app.net2.NavigationData;
import app.net2.PrefsHelper;
import app.net2.PushDataMap;
import app.net2.RouteStop;

import app.order.OrderInfo;

import app.trip.AdditionService;
import app.trip.StopList;
import app.trip.TripState;

import android.content.Context;
import android.util.Log;

import com.zalsalix.onedrv.onedrive.MainApplication;
import com.zalsalix.onedrv.onedrive.chatting.item.MqttInfoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public abstract class GlobalState {
    /**
     * scaleFactor is not volatile, and neither are rawLatitude through defaultLongitude below, so
     * a write from one thread is not guaranteed to be seen by another. resetState does not touch
     * scaleFactor.
     */
    public static float scaleFactor = 2.0F;
    /**
     * volatile makes each write to a field visible to other threads, but only for the field
     * itself. A read-then-write, or a change inside a referenced ArrayList or JSONObject, is not
     * made atomic by it.
     */
    public static volatile String versionName = "";
    public static volatile int heartbeatSeconds = 30;
    public static volatile String userId;
    public static volatile String fleetId;
    public static volatile String accountName;
    public static volatile String driverRole;
    public static volatile String channelId;
    public static volatile String driverMid;
    public static volatile String gprsNo;
    public static volatile String companyName;
    public static volatile String carModel;
    public static volatile String plateNo;
    public static volatile String serverHost;
    public static volatile String serverPort;
    public static volatile String carId;
    public static volatile String driverMvpn;
    public static volatile String shiftId;
    public static volatile String nickname;
    /**
     * virtualOpenTarget starts as "none", and resetState puts "none" back. The nearby string
     * fields go back to "" or null instead.
     */
    public static volatile String virtualOpenTarget = "none";
    public static volatile String virtualAppId = "";
    public static volatile String contactName = "";
    public static volatile String billingCode = "";
    public static volatile String vehicleStatus = "";
    public static volatile String messageText = "";
    /**
     * resetState replaces configJson with a new empty JSONObject rather than clearing it. Code
     * that kept the earlier reference still sees the old keys.
     */
    public static volatile JSONObject configJson = new JSONObject();
    public static volatile String sessionId;
    public static volatile String phoneNumber;
    public static volatile String orderId;
    public static volatile String driverId;
    public static volatile String carNumber;
    /**
     * orderStatus has no initializer, so it is 0 until resetState sets it to -1.
     */
    public static volatile int orderStatus;
    public static volatile String destination;
    public static volatile String pickupAddress;
    public static volatile String dropoffAddress;
    public static volatile String customerName;
    public static volatile String customerPhone;
    public static volatile String remarkText;
    public static volatile int passengerCount;
    public static volatile String orderSource;
    public static volatile String orderType;
    public static volatile String startAddress = "";
    public static volatile String meterMode;
    public static volatile String typeCode;
    public static volatile String tripNote;
    public static volatile String fareText;
    public static volatile String memberId = "";
    public static volatile String startLandmark = "";
    public static volatile String endLandmark = "";
    public static volatile String startNote = "";
    public static volatile String endNote = "";
    public static volatile double currentSpeed = 0.0d;
    public static volatile int minDistance = 0;
    public static volatile int lastStatus = 0;
    public static volatile int gpsIntervalMs = 3000;
    public static volatile int sessionTimeoutSec = 600;
    public static volatile int maxRouteCount = 10;
    public static volatile int maxChatCount = 10;
    public static volatile int loadingState = 0;
    public static volatile int listMode = 1;
    public static volatile int retryLimit = 1;
    public static volatile int lastAck = -1;
    public static volatile int connectTimeoutMs = 10000;
    public static volatile int readTimeoutMs = 10000;
    public static volatile int writeTimeoutMs = 10000;
    public static volatile int pingTimeoutMs = 10000;
    public static volatile int maxBatchSize = 40;
    public static volatile boolean bgEnabled = false;
    public static volatile boolean soundEnabled = false;
    public static volatile String lastPushId = "";
    public static volatile String newOrderFlag = "";
    public static volatile String locale = "";
    public static volatile boolean isTripStarted = false;
    public static volatile int timeoutSec = 60;
    public static volatile double timeLimitFactor = 1.5d;
    /**
     * balanceText, pointsText and creditText hold numbers as text. They start at "0" rather than
     * "", and resetState restores "0".
     */
    public static volatile String balanceText = "0";
    public static volatile String pointsText = "0";
    public static volatile String creditText = "0";
    public static volatile int refreshIntervalSec = 5;
    /**
     * isCarpool and isAirportTrip are int flags where only 1 means yes. The isCarpool() and
     * isAirportTrip() methods compare against 1, so any other value, such as 2 or -1, reads as
     * false.
     */
    public static volatile int isCarpool = 0;
    public static volatile int isAirportTrip = 0;
    private static volatile boolean popupOpen = false;
    /**
     * These three counters are reached only through their getters and start at Integer 0.
     * resetState posts 0 to each; postValue lets that call run off the main thread, and observers
     * see the value on a later main-thread pass.
     */
    private static final androidx.lifecycle.MutableLiveData orderCountLive = new androidx.lifecycle.MutableLiveData(0);
    private static final androidx.lifecycle.MutableLiveData waitCountLive = new androidx.lifecycle.MutableLiveData(0);
    private static final androidx.lifecycle.MutableLiveData chatCountLive = new androidx.lifecycle.MutableLiveData(0);
    /**
     * orderList and the other list fields are raw ArrayLists, so elements are stored as Object and
     * each reader casts them. findRouteStop, for example, casts each stationList element to
     * RouteStop.
     */
    public static volatile ArrayList orderList = new ArrayList();
    public static volatile NavigationData locationStore = new NavigationData();
    public static volatile ArrayList routeList = new ArrayList();
    public static volatile ArrayList alertList = new ArrayList();
    /**
     * tagList is private and is reached only through hasTag and addTag, which keep each tag in it
     * at most once.
     */
    private static volatile ArrayList tagList = new ArrayList();
    private static volatile long lastLocateTime = 0;
    public static volatile ArrayList pointList = new ArrayList();
    public static volatile ArrayList stationList = new ArrayList();
    private static volatile DriverProfile driverProfile;
    public static volatile String shareCode = "";
    public static volatile boolean isDisconnecting = false;
    public static volatile long lastActiveTime = 0;
    public static volatile int pendingCount = 0;
    public static volatile ArrayList historyList = new ArrayList();
    /**
     * pushDataMap is read through getPushDataMap, and resetState swaps in a new instance. Callers
     * should fetch it again after a reset instead of holding the old reference.
     */
    private static volatile PushDataMap pushDataMap = new PushDataMap();
    public static volatile boolean isLocating = false;
    public static double rawLatitude = 0.0d;
    public static double rawLongitude = 0.0d;
    public static double lastLat = 0.0d;
    public static double lastLng = 0.0d;
    public static double lastAccuracy = 0.0d;
    public static String lastAddress = "";
    public static boolean isRecording = false;
    public static ResultCallback audioPlayer = new ResultCallback();
    public static ArrayList playQueue = new ArrayList();
    public static ArrayList recordQueue = new ArrayList();
    /**
     * useFilteredLocation chooses which pair getCurrentLatitude and getCurrentLongitude return,
     * and so which pair buildLocationString formats. resetState sets it false, so the raw
     * coordinates are used until it is set again.
     */
    public static boolean useFilteredLocation = false;
    public static double defaultLatitude = 23.317641d;
    public static double defaultLongitude = 121.455842d;
    public static volatile double filteredLatitude = 0.0d;
    public static volatile double filteredLongitude = 0.0d;
    public static volatile boolean isNavigating = false;
    public static volatile boolean isMapReady = false;
    public static volatile String mapStyle = "";
    public static volatile boolean isPaused = false;
    public static volatile int zoomLevel = 5;
    public static volatile int routeStep = 0;
    public static volatile int messageCursor = 0;
    public static volatile int gpsRetryCount = 0;
    /**
     * loginStatus starts as NO_LOGIN, and resetState does not change it, although it does set
     * isSignedIn back to false.
     */
    public static volatile LoginConfig.LoginState loginStatus = LoginConfig.LoginState.NO_LOGIN;
    public static volatile boolean isSignedIn = false;
    public static volatile boolean autoReconnect = true;
    public static volatile boolean isNetworkAllowed = true;
    /**
     * dutyStatus starts at -5, a value none of the duty helpers tests. So every duty check here,
     * including isOffDutyIdle and isGrabMode, returns false until dutyStatus is set.
     */
    public static volatile int dutyStatus = -5;
    /**
     * dutyStatusLive mirrors dutyStatus for observers, but the two are separate stores. resetState
     * sets both to -5; a writer that changes only one leaves the other holding an older value.
     */
    public static final androidx.lifecycle.MutableLiveData dutyStatusLive = new androidx.lifecycle.MutableLiveData(Integer.valueOf(-5));
    /**
     * orderStage starts at 9, which isOrderStageBusy counts as busy. rideLiveData mirrors it, and
     * resetState sets both back to 9.
     */
    public static volatile int orderStage = 9;
    public static final androidx.lifecycle.MutableLiveData rideLiveData = new androidx.lifecycle.MutableLiveData(Integer.valueOf(9));
    public static volatile BleStatus bleStatus = null;
    public static volatile int bleErrorCount = 0;
    public static volatile boolean bleConnected = false;
    public static volatile int pickupStatus;
    public static volatile long lastUploadTime = 0;
    public static volatile boolean uploadingFlag = false;
    public static volatile int tripState;
    public static volatile int paymentType;
    public static volatile int fareType;
    public static volatile int dispatchMode;
    public static volatile int chatUnread;
    public static volatile int cancelReason;
    public static volatile int boardingFlag;
    public static volatile int listVersion;
    public static volatile ArrayList recentOrders = new ArrayList();
    public static volatile int sortOrder;
    public static volatile int idleSeconds;
    public static volatile String lastMessage;
    public static volatile String cacheKey;
    public static volatile String activeWorkId;
    public static volatile String lastTopic;
    public static volatile String lastPayload;
    public static volatile String latitudeText;
    public static volatile String longitudeText;
    public static volatile double targetLatitude = 0.0d;
    public static volatile double targetLongitude = 0.0d;
    public static volatile int unsentCount;
    public static volatile String userToken;
    public static volatile long lastSyncTime;
    public static volatile int retryIndex;
    public static volatile int networkType;
    public static volatile boolean isPendingRefresh = false;
    public static volatile long lastRefreshTime = 0;
    public static volatile int queueSize;
    public static volatile String companyId;
    public static volatile int seatCount;
    public static volatile int batteryLevel;
    public static volatile String carNo;
    public static volatile String lastAlert = "";
    public static volatile int verifyStatus;
    public static volatile int dispatchState;
    public static volatile int shiftStatus;
    public static volatile int onDuty;
    public static volatile int inviteCount;
    public static volatile JSONObject extraInfo;
    public static volatile String contactPhone;
    public static volatile int cancelCount;
    public static volatile int lastErrorCode;
    public static volatile int pollInterval;
    public static volatile int textSizeOffset;
    public static volatile int ackCount;
    public static volatile boolean debugMode;
    public static volatile int pendingOrderCount;
    public static volatile boolean hasPendingOrder;
    /**
     * Unlike the other LiveData fields, loadingLive is not final, so it can be replaced.
     * resetState posts FALSE to whatever instance it holds at that moment.
     */
    public static volatile androidx.lifecycle.MutableLiveData loadingLive = new androidx.lifecycle.MutableLiveData(Boolean.FALSE);
    public static volatile int bannerIndex = 0;
    public static volatile boolean isBusy = false;
    public static volatile String lastError = "";
    public static volatile boolean isSilent = false;
    public static volatile boolean isTestMode = false;
    public static volatile String serverTag = "";
    public static volatile String scoreText = "0";
    public static volatile String nameFilter = "";
    public static volatile String regionName = "";
    public static volatile String channelName = "";
    /**
     * resetState replaces stopList, orderInfo, additionService and notifyManager with new objects.
     * getStopList and the matching getters return whichever instance is current.
     */
    public static volatile StopList stopList = new StopList();
    public static volatile OrderInfo orderInfo = new OrderInfo();
    public static volatile AdditionService additionService = new AdditionService();
    public static volatile TripState notifyManager = new TripState();
    public static volatile String lastNotice = "";
    public static volatile ArrayList routeShapePoints = new ArrayList();
    public static volatile ArrayList chatHistory = new ArrayList();
    public static volatile int mapLayerMode = 0;
    public static volatile String chatRoomId = "";
    public static volatile ArrayList pendingOrders = new ArrayList();
    public static volatile ArrayList reservedOrders = new ArrayList();
    public static volatile ArrayList cachedTrips = new ArrayList();
    public static volatile ItemCache connectionManager = new ItemCache();
    public static volatile String lastTopicName = "";
    public static volatile String lastTopicPayload = "";
    public static volatile boolean isSubscribed = false;
    public static volatile boolean isLoginPending = false;
    public static volatile boolean isLoggingOut = false;
    public static volatile VoucherInfo voucherInfo = null;
    /**
     * mqttInfo stays null until a getMqttInfo overload or setMqttInfo fills it. resetState puts a
     * new empty MqttInfoItem here, not null.
     */
    private static volatile MqttInfoItem mqttInfo = null;
    public static boolean isFirstLaunch = true;
    public static String deviceUuid = "";
    public static ServiceConfig serviceConfig;
    /**
     * logQueue is public and not final, so resetState checks it for null before clearing it.
     */
    public static ArrayList logQueue = new ArrayList();
    /**
     * This flag is read and written only through isBigDataEnabled and setBigDataEnabled, which log
     * every access under the BIG_DATA_INFO tag.
     */
    private static volatile boolean isBigDataButtonVisible = true;
    public static DispatchListState listManager = new DispatchListState();
    /**
     * gpsReady starts false, and resetState leaves it as it is.
     */
    private static boolean gpsReady;
    private static boolean isFenceActive = false;
    /**
     * heartbeatBaseSec is in seconds. getHeartbeatTimeoutMs multiplies it by 1000, giving 12000
     * with the starting value of 12.
     */
    private static int heartbeatBaseSec = 12;
    private static long lastHeartbeatTime = 0;
    private static double smoothedSpeed = 0.0d;
    private static double speedScale = 1.0d;
    public static String pushMessageId = "";
    public static volatile boolean isChasingOrder = false;
    public static volatile String lastCommand = "";
    public static volatile String orderStateCode = "0";
    private static volatile boolean locationListening = true;
    private static volatile boolean listDispatchPopupShowing = false;
    /**
     * lastSendTime and lastPingTime start at 0 and are tested against a 3000 window by
     * isLastSendExpired and isLastPingExpired. lastPingTime is not volatile.
     */
    private static volatile long lastSendTime = 0;
    private static long lastPingTime = 0;
    private static boolean isOrderNotifyOn = false;
    /**
     * pendingCancelLive starts out holding null, and resetState posts null back, so observers must
     * accept a null value.
     */
    public static final androidx.lifecycle.MutableLiveData pendingCancelLive = new androidx.lifecycle.MutableLiveData(null);
    public static volatile ArrayList alertMessages = new ArrayList();
    public static volatile boolean autoLogin = false;
    public static volatile String bidDetail = "";
    public static volatile int routeCheckMode = 0;
    public static volatile int popupMode = 0;
    public static volatile boolean isConnected = false;
    public static volatile boolean darkMode = false;
    public static volatile String deviceCode = "";
    public static volatile int deviceMode = 0;
    public static volatile String fcmToken = "";
    public static volatile String loginFailedMessage = "";
    public static volatile boolean isVerified = false;
    public static volatile boolean noteActive = false;
    public static volatile boolean powerOn = true;
    public static volatile boolean powerCut = false;
    public static volatile String powerCutMessage = "";
    public static volatile boolean regSuccess = false;
    /**
     * Lists declared from here down, such as handledWorkIds, pendingAcks and pendingMessages, are
     * not cleared by resetState. Neither are reservedOrders, historyList, chatHistory and
     * alertMessages above.
     */
    public static volatile ArrayList handledWorkIds = new ArrayList();
    public static volatile ArrayList notifyList = new ArrayList();
    public static volatile String notifyMid = "";
    public static volatile boolean isGpsAllowed = false;
    public static volatile boolean isOfflineMode = false;
    public static volatile boolean isSyncing = false;
    public static volatile String lastOrderState = "";
    public static volatile int pageIndex = 0;
    public static volatile int pageLength = 0;
    public static volatile String payBillFixFlag = "";
    public static volatile ArrayList pendingAcks = new ArrayList();
    public static volatile ArrayList pendingMessages = new ArrayList();
    public static volatile ArrayList postSvcIds = new ArrayList();
    public static volatile String showAllSvc = "";
    public static volatile int notDisturbFlag = 0;
    public static volatile int retryAttempt = 0;
    public static volatile int searchRadius = 5;
    public static volatile int sessionIndex = 0;
    public static volatile int spotQueueState = 0;
    public static volatile ArrayList<app.net2.UrlPage> settingWebList = new ArrayList<>();
    public static volatile boolean skipDoneListener = false;
    public static volatile String totalFareText = "";
    public static volatile String updateTipFlag = "";
    private static volatile String orderCompleteMessage = "";
    /**
     * settingsStore is an app.net2.TripState. This is a different type from the app.trip.TripState
     * held in notifyManager, although the simple names match.
     */
    private static volatile app.net2.TripState settingsStore = new app.net2.TripState();
    private static volatile long lastFetchTime = 0;
    private static volatile boolean faqEnabled = false;
    private static volatile boolean simpleBidMode = false;

    public static boolean isAirportTrip() {
        return isAirportTrip == 1;
    }

    public static boolean isLocationListening() {
        return locationListening;
    }

    public static boolean isOnDuty() {
        return onDuty == 1;
    }

    /**
     * Reads the text fields latitudeText and longitudeText, not the numeric ones. Both must be
     * non-null, non-empty, parse as doubles and be non-zero. For "23.5" and "121.4" it returns
     * true, and for "23.5" with "0" it returns false. A value of "abc" throws
     * NumberFormatException, which is caught, printed and turned into false. After resetState both
     * texts are null, so it returns false.
     */
    public static boolean hasValidLatLng() {
        String lngText;
        String latText = latitudeText;
        if (latText == null || (lngText = longitudeText) == null || latText.isEmpty() || lngText.isEmpty()) {
            return false;
        }
        try {
            double lat = Double.parseDouble(latitudeText);
            double lng = Double.parseDouble(longitudeText);
            if (lat != 0.0d) {
                return lng != 0.0d;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isBoarding() {
        return boardingFlag == 1;
    }

    /**
     * The comparison is exact, so " 10" or "010" do not count as "10".
     */
    public static boolean isTypeTen() {
        // typeCode starts as null and is set to "" by resetState, which the application's start runs.
        return typeCode.equals("10");
    }

    public static boolean isGpsReady() {
        return gpsReady;
    }

    /**
     * A target lying exactly on the equator or the prime meridian is treated as absent. For
     * example, (0.0, 121.4) returns false.
     */
    public static boolean hasTarget() {
        return (targetLatitude == 0.0d || targetLongitude == 0.0d) ? false : true;
    }

    /**
     * Tests the int verifyStatus for 1. It does not read the public boolean field named
     * isVerified, which is a separate value.
     */
    public static boolean isVerified() {
        return verifyStatus == 1;
    }

    public static boolean isPopupOpen() {
        return popupOpen;
    }

    public static boolean isListDispatchPopupShowing() {
        return listDispatchPopupShowing;
    }

    /**
     * This check and the next five all require dutyStatus 1, then the others look at dispatchMode.
     * isDutyBusy accepts 2 or 3, isDutyModeOne accepts 1, isDutyActive accepts 1 to 3,
     * isDutyModeFive accepts 5 and isDutyModeZero accepts 0. With dutyStatus 1 and dispatchMode 4,
     * only isDutyOn is true.
     */
    public static boolean isDutyOn() {
        return dutyStatus == 1;
    }

    public static boolean isDutyBusy() {
        int mode;
        // dispatchMode is read once into mode. Both comparisons then see the same value even if
        // another thread writes the field in between.
        return dutyStatus == 1 && ((mode = dispatchMode) == 2 || mode == 3);
    }

    public static boolean isDutyModeOne() {
        return dutyStatus == 1 && dispatchMode == 1;
    }

    public static boolean isDutyActive() {
        int mode;
        // The same single read of dispatchMode keeps the three comparisons consistent with each
        // other.
        return dutyStatus == 1 && ((mode = dispatchMode) == 1 || mode == 2 || mode == 3);
    }

    public static boolean isDutyModeFive() {
        return dutyStatus == 1 && dispatchMode == 5;
    }

    public static boolean isDutyModeZero() {
        return dutyStatus == 1 && dispatchMode == 0;
    }

    public static boolean isBigDataEnabled() {
        Log.d("BIG_DATA_INFO", "get: " + isBigDataButtonVisible);
        return isBigDataButtonVisible;
    }

    /**
     * True only for exactly "Y". equals is called on newOrderFlag, so it must not be null, and
     * resetState does not change it.
     */
    public static boolean isNewOrderFlag() {
        return newOrderFlag.equals("Y");
    }

    /**
     * Stages 1 and 9 count as busy, and stages 0 and 8 count as idle in the next method. Any other
     * stage, such as 2, is neither.
     */
    public static boolean isOrderStageBusy() {
        return orderStage == 1 || orderStage == 9;
    }

    public static boolean isOrderStageIdle() {
        return orderStage == 0 || orderStage == 8;
    }

    public static boolean isLastSendExpired(long now) {
        // now must come from the same clock as the value passed to setLastSendTime. With
        // lastSendTime at 10000, a now of 13000 is not expired and 13001 is. While lastSendTime is
        // still 0, any now above 3000 counts as expired.
        return now > lastSendTime + 3000;
    }

    /**
     * Applies the same 3000 rule as isLastSendExpired to lastPingTime. With lastPingTime at 5000,
     * a now of 8000 is not expired and 8001 is. now must come from the same clock as the value
     * passed to setLastPingTime.
     */
    public static boolean isLastPingExpired(long now) {
        return now > lastPingTime + 3000;
    }

    public static boolean isBusy() {
        return isBusy;
    }

    /**
     * ArrayList.contains compares with String.equals, so case and spacing must match exactly.
     */
    public static boolean hasTag(String tag) {
        return tagList.contains(tag);
    }

    public static boolean isDutyBlocked() {
        return dutyStatus == -3;
    }

    /**
     * The contains check keeps a tag from being stored twice. resetState empties tagList.
     */
    public static void addTag(String tag) {
        if (!tagList.contains(tag)) {
            tagList.add(tag);
        }
    }

    /**
     * Requires both dutyStatus 0 and orderStage 8. Stage 0 alone does not qualify here, even
     * though isOrderStageIdle accepts it.
     */
    public static boolean isOffDutyIdle() {
        return dutyStatus == 0 && orderStage == 8;
    }

    /**
     * Uses System.currentTimeMillis, so lastActiveTime must be set from the same clock. The window
     * is 300000 ms, which is five minutes. While lastActiveTime is still 0, this returns true.
     */
    public static boolean isActiveTimeout() {
        return System.currentTimeMillis() > lastActiveTime + 300000;
    }

    public static boolean isCarpool() {
        return isCarpool == 1;
    }

    // Builds "/N|S/<deg><min>/E|W/<deg><min>/HHmmss/ddMMyy" from the current position.
    public static String buildLocationString() {
        // Each coordinate is split into whole degrees and decimal minutes. 23.5 gives 23 and 30.0,
        // written "2330.000000"; -121.25 gives W, 121 and 15.0, written "12115.000000". Degrees
        // are not padded.
        double currentLongitude = getCurrentLongitude();
        double currentLatitude = getCurrentLatitude();
        // A coordinate of exactly 0 is written as S or W, since only values above 0 give N or E.
        String latHemisphere = currentLatitude > 0.0d ? "N" : "S";
        String lngHemisphere = currentLongitude > 0.0d ? "E" : "W";
        int latDegrees = (int) Math.abs(currentLatitude);
        double latMinutes = (Math.abs(currentLatitude) - latDegrees) * 60.0d;
        int lngDegrees = (int) Math.abs(currentLongitude);
        double lngMinutes = (Math.abs(currentLongitude) - lngDegrees) * 60.0d;
        // Minutes under 10 get a leading zero, so 5.5 becomes "05.500000". String.format uses the
        // default locale, so where the decimal separator is a comma the minutes come out as
        // "30,000000".
        String latMinutesText = latMinutes < 10.0d ? "0" + String.format(Locale.getDefault(), "%.6f", Double.valueOf(latMinutes)) : String.format(Locale.getDefault(), "%.6f", Double.valueOf(latMinutes));
        String lngMinutesText = lngMinutes < 10.0d ? "0" + String.format(Locale.getDefault(), "%.6f", Double.valueOf(lngMinutes)) : String.format(Locale.getDefault(), "%.6f", Double.valueOf(lngMinutes));
        String latText = "" + latDegrees + latMinutesText;
        String lngText = "" + lngDegrees + lngMinutesText;
        // Time is formatted as 24-hour HHmmss and date as ddMMyy, both in the device's default
        // time zone.
        return "/" + latHemisphere + "/" + latText + "/" + lngHemisphere + "/" + lngText + "/" + new SimpleDateFormat("HHmmss", Locale.getDefault()).format(new Date()) + "/" + new SimpleDateFormat("ddMMyy", Locale.getDefault()).format(new Date());
    }

    public static boolean isFenceActive() {
        return isFenceActive;
    }

    public static int getLastStatus() {
        return lastStatus;
    }

    public static boolean isDutyReady() {
        return dutyStatus == 0;
    }

    public static boolean isTripStarted() {
        return isTripStarted;
    }

    public static void setLocationListening(boolean listening) {
        locationListening = listening;
    }

    public static androidx.lifecycle.MutableLiveData getOrderCountLive() {
        return orderCountLive;
    }

    public static void setSmoothedSpeed(double speed) {
        smoothedSpeed = speed;
    }

    public static double getSpeedScale() {
        return speedScale;
    }

    public static void setLastHeartbeatTime(long time) {
        lastHeartbeatTime = time;
    }

    public static int getHeartbeatTimeoutMs() {
        return heartbeatBaseSec * 1000;
    }

    public static void setDriverProfile(DriverProfile profile) {
        driverProfile = profile;
    }

    public static double getSmoothedSpeed() {
        return smoothedSpeed;
    }

    public static void setGpsReady(boolean ready) {
        gpsReady = ready;
    }

    public static long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public static void setOrderNotifyOn(boolean on) {
        isOrderNotifyOn = on;
    }

    public static DriverProfile getDriverProfile() {
        return driverProfile;
    }

    public static void setPopupOpen(boolean open) {
        popupOpen = open;
    }

    public static String getGprsNo() {
        return gprsNo;
    }

    public static void setLastActiveTime(long time) {
        lastActiveTime = time;
    }

    public static double getCurrentLatitude() {
        return useFilteredLocation ? filteredLatitude : rawLatitude;
    }

    public static void setListDispatchPopupShowing(boolean showing) {
        Log.d("LIST_MANAGER", "listDispatchPopupShowing: " + showing);
        listDispatchPopupShowing = showing;
    }

    public static double getCurrentLongitude() {
        return useFilteredLocation ? filteredLongitude : rawLongitude;
    }

    public static void setLastSendTime(long time) {
        lastSendTime = time;
    }

    /**
     * Reads the preference on every call, with "" as the default when the key is absent.
     * hasHelpWebUrl does the same read and returns true only for a non-empty value.
     */
    public static String getHelpWebUrl(Context context) {
        return PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "helpWebUrl", "");
    }

    public static void setMqttInfo(MqttInfoItem info) {
        mqttInfo = info;
    }

    public static androidx.lifecycle.MutableLiveData getWaitCountLive() {
        return waitCountLive;
    }

    public static void setBigDataEnabled(boolean enabled) {
        Log.d("BIG_DATA_INFO", "set: " + enabled);
        isBigDataButtonVisible = enabled;
    }

    /**
     * Creates an empty MqttInfoItem when none is held. After that, getMqttInfo(Context) finds a
     * non-null value and never parses the stored preferences, so whichever overload runs first
     * decides the content. setMqttInfo(null) lets the Context overload load from preferences
     * again.
     */
    public static MqttInfoItem getMqttInfo() {
        if (mqttInfo == null) {
            mqttInfo = new MqttInfoItem();
        }
        return mqttInfo;
    }

    public static void setLastPingTime(long time) {
        lastPingTime = time;
    }

    /**
     * Parses the "mqtt_vars" preference, defaulting to "", only while mqttInfo is null. Later
     * calls return the cached item unchanged.
     */
    public static MqttInfoItem getMqttInfo(Context context) {
        if (mqttInfo == null) {
            mqttInfo = MqttInfoItem.parseMqttInfo(PrefsHelper.readString(context, PrefsHelper.mqttVarsPrefs, "mqtt_vars", ""));
        }
        return mqttInfo;
    }

    public static void setFenceActive(boolean active) {
        isFenceActive = active;
    }

    public static String getDriverMvpn() {
        return driverMvpn;
    }

    public static String getNickname() {
        return nickname;
    }

    public static androidx.lifecycle.MutableLiveData getChatCountLive() {
        return chatCountLive;
    }

    public static PushDataMap getPushDataMap() {
        return pushDataMap;
    }

    // Returns the last station in stationList whose title (the zone id) matches, or null.
    public static RouteStop findRouteStop(String id) {
        // The loop does not stop at the first hit, so when ids repeat the last matching stop is
        // returned. An empty stationList returns null.
        RouteStop found = null;
        for (int i = 0; i < stationList.size(); i++) {
            RouteStop stop = (RouteStop) stationList.get(i);
            // Every element must be a RouteStop with a non-null title. A null id argument never
            // matches, so the method returns null.
            if (stop.title.equals(id)) {
                found = stop;
            }
        }
        return found;
    }

    public static boolean hasHelpWebUrl(Context context) {
        if (PrefsHelper.readString(context, PrefsHelper.dphVarsPrefs, "helpWebUrl", "").isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * True only for exactly "1". vehicleStatus starts as "" and resetState sets it back to "", so
     * this is false until the status is set. A null vehicleStatus would throw.
     */
    public static boolean isVehicleOnline() {
        return vehicleStatus.equals("1");
    }

    /**
     * Lists are cleared in place, so any holder of orderList or stationList sees them empty.
     * Objects such as pushDataMap, stopList, orderInfo, configJson and mqttInfo are replaced, so
     * references taken earlier keep their old contents. Field writes take effect at once, while
     * LiveData values go out through postValue and reach observers later on the main thread.
     */
    public static void resetState() {
        heartbeatSeconds = 30;
        userId = null;
        fleetId = null;
        accountName = null;
        driverRole = null;
        channelId = null;
        driverMid = null;
        gprsNo = null;
        companyName = null;
        carModel = null;
        plateNo = null;
        serverHost = null;
        serverPort = null;
        carId = null;
        driverMvpn = null;
        shiftId = null;
        nickname = null;
        virtualOpenTarget = "none";
        virtualAppId = "";
        contactName = "";
        billingCode = "";
        vehicleStatus = "";
        messageText = "";
        configJson = new JSONObject();
        sessionId = null;
        phoneNumber = "";
        orderId = "";
        driverId = "";
        carNumber = "";
        orderStatus = -1;
        destination = "";
        pickupAddress = "";
        dropoffAddress = "";
        startAddress = "";
        meterMode = "";
        typeCode = "";
        tripNote = "";
        fareText = "";
        currentSpeed = 0.0d;
        // One boxed Integer 0 is shared by the three counter posts below.
        Integer zero = 0;
        minDistance = 0;
        lastStatus = 0;
        balanceText = "0";
        pointsText = "0";
        creditText = "0";
        timeoutSec = 60;
        timeLimitFactor = 1.5d;
        isCarpool = 0;
        isAirportTrip = 0;
        popupOpen = false;

        if (orderCountLive != null) {
            orderCountLive.postValue(zero);
        }

        if (waitCountLive != null) {
            waitCountLive.postValue(zero);
        }

        if (chatCountLive != null) {
            chatCountLive.postValue(zero);
        }

        shareCode = "";
        isLocating = false;
        rawLatitude = 0.0d;
        rawLongitude = 0.0d;
        useFilteredLocation = false;
        filteredLatitude = 0.0d;
        filteredLongitude = 0.0d;
        mapStyle = "";
        isPaused = false;
        zoomLevel = 5;
        isNavigating = false;
        isMapReady = false;
        routeStep = 0;
        messageCursor = 0;
        isSignedIn = false;
        isNetworkAllowed = true;
        dutyStatus = -5;
        // The int field already reads -5 at this point, but dutyStatusLive observers receive -5
        // only when the posted value is delivered.
        dutyStatusLive.postValue(-5);
        orderStage = 9;
        rideLiveData.postValue(9);
        pickupStatus = 0;
        lastUploadTime = 0L;
        tripState = 0;
        paymentType = 0;
        fareType = 0;
        dispatchMode = 0;
        chatUnread = 0;
        cancelReason = 0;
        boardingFlag = 0;
        listVersion = 0;
        // recentOrders is cleared rather than replaced, so existing references to the list stay
        // valid.
        recentOrders.clear();
        sortOrder = 8;
        idleSeconds = 0;
        lastMessage = null;
        cacheKey = null;
        activeWorkId = "";
        lastTopic = null;
        lastPayload = null;
        latitudeText = null;
        longitudeText = null;
        unsentCount = 0;
        userToken = null;
        lastSyncTime = 0L;
        retryIndex = 0;
        networkType = 0;
        isPendingRefresh = false;
        lastRefreshTime = 0L;
        queueSize = 0;
        companyId = null;
        seatCount = 0;
        batteryLevel = 0;
        carNo = null;
        lastAlert = "";
        verifyStatus = 0;
        dispatchState = 0;
        shiftStatus = 0;
        onDuty = 0;
        inviteCount = 0;
        extraInfo = null;
        contactPhone = null;
        cancelCount = 0;
        lastErrorCode = 0;
        pollInterval = 0;
        textSizeOffset = 0;
        ackCount = 0;
        debugMode = false;
        pendingOrderCount = 0;
        hasPendingOrder = false;
        loadingLive.postValue(Boolean.FALSE);
        minDistance = 0;
        isTripStarted = false;
        currentSpeed = 0.5d;
        maxRouteCount = 10;
        maxChatCount = 10;
        lastPushId = "";
        loadingState = 0;
        retryLimit = 0;
        pushDataMap = new PushDataMap();
        lastAck = -1;
        connectTimeoutMs = 10000;
        readTimeoutMs = 10000;
        writeTimeoutMs = 10000;
        pingTimeoutMs = 10000;
        maxBatchSize = 40;
        bannerIndex = 0;
        isBusy = false;
        lastError = "";
        isSilent = false;
        isTestMode = false;
        serverTag = "";
        scoreText = "0";
        nameFilter = "";
        regionName = "";
        channelName = "";
        memberId = "";
        stopList = new StopList();
        orderInfo = new OrderInfo();
        additionService = new AdditionService();
        notifyManager = new TripState();
        lastNotice = "";
        routeShapePoints.clear();
        mapLayerMode = 0;
        orderList.clear();
        // locationStore keeps its instance and is reset in place with the application object from
        // MainApplication.Companion.getInstance().
        locationStore.reset(MainApplication.Companion.getInstance());
        routeList.clear();
        alertList.clear();
        pointList.clear();
        stationList.clear();
        tagList.clear();
        lastLocateTime = 0L;
        pendingOrders.clear();
        cachedTrips.clear();
        // connectionManager is emptied through clearAll rather than replaced.
        connectionManager.clearAll();
        lastTopicName = "";
        lastTopicPayload = "";
        isLoginPending = false;
        isDisconnecting = false;
        voucherInfo = null;
        // A fresh empty item, not null, is stored here. As a result, getMqttInfo(Context) does not
        // reload from preferences after a reset.
        mqttInfo = new MqttInfoItem();
        ArrayList queue = logQueue;
        if (queue != null) {
            queue.clear();
        }
        lastCommand = "";
        // listManager is a single shared instance and is cleared in place.
        listManager.clear();
        setFenceActive(false);
        setOrderNotifyOn(false);
        // Posting null restores the starting value of pendingCancelLive.
        pendingCancelLive.postValue(null);
    }

    public static int getDispatchMode() {
        return dispatchMode;
    }

    public static int getChatUnread() {
        return chatUnread;
    }

    public static int getCancelReason() {
        return cancelReason;
    }

    public static int getBoardingFlag() {
        return boardingFlag;
    }

    public static int getListVersion() {
        return listVersion;
    }

    public static int getInviteCount() {
        return inviteCount;
    }

    public static void setInviteCount(int count) {
        inviteCount = count;
    }

    public static String getNewOrderFlag() {
        return newOrderFlag;
    }

    public static String getPointsText() {
        return pointsText;
    }

    public static int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public static int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public static int getWriteTimeoutMs() {
        return writeTimeoutMs;
    }

    public static int getPingTimeoutMs() {
        return pingTimeoutMs;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    public static ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public static StopList getStopList() {
        return stopList;
    }

    public static OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public static AdditionService getAdditionService() {
        return additionService;
    }

    public static TripState getNotifyManager() {
        return notifyManager;
    }

    public static String getOrderCompleteMessage() {
        return orderCompleteMessage;
    }

    public static app.net2.TripState getSettingsStore() {
        return settingsStore;
    }

    // A fetch that starts records its start time, which getLastFetchTime returns.
    public static void setFetching(boolean on) {
        // Passing false leaves lastFetchTime unchanged, so it keeps the start time of the most
        // recent fetch, in System.currentTimeMillis units.
        if (on) {
            lastFetchTime = System.currentTimeMillis();
        }
    }

    public static long getLastFetchTime() {
        return lastFetchTime;
    }

    public static boolean isFaqEnabled() {
        return faqEnabled;
    }

    /** Waiting for orders: duty ready with the meter free, the state DphTaskManager pulls the instant orders in. */
    public static boolean isGrabMode() {
        // Needs dutyStatus 0 together with orderStage 1 or 9. Right after resetState, dutyStatus
        // is -5, so this is false even though orderStage is 9.
        return isDutyReady() && isOrderStageBusy();
    }

    public static boolean isSimpleBidMode() {
        return simpleBidMode;
    }
}
