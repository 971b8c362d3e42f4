/*
 * Numeric task identifiers for backup, restore and retrieval work, with one enum per mode, each
 * implementing TaskID so callers read the integer through getValue. The three enums reuse the
 * codes 1 to 13 for the same data categories, and RetrievalTaskID alone adds 14. Constants of
 * different enums are never equal even when their codes match. Code that treats SMS alike in every
 * mode must therefore compare against each enum's constant separately, as BaseTask does. Only
 * RestoreTaskID offers a lookup from a number back to a constant.
 */
package com.syteza.clone.contracts.common;

public interface TaskID {

    /**
     * Returns the integer code given at construction; two constants from different enums can
     * return the same code.
     */
    public int getValue();

    enum BackupTaskID implements TaskID {
        // 联系人
        CONTACT(1),
        // 通话记录
        CALLLOG(2),
        // 短信
        SMS(3),
        // 照片
        PHOTO(4),
        // 音频
        AUDIO(5),
        // 文档
        DOC(6),
        // 应用
        APPS(7),
        // 设置
        SETTING(8),
        // 系统界面
        SYSTEM_UI(9),
        // 闹钟
        DESK_CLOCK(10),
        // 桌面
        LAUNCHER(11),
        // 桌面
        LAUNCHER_SDK(12),
        // 微信
        WeChat(13);

        private final int value;

        BackupTaskID(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    enum RestoreTaskID implements TaskID {
        // 联系人
        CONTACT(1),
        // 通话记录
        CALLLOG(2),
        // 短信
        SMS(3),
        // 照片
        PHOTO(4),
        // 音频
        AUDIO(5),
        // 文档
        DOC(6),
        // 应用
        APPS(7),
        // 设置
        SETTING(8),
        // 系统界面
        SYSTEM_UI(9),
        // 闹钟
        DESK_CLOCK(10),
        // 桌面
        LAUNCHER(11),
        // 桌面
        LAUNCHER_SDK(12),
        // 微信
        WeChat(13);

        private final int value;

        RestoreTaskID(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }

        /**
         * Scans every constant in declaration order and returns the first whose code matches; any
         * other number, e.g. 0 or 14, gives null, so callers must check for null.
         */
        public static RestoreTaskID fromValue(int value) {
            for (RestoreTaskID taskID : RestoreTaskID.values()) {
                if (taskID.getValue() == value) {
                    return taskID;
                }
            }
            return null;
        }
    }

    enum RetrievalTaskID implements TaskID {
        // 联系人
        CONTACT(1),

        // 通话记录
        CALLLOG(2),

        // 短信
        SMS(3),

        // 照片
        PHOTO(4),

        // 音频
        AUDIO(5),

        // 文档
        DOC(6),

        // 应用
        APPS(7),

        // 设置
        SETTING(8),

        // 系统界面
        SYSTEM_UI(9),

        // 闹钟
        DESK_CLOCK(10),

        // 桌面
        LAUNCHER(11),

        // 桌面
        LAUNCHER_SDK(12),

        // 微信
        WeChat(13),

        // 测试
        Test(14);

        private final int value;

        RetrievalTaskID(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return this.value;
        }
    }
}
