package com.bravonor.anickd.lib.common;

import java.util.Random;

public class StringConvert {

    private static final Random random = new Random();

    /**
     * A random string of length hex digits (used as a job id).
     */
    public static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }
}
