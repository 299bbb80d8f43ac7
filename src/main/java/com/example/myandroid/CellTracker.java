/*
 * Runs a map activity that samples phone radio, location, GPS and battery state, shows it as
 * eleven status text lines over a map, and logs it to CSV files in a CellTracker folder on
 * external storage. Listener, receiver and task objects created in the field initializers receive
 * this activity. The package-visible state fields are shared between them and the display and
 * logging methods here. onCreate binds views and system services, onResume reloads settings, opens
 * files and registers listeners, and onPause detaches the listeners but keeps the files open.
 * onDestroy or finishApp closes the files. Cell and GPS files roll over to a new timestamped file
 * after 3334 data rows, and menu items toggle map mode, centering, update rate and which files are
 * written.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class CellTracker extends MapActivity {
	/**
	 * Reason code of the last row that writeCellRow wrote successfully. It lets a TOUCH row be
	 * skipped when the previous row was also TOUCH.
	 */
	private UpdateReason lastWriteReason = UpdateReason.NOREASON;
	public static final String LOG_TAG = MapActivity.class.getSimpleName();
	static boolean DEBUG = false;  // general debugging enabled
	static boolean verboseFlag = false;
	/**
	 * Frames of a text spinner appended to each status line. Callers index it with counter++ & 3,
	 * which cycles 0 to 3 and stays in range even after the int counter wraps negative.
	 */
	static final String[] SPINNER_FRAMES = { "|", "/", "-", "\\" };
	static boolean cellWriteEnabled = true;  // enables writing to cell data file
	static boolean gpsWriteEnabled = true;  // enables writing GPS lines to data file
	static boolean nmeaWriteEnabled = true;  // enables writing NMEA lines to NMEA file
	static boolean soundEnabled = false;  // enables sound playing
	static double baseLat = 0.0;  // last phone latitude in degrees
	static double baseLon = 0.0;  // last phone longitude in degrees
	/**
	 * Filled by the first distanceMeters or updateNetworkLine call that finds it zero, then reused
	 * for every later pair of points. All distances therefore use the longitude scale of that
	 * first latitude.
	 */
	private static double cosBaseLat = 0.0;  // cached cosine of the mean latitude
	/**
	 * Directory caches shared by all instances. sdCardDir is set by getAppDir, appDirCache only
	 * records that getAppDir has run, and each subdirectory is filled the first time its file type
	 * is opened.
	 */
	public static File sdCardDir = null;
	public static File appDirCache = null;
	public static File cellDir = null;
	public static File gpsDir = null;
	public static File crashDir = null;
	public String baseStationFileName = "base_station_coordinates.csv";
	private int locationIntervalMs = 2000;  // minimum gps update interval
	private float locationMinDistance = 20.0F;  // minimum location update distance in meters
	boolean autoCenter = true;  // enables map auto centering
	private String cellFileName;
	private String gpsFileName;
	String crashFileName;
	File crashFile;
	private File cellFile;
	private File gpsFile;
	/**
	 * Sector labels indexed by sectorIndex (0 to 3). The same index selects baseIcons and
	 * mmapIcons in the overlay methods.
	 */
	static final String[] SECTOR_NAMES = {
	   "  ",  "SW",  "NW",  "E "
	};
	/**
	 * Indexed by antennaSide + 1, so -1 shows R, 0 a blank and 1 L. updateCellLine prints blanks
	 * for any other value.
	 */
	static final String[] SIDE_MARKS = {
        "R", " ", "L"
    };
	TextView cellView = null;
	TextView cdmaView = null;
	TextView evdoView = null;
	TextView locationView = null;
	TextView satelliteView = null;
	private TextView networkLineView = null;
	private TextView mmapView = null;
	private TextView ipView = null;
	TextView batteryView = null;
	TextView lteCellView = null;
	TextView lteView = null;
	ActionBar actionBar;
	private SharedPreferences prefs = null;
	private TelephonyManager telephonyManager = null;
	private boolean phoneListening = false;
	int baseStationIndex = -1;
	BaseStationLookup baseStationLookup = null;
	int phoneType = 0;  // see TelephonyManager.getPhoneType()
	private String operator = "";
	String operatorName = "";
	private String simOperator = "";
	private String simOperatorName = "";
	int mcc = -1;  // mobile country code
	int mnc = -1;  // mobile network code
	int lastMnc = -1;  // MNC read from the SIM
	boolean showLteDetail = false;
	boolean isGsm = false;
	boolean isVerizon = false;
	boolean isGsmOrLte = false;
	boolean isCdma = false;
	boolean hasLteSignal = false;
	boolean hadLteSignal = false;
	int cdmaSid = 0;
	int cdmaNid = 0;
	int cdmaBid = 0;
	int lastCdmaSid = 0;
	int lastCdmaNid = 0;
	int lastCdmaBid = 0;
	int antennaSide = 0;  // -1 == right, 0 == none, 1 == left (any other value == antenna side is ignored)
	int sectorIndex;  // index into SECTOR_NAMES and the marker icons
	int lastCdmaSector;
	boolean fixedBaseFlag;
	boolean tableBaseFlag;
	/**
	 * Integer.MAX_VALUE marks a code that has not arrived yet. While either code still holds it,
	 * writeCellRow writes -1,-1 in place of base coordinates.
	 */
	int rawLatCode = Integer.MAX_VALUE;  // last latitude code in quarter-seconds
	int rawLonCode = Integer.MAX_VALUE;  // last longitude code in quarter-seconds
	int cdmaDbm = 0;
	int cdmaEcIo = 0;
	int gsmSignal = 0;
	int gsmLac = 0;
	int gsmCid = 0;
	int gsmCidRaw = 0;
	int gsmRnc = 0;
	int gsmPsc = 0;
	int gsmBer = 0;
	int lastGsmLac = 0;
	int lastGsmCid = 0;
	int gsmAsu = 0;  // gsm signal strength in 0-31 units
	int gsmBitErrorRate = 0;  // gsm bitErrorRate in default cell units
	int evdoDbm = 0;
	int evdoEcIo = 0;
	int evdoSnr = 0;
	boolean lastFixGps = false;
	boolean previousFixGps = false;
	boolean wifiFix = false;
	private String localIp = null;
	String remoteIp = null;
	private boolean useActionBar = true;  // by default, use the action bar in SDK API >= 11
	long lastScreenTouchMs = 0;
	private long lastTouchEventMs = 0;
	ConnectivityManager connectivityManager = null;
	int networkMcc = 0;
	int networkMnc = 0;
	int lteTac = 0;
	int lteCi = 0;
	int ltePci = 0;
	int lteTimingAdvance = 0;
	/**
	 * LTE signal fields use -1 for not available. readNetworkInfo resets all five to -1 whenever
	 * the network type is not LTE.
	 */
	int lteSs = -1;
	int lteRsrp = -1;
	int lteRsrq = -1;
	int lteRssnr = -1;
	int lteCqi = -1;
	int signalTimingAdvance = -1;
	int networkType = 0;
	int dataState = 0;
	String networkLocationType = null;
	String networkLocationSource = null;
	String travelState = null;
	LocationManager locationManager = null;
	private boolean locationListening = false;
	double baseLatitude;
	double baseLongitude;
	boolean hasBaseStation;
	double gpsAltitude = 0.0;
	float gpsAccuracy = 0.0f;
	float gpsVelocity = 0.0f;
	float gpsBearing = 0.0f;
	String fixProvider = "none";
	double drawnLat = 0.0;
	double drawnLon = 0.0;
	double gpsDeltaRange = 0.0;
	int skippedRedraws = 0;
	int mapZoom = 0;
	int unusedIntF = 0;
	boolean satelliteMode = true;
	private boolean largeStep = false;  // if true, location updates need a 100 m move instead of 20 m
	private boolean longTime = false;  // if true, update every 10 sec instead of 2
	long nowMs = 0;
	long lastCellMs = 0;
	long lastSignalMs = 0;
	long lastNetworkMs = 0;
	long lastFixMs = 0;
	private boolean gpsStatusListening = false;
	private boolean nmeaListening = false;
	/**
	 * Open output streams, or null when the file is closed or could not be opened. Every writer
	 * checks for null first, so a failed open turns off writing to that file.
	 */
	FileOutputStream cellStream = null;
	FileOutputStream gpsStream = null;
	FileOutputStream crashStream = null;
	/**
	 * cellRowCount numbers rows across all cell files and becomes the id column. cellLinesWritten
	 * restarts at zero with each new file and drives the rollover.
	 */
	private int cellRowCount = 0;
	int cellLinesWritten = 0;
	private int gpsRowCount = 0;
	private int gpsLinesWritten = 0;
	int cellSpinner = 0;
	int cdmaSpinner = 0;
	int evdoSpinner = 0;
	int locationSpinner = 0;
	int batterySpinner = 0;
	private int netSpinner = 0;
	int satSpinner = 0;
	private int mmapSpinner = 0;
	int netTypeSpinner = 0;
	int lteSpinner = 0;
	private int ipSpinner = 0;
	int satsUsed = 0;
	int satsTracked = 0;
	int shownSatsUsed = 0;
	int shownSatsTracked = 0;
	int nmeaSpinnerA = 0;
	String gpsEventTime = "";
	/**
	 * Re-entry guards, set while writeCellRow and writeGpsRow are writing a row.
	 */
	private boolean writingCell = false;
	private boolean writingGps = false;
	MapView mapView = null;
	MapController mapController = null;
	MyLocationOverlay myLocationOverlay = null;
	private boolean overlayStarted = false;
	GeoPoint baseGeoPoint = null;  // current map centering target
	String cellLineCache = "";  // holds last cell line
	String cdmaLineCache = "";  // holds last cdma line, cleared after the evdo line is shown
	String gpsLineCache = "";  // holds last gps line, cleared after the satellite line is shown
	String satLineCache = "";  // holds last satellite line
	DecimalFormat latFormat = new DecimalFormat("##0.00000");  // 5 digit precision latitude
	DecimalFormat lonFormat = new DecimalFormat("###0.00000");  // 5 digit precision longitude
	DecimalFormat speedFormat = new DecimalFormat("#0.00");
	Handler uiHandler = null;
	private ToneGenerator toneGenerator = null;
	// Methods looked up by reflection
	Method cellInfoTimeStampMethod = null;
    Method timeStampToStringMethod = null;
    private Method networkTypeNameMethod = null;
    /**
     * Four marker variants each, indexed 0 to 3 like SECTOR_NAMES. Index 0 is the fallback for any
     * index outside that range.
     */
    Drawable baseIcons[] = new Drawable[4];
    Drawable mmapIcons[] = new Drawable[4];
    OverlayItem baseOverlayItem = null;
    OverlayItem mmapOverlayItem = null;
	MarkerOverlay overlayManager ;
	int unusedCounterA = 0;
	int unusedCounterB = 0;
	int unusedCounterC = 0;
	int unusedCounterD = 0;
	int unusedCounterE = 0;
	int unusedCounterF = 0;
	int unusedCounterG = 0;
	int unusedCounterH = 0;
	/**
	 * Posted by keepScreenOn 60 seconds after the latest accepted call. Each post first removes
	 * the pending copy, so only one is queued.
	 */
	Runnable screenDimTask = new ScreenDimTask(this);
	private View.OnLongClickListener cellLongClickListener = new CellLongClickListener(this);
	private View.OnLongClickListener infoLongClickListener = new InfoLongClickListener(this);
    private BroadcastReceiver batteryReceiver = new CellTrackerReceiver(this);
    private PhoneStateListener phoneStateListener = new CellStateListener(this);
    private LocationListener locationListener = new TrackerLocationListener(this);
    private GpsStatus.Listener gpsStatusListener = new GpsStatusListener(this);
	private GpsStatus.NmeaListener nmeaListener = new NmeaListenerImpl(this);
	/**
	 * Names for MMAP status codes -5 through 1, looked up at index status + 5 by updateMmapLine.
	 * For example, -1 shows SEARCHING and 1 shows NOT FOUND.
	 */
	String[] ioStatusNames = { "I/O EXP", "PROTOCOL", "MALFORMED", "TIMEOUT", "SEARCHING", "OK", "NOT FOUND" };
	/**
	 * Posted by finishApp 10 seconds after an exit message is shown.
	 */
	private Runnable exitTask = new ExitTask(this);
	// ============================================================    /*
	// ============================================================    **  CellTracker Variables and Constants
	// ============================================================    */
    // MMAP request header values
    int logFormatVersion = 21;
    /**
     * Format version and revision written into each MMAP request and compared with the first three
     * bytes of each reply. A mismatch is only logged.
     */
    int logFormatRevision = 27;
    // Mobile Maps (MMAP) specific item
    int mmapRequestType = 4;
    /**
     * Filled by readMmapData only when the reply status is 0. Otherwise they keep the previous
     * result.
     */
    double mmapLat;
    double mmapLon;
    int mmapStatus;
    int mmapAccuracy;
    String mmapUrl = "http://www.google.com/glm/mmap";
    // Battery and Power
    int batteryPlugType;
    int batteryLevel;
    float batteryVoltage;
    float batteryTemp;
    String batteryTech;
    Menu optionsMenu;
    // ============================================================    /*
    // ============================================================    **  CellTracker methods  
    // ============================================================    */
    static GeoPoint toGeoPoint(double lat, double lon) {
        // Converts degrees to the integer microdegrees that GeoPoint stores, rounding to nearest:
        // 37.1234567 becomes 37123457.
        int lat_e6 = (int)Math.round(lat * 1E6);
        int lon_e6 = (int)Math.round(lon * 1E6);
        return new GeoPoint(lat_e6, lon_e6);
    }
    /**
     * Converts degrees to quarter-seconds of arc: 3600 arc-seconds times 4 is 14400 units per
     * degree, so 1.5 degrees becomes 21600.
     */
    private static int toQuarterSeconds(double degree) {
        return (int)Math.round(degree * 14400.0);
    }
    /**
     * Rewrites the window flags and restarts the dimming timer only on the first call or when at
     * least 1000 ms have passed since the last accepted call. This method uses uiHandler, so it
     * must not run before onCreate creates it.
     */
    private void keepScreenOn() {
    	// Keep the screen on, at most once per second
        if (lastScreenTouchMs <= 0 || System.currentTimeMillis() >= lastScreenTouchMs + 1000) {
        	lastScreenTouchMs = System.currentTimeMillis();
	        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	        // use the system brightness setting
	        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	        getWindow().setAttributes(layoutParams);
	        // set a timer to dim screen to save battery
	        uiHandler.removeCallbacks(screenDimTask);
	        uiHandler.postDelayed(screenDimTask, 60000);  // refresh timer to 60 second screen reset
	        if (DEBUG) Log.i("setupScreenBright", "Screen Dimmer Timer set");
        }
	}

	// ============================================================ Activity life cycle 
	/** Called when the activity is first created. */
    @Override public void onCreate(Bundle savedInstanceState) {
    	// The order of setup matters. The layout must be set before initialize looks up the text
    	// views. uiHandler must exist before initialize, because a toast from readNetworkInfo
    	// calls keepScreenOn. setupMapView must run before the marker overlay is added to
    	// mapView's overlay list.
    	if (DEBUG) Log.i("onCreate", "******************************************** onCreate");
        if (DEBUG) Log.i("onCreate", "in [onCreate()]... " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Values from a saved instance are read here, but onResume then overwrites all of them
        // from SharedPreferences.
        if (savedInstanceState != null) {
        	// Recover saved values from a previous instance
        	mapZoom = savedInstanceState.getInt("Zoom", 14);
        	satelliteMode = savedInstanceState.getBoolean("Satellite", true);
        	autoCenter = savedInstanceState.getBoolean("Centering", true);
        	longTime = savedInstanceState.getBoolean("LongTime", true);
        	largeStep = savedInstanceState.getBoolean("LargeStep", true);
        	cellWriteEnabled = savedInstanceState.getBoolean("CellWrite", true);
        	gpsWriteEnabled = savedInstanceState.getBoolean("GpsWrite", true);
        	nmeaWriteEnabled = savedInstanceState.getBoolean("NmeaWrite", true);
        	soundEnabled = savedInstanceState.getBoolean("Sound", false);
        	// Interval and distance follow the flags: 10 s or 2 s, and 100 m or 20 m.
        	locationIntervalMs = (longTime) ? 10000 : 2000;
        	locationMinDistance = (largeStep) ? 100.0f : 20.0f;
    		if (DEBUG) Log.e("recoverInstanceState", stateSummary("recoverInstanceState"));
        }
        setContentView(R.layout.main);
        prefs = getPreferences(MODE_PRIVATE);
        uiHandler = new Handler();
        initialize();
        setupMapView();
        // Action bar and long-click handling need SDK API >= 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// Disable use of Action Bar if useActionBar set 'false'
	        if (useActionBar) {
	            // getActionBar may return null, so the title is hidden only when a bar exists.
	            actionBar = getActionBar();
	            if (actionBar != null) {
	                actionBar.setDisplayShowTitleEnabled(false);
	            }
	        }
	        // Setup long-click handling for changing display update method
	        findViewById(R.id.txt_message_1).setOnLongClickListener(cellLongClickListener);
	        findViewById(R.id.txt_message_9).setOnLongClickListener(infoLongClickListener);
	        findViewById(R.id.txt_message_10).setOnLongClickListener(infoLongClickListener);
	        findViewById(R.id.txt_message_11).setOnLongClickListener(infoLongClickListener);
        }
        // Setup screen maintenance
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View mainView = getWindow().getDecorView();
        // setup crash handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Setup static reflection for SDK version dependent operations
        try {
        	// Each reflective lookup has its own try block, so one missing class or method leaves
        	// only its own field null. setAccessible allows the later calls even where the target
        	// is not public.
        	@SuppressWarnings("rawtypes")
			Class cellInfoClass = Class.forName("android.telephony.CellInfo");
			cellInfoTimeStampMethod = cellInfoClass.getDeclaredMethod("getTimeStampType");
			 if (DEBUG) Log.v("getMethodsByReflection", "getMethod success: " + cellInfoTimeStampMethod);
		} catch (NoSuchMethodException e) {
			Log.e("getMethodsByReflection", "NoSuchMethodException getTimeStampType " + e);
		} catch (ClassNotFoundException e) {
			Log.e("getMethodsByReflection", "ClassNotFoundException CellInfo "  + e);
		}
        try {
			@SuppressWarnings("rawtypes")
			Class cellInfoClass = Class.forName("android.telephony.CellInfo");
			timeStampToStringMethod = cellInfoClass.getDeclaredMethod("timeStampTypeToString", int.class);
			timeStampToStringMethod.setAccessible(true);
			 if (DEBUG) Log.v("getMethodsByReflection", "getMethod success: " + timeStampToStringMethod);
		} catch (NoSuchMethodException e) {
			Log.e("getMethodsByReflection", "NoSuchMethodException timeStampTypeToString " + e);
		} catch (ClassNotFoundException e) {
			Log.e("getMethodsByReflection", "ClassNotFoundException CellInfo "  + e);
		}

        try {
			@SuppressWarnings("rawtypes")
			Class networkClass = Class.forName("android.telephony.TelephonyManager");
			networkTypeNameMethod = networkClass.getDeclaredMethod("getNetworkTypeName", int.class);
			networkTypeNameMethod.setAccessible(true);
			 if (DEBUG) Log.v("getMethodsByReflection", "getMethod success: " + networkTypeNameMethod);
		} catch (NoSuchMethodException e) {
			Log.e("getMethodsByReflection", "NoSuchMethodException getNetworkTypeName " + e);
		} catch (ClassNotFoundException e) {
			Log.e("getMethodsByReflection", "ClassNotFoundException CellInfo "  + e);
		}
        // build marker objects
        List<Overlay> mapOverlays = mapView.getOverlays();
        // Marker drawables come in four orientations that match the SECTOR_NAMES indices.
        // baseIcons[0] is also the default marker handed to MarkerOverlay.
        baseIcons[0] = this.getResources().getDrawable(R.drawable.circlered_small);
        baseIcons[1] = this.getResources().getDrawable(R.drawable.circlered_small_030);
        baseIcons[2] = this.getResources().getDrawable(R.drawable.circlered_small_150);
        baseIcons[3] = this.getResources().getDrawable(R.drawable.circlered_small_270);
        mmapIcons[0] = this.getResources().getDrawable(R.drawable.cat_favicon_transparent);
        mmapIcons[1] = this.getResources().getDrawable(R.drawable.cat_favicon_030);
        mmapIcons[2] = this.getResources().getDrawable(R.drawable.cat_favicon_150);
        mmapIcons[3] = this.getResources().getDrawable(R.drawable.cat_favicon_270);
        overlayManager = new MarkerOverlay(baseIcons[0], this);
        mapOverlays.add(overlayManager);
        // Setup base station lookup
        baseStationLookup = new BaseStationLookup(baseStationFileName);
        baseStationIndex = baseStationLookup.load();
    }  // End method onCreate()
    /**
     * Binds the eleven status views and fetches the system services only when they are still null,
     * so repeated calls reuse them. It then reads SIM and network operator data and starts the IP
     * lookup, which fills the first network and IP lines. readNetworkInfo requires
     * telephonyManager to be non-null.
     */
    private void initialize() {
    	if (DEBUG) Log.d("initialize", "in [initialize()]...");
    	cellView = (TextView) findViewById(R.id.txt_message_1);
    	cdmaView = (TextView) findViewById(R.id.txt_message_2);
    	evdoView = (TextView) findViewById(R.id.txt_message_3);
    	locationView = (TextView) findViewById(R.id.txt_message_4);
    	satelliteView = (TextView) findViewById(R.id.txt_message_5);
    	networkLineView = (TextView) findViewById(R.id.txt_message_6);
    	mmapView = (TextView) findViewById(R.id.txt_message_7);
    	ipView = (TextView) findViewById(R.id.txt_message_8);
    	batteryView = (TextView) findViewById(R.id.txt_message_9);
    	lteCellView = (TextView) findViewById(R.id.txt_message_10);
    	lteView = (TextView) findViewById(R.id.txt_message_11);
    	if (telephonyManager == null) {
    		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	}
    	if (connectivityManager == null) {
    		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	}
    	if (locationManager == null) {
    		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    	}
    	// readPhoneInfo runs before readNetworkInfo, so the network operator's MCC and MNC are
    	// what remain in mcc and mnc. The SIM MNC survives only in lastMnc.
    	readPhoneInfo();
    	if (connectivityManager != null) {
    		// The active connection is only logged. Nothing from it is stored.
    		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
    		if (netInfo == null) {
    			Log.e("getNetworkingInfo", "netInfo is null");
    		} else if (DEBUG) {
    			Log.i("getNetworkingInfo", "netInfo " + describeNetwork(netInfo));
    		}
    	}
    	readNetworkInfo();
    	startIpLookup();
    }
    /**
     * Starts the map at zoom 14 with built-in zoom controls and adds the my-location overlay. The
     * overlay is enabled later, by startupOverlay from registerListeners.
     */
    private void setupMapView() {
    	if (DEBUG) Log.d("setupMapView", "in [setupMapView()]...");
    	mapView = (MapView) findViewById(R.id.mapview);
    	mapView.setBuiltInZoomControls(true);
    	mapController = mapView.getController();
    	mapController.setZoom(14);
    	myLocationOverlay = new MyLocationOverlay(this, mapView);
    	mapView.getOverlays().add(myLocationOverlay);
    }
    // restore the high bits of a 16-bit coordinate code, choosing the value closest to the estimate
    private static int restoreHighBits(int approx, int lowBits) {
    	// Keeps the upper 16 bits of the estimate and substitutes lowBits. It then tries one 65536
    	// step toward the estimate and keeps whichever value lies closer. Example: estimate 131056
    	// (0x1FFF0) with lowBits 5 gives 65541, which is 65515 away, while 65541 + 65536 = 131077
    	// lies 21 away, so 131077 is returned. lowBits must be 0 to 65535.
    	int mask = 0xFFFFFFFF << 16;
    	int fixed = (approx & mask) | lowBits;
    	int deltaA = Math.abs(fixed - approx);
    	int deltaB = 0;
    	if (fixed < approx) {
    		deltaB = Math.abs(fixed + 65536 - approx);
    		if (deltaB < deltaA) fixed = fixed + 65536;
    	} else {
    		deltaB = Math.abs(fixed - 65536 - approx);
    		if (deltaB < deltaA) fixed = fixed - 65536;
    	}
    	return fixed;
    }
    // rebuild full quarter-second base coordinates from the packed low bits and an estimate
    static Pair<Integer, Integer> locationFix(int packedCode, double lat, double lon) {
    	// packedCode carries the latitude code in its low 16 bits and the longitude code in its
    	// high 16 bits, read with an unsigned shift. Each code is widened to the full
    	// quarter-second value nearest the phone position. A zero code, or a phone position of
    	// exactly 0,0, yields the pair (0, 0).
    	Pair<Integer, Integer> pair;
    	if (packedCode != 0 && (lat != 0.0 || lon != 0.0)) {
    		int latEstimate = toQuarterSeconds(lat);
    		int lonEstimate = toQuarterSeconds(lon);
    		int correctedLat = restoreHighBits(latEstimate, 0xffff & packedCode);
    		int correctedLon = restoreHighBits(lonEstimate, packedCode >>> 16);
    		if (DEBUG) Log.w("sgxLocationFix", "Corrected bsLat " + correctedLat + "  corrected bsLon " + correctedLon);
    		pair = Pair.create(correctedLat, correctedLon);
    	} else {
    		pair = Pair.create(0, 0);
    	}
    	return pair;
    }
   
	/**
	 * Acts on one touch after each quiet period. Because lastTouchEventMs is updated on every
	 * event, a drag whose events are less than 1000 ms apart triggers nothing after its first
	 * event. An accepted touch logs a TOUCH row and restarts the dimming timer. Below API 11,
	 * touches only pass through.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	float x = event.getX();
        	float y = event.getY();
        	long t = event.getEventTime();
        	if (lastTouchEventMs == 0 || t > lastTouchEventMs + 1000) {
        		if (DEBUG) Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + t);
        		// write marker line if cellWrite enabled
        		if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.TOUCH);
                // reset screen dimming timer
                keepScreenOn();
        	}
        	lastTouchEventMs = t;
		}
        return super.dispatchTouchEvent(event);
    }
	/**
	 * The map never draws a route, and isLocationDisplayed reports that the location is shown.
	 */
	@Override
	public boolean isRouteDisplayed() {
		return false;
	}
    @Override
    public boolean isLocationDisplayed() {
        return true;
    }
    // ============================================================    /*
    // ============================================================    **  Local methods
    // ============================================================    */
    static String timestampNow() {
    	// Local time to the second, used as the distinguishing part of log file names. A name is
    	// therefore unique only to the second.
    	return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
    }
    // ============================================================ File I/O
	public static File getAppDir() {
		// Get SD Card Directory from environment
		if (sdCardDir == null) sdCardDir = Environment.getExternalStorageDirectory();
		// Resolves to CellTracker under the external storage root and creates it when missing.
		// Failures are only logged, so the returned File may not be a usable directory.
		Log.v("makeAppDir", "sdCard " + sdCardDir);
		String path = sdCardDir.getAbsolutePath();
		Log.v("makeAppDir", "dirPath " + path);
		String dirPath = path + File.separator + "CellTracker";
		Log.v("makeAppDir", "dirName " + dirPath);
		File appDir = new File(dirPath);
		// creates if not existing
		if (appDir.mkdirs()) Log.i("makeAppDir", "Made new directory " + dirPath);
		if (!appDir.isDirectory()) Log.e("makeAppDir", dirPath + " is not a directory");
		return appDir;
	}
	/**
	 * Builds the path from sdCardDir, which getAppDir fills. appDirCache only ensures that
	 * getAppDir has run once. The subdirectory is created when missing.
	 */
	private static File getSubDir(String subdir) {
		if (appDirCache == null) {
			appDirCache = getAppDir();
		}
		String path = sdCardDir.getAbsolutePath();
		String dirPath = path + File.separator + "CellTracker" + File.separator + subdir;
		File appDir = new File(dirPath);
		if (appDir.mkdirs()) Log.i("makeSubDir", "Made new directory " + dirPath);
		if (!appDir.isDirectory()) Log.e("makeAppDir", dirPath + " is not a directory");
		return appDir;
	}
	/**
	 * Does nothing while a cell file is already open. When writing is enabled, the new file gets a
	 * header whose middle columns depend on phoneType. If that header write fails, the file is
	 * closed again, so a non-null cellStream means the header is in place. cellDir is cached after
	 * the first call, so ftype picks the folder only on that call.
	 */
	private void openCellFile(String ftype) {
		if ( cellStream == null) {
			if (DEBUG) Log.d("setupCellFile", "in [setupCellFile()]...");
			cellFileName = ftype + "_" + timestampNow() + ".csv";
			if (cellDir == null) {
				cellDir = getSubDir(ftype);
			}
			cellFile = new File(cellDir, cellFileName);
			// FileOutputStream creates or truncates the file. An open failure leaves cellStream
			// null, and no header is written.
			try {
				cellStream = new FileOutputStream(cellFile);
				if (DEBUG) Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
			} catch (IOException e) {
				cellStream = null;
				Log.e("setupCellFile", "File open failed: e " + e);
			}
			cellLinesWritten = 0;
			if (cellWriteEnabled && cellStream != null) {
				// write header record
				StringBuilder sb = new StringBuilder(256);
				sb.append("id,source,mUTC");
				// These column names must line up with the fields that writeCellRow writes for the
				// same phoneType. GSM reuses the Cdma_Lat and Cdma_Lon columns, which writeCellRow
				// fills with -1.
				switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_CDMA:
					sb.append(",c_dt,SID,NID,BID,Cdma_Lat,Cdma_Lon");
					sb.append(",s_dt,CDMA_dBm,CDMA_ECIO");
					break;
				case TelephonyManager.PHONE_TYPE_GSM:
					sb.append(",c_dt,PSC,LAC,CID,Cdma_Lat,Cdma_Lon");
					sb.append(",s_dt,gsmSignalStrength,gsmBitErrorRate");
					break;
				default:
					sb.append(",c_dt,???,???,???,???,???");
					sb.append(",s_dt,???,???");
					break;
				}
				sb.append(",EvDo_dBm,EvDo_SNR,EvDo_ECIO");
				sb.append(",mSS,mRSRP,mRSRQ,mRSSNR,mCQI");
				sb.append(",n_dt,NetworkType");
				sb.append(",g_dt");  // GPS delta time
				sb.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");
				sb.append(",Accuracy,Speed,Bearing");
				sb.append(",UsedSats,TrackedSats");
				sb.append(",TAC,CI,PCI");
				// Character 10 is a line feed, the terminator used by every row.
				sb.append((char) 10);  // '\n'
				if (!writeCellString(sb.toString())) {
					// write unsuccessful close output
					closeCellFile();
				}
			}
		}
	}
	/**
	 * Opens the file shared by GPS and NMEA output, unless one is already open. Unlike the cell
	 * file it gets no header row, and gpsLinesWritten restarts at zero.
	 */
	private void openGpsFile(String ftype) {
		if (gpsStream == null) {
			if (DEBUG) Log.d("setupGpsNmeaFile", "in [setupGpsNmeaFile()]...");
			gpsFileName = ftype + "_" + timestampNow() + ".csv";
			if (gpsDir == null) {
				gpsDir = getSubDir(ftype);
			}
			gpsFile = new File(gpsDir, gpsFileName);
			try {
				gpsStream = new FileOutputStream(gpsFile);
				if (DEBUG) Log.d("setupGpsNmeaFile", "Opened: " + gpsDir + File.separator + gpsFileName);
			} catch (IOException e) {
				gpsStream = null;
				Log.e("setupGpsNmeaFile", "File open failed: e " + e);
			}
			gpsLinesWritten = 0;
		}
	}
	/**
	 * Opened on demand with a .txt name in its own subfolder. An open failure leaves crashStream
	 * null, so writeCrashString then writes nothing.
	 */
	void openCrashFile(String ftype) {
		if (crashStream == null) {
			crashFileName = ftype + "_" + timestampNow() + ".txt";
			if (DEBUG) Log.w("setupCrashFile", "Will write to " + crashFileName);
			if (crashDir == null) {
				crashDir = getSubDir(ftype);
			}
			crashFile = new File(crashDir, crashFileName);
			try {
				crashStream = new FileOutputStream(crashFile);
			} catch (IOException e) {
				Log.e("setupCrashFile", "Unable to open " + crashFileName + e);
				crashStream = null;
			}
		}
	}
	/**
	 * Clears the stream even when close throws, so a later openCellFile starts a fresh file. It
	 * then asks the media scanner to index the finished file.
	 */
	private void closeCellFile() {
		if (cellStream != null) {
			try {
				cellStream.close();
				if (DEBUG) Log.d("closeCellFile", "Closed: " + cellDir  + File.separator + cellFileName + " with " + cellLinesWritten + " rows");
			} catch (IOException e) {
				Log.e("closeCellFile", "Cell data file close failed: e " + e);
			}
			cellStream =  null;
			scanMediaFile(cellFile);
		}
	}
	/**
	 * Same pattern as closeCellFile, for the shared GPS and NMEA file.
	 */
	private void closeGpsFile() {
		if (gpsStream != null) {
			try {
				gpsStream.close();
				if (DEBUG) Log.d("closeGpsNmeaFile", "Closed: " + gpsDir + File.separator
							+ gpsFileName + " with " + gpsLinesWritten + " rows");
			} catch (IOException e) {
				Log.e("closeGpsNmeaFile", "GPS file close failed: e " + e);
			}
			gpsStream =  null;
			scanMediaFile(gpsFile);
		}
	}
	void closeCrashFile() {
		if (crashStream != null) {
			try {
				crashStream.close();
				if (DEBUG) Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
			} catch (IOException e) {
				Log.e("closeCrashFile", "Unable to close " + e);
			}
			crashStream = null;
			scanMediaFile(crashFile);
		}
	}
	/**
	 * Broadcasts a media scan request for the file's URI, so the system media index picks up the
	 * finished file.
	 */
	private void scanMediaFile(File file) {
		// add file to media collection so it is visible from PC
		Uri contentUri = Uri.fromFile(file);
		if (DEBUG) Log.i(LOG_TAG, "contentUri " + contentUri);
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}
	// ============================================================ Maps support
	private static double toRadians(double degrees) {
		return Math.PI * degrees / 180.0;
	}
	/**
	 * Uses an equirectangular approximation. The longitude difference is scaled by the cosine of
	 * the mean latitude, and the Euclidean distance in degrees is converted to radians and
	 * multiplied by the mean Earth radius. Example with cosine 1: a 0.001 degree step gives
	 * 1.745e-5 rad times 6371007 m, about 111 m. cosBaseLat is set on the first call, so later
	 * calls reuse that first latitude.
	 */
	public static double distanceMeters(double lat0, double lon0, double lat1, double lon1) {
		if (cosBaseLat == 0.0) cosBaseLat = Math.cos(CellTracker.toRadians(lat0 + lat1) / 2.0);
	    double dLat = lat1 - lat0;
	    double dLon = (lon1 - lon0) * cosBaseLat;
		double distance = Math.sqrt(dLat * dLat + dLon * dLon);
	    distance = CellTracker.toRadians(distance) * 6.371007E6;  // mean Earth radius in meters
		return distance;
    }
	/**
	 * Distance from a point to the last phone position held in baseLat and baseLon.
	 */
	public static double distanceFromBase(double lat, double lon) {
		return distanceMeters(lat, lon, baseLat, baseLon);
	}
	/**
	 * With override true, replaces any previous base marker with one at baseLatitude,
	 * baseLongitude. The marker is titled with the GSM LAC:CID or the CDMA SID:NID:BID and drawn
	 * with the icon for modIndex, using 0 for any index outside 0 to 3. With override false, it
	 * only removes the marker.
	 */
	void showBaseOverlay(boolean override, int modIndex) {
		if (override) {
		    String title = "";
			if (isGsm) {
				title += gsmLac + ":" + gsmCid;
			} else {
				title += cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
			}
			double lat = baseLatitude;
			double lon = baseLongitude;
			GeoPoint geoPoint = CellTracker.toGeoPoint(lat, lon);
			// replace old base station overlay
			if (baseOverlayItem != null) overlayManager.removeItem(baseOverlayItem);
		    baseOverlayItem = new OverlayItem(geoPoint, "BASE " + title, lat + " " + lon);
		    Drawable modified;
		    if (modIndex >= 0 && modIndex <= 3) {
		    	modified = baseIcons[modIndex];
		    } else {
		    	modified = baseIcons[0];
		    }
		    overlayManager.addItem(baseOverlayItem, modified);
		    if (CellTracker.DEBUG) Log.i("showOverlayA", title + " " + lat + " " + lon + " " + modIndex);
		} else {
			// Remove any existing marker
			if (baseOverlayItem != null) overlayManager.removeItem(baseOverlayItem);
			baseOverlayItem = null;
		}
	}
	/**
	 * Same as showBaseOverlay, but for the MMAP result at mmapLat, mmapLon with the mmapIcons set.
	 */
	void showMmapOverlay(boolean override, int modIndex) {
		if (override) {
		    String title = "";
			if (isGsm) {
				title += gsmLac + ":" + gsmCid;
			} else {
				title += cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
			}
			double lat = mmapLat;
			double lon = mmapLon;
			GeoPoint geoPoint = CellTracker.toGeoPoint(lat, lon);
			// replace old MMAP overlay
			if (mmapOverlayItem != null) overlayManager.removeItem(mmapOverlayItem);
		    mmapOverlayItem = new OverlayItem(geoPoint, "MMAP " + title, lat + " " + lon);
		    Drawable modified;
		    if (modIndex >= 0 && modIndex <= 3) {
		    	modified = mmapIcons[modIndex];
		    } else {
		    	modified = mmapIcons[0];
		    }
		    overlayManager.addItem(mmapOverlayItem, modified);
		    if (CellTracker.DEBUG) Log.i("showOverlayB", title + " " + lat + " " + lon + " " + modIndex);
		} else {
			// Remove any existing marker
			if (mmapOverlayItem != null) overlayManager.removeItem(mmapOverlayItem);
			mmapOverlayItem = null;
		}
	}
	// ============================================================ Mobile Maps (MMAP) support
	int readMmapData(InputStream stream) throws IOException {
		// Reply layout: a 16-bit version, an 8-bit revision and a 32-bit status. Only when the
		// status is 0 do three more 32-bit values follow: latitude and longitude in microdegrees,
		// then an accuracy. A version mismatch is logged but parsing continues. A short stream
		// throws EOFException, an IOException, to the caller.
		DataInputStream dataStream = new DataInputStream(stream);
		short header = dataStream.readShort();
		byte revision = dataStream.readByte();
		if (header != logFormatVersion || revision != logFormatRevision) {
			Log.e("ReadMmapData", "MMAP n1r n2r " + header + " " + revision + " versus "
					+ logFormatVersion + " " + logFormatRevision);
		}
		mmapStatus = dataStream.readInt();
		if (mmapStatus == 0) {
			int latE6 = dataStream.readInt();
			int lonE6 = dataStream.readInt();
			mmapLat = latE6 / 1E6;
			mmapLon = lonE6 / 1E6;
			mmapAccuracy = dataStream.readInt();
		}
		return mmapStatus;
	}
	/**
	 * Starts a background MmapRequestTask unless either code is -1. In that case the status
	 * becomes -1, which updateMmapLine shows as SEARCHING, and the MMAP marker is removed.
	 */
	void requestMmapLocation(int countryCode, int networkCode, int areaCode, int cellId, boolean gsm) {
		if (areaCode != -1 && cellId != -1) {
			MmapRequestTask requestTask = new MmapRequestTask(this, countryCode, networkCode, areaCode, cellId, gsm);
			if (DEBUG) Log.w("mmapRequestLocation", gsm
					? "MCC " + countryCode + " MNC " + networkCode + " LAC " + areaCode + " CID " + cellId + " gsm"
					: "MCC " + countryCode + " SID " + networkCode + " NID " + areaCode + " BID " + cellId + " cdma");
			new Thread(requestTask).start();
		} else {
			mmapStatus = -1;
			updateMmapLine(mmapStatus, gsm);
			showMmapOverlay(false, sectorIndex);
			if (mmapOverlayItem != null) overlayManager.removeItem(mmapOverlayItem);
			mmapOverlayItem = null;
		}
	}
	/**
	 * Writes the request in big-endian order through DataOutputStream. The fields are the version,
	 * a zero long, four fixed UTF strings, the revision, two zero ints, the request type and an
	 * empty string. Then come cell id, area code, network code, country code and two trailing
	 * ints. The type is 3 for GSM and 4 for CDMA, or 5 whenever the gsmCid field exceeds 65535. A
	 * negative network code is sent as 0.
	 */
	void writeMmapRequest(OutputStream stream, int countryCode, int networkCode, int areaCode, int cellId,
			boolean gsm) throws IOException {
		mmapRequestType = gsm ? 3 : 4;
		if (gsmCid > 65535) mmapRequestType = 5;
		DataOutputStream out = new DataOutputStream(stream);
		out.writeShort(logFormatVersion);
		out.writeLong(0L);
		out.writeUTF("en");
		out.writeUTF("Galaxy Note 3");
		out.writeUTF("1.0");
		out.writeUTF("Web");
		out.writeByte(logFormatRevision);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(mmapRequestType);
		out.writeUTF("");
		out.writeInt(cellId);
		out.writeInt(areaCode);
		out.writeInt(networkCode < 0 ? 0 : networkCode);
		out.writeInt(countryCode);
		out.writeInt(-1);
		out.writeInt(0);
		out.flush();
	}
	// ============================================================ Phone and Telephony support        
	final void readPhoneInfo() {
		// Reads the SIM operator into mcc and mnc and keeps that MNC in lastMnc. The phone number
		// and screen size are computed only for debug logging. Does nothing when telephonyManager
		// is null.
		if (telephonyManager != null) {
			phoneType = telephonyManager.getPhoneType();
			isGsm = (phoneType == TelephonyManager.PHONE_TYPE_GSM);
			simOperator = telephonyManager.getSimOperator();
			simOperatorName = telephonyManager.getSimOperatorName();
			if (CellTracker.DEBUG) Log.d("getPhoneInfo", "SimOperator: " + simOperator
					+ " SimOperatorName: " + simOperatorName);
			parseOperator(simOperator);
			lastMnc = mnc;
			if (CellTracker.DEBUG) Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType)
					+ " MCC:MNC " + mcc + ":" + mnc);
			// Log build, device, API, and OS information
			int apiVersion = Build.VERSION.SDK_INT;
			String osVersion = Build.VERSION.RELEASE;
			if (CellTracker.DEBUG) Log.i("getPhoneInfo", "API: " + apiVersion + " Android: " + osVersion);
			if (CellTracker.DEBUG) Log.i("getPhoneInfo", "Model: " + Build.MODEL
					+ " device: " + Build.DEVICE + " product:" + Build.PRODUCT + " board: " +  Build.BOARD);
			if (CellTracker.DEBUG) Log.i("getPhoneInfo", "Brand: " + Build.BRAND
					+ " display: " + Build.DISPLAY + " fingerprint: " + Build.FINGERPRINT + " host: " + Build.HOST);
			// Show phone number
			String phoneNumber = telephonyManager.getLine1Number();
			if (CellTracker.DEBUG) Log.i("getPhoneInfo", "Phone Number: " + phoneNumber);
			// Retrieve metrics about the current display
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int widthPixels = metrics.widthPixels;
			int heightPixels = metrics.heightPixels;
			float xdpi = metrics.xdpi;
			float ydpi = metrics.ydpi;
			// Physical size is pixels divided by dots per inch, so 1080 px at 480 dpi is 2.25
			// inches. The diagonal follows from both sides.
			float width = widthPixels / xdpi;
			float height = heightPixels / ydpi;
			float size = (float) Math.sqrt(width * width + height * height);
			if (CellTracker.DEBUG) Log.i("getPhoneInfo", "Screen  " + widthPixels + " x " + heightPixels + " (" +  xdpi
					+ " x " + ydpi + " dpi) (" + width + "\" x " + height + "\" -> " + size + "\")");
		}
	}
	/**
	 * Reads the registered network operator, which overwrites the mcc and mnc taken from the SIM,
	 * and then the network type. A non-LTE type resets the LTE signal fields to -1, so old LTE
	 * values are neither shown nor logged. It ends with updateNetworkLine(1), which needs
	 * networkLineView, so the views must already be bound.
	 */
	final void readNetworkInfo() {
		operator = telephonyManager.getNetworkOperator();
		operatorName = telephonyManager.getNetworkOperatorName();
		// Matched exactly, case included. Any other operator name shows no toast.
		if (operatorName.equals("Searching for Service")) {
			showToast(operatorName, 2);
		}
		if (DEBUG) Log.d("getRegisteredInfo", "NetworkOperator: " + operator
				+ " NetworkOperatorName: " + operatorName);
		parseOperator(operator);
		if (DEBUG) Log.d("getRegisteredInfo", "Network PhoneType: " + phoneTypeName(phoneType)
				+ " MCC:MNC " + mcc + ":" + mnc);
		networkType = telephonyManager.getNetworkType();
		if (DEBUG) Log.i("getRegisteredInfo", "DATA: " + this.networkTypeName(networkType));
		if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
			lteCqi = -1;
			lteRssnr = -1;
			lteRsrq = -1;
			lteRsrp = -1;
			lteSs = -1;
		}
		// Update cache line for first network line
		updateNetworkLine(1);
	}
	/**
	 * Splits an MCC+MNC string: the first three characters are the MCC and the rest the MNC, so
	 * 310260 gives 310 and 260. Both start at -1. A string shorter than 3 leaves both at -1, and
	 * exactly 3 characters set only mcc. A non-numeric part is logged and leaves its value, and
	 * any value not yet parsed, at -1.
	 */
	private void parseOperator(String operatorString) {
		int len = operatorString.length();
		mnc = -1;
		mcc = -1;
		try {
			// Parse mcc:mnc string
			if (len >= 3) {
				mcc = Integer.parseInt(operatorString.substring(0, 3));
			}
			if (len >= 4) {
				mnc = Integer.parseInt(operatorString.substring(3));
			}
		} catch (NumberFormatException e) {
			Log.e("parseOperator", "NumberFormatException " + e);
		} catch (StringIndexOutOfBoundsException e) {
			Log.e("parseOperator", "SubString " + e);
		}
	}
	/**
	 * Sets localIp and shows it at once when one is found. It then clears remoteIp and starts
	 * IpLookupTask on a new thread, so updateIpLine must cope with remoteIp being null until that
	 * task fills it.
	 */
	final void startIpLookup() {
		// look up local IP address
        localIp = getLocalIp();
        if (localIp != null) Log.i("getIpInfo", "Local IP " + localIp);
        if (localIp != null) updateIpLine();
		// look up remote IP address
		remoteIp = null;
		IpLookupTask ipTask = new IpLookupTask(this);
		Thread ipFetcher = new Thread(ipTask);
		ipFetcher.start();
	}
	/**
	 * Returns no connection for null. Otherwise it returns the type, subtype and availability
	 * flags on one line.
	 */
	static String describeNetwork(NetworkInfo info) {
		String description = "";
		if (info == null) {
			description += "no connection";
		} else {
			int netType = info.getType();
			String netTypeName = info.getTypeName();
			int netSubtype = info.getSubtype();
			String netSubtypeName = info.getSubtypeName();
			description += "NetType: " + netTypeName + " ("	+ netType +  ")  " + netSubtypeName + " (" + netSubtype + ")" +
					" avail: " + info.isAvailable() + " connect: " + info.isConnected();
			if (DEBUG) Log.i("extractNetType", description);
		}
		return description;
	}
    // ============================================================ Service life cycle 
	@Override
	public void onStart() {
		if (DEBUG) Log.d("onStart", "in [onStart()]...");
		super.onStart();
	}
	/**
	 * Settings come from SharedPreferences here and override anything onCreate took from the saved
	 * bundle. The LongTime, LargeStep and NmeaWrite defaults here are false, while the bundle
	 * defaults are true.
	 */
	@Override
	public void onResume() {
    	if (DEBUG) Log.d("onResume", "in [onResume()]...");
		super.onResume();
		// Restore saved settings
		if (prefs == null) prefs = getPreferences(MODE_PRIVATE);
    	mapZoom = prefs.getInt("Zoom", 14);
    	satelliteMode = prefs.getBoolean("Satellite", true);
    	autoCenter = prefs.getBoolean("Centering", true);
    	longTime = prefs.getBoolean("LongTime", false);
    	largeStep = prefs.getBoolean("LargeStep", false);
    	cellWriteEnabled = prefs.getBoolean("CellWrite", true);
    	gpsWriteEnabled = prefs.getBoolean("GpsWrite", true);
    	nmeaWriteEnabled = prefs.getBoolean("NmeaWrite", false);
    	soundEnabled = prefs.getBoolean("Sound", false);
    	locationIntervalMs = (longTime) ? 10000 : 2000;
    	locationMinDistance = (largeStep) ? 100.0f : 20.0f;
        if (DEBUG) Log.w("restoreState", stateSummary("restoreState"));
		// Startup sound if enabled
		if (soundEnabled && toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		}
		// Open output files when application resumes
		if (cellWriteEnabled && cellStream == null) {
			openCellFile("cell");
		}
		if (gpsWriteEnabled || nmeaWriteEnabled) {
			if (gpsStream == null) {
				openGpsFile("gps");
			}
		}
		if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.RESUME);
		// keep the screen on and reset the dimming timer
		keepScreenOn();
        // Actually reconnect the listeners
        registerListeners();
        // Attach the Battery Receiver
        this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Together with the registration above, the same receiver is added once per action. The
        // single unregisterReceiver call in onPause removes all of these registrations together.
        this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        this.registerReceiver(batteryReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	/**
	 * Each registration is skipped when its listening flag is already set, so a second call does
	 * not register twice. Location updates from both the GPS and network providers go to the same
	 * listener. The GPS status and NMEA listeners are added only when their write option is
	 * enabled.
	 */
	final void registerListeners() {	
		// Start listening to telephone
		int eventMask = PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
				PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
		// Add new events in higher API levels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			eventMask |= PhoneStateListener.LISTEN_CELL_INFO;
		}
		// Start listening for state changes if not active
		if (telephonyManager != null && ! phoneListening) {
			telephonyManager.listen(phoneStateListener, eventMask);
			phoneListening = true;
		}
		// Start location updates
		if (locationManager != null && ! locationListening) {
			// update rate controlled by large step and long time options
			locationIntervalMs = (longTime) ? 10000 : 2000;
			locationMinDistance = (largeStep) ? 100.0f : 20.0f;
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationIntervalMs, locationMinDistance, locationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationIntervalMs, locationMinDistance, locationListener);
			locationListening = true;
		}
		// Enable GPS status information
		if (locationManager != null) {
			if (gpsWriteEnabled && ! gpsStatusListening) {
				locationManager.addGpsStatusListener(gpsStatusListener);
				gpsStatusListening = true;
			}
			if (nmeaWriteEnabled && ! nmeaListening) {
				locationManager.addNmeaListener(nmeaListener);
				nmeaListening = true;
			}
		}
		// Enable the map overlays
		if (myLocationOverlay != null && ! overlayStarted) {
			startupOverlay();
		}		
	}
    private String stateSummary(String caller) {
    	StringBuilder summary = new StringBuilder(256);
        summary.append(caller + ":  Zoom " + mapZoom);
        summary.append(" Satellite " + satelliteMode);
        summary.append(" Center " + autoCenter);
        summary.append(" LongTime " + longTime);
        summary.append(" LargeStep " + largeStep);
        summary.append(" CellWrite " + cellWriteEnabled);
        summary.append(" GpsWrite " + gpsWriteEnabled);
        summary.append(" NmeaWrite " + nmeaWriteEnabled);
        summary.append(" Sound " + soundEnabled);
        return summary.toString();
    }
	/**
	 * Persists the settings that onResume reads, taking zoom and satellite mode from the live map
	 * so the user's map changes are kept. commit writes synchronously before returning.
	 */
	private void saveState() {
		// Save UI state changes to the SharedPreferences
		if (prefs == null) prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		mapZoom = mapView.getZoomLevel();
		editor.putInt("Zoom", mapZoom);
		satelliteMode = mapView.isSatellite();
		editor.putBoolean("Satellite", satelliteMode);
		editor.putBoolean("Centering", autoCenter);
    	editor.putBoolean("LongTime", longTime);
    	editor.putBoolean("LargeStep", largeStep);
    	editor.putBoolean("CellWrite", cellWriteEnabled);
    	editor.putBoolean("GpsWrite", gpsWriteEnabled);
    	editor.putBoolean("NmeaWrite", nmeaWriteEnabled);
    	editor.putBoolean("Sound", soundEnabled);
        // Commit the edits!
        editor.commit();
		if (DEBUG) Log.w("saveState", stateSummary("saveState"));
	}
	/**
	 * Stores the same keys as saveState into the bundle that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		mapZoom = mapView.getZoomLevel();
		state.putInt("Zoom", mapZoom);
		satelliteMode = mapView.isSatellite();
    	state.putBoolean("Satellite", satelliteMode);
    	state.putBoolean("Centering", autoCenter);
    	state.putBoolean("LongTime", longTime);
    	state.putBoolean("LargeStep", largeStep);
    	state.putBoolean("CellWrite", cellWriteEnabled);
    	state.putBoolean("GpsWrite", gpsWriteEnabled);
    	state.putBoolean("NmeaWrite", nmeaWriteEnabled);
    	state.putBoolean("Sound", soundEnabled);
    	if (DEBUG) Log.w("onSaveInstanceState", "in [onSaveInstanceState()]...");
	}
	@Override
	public void onRestoreInstanceState(Bundle state) {
		if (DEBUG) Log.e("onRestoreInstanceState", "in [onRestoreInstanceState()]...");
    	super.onRestoreInstanceState(state);
	}
    @Override public void onBackPressed() {
    	if (DEBUG) Log.w("onBackPressed", "in [onBackPressed()]...");
        super.onBackPressed();
    }	
	@Override
	public void onRestart() {
    	if (DEBUG) Log.w("onRestart", "in [onRestart()]...");
		super.onRestart();
	}
	/**
	 * Writes a PAUSE row while the file is still open, then detaches all listeners and the
	 * receiver. The files are closed later by onDestroy, finishApp or a menu action.
	 */
	@Override
	public void onPause() {
    	if (DEBUG) Log.d("onPause", "in [onPause()]...");
		if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.PAUSE);
		// Unregister listeners; output files stay open
		unregisterListeners();
    	// Unbind broadcast receiver
        unregisterReceiver(batteryReceiver);
        // Save the current UI state in the SharedPreferences
    	saveState();
        super.onPause();
	}
	@Override
	public void onStop() {
    	if (DEBUG) Log.i("onStop", "in [onStop()]...");
		super.onStop();
	}
	/**
	 * The DESTROY row is written before the files close, because writeCellRow needs an open
	 * stream.
	 */
	@Override
	public void onDestroy() {
    	if (DEBUG) Log.d("onDestroy", "in [onDestroy()]...");
    	// mark app destroyed
		if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.DESTROY);
		// Close output files
		if (cellStream != null) closeCellFile();
		if (gpsStream != null) closeGpsFile();
		unregisterListeners();
		if (toneGenerator != null) toneGenerator.release();
   		// Save the current UI state in the SharedPreferences
       	saveState();
       	if (DEBUG) Log.i("onDestroy", "******************************************** onDestroy");
		super.onDestroy();
	}
	// onLowMemory method is only called when the total device memory is low
	@Override
	public void onLowMemory() {
		Log.e("onLowMemory", "in [onLowMemory()]...");
		super.onLowMemory();
	}
	/**
	 * Counterpart of registerListeners. Each removal runs only when its flag is set and then
	 * clears it, so a repeated call changes nothing. The map is also disabled and made unclickable
	 * until startupOverlay enables it again.
	 */
	final void unregisterListeners() {
		// Unregister phone state listener
		if (telephonyManager != null && phoneListening) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneListening = false;
		}
		// Unregister location listener
		if (locationManager != null && locationListening) {
			locationManager.removeUpdates(locationListener);
			locationManager.removeUpdates(locationListener);
			locationListening = false;
		}
		// Unregister GPS listeners if they are running (compare with startup code)
		if (locationManager != null) {
			if (gpsStatusListening) {
				locationManager.removeGpsStatusListener(gpsStatusListener);
				gpsStatusListening = false;
			}
			if (nmeaListening) {
				locationManager.removeNmeaListener(nmeaListener);
				nmeaListening = false;
			}
		}
		// Disable the map overlays
		if (myLocationOverlay != null && overlayStarted) {
    		overlayStarted = false;
	        this.myLocationOverlay.disableMyLocation();
	        mapView.setEnabled(false);
	        mapView.setClickable(false);
		}
	}
// ============================================================ UI update methods       
	void centerMap(boolean force) {
		// Recenters only when the target is more than 1% of the visible span from the current
		// center on either axis, unless force is set. Example: with a latitude span of 500000
		// microdegrees, a difference of 4000 leaves the map alone, while 6000 recenters it.
		if (mapController != null && baseGeoPoint != null) {
	        // before setting the new settings, remember the position of the last screen display
		    GeoPoint lastMapPosition = mapView.getMapCenter();
		    int lastLatSpan = mapView.getLatitudeSpan();
		    int lastLonSpan = mapView.getLongitudeSpan();
		    int latDiff = lastMapPosition.getLatitudeE6() - baseGeoPoint.getLatitudeE6();
		    int lonDiff = lastMapPosition.getLongitudeE6() - baseGeoPoint.getLongitudeE6();
			if (force || Math.abs(latDiff) > lastLatSpan / 100 || Math.abs(lonDiff) > lastLonSpan / 100) {
				mapController.animateTo(baseGeoPoint);
			}
		}
	}
	/**
	 * Puts a colon after the first three characters, so 310260 becomes 310:260. Strings of three
	 * or fewer characters come back unchanged.
	 */
	private static String insertColon(String input) {
		String output = input;
		try {
			if (input.length() > 3)
				output = input.substring(0, 3) + ":" + input.substring(3);
		} catch (StringIndexOutOfBoundsException e) {
			Log.e("insertColon", "StringIndexOutOfBounds " + e);
		}
		return output;
	}
	/**
	 * Mode 1 shows the operator. Modes 2 and 3 show the base station position and, with a GPS fix,
	 * the distance and compass direction from the phone to the station. Any other mode only
	 * advances the spinner. Without a base station, a raw code pair that is not 0,0 is shown in
	 * hex as BAD.
	 */
	void updateNetworkLine(int mode) {
        StringBuilder sb = new StringBuilder(64);
        switch (mode) {
        case 1:
            // The MCC:MNC form is used only when both values parsed and the operator string is
            // longer than 3 characters.
            if (mcc >= 0 && mnc >= 0) {
                if (operator.length() > 3) {
                	sb.append("MCC:MNC " + insertColon(operator));
                } else {
                	sb.append("NetworkOperator " + operator);
                }
            } else {
            	sb.append("NetworkOperator " + operator);
            }
            sb.append(" " + operatorName);
        	break;
        case 2:
        case 3:
	        if (hasBaseStation) {
	        	sb.append("BASE " + latFormat.format(baseLatitude)
	        			+ " " + lonFormat.format(baseLongitude));
	        	// Distance needs a GPS-based phone position. A phone latitude or longitude of
	        	// exactly 0 counts as no position.
	        	if (baseLat != 0 && baseLon != 0 && lastFixGps) {
	        		int distance = (int) distanceMeters(baseLat, baseLon, baseLatitude, baseLongitude);
	        		double distN, distE;
	        		if (cosBaseLat == 0.0) cosBaseLat = Math.cos(CellTracker.toRadians(baseLat + baseLatitude) / 2.0);
	        		// Offsets are in degrees, with the east offset scaled by the cosine so that
	        		// both axes compare like local distances.
	        		distN = baseLatitude - baseLat;
	        		distE = (baseLongitude - baseLon) * cosBaseLat;
	        		String angleName = "";
	        		final double TAN22 = 0.4142135;  // tan(22.5 degrees)
	        		// compare against the 22.5 degree lines to pick one of eight directions
	        		if (distN >= 0) {
	        			if (Math.abs(distE) < TAN22 * distN) {
	        				angleName = "N ";
	        			} else {
	        				if (distE > distN / TAN22) angleName = "E ";
	        				if (distE < -distN / TAN22) angleName = "W ";
	        				if (Math.abs(distE) <= distN / TAN22) {
	        					if (distE > 0) angleName = "NE";
	        					else angleName = "NW";
	        				}
	        			}
	        		} else {
	        			if (Math.abs(distE) < TAN22 * -distN) {
	        				angleName = "S ";
	        			} else {
	        				if (distE > -distN / TAN22) angleName = "E ";
	        				if (distE < distN / TAN22) angleName = "W ";
	        				if (Math.abs(distE) <= -distN / TAN22) {
	        					if (distE > 0) angleName = "SE";
	        					else angleName = "SW";
	        				}
	        			}
	        		}
	        		sb.append(" d " + distance + " " + angleName);
	        	}
	        	if (fixedBaseFlag) sb.append(" (FXD)");
	        	if (tableBaseFlag) sb.append(" (TBL)");
	        } else {
	    		// rawLatCode and rawLonCode start at Integer.MAX_VALUE, so before any code arrives
	    		// this shows BAD with 7FFFFFFF for both.
	    		if (rawLatCode != 0 || rawLonCode != 0) {
	    			String latString = Integer.toHexString(rawLatCode).toUpperCase(Locale.US);
	    			String lonString = Integer.toHexString(rawLonCode).toUpperCase(Locale.US);
	    			sb.append("BAD (LAT " + latString + " LONG " + lonString + ")");
	    		}
	        }
	        break;
        default:
        	break;
        }
		sb.append(" " + SPINNER_FRAMES[netSpinner++ & 3]);
        String line = sb.toString();
    	networkLineView.setText(line);
    	if (CellTracker.DEBUG) {
			if (mode == 2) {
				line += " (LatRaw " + rawLatCode + ", LonRaw " + rawLonCode + ")";
			}
			Log.d("Line 6", line);
		}
	}
	/**
	 * Status 0 shows the MMAP position and accuracy. Statuses -5 to 1 show a name from
	 * ioStatusNames, and any other status shows the number, followed by the cell the request was
	 * for. The debug log adds that cell for successful results too.
	 */
	void updateMmapLine(int status, boolean isGsm) {
		StringBuilder sb = new StringBuilder("MMAP ");
		if (status == 0) {
			sb.append(latFormat.format(mmapLat)
					+ " " + lonFormat.format(mmapLon));
			sb.append(" s " + mmapAccuracy);
		} else {
			if (status < 2 && status >= -5) {
				sb.append(ioStatusNames[status + 5]);
			} else {
				sb.append(status);
			}
			if (isGsm) {
				sb.append(" for " + gsmLac +":" + gsmPsc + ":" + gsmCid);
			} else {
				sb.append(" for " + cdmaSid +":" + cdmaNid + ":" + cdmaBid);
			}
		}
		sb.append(" " + SPINNER_FRAMES[mmapSpinner++ & 3]);
		String line = sb.toString();
    	mmapView.setText(line);
    	if (CellTracker.DEBUG) {
			if (status == 0) {
				if (isGsm) {
					line += " for " + gsmLac +":" + gsmPsc + ":" + gsmCid;
				} else {
					line += " for " + cdmaSid +":" + cdmaNid + ":" + cdmaBid;
				}
			}
			Log.d("Line 7", line);
		}
	}
	/**
	 * A remote address is appended only when it is shorter than 12 characters. A trailing line
	 * feed in it is removed so the line does not wrap.
	 */
	final void updateIpLine() {
		StringBuilder sb = new StringBuilder("IP ");
		if (localIp != null) sb.append(localIp);
		if (remoteIp != null && remoteIp.length() < 12) {
			sb.append(" " + remoteIp);
			// correct line wrap problem if newline is added
			int charCount = sb.length();
			if (sb.charAt(charCount - 1) == '\n') {
				sb.deleteCharAt(charCount - 1);
			}
		}
		sb.append(" " + SPINNER_FRAMES[ipSpinner++ & 3]);
        String line = sb.toString();
        ipView.setText(line);
	}
	/**
	 * With refresh true, the cell text is rebuilt from the current fields and cached. With refresh
	 * false, the cached text is reused and only the row count and spinner change.
	 */
	void updateCellLine(boolean refresh) {
		StringBuilder sb = new StringBuilder(64);
		int cellId = 0;
		if (refresh) {
			switch (phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:
				sb.append("NONE no radio!");
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				sb.append("GSM " + gsmLac + ":" + gsmPsc + ":" + gsmCid);
				cellId = gsmCid;
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				sb.append("CDMA " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid + (cdmaBid < 1000 ? " " : ""));
				cellId = cdmaBid;
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				sb.append("SIP");
				break;
			default:
				sb.append("PhoneType " + phoneType);
				break;
			}
			String hexId;
			// -1 marks an unknown id and shows as FFFF. Other ids show as uppercase hex with one
			// zero added when shorter than 4 digits, so 4660 shows as 1234 and 10 as 0A.
			if (cellId == -1) {
				hexId = "FFFF";
			} else {
				hexId = Integer.toHexString(cellId).toUpperCase(Locale.US);
			}
			sb.append(" (" + (hexId.length() < 4 ? "0" + hexId : hexId) + ")");
			if (sectorIndex >= 0 && sectorIndex <= 3) {
				sb.append(" " + SECTOR_NAMES[sectorIndex]);
			} else {
				sb.append("   ");
			}
			if (antennaSide >= -1 && antennaSide <= 1) {
				sb.append(" " + SIDE_MARKS[antennaSide + 1]);
			} else {
				sb.append("  ");
			}
			cellLineCache = sb.toString();
		} else {
			sb.append(cellLineCache);
		}
		sb.append(" (" + cellLinesWritten + ")").append(" " + SPINNER_FRAMES[cellSpinner++ & 3]);
		String line = sb.toString();
		cellView.setText(line);
		if (refresh && CellTracker.DEBUG) Log.d("Line 1", line);
	}
	void updateSignalLine() {
		StringBuilder sb = new StringBuilder(64);
		if (isGsm) {
			sb.append("GSM ASU " + gsmAsu + " BER " + gsmBitErrorRate);
		} else {
			// Pads dBm values above -100 with a space to keep the columns aligned. cdmaEcIo is in
			// tenths, so -75 prints -7.5 and -80 prints -8.
			sb.append("CDMA dBm " + cdmaDbm + (cdmaDbm > -100 ? " " : ""));
			if (isWhole(cdmaEcIo / 10.0)) {
				sb.append(" EcIo " + (int) (cdmaEcIo / 10.0));
			} else {
				sb.append(" EcIo " + cdmaEcIo / 10.0);
			}
		}
		sb.append(" " + SPINNER_FRAMES[cdmaSpinner++ & 3]);
		String line = sb.toString();
		cdmaView.setText(line);
		cdmaLineCache = line;
	}
	void updateEvdoLine() {
		// Draws only right after updateSignalLine has filled cdmaLineCache, then clears it, so one
		// EvDo line follows each signal line. An SNR below 0 shows as a dash.
		if (!cdmaLineCache.equals("")) {
			StringBuilder sb = new StringBuilder(64);
			sb.append("EvDo dBm " + evdoDbm + (evdoDbm > -100 ? " " : ""));
			sb.append(" SNR ");
			if (evdoSnr < 0) {
				sb.append("-");
			} else {
				sb.append(evdoSnr);
			}
			sb.append(" " + networkTypeName(networkType));
			if (DEBUG) {
				sb.append(" " + unusedCounterE + unusedCounterA + " " + unusedCounterF + unusedCounterB + " "
						+ unusedCounterG + unusedCounterC + " " + unusedCounterH + unusedCounterD);
			}
			sb.append(" " + SPINNER_FRAMES[evdoSpinner++ & 3]);
			String line = sb.toString();
			evdoView.setText(line);
			if (DEBUG) Log.d("Line 3", cdmaLineCache + " " + line);
			cdmaLineCache = "";
		}
	}
	/**
	 * Shows the network location type when set, otherwise the fix provider, then the phone
	 * position. GPS fixes add a spacer and the rounded altitude.
	 */
	void updateLocationLine() {
		StringBuilder sb = new StringBuilder(64);
		if (networkLocationType == null) {
			sb.append(fixProvider.toUpperCase(Locale.US));
		} else {
			sb.append(networkLocationType.toUpperCase(Locale.US));
		}
		if (lastFixGps) sb.append(" ");
		sb.append(" " + latFormat.format(baseLat) + " " + lonFormat.format(baseLon));
		if (lastFixGps) sb.append(" h " + Math.round(gpsAltitude));
		sb.append(" " + SPINNER_FRAMES[locationSpinner++ & 3]);
		String line = sb.toString();
		locationView.setText(line);
		// gpsLineCache is filled only in debug mode, for the combined log line in
		// updateSatelliteLine.
		if (DEBUG) gpsLineCache = line;
	}
	/**
	 * With refresh true, rebuilds and caches the accuracy, speed and bearing part. Otherwise the
	 * cached part is reused and only the satellite counts update. Values under 100 and under 10
	 * each get a padding space, so 7 gets two and 42 one. Counts and spinner appear only once
	 * satellites are reported.
	 */
	void updateSatelliteLine(boolean refresh) {
		StringBuilder sb = new StringBuilder(64);
		if (refresh) {
			int range = (int) gpsAccuracy;
			sb.append("R " + range + (range < 100 ? " " : "") + (range < 10 ? " " : ""));
			if (lastFixGps) {
				sb.append(" vel " + speedFormat.format(gpsVelocity));
				int azimuth = (int) gpsBearing;
				sb.append(" azi " + azimuth + (azimuth < 100 ? " " : "") + (azimuth < 10 ? " " : ""));
			}
			satLineCache = sb.toString();
		} else {
			sb.append(satLineCache);
		}
		if (satsTracked > 0 || satsUsed > 0) {
			sb.append(" Sat " + satsUsed + "/" + satsTracked);
			sb.append(" " + SPINNER_FRAMES[satSpinner++ & 3]);
		}
		String line = sb.toString();
		satelliteView.setText(line);
		if (refresh && CellTracker.DEBUG) {
			String logLine = line + " (dR " + (int) gpsDeltaRange + ")";
			Log.i("Line 5", gpsLineCache + " " + logLine);
		}
		// Clearing gpsLineCache here pairs each logged location line with at most one satellite
		// line.
		gpsLineCache = "";
	}
	/**
	 * A connected data state with positive TAC and CI shows the LTE cell as hex TAC:CI:PCI, with a
	 * leading zero when the TAC is below 256, so 0xAB prints 0AB. Otherwise the line shows the 2G
	 * or 3G class and the network MCC:MNC.
	 */
	void updateLteCellLine() {
		StringBuilder sb = new StringBuilder(64);
		// A connected data state selects the LTE and 2G/3G text. Any other value shows 0G.
		if (dataState == TelephonyManager.DATA_CONNECTED) {
			if (lteCi > 0 && lteTac > 0) {
				sb.append("4G LTE ");
				if (lteTac < 256) sb.append('0');
				sb.append(Integer.toHexString(lteTac).toUpperCase(Locale.US) + ":");
				sb.append(Integer.toHexString(lteCi).toUpperCase(Locale.US) + ":" + ltePci);
				if (showLteDetail) {
					// Optional packed form from packLteCellId, shown only when it is positive.
					int packed = packLteCellId(lteCi);
					if (packed > 0) sb.append(" (" + packed + ")");
				}
			} else {
				if (is2gNetwork(networkType)) {
					sb.append("2G ");
				} else {
					sb.append("3G ");
				}
				sb.append("MCC:MNC " + networkMcc + ":" + networkMnc);
			}
		} else {
			sb.append("0G ");
		}
		sb.append(" " + SPINNER_FRAMES[netTypeSpinner++ & 3]);
		String line = sb.toString();
		lteCellView.setText(line);
	}
	/**
	 * LTE signal values are shown while hasLteSignal is set, and the timing advance only when it
	 * is 0 or more. Otherwise the 2G or 3G class and network type name are shown.
	 */
	void updateLteLine() {
		StringBuilder sb = new StringBuilder(64);
		if (dataState == TelephonyManager.DATA_CONNECTED) {
			if (hasLteSignal) {
				sb.append("4G LTE SS " + lteSs + " dBm " + lteRsrp + " " + lteRsrq + " " + lteRssnr
						+ " CQI " + lteCqi);
				if (lteTimingAdvance >= 0) sb.append(" TA " + lteTimingAdvance);
			} else {
				if (is2gNetwork(networkType)) {
					sb.append("2G ");
				} else {
					sb.append("3G ");
				}
				sb.append(networkTypeName(networkType));
			}
		} else {
			sb.append("0G ");
		}
		sb.append(" " + SPINNER_FRAMES[lteSpinner++ & 3]);
		String line = sb.toString();
		lteView.setText(line);
	}
	/**
	 * Plug type 0 means battery power. A whole temperature prints without decimals, so 30.0 shows
	 * as 30.
	 */
	void updateBatteryLine() {
		StringBuilder sb = new StringBuilder(64);
		switch (batteryPlugType) {
		case 0:
			sb.append("BAT ");
			break;
		case BatteryManager.BATTERY_PLUGGED_AC:
			sb.append("PWR ");
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			sb.append("USB ");
			break;
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			sb.append("WiF ");
			break;
		default:
			sb.append("??? ");
			break;
		}
		sb.append(batteryLevel + "% " + batteryVoltage + " V ");
		if (isWhole(batteryTemp)) {
			sb.append((int) batteryTemp + " C ");
		} else {
			sb.append(batteryTemp + " C ");
		}
		sb.append(batteryTech + " " + SPINNER_FRAMES[batterySpinner++ & 3]);
		String line = sb.toString();
		batteryView.setText(line);
		if (DEBUG) Log.d("Line 9", line);
	}
	/**
	 * Shifts antennaSide by three. updateCellLine shows no side mark for values outside -1 to 1.
	 */
	static void handleSectorSkipDown(CellTracker tracker) {
		tracker.antennaSide += 3;  // sector 3 to 1 wraps around
	}
	static void handleSectorSkipUp(CellTracker tracker) {
		tracker.antennaSide -= 3;  // sector 1 to 3 wraps around
	}
	void resetSkippedRedraws() {
		skippedRedraws = 0;  // restart the count of skipped redraws
	}
	/**
	 * True when the value has no fractional part and fits in an int: 2.0 is whole, 2.5 is not, and
	 * values beyond int range are not.
	 */
	static boolean isWhole(double value) {
		return value == (int) value;
	}
	// ============================================================    /*
    // ============================================================    **  File I/O
    // ============================================================    */
	synchronized boolean writeCellRow(UpdateReason callerId) {
		// Appends one CSV row for callerId that matches the header from openCellFile. The method
		// is synchronized, and writingCell also refuses a nested call. Consecutive TOUCH rows are
		// collapsed: the second reports success without writing. Deltas are milliseconds from each
		// last*Ms time to nowMs and stay 0 until that event has happened once.
		boolean success = false;
		if (cellStream != null) {
			// suppress repeated event log for TOUCH updates
			if (callerId == UpdateReason.TOUCH && lastWriteReason == UpdateReason.TOUCH) {
				success = true;
			} else{
				if (writingCell) {
					Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
				} else {
					int cellDt = 0;
					int signalDt = 0;
					int networkDt = 0;
					int fixDt = 0;
					writingCell = true;
					StringBuilder row = new StringBuilder(256);
					// Deltas are cast to int, which holds about 24 days of milliseconds.
					if (lastCellMs != 0) cellDt = (int) (nowMs - lastCellMs);
					if (lastSignalMs != 0) signalDt = (int) (nowMs - lastSignalMs);
					if (lastNetworkMs != 0) networkDt = (int) (nowMs - lastNetworkMs);
					if (lastFixMs != 0) fixDt = (int) (nowMs - lastFixMs);
					// add a log row
					row.append(cellRowCount + "," + callerId.getCode() + "," + nowMs);
					switch (phoneType) {
					case TelephonyManager.PHONE_TYPE_CDMA:
						row.append("," + cellDt + "," + cdmaSid + "," + cdmaNid + "," + cdmaBid);
						// CDMA rows carry the decoded base coordinates when a base station is
						// known and both raw codes have arrived. They carry -1,-1 when a station
						// is known but a code is missing, and the raw codes themselves when no
						// station is known.
						if (hasBaseStation) {
							if (rawLatCode != Integer.MAX_VALUE && rawLonCode != Integer.MAX_VALUE)
								row.append("," + baseLatitude + "," + baseLongitude);
							else
								row.append("," + -1 + "," + -1);
						} else
							row.append("," + rawLatCode + "," + rawLonCode);
						row.append("," + signalDt + "," + cdmaDbm + "," + cdmaEcIo);
						break;
					case TelephonyManager.PHONE_TYPE_GSM:
						row.append("," + cellDt + "," + gsmPsc + "," + gsmLac + "," + gsmCid);
						row.append("," + -1 + "," + -1);
						row.append("," + signalDt + "," + gsmAsu + "," + gsmBitErrorRate);
						break;
					default:
						row.append("," + cellDt + "," + 0 + "," + 0 + "," + 0);
						row.append("," + 0 + "," + 0);
						row.append("," + signalDt + "," + 0 + "," + 0);
						break;
					}
					row.append("," + evdoDbm + "," + evdoSnr + "," + evdoEcIo);
					// Missing LTE signal is written as five -1 values, so the column count never
					// changes.
					if (hasLteSignal) row.append("," + lteSs + "," + lteRsrp + "," + lteRsrq + "," + lteRssnr + "," + lteCqi);
					else row.append("," + -1 + "," + -1 + "," + -1 + "," + -1 + "," + -1);
					row.append("," + networkDt + "," + networkTypeName(networkType));
					if (networkLocationType == null)
						row.append("," + fixDt + "," + fixProvider);
					else
						row.append("," + fixDt + "," + networkLocationType);
					row.append("," + baseLat + "," + baseLon);
					// Whole altitude and accuracy values are written without a decimal part.
					if (isWhole(gpsAltitude))
						row.append("," + (int) gpsAltitude);
					else
						row.append("," + gpsAltitude);
					if (isWhole(gpsAccuracy))
						row.append("," + (int) gpsAccuracy);
					else
						row.append("," + gpsAccuracy);
					row.append("," + gpsVelocity + "," + gpsBearing);
					row.append("," + satsUsed + "," + satsTracked);
					row.append("," + lteTac + "," + lteCi + "," + ltePci);
					row.append((char) 10);
					// Counting and rollover happen only after a successful write. When a file
					// reaches 3334 data rows, it is closed and a new file with a fresh header is
					// opened, while cellRowCount keeps counting across files. A failed write
					// closes the file, so later calls return false until the file is reopened.
					if (writeCellString(row.toString())) {
						cellRowCount++;
						cellLinesWritten++;
						if (cellLinesWritten > 3333) {  // start a new cell data file
							closeCellFile();
							openCellFile("cell");
						}
						lastWriteReason = callerId;
						success = true;
					} else {
						// write unsuccessful close output
						closeCellFile();
					}
					writingCell = false;
				}
			}
		}
		return success;
	}
	/**
	 * Encodes with the platform default charset. Returns false on a closed stream or an
	 * IOException, and the caller closes the file.
	 */
	boolean writeCellString(String row) {
		boolean success = false;
		if (cellStream != null) {
			byte[] bytes = row.getBytes();
			try {
				cellStream.write(bytes, 0, bytes.length);
				success = true;
			} catch (IOException e) {
				Log.e("writeCellString", "File write failed " + e);
				// After a failed write the callers close the file.
			}
		}
		return success;
	}
	/**
	 * Unlike the cell writer's callers, a failed crash write leaves the stream open.
	 */
	boolean writeCrashString(String row) {
		boolean success = false;
		if (crashStream != null) {
			byte[] bytes = row.getBytes();
			if (CellTracker.DEBUG) Log.w("writeCrashString", row);
			try {
				crashStream.write(bytes, 0, bytes.length);
				success = true;
			} catch (IOException e) {
				Log.e("writeCrashString", "File write failed " + e);
			}
		}
		return success;
	}
	/**
	 * Same guard and 3334-row rollover as writeCellRow, without a header. Rows come preformatted,
	 * so they must carry their own line ending.
	 */
	synchronized boolean writeGpsRow(String row) {
		boolean success = false;
		if (gpsStream != null) {
			if (writingGps) {
				Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
			} else {
				writingGps = true;
				// add a log row
				if (writeGpsString(row)) {
					gpsRowCount++;
					gpsLinesWritten++;
					if (gpsLinesWritten > 3333) {  // start a new gps data file
						closeGpsFile();
						openGpsFile("gps");
					}
					success = true;
				} else {
					// write unsuccessful close output
					closeGpsFile();
				}
				writingGps = false;
			}
		}
		return success;
	}
	private boolean writeGpsString(String row) {
		boolean success = false;
		if (gpsStream != null) {
			byte[] bytes = row.getBytes();
			try {
				gpsStream.write(bytes, 0, bytes.length);
				success = true;
			} catch (IOException e) {
				Log.e("writeGpsString", "File write failed " + e);
			}
		}
		return success;
	}
    // ============================================================    /*
   // ============================================================    **  Miscellaneous methods
   // ============================================================    */
   void showToast(CharSequence toastText, int soundId) {
       // Show a message in a floating panel and, if sound is enabled,
       // play the given ToneGenerator tone
		// Brighten screen when messages are displayed
		this.keepScreenOn();
		// A tone plays only when sound is enabled, the tone id is positive and a generator exists,
		// so callers pass -1 for silent toasts. Each tone lasts 500 ms.
		if (soundEnabled && soundId > 0 && toneGenerator != null) {
			toneGenerator.startTone(soundId, 500);
		}
		Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
    }
	// ============================================================ Menu Methods
    @Override public boolean onCreateOptionsMenu(Menu menu) {
    	// From API 17 the menu comes from the mainmenu resource, and onPrepareOptionsMenu syncs
    	// its check marks. Older versions build the menu in code with fillMenu.
    	if (DEBUG) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]..." + menu);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		this.optionsMenu = menu;
        	MenuInflater inflater = getMenuInflater();
        	inflater.inflate(R.menu.mainmenu, menu);
    	} else {
    		super.onCreateOptionsMenu(menu);
        	fillMenu(menu);
    	}
        return true;
    }
	/**
	 * Runs before each display. Newer versions copy the current flags into the check marks, and
	 * older ones rebuild the whole menu so the asterisks from fillMenu match the state.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (DEBUG) Log.w("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]..." + menu);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		menu.findItem(R.id.menuSatellite).setChecked(satelliteMode);
    		menu.findItem(R.id.menuCenter).setChecked(autoCenter);
    		menu.findItem(R.id.menuLargeStep).setChecked(largeStep);
    		menu.findItem(R.id.menuLongTime).setChecked(longTime);
    		menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
    		menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
    		menu.findItem(R.id.menuNmea).setChecked(nmeaWriteEnabled);
    		menu.findItem(R.id.menuSound).setChecked(soundEnabled);
    	} else {
    		menu.clear();
    		fillMenu(menu);
    	}
	    return true;
	}
	/**
	 * Writes a SAVE row, then closes each open file, reports its path and row count in a toast,
	 * and opens a new file right away so logging continues. The toast text is built before the
	 * reopen, so it reports the closed file's count.
	 */
	private void saveLogs() {
		String message;
		if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.SAVE);
		if (cellStream != null) {
			closeCellFile();
			message = "Saved: " + cellDir  + File.separator
				+ cellFileName + " with " + cellLinesWritten + " lines";
			showToast(message, 7);
			openCellFile("cell");
		}
		if (gpsStream != null) {
			closeGpsFile();
			message = "Saved: " + gpsDir  + File.separator
				+ gpsFileName + " with " + gpsLinesWritten + " lines";
			showToast(message, 7);
			openGpsFile("gps");
		}
	}
	/**
	 * Unregisters listeners here. finishApp then writes a second EXIT row, closes the files, saves
	 * settings and, given a null message, ends the process at once.
	 */
	private void exitWithSave() {
		// write an exit row, stop the listeners and shut down
		if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.EXIT);
		if (DEBUG) Log.d("doExit", "leaving activity...");
		unregisterListeners();
		finishApp(null, UpdateReason.EXIT);
	}
	public void onMenuSave(MenuItem item) {
		if (DEBUG) Log.e("onMenuSave", "Save " + item);
		saveLogs();
	}
	public void onMenuExit(MenuItem item) {
		if (DEBUG) Log.e("onMenuExit", "Exit " + item);
		exitWithSave();
	}
	/**
	 * Hides the action bar on API 11 and later. No file is touched.
	 */
	public void onMenuFlush(MenuItem item) {
		if (DEBUG) Log.e("onMenuFlush", String.valueOf(item));
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		actionBar.hide();
    	}
	}
	public void onMenuVersion(MenuItem item) {
		if (DEBUG) Log.e("onMenuVersion", "Version " + item);
		showToast(getVersionString(), -1);
	}
	/**
	 * Flips the check mark and satelliteMode together and applies the result to the map at once.
	 */
	public void onMenuSatellite(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			satelliteMode = false;
		} else {
			item.setChecked(true);
			satelliteMode = true;
		}
    	mapView.setSatellite(satelliteMode);  // switch map view type
	}
	/**
	 * Turning centering on recenters at once with force. Turning it off leaves the map where it
	 * is.
	 */
	public void onMenuCenter(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			autoCenter = false;
		} else {
			item.setChecked(true);
			autoCenter = true;
			// Center map on current target
			centerMap(true);
		}
	}
	/**
	 * restartGps recomputes locationMinDistance from largeStep, so the distance set in this method
	 * is replaced before the listener is registered again.
	 */
	public void onMenuLargeStep(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			largeStep = false;
			locationMinDistance = 100.0f;
		} else {
			item.setChecked(true);
			largeStep = true;
			locationMinDistance = 20.0f;
		}
		restartGps();
	}
	/**
	 * restartGps recomputes the interval from longTime before registering again.
	 */
	public void onMenuLongTime(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			longTime = false;
			locationIntervalMs = 2000;
		} else {
			item.setChecked(true);
			longTime = true;
			locationIntervalMs = 10000;
		}
		restartGps();
	}
	/**
	 * Turning cell logging off closes the current file. Turning it on opens a new file with a
	 * header.
	 */
	public boolean onMenuCell(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			if (cellStream != null) {
				closeCellFile();
			}
			cellWriteEnabled = false;
		} else {
			item.setChecked(true);
			cellWriteEnabled = true;
			if ( cellStream == null) {
				openCellFile("cell");
			}
		}
		return true;
	}
	/**
	 * GPS and NMEA output share one file, so it is closed only when the other option is also off.
	 * It is opened if needed when either option turns on.
	 */
	public boolean onMenuGps(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			if (gpsStream != null && ! nmeaWriteEnabled) {
				closeGpsFile();
			}
			gpsWriteEnabled = false;
		} else {
			item.setChecked(true);
			if (gpsStream == null) {
				openGpsFile("gps");
			}
			gpsWriteEnabled = true;
		}
		return true;
	}
	/**
	 * Mirror of onMenuGps with the two flags' roles swapped.
	 */
	public boolean onMenuNmea(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			if (gpsStream != null && ! gpsWriteEnabled) {
				closeGpsFile();
			}
			nmeaWriteEnabled = false;
		} else {
			item.setChecked(true);
			if (gpsStream == null) {
				openGpsFile("gps");
			}
			nmeaWriteEnabled = true;
		}
		return true;
	}
	/**
	 * Creates the tone generator the first time sound is turned on.
	 */
	public boolean onMenuSound(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
			soundEnabled = false;
		} else {
			item.setChecked(true);
			soundEnabled = true;
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
			}
		}
		return true;
	}
	/**
	 * Flips its own check mark. No other state changes.
	 */
	public boolean onMenuCrash(MenuItem item) {
		if (item.isChecked()) {
			item.setChecked(false);
		} else {
			item.setChecked(true);
		}
		return true;
	}
	/**
	 * Group ids pair related choices, item ids are MenuAction ordinals that onOptionsItemSelected
	 * converts back, and the order argument sets the display position. An asterisk marks the
	 * active choice of each pair, read from the current fields.
	 */
	private void fillMenu(Menu menu) {
    	if (DEBUG) Log.e("fillMenu", "in [FillMenu()]..." + menu);
        // The ordering here implements the menu ordering in the app
    	menu.add(1, MenuAction.IEXIT.ordinal(), 3, "Exit");
    	menu.add(1, MenuAction.ISAVE.ordinal(), 6, "Save");
    	menu.add(1, MenuAction.IVERSION.ordinal(), 7, "Version Info");
    	menu.add(1, MenuAction.IAIRPLANE.ordinal(), 8, "Toggle Airplane Mode");
    	// Add view selection menu elements
    	StringBuilder label = new StringBuilder("Map View ");
    	if (!satelliteMode) label.append("*");
    	menu.add(2, MenuAction.IMAPVIEW.ordinal(), 1, label.toString());
    	label = new StringBuilder("Satellite ");
    	if (satelliteMode) label.append("*");
    	menu.add(2, MenuAction.ISATELLITE.ordinal(), 4, label.toString());
      	// Add map centering menu elements
    	label = new StringBuilder("Auto Center ");
    	if (autoCenter) label.append("*");
    	menu.add(3, MenuAction.ICENTERVIEW.ordinal(), 2, label.toString());
    	label = new StringBuilder("Don't Center ");
    	if (!autoCenter) label.append("*");
    	menu.add(3, MenuAction.IDONTCENTER.ordinal(), 5, label.toString());
      	// Add motion update distance menu elements
    	label = new StringBuilder("Small Step 20 m ");
    	// The step and time items compare the current values with exactly 20, 100, 2000 and 10000,
    	// so any other value marks neither choice.
    	if (locationMinDistance == 20.0f) label.append("*");
    	menu.add(4, MenuAction.ISMALLSTEP.ordinal(), 9, label.toString());
    	label = new StringBuilder("Large Step 100 m ");
    	if (locationMinDistance == 100.0f) label.append("*");
    	menu.add(4, MenuAction.ILARGESTEP.ordinal(), 10, label.toString());
      	// Add update interval menu elements
    	label = new StringBuilder("Short Time 2 sec ");
    	if (locationIntervalMs == 2000) label.append("*");
    	menu.add(5, MenuAction.ISHORTTIME.ordinal(), 11, label.toString());
    	label = new StringBuilder("Long Time 10 sec ");
    	if (locationIntervalMs == 10000) label.append("*");
    	menu.add(5, MenuAction.ILONGTIME.ordinal(), 12, label.toString());
	}
    /**
     * Handles the menu built by fillMenu. These choices set flags directly instead of flipping
     * check marks, and the update-rate choices register location updates again through restartGps.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Return true to consume event
        MenuAction choice;
    	int id = item.getItemId();
		if (CellTracker.DEBUG) Log.e("onOptionsItemSelected", "Menu Item: ID [" + id + "] selected");
    	choice = MenuAction.fromCode(id);
        switch (choice) {
        case ISAVE:
        	// Close the current files, then continue logging into new ones
        	saveLogs();
        	break;
        case IEXIT:
        	// Do an orderly app termination
        	exitWithSave();
        	break;
        case IVERSION:
        	// Display version information
        	showToast(getVersionString(), -1);
        	break;
        case IAIRPLANE:
        	// no action
        	break;
        case IMAPVIEW:
           	satelliteMode = false;
        	mapView.setSatellite(satelliteMode);  // turn satellite view off
        	break;
        case ISATELLITE:
           	satelliteMode = true;
        	mapView.setSatellite(satelliteMode);  // turn satellite view on
        	break;
        case ICENTERVIEW:
            autoCenter = true;
            centerMap(true);
        	break;
        case IDONTCENTER:
            autoCenter = false;
        	break;
        case ISMALLSTEP:
           	largeStep = false;
            restartGps();
        	break;
        case ILARGESTEP:
           	largeStep = true;
            restartGps();
        	break;
        case ISHORTTIME:
           	longTime = false;
            restartGps();
        	break;
        case ILONGTIME:
           	longTime = true;
            restartGps();
        	break;
        default:
        	if (CellTracker.DEBUG) Log.e("onOptionsItemSelected", "Menu: UNKNOWN ID selected: " + id);
        	// Let the super fill in details and invoke the handler if there is one
        	return super.onOptionsItemSelected(item);  // returns true if the event is handled
        }
    	return true;
    }
    /**
     * Reads the version name and code of this package from the package manager. Falls back to a
     * fixed message if the package info is not found.
     */
    final String getVersionString() {
    	// Display version information
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        int versionCode;
        String versionName;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			String message = "Version " + versionName + "  (" + versionCode + ")";
			message += " release";
			return message;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("showVersionInfo", "Version info not found for " + packageName);
			return "Unable to obtain version info";
		}    	
    }
    /**
     * Writes a final row for reason, closes both files and saves settings. With a message, it
     * shows a toast with tone 11 and posts exitTask 10 seconds later so the toast stays visible.
     * With null, it ends the process at once through Runtime.exit(0), so no later activity
     * callbacks run.
     */
    void finishApp(String message, UpdateReason reason) {
    	String text;
		if (cellWriteEnabled && cellStream != null) writeCellRow(reason);
		// ensure files are closed
		if (cellStream != null) closeCellFile();
		if (gpsStream != null) closeGpsFile();
		// Store the current activity state in SharedPreferences
    	saveState();
       	if (DEBUG) Log.i("exitApp", "******************************************** exitApp");
    	if (message != null) {
			text = "Exiting: " + message;
			showToast(text, 11);
    		// Give Toast time to show before the exit task runs
			uiHandler.postDelayed(exitTask, 10000);  // use the 10 second delay here
    	} else {
    		// Shut down this runtime instance
    		System.runFinalization();
    		Runtime.getRuntime().exit(0);
    	}
    }	
	/**
	 * Registers both providers again with the interval and distance recomputed from longTime and
	 * largeStep, so a menu change takes effect at once. If updates were not active before, they
	 * are active afterwards. Does nothing without a location manager.
	 */
	private void restartGps() {
		if (DEBUG) Log.d("setGPSParams", "in [setGPSParams()]...");
		if (locationManager != null) {
			//	Unregister location listener
			if (locationListening) {
				locationManager.removeUpdates(locationListener);
				locationManager.removeUpdates(locationListener);
				locationListening = false;
			}
			// update rate controlled by large step and long time options
			locationIntervalMs = (longTime) ? 10000 : 2000;
			locationMinDistance = (largeStep) ? 100.0f : 20.0f;
			if (DEBUG) Log.d("setGPSParams", "GPS minDistance " + locationMinDistance + " minTime " + locationIntervalMs);
			// Start location updates if not restarted
			if (! locationListening) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationIntervalMs, locationMinDistance, locationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationIntervalMs, locationMinDistance, locationListener);
				locationListening = true;
			}
		}
	}
	/**
	 * Enables the my-location overlay once and re-enables the map input that unregisterListeners
	 * turned off. FirstFixTask is queued on every call, even when the overlay had already started.
	 */
	private void startupOverlay(){
    	if (DEBUG) Log.d("startupOverlay", "in [startupOverlay()]...");
		if (DEBUG) Log.d("initOverlay", "in [initOverlay()]...");
		if (!overlayStarted) {
			myLocationOverlay.enableMyLocation();
			overlayStarted = true;
		}
		myLocationOverlay.runOnFirstFix(new FirstFixTask(this));
		mapView.setEnabled(true);
        mapView.setClickable(true);
    }
    // ============================================================    /*
    // ============================================================    **  static methods
    // ============================================================    */
    private static String phoneTypeName(int phoneType) {
    	// Each naming helper below starts from an unknown label holding the raw value and replaces
    	// it for known constants, so no input yields null.
    	String name = "Unknown PhoneType " + phoneType;
    	switch (phoneType) {
    	case TelephonyManager.PHONE_TYPE_NONE:
    		name = "NONE";
    		break;
    	case TelephonyManager.PHONE_TYPE_GSM:
    		name = "GSM";
    		break;
    	case TelephonyManager.PHONE_TYPE_CDMA:
    		name = "CDMA";
    		break;
    	case TelephonyManager.PHONE_TYPE_SIP:
    		name = "SIP";
    		break;
    	}
    	return name;
    }
    static String batteryHealthName(int health) {
    	String name = "unknown " + health;
    	switch (health) {
    	case BatteryManager.BATTERY_HEALTH_UNKNOWN:
    		name = "unknown";
    		break;
    	case BatteryManager.BATTERY_HEALTH_GOOD:
    		name = "good";
    		break;
    	case BatteryManager.BATTERY_HEALTH_OVERHEAT:
    		name = "overheat";
    		break;
    	case BatteryManager.BATTERY_HEALTH_DEAD:
    		name = "dead";
    		break;
    	case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
    		name = "over voltage";
    		break;
    	case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
    		name = "failure";
    		break;
    	case BatteryManager.BATTERY_HEALTH_COLD:
    		name = "cold";
    		break;
    	}
    	return name;
    }
    static String batteryStatusName(int status) {
    	String name = "unknown " + status;
    	switch (status) {
    	case BatteryManager.BATTERY_STATUS_UNKNOWN:
    		name = "unknown";
    		break;
    	case BatteryManager.BATTERY_STATUS_CHARGING:
    		name = "charging";
    		break;
    	case BatteryManager.BATTERY_STATUS_DISCHARGING:
    		name = "discharging";
    		break;
    	case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
    		name = "not_charging";
    		break;
    	case BatteryManager.BATTERY_STATUS_FULL:
    		name = "full";
    		break;
    	}
    	return name;
    }
    static String plugTypeName(int plugType) {
    	String name = "unknown " + plugType;
    	switch (plugType) {
    	case 0:
    		name = "on BAT";
    		break;
    	case BatteryManager.BATTERY_PLUGGED_AC:
    		name = "on PWR";
    		break;
    	case BatteryManager.BATTERY_PLUGGED_USB:
    		name = "on USB";
    		break;
    	case BatteryManager.BATTERY_PLUGGED_WIRELESS:
    		name = "on WIRELESS";
    		break;
    	}
    	return name;
    }
    /**
     * Unlike the other helpers, always appends the raw state in parentheses, for example connected
     * (2).
     */
    static String dataStateName(int state) {
    	String name = "unknown";
    	switch (state) {
    	case TelephonyManager.DATA_DISCONNECTED:
    		name = "disconnected";
    		break;
    	case TelephonyManager.DATA_CONNECTING:
    		name = "connecting";
    		break;
    	case TelephonyManager.DATA_CONNECTED:
    		name = "connected";
    		break;
    	case TelephonyManager.DATA_SUSPENDED:
    		name = "suspended";
    		break;
    	}
    	return name + " (" + state + ")";
    }
    static String providerStatusName(int status) {
    	String name = "unknown " + status;
    	switch (status) {
    	case LocationProvider.OUT_OF_SERVICE:
    		name = "Out of service";
    		break;
    	case LocationProvider.TEMPORARILY_UNAVAILABLE:
    		name = "Temporarily unavailable";
    		break;
    	case LocationProvider.AVAILABLE:
    		name = "Available";
    		break;
    	}
    	return name;
    }
    static String yesNo(boolean flag) {
    	return flag ? "Y" : "N";
    }
    // convert quarter-seconds to degrees
    static double quarterSecondsToDegrees(int value) {
    	// Integer steps first: 21600 * 625 = 13500000, divided by 9 gives 1500000, then by 1E6
    	// gives 1.5 degrees. The int product stays in range up to 180 degrees (2592000 * 625 =
    	// 1620000000), and the division by 9 truncates toward zero.
    	return value * 625 / 9 / 1E6;
    }
    /**
     * Returns the text after the last dot, so android.intent.action.BATTERY_LOW gives BATTERY_LOW.
     * A string with no dot, or ending in a dot, comes back unchanged.
     */
    static String lastSegment(String action) {
    	String lastSegment = action;
    	int length = action.length();
    	int lastDot = action.lastIndexOf('.');
    	if (lastDot >= 0 && lastDot + 1 < length) {
			try {
				lastSegment = action.substring(lastDot + 1);
			} catch (StringIndexOutOfBoundsException e) {
				Log.e("decodeAction", "StringIndexOutOfBounds " + e);
			}
    	}
    	return lastSegment;
    }
	/**
	 * Codes not listed here come back as unknown plus the number.
	 */
	static String networkTypeName(int networkType) {
		String name = "unknown " + networkType;
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			name = "UNKNOWN";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			name = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			name = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			name = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			name = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			name = "EvDo 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			name = "EvDo A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			name = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			name = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			name = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			name = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			name = "iDEN";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			name = "EvDo B";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			name = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			name = "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			name = "HSPA+";
			break;
		}
		return name;
	}
	// true for the network types shown as 2G
	private boolean is2gNetwork(int networkType) {
		// An UNKNOWN type is replaced by a fresh query of the current network type before
		// classifying. GPRS, EDGE, EvDo 0 and 1xRTT return true, and the callers show every other
		// type as 3G.
		int type = networkType;
		if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN)
			type = telephonyManager.getNetworkType();
		return type == TelephonyManager.NETWORK_TYPE_GPRS
				|| type == TelephonyManager.NETWORK_TYPE_EDGE
				|| type == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| type == TelephonyManager.NETWORK_TYPE_1xRTT;
	}
	/**
	 * Returns the first non-loopback address whose text contains a dot, that is an IPv4 address.
	 * Each non-loopback address it examines is also stored in localIp. Returns null if none
	 * qualifies or the interfaces cannot be listed.
	 */
	private String getLocalIp() {
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
	            {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
		                localIp = inetAddress.getHostAddress();
		                if (localIp.indexOf('.') >= 0) return localIp;
	                }
	            }
	        }
	    } catch (SocketException e) {
	        Log.e("getAndroidIP", "SockedException in getting local IP " + e);
	    }
		return null;
	}
	/**
	 * Removes the whole-thousands part of the eNodeB id (the bits above the low 8), then reorders
	 * the nibbles of what remains. Example: CI 315909 has eNodeB 1234 and cell 5, and removing
	 * 1000 << 8 leaves 59909 (0xEA05). Its nibbles 5, 0, A, E, 0, 0 pack as 0x05EA = 1514. A set
	 * nibble 1 or 5 gives -1.
	 */
	private static int packLteCellId(int eutranCid) {
		// drop the thousands of the eNodeB part, then reorder the low nibbles
		int[] nibbles = new int[6];
		// Integer division truncates, so eNodeB 1234 becomes 1000.
		int enb = (eutranCid >>> 8) / 1000 * 1000;
		int msb = enb << 8;
		int cid = (eutranCid - msb);
		for (int i = 0; i < 6; i++) {
			nibbles[i] = cid & 0x0F;
			cid = cid >>> 4;
		}
		// packed nibbles in order 4, 0, 3, 2; -1 if nibbles 5 or 1 are set
		int packed = -1;
		if (nibbles[5] == 0 && nibbles[1] == 0) packed 
			= (nibbles[4] << 12) | (nibbles[0] << 8) | (nibbles[3] << 4) | nibbles[2];
		return packed;
	}
}
