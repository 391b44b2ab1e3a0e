package com.evsatro.evsatro.ui.photos;

/**
 * The key under which PhotosRootVM is bound in the view-model map of the Hilt components.
 */
public final class PhotosRootVMKeys {
    private PhotosRootVMKeys() {
    }

    public static String provide() {
        return "com.evsatro.evsatro.ui.photos.PhotosRootVM";
    }
}
