/*
 * Computes the MD5 digest of a file by streaming it in 1024-byte chunks and returns it as
 * lowercase hex. It returns null if the path is not an existing regular file or if reading fails.
 */
package com.netease.environment.utils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5计算工具类
 */

public class MD5Utils {
    public static String getFileMD5(File f){
        if(!f.exists() || !f.isFile()){
            return null;
        }


        byte[] buf = new byte[1024];
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(f);
            int len;
            while((len = fis.read(buf,0,1024)) != -1){
                md.update(buf,0,len);
            }
            fis.close();
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

        // Signum 1 makes the digest a non-negative number; %032x then pads with leading zeros, so
        // a digest starting with a zero byte still gives all 32 hex digits.
        BigInteger hashInt = new BigInteger(1, md.digest());

        return String.format("%032x", hashInt);
    }

}
