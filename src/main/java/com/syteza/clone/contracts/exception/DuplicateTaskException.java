/*
 * Checked exception whose message is always the fixed text "duplicate task type"; callers must
 * declare or catch it.
 */
package com.syteza.clone.contracts.exception;

/**
 * 任务重复异常类，用于表示任务重复的情况。
 */
public class DuplicateTaskException extends Exception {

    private static final long serialVersionUID = 6851425072758502809L;

    /**
     * 构造任务重复异常
     */
    public DuplicateTaskException() {
        super("duplicate task type");
    }

}
