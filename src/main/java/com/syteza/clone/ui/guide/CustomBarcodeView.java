/*
 * Pauses and resumes a DecoratedBarcodeView, and also pauses and resumes its viewfinder when that
 * viewfinder is a CustomViewfinderView. With any other viewfinder only the base scanner acts, and
 * isScaning reports false.
 */
package com.syteza.clone.ui.guide;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.syteza.clone.ui.widget.CustomViewfinderView;

/**
 * Barcode scanner whose viewfinder's scanning line stops and starts with the camera.
 */
public class CustomBarcodeView extends DecoratedBarcodeView {

    public CustomBarcodeView(Context context) {
        super(context);
    }

    public CustomBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null rather than failing when the layout supplies a plain ViewfinderView, so every
     * caller checks the result before using it.
     */
    private CustomViewfinderView customViewfinder() {
        ViewfinderView viewfinder = getViewFinder();
        return viewfinder instanceof CustomViewfinderView ? (CustomViewfinderView) viewfinder : null;
    }

    @Override
    public void pause() {
        super.pause();
        if (customViewfinder() != null) {
            customViewfinder().pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (customViewfinder() != null) {
            customViewfinder().resume();
        }
    }

    /**
     * False both when the viewfinder is not a CustomViewfinderView and when it reports that it is
     * not scanning.
     */
    public boolean isScaning() {
        return customViewfinder() != null && customViewfinder().isScaning();
    }
}
