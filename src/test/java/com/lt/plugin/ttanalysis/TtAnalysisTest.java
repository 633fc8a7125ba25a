/*
 * Checks that the "ttanalysis" plugin hands each report to the conversion SDK, whose stub keeps
 * reports in ConvertReportHelper.EVENTS instead of sending them. A test calls a plugin method
 * through the activity's pluginContext, reads the newest event as "name values" text, and compares
 * the answers, which callback records as "code text". theAppStartInitialisesTheSdk relies on app
 * start having already called BDConvert.init, since no test calls it.
 */
package com.lt.plugin.ttanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.lt.plugin.HostActivity;
import com.lt.plugin.HostApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import plugincore.PluginCallback;

@RunWith(RobolectricTestRunner.class)
public class TtAnalysisTest {
    private final List<String> answers = new ArrayList<>();
    private final PluginCallback callback = (code, text) -> answers.add(code + " " + text);
    private HostActivity activity;
    private TtAnalysis analysis;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        analysis = (TtAnalysis) ((HostApp) RuntimeEnvironment.getApplication()).plugins.get("ttanalysis");
        // EVENTS is static and nothing else empties it; clearing also drops the launch_app event
        // that BDConvert.init records when autoSendLaunchEvent is on.
        ConvertReportHelper.EVENTS.clear();
    }

    private String lastEvent() {
        // Throws when nothing was reported, so call it only after a report is expected.
        return ConvertReportHelper.EVENTS.get(ConvertReportHelper.EVENTS.size() - 1).toString();
    }

    @Test
    public void theAppStartInitialisesTheSdk() {
        // The SDK must hold the very Application object Robolectric runs, not another context.
        assertSame(RuntimeEnvironment.getApplication(), BDConvert.INSTANCE.getApplication());
        assertFalse(BDConvert.INSTANCE.getConfig().isEnableLog());
        assertTrue(BDConvert.INSTANCE.getConfig().isAutoSendLaunchEvent());
        assertTrue(BDConvert.INSTANCE.getConfig().isPlaySessionEnable());
    }

    @Test
    public void logEventReportsNameAndValues() throws Exception {
        analysis.logEvent(new JSONObject("{\"name\":\"level\",\"values\":{\"n\":3}}"), activity.pluginContext, callback);
        // The values object comes through as given and prints as JSON after the name.
        assertEquals("level {\"n\":3}", lastEvent());
        assertEquals("[0 null]", answers.toString());
    }

    @Test
    public void logEventPurchaseReportsEveryField() throws Exception {
        analysis.logEventPurchase(new JSONObject("{\"goodsType\":\"gem\",\"goodsName\":\"Gem\",\"goodsId\":\"g1\",\"count\":2,"
                + "\"paymentChannel\":\"wx\",\"currency\":\"CNY\",\"success\":true,\"amount\":600}"), activity.pluginContext, callback);
        // Android's JSONObject keeps insertion order, so this text also fixes the order in which
        // the stub puts the fields.
        assertEquals("purchase {\"goodsType\":\"gem\",\"goodsName\":\"Gem\",\"goodsId\":\"g1\",\"count\":2,"
                + "\"paymentChannel\":\"wx\",\"currency\":\"CNY\",\"success\":true,\"amount\":600}", lastEvent());
        assertEquals("[0 null]", answers.toString());
    }

    @Test
    public void logEventRegisterReportsChannelAndSuccess() throws Exception {
        analysis.logEventRegister(new JSONObject("{\"channel\":\"phone\",\"success\":true}"), activity.pluginContext, callback);
        assertEquals("register {\"channel\":\"phone\",\"success\":true}", lastEvent());
        assertEquals("[0 null]", answers.toString());
    }

    @Test
    public void missingParamsFailAndReportNothing() throws Exception {
        // values without name: the name check fails.
        analysis.logEvent(new JSONObject("{\"values\":{}}"), activity.pluginContext, callback);
        // values given as a number, not an object, counts as missing.
        analysis.logEvent(new JSONObject("{\"name\":\"level\",\"values\":3}"), activity.pluginContext, callback);
        // Only goodsName is given; the answer names goodsType.
        analysis.logEventPurchase(new JSONObject("{\"goodsName\":\"Gem\"}"), activity.pluginContext, callback);
        analysis.logEventRegister(new JSONObject("{\"success\":true}"), activity.pluginContext, callback);
        // Each failure answers code 1 and a text naming the missing key.
        assertEquals("[1 缺少 name, 1 缺少 values, 1 缺少 goodsType, 1 缺少 channel]", answers.toString());
        // No event is recorded, not even for calls where some fields were present.
        assertTrue(ConvertReportHelper.EVENTS.isEmpty());
    }
}
