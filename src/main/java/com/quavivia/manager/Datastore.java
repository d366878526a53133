package com.quavivia.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.quavivia.manager.model.DataCenter;
import com.quavivia.manager.model.Distribution;
import com.quavivia.manager.model.LinodePlan;
import com.quavivia.manager.model.NodeBalancerPlan;

import java.util.List;

/**
 * Persistent app state in the application's SharedPreferences: the session (API key, user name,
 * remember flag), the account data preloaded at sign-in, and the static SSL trust flag. The
 * preloaded lists are stored as the JSON text the API returned and parsed again on every read,
 * so callers get their own copies.
 */
@Singleton
public class Datastore {
	private static final String PREFS_NAME = "Datastore";

	// key value identifiers
	private static final String API_KEY = "ApiKey";
	private static final String BILLING_METHOD = "BillingMethod";
	private static final String DATA_CENTERS = "DataCenters";
	private static final String DISTRIBUTIONS = "Distributions";
	private static final String IS_REMEMBER_ME = "IsRememberMe";
	private static final String LINODE_PLANS = "LinodePlans";
	private static final String NEEDS_STATIC_SSL_TRUST = "NeedsStaticSslTrust";
	private static final String NODEBALANCER_PLANS = "NodeBalancerPlans";
	private static final String USERNAME = "Username";

	/**
	 * Holds the application context, so this singleton never keeps an activity alive.
	 */
	private final SharedPreferences mPrefs;
	private final Gson mGson = new Gson();

	@Inject
	public Datastore(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ------------- //
	// session       //
	// ------------- //

	/**
	 * Null when no one is signed in.
	 */
	public String getApiKey() {
		return mPrefs.getString(API_KEY, null);
	}
	public void persistApiKey(String apiKey) {
		// apply() writes to disk in the background, but the next read sees the new value at once.
		mPrefs.edit().putString(API_KEY, apiKey).apply();
	}

	public String getUsername() {
		return mPrefs.getString(USERNAME, null);
	}
	public void persistUsername(String username) {
		mPrefs.edit().putString(USERNAME, username).apply();
	}

	public boolean getIsRememberMe() {
		return mPrefs.getBoolean(IS_REMEMBER_ME, false);
	}
	public void persistIsRememberMe(boolean isRememberMe) {
		mPrefs.edit().putBoolean(IS_REMEMBER_ME, isRememberMe).apply();
	}

	/**
	 * Drops the API key and the account's preloaded data. The user name and the remember flag
	 * stay, so the sign-in form can be filled in again; so does the SSL flag, which belongs to
	 * the device.
	 */
	public void logOut() {
		// A single editor, so all six removals are applied together.
		mPrefs.edit()
				.remove(API_KEY)
				.remove(BILLING_METHOD)
				.remove(LINODE_PLANS)
				.remove(DATA_CENTERS)
				.remove(DISTRIBUTIONS)
				.remove(NODEBALANCER_PLANS)
				.apply();
	}

	// ------------------ //
	// preloaded data     //
	// ------------------ //

	public String getBillingMethod() {
		return mPrefs.getString(BILLING_METHOD, null);
	}
	public void persistBillingMethod(String billingMethod) {
		mPrefs.edit().putString(BILLING_METHOD, billingMethod).apply();
	}

	public List<LinodePlan> getLinodePlans() {
		// A missing key parses as an empty list, so callers never get null before the preload.
		// Each call parses afresh, so changing the returned list never changes what is stored.
		return mGson.fromJson(mPrefs.getString(LINODE_PLANS, "[]"),
				new TypeToken<List<LinodePlan>>() {}.getType());
	}
	public void persistLinodePlans(String json) {
		// The text is stored unchecked; text that does not parse as a list makes the getter throw.
		mPrefs.edit().putString(LINODE_PLANS, json).apply();
	}

	public List<DataCenter> getDataCenters() {
		return mGson.fromJson(mPrefs.getString(DATA_CENTERS, "[]"),
				new TypeToken<List<DataCenter>>() {}.getType());
	}
	public void persistDataCenters(String json) {
		mPrefs.edit().putString(DATA_CENTERS, json).apply();
	}

	public List<Distribution> getDistributions() {
		return mGson.fromJson(mPrefs.getString(DISTRIBUTIONS, "[]"),
				new TypeToken<List<Distribution>>() {}.getType());
	}
	public void persistDistributions(String json) {
		mPrefs.edit().putString(DISTRIBUTIONS, json).apply();
	}

	public List<NodeBalancerPlan> getNodeBalancerPlans() {
		return mGson.fromJson(mPrefs.getString(NODEBALANCER_PLANS, "[]"),
				new TypeToken<List<NodeBalancerPlan>>() {}.getType());
	}
	public void persistNodeBalancerPlans(String json) {
		mPrefs.edit().putString(NODEBALANCER_PLANS, json).apply();
	}

	// ------------- //
	// device        //
	// ------------- //

	/**
	 * Set once a handshake has failed against the system trust store, so LinodeHttpClient
	 * installs StaticTrustManager from then on.
	 */
	public boolean getNeedsStaticSslTrust() {
		// Defaults to false, so a fresh install first tries the system trust store alone.
		return mPrefs.getBoolean(NEEDS_STATIC_SSL_TRUST, false);
	}
	public void persistNeedsStaticSslTrust(boolean needsStaticSslTrust) {
		mPrefs.edit().putBoolean(NEEDS_STATIC_SSL_TRUST, needsStaticSslTrust).apply();
	}
}
