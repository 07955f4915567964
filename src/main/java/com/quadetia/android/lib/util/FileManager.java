package com.quadetia.android.lib.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

/*
 * Locates the offline and cache song files on external storage by song id.
 */
@Deprecated
public class FileManager {
    
    /**
     * PART and DAT each accept one extension; ALL accepts either.
     */
    public static enum SongType {PART, DAT, ALL};
    
    /**
     * Both paths are appended to the external storage root; every lookup here uses the offline
     * folder, only deleteFiles also uses the cache folder.
     */
    private final static String OFFLINE_FILES_PATH = "/Android/data/com.quadetia.android.v1/files/offline";
    private final static String CACHE_FILES_PATH = "/Android/data/com.quadetia.android.v1/files/cache";
       
    private static String partExtension = ".part";
    private static String datExtension = ".dat";
    
    /**
     * Shared by all methods and rewritten by each refreshDirectory call, which every method makes
     * before reading it.
     */
    private static boolean isMediaMounted = false;
    
    private File directoryFile;
    
    /*
     * Only creates the folder when the external storage is mounted
     */
    private static File refreshDirectory(String folder){
        File myDirectoryFile;
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // When the storage root path is empty the flag keeps whatever value an earlier call left.
        if(!"".equals(root)) {
            isMediaMounted= Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        if(!isMediaMounted){
            myDirectoryFile = null;
        } else {
            myDirectoryFile = new File(root + folder);
            // The mkdirs result is ignored, so a returned File may still not exist.
            if(isMediaMounted && !myDirectoryFile.exists()){
                myDirectoryFile.mkdirs();
            }
        }

        return myDirectoryFile;
    }
    
    /**
     * Returns song ids parsed from matching file names, or null when storage is not mounted.
     */
    public Long[] getSongsInDirectory(final SongType searchType){
        Long[] songList = null;
        directoryFile=refreshDirectory(OFFLINE_FILES_PATH);
        
        if (isMediaMounted && directoryFile != null) {
            String[] partList = directoryFile.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean fileAccepted = false;
                    switch (searchType){
                    case PART:
                        if (name.endsWith(partExtension)) {
                            fileAccepted = true;
                        }
                        break;
                    case DAT:
                        if(name.endsWith(datExtension)) {
                            fileAccepted = true;
                        }
                        break;
                    case ALL:
                        if(name.endsWith(partExtension)){
                            fileAccepted = true;
                        } else if(name.endsWith(datExtension)) {
                            fileAccepted = true;
                        }
                    }
                    return fileAccepted;
                }
            });
            
            songList = new Long[partList.length];
            for(int i=0;i<songList.length;i++){
                // The name minus its extension must be a number; e.g. "123.part" gives 123, and a
                // non-numeric name throws NumberFormatException.
                songList[i] = Long.valueOf(partList[i].split("\\.(dat|part)$")[0]);
            }

        }
        
        return songList;
    }
    
    /**
     * Returns only ".dat" names, or null when storage is not mounted.
     */
    public static String[] getFilesInDirectory(){
        File directoryFile;
        String[] fileList = null;
        directoryFile=refreshDirectory(OFFLINE_FILES_PATH);
        
        if (isMediaMounted && directoryFile != null) {
            fileList = directoryFile.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(datExtension);
                }

            });
        }
        
        return fileList;
    }
    
    public static boolean isMediaMounted(){
        // Refreshing also creates the offline folder when storage is mounted.
        refreshDirectory(OFFLINE_FILES_PATH);
        return isMediaMounted;
    }
    
    /**
     * A method for getting the "*.part" file of the cached song
     * Pass in the song id and a boolean to chose whether or not to only return the file if it exists or returning anyways.
     * If the song doesn't exist and you set exists_only to true this function will return null.
     * 
     * @pre  sdcard supported
     * 
     * @param songId
     * @param exists_only
     * @return partFile
     */
    public File getPartFile(final long songId, final boolean exists_only){
        File partFile;
        directoryFile=refreshDirectory(OFFLINE_FILES_PATH);
        if(isMediaMounted ){
            if(directoryFile == null)
                return null;
            // The file name is the song id plus the extension; e.g. id 42 gives "42.part".
            partFile = new File(directoryFile, songId + partExtension);
            if(exists_only && !partFile.exists())
                return null;
        } else
            return null;
        return partFile;

    }
    
    /**
     * A method for getting a cached File object
     * @param songId
     * @return the existing "*.dat" file, or null
     */
    public static File getFile(long songId){
        // Behaves like getDatFile(songId, true), but needs no instance.
        File file;
        File directoryFile=refreshDirectory(OFFLINE_FILES_PATH);
        if(isMediaMounted ){
            if(directoryFile == null)
                return null;
            file = new File(directoryFile, songId + datExtension);
            if(!file.exists())
                return null;
        } else
            return null;
        return file;
    }

    
    /**
     * A method for getting the cached File object of the song.
     * Pass in the song id and a boolean to chose whether or not to only return the file if it exists or just return an abstract File if it does not.
     * If the song doesn't exist and you set exists_only to true this function will return null.
     * 
     * @pre  sdcard supported
     * 
     * @param songId
     * @param exists_only
     * @return songFile
     */
    public File getDatFile(long songId, final boolean exists_only){
        File datFile;
        directoryFile=refreshDirectory(OFFLINE_FILES_PATH);
        if(isMediaMounted){
            if(directoryFile == null)
                return null;
            datFile = new File(directoryFile, songId + datExtension);
            if(exists_only && !datFile.exists())
                return null;
        } else
            return null;
        return datFile;

    }
    
    /**
     * Returns the hash of the file on disk
     * @param songID
     * @return String
     * @throws IOException 
     */
    public static String getFileHash(long songID) throws IOException{
        File directoryFile, datFile;
        Log.d("FileManager", "Get file hash for songID: " + songID);
        String hash = null;
        
        // Returns null when storage is unavailable or the ".dat" file doesn't exist; otherwise the
        // hex MD5 from FileHash.mp3Hash.
        directoryFile=refreshDirectory(OFFLINE_FILES_PATH);
        if(isMediaMounted && directoryFile != null){
            datFile = new File(directoryFile, songID + datExtension);
            if(datFile.exists()){
                hash = FileHash.mp3Hash(datFile);
                Log.d("FileManager", "computed hash: " + hash);
            }
        }
        
        return hash;
        
    }
    
    /**
     * Removes the "*.dat" files of the given songs from the offline and cache folders
     * @param songIds
     */
    public static void deleteFiles(final List<Long> songIds) {
        File directoryFile;
        
        String[] fileList;
        
        // Only ".dat" files are removed; ".part" files for the same ids stay. A non-numeric ".dat"
        // name throws NumberFormatException and ends the call.
        directoryFile = refreshDirectory(OFFLINE_FILES_PATH);
        if (isMediaMounted && directoryFile != null) {
            fileList = directoryFile.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean match = false;
                    if (name.endsWith(datExtension)) {
                        long songId = Long.valueOf(name.split("\\.(dat|part)$")[0]);
                        match = songIds.contains(songId);
                    }
                    return match;
                }
            });
            
            for (String file : fileList) {
                File f = new File(directoryFile, file);
                // The delete result is ignored; a file that can't be removed stays without notice.
                f.delete();
            }
        }
        
        // The cache folder is handled the same way, even when the offline folder was unavailable.
        directoryFile = refreshDirectory(CACHE_FILES_PATH);
        if (isMediaMounted && directoryFile != null) {
            fileList = directoryFile.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    boolean match = false;
                    if (name.endsWith(datExtension)) {
                        long songId = Long.valueOf(name.split("\\.(dat|part)$")[0]);
                        match = songIds.contains(songId);
                    }
                    return match;
                }
            });

            for (String file : fileList) {
                File f = new File(directoryFile, file);
                f.delete();
            }
        }
    }
}
