package com.baidu.appx.util;

public class StringUtils
{
    /**
     * Takes the separator as a char code. Returns "" for null or empty input, or when the
     * separator is absent. With withSeparator set, the result starts at the separator itself.
     */
    public static String substringAfterLast(String str, int separator, boolean withSeparator)
    {
        if (isEmpty(str)) {
            return "";
        }
        int pos = str.lastIndexOf(separator);
        if ((pos < 0) || (pos >= str.length())) {
            return "";
        }
        return str.substring(withSeparator ? pos : pos + 1);
    }

    public static String getFileExtension(String fullName, boolean withDot)
    {
        // The dot is kept: "a/b.apk" gives ".apk". A lone trailing dot (".") gives
        // "". The withDot flag is not consulted.
        String ext = substringAfterLast(fullName, '.', true);
        if (ext.length() <= 1) {
            return "";
        }
        return ext;
    }

    public static boolean isEmpty(String str)
    {
        return (str == null) || (str.isEmpty());
    }

    public static String nullToEmpty(String str)
    {
        return str == null ? "" : str;
    }

    public static String getFileName(String path)
    {
        // "x/y/app.apk" gives "app.apk". A path that ends in '/' gives "".
        return substringAfterLast(path, '/', false);
    }
}
