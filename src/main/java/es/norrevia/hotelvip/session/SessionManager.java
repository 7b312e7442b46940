package es.norrevia.hotelvip.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import es.norrevia.hotelvip.beans.HVUser;

/**
 * Keeps the signed-in guest (HVUser) in the default preferences as Gson JSON, so it survives restarts.
 */
public class SessionManager {

	private static final String KEY_USER = "HOTELVIP_USER";

	private final Context context;

	public SessionManager(Context context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void saveUser(HVUser user) {
		preferences().edit().putString(KEY_USER, new Gson().toJson(user)).commit();
	}

	/**
	 * Returns null when no user is saved.
	 */
	public HVUser getUser() {
		String json = preferences().getString(KEY_USER, null);
		return json == null ? null : new Gson().fromJson(json, HVUser.class);
	}

	public void clear() {
		preferences().edit().remove(KEY_USER).commit();
	}
}
