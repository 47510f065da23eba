/*
 * Names the module tables and maps each table to its module type id, held as a string.
 */
package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Module tables, and the module type id of each.
 */
public class ModuleTypes {

    public static final String EXHIBITOR = "exhibitors";
    public static final String SESSION = "sessions";
    public static final String SPEAKER = "speakers";
    public static final String SPONSOR = "sponsors";
    public static final String CONTACT = "contacts";
    public static final String PLACES = "places";

    /**
     * Keyed by the table constants above; any other name looks up null.
     */
    public static final Map<String, String> typeIds = new HashMap<>();

    static {
        typeIds.put(EXHIBITOR, "2");
        typeIds.put(SESSION, "10");
        typeIds.put(SPEAKER, "40");
        typeIds.put(SPONSOR, "19");
        typeIds.put(CONTACT, "14");
        typeIds.put(PLACES, "45");
    }
}
