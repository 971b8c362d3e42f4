/*
 * Holds string keys that name notification, send, receive and restore events. Code that publishes
 * and observes those events can share one spelling for each key.
 */
package com.syteza.clone.ui.data;

public interface LiveDataConstant {
    /**
     * Progress and finish keys for the send and receive notifications.
     */
    String TAG_NOTIFICATION_SEND_PROGRESS_UPDATE = "tag_notification_send_progress_update";
    String TAG_NOTIFICATION_SEND_FINISH = "tag_notification_send_finish";
    String TAG_NOTIFICATION_RECEIVE_PROGRESS_UPDATE = "tag_notification_receive_progress_update";
    String TAG_NOTIFICATION_RECEIVE_FINISH = "tag_notification_receive_finish";
    /**
     * Per-item state, per-item progress, whole-UI update, timeout and finish keys. Each one has a
     * SEND twin and a RECEIVE twin with the same suffix.
     */
    String TAG_DATA_SEND_ITEM_STATE_CHANGE = "tag_data_send_item_state_change";
    String TAG_DATA_SEND_ITEM_PROGRESS_CHANGE = "tag_data_send_item_progress_change";
    String TAG_DATA_SEND_UI_UPDATE = "tag_data_send_ui_update";
    String TAG_DATA_SEND_TIMEOUT = "tag_data_send_timeout";
    String TAG_DATA_SEND_FINISH = "tag_data_send_finish";
    String TAG_DATA_RECEIVE_ITEM_STATE_CHANGE = "tag_data_receive_item_state_change";
    String TAG_DATA_RECEIVE_ITEM_PROGRESS_CHANGE = "tag_data_receive_item_progress_change";
    String TAG_DATA_RECEIVE_UI_UPDATE = "tag_data_receive_ui_update";
    String TAG_DATA_RECEIVE_TIMEOUT = "tag_data_receive_timeout";
    String TAG_DATA_RECEIVE_FINISH = "tag_data_receive_finish";

    /**
     * The only key for resending failed files, and it exists only on the receive side.
     */
    String TAG_DATA_RECEIVE_FAILED_FILE_RESEND = "tag_data_receive_failed_file_resend";

    /**
     * Restore-stage keys. The value of TAG_DATA_RESTORE_PROGRESS reads "item_state_progress",
     * which differs from the constant's name, so refer to the constant rather than retyping its
     * string.
     */
    String TAG_DATA_RESTORE_START = "tag_data_restore_start";
    String TAG_DATA_RESTORE_PROGRESS = "tag_data_restore_item_state_progress";
    String TAG_DATA_RESTORE_ITEM_STATE_CHANGE = "tag_data_restore_item_state_change";
    String TAG_DATA_RESTORE_ITEM_START = "tag_data_restore_item_start";
    String TAG_DATA_RESTORE_FINISH = "tag_data_restore_finish";

}
