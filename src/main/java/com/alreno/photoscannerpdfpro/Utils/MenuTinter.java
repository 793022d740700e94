/*
 * Walks every item of the menu and skips those without an icon. Each icon is mutated before
 * tinting, so the tint does not spread to other users of the same drawable, then wrapped and set
 * back on its item.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;

/**
 * Colours the icons of a menu with the app's accent colour (AppData.accentColor).
 */
public class MenuTinter {

    public static void tint(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon == null) continue;
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, AppData.accentColor);
            menu.getItem(i).setIcon(icon);
        }
    }
}
