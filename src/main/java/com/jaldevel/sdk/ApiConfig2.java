package com.jaldevel.sdk;

/**
 * Both fields start empty and any caller can reassign them.
 */
public final class ApiConfig2 {
    public static String defaultValue = "";
    public static String defaultName = "";
}
