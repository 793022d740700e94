/*
 * Wraps a button layout inflated according to MainScreen.screenOrientation and exposes its root
 * through getView, which DocumentsListView uses as the touch target. setText writes the
 * textForButton caption.
 */
package com.alreno.photoscannerpdfpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditModeButtonView extends RelativeLayout {
    private View view;
    public EditModeButtonView(Context context) { super(context); init(context); }
    public EditModeButtonView(Context context, AttributeSet attrs) { super(context,attrs); init(context); }
    private void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // The portrait layout is the fallback for values other than 0 and 1; for those two values
        // the line below inflates again, and the later view is the one kept.
        View v = inflater.inflate(R.layout.editmodebuttonviewportrait, null, false);
        if (MainScreen.screenOrientation==0) v = inflater.inflate(R.layout.editmodebuttonview, null, false);
        if (MainScreen.screenOrientation==1) v = inflater.inflate(R.layout.editmodebuttonviewportrait, null, false);
        addView(v);
        view = v;
    }
    public View getView(){ return view;}
    /**
     * Sets the text on the button's label.
     */
    public void setText(String s){
        ((TextView) view.findViewById(R.id.textForButton)).setText(s);
    }
}
