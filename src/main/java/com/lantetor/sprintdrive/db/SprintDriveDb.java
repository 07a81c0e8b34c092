package com.lantetor.sprintdrive.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.lantetor.sprintdrive.api.google.BaseDirectionFieldModel;
import com.lantetor.sprintdrive.api.google.BoundsModel;
import com.lantetor.sprintdrive.api.google.CoordinateData;
import com.lantetor.sprintdrive.api.google.LegModel;
import com.lantetor.sprintdrive.api.google.PolylineModel;
import com.lantetor.sprintdrive.api.google.RouteModel;
import com.lantetor.sprintdrive.api.google.StepModel;
import com.lantetor.sprintdrive.db.constants.Table;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AssociatePackageDataModel;
import com.lantetor.sprintdrive.models.AttachmentTypes;
import com.lantetor.sprintdrive.models.IncidentReportImageModel;
import com.lantetor.sprintdrive.models.IncidentReportModel;
import com.lantetor.sprintdrive.models.MessageDataModel;
import com.lantetor.sprintdrive.models.MultistageAddonAddressModel;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.models.OperatingHourModel;
import com.lantetor.sprintdrive.models.OperatingLocationModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageAttachmentModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.models.VehicleLocationModel;
import com.lantetor.sprintdrive.models.VehicleTypeChecklistItemModel;
import com.lantetor.sprintdrive.utils.AESCipher;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SprintDriveDb {
	private static final String TAG = SprintDriveDb.class.getSimpleName();
	/**
	 * File name handed to SprintDriveDbHelper; every connection this class opens comes from that
	 * helper, so all methods read and write the same database file.
	 */
	private static final String NAME = "SprintDriveDb";
	/**
	 * Passed to SprintDriveDbHelper together with NAME; changing it changes the version the helper
	 * is constructed with, and whatever the helper does in response is outside this class.
	 */
	private static final int VERSION = 33;
	private SprintDriveDbHelper helper;
	/**
	 * The one shared instance, created lazily by getInstance; the connection counter below is only
	 * meaningful because every caller goes through this same object.
	 */
	private static SprintDriveDb instance = null;
	
	/**
	 * Kept from the first getInstance call and used later by getOfferedLoadlists to look up the
	 * base URL.
	 */
	private Context context;
	
	/**
	 * Synchronized on the class so two threads racing on the first call cannot each build an
	 * instance with its own connection counter. Only the first caller's context is stored; later
	 * calls return the existing instance and ignore the context they pass.
	 */
	public static synchronized SprintDriveDb getInstance(Context context) {
		if(SprintDriveDb.instance == null) {
			SprintDriveDb.instance = new SprintDriveDb(context);
		}
		return SprintDriveDb.instance;
	}
	
	/**
	 * Private so instances come only from getInstance. The helper is built here, but no database
	 * is opened until the first getDatabase call.
	 */
	private SprintDriveDb(Context context) {
		this.context = context;
		Log.d(TAG, "init");
		this.helper = new SprintDriveDbHelper(context, NAME, null, VERSION);
	}
	
	/**
	 * Number of callers currently holding the connection handed out by getDatabase. It goes up on
	 * every successful getDatabase and down on every closeDatabase, and the handle is closed only
	 * when it returns to zero.
	 */
	private AtomicInteger dbConnections = new AtomicInteger();
	/**
	 * The shared handle. It keeps pointing at the closed database after the count drops to zero,
	 * but the next getDatabase at count one replaces it with a freshly opened one before anyone
	 * reads it.
	 */
	private AtomicReference<SQLiteDatabase> db = new AtomicReference<SQLiteDatabase>();
	/**
	 * Every call that returns a database must be matched by exactly one closeDatabase. The method
	 * is synchronized so the count change and the open happen as one step; otherwise a second
	 * caller could read the reference before the first had opened it.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		// Only the caller that moves the count from zero to one opens the database; everyone else
		// just reads the handle that caller stored.
		int count = this.dbConnections.incrementAndGet();
		if(count == 1) {
			try {
				SQLiteDatabase db = this.helper.getWritableDatabase();
				this.db.set(db);
			} catch (Exception ex) {
				ex.printStackTrace();
				this.dbConnections.decrementAndGet();
				return null;
			}
		}
		// Callers at counts above one get the same object the first caller opened; the surrounding
		// synchronized lock guarantees it was stored before this read.
		SQLiteDatabase db = this.db.get();
		return db;
	}
	
	/**
	 * Must be called exactly once for each non-null getDatabase result. When the count reaches
	 * zero the handle is closed; calling it extra times would drive the count negative, after
	 * which no later getDatabase sees a count of one and the closed handle would be reused.
	 */
	private synchronized void closeDatabase() {
		int count = this.dbConnections.decrementAndGet();
		if(count == 0) {
			SQLiteDatabase db = this.db.get();
			if(db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Holds this object's monitor for the whole VACUUM, and since getDatabase and closeDatabase
	 * lock the same monitor, other threads wait there until compaction ends. Its own getDatabase
	 * call succeeds because Java monitors are reentrant.
	 */
	private synchronized void vacuum() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			// SQLite refuses VACUUM inside an open transaction, which is why callers run this only
			// after their endTransaction and closeDatabase. If another caller on the shared
			// connection still has a transaction open, the resulting exception is caught and
			// printed, and the file simply is not compacted this time.
			db.execSQL("VACUUM");
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Null-safe and idempotent, so it can sit in a finally block even after a method has already
	 * closed the cursor explicitly.
	 */
	private void closeCursor(Cursor c) {
		if(c != null && !c.isClosed()) {
			c.close();
		}			
			
	}
	
	/**
	 * Any exception from the cursor is printed and turned into false, so a failing cursor looks
	 * like an empty result and the caller's read loop is skipped.
	 */
	private boolean moveToFirst(Cursor c) {
		boolean result = false;
		if(c != null) {
			try {
				result = c.moveToFirst();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Same swallowing as moveToFirst: an exception during iteration ends the do-while loops early,
	 * and the rows read so far are still returned.
	 */
	private boolean moveToNext(Cursor c) {
		boolean result = false;
		if(c != null) {
			try {
				result = c.moveToNext();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * UserData
	 */
	public void saveUserData(UserData userData) {
		// Stores one login row. The username and password are encrypted before storage, and the
		// other ids and the session identifier are stored as given. A null database returns
		// immediately and the user is not saved, with no signal to the caller.
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			// Non-exclusive so other connections may still read while this write is pending. Every
			// write method in the class follows the same pattern: begin, write, mark successful,
			// end.
			db.beginTransactionNonExclusive();
			try {
				// Only the two credential fields go through AESCipher; getUserData decrypts them
				// with the same password and salt arguments, and the two places must change
				// together or saved credentials stop decrypting.
				String enc_username = AESCipher.encrypt(userData.username, "AES_PASSWORD_PLACEHOLDER", "AES_SALT_PLACEHOLDER");
				String enc_password = AESCipher.encrypt(userData.password, "AES_PASSWORD_PLACEHOLDER", "AES_SALT_PLACEHOLDER");
				// INSERT OR REPLACE means a row that conflicts with an existing one on the table's
				// keys overwrites it, so saving the same user again updates it rather than adding
				// a second row.
				db.execSQL("INSERT OR REPLACE INTO " + Table.users.name + " (" + 
						Table.users.columns.driver_id + ", " + 
						Table.users.columns.operating_location_id + ", " + 
						Table.users.columns.user_id + ", " + 
						Table.users.columns.client_id + ", " + 
						Table.users.columns.vehicle_id + ", " + 
						Table.users.columns.session_identifier + ", " + 
						Table.users.columns.base_url + ", " + 
						Table.users.columns.username + ", " + 
						Table.users.columns.password + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { 
						userData.driver_id, 
						userData.operating_location_id, 
						userData.user_id, 
						userData.client_id, 
						userData.vehicle_id, 
						userData.session_identifier, 
						userData.base_url, 
						enc_username, 
						enc_password 
				});	
				// Reached only if the insert did not throw. If it did, the inner catch skips this
				// line and endTransaction rolls the insert back.
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			// Sits outside the inner try so the transaction is closed whether the insert succeeded
			// or not; a missing endTransaction would leave the shared connection stuck inside a
			// transaction for every later caller.
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}

	/**
	 * Finds the row saved for this user id and base URL, with both credentials decrypted, or
	 * returns null when no row matches or the database cannot be opened. user_id must be non-null
	 * because it is unboxed by Long.toString.
	 */
	public UserData getUserData(Long user_id, String base_url) {
		UserData userData = null;
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return userData; }
		Cursor c = null;
		try {
			// LIMIT 1 makes the do-while body run at most once, so the loop merely copies the
			// single matching row.
			c = db.rawQuery("SELECT " + 
					Table.users.columns.driver_id + ", " + 
					Table.users.columns.operating_location_id + ", " + 
					Table.users.columns.user_id + ", " + 
					Table.users.columns.client_id + ", " + 
					Table.users.columns.vehicle_id + ", " + 
					Table.users.columns.session_identifier + ", " + 
					Table.users.columns.base_url + ", " + 
					Table.users.columns.username + ", " + 
					Table.users.columns.password + " FROM " +
					Table.users.name + " WHERE " + 
					Table.users.columns.user_id + " = ? AND " + 
					Table.users.columns.base_url + " = ? LIMIT 1", 
					new String[] { 
							Long.toString(user_id), 
							base_url 
					});
			if(this.moveToFirst(c)) {
				do {
					userData = new UserData();
					userData.driver_id = c.getLong(c.getColumnIndex(Table.users.columns.driver_id));
					userData.operating_location_id = c.getLong(c.getColumnIndex(Table.users.columns.operating_location_id));
					userData.user_id = c.getLong(c.getColumnIndex(Table.users.columns.user_id));
					userData.client_id = c.getLong(c.getColumnIndex(Table.users.columns.client_id));
					userData.vehicle_id = c.getLong(c.getColumnIndex(Table.users.columns.vehicle_id));
					userData.session_identifier = c.getString(c.getColumnIndex(Table.users.columns.session_identifier));
					userData.base_url = c.getString(c.getColumnIndex(Table.users.columns.base_url));
					userData.username = c.getString(c.getColumnIndex(Table.users.columns.username));
					userData.password = c.getString(c.getColumnIndex(Table.users.columns.password));
					// The encrypted column values are overwritten in place with their decrypted
					// text, so the returned object holds plain credentials.
					userData.username = AESCipher.decrypt(userData.username, "AES_PASSWORD_PLACEHOLDER", "AES_SALT_PLACEHOLDER");
					userData.password = AESCipher.decrypt(userData.password, "AES_PASSWORD_PLACEHOLDER", "AES_SALT_PLACEHOLDER");
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);			
		}
		this.closeDatabase();
		return userData;
	}
	
	/**
	 * Deletes every saved login row, not only the current user's, inside one transaction. It does
	 * not vacuum afterwards, unlike most other delete methods here.
	 */
	public void clearSavedUser() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.delete(Table.users.name, null, null);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}

	/**
	 * Inserts one row per note for the location, all in one transaction, so either every note is
	 * written or none is. A null list returns before any connection is taken. Notes already stored
	 * are not deleted first, so earlier notes remain alongside the new ones.
	 */
	public void saveDeliveryNotes(Long operating_location_id, List<String> delivery_notes) {
		if(delivery_notes == null) { return; }
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				for(String delivery_note: delivery_notes) {
					// INSERT OR REPLACE lets a note that collides with an existing row on the
					// table's keys overwrite it instead of failing the whole batch.
					db.execSQL("INSERT OR REPLACE INTO " + Table.delivery_notes.name + " (" +
							Table.delivery_notes.columns.operating_location_id + ", " +
							Table.delivery_notes.columns.content + ") VALUES (?, ?)", new Object[] { 
							operating_location_id, 
							delivery_note 
					});
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Returns the notes of one operating location sorted alphabetically by content; with no
	 * matching rows or no database, the returned list is empty rather than null.
	 */
	public List<String> getDeliveryNotes(Long operating_location_id) {
		List<String> delivery_notes = new ArrayList<String>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return delivery_notes; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + Table.delivery_notes.columns.content + " FROM " + Table.delivery_notes.name + " WHERE " + Table.delivery_notes.columns.operating_location_id + " = ? ORDER BY " + Table.delivery_notes.columns.content + " ASC", new String[] { Long.toString(operating_location_id) });			
			if(this.moveToFirst(c)) {
				do {
					String delivery_note = c.getString(c.getColumnIndex(Table.delivery_notes.columns.content));
					delivery_notes.add(delivery_note);
				} while(this.moveToNext(c));
			}			
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);			
		}
		this.closeDatabase();
		return delivery_notes;
	}
	
	/**
	 * Addons
	 */
	public void saveAddons(Long operating_location_id, List<AddonModel> addons) {
		// Writes each addon tagged with the given operating location, in one transaction. A null
		// list returns early; an empty list commits an empty transaction.
		if(addons == null) { return; }
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				for(AddonModel addon: addons) {					
					// Sixteen columns are bound by position: the fifteen addon fields in
					// declaration order, then operating_location_id last. The column list and the
					// Object array must stay in the same order.
					db.execSQL("INSERT OR REPLACE INTO " + Table.addons.name + " (" +
							Table.addons.columns.addon_id + ", " +
							Table.addons.columns.client_id + ", " +
							Table.addons.columns.addon_code + ", " +
							Table.addons.columns.description + ", " +
							Table.addons.columns.additional_charge + ", " +
							Table.addons.columns.per_package + ", " +
							Table.addons.columns.display_color + ", " +
							Table.addons.columns.image_id + ", " +
							Table.addons.columns.sort_order + ", " +
							Table.addons.columns.internal_use_only + ", " +
							Table.addons.columns.inactive + ", " +
							Table.addons.columns.version + ", " +
							Table.addons.columns.signature_required + ", " +
							Table.addons.columns.photo_required + ", " +
							Table.addons.columns.id_required + ", " +
							Table.addons.columns.operating_location_id + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
							addon.addon_id, 
							addon.client_id, 
							addon.addon_code, 
							addon.description, 
							addon.additional_charge, 
							addon.per_package, 
							addon.display_color, 
							addon.image_id, 
							addon.sort_order, 
							addon.internal_use_only, 
							addon.inactive, 
							addon.version, 
							addon.signature_required, 
							addon.photo_required, 
							addon.id_required, 
							operating_location_id 
					});				
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Builds a map from addon_id to addon for one location. The SQL orders rows by description,
	 * but a HashMap keeps no order, so callers get no ordering from the result.
	 */
	public HashMap<Long, AddonModel> getAddonMap(Long operating_location_id) {
		HashMap<Long, AddonModel> addons = new HashMap<Long, AddonModel>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return addons; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + 
					Table.addons.columns.addon_id + ", " + 
					Table.addons.columns.client_id + ", " + 
					Table.addons.columns.addon_code + ", " + 
					Table.addons.columns.description + ", " + 
					Table.addons.columns.additional_charge + ", " + 
					Table.addons.columns.per_package + ", " + 
					Table.addons.columns.display_color + ", " + 
					Table.addons.columns.image_id + ", " + 
					Table.addons.columns.sort_order + ", " + 
					Table.addons.columns.internal_use_only + ", " + 
					Table.addons.columns.inactive + ", " + 
					Table.addons.columns.version + ", " + 
					Table.addons.columns.signature_required + ", " + 
					Table.addons.columns.photo_required + ", " + 
					Table.addons.columns.id_required + " FROM " + 
					Table.addons.name + " WHERE " + 
					Table.addons.columns.operating_location_id + " = ? ORDER BY " + 
					Table.addons.columns.description + " ASC", new String[] { Long.toString(operating_location_id) });
			if(this.moveToFirst(c)) {
				do {
					AddonModel addon = new AddonModel();
					addon.addon_id = c.getLong(c.getColumnIndex(Table.addons.columns.addon_id));
					addon.client_id = c.getLong(c.getColumnIndex(Table.addons.columns.client_id));
					addon.addon_code = c.getString(c.getColumnIndex(Table.addons.columns.addon_code));
					addon.description = c.getString(c.getColumnIndex(Table.addons.columns.description));
					addon.additional_charge = c.getString(c.getColumnIndex(Table.addons.columns.additional_charge));
					addon.per_package = c.getInt(c.getColumnIndex(Table.addons.columns.per_package));
					addon.display_color = c.getString(c.getColumnIndex(Table.addons.columns.display_color));
					addon.image_id = c.getString(c.getColumnIndex(Table.addons.columns.image_id));
					addon.sort_order = c.getInt(c.getColumnIndex(Table.addons.columns.sort_order));
					addon.internal_use_only = c.getInt(c.getColumnIndex(Table.addons.columns.internal_use_only));
					addon.inactive = c.getInt(c.getColumnIndex(Table.addons.columns.inactive));
					addon.version = c.getLong(c.getColumnIndex(Table.addons.columns.version));
					addon.signature_required = c.getInt(c.getColumnIndex(Table.addons.columns.signature_required));
					addon.photo_required = c.getInt(c.getColumnIndex(Table.addons.columns.photo_required));
					addon.id_required = c.getInt(c.getColumnIndex(Table.addons.columns.id_required));
					// Keyed by addon_id, so if two rows shared an id the one read later would
					// replace the earlier entry.
					addons.put(addon.addon_id, addon);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return addons;
	}

	
	/**
	 * Load List
	 */
	public void saveLoadList(Long driver_id, Map<String, PackageDataModel> packages) {
		// Replaces the driver's whole load list: old packages and package addons are deleted
		// first, then every package in the map is inserted with its addons and sprint stages in a
		// single transaction. Null driver_id or map returns before anything is deleted.
		if(driver_id == null) { return; }
		if(packages == null) { return; }
		// Runs with its own connection and transaction and vacuums afterwards, all before this
		// method opens its connection, so the delete is committed even if the inserts below later
		// roll back.
		this.deleteLoadList(driver_id);
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				// The map key is the package's position in the load list. It is parsed with
				// Integer.parseInt, so keys must be decimal integers: for example key "3" stores
				// package_index 3, while a non-numeric key throws NumberFormatException, which the
				// SQLite catches here do not handle.
				for(String package_index: packages.keySet()) {
					PackageDataModel packageDataModel = packages.get(package_index);
					// Forty-one values are bound by position, with package_index and driver_id
					// taken from the method arguments instead of the model, and apartment stored
					// as 1 or 0. getPackages reads the same columns back by name.
					db.execSQL("INSERT OR REPLACE INTO " + Table.packages.name + " (" +
							Table.packages.columns.package_id + ", " +
							Table.packages.columns.tracking_identifier + ", " +
							Table.packages.columns.vehicle_load_list_content_id + ", " +
							Table.packages.columns.sprint_id + ", " +
							Table.packages.columns.customer_order_number + ", " +
							Table.packages.columns.action_type + ", " +
							Table.packages.columns.time_available + ", " +
							Table.packages.columns.delivery_time + ", " +
							Table.packages.columns.bin_location + ", " +
							Table.packages.columns.image_url + ", " +
							Table.packages.columns.rfid_tag_code + ", " +
							Table.packages.columns.rfid_internal_code + ", " +
							Table.packages.columns.address_id + ", " +
							Table.packages.columns.full_name + ", " +
							Table.packages.columns.company_name + ", " +
							Table.packages.columns.address_1 + ", " +
							Table.packages.columns.address_2 + ", " +
							Table.packages.columns.city + ", " +
							Table.packages.columns.state + ", " +
							Table.packages.columns.postal_code + ", " +
							Table.packages.columns.phone_number + ", " +
							Table.packages.columns.address_notes + ", " +
							Table.packages.columns.email_address + ", " +
							Table.packages.columns.validation_status + ", " +
							Table.packages.columns.latitude + ", " +
							Table.packages.columns.longitude + ", " +
							Table.packages.columns.package_description + ", " +
							Table.packages.columns.package_notes + ", " +
							Table.packages.columns.package_type_id + ", " +
							Table.packages.columns.package_index + ", " +
							Table.packages.columns.driver_id + ", " +
							Table.packages.columns.package_tracking_log_type_id + ", " +
							Table.packages.columns.package_tracking_log_type_code + ", " +
							Table.packages.columns.client_name + ", " +
							Table.packages.columns.clinic_account_number + ", " +
							Table.packages.columns.quantity + ", " +
							Table.packages.columns.antech_laboratory_name + ", " +
							Table.packages.columns.will_call_type + ", " +
							Table.packages.columns.estimated_time_arrival + ", " +
							Table.packages.columns.sprint_notes + ", " +
							Table.packages.columns.apartment +
							") VALUES (" +
							"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
							"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + 
							"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
							"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
							")", 
							new Object[] {
									packageDataModel.package_id, 
									packageDataModel.tracking_identifier, 
									packageDataModel.vehicle_load_list_content_id, 
									packageDataModel.sprint_id, 
									packageDataModel.customer_order_number, 
									packageDataModel.action_type, 
									packageDataModel.time_available, 
									packageDataModel.delivery_time, 
									packageDataModel.bin_location, 
									packageDataModel.image_url, 
									packageDataModel.rfid_tag_code, 
									packageDataModel.rfid_internal_code, 
									packageDataModel.address_id, 
									packageDataModel.full_name, 
									packageDataModel.company_name, 
									packageDataModel.address_1, 
									packageDataModel.address_2, 
									packageDataModel.city, 
									packageDataModel.state, 
									packageDataModel.postal_code, 
									packageDataModel.phone_number, 
									packageDataModel.address_notes, 
									packageDataModel.email_address, 
									packageDataModel.validation_status, 
									packageDataModel.latitude, 
									packageDataModel.longitude, 
									packageDataModel.package_description, 
									packageDataModel.package_notes, 
									packageDataModel.package_type_id, 
									Integer.parseInt(package_index), 
									driver_id, 
									packageDataModel.package_tracking_log_type_id, 
									packageDataModel.package_tracking_log_type_code, 
									packageDataModel.client_name, 
									packageDataModel.clinic_account_number, 
									packageDataModel.quantity, 
									packageDataModel.antech_laboratory_name, 
									packageDataModel.will_call_type, 
									packageDataModel.estimated_time_arrival, 
									packageDataModel.sprint_notes, 
									packageDataModel.apartment ? 1 : 0 } );
					
					// A package with a null addon list gets no addon rows and no sprint stages; an
					// empty list gets neither as well.
					List<PackageAddonModel> addons = packageDataModel.addons;
					if(addons != null) {
						// Collects the stage addresses of every addon of this package into one
						// list, so the stage indexes that saveSprintStages assigns run
						// continuously across addons. For example, an addon with two addresses
						// followed by an addon with one gives stages 0, 1 and 2.
						List<MultistageAddonAddressModel> addressList = new ArrayList<>();
						for(PackageAddonModel addon: addons) {
							// Each addon row repeats the package's driver and action type so
							// deleteLoadList and deletePackage can remove it with the same filters
							// they use for packages.
							db.execSQL("INSERT OR REPLACE INTO " + Table.package_addons.name + " (" +
									Table.package_addons.columns.package_id + ", " +
									Table.package_addons.columns.addon_id + ", " + 
									Table.package_addons.columns.notes + ", " + 
									Table.package_addons.columns.driver_id + ", " +
									Table.package_addons.columns.action_type + ") VALUES (?, ?, ?, ?, ?)", new Object[] { 
									packageDataModel.package_id, 
									addon.addon_id, 
									addon.notes, 
									driver_id, 
									packageDataModel.action_type
							});
							List<MultistageAddonAddressModel> address = addon.address;
							if(address != null) {								
								addressList.addAll(address);								
							}
						}
						if(addressList.size() > 0) {
							// Passes this method's db, so the stage rows join the open transaction
							// and roll back with the packages if a later insert fails.
							this.saveSprintStages(db, packageDataModel, addressList);
						}						
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}

	/**
	 * Removes all package rows and package addon rows for one driver in one transaction, then
	 * compacts the file. A null driver_id returns without touching the database.
	 */
	public void deleteLoadList(Long driver_id) {
		if(driver_id == null) { return; }
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.packages.name + " WHERE " + Table.packages.columns.driver_id + " = ?", new Object[] { driver_id });	
				db.execSQL("DELETE FROM " + Table.package_addons.name + " WHERE " + Table.package_addons.columns.driver_id + " = ?", new Object[] { driver_id });
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		// Runs after closeDatabase because VACUUM cannot run inside the transaction that was just
		// ended.
		this.vacuum();
	}

	/**
	 * Returns the driver's packages that have no qualifying tracking log yet: pickups without a
	 * log of a picked-up type, and other action types without a log of a delivered type, each with
	 * its addons attached. It returns an empty list when AppData has no vehicle id or the database
	 * cannot be opened.
	 */
	public List<PackageDataModel> getPackages(Long driver_id, Long[] log_picked_up, Long[] log_delivered, Integer limit) {
		List<PackageDataModel> packages = new ArrayList<PackageDataModel>();
		// The vehicle check comes first, so with no vehicle set the method does no database work
		// at all.
		if(AppData.getInstance().getVehicle_id() == null) { return packages; }
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return packages; }
		// Builds a SQL fragment of OR-joined comparisons, with the ids written straight into the
		// SQL text. For example, log_picked_up of 4, null and 6 gives "AND (b.<type column> = 4 OR
		// b.<type column> = 6) "; the null entry is skipped.
		StringBuilder csb = new StringBuilder("AND (");
		if(log_picked_up != null) {
			for(int i = 0; i < log_picked_up.length; i++) {
				if(log_picked_up[i] != null) {
					if(csb.length() > "AND (".length()) { 
						csb.append(" OR ");
					}
					csb.append("b." + Table.tracking_logs.columns.package_tracking_log_type_id + " = " + log_picked_up[i]);
				}
			}
		}
		// When nothing was appended (null array or only null entries) the group becomes "AND (0)
		// ", which is false for every row, so the pickup subquery finds no log and pickups are not
		// filtered out.
		if(csb.length() == "AND (".length()) {
			csb.append("0");
		}
		csb.append(") ");
		String picked_up_log_clause = csb.toString();
		// Same construction for delivered types, but aliased "c" to match the second subquery;
		// with no ids it also becomes "AND (0) ".
		csb = new StringBuilder("AND (");
		if(log_delivered != null) {
			for(int i = 0; i < log_delivered.length; i++) {
				if(log_delivered[i] != null) {
					if(csb.length() > "AND (".length()) { 
						csb.append(" OR ");
					}
					csb.append("c." + Table.tracking_logs.columns.package_tracking_log_type_id + " = " + log_delivered[i]);
				}
			}
		}
		if(csb.length() == "AND (".length()) {
			csb.append("0");
		}
		csb.append(") ");
		String delivered_log_clause = csb.toString();
		Cursor c = null;
		try {
			// Alias for the computed column; it is named both in the SELECT and in the WHERE
			// filter of the outer query.
			String last_log_col = "last_tracking_log";
			// For each package row of the driver, the CASE picks the subquery by action type:
			// 'pickup' looks for any tracking log of that package whose type is in the picked-up
			// list, anything else looks in the delivered list. COALESCE turns a missing log into
			// 0, and the outer filter keeps only rows where it is 0, so a package that already has
			// a matching log is left out. Rows come back ordered by package_index.
			String s = "SELECT " + 
							"a." + Table.packages.columns.package_id + ", " + 
							"a." + Table.packages.columns.tracking_identifier + ", " + 
							"a." + Table.packages.columns.vehicle_load_list_content_id + ", " + 
							"a." + Table.packages.columns.sprint_id + ", " + 
							"a." + Table.packages.columns.customer_order_number + ", " + 
							"a." + Table.packages.columns.action_type + ", " + 
							"a." + Table.packages.columns.time_available + ", " + 
							"a." + Table.packages.columns.delivery_time + ", " + 
							"a." + Table.packages.columns.bin_location + ", " + 
							"a." + Table.packages.columns.image_url + ", " + 
							"a." + Table.packages.columns.rfid_tag_code + ", " + 
							"a." + Table.packages.columns.rfid_internal_code + ", " + 
							"a." + Table.packages.columns.address_id + ", " + 
							"a." + Table.packages.columns.full_name + ", " + 
							"a." + Table.packages.columns.company_name + ", " + 
							"a." + Table.packages.columns.address_1 + ", " + 
							"a." + Table.packages.columns.address_2 + ", " + 
							"a." + Table.packages.columns.city + ", " + 
							"a." + Table.packages.columns.state + ", " + 
							"a." + Table.packages.columns.postal_code + ", " + 
							"a." + Table.packages.columns.phone_number + ", " + 
							"a." + Table.packages.columns.address_notes + ", " + 
							"a." + Table.packages.columns.email_address + ", " + 
							"a." + Table.packages.columns.validation_status + ", " + 
							"a." + Table.packages.columns.latitude + ", " + 
							"a." + Table.packages.columns.longitude + ", " + 
							"a." + Table.packages.columns.package_description + ", " + 
							"a." + Table.packages.columns.package_notes + ", " + 
							"a." + Table.packages.columns.package_type_id + ", " + 
							"a." + Table.packages.columns.package_index + ", " + 
							"a." + Table.packages.columns.package_tracking_log_type_id + ", " + 
							"a." + Table.packages.columns.package_tracking_log_type_code + ", " + 
							"a." + Table.packages.columns.client_name + ", " + 
							"a." + Table.packages.columns.clinic_account_number + ", " + 
							"a." + Table.packages.columns.quantity + ", " + 
							"a." + Table.packages.columns.antech_laboratory_name + ", " + 
							"a." + Table.packages.columns.will_call_type + ", " + 
							"a." + Table.packages.columns.estimated_time_arrival + ", " + 
							"a." + Table.packages.columns.sprint_notes + ", " + 
							"a." + Table.packages.columns.apartment + ", " +					
							"COALESCE((CASE a." + Table.packages.columns.action_type + " WHEN 'pickup' THEN (SELECT " + Table.tracking_logs.columns.package_tracking_log_type_id + " FROM " + Table.tracking_logs.name + " b WHERE b." + Table.tracking_logs.columns.package_id + " = a." + Table.packages.columns.package_id + " " + picked_up_log_clause + 
							"LIMIT 1) ELSE (SELECT " + Table.tracking_logs.columns.package_tracking_log_type_id + " FROM " + Table.tracking_logs.name + " c WHERE c." + Table.tracking_logs.columns.package_id + " = a." + Table.packages.columns.package_id + " " + delivered_log_clause + "LIMIT 1) END),0) AS " + last_log_col +
							" FROM " + Table.packages.name + " a WHERE a." + Table.packages.columns.driver_id + " = ? AND " + last_log_col + " = 0 ORDER BY a." + Table.packages.columns.package_index + " ASC";
			
			StringBuilder sb = new StringBuilder(s);
			// The LIMIT is applied in SQL before addons are attached, so a limit of 5 returns at
			// most the first five pending packages by package_index.
			if(limit != null) {
				sb.append(" LIMIT " + Integer.toString(limit));
			}
			
			c = db.rawQuery(sb.toString(), new String[] { Long.toString(driver_id) } );
			// Keyed by package id and action type, for example "42_pickup", so a package that
			// appears once for pickup and once for delivery yields two separate entries.
			Map<String, PackageDataModel> mPacks = new HashMap<>();
			if(this.moveToFirst(c)) {
				do {
					PackageDataModel pack = new PackageDataModel();
					pack.addons = new ArrayList<PackageAddonModel>();
					pack.package_id = c.getLong(c.getColumnIndex(Table.packages.columns.package_id));
					pack.tracking_identifier = c.getString(c.getColumnIndex(Table.packages.columns.tracking_identifier));
					pack.vehicle_load_list_content_id = c.getLong(c.getColumnIndex(Table.packages.columns.vehicle_load_list_content_id));
					pack.sprint_id = c.getLong(c.getColumnIndex(Table.packages.columns.sprint_id));
					pack.customer_order_number = c.getString(c.getColumnIndex(Table.packages.columns.customer_order_number));
					pack.action_type = c.getString(c.getColumnIndex(Table.packages.columns.action_type));
					pack.time_available = c.getString(c.getColumnIndex(Table.packages.columns.time_available));
					pack.delivery_time = c.getString(c.getColumnIndex(Table.packages.columns.delivery_time));
					pack.bin_location = c.getString(c.getColumnIndex(Table.packages.columns.bin_location));
					pack.image_url = c.getString(c.getColumnIndex(Table.packages.columns.image_url));
					pack.rfid_tag_code = c.getString(c.getColumnIndex(Table.packages.columns.rfid_tag_code));
					pack.rfid_internal_code = c.getString(c.getColumnIndex(Table.packages.columns.rfid_internal_code));
					pack.address_id = c.getString(c.getColumnIndex(Table.packages.columns.address_id));
					pack.full_name = c.getString(c.getColumnIndex(Table.packages.columns.full_name));
					pack.company_name = c.getString(c.getColumnIndex(Table.packages.columns.company_name));
					pack.address_1 = c.getString(c.getColumnIndex(Table.packages.columns.address_1));
					pack.address_2 = c.getString(c.getColumnIndex(Table.packages.columns.address_2));
					pack.city = c.getString(c.getColumnIndex(Table.packages.columns.city));
					pack.state = c.getString(c.getColumnIndex(Table.packages.columns.state));
					pack.postal_code = c.getString(c.getColumnIndex(Table.packages.columns.postal_code));
					pack.phone_number = c.getString(c.getColumnIndex(Table.packages.columns.phone_number));
					pack.address_notes = c.getString(c.getColumnIndex(Table.packages.columns.address_notes));
					pack.email_address = c.getString(c.getColumnIndex(Table.packages.columns.email_address));
					pack.validation_status = c.getInt(c.getColumnIndex(Table.packages.columns.validation_status));
					pack.latitude = c.getString(c.getColumnIndex(Table.packages.columns.latitude));
					pack.longitude = c.getString(c.getColumnIndex(Table.packages.columns.longitude));
					pack.package_description = c.getString(c.getColumnIndex(Table.packages.columns.package_description));
					pack.package_notes = c.getString(c.getColumnIndex(Table.packages.columns.package_notes));
					pack.package_type_id = c.getInt(c.getColumnIndex(Table.packages.columns.package_type_id));
					pack.package_tracking_log_type_id = c.getString(c.getColumnIndex(Table.packages.columns.package_tracking_log_type_id));
					pack.package_tracking_log_type_code = c.getString(c.getColumnIndex(Table.packages.columns.package_tracking_log_type_code));
					pack.client_name = c.getString(c.getColumnIndex(Table.packages.columns.client_name));
					pack.clinic_account_number = c.getString(c.getColumnIndex(Table.packages.columns.clinic_account_number));
					pack.quantity = c.getString(c.getColumnIndex(Table.packages.columns.quantity));
					pack.antech_laboratory_name = c.getString(c.getColumnIndex(Table.packages.columns.antech_laboratory_name));
					pack.will_call_type = c.getString(c.getColumnIndex(Table.packages.columns.will_call_type));
					pack.estimated_time_arrival = c.getString(c.getColumnIndex(Table.packages.columns.estimated_time_arrival));
					pack.sprint_notes = c.getString(c.getColumnIndex(Table.packages.columns.sprint_notes));
					// Stored as 1 or 0 by saveLoadList, so any positive value reads back as true.
					pack.apartment = c.getInt(c.getColumnIndex(Table.packages.columns.apartment)) > 0;
					pack.package_index = c.getInt(c.getColumnIndex(Table.packages.columns.package_index));
					// estimated_time_arrival is parsed as a GMT time in "yyyy-MM-dd HH:mm:ss"
					// format into epoch milliseconds, so the stored text must be GMT for eta to be
					// correct.
					pack.eta = DateUtils.dateStringToMillis(TimeZone.getTimeZone("GMT"), pack.estimated_time_arrival, "yyyy-MM-dd HH:mm:ss");
					Log.d(TAG, "getPackages " +
							"package_id=" + pack.package_id + ", " +
							"action_type=" + pack.action_type + ", " +
							"package_description=" + pack.package_description + ", " +
							"eta=" + pack.eta/1000
							);
					
					mPacks.put(pack.package_id + "_" + pack.action_type, pack);
				} while(this.moveToNext(c));
			}
			// The first cursor is closed before the variable is reused for the addon query;
			// without this the package cursor would stay open, since the finally block only closes
			// whichever cursor c points to last.
			this.closeCursor(c);
			// Skipping the addon query when no packages matched saves a second round trip and
			// leaves the result list empty.
			if(mPacks.size() > 0) {
				c = db.rawQuery("SELECT " +
						Table.package_addons.columns.package_id + ", " + 
						Table.package_addons.columns.addon_id + ", " + 
						Table.package_addons.columns.notes + ", " +
						Table.package_addons.columns.action_type + " FROM " + 
						Table.package_addons.name + " WHERE " + 
						Table.package_addons.columns.driver_id + " = ? ORDER BY " + 
						Table.package_addons.columns.package_id + " ASC", new String[] { Long.toString(driver_id) });
				if(this.moveToFirst(c)) {
					do {
						PackageAddonModel packageAddonModel = new PackageAddonModel();
						packageAddonModel.addon_id = c.getLong(c.getColumnIndex(Table.package_addons.columns.addon_id));
						packageAddonModel.notes = c.getString(c.getColumnIndex(Table.package_addons.columns.notes));
						Long package_id = c.getLong(c.getColumnIndex(Table.package_addons.columns.package_id));
						String action_type = c.getString(c.getColumnIndex(Table.package_addons.columns.action_type));
						// Addons are fetched for all of the driver's packages, but only those
						// whose package id and action type match a returned package are attached;
						// addons of filtered-out packages are dropped.
						if(mPacks.get(package_id + "_" + action_type) != null) {
							mPacks.get(package_id + "_" + action_type).addons.add(packageAddonModel);
						}						
					} while(this.moveToNext(c));
				}
				this.closeCursor(c);
				// Copying out of the HashMap loses the SQL ordering, so the list is re-sorted with
				// PackageDataModel's own natural ordering before it is returned.
				packages.addAll(mPacks.values());
				Collections.sort(packages);
			}		
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return packages;
	}

	/**
	 * Removes one package row and its addon rows, matched on package id, driver and action type
	 * together, so deleting the pickup entry of a package leaves its delivery entry in place. The
	 * file is vacuumed afterwards.
	 */
	public void deletePackage(Long driver_id, Long package_id, String action_type) {
		Log.d(TAG, "deletePackage " +
				"driver_id=" + driver_id + ", " +
				"package_id=" + package_id + ", " +
				"action_type=" + action_type
				);
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.packages.name + " WHERE " + 
						Table.packages.columns.package_id + " = ? AND " +
						Table.packages.columns.driver_id + " = ? AND " + 
						Table.packages.columns.action_type + " = ?", new Object[] {
						package_id,
						driver_id,
						action_type
					}
				);
				// Filters the addon table with the same three values used for the package row, so
				// only addons that belong to that exact package entry are removed.
				db.execSQL("DELETE FROM " + Table.package_addons.name + " WHERE " + 
						Table.package_addons.columns.package_id + " = ? AND " +
						Table.packages.columns.driver_id + " = ? AND " +
						Table.packages.columns.action_type + " = ?", new Object[] {
						package_id,
						driver_id, 
						action_type
					}
				);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}
	
	/**
	 * Appends one tracking log row for the driver; the table's tracking_log_id and timestamp
	 * columns are not written here. trackingLog must be non-null, because its fields are read in
	 * the first log statement before any null check.
	 */
	public void saveTrackingLog(Long driver_id, PackageTrackingLogModel trackingLog) {
		Log.d(TAG, "saveTrackingLog " +
				"driver_id=" + driver_id + ", " +
				"package_id=" + trackingLog.package_id + ", " +
				"package_tracking_log_type_id=" +trackingLog.package_tracking_log_type_id
				);
		// A null driver returns after logging but before any connection is taken, so nothing is
		// written.
		if(driver_id == null) { return; }
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		// device_time arrives as epoch milliseconds in text form and is stored as a GMT
		// "yyyy-MM-dd HH:mm:ss" string. A null value becomes 0 milliseconds, the epoch instant
		// itself, and non-numeric text throws NumberFormatException from Long.parseLong.
		long device_time_millis = 0L;
		if(trackingLog.device_time != null) {
			device_time_millis = Long.parseLong(trackingLog.device_time);
		}		
		String device_time = DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), device_time_millis, "yyyy-MM-dd HH:mm:ss");
		try {
			db.beginTransactionNonExclusive();
			try {
				// Plain INSERT rather than INSERT OR REPLACE, so every call adds a new row;
				// getOldestTrackingLog and deleteTrackingLog then process these rows one at a
				// time, oldest first.
				db.execSQL("INSERT INTO " + Table.tracking_logs.name + " (" + 
						Table.tracking_logs.columns.driver_id + ", " + 
						Table.tracking_logs.columns.package_id + ", " + 
						Table.tracking_logs.columns.sprint_id + ", " + 
						Table.tracking_logs.columns.package_tracking_log_type_id + ", " + 
						Table.tracking_logs.columns.latitude + ", " + 
						Table.tracking_logs.columns.longitude + ", " + 
						Table.tracking_logs.columns.current_speed + ", " + 
						Table.tracking_logs.columns.notes + ", " + 
						Table.tracking_logs.columns.rfid_tag_code + ", " + 
						Table.tracking_logs.columns.device_time + ", " +
						Table.tracking_logs.columns.boxes + ", " +
						Table.tracking_logs.columns.cases + ", " +
						Table.tracking_logs.columns.coolers + ", " +
						Table.tracking_logs.columns.containers + ", " +
						Table.tracking_logs.columns.totes + ", " +
						Table.tracking_logs.columns.products + ", " +
						Table.tracking_logs.columns.address + ", " +
						Table.tracking_logs.columns.address_1 + ", " +
						Table.tracking_logs.columns.address_2 + ", " +
						Table.tracking_logs.columns.city + ", " +
						Table.tracking_logs.columns.state + ", " +
						Table.tracking_logs.columns.postal_code + ", " +
						Table.tracking_logs.columns.quantity + 
				") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
                    driver_id,
                    trackingLog.package_id,
                    trackingLog.sprint_id,
                    trackingLog.package_tracking_log_type_id,
                    trackingLog.latitude,
                    trackingLog.longitude,
                    trackingLog.current_speed,
                    trackingLog.notes,
                    trackingLog.rfid_tag_code,
                    device_time,
                    trackingLog.boxes,
                    trackingLog.cases,
                    trackingLog.coolers,
                    trackingLog.containers,
                    trackingLog.totes,
                    trackingLog.products,
                    trackingLog.address,
                    trackingLog.address_1,
                    trackingLog.address_2,
                    trackingLog.city,
                    trackingLog.state,
                    trackingLog.postal_code,
                    trackingLog.quantity });				
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Reports whether any stored tracking log has the given type id, counting rows of every driver
	 * because the query has no driver filter. A null type id returns false without opening the
	 * database.
	 */
	public boolean hasPendingTrackingLogType(Long package_tracking_log_type_id) {
		boolean hasPending = false;
		if(package_tracking_log_type_id != null) {
			SQLiteDatabase db = this.getDatabase();
			if(db == null) { return hasPending; }
			Cursor c = null;
			try {
				String tracking_log_count_col = "tracking_log_count";
				// COUNT always yields exactly one row, so moveToFirst succeeds whenever the query
				// runs and the result depends only on whether the count is above zero.
				c = db.rawQuery("SELECT COUNT(" + Table.tracking_logs.columns.tracking_log_id + ") AS " + tracking_log_count_col + " FROM " + Table.tracking_logs.name + " WHERE " + Table.tracking_logs.columns.package_tracking_log_type_id + " = ?", new String[] { Long.toString(package_tracking_log_type_id) } );
				if(this.moveToFirst(c)) {
					Long tracking_log_count = c.getLong(c.getColumnIndex(tracking_log_count_col));
					if(tracking_log_count != null && tracking_log_count > 0) {
						hasPending = true;
					}
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} finally {
				this.closeCursor(c);
			}		
			this.closeDatabase();
		}		
		return hasPending;
	}

	/**
	 * Appends one "package_tracking_log_type_id= ? " condition per non-empty id, joined with OR
	 * inside a single AND group, binding the ids in the same order as they are added to params.
	 * Null or empty ids are skipped; with none left, only the driver filter applies. The list
	 * itself must be non-null.
	 */
	public PackageTrackingLogModel getOldestTrackingLogWithTypes(Long driver_id, List<String> package_tracking_log_type_ids) {
		// Returns the driver's oldest tracking log whose type is one of the given ids, or null
		// when none matches, when driver_id is null, or when the database cannot be opened. For
		// example, ids "3", "" and "9" give the fragment "AND (<type column>= ? OR <type column>=
		// ? ) " and parameters driver, "3", "9".
		PackageTrackingLogModel trackingLog = null;
		if(driver_id != null) {
			SQLiteDatabase db = this.getDatabase();
			if(db == null) { return trackingLog; }
			List<String> params = new ArrayList<String>();
			// The driver id is added first because its placeholder comes first in the WHERE
			// clause; the type ids follow in the order their placeholders were appended.
			params.add(Long.toString(driver_id));
			StringBuilder sb = new StringBuilder("");
			for(int i = 0; i < package_tracking_log_type_ids.size(); i++) {
				String package_tracking_log_type_id = package_tracking_log_type_ids.get(i);
				if(package_tracking_log_type_id != null && package_tracking_log_type_id.length() > 0) {
					params.add(package_tracking_log_type_id);
					sb.append(sb.length() == 0 ? "AND (" : "OR ");
					sb.append(Table.tracking_logs.columns.package_tracking_log_type_id + "= ? ");
				}
			}
			if(sb.length() > 0) {
				sb.append(") ");
			}
			Cursor c = null;
			try {				
				// Ordering by timestamp ascending with LIMIT 1 selects the oldest matching row.
				// The fragment begins with "AND" and ends with a space, so it fits between the
				// driver condition and ORDER BY whether or not it is empty.
				String query = "SELECT " + 
								Table.tracking_logs.columns.tracking_log_id + ", " + 
								Table.tracking_logs.columns.package_id + ", " + 
								Table.tracking_logs.columns.sprint_id + ", " + 
								Table.tracking_logs.columns.package_tracking_log_type_id + ", " + 
								Table.tracking_logs.columns.latitude + ", " + 
								Table.tracking_logs.columns.longitude + ", " + 
								Table.tracking_logs.columns.current_speed + ", " + 
								Table.tracking_logs.columns.notes + ", " + 
								Table.tracking_logs.columns.rfid_tag_code + ", " + 
								Table.tracking_logs.columns.device_time + ", " +
								Table.tracking_logs.columns.boxes + ", " +
								Table.tracking_logs.columns.cases + ", " +
								Table.tracking_logs.columns.coolers + ", " +
								Table.tracking_logs.columns.containers + ", " +
								Table.tracking_logs.columns.totes + ", " +
								Table.tracking_logs.columns.products + ", " +
								Table.tracking_logs.columns.address + ", " +
								Table.tracking_logs.columns.address_1 + ", " +
								Table.tracking_logs.columns.address_2 + ", " +
								Table.tracking_logs.columns.city + ", " +
								Table.tracking_logs.columns.state + ", " +
								Table.tracking_logs.columns.postal_code + ", " + 
								Table.tracking_logs.columns.quantity + " FROM " + 
								Table.tracking_logs.name + 
								" WHERE " + Table.tracking_logs.columns.driver_id + " = ? " + sb.toString() + 
								"ORDER BY " + Table.tracking_logs.columns.timestamp + " ASC LIMIT 1";
				
				// The array length must equal the number of placeholders in the query, which holds
				// because each placeholder added to the fragment also added exactly one entry to
				// params.
				String[] args = params.toArray(new String[params.size()]);
				c = db.rawQuery(query, args);
				if(this.moveToFirst(c)) {
					do {
						trackingLog = new PackageTrackingLogModel();
						trackingLog.tracking_log_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.tracking_log_id));
						trackingLog.package_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.package_id));
						trackingLog.sprint_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.sprint_id));
						trackingLog.package_tracking_log_type_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.package_tracking_log_type_id));
						trackingLog.latitude = c.getString(c.getColumnIndex(Table.tracking_logs.columns.latitude));
						trackingLog.longitude = c.getString(c.getColumnIndex(Table.tracking_logs.columns.longitude));
						trackingLog.current_speed = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.current_speed));
						trackingLog.notes = c.getString(c.getColumnIndex(Table.tracking_logs.columns.notes));
						trackingLog.rfid_tag_code = c.getString(c.getColumnIndex(Table.tracking_logs.columns.rfid_tag_code));
						trackingLog.device_time = c.getString(c.getColumnIndex(Table.tracking_logs.columns.device_time));
						trackingLog.boxes = c.getString(c.getColumnIndex(Table.tracking_logs.columns.boxes));
						trackingLog.cases = c.getString(c.getColumnIndex(Table.tracking_logs.columns.cases));
						trackingLog.coolers = c.getString(c.getColumnIndex(Table.tracking_logs.columns.coolers));
						trackingLog.containers = c.getString(c.getColumnIndex(Table.tracking_logs.columns.containers));
						trackingLog.totes = c.getString(c.getColumnIndex(Table.tracking_logs.columns.totes));
						trackingLog.products = c.getString(c.getColumnIndex(Table.tracking_logs.columns.products));
						trackingLog.address = c.getString(c.getColumnIndex(Table.tracking_logs.columns.address));
						trackingLog.address_1 = c.getString(c.getColumnIndex(Table.tracking_logs.columns.address_1));
						trackingLog.address_2 = c.getString(c.getColumnIndex(Table.tracking_logs.columns.address_2));
						trackingLog.city = c.getString(c.getColumnIndex(Table.tracking_logs.columns.city));
						trackingLog.state = c.getString(c.getColumnIndex(Table.tracking_logs.columns.state));
						trackingLog.postal_code = c.getString(c.getColumnIndex(Table.tracking_logs.columns.postal_code));
						trackingLog.quantity = c.getString(c.getColumnIndex(Table.tracking_logs.columns.quantity));
					} while(this.moveToNext(c));
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} finally {
				this.closeCursor(c);
			}		
			this.closeDatabase();
		}		
		return trackingLog;
	}

	/**
	 * Returns the driver's oldest tracking log of any type, ordered by the timestamp column, or
	 * null when the driver has none, driver_id is null, or the database cannot be opened.
	 */
	public PackageTrackingLogModel getOldestTrackingLog(Long driver_id) {
		PackageTrackingLogModel trackingLog = null;
		if(driver_id != null) {
			SQLiteDatabase db = this.getDatabase();
			if(db == null) { return trackingLog; }
			Cursor c = null;
			try {
				// Same column list and oldest-first ordering as getOldestTrackingLogWithTypes,
				// without the type filter; LIMIT 1 means the read loop runs at most once.
				c = db.rawQuery("SELECT " + 
								Table.tracking_logs.columns.tracking_log_id + ", " + 
								Table.tracking_logs.columns.package_id + ", " + 
								Table.tracking_logs.columns.sprint_id + ", " + 
								Table.tracking_logs.columns.package_tracking_log_type_id + ", " + 
								Table.tracking_logs.columns.latitude + ", " + 
								Table.tracking_logs.columns.longitude + ", " + 
								Table.tracking_logs.columns.current_speed + ", " + 
								Table.tracking_logs.columns.notes + ", " + 
								Table.tracking_logs.columns.rfid_tag_code + ", " + 
								Table.tracking_logs.columns.device_time + ", " + 
								Table.tracking_logs.columns.boxes + ", " +
								Table.tracking_logs.columns.cases + ", " +
								Table.tracking_logs.columns.coolers + ", " +
								Table.tracking_logs.columns.containers + ", " +
								Table.tracking_logs.columns.totes + ", " +
								Table.tracking_logs.columns.products + ", " +
								Table.tracking_logs.columns.address + ", " +
								Table.tracking_logs.columns.address_1 + ", " +
								Table.tracking_logs.columns.address_2 + ", " +
								Table.tracking_logs.columns.city + ", " +
								Table.tracking_logs.columns.state + ", " +
								Table.tracking_logs.columns.postal_code + ", " +
								Table.tracking_logs.columns.quantity + " FROM " + 
								Table.tracking_logs.name + " WHERE " + 
								Table.tracking_logs.columns.driver_id + " = ? ORDER BY " + 
								Table.tracking_logs.columns.timestamp + " ASC LIMIT 1", new String[] { Long.toString(driver_id) } );
				if(this.moveToFirst(c)) {
					do {
						trackingLog = new PackageTrackingLogModel();
						trackingLog.tracking_log_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.tracking_log_id));
						trackingLog.package_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.package_id));
						trackingLog.sprint_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.sprint_id));
						trackingLog.package_tracking_log_type_id = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.package_tracking_log_type_id));
						trackingLog.latitude = c.getString(c.getColumnIndex(Table.tracking_logs.columns.latitude));
						trackingLog.longitude = c.getString(c.getColumnIndex(Table.tracking_logs.columns.longitude));
						trackingLog.current_speed = c.getLong(c.getColumnIndex(Table.tracking_logs.columns.current_speed));
						trackingLog.notes = c.getString(c.getColumnIndex(Table.tracking_logs.columns.notes));
						trackingLog.rfid_tag_code = c.getString(c.getColumnIndex(Table.tracking_logs.columns.rfid_tag_code));
						trackingLog.device_time = c.getString(c.getColumnIndex(Table.tracking_logs.columns.device_time));
						trackingLog.boxes = c.getString(c.getColumnIndex(Table.tracking_logs.columns.boxes));
						trackingLog.cases = c.getString(c.getColumnIndex(Table.tracking_logs.columns.cases));
						trackingLog.coolers = c.getString(c.getColumnIndex(Table.tracking_logs.columns.coolers));
						trackingLog.containers = c.getString(c.getColumnIndex(Table.tracking_logs.columns.containers));
						trackingLog.totes = c.getString(c.getColumnIndex(Table.tracking_logs.columns.totes));
						trackingLog.products = c.getString(c.getColumnIndex(Table.tracking_logs.columns.products));
						trackingLog.address = c.getString(c.getColumnIndex(Table.tracking_logs.columns.address));
						trackingLog.address_1 = c.getString(c.getColumnIndex(Table.tracking_logs.columns.address_1));
						trackingLog.address_2 = c.getString(c.getColumnIndex(Table.tracking_logs.columns.address_2));
						trackingLog.city = c.getString(c.getColumnIndex(Table.tracking_logs.columns.city));
						trackingLog.state = c.getString(c.getColumnIndex(Table.tracking_logs.columns.state));
						trackingLog.postal_code = c.getString(c.getColumnIndex(Table.tracking_logs.columns.postal_code));
						trackingLog.quantity = c.getString(c.getColumnIndex(Table.tracking_logs.columns.quantity));
					} while(this.moveToNext(c));
				}
				if(trackingLog != null) {
					Log.d(TAG, "getOldestTrackingLog " +
							"trackingLog=" + trackingLog.tracking_log_id + ", " +
							"package_id=" + trackingLog.package_id + ", " +
							"package_tracking_log_type_id=" + trackingLog.package_tracking_log_type_id
							);
				} else {
					Log.d(TAG, "getOldestTrackingLog none found");
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} finally {
				this.closeCursor(c);
			}		
			this.closeDatabase();
		}		
		return trackingLog;
	}
	
	/**
	 * Deletes one tracking log by its id, usually one returned by getOldestTrackingLog, and then
	 * vacuums. An id that matches no row commits an empty delete.
	 */
	public void deleteTrackingLog(Long tracking_log_id) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.tracking_logs.name + " WHERE " + Table.tracking_logs.columns.tracking_log_id + " = ?", new Object[] {
						tracking_log_id
					}
				);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	} 
	
	/**
	 * Inserts one attachment row and returns its new row id, or -1 when the database cannot be
	 * opened or the insert fails. All three strings must be non-null, because
	 * SQLiteStatement.bindString throws IllegalArgumentException on null and that exception is not
	 * caught here.
	 */
	private long saveAttachment(String absolutePath, String attachment_type, String flags) {
		long attachment_id = -1L;
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return attachment_id; }
		try {
			db.beginTransactionNonExclusive();
			try {
				SQLiteStatement stmt = db.compileStatement("INSERT INTO " + 
						Table.attachments.name + " (" + 
						Table.attachments.columns.absolute_path + ", " + 
						Table.attachments.columns.attachment_type + ", " + 
						Table.attachments.columns.flags + ") VALUES (?, ?, ?)");				
				// Statement parameters are numbered from 1, in the order of the column list above.
				stmt.bindString(1, absolutePath);
				stmt.bindString(2, attachment_type);
				stmt.bindString(3, flags);
				// executeInsert returns the row id of the new row, or -1 on error; that value
				// flows back to the callers, which link the package only when it is above -1.
				attachment_id = stmt.executeInsert();				
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		return attachment_id;
	}

	/**
	 * Links an attachment to a package. Both ids are passed as strings and SQLite applies the
	 * columns' type affinity to them. INSERT OR REPLACE turns a repeated link into an overwrite
	 * instead of an error.
	 */
	private void savePackageAttachment(Long package_id, Long attachment_id) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("INSERT OR REPLACE INTO " + 
						Table.package_attachments.name + " (" + 
						Table.package_attachments.columns.package_id + ", " + 
						Table.package_attachments.columns.attachment_id + ") VALUES (?, ?)", new String[] { 
						Long.toString(package_id), 
						Long.toString(attachment_id) 
				});				
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Stores the file path as a photo attachment with empty flags, then links it to the package.
	 * The two inserts run in separate transactions, so the attachment row is kept even if the link
	 * insert fails.
	 */
	public void savePackagePhotoAttachment(Long package_id, String absolutePath) {
		long attachment_id = this.saveAttachment(absolutePath, AttachmentTypes.PHOTO.getValue(), "");
		if(attachment_id > -1) {
			this.savePackageAttachment(package_id, attachment_id);
		}
	}

	/**
	 * Same two-step flow as the photo variant, with the signature attachment type.
	 */
	public void savePackageSignatureAttachment(Long package_id, String absolutePath) {
		long attachment_id = this.saveAttachment(absolutePath, AttachmentTypes.SIGNATURE.getValue(), "");
		if(attachment_id > -1) {
			this.savePackageAttachment(package_id, attachment_id);
		}
	}

	/**
	 * Same flow, but the caller's description is stored as the attachment type and the caller's
	 * flags are kept as given.
	 */
	public void saveAntechAttachment(Long package_id, String absolutePath, String description, String flags) {
		long attachment_id = this.saveAttachment(absolutePath, description, flags);
		if(attachment_id > -1) {
			this.savePackageAttachment(package_id, attachment_id);
		}
	}
	
	/**
	 * Returns every attachment linked to the package through the link table, in no particular
	 * order since the query has no ORDER BY.
	 */
	public List<PackageAttachmentModel> getPackageAttachments(Long package_id) {
		List<PackageAttachmentModel> attachments = new ArrayList<PackageAttachmentModel>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return attachments; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + 
							Table.attachments.columns.attachment_id + ", " + 
							Table.attachments.columns.attachment_type + ", " + 
							Table.attachments.columns.flags + ", " + 
							Table.attachments.columns.absolute_path + " FROM " + 
							Table.attachments.name + " WHERE " + 
							Table.attachments.columns.attachment_id + " IN " + 
							"(SELECT " + Table.package_attachments.columns.attachment_id + " FROM " + 
							Table.package_attachments.name + " WHERE " + 
							Table.package_attachments.columns.package_id + " = ?)", new String[] {
							Long.toString(package_id)					
			});
			if(this.moveToFirst(c)) {
				do {
					PackageAttachmentModel attachment = new PackageAttachmentModel();
					attachment.attachment_id = c.getLong(c.getColumnIndex(Table.attachments.columns.attachment_id));
					attachment.attachment_type = c.getString(c.getColumnIndex(Table.attachments.columns.attachment_type));
					attachment.absolute_path = c.getString(c.getColumnIndex(Table.attachments.columns.absolute_path));
					attachment.flags = c.getString(c.getColumnIndex(Table.attachments.columns.flags));
					attachments.add(attachment);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return attachments;
	}	

	/**
	 * Deletes the attachment row and every link that points to it in one transaction, then
	 * vacuums. The file at the stored path is not touched here.
	 */
	public void deleteAttachment(Long attachment_id) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.attachments.name + " WHERE " + Table.attachments.columns.attachment_id + " = ?", new String[] { Long.toString(attachment_id) });				
				db.execSQL("DELETE FROM " + Table.package_attachments.name + " WHERE " + Table.package_attachments.columns.attachment_id + " = ?", new String[] { Long.toString(attachment_id) });
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}

	/**
	 * Inserts an incident report and returns its row id, or -1 on failure. The returned id is what
	 * saveIncidentReportImages expects in each image's incident_report_id. sprint_address,
	 * location and description must be non-null for bindString.
	 */
	public long saveIncidentReport(IncidentReportModel incidentReport) {
		long rowId = -1L;
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return rowId; }		
		try {
			db.beginTransactionNonExclusive();
			try {
				
				SQLiteStatement stmt = db.compileStatement("INSERT INTO " + 
						Table.incident_reports.name + " (" +
						Table.incident_reports.columns.driver_id + ", " +
						Table.incident_reports.columns.sprint_address + ", " +
						Table.incident_reports.columns.location + ", " +
						Table.incident_reports.columns.description + ") VALUES (?, ?, ?, ?)");
				// bindLong takes a primitive, so a null driver_id would throw NullPointerException
				// when unboxed.
				stmt.bindLong(1, incidentReport.driver_id);
				stmt.bindString(2, incidentReport.sprint_address);
				stmt.bindString(3, incidentReport.location);
				stmt.bindString(4, incidentReport.description);
				rowId = stmt.executeInsert();
				stmt.close();
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		return rowId;
	}

	/**
	 * Overwrites the stored report with the model's fields, matching on incident_report_id, and
	 * refreshes its timestamp.
	 */
	public void updateIncidentReport(IncidentReportModel incidentReport) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				// datetime() with no arguments is SQLite's current UTC time, so an updated report
				// gets a newer timestamp and getCachedIncidentReport, which returns the oldest,
				// will prefer other reports over it.
				db.execSQL("UPDATE " + Table.incident_reports.name + " SET " +
						Table.incident_reports.columns.driver_id + " = ?, " +
						Table.incident_reports.columns.sprint_address + " = ?, " +
						Table.incident_reports.columns.location + " = ?, " +
						Table.incident_reports.columns.description + " = ?, " +
						Table.incident_reports.columns.timestamp + " = datetime() WHERE " +
						Table.incident_reports.columns.incident_report_id + " = ?", new Object[] { 
						incidentReport.driver_id,
						incidentReport.sprint_address, 
						incidentReport.location, 
						incidentReport.description, 
						incidentReport.incident_report_id 
				});
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}

	/**
	 * Deletes the report row by id, then vacuums. Rows in the image table that reference this
	 * report are not removed by this method.
	 */
	public void deleteIncidentReport(IncidentReportModel incidentReport) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.incident_reports.name + " WHERE " + Table.incident_reports.columns.incident_report_id + " = ?", new Object[] { 
						incidentReport.incident_report_id 
				});				
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}

	/**
	 * Returns the driver's oldest stored incident report by timestamp, or null if there is none.
	 * This method catches SQLException, the broader Android type, where the other read methods
	 * catch SQLiteException.
	 */
	public IncidentReportModel getCachedIncidentReport(Long driver_id) {
		IncidentReportModel incidentReport = null;
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return incidentReport; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " +
					Table.incident_reports.columns.incident_report_id + ", " +
					Table.incident_reports.columns.driver_id + ", " +
					Table.incident_reports.columns.sprint_address + ", " +
					Table.incident_reports.columns.location + ", " +
					Table.incident_reports.columns.description + ", " +
					Table.incident_reports.columns.timestamp + " FROM " +
					Table.incident_reports.name + " WHERE " + 
					Table.incident_reports.columns.driver_id + " = ? ORDER BY " +
					Table.incident_reports.columns.timestamp + " ASC LIMIT 1", new String[] { 
					Long.toString(driver_id)
			});
			if(this.moveToFirst(c)) {
				do {
					incidentReport = new IncidentReportModel();
					incidentReport.incident_report_id = c.getLong(c.getColumnIndex(Table.incident_reports.columns.incident_report_id));
					incidentReport.driver_id = c.getLong(c.getColumnIndex(Table.incident_reports.columns.driver_id));
					incidentReport.sprint_address = c.getString(c.getColumnIndex(Table.incident_reports.columns.sprint_address));
					incidentReport.location = c.getString(c.getColumnIndex(Table.incident_reports.columns.location));
					incidentReport.description = c.getString(c.getColumnIndex(Table.incident_reports.columns.description));
					incidentReport.timestamp = c.getString(c.getColumnIndex(Table.incident_reports.columns.timestamp));
				} while(this.moveToNext(c));
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return incidentReport;		
	}
	
	/**
	 * Inserts one row per image, reusing one compiled statement inside a single transaction, so
	 * the batch commits or rolls back as a whole. The list must be non-null, and every image_path
	 * non-null because of bindString.
	 */
	public void saveIncidentReportImages(List<IncidentReportImageModel> images) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				
				SQLiteStatement stmt = db.compileStatement("INSERT INTO " + 
						Table.incident_report_images.name + " (" + 
						Table.incident_report_images.columns.incident_report_id + ", " +
						Table.incident_report_images.columns.image_path + ") VALUES (?, ?)");
				// Each iteration rebinds both parameters before executeInsert, which replaces the
				// previous image's values on the reused statement.
				for(IncidentReportImageModel incidentReportImage: images) {
					stmt.bindLong(1, incidentReportImage.incident_report_id);
					stmt.bindString(2, incidentReportImage.image_path);
					stmt.executeInsert();
				}
				stmt.close();
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}

	/**
	 * Deletes each image file from storage and then its row. The file deletions happen immediately
	 * and are not undone if a later row delete rolls the transaction back.
	 */
	public void deleteIncidentReportImages(List<String> picFiles) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				for(String picFile: picFiles) {
					// Called before the row delete, so a file may already be gone while its row
					// still exists if the delete that follows fails.
					ImageUtils.deleteFileFullPath(picFile);
					db.execSQL("DELETE FROM " + Table.incident_report_images.name + " WHERE " + Table.incident_report_images.columns.image_path + " = ?", new Object[] {
							picFile 
					});
				}				
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}
	
	/**
	 * Returns the images of one report, newest first by the table's timestamp column.
	 * incidentReport must be non-null.
	 */
	public List<IncidentReportImageModel> getIncidentReportImages(IncidentReportModel incidentReport) {
		List<IncidentReportImageModel> images = new ArrayList<>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return images; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " +
					Table.incident_report_images.columns.incident_report_image_id + ", " +
					Table.incident_report_images.columns.incident_report_id + ", " +
					Table.incident_report_images.columns.image_path + " FROM " + 
					Table.incident_report_images.name + " WHERE " + 
					Table.incident_report_images.columns.incident_report_id + " = ? ORDER BY timestamp DESC", new String[] { 
					Long.toString(incidentReport.incident_report_id) });		
			if(this.moveToFirst(c)) {
				do {
					IncidentReportImageModel image = new IncidentReportImageModel();
					image.incident_report_image_id = c.getLong(c.getColumnIndex(Table.incident_report_images.columns.incident_report_image_id));
					image.incident_report_id = c.getLong(c.getColumnIndex(Table.incident_report_images.columns.incident_report_id));
					image.image_path = c.getString(c.getColumnIndex(Table.incident_report_images.columns.image_path));
					images.add(image);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return images;
	}

	/**
	 * Appends one location sample. vehicle_id must be non-null for bindLong, and latitude,
	 * longitude, vehicle_load_list_id and current_speed non-null for bindString, since they are
	 * all bound as text.
	 */
	public void saveVehicleLocation(VehicleLocationModel vehicleLocation) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				
				SQLiteStatement stmt = db.compileStatement("INSERT INTO " + 
						Table.location_logs.name + " (" + 
						Table.location_logs.columns.vehicle_id + ", " + 
						Table.location_logs.columns.latitude + ", " + 
						Table.location_logs.columns.longitude + ", " + 
						Table.location_logs.columns.vehicle_load_list_id + ", " + 
						Table.location_logs.columns.current_speed + ") VALUES (?, ?, ?, ?, ?)");
				stmt.bindLong(1, vehicleLocation.vehicle_id);
				stmt.bindString(2, vehicleLocation.latitude);
				stmt.bindString(3, vehicleLocation.longitude);
				stmt.bindString(4, vehicleLocation.vehicle_load_list_id);
				stmt.bindString(5, vehicleLocation.current_speed);
				stmt.executeInsert();
				stmt.close();
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Deletes one location sample by location_log_id, typically one returned by
	 * getOldestLocationLog, and vacuums afterwards.
	 */
	public void deleteVehicleLocation(VehicleLocationModel vehicleLocation) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				 db.execSQL("DELETE FROM " + Table.location_logs.name + " WHERE " + Table.location_logs.columns.location_log_id + " = ?", new Object[] { 
						 vehicleLocation.location_log_id 
					}
				);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}

	/**
	 * Returns up to limit location samples, oldest first, across all vehicles. limit must be
	 * non-null because it is unboxed when converted to text for the LIMIT placeholder.
	 */
	public List<VehicleLocationModel> getOldestLocationLog(Integer limit) {
		List<VehicleLocationModel> vehicleLocations = new ArrayList<VehicleLocationModel>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return vehicleLocations; }
		Cursor c = null;
		try {
			// The limit is bound as a parameter; SQLite accepts a bound value in LIMIT, so a limit
			// of 50 returns at most the 50 oldest rows.
			c = db.rawQuery("SELECT " + 
					Table.location_logs.columns.location_log_id + ", " + 
					Table.location_logs.columns.vehicle_id + ", " +
					Table.location_logs.columns.latitude + ", " + 
					Table.location_logs.columns.longitude + ", " +
					Table.location_logs.columns.current_speed + ", " + 
					Table.location_logs.columns.vehicle_load_list_id + ", " +			
					Table.location_logs.columns.timestamp + " FROM " + 
					Table.location_logs.name + " ORDER BY " +
					Table.location_logs.columns.timestamp + " ASC LIMIT ?", new String[] { Integer.toString(limit) });			
			if(this.moveToFirst(c)) {
				do {
					VehicleLocationModel vehicleLocation = new VehicleLocationModel();
					vehicleLocation.location_log_id = c.getLong(c.getColumnIndex(Table.location_logs.columns.location_log_id));
					vehicleLocation.vehicle_id = c.getLong(c.getColumnIndex(Table.location_logs.columns.vehicle_id));
					vehicleLocation.latitude = c.getString(c.getColumnIndex(Table.location_logs.columns.latitude));
					vehicleLocation.longitude = c.getString(c.getColumnIndex(Table.location_logs.columns.longitude));
					vehicleLocation.current_speed = c.getString(c.getColumnIndex(Table.location_logs.columns.current_speed));
					vehicleLocation.vehicle_load_list_id = c.getString(c.getColumnIndex(Table.location_logs.columns.vehicle_load_list_id));
					vehicleLocation.timestamp = c.getLong(c.getColumnIndex(Table.location_logs.columns.timestamp));
					vehicleLocations.add(vehicleLocation);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);			
		}
		this.closeDatabase();
		return vehicleLocations;
	}

	/**
	 * Inserts the route row and returns its id, which becomes the parent key for its bounds and
	 * legs. route.overview_polyline and its points must be non-null.
	 */
	private long saveRoute(SQLiteDatabase db, RouteModel route, int route_index) {
		SQLiteStatement stmt = db.compileStatement("INSERT INTO " + Table.routes.name + " ("
				+ Table.routes.columns.route_index + ", "
				+ Table.routes.columns.overview_polyline 
				+ ") VALUES (?, ?)");
		stmt.bindLong(1, route_index);
		stmt.bindString(2, route.overview_polyline.points);
		long id = stmt.executeInsert();
		stmt.close();
		return id;
	}
	
	/**
	 * Inserts one latitude/longitude pair as doubles and returns its row id; legs, steps and
	 * bounds store these ids instead of the coordinates themselves.
	 */
	private long saveCoordinates(SQLiteDatabase db, CoordinateData cdata) {
		SQLiteStatement stmt = db.compileStatement("INSERT INTO " + Table.coordinates.name + " ("
				+ Table.coordinates.columns.latitude + ", " 
				+ Table.coordinates.columns.longitude
				+ ") VALUES (?, ?)");
		stmt.bindDouble(1, cdata.lat);
		stmt.bindDouble(2, cdata.lng);
		long id = stmt.executeInsert();
		stmt.close();
		return id;		
	}
	
	/**
	 * Stores the coordinate first so its id can be written into the bound row, which also records
	 * the route and whether this is the northeast or the southwest corner.
	 */
	private long saveBounds(SQLiteDatabase db, CoordinateData cdata, long route_id, String bound_type) {
		long coordinate_id = this.saveCoordinates(db, cdata);
		SQLiteStatement stmt = db.compileStatement("INSERT INTO " + Table.bounds.name + " ("
				+ Table.bounds.columns.route_id + ", "
				+ Table.bounds.columns.bound_type + ", "
				+ Table.bounds.columns.coordinate_id
				+ ") VALUES (?, ?, ?)");
		stmt.bindLong(1, route_id);
		stmt.bindString(2, bound_type);
		stmt.bindLong(3, coordinate_id);
		long id = stmt.executeInsert();
		stmt.close();
		return id;
	}

	/**
	 * Stores a distance or duration as text plus numeric value, tagged with field_type, and
	 * returns the row id. getDirectionField reads the value back as text and parses it with
	 * Long.parseLong.
	 */
	private long saveField(SQLiteDatabase db, BaseDirectionFieldModel field, String field_type) {
		SQLiteStatement stmt = db.compileStatement("INSERT INTO " + Table.direction_fields.name + " ("
				+ Table.direction_fields.columns.field_type + ", "
				+ Table.direction_fields.columns.text + ", "
				+ Table.direction_fields.columns.value
				+ ") VALUES (?, ?, ?)");
		stmt.bindString(1, field_type);
		stmt.bindString(2, field.text);
		stmt.bindLong(3, field.value);
		long id = stmt.executeInsert();
		stmt.close();
		return id;
	}
	
	/**
	 * Expands a step's encoded polyline into one row per point, so getCurrentStep can search
	 * individual points with SQL. A null polyline writes nothing.
	 */
	private void saveStepCoordinates(SQLiteDatabase db, String points, long step_id) {
		if(points != null) {
			SQLiteStatement stmt = db.compileStatement("INSERT INTO " + Table.step_coordinates_table.name + " ("
					+ Table.step_coordinates_table.columns.step_id + ", "
					+ Table.step_coordinates_table.columns.latitude + ", "
					+ Table.step_coordinates_table.columns.longitude
					+ ") VALUES (?, ?, ?)");
			
			// PolyUtil.decode turns the encoded string into a list of points in path order; a
			// polyline that decodes to three points produces three rows sharing the same step_id.
			List<LatLng> pts = PolyUtil.decode(points);
			for(LatLng pt: pts) {
				stmt.bindLong(1, step_id);
				stmt.bindDouble(2, pt.latitude);
				stmt.bindDouble(3, pt.longitude);
				stmt.executeInsert();
			}
			
			stmt.close();
		}
	}
	
	/**
	 * Writes the steps of one leg in order, each with its own start and end coordinate rows and
	 * distance and duration field rows. A null list writes nothing.
	 */
	private void saveSteps(SQLiteDatabase db, List<StepModel> steps, long leg_id) {
		if(steps != null) {			
			int step_index = 0;
			for(StepModel step: steps) {
				long start_location_coordinate_id = this.saveCoordinates(db, step.start_location);
				long end_location_coordinate_id = this.saveCoordinates(db, step.end_location);
				long distance_field_id = this.saveField(db, step.distance, "distance");
				long duration_field_id = this.saveField(db, step.duration, "duration");
				
				SQLiteStatement stmt = db.compileStatement("INSERT INTO " + Table.steps_table.name + " ("
						+ Table.steps_table.columns.step_index + ", "
						+ Table.steps_table.columns.leg_id + ", "
						+ Table.steps_table.columns.html_instructions + ", "
						+ Table.steps_table.columns.travel_mode + ", "
						+ Table.steps_table.columns.polyline + ", "
						+ Table.steps_table.columns.start_location_coordinate_id + ", "
						+ Table.steps_table.columns.end_location_coordinate_id + ", "
						+ Table.steps_table.columns.distance_field_id + ", "
						+ Table.steps_table.columns.duration_field_id + ", "
						+ Table.steps_table.columns.maneuver + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");				
				// step_index restarts at 0 for every leg, so a step is identified by its leg_id
				// together with step_index, which is how getStepFromLegWithIndex looks it up.
				stmt.bindLong(1, step_index);
				stmt.bindLong(2, leg_id);
				stmt.bindString(3, step.html_instructions);
				stmt.bindString(4, step.travel_mode);
				stmt.bindString(5, step.polyline.points);
				stmt.bindLong(6, start_location_coordinate_id);
				stmt.bindLong(7, end_location_coordinate_id);
				stmt.bindLong(8, distance_field_id);
				stmt.bindLong(9, duration_field_id);
				// A missing maneuver is stored as an empty string, because bindString rejects
				// null.
				stmt.bindString(10, step.maneuver != null ? step.maneuver : "");
				long id = stmt.executeInsert();
				stmt.close();
				// Called after the step insert so the new step id is known; the encoded polyline
				// is also kept on the step row itself, for getAllPolylines and
				// getCurrentStepByPolylines.
				saveStepCoordinates(db, step.polyline.points, id);
				step_index++;
			}
		}
	}
	
	/**
	 * Writes the legs of one route in order, each with coordinate and field rows, then passes the
	 * new leg id to saveSteps. A null list writes nothing.
	 */
	private void saveLegs(SQLiteDatabase db, List<LegModel> legs, long route_id) {
		if(legs != null) {			
			int leg_index = 0;
			for(LegModel leg: legs) {
				long start_location_coordinate_id = this.saveCoordinates(db, leg.start_location);
				long end_location_coordinate_id = this.saveCoordinates(db, leg.end_location);
				long distance_field_id = this.saveField(db, leg.distance, "distance");
				long duration_field_id = this.saveField(db, leg.duration, "duration");
				SQLiteStatement stmt = db.compileStatement("INSERT INTO " + Table.legs.name + " ("
						+ Table.legs.columns.leg_index + ", "
						+ Table.legs.columns.route_id + ", "
						+ Table.legs.columns.start_address + ", "
						+ Table.legs.columns.end_address + ", "
						+ Table.legs.columns.start_location_coordinate_id + ", "
						+ Table.legs.columns.end_location_coordinate_id + ", "
						+ Table.legs.columns.distance_field_id + ", "
						+ Table.legs.columns.duration_field_id 
						+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
				stmt.bindLong(1, leg_index);			
				stmt.bindLong(2, route_id);
				stmt.bindString(3, leg.start_address);
				stmt.bindString(4, leg.end_address);
				stmt.bindLong(5, start_location_coordinate_id);
				stmt.bindLong(6, end_location_coordinate_id);
				stmt.bindLong(7, distance_field_id);
				stmt.bindLong(8, duration_field_id);
				long leg_id = stmt.executeInsert();
				stmt.close();
				this.saveSteps(db, leg.steps, leg_id);
				leg_index++;
			}
		}
	}
	
	/**
	 * Saves a whole list of directions routes in one transaction and returns the new route ids in
	 * list order; if anything fails the transaction rolls back, yet the ids gathered before the
	 * failure are still returned. routes and each route's bounds must be non-null.
	 */
	public List<Long> saveRoutes(List<RouteModel> routes) {
		List<Long> savedRoutes = new ArrayList<Long>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return savedRoutes; }
		try {
			db.beginTransactionNonExclusive();
			try {
				// route_index is the route's position in the given list and is what
				// getAllPolylines, getCurrentStep and getCurrentStepByPolylines select by. It
				// restarts at 0 on every call, so rows from an earlier call share indexes with the
				// new ones until clearRouteCache deletes them.
				int route_index = 0;
				for(RouteModel route: routes) {
					long route_id = this.saveRoute(db, route, route_index);					
					BoundsModel bounds = route.bounds;
					// Each route gets exactly two bound rows, written in the order northeast then
					// southwest.
					this.saveBounds(db, bounds.northeast, route_id, "northeast");
					this.saveBounds(db, bounds.southwest, route_id, "southwest");
					List<LegModel> legs = route.legs;
					this.saveLegs(db, legs, route_id);
					savedRoutes.add(route_id);
					route_index++;
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		return savedRoutes;
	}
	
	/**
	 * Returns the stored route ids ordered by route_index.
	 */
	public List<Long> getRouteIds() {
		List<Long> routeIds = new ArrayList<Long>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return routeIds; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + Table.routes.columns.route_id + " FROM " + Table.routes.name + " ORDER BY " + Table.routes.columns.route_index + " ASC", new String[] { });						
			if(this.moveToFirst(c)) {
				do {
					long routeId = c.getLong(c.getColumnIndex(Table.routes.columns.route_id));
					routeIds.add(routeId);
				} while(this.moveToNext(c));
			}			
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);			
		}
		this.closeDatabase();
		return routeIds;
	}
	
	/**
	 * Returns the encoded polylines of every step of the route at this index, ordered by leg and
	 * then by step, so drawing them in sequence traces the route from start to end.
	 */
	public List<String> getAllPolylines(int route_index) {
		List<String> lines = new ArrayList<>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return lines; }
		Cursor c = null;
		try {
			String polyline = Table.steps_table.columns.polyline;
			String step_index = Table.steps_table.columns.step_index;
			String leg_index = Table.legs.columns.leg_index;
			c = db.rawQuery("SELECT " +
					"c." + polyline + ", " + 
					"c." + step_index + ", " +
					"b." + leg_index + " FROM " + 
					Table.routes.name + " a INNER JOIN " +
					Table.legs.name + " b ON " +
					"b." + Table.legs.columns.route_id + " = a." + Table.routes.columns.route_id + " INNER JOIN " +
					Table.steps_table.name + " c ON " +
					"c." + Table.steps_table.columns.leg_id + " = " + 
					"b." + Table.legs.columns.leg_id + " WHERE " +
					"a." + Table.routes.columns.route_index + " = ? ORDER BY " +
					"b." + Table.legs.columns.leg_index + " ASC, " +
					"c." + Table.steps_table.columns.step_index + " ASC", new String[] { 
					Integer.toString(route_index) });
			if(this.moveToFirst(c)) {
				do {
					String line = c.getString(c.getColumnIndex(Table.steps_table.columns.polyline));
					lines.add(line);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);			
		}
		this.closeDatabase();
		return lines;
	}

	/**
	 * Looks up one distance or duration field by id and returns null when the id has no row. Runs
	 * on the caller's connection without touching the reference count, so it must only be called
	 * while the caller still holds the database.
	 */
	private BaseDirectionFieldModel getDirectionField(SQLiteDatabase db, Integer field_id) {
		BaseDirectionFieldModel directionField = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + Table.direction_fields.columns.value
					+ ", " + Table.direction_fields.columns.text + " FROM " + Table.direction_fields.name + " WHERE " + Table.direction_fields.columns.field_id + " = ?", new String[] { 
							Integer.toString(field_id)
			});
			if(this.moveToFirst(c)) {
				String value = c.getString(c.getColumnIndex(Table.direction_fields.columns.value));
				String text = c.getString(c.getColumnIndex(Table.direction_fields.columns.text));
				directionField = new BaseDirectionFieldModel();
				directionField.text = text;
				// The value column is read as text and parsed; text that is not a decimal integer
				// would throw NumberFormatException, which is not among the exceptions caught
				// here.
				directionField.value = Long.parseLong(value);
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		return directionField;
	}
	
	/**
	 * Looks up one stored coordinate by id, returning null if missing. Like getDirectionField, it
	 * borrows the caller's open connection.
	 */
	private CoordinateData getCoordinates(SQLiteDatabase db, Integer coordinate_id) {
		CoordinateData coordinate = null;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + 
					Table.coordinates.columns.latitude + ", " + 
					Table.coordinates.columns.longitude + " FROM " + 
					Table.coordinates.name + " WHERE " + 
					Table.coordinates.columns.coordinate_id + " = ?", new String[] { 
					Integer.toString(coordinate_id) 
			});
			if(this.moveToFirst(c)) {
				coordinate = new CoordinateData();
				coordinate.lat = c.getDouble(c.getColumnIndex(Table.coordinates.columns.latitude));
				coordinate.lng = c.getDouble(c.getColumnIndex(Table.coordinates.columns.longitude));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		return coordinate;
	}
	
	/**
	 * Finds the step whose stored polyline point is nearest to the current location on the given
	 * route, but only within a small squared-degree threshold, and rebuilds it with its distance,
	 * duration, and start and end coordinates. It returns null when no point is close enough.
	 */
	public StepModel getCurrentStep(int route_index, Location currentLatLng) {
		StepModel currentStep = null;
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return currentStep; }
		Cursor c = null;
		try {
			// These values are concatenated into the SQL text, not bound, so the distance
			// expression is evaluated by SQLite against every stored point of the route.
			double lat = currentLatLng.getLatitude();
			double lng = currentLatLng.getLongitude();
			// scales the longitude difference so the squared distance is roughly uniform across latitudes
			double fudge = Math.pow(Math.cos(Math.toRadians(lat)), 2);
			// Threshold on the squared, latitude-corrected degree distance. Worked example at
			// latitude 60, where cos is 0.5 and fudge 0.25: a point 0.0002 degrees away in
			// latitude and 0.0004 in longitude scores 0.00000004 + 0.00000016 * 0.25 = 0.00000008,
			// which is under 0.0000001 and so matches.
			double maxDistance = 0.0000001d;
			String distance_col = "distance";
			String step_id = Table.step_coordinates_table.columns.step_id;
			String html_instructions = Table.steps_table.columns.html_instructions;
			String step_index = Table.steps_table.columns.step_index;
			String leg_id = Table.steps_table.columns.leg_id;
			String distance_field_id = Table.steps_table.columns.distance_field_id;
			String duration_field_id = Table.steps_table.columns.duration_field_id;
			String start_location_coordinate_id = Table.steps_table.columns.start_location_coordinate_id;
			String end_location_coordinate_id = Table.steps_table.columns.end_location_coordinate_id;
			String polyline = Table.steps_table.columns.polyline;
			String maneuver = Table.steps_table.columns.maneuver;
			String latitude = Table.step_coordinates_table.columns.latitude;
			String longitude = Table.step_coordinates_table.columns.longitude;
			// Joins route, legs, steps and their points, computes the distance per point, keeps
			// points within the threshold and takes the single closest; the distance alias is
			// reused in WHERE and ORDER BY.
			c = db.rawQuery("SELECT " + 
					"d." + step_id + ", " +
					"c." + html_instructions + ", " + 
					"c." + step_index + ", " +
					"c." + leg_id + ", " + 
					"c." + distance_field_id + ", " +
					"c." + duration_field_id + ", " + 
					"c." + start_location_coordinate_id + ", " + 
					"c." + end_location_coordinate_id + ", " +
					"c." + polyline + ", " +
					"c." + maneuver + ", " +
					"((" + lat + " - d." + latitude + ") * (" + lat + " - d." + Table.step_coordinates_table.columns.latitude + ") + (" + lng + " - d." + longitude + ") * (" + lng + " - d." + Table.step_coordinates_table.columns.longitude + ") * " + fudge + ") as " + distance_col + " FROM " + 
					Table.routes.name + " a INNER JOIN " + 
					Table.legs.name + " b ON " + 
					"b." + Table.legs.columns.route_id + " = a." + Table.routes.columns.route_id + " INNER JOIN " + 
					Table.steps_table.name + " c ON c." + Table.steps_table.columns.leg_id + " = b." + Table.legs.columns.leg_id + " INNER JOIN " +
					Table.step_coordinates_table.name + " d ON d." + Table.step_coordinates_table.columns.step_id + " = c." + Table.steps_table.columns.step_id + " " + 
					"WHERE a." + Table.routes.columns.route_index + " = ? AND " + 
					distance_col + " <= " + maxDistance + " ORDER BY " + distance_col + " ASC LIMIT 1", new String[] { 
					Integer.toString(route_index)
			});
			Integer t_step_id = null;
			String t_html_instructions = null;
			Long t_leg_id = null;
			Long t_step_index = null;
			Integer t_distance_field_id = null;
			Integer t_duration_field_id = null;
			Integer t_start_location_coordinate_id = null;
			Integer t_end_location_coordinate_id = null;
			String t_polyline = null;
			String t_maneuver = null;
			if(this.moveToFirst(c)) {
				do {
					t_step_id = c.getInt(c.getColumnIndex(Table.step_coordinates_table.columns.step_id));
					t_html_instructions = c.getString(c.getColumnIndex(Table.steps_table.columns.html_instructions));
					t_leg_id = c.getLong(c.getColumnIndex(Table.steps_table.columns.leg_id));
					t_step_index = c.getLong(c.getColumnIndex(Table.steps_table.columns.step_index));
					t_distance_field_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.distance_field_id));
					t_duration_field_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.duration_field_id));
					t_start_location_coordinate_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.start_location_coordinate_id));
					t_end_location_coordinate_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.end_location_coordinate_id));
					t_polyline = c.getString(c.getColumnIndex(Table.steps_table.columns.polyline));
					t_maneuver = c.getString(c.getColumnIndex(Table.steps_table.columns.maneuver));
					c.getDouble(c.getColumnIndex(distance_col));
				} while(this.moveToNext(c));
			}		
			// The cursor is closed and cleared before the nested lookups, so the lookups run with
			// no open cursor and the finally block has nothing left to close.
			this.closeCursor(c);
			c = null;
			// t_step_id is set only when a row was found, so it doubles as the found flag; the
			// step's own step_id is not copied onto the returned model.
			if(t_step_id != null) {
				currentStep = new StepModel();
				currentStep.html_instructions = t_html_instructions;
				currentStep.leg_id = t_leg_id;
				currentStep.step_index = t_step_index;
				currentStep.distance = this.getDirectionField(db, t_distance_field_id);
				currentStep.duration = this.getDirectionField(db, t_duration_field_id);
				currentStep.start_location = this.getCoordinates(db, t_start_location_coordinate_id);
				currentStep.end_location = this.getCoordinates(db, t_end_location_coordinate_id);
				currentStep.maneuver = t_maneuver;
				currentStep.polyline = new PolylineModel();
				currentStep.polyline.points = t_polyline;
			}			
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {			
			this.closeCursor(c);
		}		
		this.closeDatabase();
		return currentStep;
	}
	
	/**
	 * Walks the route's steps in leg order and step order and returns the first one whose decoded
	 * polyline passes within 35 meters of the location, rebuilt with its distance, duration and
	 * coordinates, or null if none does.
	 */
	public StepModel getCurrentStepByPolylines(int route_index, Location currentLatLng) {
		StepModel step = null;
		LatLng currentLoc = new LatLng(currentLatLng.getLatitude(), currentLatLng.getLongitude());
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return step; }
		try {
			String polyline = Table.steps_table.columns.polyline;
			String html_instructions = Table.steps_table.columns.html_instructions;
			String step_index = Table.steps_table.columns.step_index;
			String leg_id = Table.steps_table.columns.leg_id;
			String distance_field_id = Table.steps_table.columns.distance_field_id;
			String duration_field_id = Table.steps_table.columns.duration_field_id;
			String start_location_coordinate_id = Table.steps_table.columns.start_location_coordinate_id;
			String end_location_coordinate_id = Table.steps_table.columns.end_location_coordinate_id;
			String maneuver = Table.steps_table.columns.maneuver;
			String leg_index = Table.legs.columns.leg_index;
			// Every step of the route is loaded and decoded in Java, one per row, which trades the
			// per-point SQL search of getCurrentStep for PolyUtil's on-path test.
			Cursor c2 = db.rawQuery("SELECT " +
					"c." + polyline + ", " + 
					"c." + html_instructions + ", " + 
					"c." + step_index + ", " +
					"c." + leg_id + ", " +
					"c." + distance_field_id + ", " + 
					"c." + duration_field_id + ", " +
					"c." + start_location_coordinate_id + ", " +
					"c." + end_location_coordinate_id + ", " +
					"c." + maneuver + ", " +
					"b." + leg_index + " FROM " + 
					Table.routes.name + " a INNER JOIN " + 
					Table.legs.name + " b ON " + 
					"b." + Table.legs.columns.route_id + " = a." + Table.routes.columns.route_id + " INNER JOIN " + 
					Table.steps_table.name + " c ON " + 
					"c." + Table.steps_table.columns.leg_id + " = " + 
					"b." + Table.legs.columns.leg_id + " WHERE " + 
					"a." + Table.routes.columns.route_index + " = ? ORDER BY " + 
					"b." + Table.legs.columns.leg_index + " ASC, " + 
					"c." + Table.steps_table.columns.step_index + " ASC", new String[] { 
					Integer.toString(route_index)
			});
			String t_html_instructions = null;
			Long t_leg_id = null;
			Long t_step_index = null;
			Integer t_distance_field_id = null;
			Integer t_duration_field_id = null;
			Integer t_start_location_coordinate_id = null;
			Integer t_end_location_coordinate_id = null;
			String t_polyline = null;
			String t_maneuver = null;
			if(this.moveToFirst(c2)) {
				do {
					String line = c2.getString(c2.getColumnIndex(Table.steps_table.columns.polyline));					
					List<LatLng> pts = PolyUtil.decode(line);
					// isLocationOnPath with geodesic true treats each segment as a great-circle
					// path and uses a tolerance of 35 meters. The loop breaks on the first hit, so
					// when consecutive steps both pass near the location the earlier one wins.
					if(PolyUtil.isLocationOnPath(currentLoc, pts, true, 35)) {
						t_html_instructions = c2.getString(c2.getColumnIndex(Table.steps_table.columns.html_instructions));
						t_leg_id = c2.getLong(c2.getColumnIndex(Table.steps_table.columns.leg_id));
						t_step_index = c2.getLong(c2.getColumnIndex(Table.steps_table.columns.step_index));
						t_distance_field_id = c2.getInt(c2.getColumnIndex(Table.steps_table.columns.distance_field_id));
						t_duration_field_id = c2.getInt(c2.getColumnIndex(Table.steps_table.columns.duration_field_id));
						t_start_location_coordinate_id = c2.getInt(c2.getColumnIndex(Table.steps_table.columns.start_location_coordinate_id));
						t_end_location_coordinate_id = c2.getInt(c2.getColumnIndex(Table.steps_table.columns.end_location_coordinate_id));
						t_polyline = line;
						t_maneuver = c2.getString(c2.getColumnIndex(Table.steps_table.columns.maneuver));
						pts.clear();
						break;
					}
					pts.clear();
				} while(this.moveToNext(c2));
			}
			
			this.closeCursor(c2);
			
			// t_html_instructions serves as the found flag, so a matching step stored with null
			// instructions is reported as no match.
			if(t_html_instructions != null) {
				step = new StepModel();
				step.html_instructions = t_html_instructions;
				step.leg_id = t_leg_id;
				step.step_index = t_step_index;
				step.distance = this.getDirectionField(db, t_distance_field_id);
				step.duration = this.getDirectionField(db, t_duration_field_id);
				step.start_location = this.getCoordinates(db, t_start_location_coordinate_id);
				step.end_location = this.getCoordinates(db, t_end_location_coordinate_id);
				step.maneuver = t_maneuver;
				step.polyline = new PolylineModel();
				step.polyline.points = t_polyline;
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
		this.closeDatabase();
		return step;
	}
 	
	/**
	 * Loads the step at a given index within a leg, for example the step after the current one by
	 * passing the current step_index plus one, and returns null when that leg has no such step.
	 */
	public StepModel getStepFromLegWithIndex(Long leg_id, Long step_index) {
		StepModel step = null;
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return step; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " +
							Table.steps_table.columns.html_instructions + ", " +
							Table.steps_table.columns.leg_id + ", " +
							Table.steps_table.columns.step_index + ", " +
							Table.steps_table.columns.distance_field_id + ", " +
							Table.steps_table.columns.duration_field_id + ", " +
							Table.steps_table.columns.start_location_coordinate_id + ", " +
							Table.steps_table.columns.end_location_coordinate_id + ", " +
							Table.steps_table.columns.polyline + ", " +
							Table.steps_table.columns.maneuver + " FROM " +
							Table.steps_table.name + " WHERE " +
							Table.steps_table.columns.leg_id + " = ? AND " +
							Table.steps_table.columns.step_index + " = ? LIMIT 1", new String[] {
							Long.toString(leg_id),
							Long.toString(step_index)
		});
		String t_html_instructions = null;
		Long t_leg_id = null;
		Long t_step_index = null;
		Integer t_distance_field_id = null;
		Integer t_duration_field_id = null;
		Integer t_start_location_coordinate_id = null;
		Integer t_end_location_coordinate_id = null;
		String t_polyline = null;
		String t_maneuver = null;
		if(this.moveToFirst(c)) {
			do {
				t_html_instructions = c.getString(c.getColumnIndex(Table.steps_table.columns.html_instructions));
				t_leg_id = c.getLong(c.getColumnIndex(Table.steps_table.columns.leg_id));
				t_step_index = c.getLong(c.getColumnIndex(Table.steps_table.columns.step_index));
				t_distance_field_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.distance_field_id));
				t_duration_field_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.duration_field_id));
				t_start_location_coordinate_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.start_location_coordinate_id));
				t_end_location_coordinate_id = c.getInt(c.getColumnIndex(Table.steps_table.columns.end_location_coordinate_id));
				t_polyline = c.getString(c.getColumnIndex(Table.steps_table.columns.polyline));
				t_maneuver = c.getString(c.getColumnIndex(Table.steps_table.columns.maneuver));
			} while(this.moveToNext(c));
		}
		this.closeCursor(c);
		// Built only when a row was read; the nested lookups reuse this method's open connection
		// before it is released below.
		if(t_html_instructions != null) {
			step = new StepModel();
			step.html_instructions = t_html_instructions;
			step.leg_id = t_leg_id;
			step.step_index = t_step_index;
			step.distance = this.getDirectionField(db, t_distance_field_id);
			step.duration = this.getDirectionField(db, t_duration_field_id);
			step.start_location = this.getCoordinates(db, t_start_location_coordinate_id);
			step.end_location = this.getCoordinates(db, t_end_location_coordinate_id);
			step.maneuver = t_maneuver;
			step.polyline = new PolylineModel();
			step.polyline.points = t_polyline;			
		}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {			
			this.closeCursor(c);
		}		
		this.closeDatabase();
		return step;
	}
	
	/**
	 * Empties all seven route cache tables in one transaction, so no half-deleted route survives,
	 * and then vacuums. Other tables are not touched.
	 */
	public void clearRouteCache() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.routes.name);
				db.execSQL("DELETE FROM " + Table.bounds.name);
				db.execSQL("DELETE FROM " + Table.legs.name);
				db.execSQL("DELETE FROM " + Table.coordinates.name);
				db.execSQL("DELETE FROM " + Table.direction_fields.name);
				db.execSQL("DELETE FROM " + Table.steps_table.name);
				db.execSQL("DELETE FROM " + Table.step_coordinates_table.name);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}
	
	/**
	 * Stores one message with its priority. Both values are passed as strings, so content is
	 * stored as text and priority is converted by the column's type affinity. The timestamp column
	 * is not written here; getMessages and clearMessagesOlderThan filter on it.
	 */
	public void saveMessage(int priority, String content) {
		DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("INSERT INTO " + 
						Table.messages.name + " (" + 
						Table.messages.columns.priority + ", " + 
						Table.messages.columns.message_content + ") VALUES (?, ?)", new String[] { 
						Integer.toString(priority),
						content 
				});
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Deletes messages whose stored timestamp is at or before the given epoch milliseconds, then
	 * vacuums.
	 */
	public void clearMessagesOlderThan(long timestamp) {
		String timestampStr = DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), timestamp, "yyyy-MM-dd HH:mm:ss");
		Log.d(TAG, "clearMessagesOlderThan=" + timestampStr);
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				// The comparison is between text values; it works because "yyyy-MM-dd HH:mm:ss"
				// strings of the same zone sort in chronological order, so both sides must be GMT
				// text in that exact format.
				String stmt = "DELETE FROM " + Table.messages.name + " WHERE " + Table.messages.columns.timestamp + " <= '" + timestampStr + "'";
				db.execSQL(stmt, new String[] { });
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}

	/**
	 * Returns messages stamped at or after the given epoch milliseconds, highest priority first
	 * and newest first within a priority.
	 */
	public List<MessageDataModel> getMessages(long timestamp) {
		String timestampStr = DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), timestamp, "yyyy-MM-dd HH:mm:ss");
		List<MessageDataModel> messages = new ArrayList<MessageDataModel>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return messages; }
		Cursor c = null;
		try {
			// Same text comparison as clearMessagesOlderThan, inclusive here: a message stamped
			// exactly at the cutoff is returned by this method and also deleted by that one.
			String stmt = "SELECT " + 
					Table.messages.columns.priority + ", " + 
					Table.messages.columns.message_content + ", " + 
					Table.messages.columns.timestamp + " FROM " + 
					Table.messages.name + " WHERE " + 
					Table.messages.columns.timestamp + " >= '" + timestampStr + "'" + " ORDER BY " + 
					Table.messages.columns.priority + " DESC, " +  
					Table.messages.columns.timestamp + " DESC";
			c = db.rawQuery(stmt, new String[] { });
			if(this.moveToFirst(c)) {
				do {
					Long priority = c.getLong(c.getColumnIndex(Table.messages.columns.priority));
					String content = c.getString(c.getColumnIndex(Table.messages.columns.message_content));
					String c_timestamp = c.getString(c.getColumnIndex(Table.messages.columns.timestamp));
					MessageDataModel message = new MessageDataModel();
					message.priority = priority;
					message.content = content;					
					// The stored GMT text is converted back to epoch milliseconds so callers can
					// compare it with System.currentTimeMillis values.
					message.timestamp = DateUtils.dateStringToMillis(TimeZone.getTimeZone("GMT"), c_timestamp, "yyyy-MM-dd HH:mm:ss");
					messages.add(message);
					Log.d(TAG, "getMessages priority=" + priority + ", content=" + content + ", timestamp=" + c_timestamp);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return messages;
	}
	
	/**
	 * Writes the opening hours of one location using the caller's connection and transaction. A
	 * null or empty map writes nothing.
	 */
	private void saveOperatingHours(SQLiteDatabase db, Long operating_location_id, Map<String, OperatingHourModel> operating_hours) {
		if(operating_hours == null) { return; }
		if(operating_hours.size() == 0 ) { return; }
		
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO " + 
				Table.operating_hours.name + " (" + 
				Table.operating_hours.columns.operating_hour_id + ", " + 
				Table.operating_hours.columns.operating_location_id + ", " + 
				Table.operating_hours.columns.weekday + ", " + 
				Table.operating_hours.columns.opening_hour + ", " + 
				Table.operating_hours.columns.closing_hour + 
				") VALUES (" + 
				"?, ?, ?, ?, ?" + 
				")");
		
		// Each map key is the hour row's id as decimal text; Long.parseLong throws
		// NumberFormatException on anything else, and that is not caught by
		// saveOperatingLocations. INSERT OR REPLACE lets repeated saves overwrite rows with the
		// same id.
		for(String operating_hour_id: operating_hours.keySet()) {
			OperatingHourModel operating_hour = operating_hours.get(operating_hour_id);
			stmt.bindLong(1, Long.parseLong(operating_hour_id));
			stmt.bindLong(2, operating_location_id);
			stmt.bindLong(3, operating_hour.weekday);
			stmt.bindString(4, operating_hour.opening_hour);
			stmt.bindString(5, operating_hour.closing_hour);
			stmt.executeInsert();
		}
		
		stmt.close();
	}
	
	/**
	 * Writes or replaces one operating location and, if the insert succeeds, its opening hours,
	 * all within the caller's transaction.
	 */
	private void saveOperatingLocation(SQLiteDatabase db, Long operating_location_id, OperatingLocationModel operating_location) {
		// Defaults used when either coordinate is missing or empty, so both are stored as 0 rather
		// than storing one real value and one zero.
		String latitude = "0";
		String longitude = "0";
		if(operating_location != null) {
			if(
					operating_location.latitude != null &&
					operating_location.longitude != null &&
					operating_location.latitude.length() > 0 &&
					operating_location.longitude.length() > 0
			) {
				latitude = operating_location.latitude;
				longitude = operating_location.longitude;
			}
		}
		// A null location returns here, before any statement is compiled, so nothing is written
		// for it.
		if(operating_location == null) { return; }
		SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO " + 
				Table.operating_locations.name + " (" +
				Table.operating_locations.columns.operating_location_id + ", " +
				Table.operating_locations.columns.location_name + ", " + 
				Table.operating_locations.columns.inactive + ", " + 
				Table.operating_locations.columns.start_date + ", " + 
				Table.operating_locations.columns.location_photo + ", " + 
				Table.operating_locations.columns.latitude + ", " + 
				Table.operating_locations.columns.longitude + ", " + 
				Table.operating_locations.columns.address_1 + ", " + 
				Table.operating_locations.columns.address_2 + ", " + 
				Table.operating_locations.columns.city + ", " + 
				Table.operating_locations.columns.state + ", " + 
				Table.operating_locations.columns.postal_code + ") VALUES (" + 
				"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" + 
				")");
		stmt.bindLong(1, operating_location_id);
		stmt.bindString(2, operating_location.location_name);
		stmt.bindLong(3, operating_location.inactive);
		stmt.bindString(4, operating_location.start_date);
		stmt.bindString(5, operating_location.location_photo != null ? operating_location.location_photo : "");
		// Coordinates arrive as text and are parsed before binding; non-numeric text throws
		// NumberFormatException. location_name, start_date, address_1, city, state and postal_code
		// must be non-null for bindString, while photo and address_2 fall back to empty strings.
		stmt.bindDouble(6, Double.parseDouble(latitude));
		stmt.bindDouble(7, Double.parseDouble(longitude));
		stmt.bindString(8, operating_location.address_1);
		stmt.bindString(9, operating_location.address_2 != null ? operating_location.address_2 : "");
		stmt.bindString(10, operating_location.city);
		stmt.bindString(11, operating_location.state);
		stmt.bindString(12, operating_location.postal_code);
		long result = stmt.executeInsert();
		stmt.close();
		// executeInsert returns -1 on failure, in which case the hours are skipped so they are not
		// written for a location row that was not saved.
		if(result > -1L) {
			this.saveOperatingHours(db, operating_location_id, operating_location.operating_hours);
		}
	}
	
	/**
	 * Saves every location in the map in one transaction, parsing each key as the location id. A
	 * null or empty map returns before a connection is taken.
	 */
	public void saveOperatingLocations(Map<String, OperatingLocationModel> operating_locations) {
		if(operating_locations == null) { return; }
		if(operating_locations.size() == 0 ) { return; }
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				for(String operating_location_id: operating_locations.keySet()) {
					this.saveOperatingLocation(db, Long.parseLong(operating_location_id), operating_locations.get(operating_location_id));
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Returns the stored location with its address and coordinates, or null if the id has no row.
	 * operating_location_id must be non-null.
	 */
	public OperatingLocationModel getOperatingLocation(Long operating_location_id) {
		OperatingLocationModel operatingLocation = null;
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return operatingLocation; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " +
							Table.operating_locations.columns.operating_location_id + ", " +
							Table.operating_locations.columns.location_name + ", " + 
							Table.operating_locations.columns.inactive + ", " + 
							Table.operating_locations.columns.start_date + ", " + 
							Table.operating_locations.columns.location_photo + ", " + 
							Table.operating_locations.columns.latitude + ", " + 
							Table.operating_locations.columns.longitude + ", " + 
							Table.operating_locations.columns.address_1 + ", " + 
							Table.operating_locations.columns.address_2 + ", " + 
							Table.operating_locations.columns.city + ", " + 
							Table.operating_locations.columns.state + ", " + 
							Table.operating_locations.columns.postal_code + " FROM " + 
							Table.operating_locations.name + " WHERE " +
							Table.operating_locations.columns.operating_location_id + " = ?", new String[] { Long.toString(operating_location_id) });
			// The id and opening hours are not copied onto the returned model; only the columns
			// read below are set.
			if(this.moveToFirst(c)) {
				operatingLocation = new OperatingLocationModel();
				operatingLocation.location_name = c.getString(c.getColumnIndex(Table.operating_locations.columns.location_name));
				operatingLocation.inactive = c.getInt(c.getColumnIndex(Table.operating_locations.columns.inactive));
				operatingLocation.start_date = c.getString(c.getColumnIndex(Table.operating_locations.columns.start_date));
				operatingLocation.location_photo = c.getString(c.getColumnIndex(Table.operating_locations.columns.location_photo));
				operatingLocation.latitude = c.getString(c.getColumnIndex(Table.operating_locations.columns.latitude));
				operatingLocation.longitude = c.getString(c.getColumnIndex(Table.operating_locations.columns.longitude));
				operatingLocation.address_1 = c.getString(c.getColumnIndex(Table.operating_locations.columns.address_1));
				operatingLocation.address_2 = c.getString(c.getColumnIndex(Table.operating_locations.columns.address_2));
				operatingLocation.city = c.getString(c.getColumnIndex(Table.operating_locations.columns.city));
				operatingLocation.state = c.getString(c.getColumnIndex(Table.operating_locations.columns.state));
				operatingLocation.postal_code = c.getString(c.getColumnIndex(Table.operating_locations.columns.postal_code));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return operatingLocation;
	}
	
	/**
	 * Appends offered load lists in one transaction with plain INSERT, so saving the same offers
	 * twice stores them twice unless deleteOfferCache runs first. Every value is passed as text.
	 */
	public void saveOfferLoadListItems(List<OfferLoadDetailsItem> items) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				for(OfferLoadDetailsItem item: items) {
					db.execSQL("INSERT INTO " + 
							Table.offer_load_items.name + " (" + 
							Table.offer_load_items.columns.vehicle_load_list_id + ", " + 
							Table.offer_load_items.columns.delivery_date + ", " + 
							Table.offer_load_items.columns.operating_location_id + ", " + 
							Table.offer_load_items.columns.server_url + ", " + 
							Table.offer_load_items.columns.total_packages + ", " + 
							Table.offer_load_items.columns.zone_number + ", " + 
							Table.offer_load_items.columns.driver_id + 
							") VALUES (" + 
							"?, ?, ?, ?, ?, ?, ?" + ")", new String[] { 
							item.vehicle_load_list_id, 
							item.delivery_date,
							item.operating_location_id, 
							item.server_url, 
							item.total_packages, 
							item.zone_number, 
							item.driver_id 
					});					
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Returns cached offers that are addressed to the logged-in driver or to driver id 0, for the
	 * driver's operating location and the current server. With no user data in AppData it returns
	 * an empty list without opening the database.
	 */
	public List<OfferLoadDetailsItem> getOfferedLoadlists() {
		List<OfferLoadDetailsItem> items = new ArrayList<OfferLoadDetailsItem>();
		AppData appData = AppData.getInstance();
		UserData userData = appData.getUserData();
		// userData must already be loaded into AppData; its driver and location ids are turned
		// into text to match the query parameters.
		if(userData != null) {
			String driver_id = Long.toString(userData.driver_id);
			String operating_location = Long.toString(userData.operating_location_id);
			String base_url = UserDataUtils.getBaseUrl(this.context);
			SQLiteDatabase db = this.getDatabase();
			if(db == null) { return items; }
			Cursor c = null;
			try {				
				// ORDER BY driver_id ascending places offers stored with driver id 0 ahead of the
				// driver's own.
				c = db.rawQuery("SELECT " +
						Table.offer_load_items.columns.vehicle_load_list_id + ", " +
						Table.offer_load_items.columns.delivery_date + ", " +
						Table.offer_load_items.columns.operating_location_id + ", " +
						Table.offer_load_items.columns.server_url + ", " +
						Table.offer_load_items.columns.total_packages + ", " +
						Table.offer_load_items.columns.zone_number + ", " + 
						Table.offer_load_items.columns.driver_id + " FROM " + 
						Table.offer_load_items.name + " WHERE (" + 
						Table.offer_load_items.columns.driver_id + " = ? OR " +
						Table.offer_load_items.columns.driver_id + " = 0) AND " + 
						Table.offer_load_items.columns.operating_location_id + " = ?" +
						" ORDER BY " + 
						Table.offer_load_items.columns.driver_id + " ASC", new String[] { driver_id, operating_location });
				if(this.moveToFirst(c)) {
					do {
						OfferLoadDetailsItem item = new OfferLoadDetailsItem();
						item.vehicle_load_list_id = c.getString(c.getColumnIndex(Table.offer_load_items.columns.vehicle_load_list_id));
						item.delivery_date = c.getString(c.getColumnIndex(Table.offer_load_items.columns.delivery_date));
						item.operating_location_id = c.getString(c.getColumnIndex(Table.offer_load_items.columns.operating_location_id));
						item.server_url = c.getString(c.getColumnIndex(Table.offer_load_items.columns.server_url));
						item.total_packages = c.getString(c.getColumnIndex(Table.offer_load_items.columns.total_packages));
						item.zone_number = c.getString(c.getColumnIndex(Table.offer_load_items.columns.zone_number));
						item.driver_id = c.getString(c.getColumnIndex(Table.offer_load_items.columns.driver_id));
						// only offers that belong to the current server are listed
						if(base_url.indexOf(item.server_url) > -1) {
							items.add(item);
						}
						
					} while(this.moveToNext(c));
				}
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} finally {
				this.closeCursor(c);			
			}
			this.closeDatabase();
		}
		return items;
	}
	
	/**
	 * Drops every cached offer, whichever driver or server it came from, and then vacuums.
	 */
	public void deleteOfferCache() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.offer_load_items.name);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}

	/**
	 * Appends checklist items with plain INSERT in one transaction; deleteVehicleChecklistCache
	 * clears the old items. The list must be non-null.
	 */
	public void saveVehicleChecklist(List<VehicleTypeChecklistItemModel> vehicle_type_checklist) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				for(VehicleTypeChecklistItemModel item: vehicle_type_checklist) {					
					db.execSQL("INSERT INTO " + 
							Table.vehicle_checklist.name + " (" + 
							Table.vehicle_checklist.columns.vehicle_type_checklist_id + ", " + 
							Table.vehicle_checklist.columns.description + ", " + 
							Table.vehicle_checklist.columns.detailed_description + ", " + 
							Table.vehicle_checklist.columns.sort_order + 
							") VALUES (?, ?, ?, ?)", 
							new String[] { 
							Long.toString(item.vehicle_type_checklist_id), 
							item.description, 
							item.detailed_description, 
							Long.toString(item.sort_order) 
					});	
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Returns every cached checklist item, grouped alphabetically by description and then ordered
	 * by sort_order within a description.
	 */
	public List<VehicleTypeChecklistItemModel> getVehicleChecklist() {
		List<VehicleTypeChecklistItemModel> checklist = new ArrayList<VehicleTypeChecklistItemModel>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return checklist; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + 
							Table.vehicle_checklist.columns.vehicle_type_checklist_id + ", " + 
							Table.vehicle_checklist.columns.description + ", " + 
							Table.vehicle_checklist.columns.detailed_description + ", " +
							Table.vehicle_checklist.columns.sort_order + " FROM " +
							Table.vehicle_checklist.name + " ORDER BY " + 
							Table.vehicle_checklist.columns.description + " ASC, " + 
							Table.vehicle_checklist.columns.sort_order + " ASC", new String[] {});			
			if(this.moveToFirst(c)) {
				do {
					VehicleTypeChecklistItemModel item = new VehicleTypeChecklistItemModel();
					item.vehicle_type_checklist_id = c.getLong(c.getColumnIndex(Table.vehicle_checklist.columns.vehicle_type_checklist_id));
					item.description = c.getString(c.getColumnIndex(Table.vehicle_checklist.columns.description));
					item.detailed_description = c.getString(c.getColumnIndex(Table.vehicle_checklist.columns.detailed_description));
					item.sort_order = c.getInt(c.getColumnIndex(Table.vehicle_checklist.columns.sort_order));
					checklist.add(item);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return checklist;
	}
	
	/**
	 * Removes every cached checklist item and vacuums.
	 */
	public void deleteVehicleChecklistCache() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.vehicle_checklist.name);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}

	/**
	 * Returns the stored file path of every attachment, linked to a package or not.
	 */
	public List<String> getPackageAttachments() {
		List<String> attachments = new ArrayList<String>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return attachments; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + Table.attachments.columns.absolute_path + " FROM " + Table.attachments.name, new String[] { });
			if(this.moveToFirst(c)) {
				do {
					String absolute_path = c.getString(c.getColumnIndex(Table.attachments.columns.absolute_path));
					attachments.add(absolute_path);
				} while(this.moveToNext(c));				
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return attachments;
	}
	
	/**
	 * Returns the file path of every stored incident report image, across all reports.
	 */
	public List<String> getIncidentReportAttachments() {
		List<String> attachments = new ArrayList<String>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return attachments; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + Table.incident_report_images.columns.image_path + " FROM " + Table.incident_report_images.name, new String[] { 
			});
			if(this.moveToFirst(c)) {
				do {
					String image_path = c.getString(c.getColumnIndex(Table.incident_report_images.columns.image_path));
					attachments.add(image_path);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return attachments;		
	}
	
	/**
	 * Concatenates attachment paths and incident image paths, in that order; each of the two
	 * lookups opens and releases its own connection, so the two reads are not one consistent
	 * snapshot.
	 */
	public List<String> getActiveImages() {
		List<String> activeImages = new ArrayList<String>();
		activeImages.addAll(this.getPackageAttachments());
		activeImages.addAll(this.getIncidentReportAttachments());		
		return activeImages;
	}

	/**
	 * Deletes every stored tracking log type and vacuums; saveTrackingLogTypes does not clear old
	 * rows itself.
	 */
	public void clearTrackingLogTypes() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.tracking_log_types.name, new Object[] {
				});
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}

	/**
	 * Inserts each id-to-code pair of the table in one transaction, in whatever order the
	 * Hashtable enumerates its keys.
	 */
	public void saveTrackingLogTypes(Hashtable<String, String> package_tracking_log_types) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				Enumeration<String> keys = package_tracking_log_types.keys();
				while(keys.hasMoreElements()) {
					String id = keys.nextElement();
					String code = package_tracking_log_types.get(id);
					db.execSQL("INSERT INTO " + 
							Table.tracking_log_types.name + " (" + 
							Table.tracking_log_types.columns.tracking_log_type_id + ", " +
							Table.tracking_log_types.columns.tracking_log_code + 
							") VALUES (?, ?)", new String[] {
							id, 
							code
					});
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}
	
	/**
	 * Rebuilds the id-to-code table from the stored rows. Hashtable rejects null keys and values,
	 * so a row with a null id or code would throw NullPointerException on put.
	 */
	public Hashtable<String, String> getTrackingLogTypes() {
		Hashtable<String, String> package_tracking_log_types = new Hashtable<String, String>(); 
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return package_tracking_log_types; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " +
					Table.tracking_log_types.columns.tracking_log_type_id + ", " +
					Table.tracking_log_types.columns.tracking_log_code+ " FROM " + 
					Table.tracking_log_types.name, new String[] { 
			});
			if(this.moveToFirst(c)) {
				do {
					String id = c.getString(c.getColumnIndex(Table.tracking_log_types.columns.tracking_log_type_id));
					String code = c.getString(c.getColumnIndex(Table.tracking_log_types.columns.tracking_log_code));
					package_tracking_log_types.put(id, code);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return package_tracking_log_types;
	}

	/**
	 * Appends the associate packages with plain INSERT in one transaction; clearAssociatePackages
	 * removes earlier rows.
	 */
	public void saveAssociatePackages(List<AssociatePackageDataModel> packages) {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			// The list position is stored as package_index so getAssociatePackages returns
			// packages in the order they were given. It starts at 0 on every call, so rows from
			// separate calls share index values.
			int package_index = 0;
			try {
				for(AssociatePackageDataModel pack: packages) {
					db.execSQL("INSERT INTO " + 
							Table.associate_packages.name + " (" +
							Table.associate_packages.columns.sprint_address_id + ", " + 
							Table.associate_packages.columns.sprint_id + ", " + 
							Table.associate_packages.columns.company_name + ", " + 
							Table.associate_packages.columns.address_1 + ", " + 
							Table.associate_packages.columns.address_2 + ", " + 
							Table.associate_packages.columns.city + ", " + 
							Table.associate_packages.columns.state + ", " + 
							Table.associate_packages.columns.postal_code + ", " + 
							Table.associate_packages.columns.package_id + ", " + 
							Table.associate_packages.columns.status + ", " + 
							Table.associate_packages.columns.package_index + 
							") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { 
							Long.toString(pack.sprint_address_id),
							Long.toString(pack.sprint_id),
							pack.company_name, 
							pack.address_1, 
							pack.address_2, 
							pack.city, 
							pack.state, 
							pack.postal_code,
							Long.toString(pack.package_id),
							pack.status, 
							Integer.toString(package_index) 
					});
					package_index++;
				}
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
	}

	/**
	 * Returns all associate packages ordered by the stored package_index.
	 */
	public List<AssociatePackageDataModel> getAssociatePackages() {
		List<AssociatePackageDataModel> packages = new ArrayList<>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return packages; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + 
						Table.associate_packages.columns.sprint_address_id + ", " + 
						Table.associate_packages.columns.sprint_id + ", " +
						Table.associate_packages.columns.company_name + ", " +
						Table.associate_packages.columns.address_1 + ", " + 
						Table.associate_packages.columns.address_2 + ", " +
						Table.associate_packages.columns.city + ", " +
						Table.associate_packages.columns.state + ", " +
						Table.associate_packages.columns.postal_code + ", " +
						Table.associate_packages.columns.package_id + ", " +
						Table.associate_packages.columns.status + " FROM " +
						Table.associate_packages.name + " ORDER BY " +
						Table.associate_packages.columns.package_index + " ASC", new String[] { });
			if(this.moveToFirst(c)) {
				do {
					AssociatePackageDataModel pack = new AssociatePackageDataModel();
					pack.sprint_address_id = c.getLong(c.getColumnIndex(Table.associate_packages.columns.sprint_address_id));					
					pack.sprint_id = c.getLong(c.getColumnIndex(Table.associate_packages.columns.sprint_id));
					pack.company_name = c.getString(c.getColumnIndex(Table.associate_packages.columns.company_name));
					pack.address_1 = c.getString(c.getColumnIndex(Table.associate_packages.columns.address_1));
					pack.address_2 = c.getString(c.getColumnIndex(Table.associate_packages.columns.address_2));
					pack.city = c.getString(c.getColumnIndex(Table.associate_packages.columns.city));
					pack.state = c.getString(c.getColumnIndex(Table.associate_packages.columns.state));
					pack.postal_code = c.getString(c.getColumnIndex(Table.associate_packages.columns.postal_code));
					pack.package_id = c.getLong(c.getColumnIndex(Table.associate_packages.columns.package_id));
					pack.status = c.getString(c.getColumnIndex(Table.associate_packages.columns.status));
					packages.add(pack);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return packages;
	}

	/**
	 * Deletes every associate package row and vacuums.
	 */
	public void clearAssociatePackages() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.associate_packages.name, new Object[]{});
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}
	
	/**
	 * Writes one stage row per address for the package and action type, through the given
	 * connection. It does not open or close the database itself, so it must be called while the
	 * caller holds the connection, as saveLoadList does within its transaction. A null package or
	 * list writes nothing.
	 */
	public void saveSprintStages(SQLiteDatabase db, PackageDataModel pack, List<MultistageAddonAddressModel> address) {
		if(pack == null) { return; }
		if(address == null) { return; }
		for(int index = 0; index < address.size(); index++) {
			// The statement is compiled once per address. INSERT OR IGNORE means a row that the
			// table's constraints reject as a duplicate is skipped instead of failing the load
			// list transaction.
			SQLiteStatement stmt = db.compileStatement("INSERT OR IGNORE INTO " +
					Table.sprint_stages.name + " (" + 
					Table.sprint_stages.columns.package_id + ", " + 
					Table.sprint_stages.columns.action_type + ", " + 
					Table.sprint_stages.columns.stage_index + ", " + 
					Table.sprint_stages.columns.is_done + ", " + 
					Table.sprint_stages.columns.address_1 + ", " + 
					Table.sprint_stages.columns.address_2 + ", " + 
					Table.sprint_stages.columns.city + ", " + 
					Table.sprint_stages.columns.state + ", " + 
					Table.sprint_stages.columns.postal_code + ", " + 
					Table.sprint_stages.columns.latitude + ", " + 
					Table.sprint_stages.columns.longitude + 
					") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.bindLong(1, pack.package_id);
			stmt.bindString(2, pack.action_type);
			// The stage index is the address's position in the list, and every stage starts as not
			// done (0); toggleSprintStage and getSprintStages rely on both.
			stmt.bindLong(3, index);
			stmt.bindLong(4, 0);
			Log.d(TAG, "saveSprintStages package_id=" + pack.package_id + ", action_type=" + pack.action_type + ", index=" + index);
			MultistageAddonAddressModel addressModel = address.get(index);
			// A null address_2 is stored as "". The other address fields must be non-null, since
			// bindString rejects null. latitude and longitude are bound as text.
			stmt.bindString(5, addressModel.address_1);
			stmt.bindString(6, addressModel.address_2 != null ? addressModel.address_2 : "");
			stmt.bindString(7, addressModel.city);
			stmt.bindString(8, addressModel.state);
			stmt.bindString(9, addressModel.postal_code);
			stmt.bindString(10, addressModel.latitude);
			stmt.bindString(11, addressModel.longitude);
			long id = stmt.executeInsert();
			stmt.close();
			Log.d(TAG, "saveSprintStages package_id=" + pack.package_id + ", step_id=" + id);
		}
	}
	
	/**
	 * Sets is_done on the stage whose index equals the package's active_step, for the package's id
	 * and action type, and returns how many rows changed, which is 0 when no such stage exists. A
	 * null package returns 0 before a connection is taken.
	 */
	public int toggleSprintStage(PackageDataModel pack, int is_done) {
		int rows_affected = 0;
		if(pack == null) { return rows_affected; }
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return rows_affected; }
		try {
			db.beginTransactionNonExclusive();
			try {
				Log.d(TAG, "toggleSprintStage package_id=" + pack.package_id + ", active_step=" + pack.active_step + ", is_done=" + is_done);
				// Package id, stage index and action type together pick out one stage, matching
				// how saveSprintStages keys the rows it writes.
				SQLiteStatement stmt = db.compileStatement("UPDATE " + 
						Table.sprint_stages.name + " " + 
						"SET " + 
						Table.sprint_stages.columns.is_done + " = ?" +
						"WHERE " + 
						Table.sprint_stages.columns.package_id + " = ? AND " + 
						Table.sprint_stages.columns.stage_index + " = ? AND " +
						Table.sprint_stages.columns.action_type + " = ? ");
				stmt.bindLong(1, is_done);
				stmt.bindLong(2, pack.package_id);
				stmt.bindLong(3, pack.active_step);
				stmt.bindString(4, pack.action_type);
				// executeUpdateDelete returns the number of changed rows; if the update throws,
				// rows_affected stays 0 and the transaction rolls back.
				rows_affected = stmt.executeUpdateDelete();
				Log.d(TAG, "toggleSprintStage rows_affected=" + rows_affected);
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
		return rows_affected;
	}

	/**
	 * Returns the unfinished stages of the package for its action type, in stage order; stages
	 * marked done by toggleSprintStage are left out. pack must be non-null.
	 */
	public List<MultistageAddonAddressModel> getSprintStages(PackageDataModel pack) {
		// A CopyOnWriteArrayList iterates over a snapshot, so a caller can remove stages from the
		// returned list while looping over it without a ConcurrentModificationException.
		List<MultistageAddonAddressModel> sprintStages = new CopyOnWriteArrayList<>();
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return sprintStages; }
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + 
						Table.sprint_stages.columns.address_1 + ", " + 
						Table.sprint_stages.columns.address_2 + ", " + 
						Table.sprint_stages.columns.city + ", " + 
						Table.sprint_stages.columns.state + ", " + 
						Table.sprint_stages.columns.postal_code + ", " + 
						Table.sprint_stages.columns.is_done + ", " + 
						Table.sprint_stages.columns.stage_index + ", " + 
						Table.sprint_stages.columns.latitude + ", " +  
						Table.sprint_stages.columns.longitude + " FROM " + 
						Table.sprint_stages.name + " WHERE " + 
						Table.sprint_stages.columns.package_id + " = ? AND " + 
						Table.sprint_stages.columns.action_type + " = ? AND " + 
						Table.sprint_stages.columns.is_done + " = 0 " +
						"ORDER BY " + 
						Table.sprint_stages.columns.stage_index + " ASC", new String[] { 
				Long.toString(pack.package_id), 
				pack.action_type 
			});
			if(this.moveToFirst(c)) {
				do {
					String address_1 = c.getString(c.getColumnIndex(Table.sprint_stages.columns.address_1));
					String address_2 = c.getString(c.getColumnIndex(Table.sprint_stages.columns.address_2));
					String city = c.getString(c.getColumnIndex(Table.sprint_stages.columns.city));
					String state = c.getString(c.getColumnIndex(Table.sprint_stages.columns.state));
					String postal_code = c.getString(c.getColumnIndex(Table.sprint_stages.columns.postal_code));
					c.getInt(c.getColumnIndex(Table.sprint_stages.columns.is_done));
					Integer stage_index = c.getInt(c.getColumnIndex(Table.sprint_stages.columns.stage_index));
					String latitude = c.getString(c.getColumnIndex(Table.sprint_stages.columns.latitude));
					String longitude = c.getString(c.getColumnIndex(Table.sprint_stages.columns.longitude));
					MultistageAddonAddressModel addressModel = new MultistageAddonAddressModel();
					addressModel.address_1 = address_1;
					addressModel.address_2 = address_2;
					addressModel.city = city;
					addressModel.state = state;
					addressModel.postal_code = postal_code;
					addressModel.stage_index = stage_index;
					addressModel.latitude = latitude;
					addressModel.longitude = longitude;
					sprintStages.add(addressModel);
				} while(this.moveToNext(c));
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} finally {
			this.closeCursor(c);
		}
		this.closeDatabase();
		return sprintStages;
	}
	
	/**
	 * Deletes every sprint stage row for all packages, and then vacuums.
	 */
	public void clearSprintStages() {
		SQLiteDatabase db = this.getDatabase();
		if(db == null) { return; }
		try {
			db.beginTransactionNonExclusive();
			try {
				db.execSQL("DELETE FROM " + Table.sprint_stages.name, new Object[] { });
				db.setTransactionSuccessful();
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			}
			db.endTransaction();
		} catch (IllegalStateException | SQLiteException iex) {
			iex.printStackTrace();
		}
		this.closeDatabase();
		this.vacuum();
	}
}
