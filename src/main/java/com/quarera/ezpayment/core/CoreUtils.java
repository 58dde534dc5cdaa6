package com.quarera.ezpayment.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class CoreUtils {

    public static void debug(String msg) {
        System.out.println("[test]"+msg);
    }

    protected static void logError(String msg) {
        System.err.println("[test.error]"+msg);
    }

    protected static String urlEncode(String in) {
        try {
            in=URLEncoder.encode(in,"UTF-8");
            in=in.replace("+","%20");
            return in;
        } catch (UnsupportedEncodingException e) {
            return in;
        }
    }

    protected static String getJsonString(com.quarera.ezpcc.JsonObject j, String key) {
        try {
            return j.getString(key);
        } catch (Exception e) {
            try {
                double d = j.getDouble(key);
                if (d == Math.floor(d) && !Double.isInfinite(d)) {
                    return Integer.toString((int)d);
                } else {
                    return Double.toString(d);
                }
            } catch (Exception e2) {
                try {
                    return Integer.toString(j.getInt(key));
                } catch (Exception e3) {
                    try {
                        return Long.toString(j.getLong(key));
                    } catch (Exception e4) {
                        return null;
                    }
                }
            }
        }
    }

    protected static int getJsonInt(com.quarera.ezpcc.JsonObject j, String key) {
        try {
            return j.getInt(key);
        } catch (Exception e) {
            try {
                return Integer.parseInt(j.getString(key));
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    protected static long getJsonLong(com.quarera.ezpcc.JsonObject j, String key) {
        try {
            return j.getLong(key);
        } catch (Exception e) {
            try {
                return Long.parseLong(j.getString(key));
            } catch (Exception e2) {
                return 0L;
            }
        }
    }

    protected static String padToBlock(String input) {
        int delta = 16 - input.getBytes().length % 16;

        for(int i = 0; i < delta; ++i) {
            input = input + '\u0000';
        }

        return input;
    }

    protected static String bytesToString(byte[] b) {
        byte[] rb = new byte[b.length];

        for(int i = 0; i < b.length; ++i) {
            rb[i] = (byte)(b[i] ^ i << 3);
        }

        return new String(rb);
    }
}
