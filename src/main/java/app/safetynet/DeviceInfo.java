package app.safetynet;

import android.annotation.TargetApi;
import android.location.Location;
import android.net.wifi.WifiInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import f.a.a_2;
import f.a.b_2;
import f.a.d_2;

/**
 * Holds information about a device.
 */
class DeviceInfo {
    /**
     * Written over status 0 when a location carries no fix fields at all.
     */
    private static final int GPS_LOCATION_NOT_AVAILABLE = 2;
    static final int DEEBO_APP_MODE = 1;
    static final int DEEBO_MOBILE_MODE = 2;

    static {
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * Six slots packed by flagsToInt. The second-last slot is the emulator flag and the last is
     * the compromised flag, so setFlags must keep that order.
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
    int emulatorCount;
    String advertiserId = null;
    boolean optedOut;
    String pushToken;
    private int mode;

    /**
     * Only the mobile mode gets location and Wi-Fi holders. In every other mode both stay null,
     * their request blocks are skipped and reset does nothing.
     */
    public DeviceInfo(int ninja) {
        this.mode = ninja;
        if (this.mode == DEEBO_MOBILE_MODE) {
            this.location = new LocationInfo();
            this.wifiNetworks = new WifiNetworkInfo();
        }
    }

    // Packs the flags into a bitmask, first flag in the highest bit.
    private int flagsToInt() {
        // Six flags give 0..63. With only the emulator flag set the result is 0b000010 = 2; with
        // only the compromised flag it is 1.
        int i = 0;
        for (Boolean b : this.flags) {
            i = (i << 1) + (b.booleanValue() ? 1 : 0);
        }
        return i;
    }

    private boolean isEmulator() {
        return (this.flags != null && this.flags.length + -2 >= 0) ? this.flags[this.flags.length - 2].booleanValue() : false;
    }

    /**
     * Flag setters only ever raise a flag; passing false leaves an earlier true in place.
     */
    void setEmulatorFlag(boolean emulator) {
        if (emulator) {
            if (this.flags != null && this.flags.length + -2 >= 0) {
                this.flags[this.flags.length - 2] = Boolean.valueOf(true);
            }
        }
    }

    void setCompromisedFlag(boolean mCompromised) {
        if (mCompromised) {
            if (this.flags != null && this.flags.length + -1 >= 0) {
                this.flags[this.flags.length - 1] = Boolean.valueOf(true);
            }
        }
    }

    /**
     * Adds one per call while the emulator flag is set, so every buildRequestJson call advances
     * the count it reports.
     */
    private int updateEmulatorCount() {
        return this.emulatorCount += isEmulator() ? 1 : 0;
    }

    /**
     * Copies by position from slot 0. Callers must pass at most six elements and no null element,
     * since each is unboxed. Slots past the input length keep their values.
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
     * Adds only the fields that are set, with most strings passed through sanitize. Calling it has
     * side effects: the emulator count may grow, and a location without a fix is marked with
     * status 2.
     */
    @TargetApi(19)
    String buildRequestJson(boolean includeTimestamp, HashMap<String, Object> data) {
        try {
            d_2 main = new d_2();
            boolean bioStatus = false;
            if (includeTimestamp) {
                main.a("TIMESTAMP", (Object) sanitize(FormatUtils.formatDate(this.timestamp)));
            }
            if (this.timeZone != null) {
                main.a("TimeZone", (Object) sanitize(this.timeZone));
            }
            if (!(this.hardwareId == null || this.hardwareId.isEmpty())) {
                main.a("HardwareID", (Object) sanitize(this.hardwareId));
                bioStatus = true;
            }
            if (!(this.simId == null || this.simId.isEmpty())) {
                main.a("SIM_ID", (Object) sanitize(this.simId));
                bioStatus = true;
            }
            if (!(this.phoneNumber == null || this.phoneNumber.isEmpty())) {
                main.a("PhoneNumber", (Object) sanitize(this.phoneNumber));
                bioStatus = true;
            }
            if (this.advertiserId != null) {
                main.a("AdvertiserId", (Object) sanitize(this.advertiserId));
            }
            if (this.location != null) {
                // The new status stays in location afterwards, because clear does not reset
                // status.
                if (this.location.status == 0 && !this.location.hasLongitude && !this.location.hasLatitude && !this.location.hasHeading && !this.location.hasSpeed && !this.location.hasHorizontalAccuracy && !this.location.hasAltitude && !this.location.hasAltitudeAccuracy) {
                    this.location.status = GPS_LOCATION_NOT_AVAILABLE;
                }
                d_2 geoLocationInfo = new d_2();
                if (this.location.hasLongitude) {
                    geoLocationInfo.a("Longitude", (Object) FormatUtils.formatDecimal(this.location.longitude));
                }
                if (this.location.hasLatitude) {
                    geoLocationInfo.a("Latitude", (Object) FormatUtils.formatDecimal(this.location.latitude));
                }
                if (this.location.hasHorizontalAccuracy) {
                    // Rounded to whole units, so an accuracy of 12.6 is sent as "13".
                    geoLocationInfo.a("HorizontalAccuracy", (Object) ("" + ((int) Math.round(this.location.horizontalAccuracy))));
                }
                if (this.location.hasAltitude) {
                    geoLocationInfo.a("Altitude", (Object) ("" + ((int) Math.round(this.location.altitude))));
                }
                if (this.location.hasAltitudeAccuracy) {
                    geoLocationInfo.a("AltitudeAccuracy", (Object) ("" + ((int) Math.round(this.location.altitudeAccuracy))));
                }
                // Always sent. It is "0" when no fix has been stored since the last clear.
                geoLocationInfo.a("Timestamp", (Object) sanitize("" + this.location.time));
                if (this.location.hasHeading) {
                    geoLocationInfo.a("Heading", (Object) FormatUtils.formatDecimal(this.location.heading));
                }
                if (this.location.hasSpeed) {
                    geoLocationInfo.a("Speed", (Object) ("" + ((int) Math.round(this.location.speed))));
                }
                geoLocationInfo.a("Status", (Object) ("" + this.location.status));
                a_2 geoArray = new a_2();
                geoArray.a(geoLocationInfo);
                main.a("GeoLocationInfo", geoArray);
            }
            if (this.deviceModel != null) {
                main.a("DeviceModel", (Object) sanitize(this.deviceModel));
            }
            // Any other mode omits MultitaskingSupported.
            if (this.mode == DEEBO_APP_MODE || this.mode == DEEBO_MOBILE_MODE) {
                main.a("MultitaskingSupported", this.multitaskingSupported);
            }
            if (this.deviceName != null) {
                main.a("DeviceName", (Object) sanitize(this.deviceName));
            }
            if (this.deviceSystemName != null) {
                main.a("DeviceSystemName", (Object) sanitize(this.deviceSystemName));
            }
            if (this.deviceSystemVersion != null) {
                main.a("DeviceSystemVersion", (Object) sanitize(this.deviceSystemVersion));
            }
            if (this.languages != null) {
                main.a("Languages", (Object) sanitize(this.languages));
            }
            if (this.wifiMacAddress != null) {
                main.a("WiFiMacAddress", (Object) sanitize(this.wifiMacAddress));
            }
            if (this.wifiNetworks != null && this.wifiNetworks.hasData()) {
                d_2 wifiNetworksData = new d_2();
                if (this.wifiNetworks.stationName != null) {
                    wifiNetworksData.a("StationName", (Object) sanitize(this.wifiNetworks.stationName));
                }
                if (this.wifiNetworks.bssid != null) {
                    wifiNetworksData.a("BBSID", (Object) sanitize(this.wifiNetworks.bssid));
                }
                // Zero counts as no reading. The -1 from markUnavailable is sent as "-1".
                if (this.wifiNetworks.signalStrength != 0) {
                    wifiNetworksData.a("SignalStrength", (Object) ("" + this.wifiNetworks.signalStrength));
                }
                if (this.wifiNetworks.channel != null) {
                    wifiNetworksData.a("Channel", (Object) ("" + sanitize(this.wifiNetworks.channel)));
                }
                if (this.wifiNetworks.ssid != null) {
                    wifiNetworksData.a("SSID", (Object) sanitize(this.wifiNetworks.ssid));
                }
                if (wifiNetworksData.c() > 0) {
                    main.a("WiFiNetworksData", wifiNetworksData);
                }
            }
            if (this.cellTowerId != null) {
                main.a("CellTowerId", (Object) sanitize(this.cellTowerId));
            }
            if (this.locationAreaCode != null) {
                main.a("LocationAreaCode", (Object) sanitize(this.locationAreaCode));
            }
            if (this.screenSize != null) {
                main.a("ScreenSize", (Object) sanitize(this.screenSize));
            }
            if (this.rsaApplicationKey != null) {
                main.a("RSA_ApplicationKey", (Object) sanitize(this.rsaApplicationKey));
            }
            if (this.mcc != null) {
                main.a("MCC", (Object) sanitize(this.mcc));
            }
            if (this.mnc != null) {
                main.a("MNC", (Object) sanitize(this.mnc));
            }
            if (this.osId != null) {
                main.a("OS_ID", (Object) sanitize(this.osId));
            }
            main.a("SDK_VERSION", (Object) sanitize("4.1"));
            main.a("Compromised", flagsToInt());
            main.a("Emulator", updateEmulatorCount());
            // Caller entries are added after all built-in fields, and only String values pass
            // through sanitize.
            if (data != null) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    if (entry.getValue() instanceof String) {
                        main.a(entry.getKey(), (Object) sanitize((String) entry.getValue()));
                    } else {
                        main.a(entry.getKey(), entry.getValue());
                    }
                }
                // A non-blank otherId from the caller counts as a device identifier, like
                // HardwareID, SIM_ID or PhoneNumber. A blank or whitespace-only value does not.
                if (!(bioStatus || !data.containsKey("otherId") || data.get("otherId") == null || String.valueOf(data.get("otherId")).trim().length() == 0)) {
                    bioStatus = true;
                }
            }
            // Without any device identifier, the application key is sent as the identifier.
            if (!bioStatus) {
                main.a("otherId", (Object) this.rsaApplicationKey);
            }
            return main.toString();
        } catch (b_2 e) {
            throw e;
        }
    }

    // Strips characters that are special in XML/HTML.
    private String sanitize(String name) {
        if (name == null) {
            return name;
        }
        if (name.length() == 0) {
            return name;
        }
        // For example "Tom & Jerry's" becomes "Tom  Jerrys". Null and empty input come back
        // unchanged.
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
     * Clears only location and Wi-Fi data. Flags, counters and the other fields keep their values.
     */
    public void reset() {
        if (this.location != null) {
            this.location.clear();
        }
        if (this.wifiNetworks != null) {
            this.wifiNetworks.clear();
        }
    }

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
         * Status and the numeric values stay in place. Only the has-flags and time are reset, and
         * the has-flags decide what is sent.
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

        void setFromLocation(Location pLocation, int pStatus) {
            // Clearing first stops fields from an earlier fix from surviving when the new one
            // lacks them.
            clear();
            // Status is stored even when pLocation is null.
            this.status = pStatus;
            if (pLocation != null) {
                this.latitude = pLocation.getLatitude();
                this.hasLatitude = true;
                this.longitude = pLocation.getLongitude();
                this.hasLongitude = true;
                if (pLocation.hasAccuracy()) {
                    this.horizontalAccuracy = (double) pLocation.getAccuracy();
                    this.hasHorizontalAccuracy = true;
                }
                if (pLocation.hasAltitude()) {
                    this.altitude = pLocation.getAltitude();
                    this.hasAltitude = true;
                    // Altitude accuracy reuses the horizontal accuracy and is set only together
                    // with altitude.
                    if (pLocation.hasAccuracy()) {
                        this.altitudeAccuracy = (double) pLocation.getAccuracy();
                        this.hasAltitudeAccuracy = true;
                    }
                }
                if (pLocation.hasBearing()) {
                    this.heading = (double) pLocation.getBearing();
                    this.hasHeading = true;
                }
                if (pLocation.hasSpeed()) {
                    this.speed = (double) pLocation.getSpeed();
                    this.hasSpeed = true;
                }
                this.time = pLocation.getTime();
            }
        }
    }

    public class WifiNetworkInfo {
        public String bssid = null;
        public String channel = null;
        public int signalStrength = 0;
        public String ssid = null;
        public String stationName = null;

        /**
         * wifi must not be null. Station name and channel are always cleared here.
         */
        public void setFromWifiInfo(WifiInfo wifi) {
            this.stationName = null;
            this.bssid = wifi.getBSSID();
            this.signalStrength = wifi.getRssi();
            this.channel = null;
            this.ssid = wifi.getSSID();
            // An SSID containing angle brackets, or equal to "0x" in any letter case, is dropped.
            if (this.ssid != null && (this.ssid.contains("<") || this.ssid.contains(">") || this.ssid.equalsIgnoreCase("0x"))) {
                this.ssid = null;
            }
        }

        /**
         * False only when every field still holds its cleared value.
         */
        public boolean hasData() {
            return (this.stationName == null && this.bssid == null && this.signalStrength == 0 && this.channel == null && this.ssid == null) ? false : true;
        }

        public void clear() {
            this.stationName = null;
            this.bssid = null;
            this.signalStrength = 0;
            this.channel = null;
            this.ssid = null;
        }

        /**
         * -1 makes hasData true, so a signal strength of -1 is still sent.
         */
        public void markUnavailable() {
            this.stationName = null;
            this.bssid = null;
            this.signalStrength = -1;
            this.channel = null;
            this.ssid = null;
        }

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
