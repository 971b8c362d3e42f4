/*
 * Shows a QR code for an app download link fetched through NetworkHelper, with a logo overlaid and
 * a logo view shown once the link is known. A fetch is tried in onCreate, in each onResume while
 * no link is held, and when the default network becomes available, which is watched only between
 * onResume and onPause. appLink is written only on the main executor, and initPage redraws the
 * code from it after rebinding views.
 */
package com.syteza.clone.ui.guide;

import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.network.NetworkHelper;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.R;
import com.syteza.clone.ui.UIHelper;

public class InstallAppActivity extends BaseActivity {
    private ImageView ivQR;
    /**
     * Stays empty until the first fetch returns a non-empty link; every retry is gated on it.
     */
    private volatile String appLink;
    private ImageView ivLogo;
    private ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_app);
        initPage();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // onResume follows and appLink is still empty until the first fetch returns, so a
        // connected start sends a second request there too.
        if (isNetConnection()) {
            initData();
        }else{
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TextUtils.isEmpty(appLink)) {
            if (isNetConnection()) {
                initData();
            }
        }
        // Registered in onResume and unregistered in onPause, so the callback is present only
        // while the page is in front.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        initPage();
    }

    void initPage() {
        ivQR = findViewById(R.id.iv_qr);
        ivLogo = findViewById(R.id.iv_logo);
        // Redraws the QR code after views are rebound, once a link is known.
        if (!TextUtils.isEmpty(appLink)) {
            ivQR.setImageBitmap(UIHelper.addLogo(UIHelper.generateQr(appLink),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.icon_usage)));
            ivLogo.setVisibility(View.VISIBLE);
        }
    }


    private void initData() {
        // The link is fetched off the main thread, and the views are touched only on the main
        // executor. An empty result with no known link shows a failure toast and leaves later retries open.
        Executors.MODEL_EXECUTOR.execute(() -> {
            // Runs on the model executor; views are touched only in the main-executor step, which
            // skips work once the activity is ending.
            String link = NetworkHelper.getZuiCloneAppLink(AppGlobal.getInstance().getAppContext());
            Executors.MAIN_EXECUTOR.execute(() -> {
                if ((isDestroyed() || isFinishing())) {
                    return;
                }
                if (TextUtils.isEmpty(link)) {
                    // A failed fetch shows a toast only while no link is held.
                    if (TextUtils.isEmpty(appLink)) {
                        Toast.makeText(this, R.string.request_app_download_address_fail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    appLink = link;
                    ivQR.setImageBitmap(UIHelper.addLogo(UIHelper.generateQr(appLink),
                            BitmapFactory.decodeResource(getResources(), R.mipmap.icon_usage)));
                    ivLogo.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * onAvailable retries only while no link is held; initData moves the view work to the main
     * executor.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            if (TextUtils.isEmpty(appLink)) {
                if (isNetConnection()) {
                    initData();
                }
            }
        }
    };

    /**
     * True only when an active network exists and reports connected.
     */
    private boolean isNetConnection() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean needTitle() {
        return false;
    }
}
