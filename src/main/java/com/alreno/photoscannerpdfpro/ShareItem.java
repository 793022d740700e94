/*
 * Bundles a label, an icon and a ResolveInfo; the label is stored in the public name field, with
 * no null checks.
 */
package com.alreno.photoscannerpdfpro;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class ShareItem {

    public String name;
    public Drawable icon;
    public ResolveInfo resolveInfo;

    public ShareItem(String label, Drawable icon, ResolveInfo resolveInfo) {
        this.name = label;
        this.icon = icon;
        this.resolveInfo = resolveInfo;
    }
}
