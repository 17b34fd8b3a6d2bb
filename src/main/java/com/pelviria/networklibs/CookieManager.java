/*
 * Keeps a process-wide map from cookie name to value, wrapped in a synchronized map so network
 * threads can write it while others read.
 */
package com.pelviria.networklibs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CookieManager {
    private static CookieManager ourInstance = new CookieManager();

    private Map<String, String> cookieMap;

    public static CookieManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new CookieManager();
        }
        return ourInstance;
    }

    private CookieManager() {
        cookieMap = Collections.synchronizedMap(new HashMap<String, String>());
    }

    /**
     * Splits on ';' and then on the first '=', so "a=1; t=x=y; b" stores a→"1", t→"x=y" and
     * b→null. Keys are trimmed but values are not, and attribute pairs such as Path are stored
     * like cookies.
     */
    public void parseFromHeader(String cookie) {
        if (cookie != null) {
            String[] cookies = cookie.split(";");
            for (String curCookie : cookies) {
                String[] kv = curCookie.split("=", 2);
                String value = null;
                if (kv.length == 2) {
                    value = kv[1];
                }
                put(kv[0].trim(), value);
            }
        }
    }

    public void put(String key, String value) {
        this.cookieMap.put(key, value);
    }

    public String get(String key) {
        return this.cookieMap.get(key);
    }

}
