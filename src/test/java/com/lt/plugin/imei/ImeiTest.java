/*
 * Checks the imei plug-in against ids written into Settings.Secure and against Robolectric's
 * telephony and Build shadows. Each test takes the plug-in instance HostApp created, calls it with
 * the activity's PluginContext, and reads its answers from a queue as "code text". ids strips the
 * code so that getOAIDv2's JSON can be parsed.
 */
package com.lt.plugin.imei;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lt.plugin.HostActivity;
import com.lt.plugin.HostApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import plugincore.PluginCallback;

@RunWith(RobolectricTestRunner.class)
public class ImeiTest {
    // Vendor lookups answer from their own thread.
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * An answer reads e.g. "0 helper-id"; a null text becomes "0 null".
     */
    private final PluginCallback callback = (code, text) -> answers.add(code + " " + text);
    private Application app;
    private HostActivity activity;
    private Imei imei;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The same instance serves every call in a test, so whatever it caches carries between
        // calls.
        imei = (Imei) ((HostApp) app).plugins.get("imei");
    }

    private void device(String key, String value) {
        // Writes one simulated id setting, e.g. oaid.
        Settings.Secure.putString(app.getContentResolver(), key, value);
    }

    private String answer() throws InterruptedException {
        // Gives null after 5 s without an answer, which fails the assertEquals that uses it.
        return answers.poll(5, TimeUnit.SECONDS);
    }

    private String oaid() throws Exception {
        imei.oaid(new JSONObject(), activity.pluginContext, callback);
        return answer();
    }

    private JSONObject ids() throws Exception {
        imei.getOAIDv2(new JSONObject(), activity.pluginContext, callback);
        // substring(2) drops the "0 " prefix, leaving the JSON text.
        return new JSONObject(answer().substring(2));
    }

    @Test
    public void imeiAnswersTheDeviceImeiOnlyWithThePermission() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
        // Called once before the grant and once after; answers arrive in call order.
        imei.imei(new JSONObject(), activity.pluginContext, callback);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        imei.imei(new JSONObject(), activity.pluginContext, callback);
        assertEquals("0 null", answer());
        assertEquals("0 861234567890123", answer());
    }

    @Test
    public void oaidIsCachedAfterASuccess() throws Exception {
        device("oaid", "helper-id");
        assertEquals("0 helper-id", oaid());
        device("oaid", "other-id");
        // The changed setting is not read again after a success.
        assertEquals("0 helper-id", oaid());
    }

    @Test
    public void aFailedLookupKeepsTheErrorAndIsTriedAgain() throws Exception {
        // The failed lookup still answers every key, with null ids and the error text.
        assertEquals("{\"oaid\":null,\"huawei\":null,\"honor\":null,\"error\":\"the device gives no OAID\"}", ids().toString());
        device("oaid", "helper-id");
        // The failure was not cached, so the new setting is read on the next call.
        assertEquals("0 helper-id", oaid());
    }

    @Test
    public void getOAIDv2OnHuaweiAnswersTheVendorIdOverTheHelpers() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        device("oaid", "helper-id");
        device("huawei_oaid", "huawei-id");
        JSONObject ids = ids();
        // On HUAWEI, the vendor id rather than the helper's becomes the top-level oaid.
        assertEquals("huawei-id", ids.getString("oaid"));
        JSONObject huawei = ids.getJSONObject("huawei");
        assertEquals("true huawei-id false", huawei.get("isAvailable") + " " + huawei.get("oaid") + " " + huawei.get("isLimitAdTrackingEnabled"));
    }

    @Test
    public void anEmptyVendorIdFillsOnlyAnEmptyHelperId() throws Exception {
        ShadowBuild.setManufacturer("HONOR");
        device("oaid", "helper-id");
        device("honor_oaid", "");
        // An empty honor id leaves the helper id in place.
        assertEquals("0 helper-id", oaid());

        // A fresh instance drops the id cached by the first lookup.
        imei = new Imei();
        device("oaid", "");
        device("honor_oaid", "honor-id");
        // An empty helper id is filled from the honor id.
        assertEquals("0 honor-id", oaid());
    }

    @Test
    public void aVendorFailureStaysInItsMapBesideWhatWasRead() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        device("oaid", "helper-id");
        JSONObject ids = ids();
        // No huawei id is set, so the helper id is used while the huawei map holds the failure.
        assertEquals("helper-id", ids.getString("oaid"));
        JSONObject huawei = ids.getJSONObject("huawei");
        assertEquals("false no advertising id on this device", huawei.get("isAvailable") + " " + huawei.get("error"));
    }
}
