package com.quadetia.android.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class FileHash {

    /*
     * returns the offset of the audio data, skipping an ID3v2 header if one is present
     */
    private static long mp3StartByte(InputStream mp3Stream) throws IOException {   
        
        // Starts at -10 so the +10 below yields 0 when no ID3v2 tag is present.
        long startByte = -10;
        
        byte[] tagStart = new byte[4];
        
        mp3Stream.read(tagStart, 0, 3);
        
        if ( tagStart[0] == 0x49 && tagStart[1] == 0x44 && tagStart[2] == 0x33 ) {
            //"ID3" found; skip version and flags
            mp3Stream.read(tagStart, 0, 3);
            //read the 4 size bytes of the tag (7 bits each)
            mp3Stream.read(tagStart, 0, 4);
            // Each size byte carries 7 bits: b0*2^21 + b1*2^14 + b2*2^7 + b3, e.g. 00 00 02 01
            // gives 257. The +10 below adds the 10-byte tag header.
            startByte =  ((tagStart[0]) << (7 * 3)) + ( (tagStart[1]) << (7 * 2)) + ( (tagStart[2]) << 7) + ( tagStart[3]);
        } 
        
        startByte += 10;
        
        return startByte;
    }
    
    /*
     * return the hex encoded hash for a specified file
     */
    public static String mp3Hash(File f) throws IOException{
         
        // A null digest means hashing failed and is reported as an IOException.
        byte [] digest = mp3ByteHash(f);
        
        if ( digest == null ) {
            throw new IOException();
        }
        
        return new String(Hex.encodeHex(digest)); 
        
    }
    
    /*
     * return the byte encoded hash for a specified file
     */
    public static byte[] mp3ByteHash(File f) {
    
        MessageDigest md = null;
        TranslateInputStream tis = null;
        int bufferSize = 1024 * 8;
        int ID3v1_SIZE = 128;
        
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        byte[] digest = null;
        
        try {
            tis = new TranslateInputStream(new FileInputStream(f), (byte) '%');
            long end = f.length();
            byte [] buffer = new byte[bufferSize];
            
            //ID3V2 handling --    
            
            long startByte = mp3StartByte(tis);
            
            // The probe has consumed up to 10 bytes, so a fresh stream is opened and skipped
            // straight to the audio start.
            tis.close();
            
            tis = new TranslateInputStream(new FileInputStream(f), (byte) '%');
            tis.skip(startByte);
            
            long nextByte = startByte;
            
            //iteratively calculate next digest on byte slices
            while ( (nextByte + bufferSize) < (end - ID3v1_SIZE) ) {
                int amountRead = tis.read(buffer);
                md.update(buffer);
                nextByte+=amountRead;
            }
            
            //complete the digest with the remaining bytes and check for ID3v1
            buffer = new byte[(new Long(end - nextByte - ID3v1_SIZE)).intValue()];
            
            tis.read(buffer);
            
            md.update(buffer);
            
            //now handle ID3v1
            buffer = new byte[3];
            int byteCount = tis.read(buffer);
            String ID3Tag = new String(buffer);
            // Trailing bytes starting with "TAG" are an ID3v1 tag and stay out of the hash;
            // otherwise they are hashed like audio.
            if ( !ID3Tag.equals("TAG") ) {
                //not a tag.. add the "TAG" text in and read the rest of the file
                md.update(buffer);
                buffer = new byte[ID3v1_SIZE - byteCount];
                
                while ( byteCount != -1 ) {
                    byteCount = tis.read(buffer);
                    if ( byteCount != -1 ) {
                        md.update(buffer);
                    }
                }           
            }
            
            digest = md.digest();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            if ( tis != null ) {
                try {
                    tis.close();
                } catch (IOException ioe) {
                    //do nothing
                }
            }
        }
        
        return digest;
    }
    

}
