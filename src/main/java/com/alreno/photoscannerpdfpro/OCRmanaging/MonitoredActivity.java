package com.alreno.photoscannerpdfpro.OCRmanaging;

import com.alreno.photoscannerpdfpro.CustomActivities.ToolbarActivity;

/**
 * Base of the OCR progress screens: a toolbar screen that names itself through getScreenName.
 */
public abstract class MonitoredActivity extends ToolbarActivity {

    public abstract String getScreenName();
}
