/*
 * Caches profile photo URLs by user id in one shared instance and tells registered listeners each
 * time a batch load finishes. Friend lists fill the cache from the "profile_picture_url" extra. A
 * private Facebook path fills only ids that have no entry yet. Single URLs can be set directly,
 * and lookups return null for unknown ids. A separate helper turns a bitmap, or a default
 * drawable, into a 200-pixel rounded image.
 */
package com.briratec.app.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LongSparseArray;

import com.briratec.app.android.R;
import com.briratec.app.model.Extra;
import com.briratec.app.util.ImageUtil;
import com.briratec.rest.FriendUser;
import com.briratec.rest.User;

import java.util.ArrayList;

/**
 * Process-wide cache of profile photo URLs keyed by Briratec user id, with listeners that are told
 * when the cache is filled.
 */
public class ProfilePhotoLibrary {

    private final String TAG = "ProfilePhotoLibrary";

    private static ProfilePhotoLibrary _instance = null;

    private final ArrayList<ProfilePhotoLibraryListener> listeners;

    private final LongSparseArray<String> photoUrlMap = new LongSparseArray<>();

    private ProfilePhotoLibrary() {
        listeners = new ArrayList<>();
    }

    /**
     * Created on the first call and reused after that, so every caller shares the same cache and
     * listener list.
     */
    public static ProfilePhotoLibrary getInstance() {
        if (_instance == null) {
            _instance = new ProfilePhotoLibrary();
        }

        return _instance;
    }

    /**
     * Adds only ids with no URL yet, so it never replaces one set by another path. It skips
     * Facebook ids that are null, empty or the literal text "null" in any case. Each accepted id
     * gets a 200x200 Graph picture URL. Listeners are notified even if nothing was added.
     */
    private void loadFacebookPhotos(ArrayList<User> listUsers) {
        for (User u : listUsers) {
            if (photoUrlMap.get(u.getBriratecUserId()) == null && u.getFacebookId() != null && !u.getFacebookId().equalsIgnoreCase("") && !u.getFacebookId().equalsIgnoreCase("null")) {
                String subUrl = "https://graph.facebook.com/" + u.getFacebookId() + "/picture?width=200&height=200";

                photoUrlMap.put(u.getBriratecUserId(), subUrl);
            }
        }

        notifyListeners();
    }

    private void notifyListeners() {
        for (ProfilePhotoLibraryListener l : listeners) {
            l.onPhotosUpdated();
        }
    }

    public void addListener(ProfilePhotoLibraryListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null when no URL has been stored for the id.
     */
    public String getProfilePhotoUrl(long userId) {
        return photoUrlMap.get(userId);
    }

    /**
     * A null image falls back to the default friends photo, scaled through ImageUtil. A given
     * image is stretched to exactly 200x200 without keeping its aspect ratio. Both are then
     * rounded at 200.
     */
    public Bitmap getScaledRoundedProfilePhoto(Context context, Bitmap image) {
        int photoWidth = 200;

        if (image == null) {
            image = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_default_photo);
            image = ImageUtil.createScaledBitmapIfNeeded(image, 200);
        } else {
            image = Bitmap.createScaledBitmap(image, photoWidth, photoWidth, true);
        }

        return ImageUtil.getRoundedRectBitmap(image, photoWidth);
    }

    /**
     * Unlike the Facebook path, this replaces any URL already cached for the friend. Friends
     * without the extra, or without a string in it, are left as they are.
     */
    public void loadFriendPhotos(Context context, ArrayList<FriendUser> listFriends) {
        for (FriendUser f : listFriends) {
            Extra extra = f.getExtra("profile_picture_url");

            if (extra != null) {
                String tmpUrl = extra.getString("profile_picture_url", null);

                if (tmpUrl != null) {
                    photoUrlMap.put(f.getBriratecUserId(), tmpUrl);
                }
            }
        }

        notifyListeners();
    }

    public void removeListener(ProfilePhotoLibraryListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null URL is ignored, so an existing entry is never cleared through this method.
     */
    public void setProfilePhotoUrl(long id, String url) {
        if (url != null) {
            photoUrlMap.put(id, url);
        }
    }

    public interface ProfilePhotoLibraryListener {
        void onPhotosUpdated();
    }
}
