/*
 * Hashing helpers; MD5 gives the 32 lowercase hex digits of a string's UTF-8 bytes.
 */
package com.dev.lib.basic;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryption {

    private static Encryption s_instance = null;

    private Encryption(){ }

    public static Encryption getInstance(){
        if(s_instance == null)
            s_instance = new Encryption();

        return s_instance;
    }

    public String MD5(String str){
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for(byte b : digest){
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform has MD5 and UTF-8.
            throw new RuntimeException(e);
        }
    }
}
