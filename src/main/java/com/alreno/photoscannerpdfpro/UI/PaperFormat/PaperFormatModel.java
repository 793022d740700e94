package com.alreno.photoscannerpdfpro.UI.PaperFormat;

import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;

import java.util.ArrayList;
import java.util.List;

/**
 * One paper format of the list kept as the Gson pref "Docs formats": a name, its width and height
 * (any unit, only the ratio is used) and whether it is the checked one.
 */
public class PaperFormatModel {
    private String format_name;
    private Vector2d dimensions;
    private boolean is_checked;

    public PaperFormatModel(String format_name, Vector2d dimensions, boolean is_checked) {
        this.format_name = format_name;
        this.dimensions = dimensions;
        this.is_checked = is_checked;
    }

    public String getFormat_name() {
        return format_name;
    }

    public boolean isIs_checked() {
        return is_checked;
    }

    public void setIs_checked(boolean is_checked) {
        this.is_checked = is_checked;
    }

    /** Height over width, e.g. 297/210 for A4. */
    public float getFormatHWratio() {
        return dimensions.y / dimensions.x;
    }

    /** The checked format; the first one when none is checked. */
    public static PaperFormatModel getChecked(List<PaperFormatModel> formats) {
        for (PaperFormatModel format : formats)
            if (format.is_checked) return format;
        return formats.get(0);
    }

    /** Leaves exactly one format checked: the first checked one, or the first format. */
    public static void checkData(ArrayList<PaperFormatModel> formats) {
        PaperFormatModel checked = getChecked(formats);
        for (PaperFormatModel format : formats)
            format.is_checked = format == checked;
    }
}
