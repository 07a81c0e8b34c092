/*
 * Defines and maintains the on-device SQLite schema for the app's local data: users, API and
 * tracking logs, packages with their add-ons, attachments and stages, cached route geometry,
 * messages, operating locations and checklists. SQLiteOpenHelper drives it. onConfigure switches
 * each connection to write-ahead logging. onCreate builds every table followed by its indexes, and
 * onUpgrade drops everything through deleteTables and then rebuilds through createTables, so
 * stored rows are not carried across a version change. Both methods build index names from
 * INDEX_PREFIX plus table and column names, so the names made in one must match those rebuilt in
 * the other.
 */
package com.lantetor.sprintdrive.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lantetor.sprintdrive.db.constants.DbTable;
import com.lantetor.sprintdrive.db.constants.Table;

/**
 * Holds no state of its own beyond what SQLiteOpenHelper keeps. All schema work happens in the
 * lifecycle callbacks below, which the framework calls when getReadableDatabase or
 * getWritableDatabase first opens the database.
 */
public class SprintDriveDbHelper extends SQLiteOpenHelper {
    private static final String TAG = SprintDriveDbHelper.class.getSimpleName();
    /**
     * Every index name begins with this prefix. createTables and deleteTables both join it to the
     * same table names, and in three cases to an underscore and a column name, so an index built
     * in one is found by name in the other.
     */
    private static final String INDEX_PREFIX = "idx_";

    /**
     * Passes every argument to SQLiteOpenHelper unchanged. On first open, the stored schema
     * version decides what runs: no schema calls onCreate, and a stored version lower than this
     * one calls onUpgrade. A null name gives an in-memory database, and a version below 1 makes
     * the superclass throw IllegalArgumentException.
     */
    public SprintDriveDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Called when the database has no schema yet. SQLiteOpenHelper wraps this call in a
     * transaction, so if any statement in createTables throws, none of the new tables are kept and
     * no version is recorded.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are never read, so every version change takes the same path:
        // drop every index and table, then rebuild the current schema. All locally stored rows are
        // discarded, and this runs inside the helper's transaction as onCreate does.
        deleteTables(db);
        // Every CREATE statement uses IF NOT EXISTS. If a drop failed and was swallowed by
        // safeDrop, the surviving table keeps its existing columns rather than being replaced.
        createTables(db);
    }

    /**
     * onConfigure runs for each connection before the helper opens its create or upgrade
     * transaction. That timing matters because enableWriteAheadLogging throws
     * IllegalStateException while a transaction is in progress. With write-ahead logging on, reads
     * on other connections can proceed while a write is under way.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.enableWriteAheadLogging();
    }

    /**
     * Runs one DROP statement and catches any SQLException, so a name that does not exist does not
     * stop the loop in deleteTables or escape from onUpgrade. The statements passed in have no IF
     * EXISTS clause, so dropping a missing index or table throws and lands in this catch.
     */
    private void safeDrop(SQLiteDatabase db, String statement) {
        try {
            db.execSQL(statement);
        } catch (SQLException ex) {
            // The failure is only printed to standard error. The caller gets no signal and goes on
            // to the next name.
            ex.printStackTrace();
        }
    }

    /**
     * Drops every index createTables builds, then every table it creates, each through safeDrop so
     * one failure does not stop the rest. The order matters: SQLite removes a table's indexes when
     * the table is dropped. If tables went first, every later DROP INDEX would find nothing and
     * fail. Index names are assembled exactly as createTables assembles them. For example, the
     * secondary tracking-log index is INDEX_PREFIX, the tracking_logs table name, an underscore
     * and the package_id column name.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void deleteTables(SQLiteDatabase db) {
        //Delete indexes first
        String indexNames[] = new String[] {
                INDEX_PREFIX + Table.users.name,
                INDEX_PREFIX + Table.api_logs.name,
                INDEX_PREFIX + Table.addons.name,
                INDEX_PREFIX + Table.delivery_notes.name,
                INDEX_PREFIX + Table.packages.name,
                INDEX_PREFIX + Table.package_addons.name,
                INDEX_PREFIX + Table.tracking_logs.name,
                INDEX_PREFIX + Table.tracking_logs.name + "_" + Table.tracking_logs.columns.package_id,
                INDEX_PREFIX + Table.tracking_logs.name + "_" + Table.tracking_logs.columns.tracking_log_id,
                INDEX_PREFIX + Table.attachments.name,
                INDEX_PREFIX + Table.package_attachments.name,
                INDEX_PREFIX + Table.incident_reports.name,
                INDEX_PREFIX + Table.incident_report_images.name,
                INDEX_PREFIX + Table.location_logs.name,
                INDEX_PREFIX + Table.routes.name,
                INDEX_PREFIX + Table.bounds.name,
                INDEX_PREFIX + Table.coordinates.name,
                INDEX_PREFIX + Table.direction_fields.name,
                INDEX_PREFIX + Table.steps_table.name,
                INDEX_PREFIX + Table.legs.name,
                INDEX_PREFIX + Table.step_coordinates_table.name,
                INDEX_PREFIX + Table.messages.name,
                INDEX_PREFIX + Table.operating_locations.name,
                INDEX_PREFIX + Table.operating_hours.name,
                INDEX_PREFIX + Table.offer_load_items.name,
                INDEX_PREFIX + Table.vehicle_checklist.name,
                INDEX_PREFIX + Table.vehicle_checklist.name + "_" + Table.vehicle_checklist.columns.sort_order,
                INDEX_PREFIX + Table.exceptions.name,
                INDEX_PREFIX + Table.tracking_log_types.name,
                INDEX_PREFIX + Table.associate_packages.name,
                INDEX_PREFIX + Table.sprint_stages.name,
        };
        // One DROP INDEX per listed name. A name with no matching index raises SQLException inside
        // safeDrop and is skipped.
        for (int i = 0; i < indexNames.length; i++) {
            safeDrop(db, "DROP INDEX " + indexNames[i]);
        }

        //Delete tables
        DbTable[] tables = new DbTable[] {
                Table.users,
                Table.api_logs,
                Table.addons,
                Table.delivery_notes,
                Table.packages,
                Table.package_addons,
                Table.tracking_logs,
                Table.attachments,
                Table.package_attachments,
                Table.incident_reports,
                Table.incident_report_images,
                Table.location_logs,
                Table.routes,
                Table.bounds,
                Table.coordinates,
                Table.direction_fields,
                Table.steps_table,
                Table.legs,
                Table.step_coordinates_table,
                Table.messages,
                Table.operating_hours,
                Table.operating_locations,
                Table.offer_load_items,
                Table.vehicle_checklist,
                Table.exceptions,
                Table.tracking_log_types,
                Table.associate_packages,
                Table.sprint_stages,
        };
        // None of the CREATE TABLE statements declares a foreign key, so the order of drops among
        // tables does not change the result. Any index still attached to a table goes with it.
        for (int i = 0; i < tables.length; i++) {
            safeDrop(db, "DROP TABLE " + tables[i].name);
        }
    }

    /**
     * Each CREATE TABLE is followed by its indexes, because SQLite rejects an index on a table
     * that does not exist yet. IF NOT EXISTS on every statement makes a second run harmless.
     * Unlike deleteTables, a failing statement throws straight out of this method. Where a table
     * declares UNIQUE ... ON CONFLICT REPLACE, inserting a row whose key columns all equal an
     * existing row's deletes the old row and stores the new one. NULL key values never equal each
     * other in SQLite, so rows with a NULL key column are never replaced.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void createTables(SQLiteDatabase db) {

//      Create users table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.users.name
                + " ("
                + Table.users.columns.driver_id + " INTEGER, "
                + Table.users.columns.operating_location_id + " INTEGER, "
                + Table.users.columns.user_id + " INTEGER, "
                + Table.users.columns.client_id + " INTEGER, "
                + Table.users.columns.vehicle_id + " INTEGER, "
                + Table.users.columns.session_identifier + " TEXT, "
                + Table.users.columns.base_url + " TEXT, "
                + Table.users.columns.username + " TEXT, "
                + Table.users.columns.password + " TEXT, "
                + "UNIQUE (" + Table.users.columns.user_id + ", " + Table.users.columns.base_url + ")"
                + " ON CONFLICT REPLACE)");
        // Users are keyed by user_id together with base_url. The same user id against two base
        // URLs gives two rows, while storing the same pair again replaces the earlier row,
        // including its session and credentials. The unique index covers the same two columns as
        // the table's UNIQUE clause.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX + Table.users.name
                + " ON " + Table.users.name
                + " (" + Table.users.columns.user_id + ", " + Table.users.columns.base_url + ")"
        );

//      Create API log table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.api_logs.name
                + " "
                + "("
                + Table.api_logs.columns.log_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.api_logs.columns.build_number + " INTEGER, "
                + Table.api_logs.columns.type + " TEXT, "
                + Table.api_logs.columns.action + " TEXT, "
                + Table.api_logs.columns.message + " TEXT, "
                + Table.api_logs.columns.username + " TEXT, "
                + Table.api_logs.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // log_id is AUTOINCREMENT, so ids keep rising and are not reused after rows are deleted.
        // When an insert omits timestamp, SQLite fills it with the current UTC time as text in the
        // form YYYY-MM-DD HH:MM:SS. No UNIQUE clause exists, so every insert adds a row.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.api_logs.name
                + " ON "
                + Table.api_logs.name
                + " (" + Table.api_logs.columns.log_id + ")"
        );

//      Create Addons table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.addons.name
                + " "
                + "("
                + Table.addons.columns.addon_id + " INTEGER, "
                + Table.addons.columns.client_id + " INTEGER, "
                + Table.addons.columns.addon_code + " TEXT, "
                + Table.addons.columns.description + " TEXT, "
                + Table.addons.columns.additional_charge + " TEXT, "
                + Table.addons.columns.per_package + " INTEGER, "
                + Table.addons.columns.display_color + " TEXT, "
                + Table.addons.columns.image_id + " TEXT, "
                + Table.addons.columns.sort_order + " INTEGER, "
                + Table.addons.columns.internal_use_only + " INTEGER, "
                + Table.addons.columns.inactive + " INTEGER, "
                + Table.addons.columns.version + " INTEGER, "
                + Table.addons.columns.signature_required + " INTEGER, "
                + Table.addons.columns.photo_required + " INTEGER, "
                + Table.addons.columns.id_required + " INTEGER, "
                + Table.addons.columns.operating_location_id + " INTEGER, "
                + "UNIQUE (" + Table.addons.columns.addon_id + ", " + Table.addons.columns.operating_location_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // Add-ons are keyed by addon_id plus operating_location_id, so one add-on can be stored
        // once per location. For example, add-on 5 at location 1 and add-on 5 at location 2 are
        // separate rows, and a second insert of add-on 5 at location 1 replaces the first.
        // additional_charge has TEXT affinity, so a numeric charge is stored as its text form.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.addons.name
                + " ON "
                + Table.addons.name
                + " (" + Table.addons.columns.addon_id + ", " + Table.addons.columns.operating_location_id + ")"
        );

//      Create Delivery Notes table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.delivery_notes.name
                + " "
                + "("
                + Table.delivery_notes.columns.operating_location_id + " INTEGER, "
                + Table.delivery_notes.columns.content + " TEXT, "
                + "UNIQUE (" + Table.delivery_notes.columns.operating_location_id + ", " + Table.delivery_notes.columns.content + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // The whole note text is part of the key. Storing identical text for the same location
        // keeps a single row, while any change in the text adds a new row instead of replacing the
        // old one.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.delivery_notes.name
                + " ON "
                + Table.delivery_notes.name
                + " (" + Table.delivery_notes.columns.operating_location_id + ", " + Table.delivery_notes.columns.content + ")"
        );

//      Create Packages table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.packages.name
                + " "
                + "("
                + Table.packages.columns.package_id + " INTEGER, "
                + Table.packages.columns.tracking_identifier + " TEXT, "
                + Table.packages.columns.vehicle_load_list_content_id + " INTEGER, "
                + Table.packages.columns.sprint_id + " INTEGER, "
                + Table.packages.columns.customer_order_number + " TEXT, "
                + Table.packages.columns.action_type + " TEXT, "
                + Table.packages.columns.time_available + " TEXT, "
                + Table.packages.columns.delivery_time + " TEXT, "
                + Table.packages.columns.bin_location + " TEXT, "
                + Table.packages.columns.image_url + " TEXT, "
                + Table.packages.columns.rfid_tag_code + " TEXT, "
                + Table.packages.columns.rfid_internal_code + " TEXT, "
                + Table.packages.columns.address_id + " TEXT, "
                + Table.packages.columns.full_name + " TEXT, "
                + Table.packages.columns.company_name + " TEXT, "
                + Table.packages.columns.address_1 + " TEXT, "
                + Table.packages.columns.address_2 + " TEXT, "
                + Table.packages.columns.city + " TEXT, "
                + Table.packages.columns.state + " TEXT, "
                + Table.packages.columns.postal_code + " TEXT, "
                + Table.packages.columns.phone_number + " TEXT, "
                + Table.packages.columns.address_notes + " TEXT, "
                + Table.packages.columns.email_address + " TEXT, "
                + Table.packages.columns.validation_status + " INTEGER, "
                + Table.packages.columns.latitude + " TEXT, "
                + Table.packages.columns.longitude + " TEXT, "
                + Table.packages.columns.package_description + " TEXT, "
                + Table.packages.columns.package_notes + " TEXT, "
                + Table.packages.columns.package_type_id + " INTEGER, "
                + Table.packages.columns.package_index + " INTEGER, "
                + Table.packages.columns.driver_id + " INTEGER, "
                + Table.packages.columns.package_tracking_log_type_id + " TEXT, "
                + Table.packages.columns.package_tracking_log_type_code + " TEXT, "
                + Table.packages.columns.client_name + " TEXT, "
                + Table.packages.columns.clinic_account_number + " TEXT, "
                + Table.packages.columns.quantity + " TEXT, "
                + Table.packages.columns.antech_laboratory_name + " TEXT, "
                + Table.packages.columns.will_call_type + " TEXT, "
                + Table.packages.columns.estimated_time_arrival + " TEXT, "
                + Table.packages.columns.sprint_notes + " TEXT, "
                + Table.packages.columns.apartment + " INTEGER, "
                + "UNIQUE (" + Table.packages.columns.package_id + ", " + Table.packages.columns.action_type + ", " + Table.packages.columns.driver_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // The table key is package_id, action_type and driver_id, so one package can hold one row
        // per action type per driver. For example, package 10 for driver 3 can have both a pickup
        // row and a delivery row. This unique index covers package_index in place of package_id.
        // Because the index is created apart from the table, a conflict on it is resolved by the
        // inserting statement's own mode (ABORT for a plain insert), not by the table's REPLACE
        // clause.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.packages.name
                + "  "
                + "ON "
                + Table.packages.name
                + " ("
                + Table.packages.columns.package_index
                + ", " + Table.packages.columns.action_type
                + ", " + Table.packages.columns.driver_id
                + ")"
        );

//      Create Package addons table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.package_addons.name
                + " "
                + "("
                + Table.package_addons.columns.package_id + " INTEGER, "
                + Table.package_addons.columns.addon_id + " INTEGER, "
                + "notes" + " TEXT, "
                + Table.package_addons.columns.driver_id + " INTEGER, "
                + Table.package_addons.columns.action_type + " TEXT, "
                + "UNIQUE (" + Table.package_addons.columns.package_id + ", "
                + Table.package_addons.columns.addon_id + ", "
                + Table.package_addons.columns.action_type + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // One row per package, add-on and action type. driver_id is not in the key, so the same
        // triple stored for another driver replaces the earlier row. The notes column is named by
        // a literal string, so reads and writes must use that exact name. The index repeats the
        // table's key.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.package_addons.name
                + "  "
                + "ON "
                + Table.package_addons.name
                + " (" + Table.package_addons.columns.package_id + ", "
                + Table.package_addons.columns.addon_id + ", "
                + Table.package_addons.columns.action_type + ")"
        );

//      Create table Tracking Logs
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tracking_logs.name + " "
                + "(" +
                Table.tracking_logs.columns.tracking_log_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.tracking_logs.columns.package_id + " INTEGER, "
                + Table.tracking_logs.columns.sprint_id + " INTEGER, "
                + "package_tracking_log_type_id" + " INTEGER, "
                + Table.tracking_logs.columns.latitude + " TEXT, "
                + Table.tracking_logs.columns.longitude + " TEXT, "
                + Table.tracking_logs.columns.current_speed + " INTEGER, "
                + Table.tracking_logs.columns.notes + " TEXT NOT NULL DEFAULT '', "
                + Table.tracking_logs.columns.rfid_tag_code + " TEXT, "
                + Table.tracking_logs.columns.driver_id + " INTEGER, "
                + Table.tracking_logs.columns.device_time + " TEXT, "
                + Table.tracking_logs.columns.boxes + " TEXT, "
                + Table.tracking_logs.columns.cases + " TEXT, "
                + Table.tracking_logs.columns.coolers + " TEXT, "
                + Table.tracking_logs.columns.containers + " TEXT, "
                + Table.tracking_logs.columns.totes + " TEXT, "
                + Table.tracking_logs.columns.products+ " TEXT, "
                + Table.tracking_logs.columns.address + " TEXT, "
                + Table.tracking_logs.columns.address_1 + " TEXT, "
                + Table.tracking_logs.columns.address_2 + " TEXT, "
                + Table.tracking_logs.columns.city + " TEXT, "
                + Table.tracking_logs.columns.state + " TEXT, "
                + Table.tracking_logs.columns.postal_code + " TEXT, "
                + Table.tracking_logs.columns.quantity + " TEXT, "
                + Table.tracking_logs.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Tracking logs have no UNIQUE clause, so every insert appends a row with a new
        // AUTOINCREMENT id. notes is NOT NULL DEFAULT '': an insert that leaves notes out stores
        // an empty string, but an explicit null fails the NOT NULL check.
        // package_tracking_log_type_id is named by a literal and has INTEGER affinity here, so a
        // numeric string such as "12" is stored as the integer 12. The first index covers the id
        // alone.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.tracking_logs.name
                + " ON "
                + Table.tracking_logs.name
                + " (" + Table.tracking_logs.columns.tracking_log_id + ")"
        );
        // Pairs the row id with package_id. Since tracking_log_id is already unique by itself,
        // every pair is unique. The name ends in the tracking_log_id column, matching the entry
        // rebuilt in deleteTables.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.tracking_logs.name
                + "_"
                + Table.tracking_logs.columns.tracking_log_id
                + " ON "
                + Table.tracking_logs.name
                + " (" + Table.tracking_logs.columns.tracking_log_id + ", " + Table.tracking_logs.columns.package_id + ")"
        );
        // A plain index, so many logs may share one package_id, and lookups of a package's logs
        // can use it instead of scanning the table. Its name ends in the package_id column.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.tracking_logs.name
                + "_"
                + Table.tracking_logs.columns.package_id
                + " ON "
                + Table.tracking_logs.name
                + " (" + Table.tracking_logs.columns.package_id + ")"
        );

// Create table Attachments
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.attachments.name + " "
                + "("
                + Table.attachments.columns.attachment_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.attachments.columns.attachment_type + " TEXT, "
                + Table.attachments.columns.absolute_path + " TEXT, "
                + "flags" + " TEXT, "
                + Table.attachments.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // An attachment row stores a type, a file path and the literal-named flags column; the
        // file itself lives outside the database. Ids come from AUTOINCREMENT, and timestamp
        // defaults to the insert time.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.attachments.name
                + " ON "
                + Table.attachments.name
                + " (" + Table.attachments.columns.attachment_id + ")"
        );
        // Link table between packages and attachments. A repeated pair is replaced, so each link
        // is stored once, while one package can link to many attachments and one attachment to
        // many packages.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.package_attachments.name + " "
                + "("
                + Table.package_attachments.columns.package_id + " INTEGER, "
                + Table.package_attachments.columns.attachment_id + " INTEGER, "
                + "UNIQUE (" + Table.package_attachments.columns.package_id + ", "
                + Table.package_attachments.columns.attachment_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // Covers the same pair as the link table's UNIQUE clause.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.package_attachments.name
                + " ON "
                + Table.package_attachments.name
                + " (" + Table.package_attachments.columns.package_id + ", "
                + Table.package_attachments.columns.attachment_id + ")"
        );

// Create table incident Reports
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.incident_reports.name + " "
                + "("
                + Table.incident_reports.columns.incident_report_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.incident_reports.columns.driver_id + " INTEGER, "
                + Table.incident_reports.columns.sprint_address + " TEXT, "
                + Table.incident_reports.columns.location + " TEXT, "
                + Table.incident_reports.columns.description + " TEXT, "
                + Table.incident_reports.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Incident reports get AUTOINCREMENT ids. Their images live in the next table and point
        // back by incident_report_id. No foreign key joins them, so deleting a report leaves its
        // image rows in place.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.incident_reports.name + " ON "
                + Table.incident_reports.name
                + " (" + Table.incident_reports.columns.incident_report_id + ")"
        );

// Create table incident report images
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.incident_report_images.name + " "
                + "("
                + Table.incident_report_images.columns.incident_report_image_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.incident_report_images.columns.incident_report_id + " INTEGER, "
                + Table.incident_report_images.columns.image_path + " TEXT, "
                + Table.incident_report_images.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // incident_report_id is not unique here, so one report can have any number of image rows.
        // Each row stores a path to the image, not the image data.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.incident_report_images.name + " ON "
                + Table.incident_report_images.name
                + " (" + Table.incident_report_images.columns.incident_report_image_id + ")"
        );

// Create table location logs
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.location_logs.name
                + " "
                + "("
                + Table.location_logs.columns.location_log_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.location_logs.columns.vehicle_id + " INTEGER, "
                + Table.location_logs.columns.latitude + " TEXT, "
                + Table.location_logs.columns.longitude + " TEXT, "
                + Table.location_logs.columns.current_speed + " TEXT, "
                + Table.location_logs.columns.vehicle_load_list_id + " TEXT, "
                + Table.location_logs.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Every location fix appends a row. current_speed and vehicle_load_list_id have TEXT
        // affinity here, so numbers are stored as text and sort as strings: "10" orders before
        // "9". Keep that in mind before ordering or comparing by these columns.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.location_logs.name
                + " ON "
                + Table.location_logs.name
                + " (" + Table.location_logs.columns.location_log_id + ")"
        );

// Routes
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.routes.name
                + " "
                + "("
                + Table.routes.columns.route_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.routes.columns.route_index + " INTEGER, "
                + Table.routes.columns.overview_polyline + " TEXT, "
                + Table.routes.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // A route row stores its overview polyline as a string plus route_index. bounds and legs
        // refer back to it through route_id. The id is only known after the insert, so a route
        // must be saved before its child rows.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.routes.name
                + " ON "
                + Table.routes.name
                + " (" + Table.routes.columns.route_id + ")"
        );

        //Create table bounds
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.bounds.name
                + " ("
                + Table.bounds.columns.bound_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.bounds.columns.route_id + " INTEGER, "
                + Table.bounds.columns.bound_type + " TEXT, "
                + Table.bounds.columns.coordinate_id + " INTEGER, "
                + Table.bounds.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Each bound row ties a route_id to a coordinate_id and labels it with bound_type. The
        // actual points are rows in the coordinates table, which must exist first for their ids to
        // be known.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.bounds.name + " ON "
                + Table.bounds.name
                + " (" + Table.bounds.columns.bound_id + ")"
        );

        //Create legs table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.legs.name
                + " ("
                + Table.legs.columns.leg_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.legs.columns.leg_index + " INTEGER, "
                + Table.legs.columns.route_id + " INTEGER, "
                + Table.legs.columns.start_address + " TEXT, "
                + Table.legs.columns.end_address + " TEXT, "
                + Table.legs.columns.start_location_coordinate_id + " INTEGER, "
                + Table.legs.columns.end_location_coordinate_id + " INTEGER, "
                + Table.legs.columns.distance_field_id + " INTEGER, "
                + Table.legs.columns.duration_field_id + " INTEGER, "
                + Table.legs.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // A leg refers to its route by route_id, to its start and end points by ids in
        // coordinates, and to its distance and duration by ids in direction_fields. Nothing in the
        // schema enforces these links, so rows must be written in dependency order for the ids to
        // be valid. leg_index is kept as given.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.legs.name + " ON "
                + Table.legs.name
                + " (" + Table.legs.columns.leg_id + ")"
        );

        // Coordinates table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.coordinates.name
                + " ("
                + Table.coordinates.columns.coordinate_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.coordinates.columns.latitude + " REAL, "
                + Table.coordinates.columns.longitude + " REAL, "
                + Table.coordinates.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Coordinates use REAL latitude and longitude, unlike the TEXT columns in packages and the
        // log tables. Values here compare numerically.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.coordinates.name + " ON "
                + Table.coordinates.name
                + " (" + Table.coordinates.columns.coordinate_id + ")"
        );

        //Step Coordinates table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.step_coordinates_table.name
                + " ("
                + Table.step_coordinates_table.columns.step_coord_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.step_coordinates_table.columns.step_id + " INTEGER, "
                + Table.step_coordinates_table.columns.latitude + " REAL, "
                + Table.step_coordinates_table.columns.longitude + " REAL, "
                + Table.step_coordinates_table.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Step coordinates hang off a step by step_id, with REAL latitude and longitude. Many
        // points can share one step_id.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.step_coordinates_table.name + " ON "
                + Table.step_coordinates_table.name
                + " (" + Table.step_coordinates_table.columns.step_coord_id + ")"
        );

        //Direction fields table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.direction_fields.name
                + " ("
                + Table.direction_fields.columns.field_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.direction_fields.columns.field_type + " TEXT, "
                + Table.direction_fields.columns.text + " TEXT, "
                + Table.direction_fields.columns.value + " TEXT, "
                + Table.direction_fields.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // A direction field stores field_type together with both a text and a value column, both
        // TEXT. Legs and steps reference these rows through their distance and duration id
        // columns.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.direction_fields.name + " ON "
                + Table.direction_fields.name
                + " (" + Table.direction_fields.columns.field_id + ")"
        );

        //Steps table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.steps_table.name
                + " ("
                + Table.steps_table.columns.step_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.steps_table.columns.step_index + " INTEGER, "
                + Table.steps_table.columns.leg_id + " INTEGER, "
                + Table.steps_table.columns.html_instructions + " TEXT, "
                + Table.steps_table.columns.travel_mode + " TEXT, "
                + Table.steps_table.columns.polyline + " TEXT, "
                + Table.steps_table.columns.distance_field_id + " INTEGER, "
                + Table.steps_table.columns.duration_field_id + " INTEGER, "
                + Table.steps_table.columns.start_location_coordinate_id + " INTEGER, "
                + Table.steps_table.columns.end_location_coordinate_id + " INTEGER, "
                + Table.steps_table.columns.maneuver + " TEXT, "
                + Table.steps_table.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // A step belongs to a leg through leg_id and is ordered by step_index. Its distance,
        // duration, start and end are ids into direction_fields and coordinates, in the same way
        // as legs.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.steps_table.name + " ON "
                + Table.steps_table.name
                + " (" + Table.steps_table.columns.step_id + ")"
        );

        //Messages Table
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.messages.name
                + " "
                + "("
                + Table.messages.columns.message_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.messages.columns.priority + " INTEGER, "
                + Table.messages.columns.message_content + " TEXT, "
                + Table.messages.columns.timestamp + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Messages get AUTOINCREMENT ids and an integer priority. There is no UNIQUE clause, so
        // identical content can be stored more than once.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.messages.name + " ON "
                + Table.messages.name
                + " (" + Table.messages.columns.message_id + ")"
        );

        // Create table operating locations
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.operating_locations.name
                + " ("
                + Table.operating_locations.columns.operating_location_id + " INTEGER, "
                + Table.operating_locations.columns.location_name + " TEXT, "
                + Table.operating_locations.columns.inactive + " INTEGER, "
                + Table.operating_locations.columns.start_date + " TEXT, "
                + Table.operating_locations.columns.location_photo + " TEXT, "
                + Table.operating_locations.columns.latitude + " REAL, "
                + Table.operating_locations.columns.longitude + " REAL, "
                + Table.operating_locations.columns.address_1 + " TEXT, "
                + Table.operating_locations.columns.address_2 + " TEXT, "
                + Table.operating_locations.columns.city + " TEXT, "
                + Table.operating_locations.columns.state + " TEXT, "
                + Table.operating_locations.columns.postal_code + " TEXT, "
                + "UNIQUE (" + Table.operating_locations.columns.operating_location_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // One row per operating_location_id. Storing the same id again replaces the whole row, so
        // a partial row overwrites columns that were filled before.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.operating_locations.name +" ON "
                + Table.operating_locations.name
                + " (" + Table.operating_locations.columns.operating_location_id + ")"
        );

        //Create table operating hours
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.operating_hours.name
                + " ("
                + Table.operating_hours.columns.operating_hour_id + " INTEGER, "
                + Table.operating_hours.columns.operating_location_id + " INTEGER, "
                + Table.operating_hours.columns.weekday + " INTEGER, "
                + Table.operating_hours.columns.opening_hour + " TEXT, "
                + Table.operating_hours.columns.closing_hour + " TEXT, "
                + "UNIQUE (" + Table.operating_hours.columns.operating_hour_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // Keyed by operating_hour_id alone, so one location can have many rows, for example one
        // per weekday, as long as their hour ids differ.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.operating_hours.name +" ON "
                + Table.operating_hours.name
                + " (" + Table.operating_hours.columns.operating_hour_id + ")"
        );

        // Create table offer load items
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.offer_load_items.name
                + " (" + Table.offer_load_items.columns.vehicle_load_list_id + " INTEGER PRIMARY KEY, "
                + Table.offer_load_items.columns.delivery_date + " TEXT, "
                + Table.offer_load_items.columns.operating_location_id + " INTEGER, "
                + Table.offer_load_items.columns.server_url + " TEXT, "
                + Table.offer_load_items.columns.total_packages + " TEXT, "
                + Table.offer_load_items.columns.zone_number+ " TEXT, "
                + Table.offer_load_items.columns.driver_id + " TEXT, "
                + "UNIQUE (" + Table.offer_load_items.columns.vehicle_load_list_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // vehicle_load_list_id is INTEGER PRIMARY KEY, which makes it the rowid. An insert that
        // omits it gets the next rowid assigned. driver_id and total_packages have TEXT affinity
        // here, while other tables use INTEGER for driver_id.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.offer_load_items.name +" ON "
                + Table.offer_load_items.name
                + " (" + Table.offer_load_items.columns.vehicle_load_list_id + ")"
        );

        // Create table vehicle checklist
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.vehicle_checklist.name
                + " (" + "vehicle_type_checklist_id" + " INTEGER PRIMARY KEY, "
                + Table.vehicle_checklist.columns.description + " TEXT, "
                + Table.vehicle_checklist.columns.detailed_description + " TEXT, "
                + Table.vehicle_checklist.columns.sort_order + " INTEGER, "
                + "UNIQUE (" + "vehicle_type_checklist_id" + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // The checklist key is the literal-named vehicle_type_checklist_id, also an INTEGER
        // PRIMARY KEY, so code must use that exact string when reading or writing it.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.vehicle_checklist.name +" ON "
                + Table.vehicle_checklist.name
                + " (" + "vehicle_type_checklist_id" + ")"
        );
        // A non-unique index on sort_order, so several items may share an order value. Queries
        // that order the checklist by sort_order can read through it.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.vehicle_checklist.name + "_"
                + Table.vehicle_checklist.columns.sort_order +" ON "
                + Table.vehicle_checklist.name
                + " (" + Table.vehicle_checklist.columns.sort_order + ")"
        );

        //Create table exceptions
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.exceptions.name
                + " "
                + "("
                + Table.exceptions.columns.exception_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Table.exceptions.columns.exception_name + " TEXT, "
                + Table.exceptions.columns.exception_details + " TEXT, "
                + Table.exceptions.columns.exception_date + " DATETIME DEFAULT CURRENT_TIMESTAMP"
                + ")"
        );
        // Exception rows get AUTOINCREMENT ids, and exception_date defaults to the UTC insert time
        // when omitted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.exceptions.name
                + " ON "
                + Table.exceptions.name
                + " (" + Table.exceptions.columns.exception_id + ")"
        );

        //Create table tracking log types
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.tracking_log_types.name
                + " "
                + "("
                + Table.tracking_log_types.columns.tracking_log_type_id + " TEXT, "
                + Table.tracking_log_types.columns.tracking_log_code + " TEXT, "
                + "UNIQUE (" + Table.tracking_log_types.columns.tracking_log_type_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // tracking_log_type_id has TEXT affinity, so an integer id is stored as its text form: 7
        // and "7" are the same key, and the later insert replaces the earlier.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.tracking_log_types.name +" ON "
                + Table.tracking_log_types.name
                + " (" + Table.tracking_log_types.columns.tracking_log_type_id + ")"
        );

        //Create table associated packages
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.associate_packages.name
                + " ("
                + Table.associate_packages.columns.sprint_address_id + " INTEGER, "
                + Table.associate_packages.columns.sprint_id + " INTEGER, "
                + Table.associate_packages.columns.company_name + " TEXT, "
                + Table.associate_packages.columns.address_1 + " TEXT, "
                + Table.associate_packages.columns.address_2 + " TEXT, "
                + Table.associate_packages.columns.city + " TEXT, "
                + Table.associate_packages.columns.state + " TEXT, "
                + Table.associate_packages.columns.postal_code + " TEXT, "
                + Table.associate_packages.columns.package_id + " INTEGER, "
                + Table.associate_packages.columns.status + " TEXT, "
                + Table.associate_packages.columns.package_index + " INTEGER, "
                + "UNIQUE (" + Table.associate_packages.columns.package_id + ") "
                + "ON CONFLICT REPLACE"
                + ")"
        );
        // Keyed by package_id alone, so a package appears at most once whatever its sprint_id.
        // Storing it again replaces the row.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.associate_packages.name
                + "  "
                + "ON "
                + Table.associate_packages.name
                + " ("
                + Table.associate_packages.columns.package_id
                + ")"
        );

        //Create table sprint stages
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Table.sprint_stages.name
                + " (" + Table.sprint_stages.columns.package_id + " INTEGER, "
                + Table.sprint_stages.columns.action_type + " TEXT, "
                + Table.sprint_stages.columns.stage_index + " INTEGER, "
                + Table.sprint_stages.columns.is_done + " INTEGER, "
                + Table.sprint_stages.columns.address_1 + " TEXT, "
                + Table.sprint_stages.columns.address_2 + " TEXT, "
                + Table.sprint_stages.columns.city + " TEXT, "
                + Table.sprint_stages.columns.state + " TEXT, "
                + Table.sprint_stages.columns.postal_code + " TEXT, "
                + Table.sprint_stages.columns.latitude + " TEXT, "
                + Table.sprint_stages.columns.longitude + " TEXT, "

                + "UNIQUE (" + Table.sprint_stages.columns.package_id + ", "
                + Table.sprint_stages.columns.action_type + ", "
                + Table.sprint_stages.columns.stage_index + ")"
                + " ON CONFLICT IGNORE"
                + ")"
        );
        // Sprint stages are keyed by package, action type and stage index with ON CONFLICT IGNORE.
        // A duplicate insert is silently dropped and the first row stays. For example, after
        // inserting package 10, delivery, stage 0 with is_done 0, inserting the same key with
        // is_done 1 leaves is_done at 0, so changing a stored stage needs an UPDATE. The index
        // covers the same three columns.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PREFIX
                + Table.sprint_stages.name
                + "  "
                + "ON "
                + Table.sprint_stages.name
                + " ("
                + Table.sprint_stages.columns.package_id
                + ", " + Table.sprint_stages.columns.action_type
                + ", " + Table.sprint_stages.columns.stage_index
                + ")"
        );
    }
}
