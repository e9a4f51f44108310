package app.safetynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void identifiersExtrasAndSanitizing() {
        DeviceInfo info = new DeviceInfo(0);
        info.rsaApplicationKey = "APPKEY";
        info.deviceName = "Tom & \"Jerry's\" <phone>";
        JSONObject json = new JSONObject(info.buildRequestJson(false, null));
        assertEquals("Tom  Jerrys phone", json.getString("DeviceName"));
        // Without a device identifier the application key stands in as otherId.
        assertEquals("APPKEY", json.getString("otherId"));

        HashMap<String, Object> extras = new HashMap<>();
        extras.put("otherId", "  ");
        extras.put("count", 3);
        json = new JSONObject(info.buildRequestJson(false, extras));
        assertEquals("APPKEY", json.getString("otherId"));
        assertEquals(3, json.getInt("count"));

        extras.put("otherId", "<caller>");
        assertEquals("caller", new JSONObject(info.buildRequestJson(false, extras)).getString("otherId"));

        info.hardwareId = "HW";
        assertFalse(new JSONObject(info.buildRequestJson(false, null)).has("otherId"));
    }

    @Test
    public void flagsPackHighestFirstAndOnlyRise() {
        DeviceInfo info = new DeviceInfo(0);
        info.setFlags(new Boolean[]{true, false, false, true});
        info.setCompromisedFlag(true);
        info.setCompromisedFlag(false);
        assertEquals(0b100101, new JSONObject(info.buildRequestJson(false, null)).getInt("Compromised"));
    }

    @Test
    public void locationAndWifiInMobileMode() {
        DeviceInfo info = new DeviceInfo(DeviceInfo.DEEBO_MOBILE_MODE);
        Location fix = new Location("gps");
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setAccuracy(12.6f);
        fix.setTime(1000);
        info.location.setFromLocation(fix, 0);
        info.wifiNetworks.markUnavailable();
        JSONObject json = new JSONObject(info.buildRequestJson(false, null));
        JSONObject geo = json.getJSONArray("GeoLocationInfo").getJSONObject(0);
        assertEquals("52.500000", geo.getString("Latitude"));
        assertEquals("13", geo.getString("HorizontalAccuracy"));
        assertFalse(geo.has("Altitude"));
        assertEquals("0", geo.getString("Status"));
        assertEquals("-1", json.getJSONObject("WiFiNetworksData").getString("SignalStrength"));

        info.reset();
        json = new JSONObject(info.buildRequestJson(false, null));
        assertEquals("2", json.getJSONArray("GeoLocationInfo").getJSONObject(0).getString("Status"));
        assertFalse(json.has("WiFiNetworksData"));
        assertNull(new DeviceInfo(DeviceInfo.DEEBO_APP_MODE).location);
    }

    @Test
    public void propertyReaders() {
        assertTrue(AppInfoUtils.getBoolean(MobileSdkTest.props("k", "TRUE"), "k", false));
        assertEquals(7, AppInfoUtils.getInt(MobileSdkTest.props(), "k", 7));
        assertTrue(AppInfoUtils.isValidUrl("https://example.org/api"));
        assertFalse(AppInfoUtils.isValidUrl("not a url"));
        assertFalse(AppInfoUtils.isValidIdentifier("key;drop"));
        assertEquals("ab", AppInfoUtils.sanitize(" a\tb\n"));
    }
}
