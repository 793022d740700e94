package com.alreno.photoscannerpdfpro.StyleResources;

import com.alreno.photoscannerpdfpro.R;

/**
 * Attribute sets of the custom views (res/values/attrs.xml). The views read them by position:
 * BcgButtonView 0 active image, 1 scale type; CustomRadioBtn 0 animation duration, 1 checked;
 * CustomRatioView 0 ratio, 1 height moved; CustomRatioVideoView 0 video; MaxHeightView 0 max height;
 * RectangleImageView 0 square by width; ScaledImageView 0 scale factor; TakePictureBtn 0 colour.
 */
public final class StyleableAttrs {
    public static final int[] BcgButtonView = R.styleable.BcgButtonView;
    public static final int[] CustomRadioBtn = R.styleable.CustomRadioBtn;
    public static final int[] CustomRatioView = R.styleable.CustomRatioView;
    public static final int[] CustomRatioVideoView = R.styleable.CustomRatioVideoView;
    public static final int[] MaxHeightView = R.styleable.MaxHeightView;
    public static final int[] RectangleImageView = R.styleable.RectangleImageView;
    public static final int[] ScaledImageView = R.styleable.ScaledImageView;
    public static final int[] TakePictureBtn = R.styleable.TakePictureBtn;
}
