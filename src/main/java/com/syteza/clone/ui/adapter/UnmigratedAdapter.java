/*
 * Lists apps that were not migrated, with a label, an icon and a download button for each. The
 * icon is loaded with Glide from the item's market icon address, or falls back to a bundled APK
 * icon. On each bind the adapter asks PackageManager whether the package is installed. If it is,
 * the button is disabled and shows an installed label. Otherwise a click reads the row index from
 * the button tag and fires a VIEW intent built from the package name. handleAppInstalled removes
 * that package's entries and rebinds the list.
 */
package com.syteza.clone.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.ui.R;

import java.util.List;

/*
  数据传输-未迁移-app-adapter类
 */
public class UnmigratedAdapter extends AbstractCustomAdapter<DataItemFileInfo> {

    /**
     * Used for inflation, Glide requests, string resources, the package manager and starting the
     * store activity.
     */
    private Context mContext;

    public UnmigratedAdapter(Context mContext, List<DataItemFileInfo> listdata) {
        super(listdata);
        this.mContext = mContext;
    }

    @Override
    public List<DataItemFileInfo> getData() {
        return listData;
    }

    @Override
    public View getView(int position, View converview, ViewGroup parent) {
        Holder holder;
        if (converview == null) {
            converview = LayoutInflater.from(mContext).inflate(R.layout.item_unmigrated_list, null);
            holder = new Holder(converview);
            converview.setTag(holder);
        } else {
            holder = (Holder) converview.getTag();
        }
        DataItemFileInfo item = listData.get(position);
        holder.appNameTv.setText(item.getAppLabel());
        // A null address skips Glide entirely. With an address, the default APK icon serves as
        // both the placeholder and the error image.
        if (item.getIconAddressInAppMarket() != null) {
            final RequestOptions options = getPlaceholderOptions(R.mipmap.icon_application_apk);
            Glide.with(mContext)
                    .load(item.getIconAddressInAppMarket())
                    .apply(options)
                    .into(holder.iconImagview);
        }else {
            holder.iconImagview.setImageResource(R.mipmap.icon_application_apk);
        }

        //设置按钮的Tag,便于点击
        holder.downloadBtn.setTag(position);
        // The position is stored on the button on every bind, so a recycled button always carries
        // its current row index. The install check runs each time a row is bound.
        if (isAppInstalled(item.getAppPkgName())) {
            holder.downloadBtn.setEnabled(false);
            holder.downloadBtn.setText(mContext.getResources().getText(R.string.had_installed));
        } else {
            holder.downloadBtn.setEnabled(true);
            holder.downloadBtn.setText(mContext.getResources().getText(R.string.app_download));
            holder.downloadBtn.setOnClickListener(v -> {
                // Ignores clicks whose tag is missing or is not an Integer.
                if (v.getTag() != null && v.getTag() instanceof Integer) {
                    handleDownlaodApp(((Integer) v.getTag()).intValue());
                }
            });
        }

        return converview;
    }

    /*
    处理app下载
    @param index item索引
     */
    private void handleDownlaodApp(int index) {
        // Drops indexes that fall outside the list, for example if the list shrank after the row
        // was bound.
        if (listData == null || index < 0 || index >= listData.size()) {
            return;
        }
        //调起应用商店下载
        String market_pkg = "com.syteza.clone";
        String pkg = listData.get(index).getAppPkgName();
        int version = -1;
        String url = "leapp://ptn/appinfo.do?packagename=" + pkg +
                "&versioncode=" + version + "&autodw=1&source=" + market_pkg;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // When no activity handles the URI, startActivity throws. The exception is printed and the
        // click has no other effect.
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    处理app安装完成后，更新界面
    @param pkgName 安装的应用包名
     */
    public void handleAppInstalled(final String pkgName) {
        // The installed app leaves the list; the rows are bound again.
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        Log.i("UnmigratedAdapter", "update page");
        // Removes every entry with that package name. Calling equals on the non-empty pkgName
        // means entries with a null package name never match.
        listData.removeIf(item -> pkgName.equals(item.getAppPkgName()));
        // Rebinding also rewrites the button tags, so positions stay aligned after the removal.
        notifyDataSetChanged();
    }

    /*
    Glide 加载图片预处理
     */
    private RequestOptions getPlaceholderOptions(int defaultId) {
        // Disables disk caching and the fade animation, and decodes to ARGB_8888.
        RequestOptions options = new RequestOptions()
                .placeholder(defaultId)//占位图
                .error(defaultId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)//设置缓存策略
                .dontAnimate()
                .format(DecodeFormat.PREFER_ARGB_8888);//生成图片的格式
        return options;
    }

    /*
    判断应用是否已经安装
    @param pkgName 应用包名
     */
    private boolean isAppInstalled(String pkgName) {
        PackageManager pm = mContext.getPackageManager();
        boolean isValid = false;
        try {
            // An uninstalled package throws NameNotFoundException, which is printed and leaves the
            // result false.
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            isValid = pi != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isValid;

    }

    /**
     * Holds the icon, name and button views of one row for reuse.
     */
    static class Holder {
        ImageView iconImagview;
        TextView appNameTv;
        Button downloadBtn;

        public Holder(View view) {
            appNameTv = (TextView) view.findViewById(R.id.appNameTv);
            downloadBtn = (Button) view.findViewById(R.id.downloadBtn);
            iconImagview = (ImageView) view.findViewById(R.id.appIconV);
        }
    }
}
