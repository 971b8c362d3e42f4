/*
 * Background worker that renames queued files in place by prefixing "zclone_<millis>_".
 * processFile appends to the queue and wakes waiters. run takes one file at a time under the
 * queue's lock and renames it after releasing the lock. abort clears the running flag and wakes
 * the worker so run returns. The queue is static, so all instances share it and any of them may
 * take a given file.
 */
package com.syteza.clone.baselib.transfer;

import com.syteza.clone.baselib.transfer.utils.TransferLog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileRenameThread extends Thread {
    protected static List<File> pool = new LinkedList<>();
    private AtomicBoolean mRunning = new AtomicBoolean(true);
    protected File handleFile;

    public FileRenameThread(String name) {
        super(name);
    }

    public void abort() {
        // compareAndSet only flips true to false, so repeated abort calls just wake waiters again.
        mRunning.compareAndSet(true, false);
        synchronized (pool) {
            pool.notifyAll();
        }
    }

    public void processFile(File file) {
        synchronized (pool) {
            pool.add(file);
            pool.notifyAll();
        }
    }

    private void handleFile() {
        // For example, dir/a.apk at millis 1234 becomes dir/zclone_1234_a.apk. A failed rename is
        // only logged, and the loop continues.
        File file = new File(handleFile.getParent() + File.separator + "zclone_"
                + System.currentTimeMillis() + "_" + handleFile.getName());
        long startRenameMs = System.currentTimeMillis();
        boolean res = handleFile.renameTo(file);
        long costRenameMs = System.currentTimeMillis() - startRenameMs;
        TransferLog.d("onReceiveFileInfo:" + "rename:" + handleFile.getName() + " to " + file.getName());
        TransferLog.d("onReceiveFileInfo:" + "renameRes:" + res + ",rename cost:" + costRenameMs + "ms.");
    }

    @Override
    public void run() {
        // A file already taken is still renamed after abort, but files left in the queue are not
        // processed.
        while (mRunning.get()) {
            synchronized (pool) {
                while (pool.isEmpty()) {
                    // abort() wakes the wait; stop instead of waiting again
                    if (!mRunning.get()) {
                        return;
                    }
                    try {
                        // wait() releases the lock while sleeping. An interrupt ends the thread
                        // and leaves any queued files in place.
                        pool.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // Only the removal happens under the lock, so processFile is not blocked while a
                // rename runs.
                handleFile = pool.remove(0);
            }

            handleFile();
        }
    }
}
