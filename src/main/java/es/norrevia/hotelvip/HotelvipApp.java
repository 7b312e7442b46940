/*
 * The application object for the app. It keeps a static reference to itself and a session manager,
 * and stores the chosen hotel, push device token and language in default shared preferences. On
 * startup it turns on crash reporting and records the latest created, started or resumed activity.
 * It also signs in anonymously with Firebase and keeps the current Firebase user from an
 * auth-state listener. Saving a user or a device token starts SendTokenTask, which reports the
 * token to the server. The colour getters read the stored hotel's colour list and fall back to
 * AppConfig defaults.
 */
package es.norrevia.hotelvip;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.callenex.icarsdk.IcarSDK_Settings;

import es.norrevia.hotelvip.api.HotelApiV5;
import es.norrevia.hotelvip.beans.HVUser;
import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.hotelvip.config.AppConfig;
import es.norrevia.hotelvip.session.SessionManager;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelvipApp extends MultiDexApplication {


	private FirebaseAuth firebaseAuth;
	private FirebaseAuth.AuthStateListener authListener;
	/**
	 * Set only by the auth-state listener registered in onCreate, so it stays null until the
	 * anonymous sign-in completes.
	 */
	private com.google.firebase.auth.FirebaseUser firebaseUser;

	/**
	 * Held weakly so that tracking an activity does not stop a finished activity from being
	 * garbage collected.
	 */
	private WeakReference<Activity> currentActivity = null;

	/**
	 * Assigned in onCreate, so getInstance and getAppContext return null before the application
	 * has been created.
	 */
	private static HotelvipApp instance;

	public static HotelvipApp getInstance() {

		return instance;
	}

	private SessionManager sessionManager;

	/**
	 * Builds the drawable name from the hex string without '#' in lowercase, so "#1A2B3C" looks up
	 * hotelvip_top_1a2b3c. An unknown colour falls back to the drawable for
	 * AppConfig.DEFAULT_TOP_COLOUR. If that drawable is missing too, the result is 0.
	 */
	private int getTopDrawableId(String colour){

		if (colour.startsWith("#"))
			colour = colour.substring(1, colour.length());

		int resourceId = getResources().getIdentifier("hotelvip_top_" + colour.toLowerCase(), "drawable", getPackageName());

		// getIdentifier returns 0 when there is no drawable for this colour
		if (resourceId <= 0)
			resourceId = getResources().getIdentifier("hotelvip_top_" + AppConfig.DEFAULT_TOP_COLOUR.toLowerCase(), "drawable", getPackageName());

		return resourceId;

	}

	public static Context getAppContext() {
		return HotelvipApp.instance;
	}


	private void setupIcarLicense(){
		IcarSDK_Settings.getInstance().setIcarLicenseKey(this, "YOUR_ICAR_LICENSE_KEY");
	}

	/**
	 * Starting the token send after saving lets the server link the stored device token to the
	 * newly saved user.
	 */
	public void saveUser(HVUser _user){
		sessionManager.saveUser(_user);
		new SendTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void saveHotel(Hotel _hotel){

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor spe = sp.edit();

		spe.putString("HOTELVIP_HOTEL", _hotel.getJson());
		spe.commit();

	}

	/**
	 * The sent flag is reset to false so that a new token counts as unsent until SendTokenTask
	 * gets result code 0 for it.
	 */
	public void saveDeviceToken(String _token){

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor spe = sp.edit();

		spe.putString("HOTELVIP_DEVICETOKEN", _token);
		spe.putBoolean("HOTELVIP_DEVICETOKEN_SENDED", false);
		spe.commit();

		new SendTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Returns null if no activity has been recorded yet or if the recorded one has been garbage
	 * collected.
	 */
	public Activity getCurrentActivity(){
		return currentActivity != null ? currentActivity.get() : null;
	}

	// Not getUser(): the framework's ContextWrapper already has a getUser() of its own.
	public HVUser getHVUser(){
		return sessionManager.getUser();
	}

	/**
	 * Calls checkUser directly and waits for its response, so this method blocks its caller for
	 * the whole request. A missing saved token, a negative result code, a response without
	 * "hvuser" or any exception leaves user null, and the session is then cleared. Otherwise the
	 * fresh user is saved, and saving also starts a token send.
	 */
	public void refreshUser(){

		HVUser user = null;
		try {

			HVUser savedUser = getHVUser();

			if (savedUser != null && savedUser.getToken() != null){

                HotelApiV5 api = new HotelApiV5();
                String response = api.checkUser(savedUser.getToken());
                int resultCode = api.parseResultCode(response);

                // Any non-negative code counts as success here, while SendTokenTask accepts only
                // exactly 0.
                if (resultCode >= 0){

                    JSONObject jsonResponse = new JSONObject(response);

                    if (jsonResponse.has("hvuser")){
                        String sUser = jsonResponse.getJSONObject("hvuser").toString();
                        Gson gson = new Gson();
                        user = gson.fromJson(sUser, HVUser.class);
                    }

                }

            }

        } catch (Exception e){
			e.printStackTrace();
		}

		if (user == null)
		    clearSession();
		else
		    saveUser(user);

	}

	/**
	 * Builds a new list on every call in the order es, en, fr, de, it, using an anonymous
	 * ArrayList subclass.
	 */
	public List<String> getLanguages() {
		return new ArrayList<String>() {{
			add("es");
			add("en");
			add("fr");
			add("de");
			add("it");
		}};
	}

	public String getDefaultLanguage() {

		return "en";

	}

	/**
	 * With nothing stored, the device locale's language is used, and it is replaced by "en" if it
	 * is not supported. For example, a device set to "pt" with no saved value gets "en".
	 */
	public String getSavedLanguage() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String lang = sp.getString("HOTELVIP_LANG", Locale.getDefault().getLanguage());

		if (!getLanguages().contains(lang)) {
			lang = getDefaultLanguage();
		}

		return lang;
	}

	/**
	 * Changes the JVM default locale and updates the application resources' configuration in
	 * place, so strings looked up after this call use the saved language.
	 */
	public void applyLanguage() {

		String lang = getSavedLanguage();

			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = getApplicationContext().getResources().getConfiguration();
			config.setLocale(locale);
			getApplicationContext().createConfigurationContext(config);

			getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());

	}

	public void clearSession(){
		sessionManager.clear();
	}

	public void removeHotel(){

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor spe = sp.edit();
		spe.remove("HOTELVIP_HOTEL");
		spe.commit();

	}

	public void readSavedHotelJson(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String json = sp.getString("HOTELVIP_HOTEL", null);
	}

	/**
	 * Reads and parses the stored JSON on every call, and each colour getter calls it. Returns
	 * null when no hotel is stored or the JSON does not parse.
	 */
	public Hotel getHotel(){

		Hotel hotel = null;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String json = sp.getString("HOTELVIP_HOTEL", null);

		if (json != null){
			try {
				hotel = new Hotel(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return hotel;

	}

	public String getFirebaseUserId() {

		if (firebaseUser != null)
			return firebaseUser.getUid();
		else
			return null;

	}

	public String getDeviceToken() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String token = sp.getString("HOTELVIP_DEVICETOKEN", null);

		return token;

	}

	/**
	 * Sends the Firebase user id and device token for the saved user on a background thread, then
	 * calls onTokenSent on the main thread.
	 */
	public class SendTokenTask extends AsyncTask<Void,Void,Integer> {

		private final HotelApiV5 api = new HotelApiV5();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return sendDeviceTokenInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onTokenSent(result);
		}

		/**
		 * Nothing is sent unless the Firebase user id, saved user and device token are all
		 * non-null. The sent flag becomes true only when the result code is exactly 0. Exceptions
		 * are printed and swallowed, which leaves the flag false.
		 */
		protected Integer sendDeviceTokenInBackground(Void... params) {

			int ret = 0;

			try {

				String fireBaseUserId = HotelvipApp.getInstance().getFirebaseUserId();
				HVUser user = HotelvipApp.getInstance().getHVUser();
				String deviceToken = HotelvipApp.getInstance().getDeviceToken();

				if (fireBaseUserId != null && user != null && deviceToken != null) {

					String response = api.updateUserToken(user.getToken(), fireBaseUserId, deviceToken);

					boolean tokenSent = api.parseResultCode(response) == 0;

					if (tokenSent) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor spe = sp.edit();
						spe.putBoolean("HOTELVIP_DEVICETOKEN_SENDED", true);
						spe.commit();
					}

				}

			} catch (Exception e){
				e.printStackTrace();
			}

			return ret;

		}

		/**
		 * Empty here. A subclass can override it to act once the send has finished.
		 */
		protected void onTokenSent(Integer result) {

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Only the first call stores the reference, so a later onCreate keeps the original
		// instance.
		if (HotelvipApp.instance == null){
			HotelvipApp.instance = this;
		}

		if (sessionManager == null){
			sessionManager = new SessionManager(this);
		}

		CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(false).build();

		Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build());

		// Only create, start and resume replace the reference, and pause, stop and destroy leave
		// it as it is. getCurrentActivity can therefore return a paused or stopped activity until
		// another one replaces it or it is collected.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {
				currentActivity = new WeakReference(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
				currentActivity = new WeakReference(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				currentActivity = new WeakReference(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) { }

			@Override
			public void onActivityStopped(Activity activity) { }

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

			@Override
			public void onActivityDestroyed(Activity activity) { }
		});

		firebaseAuth = FirebaseAuth.getInstance();

		authListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(FirebaseAuth firebaseAuth) {

				firebaseUser = firebaseAuth.getCurrentUser();

				Log.d("HotelvipApp", firebaseUser != null ? "onAuthStateChanged:signed_in:" + firebaseUser.getUid() : "onAuthStateChanged:signed_out");

			}
		};

		// The listener is added before signInAnonymously so that the sign-in result reaches
		// firebaseUser. Until then getFirebaseUserId returns null and SendTokenTask sends nothing.
		firebaseAuth.addAuthStateListener(authListener);
		firebaseAuth.signInAnonymously();

		setupIcarLicense();

	}

	/**
	 * The platform calls onTerminate only in emulated process environments, not on production
	 * devices, so this listener removal cannot be relied on.
	 */
	@Override
	public void onTerminate() {

		if (authListener != null)
			firebaseAuth.removeAuthStateListener(authListener);

		super.onTerminate();

	}

	/**
	 * Uses the hotel's first colour, or AppConfig.DEFAULT_PRIMARY_COLOUR_HEX when there is none.
	 */
	public int getTopDrawable(){

		String pcolor = AppConfig.DEFAULT_PRIMARY_COLOUR_HEX;

		Hotel hotel = getHotel();

		if (hotel != null && hotel.getColours() != null && hotel.getColours().size() > 0 && hotel.getColours().get(0) != null) {
			pcolor = hotel.getColours().get(0);
		}

		return getTopDrawableId(pcolor);

	}

	/**
	 * Colour n comes from index n-1 of the hotel's list, and the getters below use indices 1, 2
	 * and 3. The list must be long enough and the entry non-null, so a two-entry list gives hotel
	 * primary and secondary colours and default tertiary and quaternary ones. Color.parseColor
	 * throws IllegalArgumentException for an unparseable string, and it is not caught here.
	 */
	public int getPrimaryColor() {

		Hotel hotel = getHotel();

		if (hotel != null && hotel.getColours() != null && hotel.getColours().size() > 0 && hotel.getColours().get(0) != null) {
			return Color.parseColor(hotel.getColours().get(0));
		}

		return AppConfig.DEFAULT_PRIMARY_COLOR;

	}

	public int getSecondaryColor() {

		Hotel hotel = getHotel();

		if (hotel != null && hotel.getColours() != null && hotel.getColours().size() > 1 && hotel.getColours().get(1) != null) {
			return Color.parseColor(hotel.getColours().get(1));
		}

		return AppConfig.DEFAULT_SECONDARY_COLOR;

	}

	public int getTertiaryColor() {

		Hotel hotel = getHotel();

		if (hotel != null && hotel.getColours() != null && hotel.getColours().size() > 2 && hotel.getColours().get(2) != null) {
			return Color.parseColor(hotel.getColours().get(2));
		}

		return AppConfig.DEFAULT_TERTIARY_COLOR;

	}

	public int getQuaternaryColor(){

		Hotel hotel = getHotel();

		if (hotel != null && hotel.getColours() != null && hotel.getColours().size() > 3 && hotel.getColours().get(3) != null) {
			return Color.parseColor(hotel.getColours().get(3));
		}

		return AppConfig.DEFAULT_QUATERNARY_COLOR;

	}

}
