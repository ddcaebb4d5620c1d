package com.hg.android.cocos2dx.hgutil.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.hg.android.cocos2dx.hgutil.BillingManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed with the private half of the app's key.
 */
public class Security {

	/**
	 * Parses the base64 X.509 encoded RSA key. Any decode or parse error gives null.
	 */
	private static PublicKey generatePublicKey(String base64PublicKey) {
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			if (BillingManager.enableLogs)
				Log.e("InAppBilling", "Security: Error generating public key", e);
		}
		return null;
	}

	/**
	 * Verifies the base64 SHA1withRSA signature over the purchase data. Any exception gives false.
	 */
	private static boolean verify(PublicKey publicKey, String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				return true;
			}
			if (BillingManager.enableLogs)
				Log.e("InAppBilling", "Security: Signature verification failed");
		} catch (Exception e) {
			if (BillingManager.enableLogs)
				Log.e("InAppBilling", "Security: Exception verifying purchase", e);
		}
		return false;
	}

	/**
	 * Returns true only when the signature of the data verifies against the key. Missing data, a
	 * bad key or a bad signature give false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
				|| TextUtils.isEmpty(signature)) {
			if (BillingManager.enableLogs)
				Log.e("InAppBilling", "Security: Purchase verification failed: missing data");
			return false;
		}
		PublicKey key = generatePublicKey(base64PublicKey);
		if (key == null) {
			return false;
		}
		return verify(key, signedData, signature);
	}
}
