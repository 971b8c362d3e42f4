/*
 * Backs up contacts, messages, pictures and files, each with its own method; one backup call
 * reports float progress, then success or failure.
 */
package com.syteza.clone.contracts;

public interface IDeviceBackup {
    public void contactsBackup();

    public void messageBackup();

    public void pictureBackup();

    public void fileBackup();

    public void backup(IBackupCallbacks backupCallbacks);

    interface IBackupCallbacks {
        void onProcess(float v);

        void onSuccess();

        void onFailed();
    }
}
