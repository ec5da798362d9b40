package com.ralrolor.mobihelp.e.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.service.request.NotesRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;
import com.ralrolor.mobihelp.util.FeatureFlags;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class for images.
 */
public class ImageUtils {

    private static final String[] imageExtensions = new String[6];
    static {
        // Matching is a plain lowercase suffix test with no dot, so any name or last path segment
        // that ends in one of these six strings counts as an image.
        imageExtensions[3]="gif";imageExtensions[4]="bmp";imageExtensions[5]="webp";imageExtensions[0]="jpg";imageExtensions[1]="jpeg";imageExtensions[2]=
"png";
    }

    /**
     * Returns 60% of the smaller display dimension.
     */
    public static int getMaxImageDimension(Context context) {
        if (context != null) {
            int displayWidth = MobihelpUtils.getDisplayWidth(context);
            int displayHeight = MobihelpUtils.getDisplayHeight(context);
            int maxImageHeight;
            // Takes 60% of the shorter side. A 1080x1920 display gives (int)(1080 * 0.6) = 648.
            if (displayWidth <= displayHeight) {
                maxImageHeight = (int) (displayWidth * 0.6);
            } else {
                maxImageHeight = (int) (displayHeight * 0.6);
            }
            return maxImageHeight;
        }
        // With no context, 0 is returned and no display is queried.
        return 0;
    }

    /**
     * Creates the {@link Intent} used to pick images.
     */
    public static Intent createPickImageIntent(final Context context) {
        if (context != null) {
            Intent photoIntent = new Intent();
            photoIntent.setAction(Intent.ACTION_GET_CONTENT);
            photoIntent.setType("image/*");
            return Intent.createChooser(photoIntent, context.getString(R.string.mobihelp_dialog_select_picture_title));
        }
        return null;
    }

    /**
     * Returns the bitmap size in KB.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSizeKb(Bitmap bitmap) {
        // Before HONEYCOMB_MR1 there is no getByteCount, so the size is rows times bytes per row.
        // A 1920x1080 ARGB_8888 bitmap is 7680 * 1080 / 1024 = 8100 KB.
        if (!FeatureFlags.isHoneycombMr1OrLater())
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        else
            return bitmap.getByteCount() / 1024;
    }

    /**
     * Will calculate a sample size such that the resulting image size will be
     * less than or equal to 1920x1080 (1080x1920 for portrait images).
     *
     * @return Sample size that we calculate for the {@link BitmapFactory}.
     */
    private static int calculateSampleSize(BitmapFactory.Options options) {
        // outWidth and outHeight must already hold a bounds-only decode. The result is always a
        // power of two, and the loop tests half-dimensions. 4000x3000 against 1920x1080 gives 2,
        // which decodes to 2000x1500.
        final int width = options.outWidth;
        final int height = options.outHeight;

        int reqWidth = 1920;
        int reqHeight = 1080;
        // Taller-than-wide images swap the bounds to 1080x1920. Square images keep the landscape
        // bounds.
        if (height > width) {
            reqWidth = 1080;
            reqHeight = 1920;
        }

        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Scale the image to View bounds
     */
    private static int calculateSampleSizeByWidth(BitmapFactory.Options options,
            int reqWidth) {
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;

        // When bounds decoding failed, both dimensions are 0 and this ratio is NaN. The cast then
        // gives reqHeight 0, but calculateSampleSizeForBounds returns 1 before using it.
        float aspectRatio = (float) outHeight / (float) outWidth;

        int reqHeight = (int) (reqWidth * aspectRatio);

        return calculateSampleSizeForBounds(options, reqWidth, reqHeight);
    }

    /**
     * Calculate sample size based on bounds
     */
    private static int calculateSampleSizeForBounds(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {

        int inSampleSize = 1;

        // Zero dimensions mean the bounds decode could not read the image, so no subsampling is
        // applied.
        if (options.outHeight == 0 || options.outWidth == 0) {
            return inSampleSize;
        }

        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;

        // Both dimensions within bounds leaves the sample size at 1, meaning a full-size decode.
        if (outHeight > reqHeight || outWidth > reqWidth) {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes a bitmap from given {@link Uri}. Uses the {@code reqWidth} and
     * {@code reqHeight} to denote the preferred dimensions.
     *
     * @return Decoded {@link Bitmap} from the given {@link Uri}
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri,
            int reqWidth, int reqHeight) throws FileNotFoundException {
        // Returns null for a null context, a null uri, or a non-positive requested dimension.
        if (context != null && uri != null && reqHeight > 0 && reqWidth > 0) {
            // First decode the bounds of the image
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag the decoder only fills outWidth and outHeight and allocates no
            // pixels.
            options.inJustDecodeBounds = true;
            InputStream boundsStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            closeQuietly(boundsStream);

            // Now decode the sampled bitmap
            options.inSampleSize = calculateSampleSizeForBounds(options,
                    reqWidth, reqHeight);

            // A second stream is opened because the bounds pass has already consumed the first
            // one.
            InputStream is = context.getContentResolver().openInputStream(uri);
            // The fresh Options inside decodeSampledStream make sure inJustDecodeBounds is not
            // carried into the real decode.
            Bitmap decodedBitmap = decodeSampledStream(is, options.inSampleSize);
            closeQuietly(is);
            return decodedBitmap;
        }
        return null;
    }

    /**
     * Decodes a bitmap from an {@link InputStream} with the given
     * {@code sampleSize}.
     */
    private static Bitmap decodeSampledStream(InputStream is, int sampleSize) {
        // Decode with inSampleSize
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * Closes the given stream, ignoring any error.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to do here.
            }
        }
    }

    /**
     * Returns the task associated with this ImageView.
     */
    public static ImageLoadTask getImageLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskBitmapDrawable) {
                return ((TaskBitmapDrawable) drawable).getTask();
            }
        }
        return null;
    }

    /**
     * Saves the given bitmap to a file.
     */
    public static String saveBitmapToFile(final Context context,
            final Bitmap bitmap, int compressQuality,
            final String imageFileName) {
        if (context != null && bitmap != null && (imageFileName != null)
                && (!imageFileName.isEmpty())) {
            // This is the same private "notes" directory that downloadImage writes into.
            File directory = context.getApplicationContext().getDir("notes", Context.MODE_PRIVATE);
            File pathNamePhoto = new File(directory, imageFileName);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(pathNamePhoto);
                // The bitmap is always written as JPEG whatever the source format, which matches
                // the ".jpg" names from generateImageFileName.
                boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fileOutputStream);
                fileOutputStream.close();
                if (!saved) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                closeQuietly(fileOutputStream);
            }
            return pathNamePhoto.getAbsolutePath();
        }
        return null;
    }

    /**
     * Check if image is large, if yes decode the bitmap.
     * Save the compressed image file to local file directory.
     * Return file path.
     */
    public static String compressAndSave(final Context context, final Uri uri)
            throws FileNotFoundException {
        String filePath = null;
        if (context != null && uri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            closeQuietly(boundsStream);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            Bitmap imageBitmap;
            InputStream is = context.getContentResolver().openInputStream(uri);
            // Images within 1920x1080 (or 1080x1920 in portrait) are decoded at full size. Both
            // paths are then recompressed at quality 30.
            if (isLargeImage(imageHeight, imageWidth)) {
                imageBitmap = decodeSampledStream(is,
                        calculateSampleSize(options));
            } else {
                imageBitmap = BitmapFactory.decodeStream(is);
            }
            closeQuietly(is);
            /*
             * Save compressed bitmap as a file with a JPEG compression quality
             * of 30.
             */
            filePath = saveBitmapToFile(context, imageBitmap, 30,
                    generateImageFileName());
        }
        // Null when context or uri is null.
        return filePath;
    }


    /**
     * Load the image for the given {@code imageUrl} into the given ImageView.
     */
    public static void loadImageInto(Context context,
            BitmapCache bitmapCache, final ImageView imageView,
            final String imageUrl,
            final int decodeDimension) {
        if (context != null && bitmapCache != null && imageView != null
                && imageUrl != null && decodeDimension > 0) {
            // Check if the image is in cache. Else, launch the async thread.
            Bitmap cachedBitmap = bitmapCache.get(imageUrl);
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap);
            } else if (ImageUtils.shouldLoadImage(imageView, imageUrl)) {
                ImageLoadTask imageLoadTask = new ImageLoadTask(context,
                        bitmapCache, imageView, decodeDimension);
                // The placeholder drawable carries the task, so a later call on this ImageView can
                // find it through getImageLoadTask and cancel it. It must be set before execute.
                Drawable bitmapDrawable = new TaskBitmapDrawable(
                        context.getResources(), null, imageLoadTask);
                imageView.setImageDrawable(bitmapDrawable);
                imageLoadTask.execute(imageUrl);
            }

        }
    }

    /**
     * Checks the conditions to decide whether image should be attached to
     * service request.
     */
    public static void attachImageFile(final Context context,
            final ServiceRequest serviceRequest, final String imageFilePath) {
        if (context != null) {
            if (imageFilePath != null) {
                File imageFile = new File(imageFilePath);
                long fileSize = imageFile.length();
                long fileSizeLimit = MobihelpUtils.getAttachmentSizeLimit(context);
                // A non-positive limit is treated as no limit.
                boolean isFileSizeLimitInvalid = (fileSizeLimit <= 0);
                // Non-image names are ignored without a message. Request types other than
                // TicketCreateRequest and NotesRequest are ignored as well.
                if (ImageUtils.isImageFileName(imageFilePath)) {
                    if (isFileSizeLimitInvalid || fileSize <= fileSizeLimit) {
                        if (serviceRequest instanceof TicketCreateRequest) {
                            ((TicketCreateRequest) serviceRequest)
                                    .setAttachmentFilePath(imageFilePath);
                        } else if (serviceRequest instanceof NotesRequest) {
                            ((NotesRequest) serviceRequest)
                                    .setAttachmentFilePath(imageFilePath);
                        }
                    } else {
                        Log.d("MOBIHELP",
                                "Attachment file size (bytes) => "
                                        + imageFile.length());
                        Toast.makeText(
                                context,
                                context.getString(R.string.mobihelp_error_attachment_too_large),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Checks if image needs to be decoded.
     */
    private static boolean isLargeImage(int imageHeight, int imageWidth) {
        int reqWidth = 1920;
        int reqHeight = 1080;
        if (imageHeight > imageWidth) {
            reqWidth = 1080;
            reqHeight = 1920;
        }
        // 2000x1000 is large because 2000 > 1920. 1000x2000 is checked against 1080x1920 and is
        // also large.
        return (imageHeight > reqHeight || imageWidth > reqWidth);
    }

    /**
     * Check whether URI is of a file or a content source.
     */
    public static boolean isContentOrFileUri(final Uri fileUri) {
        // The prefix test is case-sensitive and looks only at the scheme.
        return (fileUri != null && (fileUri.toString().startsWith("content://")
            || fileUri.toString().startsWith("file://")));
    }

    /**
     * Configures the given {@code ImageView} and cancels already running tasks
     * for the given image URL if there are any.
     */
    public static boolean shouldLoadImage(final ImageView imageView,
            final String imageUrl) {
        final ImageLoadTask imageLoadTask = getImageLoadTask(imageView);
        if (imageLoadTask != null) {
            final String runningTaskImgUrl = imageLoadTask.getUrl();
            // URLs are compared by value. Any other running task on this view is cancelled.
            if (runningTaskImgUrl == null || runningTaskImgUrl.isEmpty()
                    || !runningTaskImgUrl.equals(imageUrl)) {
                imageLoadTask.cancel(true);
            } else {
                // The same URL is already loading into this view, so no new task is started.
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the file name is an image.
     */
    public static boolean isImageFileName(String fileName) {
        for (String extension : imageExtensions) {
            if (fileName.toLowerCase(Locale.ENGLISH).endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the Uri points to an image.
     */
    public static boolean isImageUri(String uri) {
        if (uri != null && !uri.isEmpty()) {
            Uri parsedUri = Uri.parse(uri);
            String lastSegment = parsedUri.getLastPathSegment();
            for (String extension : imageExtensions) {
                if (lastSegment != null && lastSegment.toLowerCase(Locale.ENGLISH)
                        .endsWith(extension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decode scaled images based on decode dimension
     */
    public static Bitmap decodeScaledFile(Context context, String cachedImgPath,
            final int decodeDimension) {
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cachedImgPath, options);

        // The new size we want to scale to
        final int REQUIRED_SIZE = decodeDimension;

        // Sample size for the required width, keeping the aspect ratio
        int scale = calculateSampleSizeByWidth(options, REQUIRED_SIZE);

        // Decode with inSampleSize
        options.inJustDecodeBounds = false;
        // The sample size is derived from decodeDimension as the target width, with the height
        // following the source aspect ratio.
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(cachedImgPath, options);
    }

    /**
     * Downloads the image from the given Uri and saves it in the local files
     * directory and returns its absolute file path.
     */
    public static String downloadImage(final Context context, final String imageUri) {
        if (context != null) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            String imageFilePath = null;
            HttpsURLConnection httpConnection = null;
            try {
                URL url = new URL(imageUri);
                // The cast accepts only HTTPS connections. Any other scheme throws, is caught
                // below, and the method returns null.
                httpConnection = (HttpsURLConnection) url
                        .openConnection();
                // Only a 200 response writes a file. Any other status returns null.
                if (httpConnection.getResponseCode() == 200) {
                    inputStream = httpConnection.getInputStream();
                    String filename = ImageUtils.generateImageFileName();
                    File directory = context.getApplicationContext().getDir("notes", Context.MODE_PRIVATE);
                    File pathNamePhoto = new File(directory, filename);

                    fileOutputStream = new FileOutputStream(pathNamePhoto);
                    int bytesRead = -1;
                    // Copies in 8 KB chunks so the whole image is never held in memory.
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    fileOutputStream.close();
                    imageFilePath = pathNamePhoto.getAbsolutePath();
                }
                Log.d("MOBIHELP", "filePath = " + imageFilePath);
            } catch (Exception e) {
                Log.e("MOBIHELP", "Exception occured", e);
            } finally {
                closeQuietly(inputStream);
                closeQuietly(fileOutputStream);
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
            return imageFilePath;
        }
        return null;
    }

    /**
     * Generate a file name for the current image.
     */
    public static String generateImageFileName() {
        Calendar calendar = Calendar.getInstance();
        // Names look like "IMG_yyyyMMdd_HHmmss_SSS.jpg" with millisecond precision. Two calls in
        // the same millisecond give the same name and overwrite the same file.
        return "IMG_" + timestampFormat.format(calendar.getTime()) + ".jpg";
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static final SimpleDateFormat
        timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

}
