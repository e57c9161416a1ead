/*
 * Holds one public, mutable static base address string ending in a slash.
 */
package com;

public class PanelUrl {
    public static String _panelUrl = "http://panel.example:9899/api/";
}
