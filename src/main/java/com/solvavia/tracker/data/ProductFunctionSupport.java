/*
 * Fetches from OpenAPI a table of feature flags keyed by product type, then answers whether a
 * product type supports a named feature. getProductSupportFunction fills the static supportFunc
 * asynchronously. If the first request does not return OK, it logs in and retries once. The
 * isSupport methods only read that table and answer false until it is loaded.
 */
package com.solvavia.tracker.data;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFunctionSupport {
    /**
     * getInstance creates this lazily with a check, a lock and a second check, so concurrent first
     * calls build a single instance.
     */
    private static ProductFunctionSupport instance = null;
    private static final Object lock = new Object();
    /**
     * Static, so every caller shares it. Its shape is {productType: {flagName: value}}. Once set
     * it is never refetched or cleared.
     */
    private static JSONObject supportFunc = null;

    public static ProductFunctionSupport getInstance() {
        if(instance == null) {
            synchronized(lock) {
                if(instance == null)
                    instance = new ProductFunctionSupport();
            }
        }
        return instance;
    }

    public void getProductSupportFunction(final Activity context) {
        // Once the table is loaded, later calls return here without a request. A call made while a
        // request is still in flight starts another one.
        if (null != supportFunc) {
            return;
        }

        OpenAPI.instance().getProductSupportFunction(new OpenAPI.Callback() {
            @Override
            public void callback(OpenAPI.Callback.StatusCode statusCode, String responseData) {
                if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                    try {
                        JSONObject obj = new JSONObject(responseData);
                        // An OK reply with a nonzero "code" leaves supportFunc null and does not
                        // trigger the login retry. Only a non-OK status does.
                        if (obj.optInt("code") == 0) {
                            supportFunc = obj.optJSONObject("support-functions");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // This path logs in with the given Activity, then repeats the request once. If
                    // the login or the second request fails, the attempt ends and supportFunc
                    // stays null.
                    OpenAPI.instance().login(context, new OpenAPI.Callback() {
                        @Override
                        public void callback(OpenAPI.Callback.StatusCode statusCode, String responseData) {
                            if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                OpenAPI.instance().getProductSupportFunction(new OpenAPI.Callback() {
                                    @Override
                                    public void callback(OpenAPI.Callback.StatusCode statusCode, String responseData) {
                                        if (statusCode == OpenAPI.Callback.StatusCode.OK) {
                                            try {
                                                JSONObject obj = new JSONObject(responseData);
                                                if (obj.optInt("code") == 0) {
                                                    supportFunc = obj.optJSONObject("support-functions");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up the product type's object, then the named flag, and counts only the integer 1 as
     * supported. Example: with {"T1":{"supportAC":1,"supportFuel":0}}, isSupportAC("T1") is true,
     * isSupportFuel("T1") is false, and isSupportAC("T2") is false because that type is absent.
     */
    private boolean isSupport(String productType, String support) {
        if (null == supportFunc) {
            return false;
        }

        JSONObject productSupportFun = supportFunc.optJSONObject(productType);
        if (productSupportFun == null) {
            return false;
        }
        // optInt returns 0 for a missing flag, so absent flags read as unsupported.
        return productSupportFun.optInt(support) == 1;
    }

    public boolean isSupportAC(String productType) {
        return isSupport(productType, "supportAC");
    }

    public boolean isSupportFuel(String productType) {
        return isSupport(productType, "supportFuel");
    }

    public boolean isSupportFuelCut(String productType) {
        return isSupport(productType, "supportFuelCut");
    }

    public boolean isCommandNeedCheckPwd(String productType) {
        return isSupport(productType, "commandNeedCheckPwd");
    }

    public boolean isSupportAntitheft(String productType) {
        return isSupport(productType, "supportAntitheft");
    }

    public boolean isSupportSpeedLimit(String productType) {
        return isSupport(productType, "supportSpeedLimit");
    }

    public boolean isSupportChangePwd(String productType) {
        return isSupport(productType, "supportChangePwd");
    }

    public boolean isSupportMileageCalibration(String productType) {
        return isSupport(productType, "supportMileageCalibration");
    }

    public boolean isSupportFuelCalibration(String productType) {
        return isSupport(productType, "supportFuelCalibration");
    }

    public boolean isSupportTemperatureCalibration(String productType) {
        return isSupport(productType, "supportTemperatureCalibration");
    }

    public boolean isSupportExternalPowerVoltage(String productType) {
        return isSupport(productType, "supportExternalPowerVoltage");
    }

    public boolean isSupportBluetoothIdIdentify(String productType) {
        return isSupport(productType, "supportBluetoothIdIdentify");
    }

    public boolean isSupportUSSD(String productType) {
        return isSupport(productType, "supportUSSD");
    }
}
