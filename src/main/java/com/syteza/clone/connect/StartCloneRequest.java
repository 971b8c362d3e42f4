/*
 * Builds the custom command that starts a clone and carries the items to transfer, with every file
 * path encrypted by EncryptDecryptUtils. The constructor sets the command type, name and tag,
 * copies the caller's list through a Gson round trip, encrypts the paths in that copy and keeps
 * the copy. toString serialises the whole request to JSON with Gson.
 */
package com.syteza.clone.connect;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syteza.clone.baselib.transfer.EncryptDecryptUtils;
import com.syteza.clone.baselib.transfer.pojo.base.BaseCustomRequest;
import com.syteza.clone.baselib.transfer.pojo.base.CommandTypeEnum;
import com.syteza.clone.contracts.DataItemFileInfo;
import com.syteza.clone.contracts.DataItemInfo;

import java.util.List;

public class StartCloneRequest extends BaseCustomRequest {


    /**
     * Tag value that the constructor gives every request.
     */
    public static final String TAG_START_CLONE_REQUEST="tag_start_clone";
    private List<DataItemInfo> dataItemInfoList;

    public StartCloneRequest(List<DataItemInfo> dataItemInfoList) {
        setType(CommandTypeEnum.Custom.ordinal());
        setM(CommandTypeEnum.Custom.name());
        setTag(TAG_START_CLONE_REQUEST);
        Gson gson=new Gson();

        // Copy through JSON so that encrypting the paths leaves the caller's items untouched
        List<DataItemInfo> dataItemInfoListDone = gson.fromJson(gson.toJson(dataItemInfoList),new TypeToken<List<DataItemInfo>>() {
        }.getType());

        // An item with no file list gets an empty one from getDataItemFileInfoList and passes
        // through unchanged. Because Gson skips transient fields, the copied items have null
        // iconDrawable and appIcon.
        for (DataItemInfo infoItem : dataItemInfoListDone) {
            for (DataItemFileInfo infoItemFile : infoItem.getDataItemFileInfoList()) {
                String encrptFilePath = EncryptDecryptUtils.encrypt(infoItemFile.getFilePath());
                infoItemFile.setFilePath(encrptFilePath);
            }

        }



        this.dataItemInfoList = dataItemInfoListDone;
    }

    public List<DataItemInfo> getDataItemInfoList() {
        return dataItemInfoList;
    }

    /**
     * Stores the list exactly as given, without the path encryption the constructor applies.
     */
    public void setDataItemInfoList(List<DataItemInfo> dataItemInfoList) {
        this.dataItemInfoList = dataItemInfoList;
    }

    @Override
    public String toString() {
        Gson gson=new Gson();
        return gson.toJson(this);
    }
}
