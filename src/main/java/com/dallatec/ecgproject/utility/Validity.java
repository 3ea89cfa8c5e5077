package com.dallatec.ecgproject.utility;

/**
 * The data code the app sends to the device as xor_code (its first four characters) and stores as
 * the authentication value.
 */
public class Validity {
    public static char[] InEffectivePass = {'E', 'C', 'G', '1'};
}
