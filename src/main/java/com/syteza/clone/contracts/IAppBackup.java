/*
 * Callback contracts for backing up and restoring apps, along with cancelBackup and backupEnable
 * for whoever implements it. Each nested interface is one listener shape: one reports sizes, one
 * reports progress per package, one reports a result code for each package, and one makes a final
 * call that carries a total size or a path.
 */
package com.syteza.clone.contracts;

public interface IAppBackup {
    void cancelBackup();
    void backupEnable(boolean b);

    /**
     * Reports the app size and its data size together in a single call.
     */
    public interface IAppSizeCallback {
         void getSize(long appSize, long dataSize);
    }

    public interface IBackupCallback {
        void update(String packageName ,int progress);
        void result(String packageName,int result);
        void finished(int totalSize);
    }

    public interface IRestoreCallback {
        void update(String packageName);
        void result(String packageName,int result);
        void finished(int totalSize);
    }

    public interface  IAppBackupCallback {
        void update(String packageName,int progress);
        void result(String packageName,int result);
        void finished(String path);
    }

    public interface  IAppRestoreCallback {
        void result(String packageName,int result);
        void finished(String path);
    }

}
