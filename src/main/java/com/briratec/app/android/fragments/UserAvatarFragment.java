/*
 * Shows a user's profile picture as a circular image and lets the viewer replace it with an image
 * from the device. setPhotoForId records the user id. Once onCreateView has built the ImageView,
 * it loads the stored photo URL through Glide, or falls back to a rounded default drawable when no
 * URL is stored. Tapping the image starts a picker through the parent fragment, so the picked
 * image only arrives here if that parent forwards its onActivityResult calls. A chosen image is
 * decoded at reduced size, uploaded, recorded as the user's photo URL and then reloaded into the
 * view.
 */
package com.briratec.app.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.ui.transformations.CropCircleTransformation;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.ImageUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * reusable fragment for holding all necessary functionality of a user avatar
 */
public class UserAvatarFragment extends Fragment {
    private static final String TAG = "UserAvatar";
    private static final int REQUEST_CODE_CHOOSE_PICTURE = 1;

    private ImageView avatar;
    /**
     * -1 marks that no user has been set yet; onCreateView only loads a photo once setPhotoForId
     * has replaced it.
     */
    private long userId= -1;

    public UserAvatarFragment() {
    }

    private void saveToServer(Bitmap image) {
        // Without an attached activity there is no context for the upload, so the bitmap is
        // dropped after logging.
        if (getActivity() == null) {
            Log.i(TAG, "no activity, can't save bitmap");
            return;
        }
        SocialManager.getInstance().saveProfilePicToServer(getActivity(), image);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks return here, before the intent is read.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_PICTURE:
                if (getActivity() != null) {
                    Uri uri = intent.getData();
                    final int pictureSideLengthInPixels = 300;
                    Bitmap imageBitmap = null;
                    try {
                        // Asks for a bitmap sampled toward 300 by 300 pixels; if either exception
                        // is thrown, the bitmap stays null and none of the steps below run.
                        imageBitmap = ImageUtil.decodeSampledBitmapFromUri(uri, getActivity(),
                                pictureSideLengthInPixels, pictureSideLengthInPixels);
                    } catch (FileNotFoundException e) {
                        Log.e("UserAvatar", "problem getting image from phone", e);
                    } catch (IOException e) {
                        Log.e("UserAvatar", "problem closing imageStream", e);
                    }
                    if (imageBitmap != null) {
                        saveToServer(imageBitmap);
                        ProfilePhotoLibrary photoLib = ProfilePhotoLibrary.getInstance();
                        // The local content URI string becomes the stored photo URL, so the reload
                        // below shows the picked image through Glide.
                        photoLib.setProfilePhotoUrl(userId, uri.toString());
                        ((BriratecMainActivity) getActivity()).leaderboardUpdated();
                        setPhotoForId(userId);
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() == null) {
            return null;
        }
        avatar = new ImageView(getActivity(), null);
        avatar.setOnClickListener((View v) -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The request is started on the parent fragment, so the result is delivered to the
            // parent's onActivityResult, which must pass it back to this fragment.
            getParentFragment().startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.select_picture)), REQUEST_CODE_CHOOSE_PICTURE);
        });
        if (userId != -1) {
            setPhotoForId(userId);
        }
        return avatar;
    }

    /**
     * Relies on onCreateView having run, since avatar is only assigned there.
     */
    public void setNotChangeable() {
        avatar.setClickable(false);
    }

    /**
     * Can be called before the view exists: the id is stored and onCreateView loads the photo
     * later.
     */
    public void setPhotoForId(long userId) {
        this.userId = userId;
        if (avatar != null) {
            String url = ProfilePhotoLibrary.getInstance().getProfilePhotoUrl(this.userId);
            if (url != null) {
                Glide.with(getActivity())
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .bitmapTransform(new CropCircleTransformation(getActivity()))
                        .into(avatar);
            } else {
                // With no stored URL, the bundled default image is passed through the same 200
                // size for scaling and rounding, instead of being circle-cropped by Glide.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.friends_default_photo);
                bitmap = ImageUtil.createScaledBitmapIfNeeded(bitmap, 200);
                avatar.setImageBitmap(ImageUtil.getRoundedRectBitmap(bitmap, 200));
            }
        }
    }
}
