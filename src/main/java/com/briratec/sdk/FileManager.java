package com.briratec.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A class for performing file operations.  This is a singleton.
 */
class FileManager {

    private final String TAG = "Acme_FileManager";

    /**
     * Created from the first non-null context. Later calls return this same instance whatever
     * context they pass, so filesDir stays that of the first context.
     */
    private static FileManager instance;

    private final File filesDir;

    private FileManager(Context context) {
        filesDir = context.getFilesDir();
    }

    /**
     * Grabs an instance of a FileManager, if one has not been created this method will create a new one.  This is a singleton.
     */
    public static FileManager getInstance(Context context){
        if(instance == null){
            if(context!=null){
                instance = new FileManager(context);
            }else{
                throw new NullPointerException("The context used to get FileManager instance is null.");
            }
        }
        return instance;
    }


    /**
     * Writes the given data to the file referenced by the file name.  If a file of the same name already exists, it is overwritten.
     */
    public void overWriteToFile(final byte[] data, final ProgressListener listener, String filename) {

        // The write runs off the calling thread, and the result is reported through onPostExecute.
        // The method therefore returns before the file has been written.
        AsyncTask<String, Double, Boolean> task = new AsyncTask<String, Double, Boolean>(){
            @Override
            protected Boolean doInBackground(String... files) {
                // Null data skips the write, and the listener is told FAILED.
                if(data !=null){
                    String filename = files[0] ;
                    File file = new File(filesDir, filename);
                    // Any previous file of this name is removed before writing.
                    if(file.exists()){
                        file.delete();
                    }
                    try {
                        Log.i(TAG, "writing file with " + data.length + " bytes");
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            fos.write(data);
                        } finally {
                            fos.close();
                        }
                        return true;
                    } catch (IOException e) {
                        Log.e(TAG,  e.getMessage(), e);
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(listener!=null){
                    if(!result){
                        listener.onError(ProgressListener.FAILED);
                    }else{
                        listener.onProgress(ProgressListener.DONE);
                    }
                }
            }
        };

        // The filename argument reaches doInBackground as files[0], where a local of the same name
        // shadows it.
        task.execute(filename);
    }

    /**
     * Reads the given file and returns its contents
     * @return the given file's contents as a byte array
     */
    public byte[] readFromFile(ProgressListener listener, boolean delete, String filename) {

        File file = new File(filesDir, filename);
        // Starts empty so that, with no listener, a missing or unreadable file yields a
        // zero-length array. With a listener, the error is reported and null is returned instead.
        byte[] transferFile = new byte[0];
        try {
            transferFile = FileUtils.readFileToByteArray(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            if(listener != null){
                listener.onError(ProgressListener.NO_FILE);
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            if(listener != null){
                listener.onError(ProgressListener.FAILED);
                return null;
            }
        }

        // With a listener, failed reads return before this point. Without one, the file is deleted
        // even when the read failed.
        if(delete){
            file.delete();
        }

        return transferFile;
    }

    /**
     * Deletes the given file
     */
    public void deleteFile(String filename){
        File file = new File(filesDir, filename);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * An interface that callers can use to provide callback code for file transfer operation
     * progress and error handling.
     */
    public interface ProgressListener
    {
        /**
         * Codes are negative so they cannot clash with a non-negative percent passed to
         * onProgress. DONE itself goes through onProgress, not onError.
         */
        public static final int DONE    = -1;
        public static final int ERROR   = -4;
        public static final int FAILED  = -2;
        public static final int NO_FILE = -5;
        public static final int NO_SPACE = -6;

        public void onProgress(int percent);

        public void onError(int errorCode);
    }


}
