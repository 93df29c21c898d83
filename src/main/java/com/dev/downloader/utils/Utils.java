/*
 * Static helpers for a downloader. They name worker threads, read lengths and numbers without
 * throwing, and create chains of folders. They also percent-encode the last part of a URL, swap a
 * URL's domain word by an overseas flag, and round progress values down. The methods hold no state
 * except the counter TN, which every thread factory shares.
 */
package com.dev.downloader.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import okhttp3.Response;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Every factory made by threadFactory shares this counter, so numbers keep rising across
     * names: a factory for "dl" and then one for "io" may give "dl-1" and then "io-2".
     */
    private static final AtomicInteger TN = new AtomicInteger(1);

    public static ThreadFactory threadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + TN.getAndIncrement());
                // Non-daemon threads keep the JVM running until their work ends.
                t.setDaemon(false);
                return t;
            }
        };
    }

    /**
     * A missing or non-numeric content-length header makes parseLong throw (a null header gives
     * NumberFormatException). The error is logged as a warning and 0 is returned, so callers
     * cannot tell an unknown length from an empty body.
     */
    public static long getContentLength(Response rsp) {
        long contentLength = 0;
        try {
            contentLength = Long.parseLong(rsp.header("content-length"));
        } catch (Exception e) {
            LogUtil.w(TAG, "" + e);
        }

        return contentLength;
    }

    /**
     * Returns 0 for null, empty or non-numeric text and for values outside the long range,
     * printing the stack trace instead of throwing.
     */
    public static long parseLong(String val) {
        long ret = 0;
        try {
            ret = Long.parseLong(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Missing parents are created first by recursing on getParentFile, so "a/b/c" with only "a"
     * present makes "b" and then "c". Failures are logged, not thrown, and an existing path is
     * left alone.
     */
    public static void mkdir(File path) {
        if (path == null) {
            return;
        }
        if (!path.exists()) {
            mkdir(path.getParentFile());
            boolean ok = path.mkdir();
            if (!ok) {
                LogUtil.e(TAG, "mkdir [" + path + "] fail");
            }
        }
    }

    public static String getEncodedUrl(String url) {
        int i = url.lastIndexOf("/");
        String u;
        if (i < 0) {
            return url;
        } else {
            u = url.substring(i + 1);
        }
        try {
            String utf8Encoded = Uri.encode(u, ":/\\?=&%@!$'`|~()*,-<>");
            if (!TextUtils.equals(u, utf8Encoded)) {
                // replace swaps every occurrence of "/" plus the segment, not just the last one.
                url = url.replace("/" + u, "/" + utf8Encoded);
            }
        } catch (Exception ignored) {
        }

        return url;
    }

    /**
     * When the model is flagged overseas, every occurrence of the home domain word in the URL is
     * swapped for the overseas one; otherwise the URL is returned as given.
     */
    public static String getUrl(BaseModel baseModel, String url) {
        if (baseModel.isOversea()) {
            url = url.replace("netease", "easebar");
        }

        return url;
    }

    /**
     * Same swap as the overload above, keyed by an int: any positive value counts as overseas, and
     * zero or a negative value leaves the URL as is.
     */
    public static String getUrl(int is4Oversea, String url) {
        if (is4Oversea > 0) {
            url = url.replace("netease", "easebar");
        }

        return url;
    }

    public static boolean isHttpsUrl(String url) {
        final String protocolRegex = "\\b(https?|ftp|file)://";
        final String urlSlashRegex = "[-a-zA-Z0-9+&@$#/%?=~()_|!:,.;`<>\\\\]*[-a-zA-Z0-9+&@$#/%?=~()_|!:,.;`<>\\\\]";

        Pattern p = Pattern.compile(protocolRegex + urlSlashRegex);
        return p.matcher(url).matches();
    }

    /**
     * Builds a random string of strLength digits. (1 + r) * 10^n lies in [10^n, 2*10^n), so its
     * integer part is "1" followed by n digits, and the leading "1" is cut off. With n = 3 and r =
     * 0.4567 this gives 1456.7, then "1456", then "456". Leading zeros are kept, as in "042".
     */
    public static String getFixLenthString(int strLength) {
        Random rm = new Random();
        double pross = (1 + rm.nextDouble()) * Math.pow(10, strLength);
        String fixLenthString = String.valueOf((long) pross);

        fixLenthString = fixLenthString.substring(1, strLength + 1);

        return fixLenthString;
    }

    /**保留4位小数（向下取整），用于前台显示，到了才显示100%*/
    public static double floor4(double dbl) {
        // The BigDecimal is built from the exact binary value of the double, and ROUND_FLOOR
        // rounds toward negative infinity. So 0.99999 shows as 0.9999, and only a value of 1.0 or
        // more shows as 1.
        BigDecimal bd = new BigDecimal(dbl);
        bd = bd.setScale(4, BigDecimal.ROUND_FLOOR);
        return bd.doubleValue();
    }
    /**保留2位小数（向下取整）*/
    public static float floor2(float flt) {
        // Same rounding down, to two places: 0.129f becomes 0.12.
        BigDecimal bd = new BigDecimal(flt);
        bd = bd.setScale(2, BigDecimal.ROUND_FLOOR);
        return bd.floatValue();
    }

    /**
     * Encodes like getEncodedUrl but keeps '%' only where it starts a "%XX" hex escape; any other
     * '%' is recorded and then rewritten as "%25". For "a%zz%41" the first '%' becomes "%25" and
     * "%41" stays, giving "a%25zz%41".
     */
    private static String encode(String url) {
        String ret = Uri.encode(url, ":/\\?=&%@!$'`|~()*,-<>");
        if (ret.contains("%")) {
            HashSet<Integer> areas = new HashSet<>();
            int index = ret.indexOf("%");
            // offset counts the characters seen of a possible escape: 1 right after '%', 2 after
            // one hex digit, 3 once the escape is complete.
            short offset = 0;
            while (index != ret.length()) {
                char c = ret.charAt(index);
                if (1 == offset || 2 == offset) {
                    boolean bHex = (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || (c >= '0' && c <= '9');
                    if (bHex) {
                        ++offset;
                    } else {
                        // index - offset points back at the '%' that began the broken escape. A
                        // '%' followed only by the end of the string, as in a trailing "%" or
                        // "%4", is never recorded and stays as is.
                        areas.add(index - offset);
                        offset = 0;
                    }
                } else if (c == '%') {
                    offset = 1;
                }
                ++index;
            }

            if (!areas.isEmpty()) {
                StringBuilder builder = new StringBuilder(ret);
                for (Integer index2 : areas) {
                    builder.replace(index2, index2 + 1, "%25");
                }

                ret = builder.toString();
            }
        }

        return ret;
    }

    /**忽略大小写比较，防止空值的发生。
     */
    public static boolean equalsIgnoreCase(String lhs, String rhs) {
        if (lhs == rhs) {
            return true; //同一个地址，或两个都是空。
        } else {
            //lhs必须非空，
            //rhs空不和lhs非空比
            return lhs != null && lhs.equalsIgnoreCase(rhs);
        }
    }
    /**
     * True only when lhs contains every rhs string, ignoring case; ("Hello World", "hello",
     * "WORLD") gives true. A null lhs or any null rhs gives false, and an empty rhs list gives
     * true.
     */
    public static boolean containsIgnoreCase(String lhs, String... rhs) {
        if (lhs == null) {
            return false;
        }
        lhs = lhs.toLowerCase();
        for (String str : rhs) {
            if (str == null) {
                return false;
            } else {
                if (!lhs.contains(str.toLowerCase())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**简单地从URL中取出主机部分。
     * */
    public static String simpleGetHostFromUrl(String url) {
        int i = url.indexOf("://") + 3;
        int j = url.indexOf("/", i + 1);
        if (j < 0) {
            j = url.length();
        }
        return url.substring(i, j);
    }


    /**
     * 修改final static的值
     * @param obj
     * 要修改的常量所属的类的对象, 如果是静态常量， 则为null
     * @param field
     * 要修改的常量
     * @param newVal
     * 要修改的常量的新的值
     * @throws Exception
     */
    public static void setFinal(Object obj, Field field, Object newVal) throws Exception {
        // setAccessible lets set reach private fields, and clearing FINAL from the Field's own
        // "modifiers" value is what lets set write a final one. If the "modifiers" lookup fails,
        // the error is printed, set is still tried, and its exception goes to the caller.
        field.setAccessible(true);
        try {
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);

            // 去掉final修饰符
            modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);
        } catch (Exception e){
            e.printStackTrace();
        }

        field.set(obj, newVal);
    }

    /**
     * Returns the overseas domain word for a positive flag and the home one otherwise, matching
     * the swap in getUrl.
     */
    public static String getDlDomain(int is4Oversea) {
        return is4Oversea > 0 ? "easebar" : "netease";
    }
}
