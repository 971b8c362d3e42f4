/*
 * Fetches a download link from a one-key info service and looks up a package in an app market
 * service, both as blocking HTTP GETs through OkHttp. getZuiCloneAppLink collects the version
 * code, the device model, a fixed client id and a persistent device id. It RSA-encrypts a JSON
 * object holding the device id with a public key read from the app's assets, then hands these to
 * get as query parameters. checkExistInAppMarket sends the package name through checkAppInMarket
 * and unwraps "appInfo". Failures are logged and become null, or an empty sign, so callers must
 * check for null.
 */
package com.syteza.clone.baselib.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.ZLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {
    private static final String TAG = "NetworkHelper";
    private static final String RELEASE_BASE_URL = "https://onekey.service.example";
    private static final String GET_ONE_KEY_INFO = "/api/v1/get-onekey-info";
    private static final String APP_MARKET_BASE_URL = "https://appstore.service.example";
    private static final String CHECK_EXIST_IN_APP_MARKET = "/ams/api/appinfo4thirdparty";

    /**
     * Builds the query string from param and makes a new OkHttpClient with default timeouts on
     * each call. Keys come in HashMap iteration order, so parameter order is unspecified. For
     * example, {model=X1, clientId=default} yields "model=X1&clientId=default" or the reverse,
     * with values URL-encoded so that spaces become '+'.
     */
    private static JSONObject get(HashMap<String, String> param) {
        OkHttpClient client = new OkHttpClient();
        StringBuilder sb = new StringBuilder();

        // i counts the pairs seen so far, so "&" goes before every pair except the first.
        int i = 0;
        for (String name : param.keySet()) {
            if (i > 0) {
                sb.append("&");
            }

            try {
                sb.append(String.format("%s=%s", name,
                        URLEncoder.encode(param.get(name), "utf-8")));
            } catch (UnsupportedEncodingException e) {
                ZLog.e(TAG, "url encode fail", e);
            }

            i++;
        }

        // The setting clone.onekey.url points the request at another server.
        String url = String.format("%s%s?%s", System.getProperty("clone.onekey.url", RELEASE_BASE_URL),
                GET_ONE_KEY_INFO, sb);

        Request request = new Request.Builder().url(url).build();

        // execute() blocks the calling thread, and try-with-resources closes the response once the
        // body has been read with string().
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body != null) {
                String result = body.string();
                ZLog.d(TAG, "get result=" + result);

                JSONObject jsonResult = new JSONObject(result);

                // optInt gives 0 when "status" is absent, so such a reply counts as success. If
                // "data" is then missing, getJSONObject throws, the catch below takes it and the
                // method returns null.
                if (jsonResult.optInt("status") == 0) {
                    return jsonResult.getJSONObject("data");
                }
            }
        } catch (Exception exception) {
            ZLog.e(TAG, "get fail", exception);
        }

        return null;
    }

    public static String getZuiCloneAppLink(Context context) {

        GetOneKeyInfoRequest mApiBean = new GetOneKeyInfoRequest();
        try {
            // getLongVersionCode exists from API level 28. If the package lookup fails, no version
            // code is set here.
            mApiBean.setVersion_code(String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode()));
        } catch (PackageManager.NameNotFoundException e) {
            ZLog.e(TAG, "get version code fail", e);
        }

        mApiBean.setModel(Build.MODEL);

        mApiBean.setClientId("default");

        mApiBean.setDevice_Id(getDeviceUUID());

        // Only device_id is signed, e.g. {"device_id":"id<uuid>"}. The device id is not sent as a
        // plain parameter; it reaches the server only inside sign.
        JSONObject json = new JSONObject();

        try {
            json.put("device_id", mApiBean.getDevice_Id());
        } catch (JSONException e) {
            ZLog.e(TAG, "json fail", e);
        }

        // sign is the Base64 RSA ciphertext, or an empty string when loading the key or encrypting
        // fails.
        mApiBean.setSign(rsaEncode(context, json.toString()));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("model", mApiBean.getModel());
        params.put("version_code", mApiBean.getVersion_code());
        params.put("sign", mApiBean.getSign());
        params.put("clientId", mApiBean.getClientId());

        JSONObject jsonObject = get(params);

        ZLog.d(TAG, "url =" + jsonObject);

        if (jsonObject != null) {
            try {
                // getString throws when "url" is missing, and that case falls through to return
                // null.
                return jsonObject.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static String getDeviceUUID() {
        // Prefixes the stored UUID with "id", giving e.g. "id3f2a…".
        return "id" + getUUID();
    }

    private static String getUUID() {
        // The UUID is created once and saved under "uuid" in the default MMKV instance, so later
        // calls and later launches return the same value. MMKV must be initialised before the
        // first call.
        String uuid = MMKV.defaultMMKV().getString("uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            MMKV.defaultMMKV().putString("uuid", uuid);
        }
        return uuid;
    }

    /**
     * Strips the PEM header and footer, parses the remainder as an X.509 RSA public key and
     * encrypts value with PKCS#1 v1.5 padding. With that padding, a 2048-bit key accepts at most
     * 245 bytes of plaintext. Base64.DEFAULT wraps the output every 76 characters and ends it with
     * a newline. A failure anywhere in parsing or encryption is caught, and "" is returned.
     */
    public static String rsaEncode(Context context, String value) {
        String encode = "";
        String publicKey = getAssetsString(context, "rsa_public_key.pem");

        if (!TextUtils.isEmpty(publicKey)) {
            publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
            publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");
        }

        try {
            byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodedKey);
            RSAPublicKey rsaPublicKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
            byte[] bytes = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            encode = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encode;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. Returns
     * null if opening or reading throws an IOException. The finally block closes the stream on
     * both paths.
     */
    public static String getAssetsString(Context context, String filename) {
        String result = null;

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filename);

            int size = inputStream.available();

            byte[] buffer = new byte[size];

            inputStream.read(buffer);
            result = new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException e) {
            ZLog.e(TAG, "get assets fail", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    /**
     * Returns the "appInfo" object from the market reply, or null when the request fails or that
     * key is missing.
     */
    public static JSONObject checkExistInAppMarket(Context context, String packageName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pn", packageName);

        JSONObject jsonObject = checkAppInMarket(params);

        ZLog.d(TAG, "url =" + jsonObject);

        if (jsonObject != null) {
            try {
                return jsonObject.getJSONObject("appInfo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sets a 10-second connect timeout and leaves the other timeouts at OkHttp defaults. Unlike
     * get, it does not check a status field and returns "data" whenever it is present.
     */
    private static JSONObject checkAppInMarket(HashMap<String, String> param) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (String name : param.keySet()) {
            if (i > 0) {
                sb.append("&");
            }

            try {
                sb.append(String.format("%s=%s", name,
                        URLEncoder.encode(param.get(name), "utf-8")));
            } catch (UnsupportedEncodingException e) {
                ZLog.e(TAG, "url encode failed", e);
            }

            i++;
        }

        // The setting clone.appmarket.url points the request at another server.
        String url = String.format("%s%s?%s", System.getProperty("clone.appmarket.url", APP_MARKET_BASE_URL),
                CHECK_EXIST_IN_APP_MARKET, sb);

        // Each request carries a channelid cookie header.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("cookie", "channelid=YOUR_CHANNEL_ID")
                .build();

        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (body != null) {
                String result = body.string();
                ZLog.d(TAG, "checkAppInMarket result=" + result);
                final JSONObject json = new JSONObject(result);
                // A missing or non-object "data" throws here and ends in return null.
                return json.getJSONObject("data");
            }
        } catch (Exception ex) {
            ZLog.e(TAG, "get fail", ex);
        }

        return null;
    }
}
