/*
 * Defines the JSON key names used for contact records and the abstract operations (save, delete,
 * lookup by id, query) that a concrete contact accessor must provide. Callers hand `query` a JSON
 * array of wanted columns, and subclasses can call `getFetchColumns` once to turn it into a lookup
 * table. They then call `isFectch` per column to decide what to read. The only state involved is
 * the static key constants and the `allColumns` default set.
 */
package com.sz.fspmobile.api;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactAccessor {
    /**
     * Top-level keys of a contact JSON object; the request's fetch-columns array names these same
     * strings.
     */
    public static final String COL_ID					= "id";
    public static final String COL_RAW_ID				= "rawId";
    public static final String COL_DISPLAY_NAME			= "displayName";
    public static final String COL_NAMES				= "names";
    public static final String COL_NICKNAME				= "nickname";
    public static final String COL_PHONE_NUMBERS		= "phoneNums";
    public static final String COL_EMAILS				= "emails";
    public static final String COL_ADDRESSES			= "addresses";
    public static final String COL_IMS					= "ims";
    public static final String COL_ORGS					= "orgs";
    public static final String COL_BIRTHDAY				= "birthday";
    public static final String COL_NOTE					= "note";
    public static final String COL_URLS					= "urls";
    public static final String COL_PHOTOS				= "photos";
    public static final String COL_CATEGORIES			= "categories";

    /**
     * Shared sub-field keys, kept apart from the top-level column names above.
     */
    public static final String COL_VALUE				= "value";
    public static final String COL_TYPE					= "type";
    public static final String COL_PREF					= "pref";

    public static final String COL_NAMES_FAMILY_NAME		= "familyName";
    public static final String COL_NAMES_GIVEN_NAME			= "givenName";
    public static final String COL_NAMES_MIDDLE_NAME		= "middleName";
    public static final String COL_NAMES_PREFIX				= "prefix";
    public static final String COL_NAMES_SUFFIX				= "suffix";

    public static final String COL_ADDRESSES_STREET			= "street";
    public static final String COL_ADDRESSES_CITY			= "city";
    public static final String COL_ADDRESSES_REGION			= "region";
    public static final String COL_ADDRESSES_POSTCODE		= "postCode";
    public static final String COL_ADDRESSES_CONUTRY		= "country";

    public static final String COL_ORGS_DEPT			= "dept";
    public static final String COL_ORGS_COMPANY			= "company";
    public static final String COL_ORGS_TITLE			= "title";

    /**
     * Default fetch set used for "*" or an empty or missing column list; it leaves out COL_ID,
     * COL_RAW_ID and COL_CATEGORIES, so those are never fetched by default.
     */
    public static final String[] allColumns = new String[] {COL_DISPLAY_NAME, COL_NAMES, COL_NICKNAME, COL_PHONE_NUMBERS,
        COL_EMAILS, COL_ADDRESSES, COL_IMS, COL_NOTE,
        COL_ORGS, COL_BIRTHDAY, COL_URLS, COL_PHOTOS };

    /**
     * Returns the saved contact's id; ContactApi treats a null return as a failed save.
     */
    public abstract String save(final JSONObject contactObj);
    public abstract boolean delete(final String id);
    /**
     * A null return is reported to the caller by ContactApi as code NO_RESULT rather than as an
     * error.
     */
    public abstract JSONObject getContractById(final String id);
    /**
     * Same null convention as getContractById; exceptions propagate to ContactApi.execute, which
     * turns them into an ERROR result.
     */
    public abstract JSONArray query(final JSONArray fetchColumns, JSONObject find) throws Exception;

    /**
     * A column that is absent from the table and one mapped to false both yield false.
     */
    protected static boolean isFectch(final HashMap<String, Boolean> fetchTable,final String column) {
        Boolean r = fetchTable.get(column);
        return (r != null && r.booleanValue());
    }
    /**
     * Builds a column-name to true table; only presence matters, so duplicate names collapse into
     * one entry.
     */
    protected HashMap<String, Boolean> getFetchColumns(final JSONArray fetchColumns){
        HashMap<String, Boolean> table = new HashMap<String, Boolean>(16);
        try {
            if (fetchColumns != null && fetchColumns.length() > 0){
                // Only the first element is checked for "*": ["*","note"] fetches every default
                // column, while ["note","*"] stores "note" and "*" as literal keys.
                if (!fetchColumns.getString(0).equals("*")) {
                    // Please, make a fetch-columns table
                    String col = null;
                    for (int j = 0; j < fetchColumns.length(); j++) {
                        col = fetchColumns.getString(j);
                        if (col != null) {
                            // Names are trimmed, so " emails " matches COL_EMAILS.
                            col = col.trim();
                        }
                        table.put(col, true);
                    }
                } else {
                    // It means to fetch all columns.
                    for (int i = 0; i < allColumns.length; i++) {
                        table.put(allColumns[i], true);
                    }
                }
            } else {
                // It means to fetch all columns.
                for (int i = 0; i < allColumns.length; i++) {
                    table.put(allColumns[i], true);
                }
            }
        } catch (JSONException e) {
            // no op
        }
        // If reading an element throws, the exception is swallowed and the table keeps only the
        // entries added before the failure.
        return table;
    }
}
