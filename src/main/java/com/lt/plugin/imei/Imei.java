/*
 * Resolves device identifiers for plugin calls: an IMEI through ImeiProvider, and an OAID through
 * IdentifierHelper. On Huawei or Honor devices it then queries the vendor advertising-ID SDK on a
 * new thread. fetchOaid caches the OAID in the instance field oaid, so later calls answer at once.
 * The vendor step records availability, the ID and the limit-tracking flag in huaweiParams or
 * honorParams, and it may replace the cached OAID. Each plugin entry point passes a callback into
 * fetchOaid or getImei and responds once that callback fires; getOAIDv2 answers with a JSON object
 * built from the shared fields oaid, huaweiParams, honorParams and errorMessage.
 */
package com.lt.plugin.imei;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import identifier.IdentifierHelper;
import identifier.IdentifierCallback;

import device.ImeiProvider;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import core.JsonUtils;
import core.ResponseUtils;
import core.PluginContext;
import core.DeviceIdPlugin;
import core.ResultCallback;
import core.PluginCallback;

public class Imei implements DeviceIdPlugin {

    /**
     * Cached OAID. Null means not yet resolved, so the next fetchOaid looks it up again. An empty
     * string means a lookup finished without an ID, and the cache check still treats that as done.
     */
    private String oaid = null;

    /**
     * The response is built from the instance fields, not from the callback's result, so the
     * vendor maps and the last error are included alongside the OAID.
     */
    public void getOAIDv2(JSONObject config, final PluginContext context, final PluginCallback callback) {
        fetchOaid(context, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                respondWithIds(callback, result);
            }
        });
    }

    private void respondWithIds(PluginCallback callback, String result) {
        // The builder is sized for four keys. The vendor maps stay null on devices that are
        // neither Huawei nor Honor, because only those branches create them.
        ResponseUtils.respondJson(JsonUtils.createBuilder(4).put("oaid", oaid).put("huawei", huaweiParams).put("honor", honorParams).put("error", errorMessage).build(), callback);
    }

    /**
     * Both vendor maps are created lazily and cleared at each vendor query. Their keys are
     * isAvailable, oaid and isLimitAdTrackingEnabled, plus error when the SDK call fails.
     */
    private Map<String, Object> huaweiParams = null;
    private Map<String, Object> honorParams = null;
    /**
     * Message of the last IdentifierHelper failure; a later successful lookup resets it to null.
     */
    private String errorMessage = null;

    /**
     * Responds with code 0 and whatever string ImeiProvider delivers.
     */
    public void imei(JSONObject config, PluginContext context, final PluginCallback callback) {
        getImei(context, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                respondImei(callback, result);
            }
        });
    }

    private static void respondImei(PluginCallback callback, String result) {
        ResponseUtils.respond(0, result, callback);
    }

    public void oaid(JSONObject config, PluginContext context, final PluginCallback callback) {
        fetchOaid(context, new ResultCallback<String>() {
            @Override
            public void onResult(String result) {
                respondOaid(callback, result);
            }
        });
    }

    /**
     * Answers with the cached field as a plain string, so a vendor ID that replaced the generic
     * one is what gets returned.
     */
    private void respondOaid(PluginCallback callback, String result) {
        ResponseUtils.respondString(oaid, callback);
    }

    public void getImei(PluginContext context, ResultCallback<String> callback) {
        ImeiProvider.fetch(context, callback);
    }

    /**
     * The lock covers only the cache check and the start of the lookup. The IdentifierHelper
     * callbacks and the vendor thread run later and write the fields outside it.
     */
    public synchronized void fetchOaid(final Context context, final ResultCallback<String> callback) {
        // Already resolved once: answer from the cached value
        if (oaid != null) {
            // With a null callback the call only fills the cache.
            if (callback != null) {
                callback.onResult(oaid);
            }
            return;
        }
        // Both callback paths end in queryVendorSdk, so the vendor step runs whether or not the
        // generic lookup succeeded.
        IdentifierHelper.getIdentifier(context, new IdentifierCallback() {

            @Override
            public void onSuccess(String identifier) {
                // A null or empty identifier is stored as "", which marks the lookup as finished
                // for the cache check.
                oaid = TextUtils.isEmpty(identifier) ? "" : identifier;
                errorMessage = null;
                queryVendorSdk();
            }

            @Override
            public void onFailure(Exception exception) {
                // A failure leaves oaid as it was. On a first call it stays null unless a vendor
                // SDK supplies an ID, so the next fetchOaid tries again.
                if (exception != null) {
                    errorMessage = exception.getMessage();
                }
                queryVendorSdk();
            }

            private void queryVendorSdk() {
                // Compared case-insensitively, so for example "HUAWEI" takes the Huawei branch.
                String manufacturer = Build.MANUFACTURER;

                Runnable queryTask = null;

                if ("huawei".equalsIgnoreCase(manufacturer)) {
                    try {
                        // The map is reused across calls and cleared here, so keys from an earlier
                        // query do not carry over.
                        if (huaweiParams == null) {
                            huaweiParams = new HashMap<>(3);
                        }
                        huaweiParams.clear();
                        final Class<?> clazz = AdvertisingIdClient.class;
                        queryTask = new Runnable() {
                            @Override
                            public void run() {
                                readHuaweiId(clazz, context);
                            }
                        };

                    } catch (Exception ignored) {
                        // no vendor query, the result is delivered directly
                    }
                } else if ("honor".equalsIgnoreCase(manufacturer)) {
                    if (honorParams == null) {
                        honorParams = new HashMap<>(3);
                    }
                    honorParams.clear();
                    queryTask = new Runnable() {
                        @Override
                        public void run() {
                            readHonorId(context);
                        }
                    };
                }

                // On Huawei and Honor devices the callback fires from the new thread after the SDK
                // calls. On any other device it fires directly from the IdentifierHelper callback.
                if (queryTask != null) {
                    new Thread(queryTask).start();
                } else {
                    deliverResult();
                }
            }

            // The Huawei SDK is called through reflection
            private void readHuaweiId(Class<?> clazz, Context context) {
                try {
                    // Both advertising-ID methods are looked up by name and invoked as static
                    // methods, so the receiver passed to invoke is null.
                    Method isAvailable = clazz.getMethod("isAdvertisingIdAvailable", Context.class);
                    Object available = isAvailable.invoke(null, context);

                    huaweiParams.put("isAvailable", available);

                    Method getInfo = clazz.getMethod("getAdvertisingIdInfo", Context.class);
                    Object idInfo = getInfo.invoke(null, context);
                    if (idInfo != null) {
                        Method getId = idInfo.getClass().getMethod("getId");
                        String id = (String) getId.invoke(idInfo);

                        huaweiParams.put("oaid", id);

                        Method isLimit = idInfo.getClass().getMethod("isLimitAdTrackingEnabled");
                        Object limitTracking = isLimit.invoke(idInfo);

                        huaweiParams.put("isLimitAdTrackingEnabled", limitTracking);

                        // The vendor ID replaces the cached one when the cached value is null or
                        // empty, or when the vendor ID is non-empty. For example, cached "" with
                        // vendor null gives null, while cached "abc" with vendor "" keeps "abc".
                        if (TextUtils.isEmpty(oaid) || (!TextUtils.isEmpty(id))) {
                            oaid = id;
                        }
                    }

                } catch (Exception e) {
                    // Keys stored before the failure stay in the map next to "error", and the
                    // callback below still fires.
                    // A failure inside the SDK reaches here wrapped by the reflective call.
                    huaweiParams.put("error", (e instanceof InvocationTargetException ? e.getCause() : e).getMessage());
                }

                // Reached after both success and failure, so the caller always gets an answer.
                deliverResult();
            }

            private void readHonorId(Context context) {
                try {
                    // The Honor SDK is called directly, unlike the reflective Huawei path.
                    Object available = com.hihonor.ads.identifier.AdvertisingIdClient.isAdvertisingIdAvailable(context);
                    honorParams.put("isAvailable", available);

                    com.hihonor.ads.identifier.AdvertisingIdClient.Info info = com.hihonor.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null) {

                        honorParams.put("oaid", info.id);
                        honorParams.put("isLimitAdTrackingEnabled", info.isLimit);

                        // Same replacement rule as in the Huawei branch.
                        if (TextUtils.isEmpty(oaid) || (!TextUtils.isEmpty(info.id))) {
                            oaid = info.id;
                        }
                    }

                } catch (Exception exception) {
                    honorParams.put("error", exception.getMessage());
                }

                deliverResult();

            }

            // Reads the field at call time, so any ID substituted by a vendor query is what the
            // caller receives.
            private void deliverResult() {
                if (callback != null) {
                    callback.onResult(oaid);
                }
            }

        });
    }

}
