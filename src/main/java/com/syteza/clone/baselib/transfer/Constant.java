/*
 * Shared tuning values for the transfer layer: two port numbers, a command suffix, thread and task
 * counts, and byte, time and free-space limits. Only DEBUG is mutable, and it copies
 * TransferLog.DEBUG once when the class loads.
 */
package com.syteza.clone.baselib.transfer;

import com.syteza.clone.baselib.transfer.utils.TransferLog;

public final class Constant {
    public static boolean DEBUG = TransferLog.DEBUG;
    public static final Integer COMMAND_PORT = 10998;
    public static final Integer SEND_FILE_PORT = 10999;
    public static final String COMMAND_SUFFIX = "###";
    public static final Boolean FIXED_THREAD_FOR_EACH_FILE_STRATEGY = false;
    public static final Integer SEND_FILE_TASK_THREAD_COUNT = 5;
    public static final Integer SEND_FILE_TASK_MAX_COUNT = 3;
    /**
     * Scales with processor count, with a floor of 2. On 8 cores this gives 16 file threads and 8
     * command threads; on 1 core it gives 4 and 2.
     */
    public static final Integer SEND_FILE_TASK_THREAD_MAX_COUNT = Math.max(Runtime.getRuntime().availableProcessors(), 2) * 2;
    public static final Integer COMMAND_TASK_THREAD_MAX_COUNT = Math.max(Runtime.getRuntime().availableProcessors(), 2) * 1;
    public static final Integer WORKING_COMMAND_TASK_THREAD_MAX_COUNT = 2;
    /**
     * 10 MiB is 10,485,760 bytes, and the 40 MiB section length below is 41,943,040 bytes.
     */
    public static final Long SEND_FILE_MIN_LENGTH = 10 * 1024 * 1024L;
    public static final Long SEND_FILE_SECTION_LENGTH = 40 * 1024 * 1024L;
    public static final Integer SEND_FILE_UPDATE_FREQUENCY = 500;
    public static final Long HEART_BEAT_TIME_INTERNAL = 50L;
    public static final Long TRANSFER_TIMEOUT_INTERNAL = 60 * 1000L;
    /**
     * Both space limits are 1 GiB, which is 1,073,741,824 bytes.
     */
    public static final Long MIN_REJECT_LEFT_SPACE = 1024 * 1024 * 1024L;
    public static final Long MIN_LEFT_SPACE_BUFFER = 1024 * 1024 * 1024L;
    public static final Boolean ONE_TO_ONE = true;
}
