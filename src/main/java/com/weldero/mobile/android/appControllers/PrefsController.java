/*
 * Keeps the app's key-value settings in a private SharedPreferences file named
 * "ClientPreferences", reached through one lazily created instance that must have init called
 * before use. Until then, getters return their defaults or null and setters do nothing. Any key
 * whose name contains "encrypted" goes through encryptString and decryptString. These use AES/GCM
 * under a random 16-byte key, created on first use and stored RSA-wrapped by the key pair in the
 * Android key store. Values written under an older fixed key are detected by a failed GCM tag
 * check, decrypted with that key and rewritten under the current one.
 */
package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;

/*
  Controller General Purpose: to get/set/clear the various preferences.
  Preferences whose name contains "encrypted" are stored AES/GCM encrypted, under a random key kept
  wrapped by the key store's RSA key pair.
*/

@SuppressWarnings("deprecation")
public class PrefsController{
	public static final String kPrefVersionCode = "versionCode";
	public static final String kPrefInstalledApps = "installedApps";

	/**
	 * The name contains "encrypted", so getPrefString and setPrefString store this value
	 * encrypted; the same holds for kPrefPassword.
	 */
	public static final String kPrefOfflinePIN = "encryptedPIN";
	public static final String kPrefStartScreen = "startScreen";
	public static final String kPrefHasRunList = "appsHasRunList";
	public static final String kPrefPasswordExpiry = "passwordExpiry";
	public static final String kPref2FactorCookie = "2factorCookie";
	public static final String kPrefRefreshToken = "refreshToken";
	public static final String kPrefCanLoginOffline = "canLoginOffline";
	public static final String kPrefCanStorePassword = "canStorePassword";
	public static final String kPrefCache = "CACHE";


	// Token used for Android Push notifications
	public static final String kPrefGcmToken = "GcmToken";

	public static final String kPrefFirstName = "firstName";

	public static final String kPrefClientId = "ClientID";
	public static final String kPrefUsername = "Username";
	public static final String kPrefNotFirstLogin = "NotFirstLogin";
	public static final String kPrefPassword = "encryptedPass";
	public static final String kPrefServerAddress = "ServerAddress";


	//state of debugLogging
	public static final String kPrefDebugLogging = "debugLogging";

	public static final String kPrefAlertOnOfflineChange = "alertOnOffline";
	public static final String kPrefStartScreenLibrary = "library";
	public static final String kPrefStartScreenActivity = "activity";


	//Set to true after a remote admin wipe
	public static final String kPrefDidRemoteWipe = "didRemoteWipe";

	public static final String kPrefLastNotify = "LastNotify";
	public static final String kPrefGCMSeqNoList = "GCMSeqNoList";
	//get the last known API version from the server
	public static final String kPrefApiVersion = "apiVersion";

	private static final String AES = "AES";
	private static final String MD_SHA1 = "SHA-1";
	private static final String UTF_8 = "UTF-8";
	private static final String TAG = PrefsController.class.getSimpleName();
	private static final String mKeyAlias = "AWClientPrefsKey";
	/**
	 * Byte length of both AES keys: 16 bytes gives AES-128, and the legacy key is a 20-byte SHA-1
	 * digest cut to this length.
	 */
	private final int KEY_LENGTH = 16;
	private SharedPreferences mPreferences = null;
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * partly constructed instance.
	 */
	private static volatile PrefsController mInstance = null;
	private PublicKey mPublicKey = null;
	private PrivateKey mPrivateKey = null;
	private static final String GCM_NOPADDING = "AES/GCM/NoPadding";
	private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";
	/**
	 * Holds the Base64 text of the RSA-wrapped AES key. The name lacks "encrypted", so
	 * setPrefString stores it as is, without recursing into encryption.
	 */
	private static final String kPrefWrappedKey = "wrappedKey";
	private SecretKeySpec secretKeySpec;
	private static final String kSecureString = "OpenText";


	private PrefsController() {
	}

	/**
	 * The lock is taken only while no instance exists yet; later calls return the field without
	 * locking.
	 */
	public static PrefsController getInstance() {
		if (mInstance == null) {
			synchronized (PrefsController.class) {
				if (mInstance == null) {
					mInstance = new PrefsController();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Opens the preferences, then loads the key pair under mKeyAlias, or on first run generates an
	 * RSA pair valid from now for ten years. Any key store failure is only logged and leaves both
	 * key fields null. encryptString and decryptString then return null, so encrypted values are
	 * neither stored nor read.
	 */
	public void init(AWContainerApp application) {

		mPreferences = application.getSharedPreferences("ClientPreferences", Context.MODE_PRIVATE);

		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			if ( !keyStore.containsAlias(mKeyAlias)) {
				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();
				end.add(Calendar.YEAR, 10);

				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(AWContainerApp.Application)
						.setAlias(mKeyAlias)
						.setSubject(new X500Principal("CN=" + mKeyAlias + ", O=Android Authority"))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(start.getTime())
						.setEndDate(end.getTime())
						.build();

				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
				generator.initialize(spec);

				KeyPair keyPair = generator.generateKeyPair();
				mPrivateKey = keyPair.getPrivate();
				mPublicKey = keyPair.getPublic();

			} else {
				// The alias exists, so the public key comes from the entry's certificate and the
				// private key from the entry itself.
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(mKeyAlias,null);

				mPublicKey = privateKeyEntry.getCertificate().getPublicKey();
				mPrivateKey = privateKeyEntry.getPrivateKey();

			}
		} catch (Exception e) {
			DebugLog.d(TAG,"Loading key store",e);
		}

	}

	public boolean hasPref(String pref) {
		boolean contained = false;
		if (mPreferences != null) {
			contained = mPreferences.contains(pref);
		}
		return contained;
	}

	/**
	 * Returns null when init has not run. For an encrypted key the stored text is decrypted,
	 * except when it equals defaultVal, which comes back untouched; a failed decryption also gives
	 * null.
	 */
	public String getPrefString(String pref, String defaultVal) {
		String retVal = null;
		if (mPreferences != null) {
			if (pref.contains("encrypted")) {
				retVal = getAndDecryptString(pref, defaultVal);
			} else {
				retVal = mPreferences.getString(pref, defaultVal);
			}
		}
		return retVal;
	}

	// Get encrypted pref
	public String getEncryptedPrefString(String pref, String defaultVal) {

		// Get the stored (still encrypted) value
		String encryptedString = mPreferences.getString(pref, defaultVal);

		// If encrypted data was not there then return the default
		if (defaultVal.equals(encryptedString))
			return defaultVal;

		// The result is the stored form (16 IV characters, then Base64 ciphertext), not the plain
		// value that getPrefString returns for the same key.
		return encryptedString;
	}

	private String getAndDecryptString(String pref, String defaultVal) {
		String encryptedString = mPreferences.getString(pref,defaultVal);

		// An absent key, or a stored value equal to the default, skips decryption and returns
		// defaultVal as is.
		if ( !defaultVal.equals(encryptedString))
		{
			encryptedString = decryptString( encryptedString,pref);
		}

		return encryptedString;
	}

	//decrypts using the key store's key; the first 16 chars are the IV
	private String decryptString(String encryptedString, String key) {

		String decryptedString = null;

		if (mPrivateKey != null) {
			try {
				// Legacy key: the SHA-1 digest of a fixed string, first 16 bytes kept.
				byte[] secretKeyBytes = new String(kSecureString).getBytes(UTF_8);
				MessageDigest digest = MessageDigest.getInstance(MD_SHA1);
				byte[] bytes = digest.digest(secretKeyBytes);
				// the key of values stored before the key store's key was used
				byte[] legacyKey = Arrays.copyOf(bytes, KEY_LENGTH);
				// Fetching the current key may create and store a new one if no wrapped key exists
				// yet.
				byte[] secretKey = getSecretKey();


				Cipher cipher = Cipher.getInstance(GCM_NOPADDING);

				// In the format written by encryptString, the first 16 characters are hex IV text
				// whose UTF-8 bytes form the 16-byte GCM nonce. The rest is Base64 of the
				// ciphertext plus a 128-bit tag. A string shorter than 16 characters throws here,
				// and the method returns null.
				String ivTag = encryptedString.substring(0,16);

				byte[] ivKey = ivTag.getBytes(UTF_8);

				GCMParameterSpec spec = new GCMParameterSpec(128, ivKey);

				secretKeySpec = new SecretKeySpec(secretKey, AES);
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, spec);
				String cipherText = encryptedString.substring(16);

				byte[] encrypted =  Base64.decode(cipherText,0);

				byte[] returnBytes;
				try {
					// A tag mismatch means the value was not written under the current key, so the
					// legacy key is tried next.
					returnBytes = cipher.doFinal(encrypted);
				} catch (AEADBadTagException e) {
					// Stored under the legacy key: read it, then store it again under the key store's
					cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(legacyKey, AES), spec);
					returnBytes = cipher.doFinal(encrypted);
					// Rewrites the value under the current key so that later reads succeed on the
					// first attempt; key is the preference name passed down from
					// getAndDecryptString.
					setAndEncryptPrefString(key, new String(returnBytes,UTF_8));
				}

				decryptedString = new String(returnBytes,UTF_8);

			} catch (Exception e) {
				// Any failure, including a failed legacy attempt, leaves decryptedString null.
				DebugLog.d(TAG,"AESDecrypt pref",e);
			}
		}

		return decryptedString;
	}

	/**
	 * Does nothing before init. Keys containing "encrypted" are written only when encryption
	 * succeeds; otherwise the old stored value stays.
	 */
	public void setPrefString(String pref, String value) {
		if (mPreferences != null) {
			if (pref.contains("encrypted")) {
				setAndEncryptPrefString(pref, value);
			} else {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putString(pref, value);
				editor.apply();
			}
		}
	}

	private void setAndEncryptPrefString(String pref, String value) {

		String encryptedString;

		encryptedString = encryptString(value);

		if (encryptedString != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(pref, encryptedString);
			editor.apply();
		}


	}

	/**
	 * Example: for "123456", the 6 plaintext bytes plus the 16-byte tag make 22 bytes, which
	 * Base64 turns into 32 characters plus the trailing newline of flag 0. The stored text is
	 * therefore 16 IV characters followed by those. Returns null when the public key is missing or
	 * any step throws.
	 */
	public String encryptString(String value)
	{

		String encryptedString = null;
		if (mPublicKey != null) {
			try {
				byte[] secretKey = getSecretKey();

				// Random IV, stored as a prefix of the result
				byte raw[] = getRandomSalt();
				Cipher cipher = Cipher
						.getInstance(GCM_NOPADDING);

				GCMParameterSpec spec = new GCMParameterSpec(128, raw);

				secretKeySpec = new SecretKeySpec(secretKey, AES);

				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, spec);

				byte[] encoded = cipher.doFinal(value.getBytes(UTF_8));

				// The IV bytes are hex ASCII, so decoding them as UTF-8 gives exactly 16
				// characters for decryptString to split off.
				encryptedString = new String(raw,UTF_8)+ Base64.encodeToString(encoded,0);

			} catch (Exception e) {

				DebugLog.d(TAG, "AESEncrypt pref", e);
			}
		}

		return encryptedString;
	}

	//the AES key: made once at random and kept in the preferences wrapped by the key store's key pair
	private synchronized byte[] getSecretKey() throws Exception {
		// Synchronized so that two first-time callers cannot each generate and store a different
		// AES key. Throws when the matching RSA key is null, which callers catch and turn into a
		// null result.
		Cipher rsa = Cipher.getInstance(RSA_PKCS1);
		String wrapped = mPreferences.getString(kPrefWrappedKey, null);
		if (wrapped == null) {
			byte[] key = new byte[KEY_LENGTH];
			new SecureRandom().nextBytes(key);
			rsa.init(Cipher.ENCRYPT_MODE, mPublicKey);
			// Writes under a name without "encrypted", so the wrapped Base64 text is stored
			// directly.
			setPrefString(kPrefWrappedKey, Base64.encodeToString(rsa.doFinal(key), 0));
			return key;
		}
		rsa.init(Cipher.DECRYPT_MODE, mPrivateKey);
		return rsa.doFinal(Base64.decode(wrapped, 0));
	}

	/**
	 * The boolean and long accessors never encrypt, whatever the key name, and return the given
	 * default before init.
	 */
	public boolean getPrefBoolean(String pref, boolean def) {
		boolean value = def;
		if (mPreferences != null) {
			value = mPreferences.getBoolean(pref, def);
		}
		return value;
	}

	public void setPrefBoolean(String pref, boolean value) {
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(pref, value);
			editor.apply();
		}
	}

	public long getPrefLong(String pref, long def) {
		long value = def;
		if (mPreferences != null) {
			value = mPreferences.getLong(pref, def);
		}
		return value;
	}

	public void setPrefLong(String pref, long value) {
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putLong(pref, value);
			editor.apply();
		}
	}

	/**
	 * Edits only when the key exists, so clearing an absent key makes no write.
	 */
	public void clearPref(String pref) {
		if (mPreferences != null) {
			if (mPreferences.contains(pref)) {
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove(pref);
				editor.apply();
			}
		}
	}

	public void clearAllPrefs() {
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.clear();
			editor.apply();
		}
	}

	/**
	 * Afterwards encryption and decryption return null until init runs again and creates a new key
	 * pair. Values stored before cannot be decrypted, because the wrapped AES key is cleared as
	 * well.
	 */
	public void removeEncryptionKeys() {
		try {
			mPrivateKey = null;
			mPublicKey = null;
			clearPref(kPrefWrappedKey);
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.deleteEntry(mKeyAlias);
		} catch (Exception e) {
			DebugLog.d(TAG,"Clear keystore.",e);
		}
	}


	/**
	 * An absent key parses as "[]" and yields a new empty array rather than the argument. The
	 * argument is returned only before init or when the stored text is not valid JSON.
	 */
	public JSONArray getPrefJSONArray(String pref, JSONArray jsonArray) {
		String retVal;
		if (mPreferences != null) {
			retVal = mPreferences.getString(pref, "[]");
			try {
				jsonArray = new JSONArray(retVal);
			} catch (JSONException e) {
				DebugLog.d(TAG,e.getLocalizedMessage());
			}
		}
		return jsonArray;
	}

	public void setPrefJSONArray(String pref, JSONArray value) {
		if (mPreferences != null) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(pref, value.toString());
			editor.apply();
		}
	}

	/**
	 * Makes a 16-character IV from a random UUID with its hyphens removed, so every byte is a
	 * lowercase hex character. On Android the default charset is UTF-8, which encodes these
	 * characters as single bytes.
	 */
	private byte[] getRandomSalt(){
		String guid = UUID.randomUUID().toString().replace("-", "").substring(0,16);
		return guid.getBytes();
	}
}
