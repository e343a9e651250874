package com.ixnoria.user.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.core.SessionState;
import com.ixnoria.util.AesEncrypter;
import com.ixnoria.util.log.LoggerFactory;

import org.json.JSONObject;

/**
 * Manage user profile/credential here
 * 
 */
public class ALProfileManager {
	final private static String logTag = ALProfileManager.class.getSimpleName();

	private SessionState account;
	private String uid;
	private long registerTime;
	private long lastLoginTime;
	private Context context;
	private final String appName = "geosmart";
	// encrypter/decrypter for secure token
	private AesEncrypter cipher = null;

	/**
	 * If the cipher cannot be built it stays null. Later encrypt and decrypt calls then throw
	 * inside their own try blocks and are only logged.
	 */
	public ALProfileManager(Context ctx, SessionState inAccount) {
		context = ctx;
		account = inAccount;
		// init encrypter/decrypter
		try {
			this.cipher = new AesEncrypter(appName);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, logTag, e, "");
		}
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	/**
	 * The plain token goes into account.token first, so it is set even when encryption fails. In
	 * that case an empty string is stored under "token".
	 */
	public void setToken(String inToken) {
		String encryptToken = "";
		try {
			account.token = inToken; 
			encryptToken = this.cipher.encrypt(inToken);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, logTag, e, "");
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("token", encryptToken).commit();
	}

	public long getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(long registerTime) {
		this.registerTime = registerTime;
	}

	public void setUsername(String inUsername) {
		account.userName = inUsername;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("username", inUsername).commit();
	}

	public void setUID(String inUid) {
		uid = inUid;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("uid", inUid).commit();
	}

	/**
	 * Restores the account from the default preferences. A missing "userid" or "deviceId" reads as
	 * -1, and a missing register time reads as 0. If decryption throws, account.token keeps its
	 * previous value.
	 */
	public void loadAccount() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		account.userName = sp.getString("username", "");
		uid = sp.getString("uid", null);
		account.userId = sp.getLong("userid", -1);
		account.deviceId = sp.getLong("deviceId", -1);
		String encryptToken = sp.getString("token", "");
		registerTime = sp.getLong("register_time", 0); 
		try {
			account.token = this.cipher.decrypt(encryptToken);
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, logTag, e, "");
		}
	}

	/**
	 * Nothing is saved when "user" is absent. A non-numeric "joindate" or "userid" throws
	 * NumberFormatException before anything is stored.
	 */
	public void parseAndSaveAccount(JSONObject json) {
		String uid = json.optString("uid", "");
		JSONObject userJson = json.optJSONObject("user");
		if (userJson != null) {
			String username = userJson.optString("username", "");
			String userid = userJson.optString("userid", "-1");
			String token = userJson.optString("token", "");
			long registerTime = Long.parseLong(userJson.optString("joindate",
					"0"));
			saveAccount(uid, username, token, Long.valueOf(userid),
					registerTime);
			// init encrypter/decrypter
			try {
				AesEncrypter.getInstance(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * In-memory fields change only for non-null strings and positive ids or times. Preferences
	 * still receive the arguments as given, except register time, which keeps the earlier value
	 * when the argument is not positive.
	 */
	public void saveAccount(String uid, String inUsername, String inToken,
			long userid, long registerTime) {
		if (inUsername != null) {
			this.account.userName = inUsername;
		}

		if (userid > 0) {
			this.account.userId = userid;
		}

		if (inToken != null) {
			this.account.token = inToken;
		}

		if (uid != null) {
			this.uid = uid;
		}

		lastLoginTime = System.currentTimeMillis();
		if (registerTime > 0) {
			this.registerTime = registerTime;
		}
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putString("username", inUsername).putLong("userid", userid)
				.putString("uid", uid)
				.putLong("last_login_time", lastLoginTime)
				.putLong("register_time", this.registerTime)
				.putBoolean("PREF_AUTO_REBOOT_ON", true).commit();
		// The token is committed after the other values. If encryption throws, the token stored
		// earlier stays in place.
		try {
			String encryptToken = this.cipher.encrypt(inToken);
			sp.edit().putString("token", encryptToken).commit();
		} catch (Exception e) {
			LoggerFactory.getLogger().logException(4, logTag, e, "");
		}

	}

	/**
	 * Clear the account information
	 */
	public void resetAccount() {
		// Username, register time and last login time remain in preferences. Only uid, token and
		// userid are removed.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().remove("uid").commit();
		sp.edit().remove("token").commit();
		sp.edit().remove("userid").commit();
		sp.edit().putBoolean("PREF_AUTO_REBOOT_ON", false).commit();

		this.uid = null;
		this.account.reset();
	}
}
