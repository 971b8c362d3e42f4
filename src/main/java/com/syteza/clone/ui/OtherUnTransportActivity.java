/*
 * Lists restored apps that failed to migrate but can still be found in the app market, and lets
 * the user expand or collapse that list. onCreate runs the lookup only when a network is connected
 * and the cache is not marked as from OOBE. filterNotExistApp takes the failed app entries from
 * TransferDataCenter and queries the market once per app on MODEL_EXECUTOR. A shared atomic
 * counter makes the last query to finish post the result to the main thread, where only apps found
 * in the market are shown. A package-added receiver then removes installed apps from the adapter.
 * Back navigation reports whether any rows remain.
 */
package com.syteza.clone.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syteza.clone.baselib.Executors;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.baselib.network.NetworkHelper;
import com.syteza.clone.baselib.transfer.utils.Cache;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;
import com.syteza.clone.contracts.common.TaskID;
import com.syteza.clone.frame.AppGlobal;
import com.syteza.clone.frame.mvp.BaseActivity;
import com.syteza.clone.ui.adapter.UnmigratedAdapter;
import com.syteza.clone.ui.data.TransferDataCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import zui.app.ProgressDialogX;

public class OtherUnTransportActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "OtherUnTransportActivity";

    //应用展开视图箭头标记
    private String arrowTag;
    //箭头图标
    private ImageView arrowImagv;
    //应用描述信息
    private TextView appDescTv;
    /**
     * Tapping this header toggles between the description and the app list.
     */
    private View appHeadView;//点击展开应用信息视图
    private View appLayout;
    //未迁移的应用列表
    private ListView listView;

    //未迁移的应用数据适配器
    private UnmigratedAdapter unmigratedAdapter;

    /**
     * Number of market lookups still running. filterNotExistApp sets it to the app count before
     * any task starts, so an early finisher cannot reach zero first.
     */
    private AtomicInteger requestTaksCnt = new AtomicInteger(0);

    private ProgressDialogX waitingDialog;
    private AppInstallReceiver installReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_un_transport);
        initView();
        if (isNetConnection() && !Cache.getCache().isFromOOBE()) {
            filterNotExistApp();
        }else {
            ZLog.d(TAG, "No network connected");
        }
    }

    private void initView() {
        //箭头图标
        arrowImagv = findViewById(R.id.right_arro_imgv);
        //应用描述
        appDescTv = findViewById(R.id.tv_app_desc);
        //应用列表
        listView = findViewById(R.id.unmigrated_list);
        //app布局
        appLayout = findViewById(R.id.app_layout);
        //应用布局头部
        appHeadView = findViewById(R.id.view_app);
        appHeadView.setOnClickListener(v -> {
            String arrowlTag = (String) arrowImagv.getTag();
            // The branch depends on the arrow's view tag. Any value other than "off", including a
            // null tag, takes the else branch and collapses the list. arrowTag mirrors the tag so
            // findViewsAndSetTheWorld can restore the state after views are looked up again.
            if ("off".equals(arrowlTag)) {
                arrowImagv.setImageResource(R.drawable.ic_arrow_listview_item_right_bg);
                arrowImagv.setTag("on");
                arrowTag = "on";

                appDescTv.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                arrowImagv.setImageResource(R.drawable.ic_arrow_down_bg);
                arrowImagv.setTag("off");
                arrowTag = "off";

                appDescTv.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    private void initData(List<DataItemFileInfo> datas) {
        // With no data the whole app section is hidden. Otherwise a new adapter replaces any
        // earlier one.
        if (datas == null || datas.size() == 0) {
            appLayout.setVisibility(View.GONE);
            return;
        }
        appLayout.setVisibility(View.VISIBLE);

        //设置数据适配器
        unmigratedAdapter = new UnmigratedAdapter(OtherUnTransportActivity.this, datas);
        //设置listview适配器

        listView.setAdapter(unmigratedAdapter);
    }

    @Override
    protected void findViewsAndSetTheWorld() {
        // The views are found again, so the existing adapter and the arrow state held in fields
        // must be reattached to them. initView also sets the header click listener again.
        initView();

        if (unmigratedAdapter != null) {
            // This only ever makes the section visible and never hides it, so an empty adapter
            // leaves the section's visibility as it was.
            if (unmigratedAdapter.getCount() > 0) {
                appLayout.setVisibility(View.VISIBLE);
            }
            listView.setAdapter(unmigratedAdapter);
        }

        // arrowTag stays null until the first header tap, and in that case the views keep their
        // layout state.
        if (arrowTag != null) {
            arrowImagv.setTag(arrowTag);
            if ("off".equals(arrowTag)) {
                arrowImagv.setImageResource(R.drawable.ic_arrow_down_bg);

                appDescTv.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                arrowImagv.setImageResource(R.drawable.ic_arrow_listview_item_right_bg);

                appDescTv.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void updatePageTitle() {
        setTitle(getString(R.string.restore_info_un_others_tip));
    }

    private void filterNotExistApp() {
        List<DataItemInfo> dataItemInfos = TransferDataCenter.get().getDataItemInfoFailedList();
        // Only the first failed entry whose task ID is APPS is used; the loop breaks even if that
        // entry has no file list.
        if (dataItemInfos == null || dataItemInfos.size() == 0) {
            initData(null);
            return;
        }
        List<DataItemFileInfo> appInfos = new ArrayList<>();
        for (DataItemInfo dataitemInfo : dataItemInfos) {
            if (TaskID.RestoreTaskID.APPS.getValue() == dataitemInfo.getTaskID()) {
                List<DataItemFileInfo> list = dataitemInfo.getDataItemFileInfoList();
                if (list != null && list.size() > 0) {
                    appInfos.addAll(list);
                }
                break;
            }
        }
        if (appInfos.size() <= 0) {
            initData(null);
            return;
        }
        // The receiver is registered before the queries run, so installs that finish during the
        // lookup still reach the adapter once it exists.
        registerInstallReceiver();
        requestTaksCnt.set(appInfos.size());
        showWaitingDialog(true);
        for (DataItemFileInfo appInfo : appInfos) {
            Executors.MODEL_EXECUTOR.execute(() -> {
                JSONObject apkInfo = NetworkHelper.checkExistInAppMarket(AppGlobal.getInstance().getAppContext(), appInfo.getAppPkgName());
                String md5Value = null;
                String iconAddr = null;
                // If reading either key throws, the exception is printed and that value stays
                // null. For example, a response with apkmd5 but no iconAddr still marks the app as
                // present, but with a null icon address.
                try {
                    md5Value = apkInfo.getString("apkmd5");
                    iconAddr = apkInfo.getString("iconAddr");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A destroyed or finishing activity returns before the decrement, so the counter
                // never reaches zero and no UI update is posted.
                if(isDestroyed() || isFinishing()){
                    return;
                }
                if (TextUtils.isEmpty(md5Value)) {
                    appInfo.setExsitInAppMarket(false);
                } else {
                    appInfo.setExsitInAppMarket(true);
                    appInfo.setIconAddressInAppMarket(iconAddr);
                    ZLog.d(TAG, "icon addre: " + iconAddr);
                }

                ZLog.d(TAG, "packageName: " + appInfo.getAppPkgName() + ", inMarket: " + appInfo.isExsitInAppMarket());
                // Only the task that brings the counter to zero posts the update. With 3 apps the
                // counter goes 3→2→1→0, and the third task to finish does the post, whatever the
                // order.
                if (requestTaksCnt.decrementAndGet() == 0) {
                    Executors.MAIN_EXECUTOR.execute(() -> {
                        // The activity can be destroyed between the worker post and this
                        // main-thread run, so the check is repeated here.
                        if(isDestroyed() || isFinishing()){
                            return;
                        }
                        showWaitingDialog(false);
                        updateExistApps(appInfos);
                    });
                }
            });
        }
    }

    /**
     * The filter keeps only apps the market lookup flagged. For example, 3 queried apps with 1
     * found gives a one-row list. If none are found, initData is not called and the section's
     * visibility is left unchanged.
     */
    private void updateExistApps(List<DataItemFileInfo> appInfos) {
        if (appInfos == null || appInfos.isEmpty()) {
            return;
        }
        List<DataItemFileInfo> filterApps = new ArrayList<>();
        for (DataItemFileInfo appInfo : appInfos) {
            if (appInfo.isExsitInAppMarket()) {
                filterApps.add(appInfo);
            }
        }
        if (!filterApps.isEmpty()) {
            initData(filterApps);
        }
    }

    /**
     * The deprecated active NetworkInfo is used, and a missing active network counts as
     * disconnected.
     */
    private boolean isNetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public boolean needHandleConnectionChange() {
        return false;
    }

    private class AppInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For package broadcasts the data string looks like "package:com.example.app".
            // Splitting on ':' keeps "com.example.app", and a string without ':' is used whole.
            String pkgName = intent.getDataString();
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            ZLog.d(TAG, "finished install: " + pkgName);
            String[] pkgNames = pkgName.split(":");
            if (pkgNames.length >= 2) {
                pkgName = pkgNames[1];
            }
            if (unmigratedAdapter != null) {
                unmigratedAdapter.handleAppInstalled(pkgName);
                // Once the last listed app has been installed, the empty section is hidden.
                if (unmigratedAdapter.getCount() == 0) {
                    appLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void registerInstallReceiver() {
        if (installReceiver == null) {
            installReceiver = new AppInstallReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so without this scheme the filter
        // would not match them.
        intentFilter.addDataScheme("package");

        // The field is reused when it already exists, so calling this twice registers the same
        // receiver again.
        registerReceiver(installReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // installReceiver is only assigned inside registerInstallReceiver, which registers it
        // right away, so a non-null receiver is one that was registered.
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
    }

    private void showWaitingDialog(boolean shown) {
        // The dialog is created on first use and then reused for every show and dismiss.
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialogX(this);
            waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitingDialog.setMessage(R.string.query_app_on_market_tip);
        }
        if (shown) {
            if (!waitingDialog.isShowing()) {
                waitingDialog.show();
            }
        } else {
            waitingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // The caller gets the launching intent back with a flag that is true when at least one
        // market-available app is still listed, and false when none is or no list was ever built.
        if (unmigratedAdapter != null && unmigratedAdapter.getCount() > 0) {
            intent.putExtra("appExitInStore", true);
        } else {
            intent.putExtra("appExitInStore", false);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
