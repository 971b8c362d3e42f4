/*
 * Holds process-wide transfer state in one lazily created instance reached through getCache(),
 * mixing plain in-memory fields with values kept in MMKV. The save file path, server host address
 * and uid are written through to the default MMKV store and read back from it when the in-memory
 * field is unset, so they outlive the process. Section progress goes into per-transfer
 * multi-process stores named "C_" plus the tid for the client and "S_" plus the tid for the
 * server, and failures go into one shared "S_F_FAILED" store keyed by tid. The data item list
 * lives in "M_transferInfo", stamped with the union uid and save time so checkDataValid can reject
 * old or foreign data. The union uid should therefore be set before saving or checking that list.
 */
package com.syteza.clone.baselib.transfer.utils;

import com.tencent.mmkv.MMKV;

import java.io.File;

public class Cache {
    /**
     * Volatile is needed for the double-checked locking in getCache, so another thread never sees
     * a reference to a partly built instance.
     */
    private volatile static Cache mCache = null;
    private boolean isFromOOBE;
    private boolean wifiDevice;
    private String mServerHostAddress;
    private String saveFilePath = "";
    private WifiSSIDInfo wifiSSIDInfo;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the largest age checkDataValid accepts.
     */
    private static final long TRANSFER_DATA_VALID_TIME = 24 * 60 * 60 * 1000L;
    /**
     * Initialized when the constructor runs, that is on the first getCache() call, so MMKV has to
     * be initialized before then.
     */
    private final MMKV mmkv = MMKV.defaultMMKV();
    private String uid;
    private String unionUid;
    private String version;
    private String token;
    private String deviceName;
    private String remoteDeviceName;
    private String deviceType;
    private String remoteDeviceType;

    /**
     * -1 means no value has been given through setLeftSpace yet.
     */
    private long leftSpace = -1;

    public boolean isTabletDevice() {
        return tabletDevice;
    }

    public void setTabletDevice(boolean tabletDevice) {
        this.tabletDevice = tabletDevice;
    }

    private boolean tabletDevice = false;

    /**
     * Boxed, so isSender() throws NullPointerException when unboxing if setIsSender has not been
     * called with a non-null value.
     */
    private Boolean isSender;


    private Cache() {
    }

    /**
     * The outer null test avoids locking once the instance exists. The inner test stops two
     * threads that both saw null from each building an instance.
     */
    public static Cache getCache() {
        if (mCache == null) {
            synchronized (Cache.class) {
                if (mCache == null) {
                    mCache = new Cache();
                }
            }
        }
        return mCache;
    }

    public boolean isFromOOBE() {
        return isFromOOBE;
    }

    public void setFromOOBE(boolean fromOOBE) {
        isFromOOBE = fromOOBE;
    }

    public boolean isWifiDevice() {
        return wifiDevice;
    }

    public void setWifiDevice(boolean wifiDevice) {
        this.wifiDevice = wifiDevice;
    }

    /**
     * Reloads from MMKV whenever the field is null or empty. If nothing is stored, every call
     * reads MMKV again and returns "".
     */
    public String getSaveFilePath() {
        if (saveFilePath == null || "".equals(saveFilePath)) {
            saveFilePath = mmkv.getString("saveFilePath", "");
        }

        TransferLog.d("getSaveFilePath: " + saveFilePath);
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        TransferLog.d("setSaveFilePath: " + saveFilePath);
        mmkv.putString("saveFilePath", saveFilePath);
        this.saveFilePath = saveFilePath;
    }

    /**
     * Only null triggers a reload, and the stored default is null, so this returns null when
     * nothing was ever saved. The log line runs before the reload, so it can print null even when
     * a stored value is returned.
     */
    public String getServerHostAddress() {
        TransferLog.d("getServerHostAddress: " + mServerHostAddress);
        if (mServerHostAddress == null) {
            mServerHostAddress = mmkv.getString("mServerHostAddress", null);
        }

        return mServerHostAddress;
    }

    public void setServerHostAddress(String serverHostAddress) {
        TransferLog.d("setServerHostAddress: " + serverHostAddress);
        mmkv.putString("mServerHostAddress", serverHostAddress);
        this.mServerHostAddress = serverHostAddress;
    }

    /**
     * Loads "auth_uid" once, with a default of "". After that the field is non-null, so later
     * calls return the cached value without reading MMKV.
     */
    public String getUid() {
        if (uid == null) {
            uid = mmkv.getString("auth_uid", "");
        }

        TransferLog.d("getUid: " + uid);

        return uid;
    }

    public void saveUid(String uid) {
        TransferLog.d("saveUid: " + uid);
        mmkv.putString("auth_uid", uid);
        this.uid = uid;
    }


    public void setUnionUid(String unionUid) {
        this.unionUid = unionUid;
    }

    public String getUnionUid() {
        return this.unionUid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setIsSender(Boolean isSender) {
        this.isSender = isSender;
    }


    public boolean isSender() {
        return isSender;
    }

    // for client, save the file section info.
    public void saveFileSectionInfoForClient(String tid, String key, Long value) {
        // Each tid gets its own multi-process store, mapping a section key to that section's last
        // finished index.
        MMKV sectionMMKV = MMKV.mmkvWithID("C_" + tid, MMKV.MULTI_PROCESS_MODE);
        sectionMMKV.putLong(key, value);
    }

    // this will get the last finish index for the file section.
    public long getFinishIndexForFileSectionForClient(String tid, String key) {
        MMKV sectionMMKV = MMKV.mmkvWithID("C_" + tid, MMKV.MULTI_PROCESS_MODE);
        return sectionMMKV.getLong(key, -1);
    }

    /**
     * Number of keys in the client store for this tid, that is, how many sections have a saved
     * index.
     */
    public long getFinishIndexCount(String tid) {
        MMKV sectionMMKV = MMKV.mmkvWithID("C_" + tid, MMKV.MULTI_PROCESS_MODE);
        return sectionMMKV.count();
    }

    /**
     * The memory cache and data are cleared only when the store holds entries, but the store is
     * closed in every case.
     */
    public void clearFileSectionInfoForClient(String tid) {
        TransferLog.d("clearFileSectionInfoForClient:" + tid);
        MMKV sectionMMKV = MMKV.mmkvWithID("C_" + tid, MMKV.MULTI_PROCESS_MODE);
        if (sectionMMKV.count() > 0) {
            sectionMMKV.clearMemoryCache();
            sectionMMKV.clear();
        }
        sectionMMKV.close();
    }

    // for server, save the file section info.
    public void saveFileSectionInfoForServer(String tId, String key, String value) {
        // Server entries hold strings, while client entries hold longs.
        MMKV sectionMMKV = MMKV.mmkvWithID("S_" + tId, MMKV.MULTI_PROCESS_MODE);
        sectionMMKV.putString(key, value);
    }

    // this will get the number of saved section entries for the server.
    public long getFinishIndexCountForServer(String tId) {
        MMKV sectionMMKV = MMKV.mmkvWithID("S_" + tId, MMKV.MULTI_PROCESS_MODE);
        return sectionMMKV.count();
    }

    public void clearFileSectionInfoForServer(String tId) {
        TransferLog.d("clearFileSectionInfoForServer:" + tId);
        MMKV sectionMMKV = MMKV.mmkvWithID("S_" + tId, MMKV.MULTI_PROCESS_MODE);
        if (sectionMMKV.count() > 0) {
            sectionMMKV.clearMemoryCache();
            sectionMMKV.clear();
        }
        sectionMMKV.close();
    }

    public void saveErrorFileSectionInfoForServer(String tId, String key, String value) {
        TransferLog.d("saveErrorFileSectionInfoForServer:" + tId);
        MMKV sectionMMKV = MMKV.mmkvWithID("S_F_FAILED", MMKV.MULTI_PROCESS_MODE);
        // Keyed by tId alone in the shared failure store, so a second save for the same tId
        // overwrites the first. This keeps at most one failure entry per transfer.
        sectionMMKV.putString(tId, value);
    }

    /**
     * Returns 1 if a failure entry exists for tId, otherwise 0.
     */
    public long getErrorIndexCountForServer(String tId) {
        MMKV sectionMMKV = MMKV.mmkvWithID("S_F_FAILED", MMKV.MULTI_PROCESS_MODE);
        return sectionMMKV.getString(tId, null) != null ? 1 : 0;
    }

    public void clearErrorFileSectionInfoForServer(String tId) {
        TransferLog.d("clearErrorFileSectionInfoForServer:" + tId);
        MMKV sectionMMKV = MMKV.mmkvWithID("S_F_FAILED", MMKV.MULTI_PROCESS_MODE);
        sectionMMKV.remove(tId);
    }


    /**
     * Scans the MMKV root directory and empties every store whose file name starts with "C_",
     * which covers all client section stores. Names ending in ".crc" are skipped so that only the
     * data file's name is used as an ID. "S_" stores, "S_F_FAILED" and "M_transferInfo" are left
     * untouched. A missing, unreadable or empty directory returns at once.
     */
    public void clearAllSectionInfoForStrategyChange() {
        TransferLog.e("clearAllSectionInfoForStrategyChange.");
        File file = new File(MMKV.getRootDir());
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            TransferLog.e("clearAllSectionInfoForStrategyChange:" + name);
            if (name.startsWith("C_") && !name.endsWith(".crc")) {
                MMKV sectionMMKV = MMKV.mmkvWithID(name, MMKV.MULTI_PROCESS_MODE);
                if (sectionMMKV.count() > 0) {
                    sectionMMKV.clearMemoryCache();
                    sectionMMKV.clear();
                }
                sectionMMKV.close();
            }
        }
    }

    // save the list of DataItemInfo info into MMKV, together with the union uid and the save time.
    public void saveDataItemInfoList(String key, String dataItemInfoList) {
        TransferLog.d("M_dataItemInfoList");
        // Opened without MULTI_PROCESS_MODE, unlike the section stores.
        MMKV sectionMMKV = MMKV.mmkvWithID("M_transferInfo");
        sectionMMKV.putString(key, dataItemInfoList);
        sectionMMKV.putString("unionUid", getCache().getUnionUid());
        // The timestamp is overwritten on every save, so validity is measured from the most recent
        // save under any key.
        sectionMMKV.putLong("saveTime", System.currentTimeMillis());
    }


    // get DataItemInfo info from MMKV.
    public String getDataItemInfoList(String key) {
        MMKV sectionMMKV = MMKV.mmkvWithID("M_transferInfo");
        // Returns "" when the key is absent.
        return sectionMMKV.getString(key, "");
    }

    // saved data is valid if it is not older than TRANSFER_DATA_VALID_TIME and belongs to the current union uid.
    public boolean checkDataValid() {
        MMKV sectionMMKV = MMKV.mmkvWithID("M_transferInfo");
        // With no saved time the default 0 makes the age equal to the current epoch time, far
        // above the limit, so the data counts as invalid.
        long time = sectionMMKV.getLong("saveTime", 0);
        String uid = sectionMMKV.getString("unionUid", "");
        // The bound is inclusive. For example, data saved at T is valid at T + 86,400,000 ms and
        // invalid one millisecond later.
        boolean dataValidForTime = (System.currentTimeMillis() - time) <= TRANSFER_DATA_VALID_TIME;
        // The stored uid defaults to "", and String.equals returns false for a null cached union
        // uid. So both a missing stamp and an unset union uid make the data invalid.
        boolean dataValidForUid = uid.equals(getCache().getUnionUid());
        TransferLog.d("saveTime:" + time);
        TransferLog.d("timeValid:" + dataValidForTime);
        TransferLog.d("save unionUid:" + uid);
        TransferLog.d("cache unionUid:" + getCache().getUnionUid());

        return dataValidForTime && dataValidForUid;
    }

    public void clearDataItemInfo() {
        MMKV sectionMMKV = MMKV.mmkvWithID("M_transferInfo");
        if (sectionMMKV.count() > 0) {
            sectionMMKV.clearMemoryCache();
            sectionMMKV.clear();
        }
        sectionMMKV.close();
    }

    /**
     * -1 until setWeChatVersion is called.
     */
    private long weChatVersion = -1;

    public long getWeChatVersion() {
        return weChatVersion;
    }

    public void setWeChatVersion(long weChatVersion) {
        this.weChatVersion = weChatVersion;
    }

    public void setIgnoreBackupWeChat(boolean ignoreBackupWeChat) {
        this.ignoreBackupWeChat = ignoreBackupWeChat;
    }

    public boolean isIgnoreBackupWeChat() {
        return ignoreBackupWeChat;
    }

    private boolean ignoreBackupWeChat = false;

    public long getLeftSpace() {
        return leftSpace;
    }

    public void setLeftSpace(long leftSpace) {
        this.leftSpace = leftSpace;
    }

    private boolean newDeviceFromOOBE;

    public boolean isNewDeviceFromOOBE() {
        return newDeviceFromOOBE;
    }

    public void setNewDeviceFromOOBE(boolean newDeviceFromOOBE) {
        this.newDeviceFromOOBE = newDeviceFromOOBE;
    }


    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getRemoteDeviceName() {
        return remoteDeviceName;
    }

    public void setRemoteDeviceName(String remoteDeviceName) {
        this.remoteDeviceName = remoteDeviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getRemoteDeviceType() {
        return remoteDeviceType;
    }

    public void setRemoteDeviceType(String remoteDeviceType) {
        this.remoteDeviceType = remoteDeviceType;
    }

    public WifiSSIDInfo getWifiSSIDInfo() {
        return wifiSSIDInfo;
    }

    public void setWifiSSIDInfo(WifiSSIDInfo wifiSSIDInfo) {
        this.wifiSSIDInfo = wifiSSIDInfo;
    }

    public static class WifiSSIDInfo {

        private String ssid;

        private int retryConnectTimes;

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public int getRetryConnectTimes() {
            return retryConnectTimes;
        }

        public void setRetryConnectTimes(int retryConnectTimes) {
            this.retryConnectTimes = retryConnectTimes;
        }
    }
}
