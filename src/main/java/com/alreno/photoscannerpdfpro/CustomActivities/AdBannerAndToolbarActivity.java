package com.alreno.photoscannerpdfpro.CustomActivities;

/**
 * Base of the toolbar screens that would carry an ad banner. No ad is served in this build, so no
 * banner is ever loaded: it is a toolbar screen.
 */
public class AdBannerAndToolbarActivity extends ToolbarActivity {
}
