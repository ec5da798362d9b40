/*
 * Downloads a file over HTTP GET into the app's private files directory using an ETag conditional
 * request, handling each intent on the IntentService worker thread. buildGetIntent packs the URL,
 * ETag, file name, ETag type, expected size and a ResultReceiver; onHandleIntent unpacks them,
 * passes the connection through AppUrlResolver.getSecureConnection when a user is stored, streams
 * a 200 response into a ".part" file and renames it onto the target name. The HTTP status and new
 * ETag then go back through that ResultReceiver, while progress percentages go to a second
 * receiver read from the "receiver" extra when present; getDownloadedFile gives the resulting
 * path.
 */
package com.briratec.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.briratec.app.android.UserPersister;
import com.briratec.rest.AppUrlResolver;
import com.briratec.rest.IntentParams;
import com.briratec.rest.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadService extends IntentService {
    private static final String INTENT_ETAG = "eTag";
    private static final String INTENT_ETAG_TYPE = "eTagType";
    private static final String INTENT_FILE_NAME = "fileName";
    private static final int URL_TIMEOUT = 10000;
    private static final String TAG = "DownloadService";
    private static final String INTENT_SERVICE_URL = "serviceUrl";
    private static final String INTENT_RESULT_RECEIVER = "resultReceiver";
    private static final String INTENT_FILE_SIZE = "fileSize";

    public static final String DOWNLOAD_PROGRESS = "progress";
    /**
     * Result code for progress messages, set apart from the HTTP status codes sent through
     * resultReceiver.
     */
    public static final int UPDATE_PROGRESS = 82324123;

    /**
     * Set from each intent; the catch blocks use it to report failures.
     */
    private ResultReceiver resultReceiver;

    public static Intent buildGetIntent(IntentParams params, String serviceUrl, String eTag, String fileName,
                                        String eTagType, int fileSize) {
        Intent intent = new Intent(params.getContext(), params.getCls());
        intent.putExtra(INTENT_RESULT_RECEIVER, params.getResultReceiver());
        // The params suffix is appended to serviceUrl directly, with no separator added.
        intent.putExtra(INTENT_SERVICE_URL, serviceUrl + params.getParamSuffix());
        intent.putExtra(INTENT_ETAG_TYPE, eTagType);
        intent.putExtra(INTENT_ETAG, eTag);
        intent.putExtra(INTENT_FILE_NAME, fileName);
        // Pass -1 when the size is unknown; onHandleIntent then sends no per-chunk progress.
        intent.putExtra(INTENT_FILE_SIZE, fileSize);
        return intent;
    }

    public static File getDownloadedFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Declared outside the try so the malformed-URL message can include the URL.
        String serviceURL = "null";
        // Optional progress receiver; when absent only the status report through resultReceiver is
        // sent.
        ResultReceiver rec = intent.getParcelableExtra("receiver");
        Bundle resultData = new Bundle();

        try {
            Log.d(TAG, "starting download service");
            serviceURL = intent.getStringExtra(INTENT_SERVICE_URL);
            resultReceiver = intent.getParcelableExtra(INTENT_RESULT_RECEIVER);
            String eTagType = intent.getStringExtra(INTENT_ETAG_TYPE);
            String eTag = intent.getStringExtra(INTENT_ETAG);
            String fileName = intent.getStringExtra(INTENT_FILE_NAME);
            int fileSize = intent.getIntExtra(INTENT_FILE_SIZE, -1);

            URL url = new URL(serviceURL);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(URL_TIMEOUT);
            connection.setReadTimeout(URL_TIMEOUT);
            // Sending the stored ETag lets the server answer 304 when the file is unchanged.
            connection.setRequestProperty("If-None-Match", eTag);

            // With no stored user the request goes out without the getSecureConnection step.
            User user = UserPersister.getInstance().getUser(getBaseContext());
            if (user != null) {
                connection = new AppUrlResolver().getSecureConnection(connection, user, getBaseContext(), null);
            }

            connection.connect();
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    Log.d(TAG, "New file found, starting download");

                    InputStream is = connection.getInputStream();
                    // Written beside the stored file, which a broken download leaves as it was.
                    FileOutputStream fileOutputStream = openFileOutput(fileName + ".part", Context.MODE_PRIVATE);
                    try {
                        byte[] buffer = new byte[1024];
                        int readLen;
                        int totalRead = 0;
                        while ((readLen = is.read(buffer)) != -1) {
                            totalRead += readLen;

                            // Example: fileSize 4096 after 1024 bytes read sends (1024 * 100) /
                            // 4096 = 25.
                            if (fileSize != -1) {
                                Bundle progressData = new Bundle();
                                progressData.putInt(DOWNLOAD_PROGRESS, (totalRead * 100) / fileSize);
                                if (rec != null) {
                                    rec.send(UPDATE_PROGRESS, progressData);
                                }
                            }
                            fileOutputStream.write(buffer, 0, readLen);
                        }
                        fileOutputStream.flush();
                        // Forces the written bytes to storage before the rename, so the renamed
                        // file holds the complete download.
                        fileOutputStream.getFD().sync();
                    } finally {
                        fileOutputStream.close();
                    }
                    getDownloadedFile(this, fileName + ".part").renameTo(getDownloadedFile(this, fileName));

                    // Only a 200 fills this bundle with the server's new ETag and the caller's
                    // eTagType; 304 and other codes leave it empty.
                    resultData.putString("ETag", connection.getHeaderField("ETag"));
                    resultData.putString("ETagType", eTagType);
                    break;

                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    Log.d(TAG, "File '" + fileName + "' has not been modified");
                    break;

                default:
                    Log.e(TAG, "Unexpected network error downloading file '" + fileName + "', result: "
                            + responseCode + ", message: " + responseMessage + ".");
                    break;
            }

            // The HTTP status becomes the result code, e.g. 200 with the ETag bundle or 304 with
            // an empty one.
            resultReceiver.send(connection.getResponseCode(), resultData);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: ", e);
            // Failures map to fixed codes, each with a null bundle: 404 for a bad URL, 503 for a
            // timeout, 520 for other I/O errors.
            resultReceiver.send(404, null);
            // A malformed URL is rethrown after reporting, ending this intent with an exception
            // and skipping the final progress message.
            throw new RuntimeException("The url: " + serviceURL + " is malformed. " + e.getMessage(), e);
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "Socket timed out exception when connecting to service: ", e);
            resultReceiver.send(503, null);
        } catch (IOException e) {
            resultReceiver.send(520, null);
            Log.e(TAG, "IOException: ", e);
        }

        // The closing 100% progress is sent after 200, 304, other statuses, timeouts and I/O
        // errors alike.
        if (rec != null) {
            Bundle progressData = new Bundle();
            progressData.putInt(DOWNLOAD_PROGRESS, 100);
            rec.send(UPDATE_PROGRESS, progressData);
        }
    }
}
