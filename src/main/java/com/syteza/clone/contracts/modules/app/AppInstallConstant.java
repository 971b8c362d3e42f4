/*
 * Shared action, storage key and four states for the app-install permission prompt, used to gate
 * the restore path.
 */
package com.syteza.clone.contracts.modules.app;

public  class AppInstallConstant {
    public static final  String ALLOW_INSTALL_APP_ACTION="com.syteza.clone.allow_install_app";
    public static final  String ALLOW_INSTALL_APP_KEY="allow_install_app";

    public static final int UNSET=-2;
    public static final int TOBE=-1;
    public static final int GRANT=0;
    public static final int CANCEL=1;
}
