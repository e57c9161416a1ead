/*
 * Holds one public, mutable static base address string ending in a slash.
 */
package com.Renromex.Config;

public class TvApi {
    public static String mApiUrl = "http://panel.example:9899/api/";
}
