// Stand-in for the in-app billing helper's purchase (see IabHelper): the store's JSON and its signature.
package com.muxun.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the purchase JSON and signature, with productId and developerPayload, which are empty when
 * missing.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
