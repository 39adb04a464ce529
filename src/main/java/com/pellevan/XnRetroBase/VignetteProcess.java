/*
 * Sets up a file-based image process that draws vignette overlays from the "Images" asset folder,
 * with both constructors filling the fields after the superclass is built.
 */
package com.pellevan.XnRetroBase;

import android.content.Context;
import android.content.res.AssetManager;

public class VignetteProcess extends FileImageProcess {

    VignetteProcess(AssetManager assets) {
        super(assets);
        init();
    }

    VignetteProcess(AssetManager assets, Context ctx) {
        super(assets, ctx);
        init();
    }

    private void init() {
        mBaseFolder = "Images";
        // mList and mLabel both hold ten entries, so each index names a file and its label.
        mList = new String[]{"", "vignette.png", "vignette2.png", "vignette3.png", "vignette4.png",
                "vignette6.png", "vignette7.png", "vignette8.png", "vignette9.png", "vignette10.png"};
        mLabel = new String[]{"", "", "", "", "",
                "", "", "", "", ""};
    }

    /**
     * Returns false for every index, so no vignette is Pro-only.
     */
    public static boolean onlyInPro(int idx) {
        return false;
    }
}
