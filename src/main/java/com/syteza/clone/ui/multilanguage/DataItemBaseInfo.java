/*
 * Keeps two process-wide lookup tables that map a numeric data-item code (1 to 13) to a localized
 * title and a localized description. initData fills both tables from the given Context's string
 * resources. It must run before the getters are used; until then, and for any code outside the
 * table, the getters return null. Calling initData again clears and refills both tables, so it can
 * rebuild them with another Context.
 */
package com.syteza.clone.ui.multilanguage;

import android.content.Context;

import com.syteza.clone.ui.R;

import java.util.HashMap;

public class DataItemBaseInfo {

    public static final int CODE_CONTACT = 1;
    public static final int CODE_CALLLOG = 2;
    public static final int CODE_SMS = 3;
    public static final int CODE_PHOTO = 4;
    public static final int CODE_AUDIO = 5;
    public static final int CODE_DOC = 6;
    public static final int CODE_APPS = 7;
    public static final int CODE_SETTING = 8;
    public static final int CODE_SYSTEM_UI = 9;
    public static final int CODE_DESK_CLOCK = 10;
    public static final int CODE_LAUNCHER = 11;
    public static final int CODE_LAUNCHER_SDK = 12;
    public static final int CODE_WeChat = 13;

    /**
     * Static, so every caller shares one table, and only initData writes to it.
     */
    private static final HashMap<Integer, String> codeItemNameMap = new HashMap<>();
    private static final HashMap<Integer, String> codeItemDescMap = new HashMap<>();


    public static void initData(Context context) {
        // Clearing first means a second call leaves no entries behind from the previous Context.
        codeItemNameMap.clear();
        codeItemDescMap.clear();
        codeItemNameMap.put(CODE_CONTACT, context.getString(R.string.title_address_book));
        codeItemNameMap.put(CODE_CALLLOG, context.getString(R.string.title_call_Records));
        codeItemNameMap.put(CODE_SMS, context.getString(R.string.title_short_message));
        codeItemNameMap.put(CODE_PHOTO, context.getString(R.string.title_photo_album));
        // The audio code takes the video-record title, the same title the check screen shows for
        // the AUDIO task.
        codeItemNameMap.put(CODE_AUDIO, context.getString(R.string.title_video_record));
        codeItemNameMap.put(CODE_DOC, context.getString(R.string.title_document));
        codeItemNameMap.put(CODE_APPS, context.getString(R.string.title_application));
        codeItemNameMap.put(CODE_SETTING, context.getString(R.string.title_system_settings));
        codeItemNameMap.put(CODE_SYSTEM_UI, context.getString(R.string.title_controller_panel));
        codeItemNameMap.put(CODE_DESK_CLOCK, context.getString(R.string.title_clock));
        codeItemNameMap.put(CODE_LAUNCHER, context.getString(R.string.title_launcher_layout));
        codeItemNameMap.put(CODE_LAUNCHER_SDK, context.getString(R.string.title_negative_screen));
        codeItemNameMap.put(CODE_WeChat, context.getString(R.string.title_wechat));

        // Items without a subtitle map to an empty string rather than being left out. So
        // getDataItemDescByCode returns "" for them, and null only for unknown codes or before
        // initData.
        codeItemDescMap.put(CODE_CONTACT, "");
        codeItemDescMap.put(CODE_CALLLOG, "");
        codeItemDescMap.put(CODE_SMS, "");
        codeItemDescMap.put(CODE_PHOTO, context.getString(R.string.title_photo_album_desc));
        codeItemDescMap.put(CODE_AUDIO, "");
        codeItemDescMap.put(CODE_DOC, "");
        codeItemDescMap.put(CODE_APPS, "");
        codeItemDescMap.put(CODE_SETTING, context.getString(R.string.title_system_settings_desc));
        codeItemDescMap.put(CODE_SYSTEM_UI, context.getString(R.string.title_controller_panel_desc));
        codeItemDescMap.put(CODE_DESK_CLOCK, context.getString(R.string.title_clock_desc));
        codeItemDescMap.put(CODE_LAUNCHER, "");
        codeItemDescMap.put(CODE_LAUNCHER_SDK, context.getString(R.string.title_negative_screen_desc));
        codeItemDescMap.put(CODE_WeChat, context.getString(R.string.title_wechat_desc));
    }

    /**
     * A code that was never put, for example 0 or 14, gives null, and so does any code before
     * initData has run.
     */
    public static String getDataItemNameByCode(int code) {
        return codeItemNameMap.get(code);
    }

    public static String getDataItemDescByCode(int code) {
        return codeItemDescMap.get(code);
    }
}
