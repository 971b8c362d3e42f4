/*
 * Implements the Android backup transport contract on local files. For a key/value package the
 * system calls performBackup; for a full one it calls performFullBackup, then sendBackupData for
 * each chunk, then finishBackup or cancelFullBackup, with fullOut, fullSocket and fullFile
 * carrying the open stream between these calls. A restore calls startRestore, then
 * nextRestorePackage repeatedly, and for each package either getRestoreData or
 * getNextFullRestoreDataChunk until NO_MORE_DATA, with restorePackages, restoreIndex and
 * fullRestore as the cursor. Both full paths share one buffer.
 */
package com.syteza.clone.transport;

import android.app.Service;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupTransport;
import android.app.backup.RestoreDescription;
import android.app.backup.RestoreSet;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.contracts.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The backup transport that AppBackup, SysAppTask and WeChatTask select by its name
 * "com.syteza.clone/.transport.LocalTransport". The system's backup service binds it and hands it
 * each package's data, which it keeps in this app's files dir, in restore set 1 (the set that the
 * tasks zip and that "bmgr restore 1" reads back):
 * 1/_delta/&lt;package&gt;/&lt;key&gt; holds one file per key of a key/value backup (the @pm@
 * metadata package among them), 1/_full/&lt;package&gt; the stream of a full backup.
 */
public class LocalTransport extends Service {
    private static final String TAG = "LocalTransport";
    /**
     * The only set; startRestore ignores its token, so every restore reads this directory.
     */
    private static final long CURRENT_SET = 1;
    private Transport transport;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and not in a field initializer, because Transport's fields call
        // getFilesDir(), which needs the Service's base context, attached by the time onCreate
        // runs.
        transport = new Transport();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return transport.getBinder();
    }

    private class Transport extends BackupTransport {
        /**
         * With files dir F these give F/1, F/1/_delta and F/1/_full.
         */
        private final File setDir = new File(getFilesDir(), String.valueOf(CURRENT_SET));
        private final File deltaDir = new File(setDir, "_delta");
        private final File fullDir = new File(setDir, "_full");
        private final byte[] buffer = new byte[32 * 1024];
        private FileInputStream fullSocket;
        private FileOutputStream fullOut;
        private File fullFile;
        private PackageInfo[] restorePackages;
        /**
         * Starts at -1 so the first pre-increment in nextRestorePackage selects index 0.
         */
        private int restoreIndex;
        private FileInputStream fullRestore;

        @Override
        public String name() {
            return new ComponentName(LocalTransport.this, LocalTransport.class).flattenToShortString();
        }

        @Override
        public String transportDirName() {
            return TAG;
        }

        @Override
        public String currentDestinationString() {
            return TAG;
        }

        @Override
        public int initializeDevice() {
            // Removes both the key/value and the full data of every package.
            FileUtils.deleteFile(setDir);
            return TRANSPORT_OK;
        }

        @Override
        public int performBackup(PackageInfo packageInfo, ParcelFileDescriptor data, int flags) {
            File packageDir = new File(deltaDir, packageInfo.packageName);
            // The mkdirs result is not checked; if the directory is missing, Files.write throws
            // and the method returns TRANSPORT_ERROR.
            packageDir.mkdirs();
            try {
                BackupDataInput input = new BackupDataInput(data.getFileDescriptor());
                while (input.readNextHeader()) {
                    File keyFile = new File(packageDir, input.getKey());
                    int size = input.getDataSize();
                    // A negative size deletes the key.
                    if (size < 0) {
                        keyFile.delete();
                        continue;
                    }
                    byte[] value = new byte[size];
                    input.readEntityData(value, 0, size);
                    // Overwrites an earlier file for the key; a size of 0 leaves an empty file,
                    // restored as an empty value.
                    Files.write(keyFile.toPath(), value);
                }
                return TRANSPORT_OK;
            } catch (IOException e) {
                ZLog.e(TAG, "performBackup " + packageInfo.packageName, e);
                return TRANSPORT_ERROR;
            }
        }

        @Override
        public int clearBackupData(PackageInfo packageInfo) {
            FileUtils.deleteFile(new File(deltaDir, packageInfo.packageName));
            FileUtils.deleteFile(new File(fullDir, packageInfo.packageName));
            return TRANSPORT_OK;
        }

        @Override
        public int performFullBackup(PackageInfo targetPackage, ParcelFileDescriptor socket, int flags) {
            // One full backup at a time: a second call before finishBackup or cancelFullBackup
            // fails.
            if (fullOut != null) {
                return TRANSPORT_ERROR;
            }
            fullDir.mkdirs();
            fullFile = new File(fullDir, targetPackage.packageName);
            try {
                // FileOutputStream truncates an existing file, so a new full backup replaces the
                // stored stream.
                fullOut = new FileOutputStream(fullFile);
            } catch (IOException e) {
                ZLog.e(TAG, "performFullBackup " + targetPackage.packageName, e);
                return TRANSPORT_ERROR;
            }
            // AutoCloseInputStream closes the socket descriptor when closeFullBackup closes the
            // stream.
            fullSocket = new ParcelFileDescriptor.AutoCloseInputStream(socket);
            return TRANSPORT_OK;
        }

        @Override
        public int sendBackupData(int numBytes) {
            try {
                // A read may return fewer bytes than asked, so this loops: for numBytes 80000 and
                // full reads it copies 32768, 32768, then 14464. End of stream before that count
                // is an error.
                while (numBytes > 0) {
                    int read = fullSocket.read(buffer, 0, Math.min(numBytes, buffer.length));
                    if (read < 0) {
                        return TRANSPORT_ERROR;
                    }
                    fullOut.write(buffer, 0, read);
                    numBytes -= read;
                }
                return TRANSPORT_OK;
            } catch (IOException e) {
                ZLog.e(TAG, "sendBackupData", e);
                return TRANSPORT_ERROR;
            }
        }

        /**
         * Each close has its own try so a failing one does not skip the other; nulling the fields
         * lets the next performFullBackup start.
         */
        private void closeFullBackup() {
            try {
                if (fullOut != null) {
                    fullOut.close();
                }
            } catch (IOException e) {
                ZLog.e(TAG, "closeFullBackup", e);
            }
            try {
                if (fullSocket != null) {
                    fullSocket.close();
                }
            } catch (IOException e) {
                ZLog.e(TAG, "closeFullBackup", e);
            }
            fullOut = null;
            fullSocket = null;
        }

        @Override
        public void cancelFullBackup() {
            closeFullBackup();
            if (fullFile != null) {
                fullFile.delete();
            }
        }

        @Override
        public int finishBackup() {
            // Also called after key/value backups, where nothing is open and closing does nothing.
            closeFullBackup();
            return TRANSPORT_OK;
        }

        @Override
        public RestoreSet[] getAvailableRestoreSets() {
            return new RestoreSet[]{new RestoreSet(TAG, TAG, CURRENT_SET)};
        }

        @Override
        public long getCurrentRestoreSet() {
            return CURRENT_SET;
        }

        @Override
        public int startRestore(long token, PackageInfo[] packages) {
            restorePackages = packages;
            restoreIndex = -1;
            return TRANSPORT_OK;
        }

        @Override
        public RestoreDescription nextRestorePackage() {
            // Closes the previous package's full stream so the next full package opens its own
            // file.
            finishRestore();
            while (restorePackages != null && ++restoreIndex < restorePackages.length) {
                String packageName = restorePackages[restoreIndex].packageName;
                // Key/value is checked first: a package with both forms restores as key/value
                // only, and one with neither is skipped.
                if (new File(deltaDir, packageName).isDirectory()) {
                    return new RestoreDescription(packageName, RestoreDescription.TYPE_KEY_VALUE);
                }
                if (new File(fullDir, packageName).isFile()) {
                    return new RestoreDescription(packageName, RestoreDescription.TYPE_FULL_STREAM);
                }
            }
            return RestoreDescription.NO_MORE_PACKAGES;
        }

        @Override
        public int getRestoreData(ParcelFileDescriptor outFd) {
            // Works on the package chosen by the last nextRestorePackage; listFiles returns null
            // when the directory is gone.
            File[] keys = new File(deltaDir, restorePackages[restoreIndex].packageName).listFiles();
            if (keys == null) {
                return TRANSPORT_ERROR;
            }
            // Sorted so entities go out in file name order; an empty directory writes no entities
            // and still succeeds.
            Arrays.sort(keys);
            try {
                BackupDataOutput output = new BackupDataOutput(outFd.getFileDescriptor());
                for (File key : keys) {
                    byte[] value = Files.readAllBytes(key.toPath());
                    output.writeEntityHeader(key.getName(), value.length);
                    output.writeEntityData(value, value.length);
                }
                return TRANSPORT_OK;
            } catch (IOException e) {
                ZLog.e(TAG, "getRestoreData", e);
                return TRANSPORT_ERROR;
            }
        }

        @Override
        public int getNextFullRestoreDataChunk(ParcelFileDescriptor socket) {
            try {
                if (fullRestore == null) {
                    // Opened on the first chunk request for the package and kept open across
                    // calls.
                    fullRestore = new FileInputStream(new File(fullDir, restorePackages[restoreIndex].packageName));
                }
                int read = fullRestore.read(buffer);
                if (read < 0) {
                    return NO_MORE_DATA;
                }
                // The wrapper is left open, since closing a FileOutputStream built on a descriptor
                // closes that descriptor too; each call returns the bytes it wrote, at most 32768.
                new FileOutputStream(socket.getFileDescriptor()).write(buffer, 0, read);
                return read;
            } catch (IOException e) {
                ZLog.e(TAG, "getNextFullRestoreDataChunk", e);
                return TRANSPORT_ERROR;
            }
        }

        @Override
        public int abortFullRestore() {
            finishRestore();
            return TRANSPORT_OK;
        }

        @Override
        public void finishRestore() {
            try {
                if (fullRestore != null) {
                    fullRestore.close();
                }
            } catch (IOException e) {
                ZLog.e(TAG, "finishRestore", e);
            }
            // Nulled so the next full package, or a later restore, opens a fresh stream.
            fullRestore = null;
        }
    }
}
