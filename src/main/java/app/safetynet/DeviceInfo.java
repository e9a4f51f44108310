/*
 * Collects device, network and location attributes in mutable fields and serializes them into one
 * JSON request string with buildRequestJson. Callers fill the package-visible fields and the flag
 * array through setFlags, setEmulatorFlag and setCompromisedFlag, then build. Each build also
 * increments the stored emulator count while the emulator flag is set. The constructor's mode
 * decides whether the nested location and Wi-Fi holders exist, and reset clears those holders
 * between builds without touching the other fields. String values pass through sanitize before
 * they go into the JSON.
 */
package app.safetynet;

import android.annotation.TargetApi;
import android.location.Location;
import android.net.wifi.WifiInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.safetynet.client.core.FormatUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds information about a device.
 */
class DeviceInfo {
    /**
     * Status written in place of 0 when the location holder has no reading at all at build time.
     */
    private static final int GPS_LOCATION_NOT_AVAILABLE = 2;
    /**
     * Either mode adds MultitaskingSupported to the JSON, but only the mobile mode creates the
     * location and Wi-Fi holders.
     */
    static final int DEEBO_APP_MODE = 1;
    static final int DEEBO_MOBILE_MODE = 2;

    /**
     * Six flags that flagsToInt packs into the Compromised value; the last is the compromised flag
     * and the second to last is the emulator flag.
     */
    private volatile Boolean[] flags = {Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false)};
    Date timestamp = null;
    String timeZone = null;
    String hardwareId = null;
    String simId = null;
    String phoneNumber = null;
    LocationInfo location = null;
    String deviceModel = null;
    boolean multitaskingSupported = false;
    String deviceName = null;
    String deviceSystemName = null;
    String deviceSystemVersion = null;
    String languages = null;
    String wifiMacAddress = null;
    WifiNetworkInfo wifiNetworks = null;
    String cellTowerId = null;
    String locationAreaCode = null;
    String screenSize = null;
    String osId = null;
    String mcc = null;
    String mnc = null;
    int sessionCount;
    String rsaApplicationKey = null;
    String sessionToken;
    String userAgent;
    /**
     * Grows by one on each buildRequestJson call while the emulator flag is set, and is sent as
     * the Emulator value.
     */
    int emulatorCount;
    String advertiserId = null;
    boolean optedOut;
    String pushToken;
    private int mode;

    public DeviceInfo(int mode) {
        this.mode = mode;
        // In any other mode location and wifiNetworks stay null, so buildRequestJson omits
        // GeoLocationInfo and WiFiNetworksData.
        if (this.mode == DEEBO_MOBILE_MODE) {
            this.location = new LocationInfo();
            this.wifiNetworks = new WifiNetworkInfo();
        }
    }

    // Packs the flags into a bitmask, first flag in the highest bit.
    private int flagsToInt() {
        // With only the emulator and compromised flags set the bits read 000011, giving 3; the
        // emulator flag alone gives 2, the compromised flag alone 1.
        int i = 0;
        for (Boolean b : this.flags) {
            i = (i << 1) + (b.booleanValue() ? 1 : 0);
        }
        return i;
    }

    private boolean isEmulator() {
        return this.flags != null && this.flags.length - 2 >= 0 && this.flags[this.flags.length - 2].booleanValue();
    }

    /**
     * Sets the second-to-last flag, which isEmulator reads; false is ignored, so an earlier true
     * can only be lowered through setFlags, and the same holds for setCompromisedFlag.
     */
    void setEmulatorFlag(boolean emulator) {
        if (emulator) {
            if (this.flags != null && this.flags.length - 2 >= 0) {
                this.flags[this.flags.length - 2] = Boolean.valueOf(true);
            }
        }
    }

    void setCompromisedFlag(boolean mCompromised) {
        if (mCompromised) {
            if (this.flags != null && this.flags.length - 1 >= 0) {
                this.flags[this.flags.length - 1] = Boolean.valueOf(true);
            }
        }
    }

    private int updateEmulatorCount() {
        // Increments the stored count and returns it, so with the emulator flag set three builds
        // send 1, 2 and 3.
        return this.emulatorCount += isEmulator() ? 1 : 0;
    }

    /**
     * Copies entries by index from the start; the input must have at most six non-null entries,
     * and a shorter array leaves the remaining flags unchanged. A null array is ignored.
     */
    void setFlags(Boolean[] flags) {
        if (flags == null) {
            return;
        }
        int i = 0;
        for (Boolean flag : flags) {
            this.flags[i] = flag.booleanValue();
            i++;
        }
    }

    /**
     * Adds each field only when it is set, records whether a hardware, SIM or phone identifier was
     * found, then appends the caller's extra entries, which replace any key written earlier under
     * the same name. When includeTimestamp is false, TIMESTAMP is omitted.
     */
    @TargetApi(19)
    String buildRequestJson(boolean includeTimestamp, HashMap<String, Object> data) {
        try {
            JSONObject main = new JSONObject();
            boolean hasIdentifier = false;
            if (includeTimestamp) {
                main.put("TIMESTAMP", sanitize(FormatUtils.formatDate(this.timestamp)));
            }
            if (this.timeZone != null) {
                main.put("TimeZone", sanitize(this.timeZone));
            }
            // Empty strings count as absent here, unlike most fields below, because these three
            // decide whether the otherId fallback is needed.
            if (!(this.hardwareId == null || this.hardwareId.isEmpty())) {
                main.put("HardwareID", sanitize(this.hardwareId));
                hasIdentifier = true;
            }
            if (!(this.simId == null || this.simId.isEmpty())) {
                main.put("SIM_ID", sanitize(this.simId));
                hasIdentifier = true;
            }
            if (!(this.phoneNumber == null || this.phoneNumber.isEmpty())) {
                main.put("PhoneNumber", sanitize(this.phoneNumber));
                hasIdentifier = true;
            }
            if (this.advertiserId != null) {
                main.put("AdvertiserId", sanitize(this.advertiserId));
            }
            if (this.location != null) {
                // A holder still at status 0 with no reading is reported as status 2, so an empty
                // location still yields a GeoLocationInfo entry with a distinct status. reset does
                // not change status, so a later build keeps whatever status was last set.
                if (this.location.status == 0 && !this.location.hasLongitude && !this.location.hasLatitude && !this.location.hasHeading && !this.location.hasSpeed && !this.location.hasHorizontalAccuracy && !this.location.hasAltitude && !this.location.hasAltitudeAccuracy) {
                    this.location.status = GPS_LOCATION_NOT_AVAILABLE;
                }
                JSONObject geoLocationInfo = new JSONObject();
                if (this.location.hasLongitude) {
                    geoLocationInfo.put("Longitude", FormatUtils.formatDecimal(this.location.longitude));
                }
                if (this.location.hasLatitude) {
                    geoLocationInfo.put("Latitude", FormatUtils.formatDecimal(this.location.latitude));
                }
                if (this.location.hasHorizontalAccuracy) {
                    // Accuracy, altitude and speed are rounded to whole numbers and sent as
                    // strings; for example 12.6 becomes "13".
                    geoLocationInfo.put("HorizontalAccuracy", "" + ((int) Math.round(this.location.horizontalAccuracy)));
                }
                if (this.location.hasAltitude) {
                    geoLocationInfo.put("Altitude", "" + ((int) Math.round(this.location.altitude)));
                }
                if (this.location.hasAltitudeAccuracy) {
                    geoLocationInfo.put("AltitudeAccuracy", "" + ((int) Math.round(this.location.altitudeAccuracy)));
                }
                // The time is always included; after clear, or when no fix was given, it is "0".
                geoLocationInfo.put("Timestamp", sanitize("" + this.location.time));
                if (this.location.hasHeading) {
                    geoLocationInfo.put("Heading", FormatUtils.formatDecimal(this.location.heading));
                }
                if (this.location.hasSpeed) {
                    geoLocationInfo.put("Speed", "" + ((int) Math.round(this.location.speed)));
                }
                geoLocationInfo.put("Status", "" + this.location.status);
                JSONArray geoArray = new JSONArray();
                geoArray.put(geoLocationInfo);
                main.put("GeoLocationInfo", geoArray);
            }
            if (this.deviceModel != null) {
                main.put("DeviceModel", sanitize(this.deviceModel));
            }
            if (this.mode == DEEBO_APP_MODE || this.mode == DEEBO_MOBILE_MODE) {
                main.put("MultitaskingSupported", this.multitaskingSupported);
            }
            if (this.deviceName != null) {
                main.put("DeviceName", sanitize(this.deviceName));
            }
            if (this.deviceSystemName != null) {
                main.put("DeviceSystemName", sanitize(this.deviceSystemName));
            }
            if (this.deviceSystemVersion != null) {
                main.put("DeviceSystemVersion", sanitize(this.deviceSystemVersion));
            }
            if (this.languages != null) {
                main.put("Languages", sanitize(this.languages));
            }
            if (this.wifiMacAddress != null) {
                main.put("WiFiMacAddress", sanitize(this.wifiMacAddress));
            }
            // The block is skipped when hasData reports every Wi-Fi field unset.
            if (this.wifiNetworks != null && this.wifiNetworks.hasData()) {
                JSONObject wifiNetworksData = new JSONObject();
                if (this.wifiNetworks.stationName != null) {
                    wifiNetworksData.put("StationName", sanitize(this.wifiNetworks.stationName));
                }
                if (this.wifiNetworks.bssid != null) {
                    wifiNetworksData.put("BBSID", sanitize(this.wifiNetworks.bssid));
                }
                // A signal strength of 0 means unset and is omitted, while the -1 set by
                // markUnavailable is sent as "-1".
                if (this.wifiNetworks.signalStrength != 0) {
                    wifiNetworksData.put("SignalStrength", "" + this.wifiNetworks.signalStrength);
                }
                if (this.wifiNetworks.channel != null) {
                    wifiNetworksData.put("Channel", "" + sanitize(this.wifiNetworks.channel));
                }
                if (this.wifiNetworks.ssid != null) {
                    wifiNetworksData.put("SSID", sanitize(this.wifiNetworks.ssid));
                }
                if (wifiNetworksData.length() > 0) {
                    main.put("WiFiNetworksData", wifiNetworksData);
                }
            }
            if (this.cellTowerId != null) {
                main.put("CellTowerId", sanitize(this.cellTowerId));
            }
            if (this.locationAreaCode != null) {
                main.put("LocationAreaCode", sanitize(this.locationAreaCode));
            }
            if (this.screenSize != null) {
                main.put("ScreenSize", sanitize(this.screenSize));
            }
            if (this.rsaApplicationKey != null) {
                main.put("RSA_ApplicationKey", sanitize(this.rsaApplicationKey));
            }
            if (this.mcc != null) {
                main.put("MCC", sanitize(this.mcc));
            }
            if (this.mnc != null) {
                main.put("MNC", sanitize(this.mnc));
            }
            if (this.osId != null) {
                main.put("OS_ID", sanitize(this.osId));
            }
            main.put("SDK_VERSION", sanitize("4.1"));
            // Compromised carries all six flags as one bitmask, not only the compromised flag.
            main.put("Compromised", flagsToInt());
            // Each call advances emulatorCount as a side effect, so building twice for one request
            // reports a higher count the second time.
            main.put("Emulator", updateEmulatorCount());
            if (data != null) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        main.put(entry.getKey(), sanitize((String) entry.getValue()));
                    } else {
                        main.put(entry.getKey(), entry.getValue());
                    }
                }
                // Only a non-blank otherId in data counts as an identifier; for example " " does
                // not, so it is overwritten with rsaApplicationKey below.
                if (!(hasIdentifier || !data.containsKey("otherId") || data.get("otherId") == null || String.valueOf(data.get("otherId")).trim().length() == 0)) {
                    hasIdentifier = true;
                }
            }
            // Without any device identifier, the application key is sent as the identifier.
            if (!hasIdentifier) {
                main.put("otherId", this.rsaApplicationKey);
            }
            return main.toString();
        } catch (JSONException e) {
            throw e;
        }
    }

    // Strips characters that are special in XML/HTML.
    private String sanitize(String name) {
        // Null and empty input come back unchanged; otherwise the five characters are dropped, not
        // escaped, so "AT&T" becomes "ATT".
        if (name == null) {
            return name;
        }
        if (name.length() == 0) {
            return name;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            switch (name.charAt(i)) {
                case '\"':
                case '&':
                case '\'':
                case '<':
                case '>':
                    break;
                default:
                    result.append(name.charAt(i));
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Identifiers, flags and emulatorCount keep their values; only the location and Wi-Fi holders
     * are cleared.
     */
    public void reset() {
        if (this.location != null) {
            this.location.clear();
        }
        if (this.wifiNetworks != null) {
            this.wifiNetworks.clear();
        }
    }

    /**
     * Each reading counts only while its has flag is true, since buildRequestJson reads the flags
     * and not the raw values.
     */
    class LocationInfo {
        public double altitude;
        public double altitudeAccuracy;
        public double heading;
        public double horizontalAccuracy;
        public double latitude;
        public double longitude;
        public double speed;
        public long time;
        public boolean hasAltitude;
        public boolean hasAltitudeAccuracy;
        public boolean hasHeading;
        public boolean hasHorizontalAccuracy;
        public boolean hasLatitude;
        public boolean hasLongitude;
        public boolean hasSpeed;
        public int status;

        LocationInfo() {
        }

        /**
         * Lowers the flags and zeroes the time but keeps the numeric values and the status, which
         * are ignored until set again.
         */
        void clear() {
            this.hasLongitude = false;
            this.hasLatitude = false;
            this.hasHorizontalAccuracy = false;
            this.hasAltitude = false;
            this.hasAltitudeAccuracy = false;
            this.time = 0;
            this.hasHeading = false;
            this.hasSpeed = false;
        }

        /**
         * With a null location only the status is stored, so every has flag stays false and the
         * time stays 0. Latitude and longitude are always taken from a non-null location; altitude
         * accuracy is recorded only when an altitude exists, using the same accuracy value as the
         * horizontal one.
         */
        void setFromLocation(Location pLocation, int pStatus) {
            clear();
            this.status = pStatus;
            if (pLocation != null) {
                this.latitude = pLocation.getLatitude();
                this.hasLatitude = true;
                this.longitude = pLocation.getLongitude();
                this.hasLongitude = true;
                if (pLocation.hasAccuracy()) {
                    this.horizontalAccuracy = pLocation.getAccuracy();
                    this.hasHorizontalAccuracy = true;
                }
                if (pLocation.hasAltitude()) {
                    this.altitude = pLocation.getAltitude();
                    this.hasAltitude = true;
                    if (pLocation.hasAccuracy()) {
                        this.altitudeAccuracy = pLocation.getAccuracy();
                        this.hasAltitudeAccuracy = true;
                    }
                }
                if (pLocation.hasBearing()) {
                    this.heading = pLocation.getBearing();
                    this.hasHeading = true;
                }
                if (pLocation.hasSpeed()) {
                    this.speed = pLocation.getSpeed();
                    this.hasSpeed = true;
                }
                this.time = pLocation.getTime();
            }
        }
    }

    /**
     * Null fields and a signal strength of 0 mean unset, which is what hasData tests.
     */
    public class WifiNetworkInfo {
        public String bssid = null;
        public String channel = null;
        public int signalStrength = 0;
        public String ssid = null;
        public String stationName = null;

        /**
         * Station name and channel are always set to null, and an SSID containing < or >, or equal
         * to "0x" in any case, is discarded. The wifi argument must not be null.
         */
        public void setFromWifiInfo(WifiInfo wifi) {
            this.stationName = null;
            this.bssid = wifi.getBSSID();
            this.signalStrength = wifi.getRssi();
            this.channel = null;
            this.ssid = wifi.getSSID();
            if (this.ssid != null && (this.ssid.contains("<") || this.ssid.contains(">") || this.ssid.equalsIgnoreCase("0x"))) {
                this.ssid = null;
            }
        }

        public boolean hasData() {
            return !(this.stationName == null && this.bssid == null && this.signalStrength == 0 && this.channel == null && this.ssid == null);
        }

        public void clear() {
            this.stationName = null;
            this.bssid = null;
            this.signalStrength = 0;
            this.channel = null;
            this.ssid = null;
        }

        /**
         * Unlike clear, sets the signal strength to -1, so hasData is true and the JSON reports
         * SignalStrength "-1" with no other Wi-Fi fields.
         */
        public void markUnavailable() {
            this.stationName = null;
            this.bssid = null;
            this.signalStrength = -1;
            this.channel = null;
            this.ssid = null;
        }

        /**
         * Writes one labelled line per field, passing the strings through FormatUtils.nullSafe.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Station Name: ").append(FormatUtils.nullSafe(this.stationName)).append("\n");
            sb.append("BBSID: ").append(FormatUtils.nullSafe(this.bssid)).append("\n");
            sb.append("Signal Strength: ").append(this.signalStrength).append("\n");
            sb.append("Channel: ").append(FormatUtils.nullSafe(this.channel)).append("\n");
            sb.append("SSID: ").append(FormatUtils.nullSafe(this.ssid)).append("\n");
            return sb.toString();
        }
    }
}
