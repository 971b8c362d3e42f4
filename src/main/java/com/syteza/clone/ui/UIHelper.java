/*
 * Static helpers used by the transfer screens. They build a 200-pixel QR bitmap, trim its border
 * and draw a scaled logo in its center. They turn the int IPv4 addresses from WifiManager into
 * dotted strings, check passwords, remove a saved Wi-Fi network and turn Wi-Fi off. They also keep
 * a boolean in the default MMKV store that records entry from OOBE.
 */
package com.syteza.clone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.tencent.mmkv.MMKV;
import com.syteza.clone.baselib.ZLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UIHelper {
    private static final String TAG = "UIHelper";

    private UIHelper() {
    }

    /**
     * 图片缩放比例
     */
    public static final float LOGO_RATIO = 0.165f;
    /**
     * Used as both width and height, so generated codes are square.
     */
    public static final int QR_IMAGE_EDGE_LENGTH = 200;

    public static final String DEFAULT_SSID_PRE = "AndroidShare";

    public static final int PORT = 8000;

    /**
     * MMKV key for the flag written by enterFromOOBE and read by hasEnteredFromOOBE.
     */
    public static final String ENTER_FROM_OOBE_STATUS = "enter_from_oobe_status";

    //生成二维码Bitmap
    public static Bitmap generateQr(String content) {
        BarcodeEncoder encoder = new BarcodeEncoder();
        Bitmap bitmap = null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // A margin of zero asks the encoder for no quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, "0");
            // On a WriterException the trace is printed and null is returned.
            bitmap = encoder.encodeBitmap(content, BarcodeFormat.QR_CODE, QR_IMAGE_EDGE_LENGTH, QR_IMAGE_EDGE_LENGTH, hints);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 删除生成矩阵二维码白色边框
     * getEnclosingRectangle():返回二维码点阵图中实际内容方框
     * {left, top, width, height}
     */
    //去除白色边框，并返回条码图片矩阵
    public static BitMatrix deleteWhite(BitMatrix matrix) {
        int[] rec = matrix.getEnclosingRectangle();
        // A null rectangle, meaning no set modules, returns the input matrix unchanged.
        if (rec == null) return matrix;
        int resWidth = rec[2];
        int resHeight = rec[3];

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // Each bit is copied shifted by the rectangle origin. For example, a rectangle
                // {10, 12, 180, 180} gives a 180×180 matrix whose bit (0,0) comes from (10,12).
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }

    //获取服务端地址
    public static String getServerIp(WifiManager wifiManager) {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int ip = dhcpInfo.serverAddress;
        ZLog.d(TAG, "getServerIp: " + ip);
        String ipStr = (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
        return ipStr;
    }

    //获取本机地址
    public static String getLocalIpAddress(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        try {
            //将小端序的int IP地址转换为字符串
            String ipStr = InetAddress.getByAddress(ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(ip)
                    .array()
            ).getHostAddress();
            return ipStr;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    //添加Logo到二维码图片
    public static Bitmap addLogo(Bitmap codeBitmap, Bitmap logo) {
        if (logo == null) {
            return codeBitmap;
        }
        //获取图片的宽高
        int codeWidth = codeBitmap.getWidth();
        int codeHeight = codeBitmap.getHeight();

        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        if (logoWidth == 0 || logoHeight == 0) {
            return codeBitmap;
        }

        //logo宽度为二维码宽度的LOGO_RATIO倍
        float scaleFactor = codeWidth * 1.0f * LOGO_RATIO / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(codeBitmap, 0, 0, null);
            // The scale pivots on the center, which is rounded down by integer division. The
            // logo's centered position then shrinks toward that point, so a 100-pixel logo ends up
            // about 33 pixels wide and still centered. Height uses the same factor, so the aspect
            // ratio is kept.
            canvas.scale(scaleFactor, scaleFactor, codeWidth / 2, codeHeight / 2);
            canvas.drawBitmap(logo, (codeWidth - logoWidth) / 2f, (codeHeight - logoHeight) / 2f, null);
        } catch (Exception e) {
            ZLog.e(TAG, "add logo fail ", e);
            // A drawing failure returns null rather than the plain code bitmap.
            bitmap = null;
        }
        return bitmap;
    }

    //密码合法校验
    public static boolean isValidPassword(CharSequence target) {
        if (target == null) {
            return false;
        }
        String pwd = target.toString();
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }
        // At least 8 characters, and then only ASCII letters and digits. "abc12345" passes, but
        // "abc-1234" and "abc1234" fail.
        if (pwd.length() < 8) {
            return false;
        }
        String regx = "^[a-zA-Z0-9]+$";
        return pwd.matches(regx);
    }

    //清除保存的网络
    public static void removeSaveNetwork(WifiManager manager, String ssid) {
        // Any exception here is logged and swallowed, so the caller gets no sign of failure.
        try {
            List<WifiConfiguration> list = manager.getConfiguredNetworks();
            if (list == null || list.isEmpty()) {
                return;
            }
            boolean save = false;
            for (WifiConfiguration wifiConfiguration : list) {
                // Configured SSIDs are usually stored in quotes, so both forms are compared. Only the first
                // matching network is removed.
                if (wifiConfiguration.SSID != null && (wifiConfiguration.SSID.equals("\"" + ssid + "\"")
                        || wifiConfiguration.SSID.equals(ssid))) {
                    int id = wifiConfiguration.networkId;
                    manager.removeNetwork(id);
                    // The removal is saved to the persistent configuration as well as taking
                    // effect now.
                    manager.saveConfiguration();
                    save = true;
                    break;
                }
            }
            if (save) {
                ZLog.d(TAG, "remove network " + ssid);
            }
        } catch (Exception e) {
            ZLog.e(TAG, " remove save fail", e);
        }
    }

    /**
     * 标记从开机引导页进入相关界面
     */
    public static void enterFromOOBE() {
        MMKV.defaultMMKV().putBoolean(ENTER_FROM_OOBE_STATUS, true);
    }

    /**
     * 是否从开机引导页进入的有关界面
     *
     * @return boolean
     */
    public static boolean hasEnteredFromOOBE() {
        // This is false until enterFromOOBE has run. Nothing in this class clears the flag.
        return MMKV.defaultMMKV().getBoolean(ENTER_FROM_OOBE_STATUS, false);
    }

    public static void closeWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is disabled only when it is currently on, so a call with Wi-Fi already off does
        // nothing.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }
}
