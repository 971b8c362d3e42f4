package com.syteza.clone.baselib;

import java.net.URLDecoder;

public class SecurityUtil {

    // 过滤目录中是否有../
    public static String pathFilter(String path) {
        String newpath = path;
        // Decoding repeats until no '%' is left, so double-encoded dots are caught too. A decode
        // failure returns null.
        while (newpath.indexOf('%') != -1) {
            try {
                newpath = URLDecoder.decode(newpath, "utf-8");
            }
            catch (Exception e) {
                return null;
            }
        }
        // The original path is returned, not the decoded one. An empty path is rejected
        // with null.
        if (newpath.isEmpty() || newpath.contains("..") || newpath.charAt(0) == '/') {
            return null;
        }
        return path;
    }
}
