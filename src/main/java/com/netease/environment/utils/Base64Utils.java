/*
 * Converts between byte arrays and Base64 text with the Android Base64 codec in NO_WRAP mode, so
 * the output has no line breaks. It can also read a whole file into memory and encode it. Failures
 * are swallowed: decode and encode log through LogUtils and return null, while file reading
 * returns an empty array.
 */
package com.netease.environment.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Base64处理工具
 *
 */
public class Base64Utils {
    private static final String TAG = "Base64Utils";
    /**
     * Read chunk size for fileToByte: each read fills at most 1024 bytes before that chunk is
     * appended to the output buffer.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * base64解码,注意不要受到android自带的api名字干扰
     */
    public static byte[] decode(String base64Str) {
        byte[] data = null;
        try {
            // A null base64Str throws NullPointerException here, and malformed Base64 throws
            // IllegalArgumentException; both are caught and logged, so the method returns null.
            data = Base64.decode(base64Str.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.error(TAG, e.toString());
        }
        return data;
    }

    /**
     * base64编码,注意不要受到android自带的api名字干扰
     */
    public static String encode(byte[] input) {
        String result = null;
        // Null input yields null rather than an exception.
        if (input == null) {
            return result;
        }

        try {
            // NO_WRAP keeps the result on one line; for example, the three bytes of "abc" become
            // the four characters YWJj.
            result = new String(Base64.encode(input, Base64.NO_WRAP));
        } catch (Exception e) {
            LogUtils.error(TAG, e.toString());
        }
        return result;
    }

    public static byte[] fileToByte(String path){
        byte[] buffer = new byte[0];
        File file = new File(path);

        // A missing file gives a zero-length array, not null, so encodeFile then returns an empty
        // string rather than null.
        if( !file.exists()){
            return buffer;
        }
        try {

            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2018);
            byte[] b = new byte[CACHE_SIZE];
            int n;

            // read returns -1 at end of file, and each pass copies only the n bytes actually read,
            // so a short last chunk adds no stale bytes.
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
                bos.flush();
            }
            bos.close();
            fis.close();

            // An exception before this assignment skips it, so the caller then gets the empty
            // array.
            buffer = bos.toByteArray();
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    public static String encodeFile(String filePath){
        byte[] file=fileToByte(filePath);
        return encode(file);


    }
}
