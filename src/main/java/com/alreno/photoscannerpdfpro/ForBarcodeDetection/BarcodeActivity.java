package com.alreno.photoscannerpdfpro.ForBarcodeDetection;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Shows the value of the barcode found by the camera screen, which hands it over in _barcode.
 */
public class BarcodeActivity extends AppCompatActivity {

    public static Barcode _barcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_activity);
        TextView valueView = findViewById(R.id.barcode_value_tv);
        if (_barcode != null) valueView.setText(_barcode.displayValue);
    }
}
