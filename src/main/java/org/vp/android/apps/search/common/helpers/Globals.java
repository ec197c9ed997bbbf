package org.vp.android.apps.search.common.helpers;

import org.vp.android.apps.search.R;

/**
 * App-wide constants: the drawables shown while a photo loads and when there is none.
 */
public class Globals {
    public static final int _LOADING_IMAGE = R.drawable.loading_image;
    public static final int _NO_PHOTO_IMAGE = R.drawable.no_photo;
    public static final int _NO_PHOTO_IMAGE_PORTRAIT = R.drawable.no_photo_portrait;
}
