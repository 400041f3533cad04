/*
 * Holds the table and column names for the app's four SQLite tables, so the schema strings built
 * in DBHelper and any queries share one spelling. Each nested class implements BaseColumns, which
 * supplies the _ID column that DBHelper declares as each table's integer primary key.
 */
package com.welverix.knowledgetoolkit.db;

import android.provider.BaseColumns;

public final class DBContract {

    public static abstract class NAME_VALUE implements BaseColumns {
        public static final String TABLE_NAME = "name_value";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_VALUE = "value";
    }

    public static abstract class TOPIC implements BaseColumns {
        public static final String TABLE_NAME = "topic";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_ADDITIONAL_INFO = "additional_info";
        public static final String COLUMN_NAME_EXTRA = "extra";
    }

    /**
     * Rows of this table are tied to a topic row through aid, which DBHelper declares as a foreign
     * key to topic._id with cascading delete.
     */
    public static abstract class TITLE implements BaseColumns {
        public static final String TABLE_NAME = "title";
        public static final String COLUMN_NAME_UID = "uid";
        public static final String COLUMN_NAME_AID = "aid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_FILE_NAME = "file_name";
        public static final String COLUMN_NAME_ADDITIONAL_INFO = "additional_info";
        public static final String COLUMN_NAME_EXTRA = "extra";
    }

    public static abstract class RECENT_ALERT implements BaseColumns {
        public static final String TABLE_NAME = "recent_alert";
        public static final String COLUMN_NAME_UID = "uid";
        public static final String COLUMN_NAME_TUID = "tuid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_AUID = "auid";
        public static final String COLUMN_NAME_CCUID = "ccuid";
        /**
         * This column name is camel case, unlike the others, so queries must use this constant
         * rather than a snake_case spelling.
         */
        public static final String COLUMN_NAME_IS_NEW = "isNew";
        public static final String COLUMN_NAME_HEADER = "header";
        public static final String COLUMN_NAME_FOOTER = "footer";
    }

}
