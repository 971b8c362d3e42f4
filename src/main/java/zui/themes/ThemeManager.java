/*
 * Gives app code one shared entry point to a remote theme service for themes, wallpapers, preview
 * images, fonts and overlays. getInstance builds the single instance; its constructor fetches the
 * binder proxy through getService and creates a Handler on the main looper. Every public method
 * forwards to the IThemeService proxy held in the static service field. A RemoteException, or the
 * NullPointerException raised when no proxy was found, is logged and becomes null, false or a
 * silent return. Instance methods never retry the lookup; only a direct call to getService can
 * fill a null service later, and later calls then reuse the cached proxy.
 */
package zui.themes;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import zui.util.ReflectClass;

 public class ThemeManager {

    private static final String TAG = "ThemeManager";
    public static final String ACTION_THEME_CHANGED = "com.syteza.intent.action.THEME_CHANGED";
    public static final String EXTRA_CONFIG_FONT_CHANGE = "android.intent.configuration.theme.font_changed";

    public static final String SYSTEM_DEFAULT_FONT_NAME = "system";
    public static final String SYSTEM_ZUK_FONT_NAME = "ZukChinese";

    public static final String THEME_URI = "content://com.syteza.themes.provider.themesprovider";
    /**
     * Process-wide state shared by all callers: instance is set once by getInstance, and service
     * is written by both the constructor and getService.
     */
    private static ThemeManager instance = null;
    private static IThemeService service = null;
    private static Handler handler = null;

    private ThemeManager(Context context) {
        Log.d(TAG, "ThemeManager constructor");
        service = getService();
        // A missing service is logged as a serious error only when the device declares the
        // "com.syteza.theme" feature. On other devices its absence is expected.
        boolean hasZuiTheme = context.getPackageManager().hasSystemFeature("com.syteza.theme");
        if (hasZuiTheme && service == null) {
            Log.wtf(TAG, "Unable to get ThemeManagerService. The service either" +
                    " crashed, was not started, or the interface has been called to early in" +
                    " SystemServer init");
        }

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked creation: only the first caller's context is used, for the feature check in
     * the constructor, and it is not kept. Later contexts are ignored and the instance is never
     * replaced.
     */
    public static ThemeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null) {
                    instance = new ThemeManager(context);
                }
            }
        }
        return instance;
    }

    public String getWallpapersPath(String theme) {
        try {
            // With no proxy this line throws NullPointerException, which is caught below, so the
            // caller gets null both when the service is absent and when the remote call fails.
            return service.getWallpapersPath(theme);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get wallpaper path", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public List<String> getWallpapersList(String theme) {
        try {
            return service.getWallpapersList(theme);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get preview images list", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public void changeThemeIcons(String theme) {
        Log.d(TAG, "changeThemeIcons:themeName=" + theme);
        // A null theme returns before any remote call; the debug line above still logs it.
        if(theme == null){
            return;
        }
        try {
            service.changeThemeIcons(theme);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to change theme icon", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    public List<String> getThemesList(){
        try {
            return service.getThemesList();
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get themes list", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public void changeSystemFont(String fontPath, String fontName){
        Log.d(TAG, "changeSystemFont:font Path=" + fontPath + " name=" + fontName);
        try {
            // Neither argument is checked, so nulls reach the service as given.
            service.changeSystemFont(fontPath, fontName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to change system font", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    public String getSystemFont() {
        try {
            return service.getSystemFont();
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get system font", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public String getCurrentTheme(){
        try {
            return service.getCurrentTheme();
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get current theme", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public String getPreviewImagesPath(String theme) {
        try {
            return service.getPreviewImagesPath(theme);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get preview images path", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public List<String> getPreviewImagesList(String theme) {
        try {
            return service.getPreviewImagesList(theme);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to get preview images list", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    public void loadPreInstalledResources() {
        try {
            service.loadPreInstalledResources();
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to load ", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    /**
     *设置Overlay
     *@prarm theme.apk的packName
     */
    public void enableOverlayPackages(List<String> packages) {
        // Null and empty lists return before reaching the service. The size check sits inside the
        // try but cannot raise either caught exception.
        if (packages == null) return;
        try {
            if (packages.size() < 1) return;
            service.enableOverlays(packages);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to enableOverlayPackages ", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    /**
     *获取当前主题的Overlay列表
     *@prarm theme.apk的packName
     */
    public List<String> getThemeOverlaysList(String packName) {
        // Stays null on either failure, so null means both "no overlays returned" and "call
        // failed".
        List<String> overlays = null;
        try{
            overlays = service.getThemeOverlaysList(packName);
        }catch(RemoteException e) {
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        }catch(NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return overlays;
    }

    /**
     *获取theme.apk显示的名称
     *@prarm theme.apk的packName
     */
    public String getThemeDisplayName(String packName) {
        String name = null;
        try{
            name = service.getThemeDisplayName(packName);
        }catch(RemoteException e){
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        }catch(NullPointerException e){
            Log.w(TAG, "sService is null");
        }
        return name;
    }

    /**
     *更新在线主题Overlay
     *@prarm theme.apk的packName
     */
    public void updateOnlineTheme(String packName,boolean isEnable){
        try{
            service.updateOnlineTheme(packName,isEnable);
        } catch(RemoteException e){
            Log.w(TAG, "Calling updateOnlineTheme failed!", e);
        } catch(NullPointerException e){
            Log.w(TAG, "sService is null");
        }
    }
    /**
     *更新多主题的信息(颜色)
     *@prarm theme.apk的packName
     *@prarm 颜色值列表
     *@prarm 颜色的总数量
     */
    public void updateMultiThemeInfo(String packName, List<String> color, int colorNums){
        try{
            // The list and count are passed through unchanged; nothing here checks that colorNums
            // matches color.size().
            service.updateMultiThemeInfo(packName,color,colorNums);
        } catch(RemoteException e){
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        } catch(NullPointerException e){
            Log.w(TAG, "sService is null");
        }
    }
    /**
     *根据类型查询对应的主题
     *@prarm 主题类型
     */
    public String getEnabledTheme(String category){
        String packName = null;
        try{
            packName = service.getEnabledTheme(category);
        } catch(RemoteException e){
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        } catch(NullPointerException e){
            Log.w(TAG, "sService is null");
        }
        return packName;
    }

    /**
     *根据类型和主题包名设置对应的主题
     *@prarm theme.apk的packName
     *@prarm 主题类型
     */
    public void enableThemeOverlaysWithCategory(String packName,String category){
        try{
            service.enableThemeOverlaysWithCategory(packName,category);
        } catch(RemoteException e){
            Log.w(TAG, "Unable to getThemeDisplayName failed!", e);
        } catch(NullPointerException e){
            Log.w(TAG, "sService is null");
        }
    }

    public boolean enableThemeOverlays(String contentUri) {
        boolean ret = false;
        try {
            // A null or empty URI returns false without contacting the service. False is also the
            // result of any failure, so callers cannot tell a refusal from an unreachable service.
            if(TextUtils.isEmpty(contentUri)) return false;
            ret = service.enableThemeOverlays(contentUri);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to setOverlayPackageEnabled", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return ret;
    }

    public void setOverlayPackageEnabled(String pkg,boolean enabled){
        // A null package is ignored without logging.
        if(pkg == null) return;
        try {
            service.setOverlayEnabled(pkg, enabled);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to setOverlayPackageEnabled ", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
    }

    public boolean isOverlayEnabled(String pakageName,String assetpath) {
        // Starts false, so any exception leaves the answer as "not enabled".
        boolean ret = false;
        try {
            ret = service.isOverlayEnabled(pakageName,assetpath);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to isOverlayEnabled", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return ret;
    }

    public String convertFileNameToUri(String fileName) {
        try {
            return service.convertFileNameToUri(fileName);
        } catch (RemoteException e) {
            Log.w(TAG, "Unable to convert file name to uri string", e);
        } catch (NullPointerException e) {
            Log.w(TAG, "sService is null");
        }
        return null;
    }

    /**
     * Returns the cached proxy when present. Otherwise it asks ServiceManager, through reflection,
     * for the binder registered under the name below and wraps it with Stub.asInterface. A null
     * binder leaves the cache null and returns null, so the next call tries again.
     */
    public static IThemeService getService() {
        Log.d(TAG, "getService:sService=" + service);
        if (service != null) {
            return service;
        }
        new ServiceManagerProxy();
        IBinder b = ServiceManagerProxy.getBinder("zuithemes");
        Log.d(TAG, "getService:b=" + b);
        if (b != null) {
            service = IThemeService.Stub.asInterface(b);
            return service;
        }
        return null;
    }

    // Reflective access to android.os.ServiceManager.
    private static class ServiceManagerProxy extends ReflectClass {
        /**
         * Created when the class loads; getBinder always works through this shared object.
         */
        private static ServiceManagerProxy instance =
                new ServiceManagerProxy();

        public ServiceManagerProxy() {
            super("android.os.ServiceManager");
        }

        /**
         * SM#getService
         *
         * @param serviceName service name
         * @return return IBinder object.
         */
        public static IBinder getBinder(final String serviceName) {
            // Calls the hidden static ServiceManager.getService(String) with serviceName and
            // expects an IBinder back.
            IBinder object = instance.invokeStaticMethod("getService",
                    new Class[]{String.class},
                    IBinder.class,
                    serviceName);
            return object;
        }

        @Override
        public void setRealObject(final Object realObject) {
            // Writes to the shared static instance rather than to this object, so every
            // ServiceManagerProxy sets the same field.
            instance.mRealObject = realObject;
        }
    }
}
