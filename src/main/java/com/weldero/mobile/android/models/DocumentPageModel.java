package com.weldero.mobile.android.models;

import java.io.File;

/**
 * One scanned page to be written into a PDF: the image file, its rotation and its size.
 */
public class DocumentPageModel {

    private int mAngle;
    private int mSize;
    private File mImageLocation;

    /**
     * @param angle rotation in degrees; 0 and 180 give a portrait page, anything else landscape
     * @param size 0 for a full page image, any other value for a half size image
     * @param imageLocation the image file of the page
     */
    public DocumentPageModel(int angle, int size, File imageLocation) {
        mAngle = angle;
        mSize = size;
        mImageLocation = imageLocation;
    }

    public int getAngle() {
        return mAngle;
    }

    public int getSize() {
        return mSize;
    }

    public File getImageLocation() {
        return mImageLocation;
    }
}
