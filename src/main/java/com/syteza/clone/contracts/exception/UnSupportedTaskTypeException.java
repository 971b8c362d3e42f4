/*
 * Checked exception carrying either the fixed text "unsupported task type" or a message the caller
 * supplies.
 */
package com.syteza.clone.contracts.exception;

/**
 * 不支持的任务类型异常。
 */
public class UnSupportedTaskTypeException extends Exception {
    private static final long serialVersionUID = 6851425072758502809L;

    /**
     * 构造方法无参数。
     */
    public UnSupportedTaskTypeException() {
        super("unsupported task type");
    }

    /**
     * 构造方法带有自定义错误消息。
     *
     * @param errorMsg 错误的自定义消息，描述具体的错误信息。
     */
    public UnSupportedTaskTypeException(String errorMsg) {
        // The text is handed to Exception unchanged, so getMessage returns exactly what was
        // passed.
        super(errorMsg);
    }

}
