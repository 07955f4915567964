package com.quadetia.android.lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Encryption{
    private static final Logger logger = Logger.getLogger(Encryption.class.getName());

    /**
     * Returns the hex encoded MD5 hash of the raw input string
     * 
     * @param raw
     * @return the hex digest, or null if MD5 is unavailable
     */
    public static String MD5(String raw){
        String digest = null;
        
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so digests of non-ASCII input depend on
            // it; a null raw throws NullPointerException.
            byte[] hash=md5.digest(raw.getBytes());
            StringBuffer hashString = new StringBuffer();

            for (int i=0; i<hash.length; ++i) {
                // OR-ing 0x100 forces three hex digits and substring(1, 3) keeps the low two, so
                // leading zeros stay; e.g. byte 0x0a gives "10a", then "0a". 16 bytes give 32
                // characters.
                String hex = Integer.toHexString(hash[i] & 0xff | 0x100);
                hashString.append(hex.substring(1, 3));
            }
            digest = hashString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            logger.log(Level.WARNING, Encryption.class.getSimpleName() + ": Caught NoSuchAlgorithmException while attempting to encrypt with MD5; aborting.", e);
        }
        
        return digest;
    }
    
    /**
     * Returns the hex encoded SHA-1 hash of the raw input string
     * 
     * @param raw
     * @return the hex digest, or null if SHA-1 is unavailable
     */
    public static String SHA1(String raw){
        String digest = null;
        
        try {
            MessageDigest md5 = MessageDigest.getInstance("SHA-1");
            byte[] hash=md5.digest(raw.getBytes());
            StringBuffer hashString = new StringBuffer();

            for (int i=0; i<hash.length; ++i) {
                // Same zero-padded encoding as MD5; the 20-byte SHA-1 digest gives 40 characters.
                String hex = Integer.toHexString(hash[i] & 0xff | 0x100);
                hashString.append(hex.substring(1, 3));
            }
            digest = hashString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            logger.log(Level.WARNING, Encryption.class.getSimpleName() + ": Caught NoSuchAlgorithmException while attempting to encrypt with MD5; aborting.", e);
        }
        
        return digest;
    }

}
