/*
 * Saves a list of DataItemInfo to a file as one JSON array and reads such a file back into a list
 * with Gson. Writing deletes any existing file, creates it again, then writes each item's JSON in
 * turn with commas between them. Reading parses the whole file in one call. Neither method throws
 * for ordinary I/O trouble: the writer returns false and the reader returns null, each after
 * printing the stack trace.
 */
package com.syteza.clone.connect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.syteza.clone.contracts.DataItemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class FileListUtil {
    private static final String TAG = "FileListUtil";

    /**
     * Returns true only when the file was recreated and the whole array was written and flushed;
     * only IOException is caught inside the write block.
     */
    public static boolean writeFileListToFile(List<DataItemInfo> dataItemInfoList, String fileFullPath) {
        File fileInstance = new File(fileFullPath);

        try {
            // The old file is replaced rather than appended to, and the result of delete is not
            // checked; if createNewFile throws, for example because the parent directory is
            // missing, the method returns false.
            if (fileInstance.exists()) {
                fileInstance.delete();
            }
            fileInstance.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Written item by item as a JSON array
        try (FileOutputStream fos = new FileOutputStream(fileInstance); OutputStreamWriter writer = new OutputStreamWriter(fos);) {
            writer.write("[");
            int dataRouteLength = dataItemInfoList.size();
            Gson gsonForArray = new GsonBuilder().create();
            for (int i = 0; i < dataRouteLength; i++) {
                DataItemInfo dataItemInfo = dataItemInfoList.get(i);
                // The comma goes before every item but the first, so three items give [a,b,c] and
                // an empty list gives [].
                if (i != 0) {
                    writer.write(",");
                }
                String strJson = gsonForArray.toJson(dataItemInfo);
                writer.write(strJson);
            }
            writer.write("]");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Any exception, such as a missing file or invalid JSON, leaves the result null. A file
     * holding [] gives an empty list, while an empty file gives null.
     */
    public static List<DataItemInfo> readFileListFromFile(String fileFullPath) {
        List<DataItemInfo> collectDataRoutes = null;
        try (FileInputStream fis = new FileInputStream(fileFullPath); Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8);) {
            Gson gson1 = new GsonBuilder().create();
            collectDataRoutes = gson1.fromJson(reader, new TypeToken<List<DataItemInfo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectDataRoutes;
    }
}
