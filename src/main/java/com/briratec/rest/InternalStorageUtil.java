package com.briratec.rest;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;

/**
 * Helpers for reading and writing files in the app's internal storage.
 */
public class InternalStorageUtil {

    private static final String TAG = "InternalStorageUtil";

    /**
     * This class has only static methods and is never instantiated.
     */
    private InternalStorageUtil() {
    }

    /**
     * Serialize and write to file
     * @param context app context
     * @param filename name of the file in the app's files directory
     * @param objectToStore the object to serialize
     */
    public static void storeFile(Context context, String filename, Object objectToStore) {

        File file = new File(context.getFilesDir(), filename);
        ObjectOutputStream outputStream = null;
        try {
            // FileOutputStream truncates any existing file. An object that is not Serializable
            // throws NotSerializableException, an IOException. That exception is only logged, so
            // callers get no failure signal and the file may be left partial.
            outputStream = new ObjectOutputStream(new FileOutputStream(file));
            outputStream.writeObject(objectToStore);
        } catch (IOException e) {
            Log.e(TAG, "problem closing outputStream", e);
        } finally {
            // Closing flushes the object stream, so it runs on both success and failure paths.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "problem closing outputStream", e);
                }
            }
        }
    }

    public static void overwriteByteArrayToFile(Context context, String filename, byte[] stringToStore) {
        // The old file is removed first. If the write then fails, the previous contents are gone
        // and the file may be empty or partial.
        deleteFile(context, filename);

        File file = new File(context.getFilesDir(), filename);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(stringToStore);
        } catch (IOException e) {
            Log.e(TAG, "problem writing byte array", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "problem closing outputStream", e);
                }
            }
        }
    }

    /**
     * Write the specified string to the file. if the file doesn't exist yet,
     * it will be created.
     * @param context app context
     * @param filename name of the file in the app's files directory
     * @param stringToStore the string to write
     */
    public static void storeStringToFile(Context context, String filename, String stringToStore) {
        File file = new File(context.getFilesDir(), filename);
        BufferedWriter buf = null;
        try {
            // false opens in overwrite mode. The file is created if missing.
            buf = new BufferedWriter(new FileWriter(file, false));
            buf.write(stringToStore);
            buf.close();
        } catch (IOException e) {
            Log.e(TAG, "IO exception?", e);
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    Log.e(TAG, "problem closing writer", e);
                }
            }
        }

    }


    /**
     * Append the string to the specified file.
     * @param context app context
     * @param filename name of the file in the app's files directory
     * @param stringToAppend the string to append
     */
    public static void appendFileInBackground(final Context context, String filename, String stringToAppend){

        // Returns at once, and the append happens later on a background thread. A read right after
        // this call may not see the new text. Failures are only logged.
        new AsyncTask<String, Void, Exception>(){

            @Override
            protected Exception doInBackground(String... strings) {

                // The filename and the text arrive as execute arguments, in that order.
                String filename = strings[0];
                String appendage = strings[1];
                File file = new File(context.getFilesDir(), filename);
                BufferedWriter buf = null;
                try {
                    // true opens in append mode, creating the file if it is missing.
                    buf = new BufferedWriter(new FileWriter(file, true));
                    buf.append(appendage);
                    buf.close();
                    return null;
                } catch (FileNotFoundException e) {
                    return e;
                } catch (IOException e) {
                    return e;
                } finally {
                    if (buf != null) {
                        try {
                            buf.close();
                        } catch (IOException e) {
                            Log.e(TAG, "problem closing writer", e);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                if(e!=null){
                    Log.e(TAG, "Exception thrown when appending file in background.", e);
                }
            }
        }.execute(filename, stringToAppend);

    }

    /**
     * Get the specified file as a string, with line breaks removed. If the file can't be read,
     * an empty string is returned.
     * @param context app context
     * @param filename name of the file in the app's files directory
     * @return the file contents
     */
    public static String stringFromFileNoLimit(Context context, String filename) {
        File file = new File(context.getFilesDir(), filename);
        StringBuilder totalStringBuilder = new StringBuilder();

        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new FileReader(file));
            String line;

            // readLine strips line terminators, so "a\nb" loads as "ab". A missing file and an
            // empty file both give "".
            while ((line = buf.readLine()) != null) {
                Log.v(TAG, "loading:" + line.length() + " bytes");
                totalStringBuilder.append(line);
            }

            buf.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "no file", e);
        } catch (IOException e) {
            Log.e(TAG, "IO exception?", e);
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    Log.e(TAG, "problem closing reader", e);
                }
            }
        }
        return totalStringBuilder.toString();
    }

    /**
     * Get the specified file as a string, each line ending in a newline. If the file can't be read,
     * an empty string is returned.
     * @param context app context
     * @param filename name of the file in the app's files directory
     * @return the file contents
     */
    public static String stringFromFile(Context context, String filename) {
        File file = new File(context.getFilesDir(), filename);
        StringBuilder totalStringBuilder = new StringBuilder();

        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new FileReader(file));
            String line;

            // Every line, including the last, gets "\n". So "a\r\nb" becomes "a\nb\n".
            while ((line = buf.readLine()) != null) {
                Log.v("memory", "loading:" + line.length() + " bytes");
                int estimateTotalSizeString = totalStringBuilder.length() + line.length();
                Log.v(TAG, "total string size " + estimateTotalSizeString);
                totalStringBuilder.append(line);
                totalStringBuilder.append("\n");
            }
            buf.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException when getting string from file.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException when getting string from file.", e);
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    Log.e(TAG, "problem closing reader", e);
                }
            }
        }
        return totalStringBuilder.toString();
    }

    /**
     * This assumes there is enough memory to handle the bytes from the file.
     *
     * @param context app context
     * @param filename name of the file in the app's files directory
     * @return a buffer the size of the file holding its contents
     */
    public static byte[] byteArrayFromFile(Context context, String filename) {

        File file = getFile(context, filename);
        // The size is taken before opening, and files over Integer.MAX_VALUE bytes overflow the
        // cast. A missing file gives length 0, and the open failure is logged, so an empty array
        // is returned. A single read is made, and any bytes it does not fill stay zero.
        byte[] bytes = new byte[(int) file.length()];
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // For an empty file, reading into a zero-length array returns 0, not -1, so no
            // exception is raised.
            if(fis.read(bytes) == -1){
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } catch (IOException e) {
            Log.e(TAG, "problem in byteArrayFromFile 1", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "problem in byteArrayFromFile 2", e);
                }
            }
        }
        return bytes;
    }

    /**
     * Only resolves the path. It does not create the file.
     */
    public static File getFile(Context context, String filename){
        return new File(context.getFilesDir(), filename);
    }

    public static boolean deleteFile(Context context, String filename) {
        File file = new File(context.getFilesDir(), filename);
        // A missing file counts as deleted. false means only that delete failed.
        if (!file.exists()) {
            return true;
        } else {
            return file.delete();
        }
    }
}
