/*
 * List of system configuration entries, each a string key with a string value.
 */
package com.pelladex.rest.model;

/**
 * Key/value items such as "eula_active" and "allow_system_global_weak_password"
 * (PelladexConstants.SystemConfigs).
 */
public class SystemConfigList {
    public Item[] items;

    public static class Item {
        public String key;
        public String value;
    }
}
