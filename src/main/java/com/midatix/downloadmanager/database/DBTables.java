/*
 * Holds the table and column names and the create and drop SQL for the table that maps a remote
 * url to its local path.
 */
package com.midatix.downloadmanager.database;

public class DBTables {

    public static class TDownloadedPath {
        public final static String TABLENAME        = "downloadedpath";

        public final static String _ID              = "id";
        public final static String REMOTE_URL       = "url";
        public final static String LOCAL_PATH       = "path";

        /**
         * Because id is INTEGER PRIMARY KEY, SQLite fills it when an insert omits it; nothing here
         * stops duplicate urls.
         */
        public final static String CREATETABLE      = "CREATE TABLE "
                                                        + TABLENAME + " ("
                                                        + _ID + " INTEGER PRIMARY KEY, "
                                                        + REMOTE_URL + " VARCHAR, "
                                                        + LOCAL_PATH + " VARCHAR);";

        /**
         * IF EXISTS lets this run without error when the table is absent.
         */
        public final static String DROPTABLE        = "DROP TABLE IF EXISTS " + TABLENAME;
    }
}
