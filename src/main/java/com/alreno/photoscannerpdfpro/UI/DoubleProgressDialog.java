/*
 * Builds a non-cancelable dialog from an inflated layout with two progress bars. The overall bar
 * is driven by a current/total count, and the local bar by a 0 to 100 value. The constructor looks
 * up each child view once and keeps it in a field, so later calls only set text, progress and
 * visibility. Callers wire the cancel and stop views through the listener setters, call setMessage
 * and setProgress as work advances, and finish with dismiss.
 */
package com.alreno.photoscannerpdfpro.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;

public class DoubleProgressDialog {

    private ProgressBar general_pb, local_pb, add_loading_task_pb;
    private TextView general_progress_tv, local_progress_tv, general_percent_tv, local_percent_tv, general_ratio_tv, local_ratio_tv, cancel_tv, stop_tv, add_loading_task_tv;
    private RelativeLayout add_loading_task_rl;
    private AlertDialog this_pd;
    private View double_pb_layout;

    /**
     * The ProgressDialog assigned first is replaced once the builder is configured, so getDialog
     * returns the dialog built from the inflated layout, whose title is fixed to the OCR
     * processing text.
     */
    public DoubleProgressDialog(Activity context){
        this_pd = new ProgressDialog(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        double_pb_layout = context.getLayoutInflater().inflate(R.layout.double_progress_bar, null);
        ((TextView)double_pb_layout.findViewById(R.id.title_tv)).setText(context.getString(R.string.action_ocr) + " " + context.getString(R.string.processing));

        add_loading_task_pb = (ProgressBar)double_pb_layout.findViewById(R.id.load_new_image_pb);
        add_loading_task_rl = (RelativeLayout)double_pb_layout.findViewById(R.id.image_loading_rl);
        add_loading_task_tv = (TextView)double_pb_layout.findViewById(R.id.add_loading_task_tv);

        general_pb = (ProgressBar)double_pb_layout.findViewById(R.id.general_progress_pb);
        general_progress_tv = (TextView)double_pb_layout.findViewById(R.id.general_progress_message_tv);
        general_percent_tv = (TextView)double_pb_layout.findViewById(R.id.general_percent_tv);
        general_ratio_tv = (TextView)double_pb_layout.findViewById(R.id.general_ratio_tv);

        local_pb = (ProgressBar)double_pb_layout.findViewById(R.id.local_progress_pb);
        local_progress_tv = (TextView)double_pb_layout.findViewById(R.id.local_progress_message_tv);
        local_percent_tv = (TextView)double_pb_layout.findViewById(R.id.local_percent_tv);
        local_ratio_tv = (TextView)double_pb_layout.findViewById(R.id.local_ratio_tv);

        cancel_tv = (TextView)double_pb_layout.findViewById(R.id.cancel_tv);
        stop_tv = (TextView)double_pb_layout.findViewById(R.id.stop_tv);
        builder.setView(double_pb_layout);
        this_pd = builder.create();
        // With cancelable false the back key does not close the dialog, so it stays up until
        // dismiss is called.
        this_pd.setCancelable(false);
    }

    public void dismiss() {
        // Checking isShowing makes repeated or early calls do nothing.
        if (this_pd != null && this_pd.isShowing())
            this_pd.dismiss();
    }
    public AlertDialog getDialog() {
        return this_pd;
    }

    public int getGeneralProgress() {
        return general_pb.getProgress();
    }
    public int getLocalProgress() {
        return local_pb.getProgress();
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancel_tv.setOnClickListener(listener);
    }
    public void setMessage(String g_message, String l_message) {
        general_progress_tv.setText(g_message);
        local_progress_tv.setText(l_message);
    }
    public void setProgress(int g_curr, int g_whole, int l_curr) {
        // The float cast avoids integer division, which would give 0 until g_curr reaches g_whole;
        // 3 of 4 gives 0.75 * 100 = 75. With g_whole 0 the division yields NaN or infinity, which
        // the int cast turns into 0 or Integer.MAX_VALUE.
        int percent = (int)((float)g_curr/g_whole * 100);
        String g_percent_tv_string = percent + " %", g_ratio_tv_string = g_curr + "/" + g_whole;
        // The local value is taken as a percentage already, so 40 becomes "40 %" and "40/100".
        String l_percent_tv_string = l_curr + " %", l_ratio_tv_string = l_curr + "/" + 100;

        general_percent_tv.setText(g_percent_tv_string);
        general_ratio_tv.setText(g_ratio_tv_string);
        local_percent_tv.setText(l_percent_tv_string);
        local_ratio_tv.setText(l_ratio_tv_string);

        general_pb.setProgress(percent);
        local_pb.setProgress(l_curr);
    }
    public void setStopListener(View.OnClickListener listener) {
        stop_tv.setOnClickListener(listener);
    }
    public void show_stop_btn() {
        stop_tv.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the extra loading row; stop_add_loading_mode hides it with GONE so it takes no space.
     */
    public void start_add_loading_mode() {
        add_loading_task_rl.setVisibility(View.VISIBLE);
    }
    public void stop_add_loading_mode() {
        add_loading_task_rl.setVisibility(View.GONE);
    }
}
