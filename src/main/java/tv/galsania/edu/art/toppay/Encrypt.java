/*
 * Provides hashing and signing helpers for the sign-in exchange. md5 and sha256 digest bytes or
 * UTF-8 strings, and formatBytes turns the digests into lowercase hex. signature sorts key/value
 * pairs by key, joins them as URL-encoded key=value& text, and returns the HMAC-SHA256 of that
 * text as hex; verify recomputes it and compares. SignatureUtil collects pairs fluently and
 * forwards them to these two methods.
 */
package tv.galsania.edu.art.toppay;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
	/**
	 * Orders entries by String.compareTo on the keys, which compares UTF-16 code units, so
	 * uppercase keys sort before lowercase ones. Equal keys keep their insertion order because
	 * Collections.sort is stable.
	 */
	protected static class EntryComparator implements Comparator<Map.Entry<String, Object>> {
		@Override
		public int compare(Map.Entry<String, Object> l, Map.Entry<String, Object> r) {
			return l.getKey().compareTo(r.getKey());
		}
	}
	
	/**
	 * Each byte becomes two lowercase hex digits. %02x prints a negative byte as its unsigned
	 * value, so (byte)-1 gives "ff". A 16-byte MD5 digest yields 32 characters.
	 */
	public static String formatBytes(byte[] data) {
    	StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i != data.length; i++) {
			stringBuilder.append(String.format("%02x", data[i]));
		}
		return stringBuilder.toString();
    }
	/**
	 * Returns null if the MD5 algorithm cannot be obtained.
	 */
	public static byte[] md5(byte[] plaintext) {
	    byte[] ciphertext = null;
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(plaintext);
	        ciphertext = md.digest();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return ciphertext;
	}
	
	/**
	 * Returns null on any failure. If md5(byte[]) returned null, formatBytes throws a
	 * NullPointerException, which the catch here turns into null.
	 */
	public static String md5(String plaintext) {
		byte[] ciphertext = null;
		try {
			ciphertext = md5(plaintext.getBytes("utf-8"));
			return formatBytes(ciphertext);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte[] sha256(byte[] plaintext) {
	    byte[] ciphertext = null;
	    try {
	        MessageDigest md = MessageDigest.getInstance("SHA-256");
	        md.update(plaintext);
	        ciphertext = md.digest();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return ciphertext;
	}
	
	public static String sha256(String plaintext) {
		byte[] ciphertext = null;
		try {
			ciphertext = sha256(plaintext.getBytes("utf-8"));
			return formatBytes(ciphertext);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sorts the caller's list in place, so its order changes. For pairs b=2 and a="x y" the signed
	 * text is "a=x+y&b=2&", because URLEncoder turns a space into + and a trailing ampersand is
	 * always added. Values go through String.valueOf, so a Long time stamp is signed as its
	 * decimal digits. Returns null if the MAC cannot be created or keyed.
	 */
	public static String signature(List<Map.Entry<String, Object>> tuples, String theKey) {
		//makes tuples in alphabetical order based on key
		Collections.sort(tuples, new EntryComparator());
        //construct a string in key=value&key=value& 
        StringBuilder tmp = new StringBuilder();
        for(Map.Entry<String, Object> tuple: tuples) {
            try {
				tmp.append(tuple.getKey())
				   .append("=")
		           .append(URLEncoder.encode(String.valueOf(tuple.getValue()), "utf-8"))
		           .append("&");
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        byte[] mac_result = null;  
		try {
			SecretKeySpec theKeySpec = new SecretKeySpec(theKey.getBytes("utf-8"), "HmacSHA256");
			
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(theKeySpec);  
			mac_result = mac.doFinal(tmp.toString().getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
        return formatBytes(mac_result);
	}
	
	/**
	 * Compares the recomputed hex with the given signature using String.equals, so case matters
	 * and only a lowercase hex signature verifies.
	 */
	public static boolean verify(List<Map.Entry<String, Object>> tuples, String theKey, String signature) {
        String real_sig = signature(tuples, theKey);
		return real_sig.equals(signature);
	}
	
	public static SignatureUtil sigutls(String theKey) {
		return new SignatureUtil(theKey);
	}
	
	/**
	 * append skips null values, so an absent field is left out of the signed text rather than
	 * signed as "null". Every append adds to the same list, which signature then sorts in place.
	 */
	public static class SignatureUtil {
        public String theKey;
        public List<Map.Entry<String, Object>> tuples;
        public SignatureUtil(String theKey) {
            this.tuples = new LinkedList<Map.Entry<String, Object>>();
            this.theKey = theKey;
        }
        
        public SignatureUtil append(String key, Object value) {
            if(value != null) {
            	tuples.add(new AbstractMap.SimpleEntry<String, Object>(key, value));
            }
            return this;
        }
        
        public String signature() {
            return Encrypt.signature(tuples, theKey);
        }
        
        public boolean verify(String signature) {
        	return Encrypt.verify(tuples, theKey, signature);
        }
	}
}
