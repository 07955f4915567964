package com.quadetia.android.v1.util;

import com.quadetia.android.lib.util.TranslateInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class FileHash {
   
   //Finds and returns the byte offset where the audio stream in an MP3 file 
   //starts by inspecting ID3 headers. If no ID3 header is detected it is 
   //assumed the file starts at the beginning
   private static long mp3StartByte(InputStream mp3Stream)
            throws IOException {
      byte[] buffer = new byte[4];
      // Starts at -10 so that, with no ID3 header, adding the 10 header bytes below gives offset
      // 0.
      int startByte = -10;
      
      //ID3 Header
      mp3Stream.read(buffer, 0, 3);  //3 byte file identifier
      if (buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3'){
         mp3Stream.read(buffer, 0, 3);  //Skip past Version/Revision
         mp3Stream.read(buffer, 0, 4);  //ID3 tag size
         //SIZE is calculated by taking the lower 7 bits of each of the 4 bytes
         //appending them to each other to form a 28 bit integer.
         //The remaining bit of each byte is ignored
         startByte = 
            (buffer[0]<<21) +
            (buffer[1]<<14) +
            (buffer[2]<<7) +
             buffer[3];
      }
      //Account for the 10 byte ID3 header itself
      startByte += 10;
      // Example: size bytes 0,0,2,1 give (2<<7)+1 = 257, so the audio starts at byte 267.
      return startByte;
   }
   
   /**
    * Returns the lowercase hex of the 16-byte MD5 digest, which is 32 characters. A null result
    * from mp3ByteHash becomes an IOException here.
    */
   public static String mp3Hash(File mp3File)
            throws IOException {
      byte[] hash = mp3ByteHash(mp3File);
      if (hash == null) throw new IOException();
      return new String(Hex.encodeHex(hash));
   }
   
   /**
    * Hashes only the audio bytes, skipping the leading ID3 header. A trailing 128-byte tag is left
    * out when it begins with TAG. Bytes are read through TranslateInputStream built with '%', so
    * the digest covers what that stream yields. Any exception gives null.
    */
   public static byte[] mp3ByteHash(File mp3File) {
      final int bufferSize = 8192;  //8 Kilobytes
      //Length of the ID3 1.1v tag which is not included in the hash
      final int ID3_SIZE = 128;
      long startByte;
      long curByte;
      long fileLength;
      int numBytesRead=-1;
      byte[] hashbytes = null;
      TranslateInputStream buffStream = null;
      MessageDigest digester = null;
      try {
         digester = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
      }
      try {
         buffStream = new TranslateInputStream(new FileInputStream(mp3File), (byte)'%');
         fileLength = mp3File.length();
         byte[] buffer = new byte[bufferSize];
         startByte = mp3StartByte(buffStream);
         // The header probe consumed bytes, so the file is reopened and skipped to startByte
         // rather than rewound.
         buffStream.close();
         //Skip to the start of the stream data
         buffStream = new TranslateInputStream(new FileInputStream(mp3File), (byte)'%');
         buffStream.skip(startByte);
         curByte = startByte;
         // Full 8192-byte blocks are hashed only while a whole block still ends before the last
         // 128 bytes.
         while((curByte + bufferSize) < (fileLength - ID3_SIZE)){
            numBytesRead = buffStream.read(buffer);
            digester.update(buffer);
            curByte += numBytesRead;
         }
         //Hash remaining bytes until ID3 tag
         buffer = new byte[new Long(fileLength - curByte - ID3_SIZE).intValue()];
         numBytesRead = buffStream.read(buffer);
         digester.update(buffer);
         //Check what is at the end 
         //(In case there is no ID3 tag and the file is shorter than we thought)
         buffer = new byte[3];
         numBytesRead = buffStream.read(buffer);
         String tag = new String(buffer);
         // Only when the three bytes after the audio are not TAG are they, and the rest of the
         // file, added to the digest.
         if (!tag.equals("TAG")){
            //There was no ID3 tag hash the remaining bytes
            digester.update(buffer);
            buffer = new byte[(ID3_SIZE - numBytesRead)];
            while(numBytesRead != -1){
               numBytesRead = buffStream.read(buffer);
               if (numBytesRead != -1 ) digester.update(buffer);
            }
         }
         hashbytes = digester.digest(); //Return the calculated hash         
      }catch (Exception e){
         e.printStackTrace();
         hashbytes = null;   
      }finally { //Ensure the stream is always closed
         if (buffStream != null) {
            try{buffStream.close();}catch (IOException ignore){}
         }
      }
      return hashbytes;
   }
}
