/*
 * Maps song IDs to files in a directory on external storage: downloads in progress end in .part
 * and finished ones in .dat, each named by its numeric song ID. Each lookup first calls
 * refreshDirectory, which rechecks whether external storage is mounted, stores the answer in a
 * static flag shared by all instances and static methods, and creates the directory if it is
 * absent. Instance methods use the path given at construction, defaulting to the offline
 * directory. The static methods use the offline directory, and deleteFiles also clears the cache
 * directory. When storage is not mounted, the lookups return null and deleteFiles does nothing.
 */
package com.quadetia.android.v1.offline;

import android.os.Environment;
import android.util.Log;

import com.quadetia.android.v1.util.FileHash;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

public class FileManager {
    private static final String OFFLINE_FILES_PATH = "/Android/data/com.quadetia.android.v1/files/offline";
    private static final String CACHE_FILES_PATH = "/Android/data/com.quadetia.android.v1/files/cache";
    /**
     * Written by every refreshDirectory call, so it reflects the most recent check, whatever path
     * triggered it.
     */
    private static boolean      isMediaMounted     = false;
    private static String       partExtension      = ".part";
    private static String       datExtension       = ".dat";

    protected final String      path;
    private File                directoryFile;

    /**
     * Returns null when storage is not mounted; when the external storage path is empty, the
     * mounted flag keeps its previous value.
     */
    private static File refreshDirectory(String path) {
        String fileDirectoryPath;

        fileDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!"".equals(fileDirectoryPath)) {
            isMediaMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        File directory = !isMediaMounted ? null : new File(fileDirectoryPath + path);
        if( isMediaMounted && !directory.exists()) {
         directory.mkdirs();
        }

        return directory;
    }

    public FileManager() {
        this(OFFLINE_FILES_PATH);
    }

    /**
     * @param path - the directory under external storage that this manager looks after
     */
    public FileManager(final String path) {
        this.path = path;
        this.directoryFile = refreshDirectory(path);
    }

    public enum SongType {
        PART, DAT, ALL
    }

    /**
     * @param type
     *            - Either SongType.PART, SongType.DAT, SongType.ALL
     * @return Long[] array of song ids of the type passed in
     */
    public Long[] getSongsInDirectory(final SongType type) {
        // The directory is refreshed on each call, so storage mounted or removed since
        // construction is noticed.
        directoryFile = refreshDirectory(path);
        Long[] songList = null;

        if (!isMediaMounted || directoryFile == null) {
            return songList;
        }

        String[] fileList = directoryFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                switch (type) {
                    case PART:
                        return filename.endsWith(partExtension);
                    case DAT:
                        return filename.endsWith(datExtension);
                    case ALL:
                        return (filename.endsWith(partExtension) || filename.endsWith(datExtension));
                    default:
                        return false;
                }
            }
        });

        // With SongType.ALL, a song that has both a .part and a .dat file appears twice in the
        // result.
        songList = new Long[fileList.length];

        // The regex strips a trailing .dat or .part, so 42.part gives 42; a name whose remainder
        // is not a number throws NumberFormatException.
        for (int i = 0; i < songList.length; ++i) {
            // Strip the extension from the filename
            songList[i] = Long.valueOf(fileList[i].split("\\.(" + datExtension.substring(1) + "|"
                                    + partExtension.substring(1) + ")$")[0]);
        }

        return songList;
    }

    /**
     * @return names of the completed song files, or null if the media isn't mounted
     */
    public static String[] getFilesInDirectory() {
        // Always reads the offline directory, whatever path any instance was given.
        File fileDir = refreshDirectory(OFFLINE_FILES_PATH);
        String[] fileList = null;

        if (!isMediaMounted || fileDir == null) {
            return fileList;
        }

        fileList = fileDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(datExtension);
            }
        });

        return fileList;
    }

    public static boolean isMediaMounted() {
        refreshDirectory(OFFLINE_FILES_PATH);
        return isMediaMounted;
    }

    /**
     * With exists false, the File is returned even when absent, which DownloadTask relies on to
     * create a new part file; with exists true, a missing file gives null.
     */
    public File getPartFile(long songId, boolean exists) {
        directoryFile = refreshDirectory(path);

        if (isMediaMounted && directoryFile != null) {
            File partFile = new File(directoryFile, songId + partExtension);

            if (exists && !partFile.exists()) {
                partFile = null;
            }

            return partFile;
        }

        return null;
    }

    /**
     * Static, always uses the offline directory, and returns null both for a missing file and for
     * unmounted storage.
     */
    public static File getFile(long songId) {
    	File fileDirectory = refreshDirectory(OFFLINE_FILES_PATH);

        if (isMediaMounted && fileDirectory != null) {
            File datFile = new File(fileDirectory, songId + datExtension);

            if (datFile.exists()) {
                return datFile;
            }
        }

        return null;
    }

    public File getDatFile(long songId, boolean exists) {
        directoryFile = refreshDirectory(path);

        if (isMediaMounted && directoryFile != null) {
            File datFile = new File(directoryFile, songId + datExtension);

            if (exists && !datFile.exists()) {
                datFile = null;
            }

            return datFile;
        }

        return null;
    }
    
    /**
     * Hashes the completed offline file through FileHash.mp3Hash; returns null if the file is
     * missing or storage is not mounted.
     */
    public static String getFileHash(long songId) throws IOException {
    	Log.d("FileManager", "Get file hash for songID: " + songId);
    	File fileDirectory = refreshDirectory(OFFLINE_FILES_PATH);
        if (isMediaMounted && fileDirectory != null) {
            File datFile = new File(fileDirectory, songId + datExtension);
            if (datFile.exists()) {
            	String hash = FileHash.mp3Hash(datFile);
                Log.d("FileManager", "computed hash: " + hash);
            	return hash;
            } 
        } 
    	return null;
    }


    /**
     * IDs are matched with List.contains on boxed Long values, so each .dat file whose numeric
     * name is in songIds is deleted, while .part files are kept.
     */
    public static void deleteFiles(final List<Long> songIds) {
        File fileDirectory = refreshDirectory(OFFLINE_FILES_PATH);

        if ( isMediaMounted && fileDirectory != null) {
            String[] fileList = fileDirectory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(datExtension)) {
                        long songId = Long.valueOf(filename.split("\\." + datExtension.substring(1) + "$")[0]);

                        return songIds.contains(songId);
                    }

                    return false;
                }
            });

            for (String fname : fileList) {
                new File(fileDirectory, fname).delete();
            }
        }
        
        /** Also go through cache folder **/
        fileDirectory = refreshDirectory(CACHE_FILES_PATH);

        // The cache pass repeats the same filter, and refreshDirectory runs again first, so the
        // mounted flag is rechecked before the cache directory is read.
        if ( isMediaMounted && fileDirectory != null) {
            String[] fileList = fileDirectory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (filename.endsWith(datExtension)) {
                        long songId = Long.valueOf(filename.split("\\." + datExtension.substring(1) + "$")[0]);

                        return songIds.contains(songId);
                    }

                    return false;
                }
            });

            for (String fname : fileList) {
                new File(fileDirectory, fname).delete();
            }
        }
    }
}
