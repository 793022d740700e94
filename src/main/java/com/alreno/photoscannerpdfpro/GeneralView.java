package com.alreno.photoscannerpdfpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

//generals view for a more general initialized and starting work with the view
public class GeneralView extends View {
    public boolean initiated;
    public GeneralView(Context context, AttributeSet attribute){
        super(context, attribute);
    }


}
