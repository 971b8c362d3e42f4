/*
 * Declares a binder interface for theme, font, icon, wallpaper and overlay operations. It has a
 * Stub that turns incoming transactions into calls on a local implementation, a Proxy that turns
 * calls into transactions on a remote binder, and a no-op Default. A caller gets an IThemeService
 * through Stub.asInterface, which returns the local object when it lives in the same process and
 * otherwise wraps the binder in a Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel and sends it with a fixed numeric code. The Stub's onTransact checks the
 * token and reads the arguments in the same order; for methods with results it writes an exception
 * header and the value back. Methods without results are sent one-way, and if the remote does not
 * handle a code, the Proxy falls back to a process-wide default implementation when one has been
 * set through Stub.setDefaultImpl.
 */
package zui.themes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because a call through a Proxy crosses a process boundary.
 * The order of declarations here does not decide the transaction codes: those are fixed numbers
 * written in onTransact and in each Proxy method, and both sides must agree on them.
 */
public interface IThemeService extends IInterface {
    /**
     * Sent as one-way transaction 2, so the caller gets no confirmation; fontFamily travels before
     * fontName.
     */
    void changeSystemFont(String fontFamily, String fontName) throws RemoteException;

    void changeThemeIcons(String themeName) throws RemoteException;

    String convertFileNameToUri(String name) throws RemoteException;

    void enableOverlays(List<String> packageNames) throws RemoteException;

    boolean enableThemeOverlays(String themeName) throws RemoteException;

    void enableThemeOverlaysWithCategory(String category, String themeName) throws RemoteException;

    String getCurrentTheme() throws RemoteException;

    String getEnabledTheme(String themeName) throws RemoteException;

    List<String> getPreviewImagesList(String themeName) throws RemoteException;

    String getPreviewImagesPath(String themeName) throws RemoteException;

    String getSystemFont() throws RemoteException;

    String getThemeDisplayName(String packageName) throws RemoteException;

    List<String> getThemeOverlaysList(String themeName) throws RemoteException;

    List<String> getThemesList() throws RemoteException;

    List<String> getWallpapersList(String themeName) throws RemoteException;

    String getWallpapersPath(String themeName) throws RemoteException;

    boolean isOverlayEnabled(String packageName, String category) throws RemoteException;

    void loadPreInstalledResources() throws RemoteException;

    void setOverlayEnabled(String packageName, boolean enabled) throws RemoteException;

    /**
     * The three arguments travel as a string, a string list and an int, in that order, as one-way
     * transaction 17.
     */
    void updateMultiThemeInfo(String themeName, List<String> list, int i) throws RemoteException;

    void updateOnlineTheme(String themeName, boolean remove) throws RemoteException;

    /**
     * Receiving side of the interface. An implementation extends this class and fills in the
     * methods; the constructor registers it under the descriptor, so asInterface in the same
     * process hands back the implementation itself.
     */
    public abstract static class Stub extends Binder implements IThemeService {
        /**
         * Returns null for a null binder. It returns the binder's own IThemeService when that
         * object is registered in this process, so calls skip marshalling entirely. Otherwise it
         * returns a new Proxy; each call for a remote binder builds a fresh Proxy.
         */
        public static IThemeService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("zui.themes.IThemeService");
            // The instanceof check guards the cast in case some other interface object is
            // registered under the same descriptor string.
            if (localInterface != null && (localInterface instanceof IThemeService)) {
                return (IThemeService) localInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Reads the static field shared by every Proxy in the process; it stays null until
         * setDefaultImpl succeeds.
         */
        public static IThemeService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Can store an implementation only once per process. A second call after a non-null
         * implementation was stored throws IllegalStateException. Passing null stores nothing and
         * returns false, so a later call with a real implementation can still succeed.
         */
        public static boolean setDefaultImpl(IThemeService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * attachInterface links this binder to the descriptor, which is what lets
         * queryLocalInterface in asInterface find this object without a Proxy.
         */
        public Stub() {
            attachInterface(this, "zui.themes.IThemeService");
        }

        /**
         * The Stub is itself the Binder, so it returns itself rather than a wrapped remote object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches on the code chosen by the Proxy. Each known code first calls
         * enforceInterface, which rejects a Parcel whose leading token is not this descriptor, and
         * then reads arguments in exactly the order the Proxy wrote them. Codes 1, 2, 11, 12, 13,
         * 17, 18 and 21 arrive one-way and write nothing to reply. The rest write writeNoException
         * before their result, which is the header the Proxy's readException expects. Returning
         * true marks the code as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the interface descriptor,
            // answered in the else branch.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // Shared by cases 13 and 21 to hold the decoded boolean argument; it stays false
                // unless the int read is nonzero.
                boolean z = false;
                switch (code) {
                    case 1:
                        data.enforceInterface("zui.themes.IThemeService");
                        // No reply is written because the Proxy sends this code one-way and passes
                        // no reply Parcel.
                        changeThemeIcons(data.readString());
                        return true;
                    case 2:
                        data.enforceInterface("zui.themes.IThemeService");
                        // Java evaluates arguments left to right, so the first readString yields
                        // fontFamily and the second fontName, matching the Proxy's write order.
                        changeSystemFont(data.readString(), data.readString());
                        return true;
                    case 3:
                        data.enforceInterface("zui.themes.IThemeService");
                        String currentTheme = getCurrentTheme();
                        // The no-exception header must come before the value; the Proxy's
                        // readException consumes it before reading the string.
                        reply.writeNoException();
                        reply.writeString(currentTheme);
                        return true;
                    case 4:
                        data.enforceInterface("zui.themes.IThemeService");
                        String systemFont = getSystemFont();
                        reply.writeNoException();
                        reply.writeString(systemFont);
                        return true;
                    case 5:
                        data.enforceInterface("zui.themes.IThemeService");
                        List<String> themesList = getThemesList();
                        reply.writeNoException();
                        // writeStringList also carries a null list as a null marker, so the
                        // Proxy's createStringArrayList can hand back null.
                        reply.writeStringList(themesList);
                        return true;
                    case 6:
                        data.enforceInterface("zui.themes.IThemeService");
                        String wallpapersPath = getWallpapersPath(data.readString());
                        reply.writeNoException();
                        reply.writeString(wallpapersPath);
                        return true;
                    case 7:
                        data.enforceInterface("zui.themes.IThemeService");
                        String previewImagesPath = getPreviewImagesPath(data.readString());
                        reply.writeNoException();
                        reply.writeString(previewImagesPath);
                        return true;
                    case 8:
                        data.enforceInterface("zui.themes.IThemeService");
                        List<String> previewImagesList = getPreviewImagesList(data.readString());
                        reply.writeNoException();
                        reply.writeStringList(previewImagesList);
                        return true;
                    case 9:
                        data.enforceInterface("zui.themes.IThemeService");
                        List<String> wallpapersList = getWallpapersList(data.readString());
                        reply.writeNoException();
                        reply.writeStringList(wallpapersList);
                        return true;
                    case 10:
                        data.enforceInterface("zui.themes.IThemeService");
                        // Only the string argument goes to the implementation; the returned
                        // string, possibly null, is written after the header.
                        String convertFileNameToUri = convertFileNameToUri(data.readString());
                        reply.writeNoException();
                        reply.writeString(convertFileNameToUri);
                        return true;
                    case 11:
                        data.enforceInterface("zui.themes.IThemeService");
                        // Carries no arguments beyond the token, so the token check is the only
                        // read.
                        loadPreInstalledResources();
                        return true;
                    case 12:
                        data.enforceInterface("zui.themes.IThemeService");
                        // createStringArrayList builds a new list from the one written by
                        // Proxy.enableOverlays; a list sent as null arrives as null.
                        enableOverlays(data.createStringArrayList());
                        return true;
                    case 13:
                        data.enforceInterface("zui.themes.IThemeService");
                        String overlayPackageName = data.readString();
                        // The boolean travels as an int: any nonzero value counts as true, so the
                        // Proxy's 1 gives true and its 0 gives false.
                        if (data.readInt() != 0) {
                            z = true;
                        }
                        setOverlayEnabled(overlayPackageName, z);
                        return true;
                    case 14:
                        data.enforceInterface("zui.themes.IThemeService");
                        boolean enableThemeOverlays = enableThemeOverlays(data.readString());
                        reply.writeNoException();
                        // The boolean result is sent as 1 or 0; the Proxy reads any nonzero int as
                        // true.
                        reply.writeInt(enableThemeOverlays ? 1 : 0);
                        return true;
                    case 15:
                        data.enforceInterface("zui.themes.IThemeService");
                        // packageName is read first and category second, the order
                        // Proxy.isOverlayEnabled writes them.
                        boolean isOverlayEnabled = isOverlayEnabled(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(isOverlayEnabled ? 1 : 0);
                        return true;
                    case 16:
                        data.enforceInterface("zui.themes.IThemeService");
                        String themeDisplayName = getThemeDisplayName(data.readString());
                        reply.writeNoException();
                        reply.writeString(themeDisplayName);
                        return true;
                    case 17:
                        data.enforceInterface("zui.themes.IThemeService");
                        // Reads a string, a string list and an int in the order
                        // Proxy.updateMultiThemeInfo writes them. Changing the order on only one
                        // side would misread every later field.
                        updateMultiThemeInfo(data.readString(), data.createStringArrayList(), data.readInt());
                        return true;
                    case 18:
                        data.enforceInterface("zui.themes.IThemeService");
                        // category is read before themeName, matching the Proxy's write order for
                        // this code.
                        enableThemeOverlaysWithCategory(data.readString(), data.readString());
                        return true;
                    case 19:
                        data.enforceInterface("zui.themes.IThemeService");
                        String enabledTheme = getEnabledTheme(data.readString());
                        reply.writeNoException();
                        reply.writeString(enabledTheme);
                        return true;
                    case 20:
                        data.enforceInterface("zui.themes.IThemeService");
                        List<String> themeOverlaysList = getThemeOverlaysList(data.readString());
                        reply.writeNoException();
                        reply.writeStringList(themeOverlaysList);
                        return true;
                    case 21:
                        data.enforceInterface("zui.themes.IThemeService");
                        String onlineThemeName = data.readString();
                        // Decodes the second argument the same way as case 13: 1 becomes true and
                        // 0 becomes false.
                        if (data.readInt() != 0) {
                            z = true;
                        }
                        updateOnlineTheme(onlineThemeName, z);
                        return true;
                    default:
                        // Unrecognised codes go to Binder.onTransact, which answers
                        // framework-defined codes and otherwise returns false. A remote caller
                        // then sees the transaction as unhandled, which is the condition for the
                        // Proxy's fallback to the default implementation.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // Answers the descriptor query with the same string that every Proxy writes as its
                // interface token.
                reply.writeString("zui.themes.IThemeService");
                return true;
            }
        }

        /**
         * Sending side of the interface. It wraps a remote binder and turns each method call into
         * a transact call with that method's code, and it is created only by asInterface.
         */
        private static class Proxy implements IThemeService {
            /**
             * Process-wide fallback shared by every Proxy and written only through setDefaultImpl.
             * It is used when transact returns false, meaning the remote did not handle the code.
             */
            public static IThemeService sDefaultImpl;
            /**
             * Binder that receives every transaction from this Proxy; it is set once in the
             * constructor.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            /**
             * Returns the remote binder rather than the Proxy, so callers can pass it on or watch
             * it for death.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Two-way transaction 3 with no arguments. It obtains pooled Parcels, writes only the
             * token, blocks until the reply arrives, then reads the exception header and the
             * string. Both Parcels are recycled in finally on every path, including the fallback
             * return and a thrown exception, so neither may be used afterwards.
             */
            public String getCurrentTheme() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    // Flag 0 makes the call wait for a reply. If transact reports the code
                    // unhandled and a default is set, the result comes from that default instead
                    // of the reply.
                    if (!this.mRemote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCurrentTheme();
                    }
                    // readException rethrows an exception that the receiving side reported, and it
                    // must run before readString so the header is skipped.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 4 with only the token as payload, read back the same way as
             * getCurrentTheme.
             */
            public String getSystemFont() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    if (!this.mRemote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSystemFont();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-way transaction 2 (flag 1). Only a request Parcel is obtained and null is passed
             * as the reply, so the call returns without waiting, and no result or remote exception
             * comes back.
             */
            public void changeSystemFont(String fontFamily, String fontName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(fontFamily);
                    data.writeString(fontName);
                    if (!this.mRemote.transact(2, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().changeSystemFont(fontFamily, fontName);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * One-way transaction 1 carrying just the theme name. If the remote reports the code
             * unhandled, the default implementation, when set, gets the same argument.
             */
            public void changeThemeIcons(String themeName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(themeName);
                    if (!this.mRemote.transact(1, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().changeThemeIcons(themeName);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 5. createStringArrayList returns a new list that the caller
             * owns, or null if the receiving side wrote a null list.
             */
            public List<String> getThemesList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    if (!this.mRemote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getThemesList();
                    }
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 6. The theme name is written after the token, and a string path,
             * possibly null, is read back.
             */
            public String getWallpapersPath(String themeName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(themeName);
                    if (!this.mRemote.transact(6, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getWallpapersPath(themeName);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 7 with the same layout as getWallpapersPath: one string out and
             * one string back.
             */
            public String getPreviewImagesPath(String themeName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(themeName);
                    if (!this.mRemote.transact(7, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPreviewImagesPath(themeName);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 8. One string is sent and a string list is read back, which is
             * null if null was written.
             */
            public List<String> getPreviewImagesList(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(name);
                    if (!this.mRemote.transact(8, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPreviewImagesList(name);
                    }
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 9, laid out like getPreviewImagesList: one string out and a
             * string list back.
             */
            public List<String> getWallpapersList(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(name);
                    if (!this.mRemote.transact(9, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getWallpapersList(name);
                    }
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 10. The name goes out as a string and the converted string is
             * read after the exception header.
             */
            public String convertFileNameToUri(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(name);
                    if (!this.mRemote.transact(10, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().convertFileNameToUri(name);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-way transaction 11 that carries only the interface token.
             */
            public void loadPreInstalledResources() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    if (!this.mRemote.transact(11, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().loadPreInstalledResources();
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * One-way transaction 12. The list is flattened into the Parcel at call time, so the
             * caller's later changes to it are not sent.
             */
            public void enableOverlays(List<String> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeStringList(list);
                    if (!this.mRemote.transact(12, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().enableOverlays(list);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * One-way transaction 13. The boolean is written as int 1 or 0 after the package name.
             */
            public void setOverlayEnabled(String packageName, boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(packageName);
                    data.writeInt(enabled ? 1 : 0);
                    if (!this.mRemote.transact(13, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setOverlayEnabled(packageName, enabled);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 14. The boolean result comes back as an int, and any nonzero
             * value counts as true.
             */
            public boolean enableThemeOverlays(String themeName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(themeName);
                    // Starts as false, so a reply of 0 returns false without further branching.
                    boolean z = false;
                    if (!this.mRemote.transact(14, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().enableThemeOverlays(themeName);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 15. packageName and category are written in that order, and the
             * int reply is decoded like enableThemeOverlays: 1 gives true and 0 gives false.
             */
            public boolean isOverlayEnabled(String packageName, String category) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    boolean z = false;
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(packageName);
                    data.writeString(category);
                    if (!this.mRemote.transact(15, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isOverlayEnabled(packageName, category);
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        z = true;
                    }
                    return z;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 16. The package name is sent and a string is read back after the
             * exception header.
             */
            public String getThemeDisplayName(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(packageName);
                    if (!this.mRemote.transact(16, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getThemeDisplayName(packageName);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-way transaction 17. For example, ("a", [x, y], 2) is sent as the token, the
             * string "a", a two-element string list and the int 2, which is the order onTransact
             * reads them.
             */
            public void updateMultiThemeInfo(String themeName, List<String> list, int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(themeName);
                    data.writeStringList(list);
                    data.writeInt(i);
                    if (!this.mRemote.transact(17, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updateMultiThemeInfo(themeName, list, i);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * One-way transaction 18. category is written before themeName, the same order as the
             * parameters.
             */
            public void enableThemeOverlaysWithCategory(String category, String themeName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(category);
                    data.writeString(themeName);
                    if (!this.mRemote.transact(18, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().enableThemeOverlaysWithCategory(category, themeName);
                    }
                } finally {
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 19. One string is sent and one string is read back.
             */
            public String getEnabledTheme(String themeName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(themeName);
                    if (!this.mRemote.transact(19, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getEnabledTheme(themeName);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two-way transaction 20. One string is sent and a string list is read back, which is
             * null if null was written.
             */
            public List<String> getThemeOverlaysList(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(name);
                    if (!this.mRemote.transact(20, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getThemeOverlaysList(name);
                    }
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One-way transaction 21. The boolean is written as int 1 or 0 after the theme name.
             */
            public void updateOnlineTheme(String themeName, boolean remove) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("zui.themes.IThemeService");
                    data.writeString(themeName);
                    data.writeInt(remove ? 1 : 0);
                    if (!this.mRemote.transact(21, data, (Parcel) null, 1) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updateOnlineTheme(themeName, remove);
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: each query returns null or false and each action does nothing.
     * asBinder returns null because it is not backed by a binder. It can be passed to
     * Stub.setDefaultImpl, so callers routed to it must cope with null strings and lists.
     */
    public static class Default implements IThemeService {
        public IBinder asBinder() {
            return null;
        }

        public void changeSystemFont(String fontFamily, String fontName) {
        }

        public void changeThemeIcons(String themeName) {
        }

        public String convertFileNameToUri(String name) {
            return null;
        }

        public void enableOverlays(List<String> packageNames) {
        }

        /**
         * Returns false, the same value a Proxy decodes from a 0 reply.
         */
        public boolean enableThemeOverlays(String themeName) {
            return false;
        }

        public void enableThemeOverlaysWithCategory(String category, String themeName) {
        }

        public String getCurrentTheme() {
            return null;
        }

        public String getEnabledTheme(String themeName) {
            return null;
        }

        public List<String> getPreviewImagesList(String themeName) {
            return null;
        }

        public String getPreviewImagesPath(String themeName) {
            return null;
        }

        public String getSystemFont() {
            return null;
        }

        public String getThemeDisplayName(String packageName) {
            return null;
        }

        public List<String> getThemeOverlaysList(String themeName) {
            return null;
        }

        public List<String> getThemesList() {
            return null;
        }

        public List<String> getWallpapersList(String themeName) {
            return null;
        }

        public String getWallpapersPath(String themeName) {
            return null;
        }

        /**
         * Returns false whatever package or category is asked about.
         */
        public boolean isOverlayEnabled(String packageName, String category) {
            return false;
        }

        public void loadPreInstalledResources() {
        }

        public void setOverlayEnabled(String packageName, boolean enabled) {
        }

        public void updateMultiThemeInfo(String themeName, List<String> list, int i) {
        }

        public void updateOnlineTheme(String themeName, boolean remove) {
        }
    }
}
