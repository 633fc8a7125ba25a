// Stand-in for the conversion SDK's event reporter, which no registry here serves: instead of
// sending, it keeps each reported event (name and values), in order, in EVENTS.
package com.bytedance.ads.convert.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConvertReportHelper {
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    public static final class Event {
        public final String name;
        public final JSONObject values;

        Event(String name, JSONObject values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    /**
     * Unlike the SDK, nothing is sent; EVENTS is never emptied here, so tests clear it themselves.
     */
    public static void onEventV3(String name, JSONObject values) {
        EVENTS.add(new Event(name, values));
    }

    public static void onEventPurchase(String goodsType, String goodsName, String goodsId, int count,
                                       String paymentChannel, String currency, boolean success, int amount) {
        try {
            onEventV3("purchase", new JSONObject().put("goodsType", goodsType).put("goodsName", goodsName)
                    .put("goodsId", goodsId).put("count", count).put("paymentChannel", paymentChannel)
                    .put("currency", currency).put("success", success).put("amount", amount));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void onEventRegister(String channel, boolean success) {
        try {
            onEventV3("register", new JSONObject().put("channel", channel).put("success", success));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
