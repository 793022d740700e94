/*
 * Shows a captured page in CheckContourView so the user can check or reset the document contour,
 * rotate the page, pick a paper format and then apply the crop. On entry from the camera it either
 * runs corner detection or shows the stored corners. On entry from FilterActivity it reloads the
 * bitmap. Apply saves the contour, rotates, corrects perspective to the chosen format's
 * height-to-width ratio and optionally autofilters, then opens FilterActivity or PagerActivity.
 * The page travels through the static Dimensions.bmp and bmpForDisplaying, formats live in the
 * shared SettingsStore.paperFormats list, and the state field gates buttons and the back key while
 * a reload is pending.
 */
package com.alreno.photoscannerpdfpro.ForCheckContour;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.CustomActivities.ActivityForPurchases;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForDimensions.Vector2d;
import com.alreno.photoscannerpdfpro.ForFilters.FilterActivity;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.AlrenoCamera.detection.ContourDetector;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Settings.SettingsStore;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatAdapter;
import com.alreno.photoscannerpdfpro.UI.PaperFormat.PaperFormatModel;
import com.alreno.photoscannerpdfpro.Utils.AutofilterProcessor;
import com.alreno.photoscannerpdfpro.Utils.CapturedPhotoProcessor;
import com.alreno.photoscannerpdfpro.Utils.LoadingUtils;
import com.alreno.photoscannerpdfpro.Utils.StringUtils;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.ViewFadeHelper;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishListener;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;

import java.util.concurrent.TimeUnit;

public class CheckContourActivity extends ActivityForPurchases {

    RelativeLayout paperFormatLayout;
    /**
     * Only FINISH lets the rotate, back and apply buttons act. START covers the wait window after
     * FilterActivity returns, and WAITING_FINISH_AFTER_INTERRUPTION records a back press made
     * during that window.
     */
    CheckContourActivity.State state;
    ListView paperFormatListView;
    /**
     * Static pointer to the live activity, set in onCreate and cleared in onDestroy only while it
     * still refers to this object.
     */
    public static CheckContourActivity instance;
    BcgButtonView backButton;
    BcgButtonView applyButton;
    BcgButtonView moreButton;
    LinearLayout moreToolbar;
    BcgButtonView docFormatButton;
    TextView formatNameTextView;
    ProgressBar progressBar;
    CheckContourView contourView;
    BcgButtonView rotateLeftButton;
    BcgButtonView rotateRightButton;
    BcgButtonView contourButton;
    /**
     * Built over SettingsStore.paperFormats itself, so adds and check changes made on that list
     * show up after notifyDataSetChanged.
     */
    PaperFormatAdapter paperFormatAdapter;

    /**
     * With true the button shows the cancel-contour icon, and with false the set-contour icon. The
     * normal and pressed drawables are both swapped so the press highlight matches the icon.
     */
    private void updateContourButton(boolean is_found) {
        contourButton.setImageResource(is_found ? R.drawable.contour_cancel_96 : R.drawable.contour_set_96);
        contourButton.setActive_drawable(is_found ? R.drawable.contour_cancel_96_active : R.drawable.contour_set_96_active);
    }

    /**
     * Reads the checked entry of the shared format list and shortens its name with
     * StringUtils.truncate, then adds a dot whenever the result is shorter than the full name. If
     * truncation turns "Letter" into "Let", the label reads "Let.". A name that already fits is
     * shown unchanged.
     */
    private void updateFormatName() {
        String format_name = PaperFormatModel.getChecked(SettingsStore.paperFormats).getFormat_name();
        String result_str = StringUtils.truncate(format_name, 3);
        if (format_name.length() > result_str.length()) result_str += ".";
        formatNameTextView.setText(result_str);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.checkcontour_activity_3);
        contourView = (CheckContourView) findViewById(R.id.checkContourView);
        applyButton = (BcgButtonView) findViewById(R.id.apply_btn);
        moreButton = (BcgButtonView) findViewById(R.id.more_btn);
        backButton = (BcgButtonView) findViewById(R.id.back_btn);
        formatNameTextView = (TextView) findViewById(R.id.format_icon_name_tv);
        rotateLeftButton = (BcgButtonView) findViewById(R.id.rotate_left);
        rotateRightButton = (BcgButtonView) findViewById(R.id.rotate_right);
        moreToolbar = (LinearLayout) findViewById(R.id.more_toolbar);
        docFormatButton = (BcgButtonView) findViewById(R.id.doc_format_btn);
        contourButton = (BcgButtonView) findViewById(R.id.contour_btn);
        paperFormatLayout = (RelativeLayout) findViewById(R.id.paper_format_rl);
        paperFormatListView = (ListView) findViewById(R.id.paper_format_lv);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int DisplayHeight = displayMetrics.heightPixels;
        int DisplayWidth = displayMetrics.widthPixels;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.bottomPartOfCheckActivity);
        // The bottom panel height is the camera screen's bottomPanelRatio times the display
        // height, cast to int, so the panels line up across both screens. For instance, a ratio of
        // 0.15 on a 1920 px tall display gives 288 px. The fraction is dropped by the cast.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (CameraAlrenoActivity.bottomPanelRatio * DisplayHeight));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        linearLayout.setLayoutParams(lp);
        // Sets the label before the adapter exists, using only the checked flag already stored in
        // the list.
        updateFormatName();
        paperFormatAdapter = new PaperFormatAdapter(this, R.layout.page_format_item, SettingsStore.paperFormats);
        paperFormatListView.setAdapter(paperFormatAdapter);
        progressBar = (ProgressBar) findViewById(R.id.pb_CheckActivity);
        // came_from is compared against activity simple class names, the same string
        // FilterActivity is handed through the "came from" extra.
        if (came_from.contentEquals(CameraAlrenoActivity.class.getSimpleName())) {
            // When the stored "contour" flag is false, corners are detected afresh. Otherwise the
            // view is shown at once with initiated cleared, so its next draw goes through its
            // uninitialized path.
            boolean is_found = SettingsStore.getBooleanSetting("contour");
            if (!is_found) {
                detectContour();
            } else {
                contourView.setVisibility(View.VISIBLE);
                contourView.initiated = false;
                contourView.invalidate();
            }
            // Reflects the flag read above. When detection runs, its follow-up Runnable sets the
            // icon again from the newly saved flag.
            updateContourButton(is_found);
        } else if (came_from.contentEquals(FilterActivity.class.getSimpleName())) {
            // Returning from the filter screen needs the page bitmap reloaded. restoreBitmap sets
            // state to FINISH itself when it finishes.
            restoreBitmap();
        } else {
            contourView.setVisibility(View.VISIBLE);
        }
        // Enables the buttons for every entry path. The later onActivityResult switches to START.
        state = CheckContourActivity.State.FINISH;
        setListeners();
        AppData.logError(AppData.logTag, "onCreate (CheckContourActivity)");
    }

    void setListeners() {
        paperFormatAdapter.setOnAddNewFormatDialog(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                showAddFormatDialog();
            }
        });

        paperFormatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The final row of the list is the add-new-format entry. Tapping it opens the
                // dialog instead of checking it. With 5 rows, positions 0 to 3 select a format and
                // position 4 opens the dialog.
                if (position != SettingsStore.paperFormats.size() - 1) {
                    paperFormatAdapter.set_active_id(position);
                    updateFormatName();
                } else showAddFormatDialog();
            }
        });
        rotateLeftButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Rotation is ignored outside FINISH. While the view reports busy, a short "wait"
                // toast is shown instead of rotating.
                if (state != CheckContourActivity.State.FINISH || contourView == null) return;
                if (!contourView.isBusy())
                    contourView.rotateCounterClockwise();
                else
                    ToastHelper.showResToastWithDuration(contourView.getContext(), R.string.wait, Toast.LENGTH_SHORT);
            }
        });
        rotateRightButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if (state != CheckContourActivity.State.FINISH || contourView == null) return;
                if (!contourView.isBusy())
                    contourView.rotateClockwise();
                else
                    ToastHelper.showResToastWithDuration(contourView.getContext(), R.string.wait, Toast.LENGTH_SHORT);
            }
        });
        contourButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // The icon follows the view's mode after the toggle. Outside marker mode it shows
                // the cancel-contour icon, and in marker mode it shows the set-contour icon.
                contourView.toggleMarkers();
                contourButton.setImageResource(!contourView.isMarkersMode() ? R.drawable.contour_cancel_96 : R.drawable.contour_set_96);
                contourButton.setActive_drawable(!contourView.isMarkersMode() ? R.drawable.contour_cancel_96_active : R.drawable.contour_set_96_active);
            }
        });
        docFormatButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Closing the panel saves the list under "Docs formats" before the 200 ms fade, so
                // any check changes persist. The label and the empty icon return only when the
                // fade ends. Opening it scrolls to the first row and hides the label behind the
                // close icon.
                if (paperFormatLayout.getVisibility() == View.VISIBLE) {
                    SettingsStore.saveList("Docs formats", SettingsStore.paperFormats);
                    ViewFadeHelper.fadeOutThenSetVisibility(paperFormatLayout, 200, 0, View.GONE, new OnFinishListener() {
                        @Override
                        public void onFinish() {
                            formatNameTextView.setVisibility(View.VISIBLE);
                            docFormatButton.setImageResource(R.drawable.empty_96, R.drawable.empty_active_96);
                        }
                    });
                } else {
                    ViewFadeHelper.fadeInView(paperFormatLayout, 200, 0, new OnFinishListener() {
                        @Override
                        public void onFinish() {
                            paperFormatListView.setSelection(0);
                            formatNameTextView.setVisibility(View.INVISIBLE);
                            docFormatButton.setImageResource(R.drawable.close_paper_96, R.drawable.close_paper_active_96);
                        }
                    });
                }
            }
        });
        moreButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Any open toolbar, the format panel included, is closed. Otherwise only the more
                // toolbar fades in, and its button turns into a cancel icon.
                if (isToolbarVisible()) hideToolbars();
                else {
                    ViewFadeHelper.fadeInViewAlt(moreToolbar, 200, 0, new OnFinishListener() {
                        @Override
                        public void onFinish() {
                            moreButton.setImageResource(R.drawable.cancel_96, R.drawable.cancel_96_active);
                        }
                    });
                }
            }
        });
        backButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Toolbars start fading out, but the activity finishes right away without waiting
                // for the animation callbacks.
                if (state != CheckContourActivity.State.FINISH) return;
                if (isToolbarVisible()) {
                    hideToolbars();
                }
                finishActivity();
            }
        });
        applyButton.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if (state != CheckContourActivity.State.FINISH) return;
                if (isToolbarVisible()) {
                    hideToolbars();
                }
                // Apply needs an idle view and a contour that contourManager has not flagged as a
                // bad loop. Each failure shows its own toast.
                if (!contourView.isBusy()) {
                    if (!contourView.contourManager.isBadLoop) {
                        LoadingUtils.runWithLoadingView(contourView, new Runnable() {
                            @Override
                            public void run() {
                                // The three steps run in this order on the contour view. The
                                // checked format's height-to-width ratio from getFormatHWratio is
                                // what correctPerspective receives.
                                contourView.saveContour();
                                contourView.rotateBitmap();
                                contourView.correctPerspective(paperFormatAdapter.getChecked().getFormatHWratio());
                                // When autofilter is on, the filtered bitmap replaces
                                // Dimensions.bmp and is saved as a new page here, since that path
                                // skips FilterActivity. On any exception a "Filter error" toast is
                                // posted on the UI thread. The flow still goes on to rebuild the
                                // display bitmap and open the pager.
                                if (SettingsStore.autoFilterMode != AppData.AutofilterType.OFF) {
                                    try {
                                        Dimensions.bmp = AutofilterProcessor.applyAutofilter(SettingsStore.autoFilterMode, Dimensions.bmp);
                                        CapturedPhotoProcessor.saveNewPage(Dimensions.bmp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ToastHelper.showTextToastOnUiWithDuration(CheckContourActivity.this, "Filter error", Toast.LENGTH_SHORT);
                                    }
                                }
                                Dimensions.createBitmapForDisplaying();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                contourView.setVisibility(View.INVISIBLE);
                                // With autofilter off, FilterActivity opens under request code 11
                                // and its return lands in onActivityResult. Otherwise the pager
                                // opens and both this activity and the camera activity are
                                // finished.
                                if (SettingsStore.autoFilterMode == AppData.AutofilterType.OFF) {
                                    Intent intent = new Intent(CheckContourActivity.this, FilterActivity.class);
                                    intent.putExtra("came from", CheckContourActivity.class.getSimpleName());
                                    startActivityForResult(intent, 11);
                                } else {
                                    PagerActivity.startActivityFrom(CheckContourActivity.this);
                                    finish();
                                    CameraAlrenoActivity.instance.finish();
                                }
                            }
                        });
                    } else {
                        ToastHelper.showTextToastWithDuration(contourView.getContext(), contourView.getContext().getString(R.string.messageBadLoop), Toast.LENGTH_SHORT);
                    }
                } else
                    ToastHelper.showResToastWithDuration(contourView.getContext(), R.string.wait, Toast.LENGTH_SHORT);
            }
        });
    }

    private void detectContour() {
        long time = System.currentTimeMillis();
        LoadingUtils.runWithLoadingView(contourView, new Runnable() {
            @Override
            public void run() {
                // Detection runs on the display-sized bitmap. saveCorners stores the points with
                // that bitmap's width and height, and passes conv_pts != null as the found flag.
                Vector2d[] conv_pts = ContourDetector.detectCorners(Dimensions.bmpForDisplaying);
                int new_contour_min_size = Math.min(Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight());
                SettingsStore.saveCorners(conv_pts, "contour", Dimensions.bmpForDisplaying.getWidth(), Dimensions.bmpForDisplaying.getHeight(), conv_pts != null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Reads the flag just written with a false default, then sets the icon and shows
                // the view with initiated cleared so the stored corners are drawn afresh.
                boolean is_found = SettingsStore.getBooleanSetting("contour", false);
                updateContourButton(is_found);
                contourView.setVisibility(View.VISIBLE);
                contourView.initiated = false;
                contourView.invalidate();
            }
        });
        AppData.logError(AppData.logTag, "detector time = " + (System.currentTimeMillis() - time));
    }

    /**
     * Whatever the request or result code, the view is hidden and state becomes START. This opens
     * the short window in which a back press can cancel the reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppData.logError(AppData.logTag, "onActivityResult (CheckContourActivity)");
        contourView.setVisibility(View.INVISIBLE);
        state = CheckContourActivity.State.START;
        waitForBackPress();
    }

    private boolean isToolbarVisible() {
        // True when either the more toolbar or the format panel is visible.
        return moreToolbar.getVisibility() == View.VISIBLE || paperFormatLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppData.logError(AppData.logTag, "onResume (CheckContourActivity)");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static pointer only when it still refers to this object, so a newer instance
        // that has already replaced it is left intact.
        if (instance == this) instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In START, a back press only switches to WAITING_FINISH_AFTER_INTERRUPTION and is
        // consumed, which ends the wait loop so onPostExecute finishes the activity. Further
        // presses in that state are swallowed. Otherwise open toolbars are hidden first. With
        // nothing open, finishActivity runs and the key still falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (state == CheckContourActivity.State.START) {
                state = CheckContourActivity.State.WAITING_FINISH_AFTER_INTERRUPTION;
                return true;
            } else if (state == CheckContourActivity.State.WAITING_FINISH_AFTER_INTERRUPTION) {
                return true;
            } else if (isToolbarVisible()) {
                hideToolbars();
                return true;
            } else finishActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void hideToolbars() {
        // With the format panel open, the list is saved and both the panel and the more toolbar
        // fade over 200 ms. The toolbar's call gets 60 where the panel's gets 0. With only the
        // more toolbar open, just that toolbar fades.
        if (paperFormatLayout.getVisibility() == View.VISIBLE) {
            SettingsStore.saveList("Docs formats", SettingsStore.paperFormats);
            ViewFadeHelper.fadeOutThenSetVisibilityAlt(paperFormatLayout, 200, 0, View.GONE, new OnFinishListener() {
                @Override
                public void onFinish() {
                    formatNameTextView.setVisibility(View.VISIBLE);
                    docFormatButton.setImageResource(R.drawable.empty_96, R.drawable.empty_active_96);
                }
            });
            ViewFadeHelper.fadeOutThenSetVisibilityAlt(moreToolbar, 200, 60, View.GONE, new OnFinishListener() {
                @Override
                public void onFinish() {
                    moreButton.setImageResource(R.drawable.more_96, R.drawable.more_96_active);
                }
            });
        } else if (moreToolbar.getVisibility() == View.VISIBLE) {
            ViewFadeHelper.fadeOutThenSetVisibilityAlt(moreToolbar, 200, 0, View.GONE, new OnFinishListener() {
                @Override
                public void onFinish() {
                    moreButton.setImageResource(R.drawable.more_96, R.drawable.more_96_active);
                }
            });
        }
    }

    private void showAddFormatDialog() {
        View myView = LayoutInflater.from(CheckContourActivity.this).inflate(R.layout.add_page_format_layout, null);
        final EditText format_name_et = (EditText) myView.findViewById(R.id.format_name_et);
        final EditText width_format_et = (EditText) myView.findViewById(R.id.width_format_et);
        final EditText height_format_et = (EditText) myView.findViewById(R.id.height_format_et);
        // These focus listeners place the cursor before the last character of a size field, or at
        // 0 when the field is empty.
        width_format_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Places the cursor before the last character, or at 0 on an empty field.
                if (hasFocus) width_format_et.setSelection(Math.max(0, width_format_et.getText().length() - 1));
            }
        });
        height_format_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    height_format_et.setSelection(Math.max(0, height_format_et.getText().length() - 1));
            }
        });
        format_name_et.setSelection(format_name_et.getText().length() - 1);
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(CheckContourActivity.this, R.style.AlertDialogRenameStyle))
                .setView(myView)
                .setPositiveButton(R.string.action_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String format_name = format_name_et.getText().toString();
                        float format_width;
                        float format_height;
                        try {
                            // Float.valueOf throws NumberFormatException on empty or non-numeric
                            // text, which shows the wrong-format toast and keeps the list
                            // unchanged.
                            format_width = Float.valueOf(width_format_et.getText().toString());
                            format_height = Float.valueOf(height_format_et.getText().toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            ToastHelper.showResToastOnUi(CheckContourActivity.this, R.string.wrong_format);
                            return;
                        }
                        // Only whole, positive sizes pass. "210.5" gives 210.5 - 210 = 0.5 and is
                        // rejected, "0" fails the sign test, and "297" passes. NaN and infinities
                        // also fail, because their difference from the int cast is never zero.
                        if (format_width - (int) format_width != 0 || format_height - (int) format_height != 0 || format_width <= 0 || format_height <= 0) {
                            ToastHelper.showResToastOnUi(CheckContourActivity.this, R.string.wrong_format);
                            return;
                        }
                        // Every format is unchecked so the new one is the only checked entry.
                        for (int i = 0; i < SettingsStore.paperFormats.size(); i++) {
                            SettingsStore.paperFormats.get(i).setIs_checked(false);
                        }
                        // Inserts just before the add-new row so that row stays last. With 5
                        // entries the new format goes to index 4, the add row moves to 5, and
                        // set_active_id(6 - 2) selects the new one.
                        SettingsStore.paperFormats.add(SettingsStore.paperFormats.size() - 1, new PaperFormatModel(format_name, new Vector2d(format_width, format_height), true));
                        SettingsStore.saveList("Docs formats", SettingsStore.paperFormats);
                        paperFormatAdapter.notifyDataSetChanged();
                        paperFormatAdapter.set_active_id(SettingsStore.paperFormats.size() - 2);
                        updateFormatName();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface v, int id) {
                    }
                })
                .create();
        // The dialog can be dismissed with back or an outside tap, and Cancel does nothing beyond
        // closing it.
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        // Clearing these window flags after show() lets the EditTexts in the custom view take
        // focus and raise the soft keyboard. The input mode then keeps the keyboard visible.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Transitions run START to WAITING_FINISH_AFTER_INTERRUPTION on back, and START or WAITING to
     * FINISH when the reload ends or the activity closes.
     */
    enum State {
        START, FINISH, WAITING_FINISH_AFTER_INTERRUPTION
    }

    /**
     * A single exit point shared by the back button, the back key and the interrupted reload
     * paths.
     */
    void finishActivity() {
        finish();
    }

    // Gives a back press up to 300 ms to interrupt before the bitmap is reloaded.
    private void waitForBackPress() {
        AppData.logError(AppData.logTag, "waitingFastBackButtonPressed (CheckContourActivity)");
        // Runs on the thread-pool executor, so this wait is not queued behind other AsyncTasks on
        // the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            final private long timeoutMs = 300;

            @Override
            protected Void doInBackground(Void... params) {
                long wait_time = timeoutMs;
                // Polls state every 20 ms, so a 300 ms timeout means at most 15 sleeps. The loop
                // stops early once a back press moves state out of START. An interrupted sleep
                // does not reduce the remaining time.
                while (wait_time > 0 && state == CheckContourActivity.State.START) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(20);
                        wait_time -= 20;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // A back press during the window finishes the activity without loading anything.
                // Otherwise the page bitmap is reloaded.
                if (state == CheckContourActivity.State.WAITING_FINISH_AFTER_INTERRUPTION) {
                    state = CheckContourActivity.State.FINISH;
                    AppData.logError(AppData.logTag, "interruption of loading task (CheckContourActiity) in waitingFastBackButtonPressed");
                    finishActivity();
                } else {
                    restoreBitmap();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void restoreBitmap() {
        // Returns without starting a second load while LoadingUtils reports one already running.
        if (LoadingUtils.isLoading) return;
        LoadingUtils.runWithLoadingView(contourView, new Runnable() {
            @Override
            public void run() {
                // A back press that arrives after the wait ended but before this work starts skips
                // the disk load.
                if (state == CheckContourActivity.State.WAITING_FINISH_AFTER_INTERRUPTION)
                    return;
                // Reloads the oriented page into Dimensions.bmp and rebuilds the display-sized
                // copy that the contour view draws.
                Dimensions.bmp = BitmapLoader.loadOriented(AppFolders.ocrLanguageCode);
                Dimensions.createBitmapForDisplaying();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // This is checked again because a back press may arrive while the load runs.
                // Either way state ends in FINISH, and only the interrupted path also finishes the
                // activity.
                if (state == CheckContourActivity.State.WAITING_FINISH_AFTER_INTERRUPTION) {
                    AppData.logError(AppData.logTag, "interruption of loading task (CheckContourActivity) in restoreBitmap ");
                    state = CheckContourActivity.State.FINISH;
                    finishActivity();
                } else {
                    state = CheckContourActivity.State.FINISH;
                }
            }
        }, false);
    }

}
