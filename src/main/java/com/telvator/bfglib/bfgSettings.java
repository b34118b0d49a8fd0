/*
 * Keeps the library's settings in one in-memory Hashtable on a singleton and persists it to a
 * named preferences store through bfgUtils. initialize() creates the table, loads saved values,
 * and registers for app pause and stop notifications so that the table is saved then.
 * loadDefaultFile() then fills keys that are still missing from a bundled JSON resource. The
 * static getters read through the singleton and return the caller's default when it does not exist
 * yet or when the stored type does not fit. set() changes only memory and posts a change
 * notification until write() persists. writeToJSON and readFromJSON convert nested
 * Hashtable/Vector trees to and from JSON, and they type each array by its first element.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings {
	private static final String TAG = "bfgSettings";

	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED"; // When fired, user info has {"key":<name of setting>, "value":Object}, value may be null if setting has been deleted.	
	
	/**
	 * loadFromPrefs and saveToPrefs both pass this store name, so settings that are saved are read
	 * back under the same name.
	 */
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";

	public static final String BFG_SETTING_UID = "UID";

	public static final String BFG_SETTING_RATING_USED = "rating_happened";
	public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
	public static final String BFG_SETTING_RATING_URL = "rating_url";
	public static final String BFG_SETTING_REVIEW_URL = "review_url";

	public static final String BFG_SETTING_MID = "MID";

	public static final String BFG_SETTING_VMODE = "vmode";
	
	public static final String BFG_SETTING_SERVER = "server_domain";

	public static final String BFG_SETTING_SESSION_ID = "session_id";
	public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
	public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
	
	public static final String BFG_SETTING_GAME_ID = "game_id";
	public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";

	public static final String BFG_SETTING_PLAYHAVEN_TOKEN = "token";
	public static final String BFG_SETTING_PLAYHAVEN_SECRET = "secret";
	public static final String BFG_SETTING_PLAYHAVEN_PROJECT_NUMBER = "projectNumber";
	public static final String BFG_SETTING_PLAYHAVEN_DEBUG_MODE = "play_haven_debug";

	public static final String BFG_SETTING_APPLE_APP_ID = "app_id";

	// Stored difference between the device clock and the server clock, in milliseconds.
	public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";

	public static final String BFG_SETTING_APP_STORE = "app_store";
	public static final String BFG_SETTING_STORE_KEY = "android_store_key";	
	public static final String BFG_SETTING_STARTUP_PACKAGE_VER = "package_version";	
	public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";
	
	public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
	
	public static final String BFG_SETTING_PUSH_ID = "push_id";

	// For Kochava tracking:
	public static final String BFG_SETTING_KOCHAVA = "kochava";
	/**
	 * This constant has the same string as BFG_SETTING_APPLE_APP_ID, so at the top level of the
	 * table both constants address one entry.
	 */
	public static final String BFG_SETTING_KOCHAVA_APP_ID = "app_id";

	public static final String BFG_SETTING_HASOFFERS = "hasoffers";
	
	public static final String BFG_SETTING_BFGUDID = "BFGUDID";

	public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "prompts";
	
	public static final String BFG_SETTING_KONTAGENT = "kontagent";
	
	public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
	
	// Reporting Server Related settings
	public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";

	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";
	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";

	public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";

	public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";

	public static final String BFG_SETTING_GDN = "bfg_gdn";
	public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";

	public static final String BFG_SETTING_DEVICE_SERVICE_DBG = "device_service";
	public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mobile_service";
	public static final String BFG_SETTING_PURCHASE_SERVICE_DBG = "purchase_service";
	public static final String BFG_SETTING_REPORTING_SERVICE_DBG = "reporting_service";
	
	public static final String BFG_SETTING_WEEKLY_SPECIALS = "weekly_specials";
	
	public final static String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
	public final static String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
	public final static String BFGPROMODASHBOARD_SETTING_TIMEOUT= "dashboard_timeout";
	
	public static final String BFG_SETTING_MESSAGE_ENV = "message_env";
	
	/**
	 * Stays null until initialize(), so every static accessor returns its default or does nothing
	 * before that call.
	 */
	private static bfgSettings sharedInstance;
	
	/**
	 * Only unregisters the observers. sharedInstance stays set, so a later initialize() keeps the
	 * existing table and registers again.
	 */
	public static void destroy() {
		if (sharedInstance != null) {
			NSNotificationCenter.defaultCenter().removeObserver(sharedInstance);
		}
	}
	
	/**
	 * Any stored object is converted with toString(); for example, a stored Long 42 gives "42".
	 */
	public static String getString(String key, String defaultValue) {
		String value = defaultValue;
		
		Object o = get(key);
		if(o != null) {
			value = o.toString();
		}
		
		return value;
	}
	
	/**
	 * A String such as "12" is parsed; a non-numeric String throws NumberFormatException to the
	 * caller. A Number is narrowed: Double 3.9 gives 3, and Long 4294967297 gives 1. Any other
	 * type, such as Boolean, gives the default.
	 */
	public static int getInteger(String key, int defaultValue) {
		int value = defaultValue;
		
		Object o = get(key);
		if(o instanceof String) {
			value = Integer.valueOf((String) o).intValue();
		}
		else if (o instanceof Number) {
			value = ((Number)o).intValue();
		}
		
		return value;
	}
	
	/**
	 * Uses the same rules as getInteger, except that a String must parse as a long.
	 */
	public static long getLong(String key, long defaultValue) {
		long value = defaultValue;
		
		Object o = get(key);
		if(o instanceof String) {
			value = Long.valueOf((String) o).longValue();
		}
		else if (o instanceof Number) {
			value = ((Number)o).longValue();
		}
		
		return value;
	}

	/**
	 * Double.valueOf also accepts forms such as "1e3", which gives 1000.0.
	 */
	public static double getDouble(String key, double defaultValue) {
		double value = defaultValue;
		
		Object o = get(key);
		if(o instanceof String) {
			value = Double.valueOf((String) o).doubleValue();
		}
		else if (o instanceof Number) {
			value = ((Number)o).doubleValue();
		}
		
		return value;
	}
	
	/**
	 * Returns the stored Vector only when it is non-empty and its first element is a Hashtable;
	 * later elements are not checked. An empty Vector gives the default.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<Hashtable<String, Object> > getDictionaryArray(String key, Vector<Hashtable<String, Object> > defaultValue) {
		Vector<Hashtable<String, Object> > value = defaultValue;
		
		Object o = get(key);
		if(o instanceof Vector<?>) {
			Vector <?> valueArray = (Vector <?>) o;
			if (valueArray.size() > 0 && valueArray.elementAt(0) instanceof Hashtable) {
				value = (Vector<Hashtable<String, Object>>) o;
			}			
		}
		
		return value;
	}

	/**
	 * Any Vector is returned without checking its elements, so a Vector of Numbers fails only when
	 * an element is read as a String.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<String> getStringVector(String key, Vector<String> defaultValue) {
		Vector<String> value = defaultValue;
		
		Object o = get(key);
		if(o instanceof Vector<?>) {
			value = (Vector<String>) o;
		}
		
		return value;
	}

	/**
	 * Reads the table directly through bfgUtils.readBooleanFromDictionary instead of get(), so
	 * that helper decides how stored values convert.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		return sharedInstance != null ? bfgUtils.readBooleanFromDictionary(sharedInstance.settings, key, defaultValue) : defaultValue;
	}

	/**
	 * Returns the live stored object, so changing a returned Vector or Hashtable changes the
	 * in-memory settings.
	 */
	public static Object get(String key) {
		final bfgSettings inst = bfgSettings.getSharedInstance();
		return (inst != null) ? inst.settings.get(key) : null;
	}

	/**
	 * A Hashtable cannot hold null and set() removes the key instead of storing null, so a null
	 * here always means the key is absent.
	 */
	public static Object get(String key, Object defaultValue) {
		Object value = null;

		final bfgSettings inst = bfgSettings.getSharedInstance();
		
		if(inst != null) {
			value = inst.settings.get(key);
		}

		return (value != null) ? value : defaultValue;
	}
	
	/**
	 * A null value deletes the key. The notification is posted even when the key was already
	 * absent, and nothing reaches the preferences store until write().
	 */
	public static void set(String key, Object value) {
		final bfgSettings inst = bfgSettings.getSharedInstance();

		if(inst != null) {
			if(value != null) {
				inst.settings.put(key, value);
			} else {
				inst.settings.remove(key);
			}
			
			Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
			userInfo.put("key", key);
			// On deletion "value" is left out, because a Hashtable cannot hold null.
			if (value != null) {
				userInfo.put("value", value);
			}
			NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, userInfo);
			if (NSNotificationCenter.defaultCenter() != null) {
				NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
			}
		}
	}

	/**
	 * Persists the whole table; it does nothing before initialize().
	 */
	public static void write() {
		bfgSettings inst = bfgSettings.getSharedInstance();

		if(inst != null)
			inst.saveToPrefs();
	}

	private static bfgSettings getSharedInstance() {
		return sharedInstance;
	}

	/**
	 * A second call keeps the existing table but calls addObserver again.
	 */
	public static void initialize() {
		if(sharedInstance == null) {
			sharedInstance = new bfgSettings();
			if(sharedInstance != null)
			{
				// The empty table is created first so that readFromPrefs gets a non-null table,
				// and its result replaces the settings field.
				sharedInstance.settings = new Hashtable<String, Object>();
				sharedInstance.loadFromPrefs();
			}
		}
		
		if (sharedInstance != null) {
			NSNotificationCenter defaultCenter = NSNotificationCenter.defaultCenter();
			if (defaultCenter != null) {
				// The second argument names the method that is called on sharedInstance, so it
				// must match notificationResignation; pausing or stopping the app then saves the
				// settings.
				defaultCenter.addObserver(sharedInstance, "notificationResignation", "bfg_app_pause", null);
				defaultCenter.addObserver(sharedInstance, "notificationResignation", "bfg_app_stop", null);
			}
		}
	}

	/**
	 * Call this after initialize(); before that it is ignored.
	 */
	public static void loadDefaultFile(String filename) {
		bfgSettings inst = bfgSettings.getSharedInstance();
		
		if(inst != null) {
			inst.loadDefaults(filename);
		}
	}
	
	private Hashtable<String, Object> settings;

	private void loadFromPrefs() {
		settings = bfgUtils.readFromPrefs(bfgManager.getWorkingContext(), BFGLIB_PREFERENCES, settings);
	}

	public void saveToPrefs() {
		bfgUtils.writeToPrefs(bfgManager.getWorkingContext(), BFGLIB_PREFERENCES, settings);
	}

	public void notificationResignation(NSNotification notification) {
		write();
	}

	/**
	 * Values already stored take precedence. For example, if the preferences hold vmode=1 and the
	 * file holds vmode=0, vmode stays 1, while keys found only in the file are added. If settings
	 * is null, the parsed table itself becomes the settings.
	 */
	public void loadDefaults(String filename) {
		Hashtable<String, Object> jsonSettings = bfgUtils.getJSONObjectFromRes(filename);
		if (jsonSettings != null) {
			if (settings == null) {
				settings = jsonSettings;
			} else {
				for (String key : jsonSettings.keySet()) {
					Object jsonSetting = jsonSettings.get(key);
					Object currentSetting = settings.get(key);
					if (currentSetting == null) {
						settings.put(key, jsonSetting);
					}
				}
			}
		}
	}
	
	
	public static String writeToJSON(Hashtable<String, Object> table) {
		return writeJSONObject(table).toString();
	}

	/**
	 * Nested Hashtables become objects. A Vector is typed by its first element: Strings and
	 * Hashtables are copied one by one, and Numbers or Booleans go through JSONArray(Collection).
	 * A non-empty Vector that starts with any other type writes nothing for its key. The first
	 * exception ends the loop, and the keys written so far are returned.
	 */
	@SuppressWarnings("unchecked")
	private static JSONObject writeJSONObject(Hashtable<String, Object> table) {
		JSONObject jsonTable = new JSONObject();
		
		try {
			// The key set comes from a clone, so the loop iterates a snapshot of the keys, while
			// the values are still read from the live table.
			Set<String> keys = ((Hashtable<String, Object>) table.clone()).keySet();
			for (String key : keys) {
				Object object = table.get(key);
				
				if (object instanceof Hashtable) {
					jsonTable.put(key, writeJSONObject((Hashtable<String, Object>)object));
				} else if (object instanceof Vector) {
					Vector vector = (Vector) object;
					if (vector.size() > 0) {
						Object child = vector.elementAt(0);
						if (child instanceof String) {
							// Only the first element was checked; each element is put as it is.
							Vector<String> array = (Vector<String>) object;
							JSONArray jsonArray = new JSONArray();
							for (int i = 0; i < array.size(); i++) {
								jsonArray.put(array.elementAt(i));
							}
							jsonTable.put(key, jsonArray);
						} else if (child instanceof Hashtable) {
							Vector<Hashtable<String, Object> > hashtableArray = (Vector<Hashtable<String, Object>>) object;
							JSONArray jsonArray = new JSONArray();
							for (int i = 0; i < hashtableArray.size(); i++) {
								jsonArray.put(writeJSONObject(hashtableArray.elementAt(i)));
							}
							jsonTable.put(key, jsonArray);
						} else if (child instanceof Number || child instanceof Boolean) {
							jsonTable.put(key, new JSONArray(vector));
						}
					} else {
						// An empty Vector has no first element to check, so it is always written
						// as [].
						jsonTable.put(key, new JSONArray());
					}
				} else {
					// Strings, Numbers and Booleans go straight into the JSONObject.
					jsonTable.put(key, object);
				}
			}
		} catch (Exception e) {
		}
		
		return jsonTable;
	}
	

	/**
	 * Adds the parsed keys into the given table and overwrites keys that already exist. If
	 * jsonString is null, the table is returned unchanged, and it may be null.
	 */
	public static Hashtable<String, Object> readFromJSON(String jsonString, Hashtable<String, Object> table) {
		JSONObject jsonTable = null;
		
		if (jsonString != null) {
			try {
				jsonTable = new JSONObject(jsonString);
				table = parseJSONObject(jsonTable, table);
			} catch (Exception e) {
				// do nothing if jsonString was not properly parsed into a JSONObject
			}
			
			// Text that is not an object is retried as an array and stored under "unnamed-array";
			// for example, "[1,2]" gives {"unnamed-array": Vector[1,2]}.
			if (jsonTable == null) { // didn't convert to JSONObject, try JSON Array then
				try {
					JSONArray jsonArray = new JSONArray(jsonString);
					jsonTable = new JSONObject();
					jsonTable.put("unnamed-array", jsonArray);
					table = parseJSONObject(jsonTable, table);
				} catch (Exception e) {
				}
			}
		}
		return table;
	}

	
	/**
	 * Creates the table when it is null. Nested objects become Hashtables recursively, and values
	 * that are neither arrays nor objects are stored as they are, including JSONObject.NULL. If an
	 * element cast fails, for example a non-object after an object in an array, the catch ends the
	 * parse with only the keys added so far.
	 */
	@SuppressWarnings("unchecked")
	private static Hashtable<String, Object> parseJSONObject(JSONObject json, Hashtable<String, Object> table) {
		if (table == null) {
			table = new Hashtable<String, Object>();
		}
		
		try {
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				Object keyObject = keys.next();
				if (keyObject instanceof String) {
					String key = (String) keyObject;
					
					Object object = json.get(key);
					Object tableObject = null;
					
					if (object instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray) object;
						int size = jsonArray.length();
						Vector vector = new Vector();
						if (size > 0) {
							Object child = jsonArray.get(0);
							// Every element is stringified, so ["a",5] gives ["a","5"].
							if (child instanceof String) {
								for (int i = 0; i < size; i++) {
									String childObject = jsonArray.get(i).toString();
									vector.add(childObject);
								}
							} else if (child instanceof JSONObject) {
								for (int i = 0; i < size; i++) {
									JSONObject jsonObject = (JSONObject)jsonArray.get(i);
									Hashtable<String, Object> dictionary = parseJSONObject(jsonObject, null);
									vector.add(dictionary);
								}
							} else if (child instanceof Number || child instanceof Boolean) {
								for (int i = 0; i < size; i++) {
									vector.add(jsonArray.get(i));
								}
							}
						}
						// Arrays whose first element is of another kind, such as a nested array,
						// are stored as an empty Vector.
						tableObject = vector;
					} else if (object instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject)object;
						Hashtable<String, Object> dictionary = parseJSONObject(jsonObject, null);
						if (dictionary != null && dictionary instanceof Hashtable<?,?>) {
							tableObject = dictionary;
						}
					} else {
						tableObject = object;
					}
					
					
					if (tableObject != null) {
						table.put(key, tableObject);
					}
				}
			}
		} catch (Exception e) {
		}
		
		return table;
	}
}
