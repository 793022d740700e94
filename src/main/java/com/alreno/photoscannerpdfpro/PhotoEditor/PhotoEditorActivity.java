/*
 * Hosts the photo editor: a PhotoEditorView, a strip of tool options, and a list of regimes that
 * each pair a display name with a tool handler and its own panel. Tapping an option matches the
 * button's label text against the regime names, hides the strip and starts that regime. Stamp
 * first opens a picker and decodes the chosen image in the background before it starts. Back and
 * apply either end the active regime, or, with none active, save Dimensions.bmp to the page at
 * selected_id and finish. The title text marks which state the screen is in.
 */
package com.alreno.photoscannerpdfpro.PhotoEditor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreno.photoscannerpdfpro.CustomActivities.AdBannerAndToolbarActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentActivity;
import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForSlider.PagerAdapter;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.UI.BcgButtonView;
import com.alreno.photoscannerpdfpro.Utils.CapturedPhotoProcessor;
import com.alreno.photoscannerpdfpro.Utils.FileUtils;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditorActivity extends AdBannerAndToolbarActivity{
    /**
     * Static handle on the live instance, used by the loading-bar helpers. It is set in onCreate
     * and cleared in onDestroy only if it still points to this instance.
     */
    public static PhotoEditorActivity This;

    /**
     * Attached to the BcgButtonView inside each option item. The label is read from the TextView
     * at index 0 of the button's parent RelativeLayout. For Stamp it only records the regime and
     * opens the picker; the regime starts later in loadImageForStamp.
     */
    private BcgButtonView.onTouchUpListener general_opts_touchup_listener = new BcgButtonView.onTouchUpListener() {
        @Override
        public void onTouchUp(View v) {
            TextView current_choose_btn_tv  = (TextView)((RelativeLayout)v.getParent()).getChildAt(0);
            final String current_choose_btn_name = current_choose_btn_tv.getText().toString();
            if(current_choose_btn_name.contentEquals(getResources().getString(R.string.iconStamp))) {
                for(PhotoEditorRegime regime : _regimes)
                    if(regime.name.contentEquals(current_choose_btn_name)){
                        currentRegime = regime;
                        break;
                    }
                startOpenImageFromGalleryActivity();
                return;
            }

            // The first regime whose name equals the label is started; if no name matches, nothing
            // happens.
            for (PhotoEditorRegime regime: _regimes)
                if(regime.name.contentEquals(current_choose_btn_name)){
                    setUIforCurrentRegime(regime);
                    regime.startThisRegime(_thisView);
                    break;
                }
        }
    };
    /**
     * Same dispatch as the touch-up listener, but v is the item RelativeLayout itself. The item is
     * highlighted on down and restored on up before dispatching.
     */
    private View.OnTouchListener general_opts_item_listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(touch_down_color);
                    return true;
                // ACTION_OUTSIDE leaves the background unchanged and falls through to return
                // false.
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(default_color);
                    v.performClick();
                    AppData.logError(AppData.logTag, "Touch register (general_opts_item_listener)");
                    TextView current_choose_btn_tv  = (TextView)((RelativeLayout)v).getChildAt(0);
                    final String current_choose_btn_name = current_choose_btn_tv.getText().toString();
                    if(current_choose_btn_name.contentEquals(getResources().getString(R.string.iconStamp))){
                        for(PhotoEditorRegime regime : _regimes)
                            if(regime.name.contentEquals(current_choose_btn_name)){
                                currentRegime = regime;
                                break;
                            }
                        startOpenImageFromGalleryActivity();
                        return false;
                    }
                    for (PhotoEditorRegime regime: _regimes)
                        if(regime.name.contentEquals(current_choose_btn_name)){
                            setUIforCurrentRegime(regime);
                            regime.startThisRegime(_thisView);
                            break;
                        }
                    return true;
                // Movement, cancel, hover and scroll clear the highlight but still consume the
                // event, so no dispatch happens without an up.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_EXIT:
                    v.setBackgroundColor(default_color);
                    return true;
            }
            return false;
        }
    };
    private PhotoEditorView _thisView;
    private HorizontalScrollView _generalOptions;
    private List<PhotoEditorRegime> _regimes = new ArrayList<>();

    public static ImageView centralImageView;
    /**
     * Static, so the regimes can set it. It is reset in onCreate and cleared again when a save
     * starts; it decides whether leaving asks to save.
     */
    public static boolean isChangedImage;
    public static int default_color, touch_down_color;

    /**
     * currentRegime holds the Stamp regime between the picker and the decode. selectedImagePath is
     * filled in onActivityResult.
     */
    PhotoEditorRegime currentRegime;String selectedImagePath;
    public String Title;

    /**
     * Detaches the regime from the view first, then hides its panel, restores the Ready title and
     * the option strip, clears initiated and redraws. A null regime still resets the screen.
     */
    private void returnToOrdinaryUIregime(PhotoEditorRegime regime){
        _thisView.setDrawableAndTouchRegime(null);
        if(regime!=null)
            regime.hideOwnUI();
        set_new_title(R.string.Ready);
        _generalOptions.setVisibility(View.VISIBLE);
        _thisView.initiated = false;
        _thisView.invalidate();
    }

    private void setListeners(){
        if(toolbar_tv != null)
            toolbar_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    home_btn_implementation();
                }
            });

        // Children at even indices are skipped. Each odd-index child must be a RelativeLayout with
        // a BcgButtonView at index 1, or the casts throw. With 5 children, the items at indices 1
        // and 3 get the listener.
        LinearLayout container = (LinearLayout)_generalOptions.getChildAt(0);
        for(int i = 0; i < container.getChildCount(); i++){
            if(i%2==0) continue;
            RelativeLayout item = (RelativeLayout)container.getChildAt(i);
            BcgButtonView bcgBtnView = (BcgButtonView)item.getChildAt(1);
            bcgBtnView.setOnTouchUpListener(general_opts_touchup_listener);
        }
        BcgButtonView backBtnView = (BcgButtonView)findViewById(R.id.back_btn);
        // Mirrors onKeyDown: the active regime gets the first chance through onKeyDown with a null
        // event, and is closed if it does not consume it. With no regime, the user is asked to
        // save only if the image changed.
        backBtnView.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                if(_thisView.currentRegime != null) {
                    if(_thisView.currentRegime.onKeyDown(KeyEvent.KEYCODE_BACK, null)) return;
                    returnToOrdinaryUIregime(_thisView.currentRegime);
                } else{
                    if(isChangedImage)  showExitDialog();
                    else                returnToPreviousActivity();
                }
            }
        });
        BcgButtonView applyBtnView = (BcgButtonView)findViewById(R.id.apply_btn);
        applyBtnView.setOnTouchUpListener(new BcgButtonView.onTouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                home_btn_implementation();
            }
        });
    }

    private void initPossiblesRegimes(){
        // The static ctx is assigned before any regime is built below. Each regime name comes from
        // a string resource and must equal an option's label for dispatch to find it; Stamp has no
        // panel of its own.
        PhotoEditorRegime.ctx = this;

        PhotoEditorRegime crop_reg = new PhotoEditorRegime(getResources().getString(R.string.action_crop), new PhotoEditor_Crop((LinearLayout)findViewById(R.id.pe_crop)));
        _regimes.add(crop_reg);
        PhotoEditorRegime scale_reg = new PhotoEditorRegime(getResources().getString(R.string.action_scale), new PhotoEditor_Scale((HorizontalScrollView)findViewById(R.id.pe_scale)));
        _regimes.add(scale_reg);
        PhotoEditorRegime rotate_reg = new PhotoEditorRegime(getResources().getString(R.string.action_rotate_left), new PhotoEditor_Rotate((RelativeLayout)findViewById(R.id.pe_rotate)));
        _regimes.add(rotate_reg);
        PhotoEditorRegime lighting_reg = new PhotoEditorRegime(getResources().getString(R.string.iconLighting), new PhotoEditor_Lighting((RelativeLayout)findViewById(R.id.pe_lighting)) );
        _regimes.add(lighting_reg);
        PhotoEditorRegime filters_reg = new PhotoEditorRegime(getResources().getString(R.string.action_filters), new PhotoEditor_Filters((LinearLayout)findViewById(R.id.scroll_layout)));
        _regimes.add(filters_reg);
        // The text regime also receives the editor view and the CustomEditText it edits through.
        PhotoEditorRegime text_reg = new PhotoEditorRegime(getResources().getString(R.string.iconInsertText), new PhotoEditor_Text((CustomEditText)findViewById(R.id.pe_textEditArea), _thisView, (LinearLayout)findViewById(R.id.pe_text)));
        _regimes.add(text_reg);
        PhotoEditorRegime paint_reg = new PhotoEditorRegime(getResources().getString(R.string.iconTextMarkers), new PhotoEditor_Paint((LinearLayout)findViewById(R.id.pe_paint)));
        _regimes.add(paint_reg);
        PhotoEditorRegime clean_reg = new PhotoEditorRegime(getResources().getString(R.string.iconClean), new PhotoEditor_Eraser((LinearLayout)findViewById(R.id.pe_eraser)));
        _regimes.add(clean_reg);
        PhotoEditorRegime sign_reg = new PhotoEditorRegime(getResources().getString(R.string.iconInsertSign), new PhotoEditor_Sign((LinearLayout)findViewById(R.id.pe_sign)));
        _regimes.add(sign_reg);
        PhotoEditorRegime stamp_reg = new PhotoEditorRegime(getResources().getString(R.string.iconStamp), new PhotoEditor_Stamp());
        _regimes.add(stamp_reg);
    }

    /*background*/
    private void returnToShareViewWithSaving(){
        // Shows the loading bar, writes the edited bitmap to the page's save target on the thread
        // pool, then hides the bar and finishes on the main thread.
        This.showBeautifulBar();
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                CapturedPhotoProcessor.writePage(Dimensions.bmp, DocumentSession.pages.get(selected_id).getSaveTarget());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideBeautifulBar();
                returnToPreviousActivity();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Writes the same bitmap both to the save target and to the page itself, then refreshes
     * DocumentActivity's page adapter before finishing, so the list shows the new image.
     */
    private void returnToMainMenuWithSaving(){
        This.showBeautifulBar();
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                CapturedPhotoProcessor.writePage(Dimensions.bmp, DocumentSession.pages.get(selected_id).getSaveTarget());
                CapturedPhotoProcessor.writePage(Dimensions.bmp, DocumentSession.pages.get(selected_id));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideBeautifulBar();
                DocumentActivity.pageAdapter.refresh();
                returnToPreviousActivity();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Besides both writes, reloads the page bitmap into the pager item's privateBMP on the
     * background thread, so the pager shows the edit when it regains focus.
     */
    private void returnToPagerWithSaving(){
        This.showBeautifulBar();
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                CapturedPhotoProcessor.writePage(Dimensions.bmp, DocumentSession.pages.get(selected_id).getSaveTarget());
                CapturedPhotoProcessor.writePage(Dimensions.bmp, DocumentSession.pages.get(selected_id));
                PagerAdapter.get(selected_id).privateBMP = DocumentSession.pages.get(selected_id).loadBitmap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideBeautifulBar();
                returnToPreviousActivity();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Yes saves through apply_btn_implementation; No finishes without saving.
     */
    private void showExitDialog(){
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle))
                .setMessage(R.string.save_changes_message)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        apply_btn_implementation();
                    }
                })
                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToPreviousActivity();
                    }
                })
                .create().show();
    }


    public static ProgressDialog progressDialogLoading;
    public static AlertDialog beautifulLoadingBar;
    /**
     * Each call builds a new dialog and replaces the static reference. The GIF is loaded with
     * Glide and the window background is made transparent. After show, the window is resized to a
     * centred 110 dp square, keeping the rest of its copied attributes.
     */
    public void createBeautifulLoadingBar(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate (R.layout.loadinglogolayout, null, false);
        Glide.with(This).load(Integer.valueOf(R.raw.loadinggif)).into((ImageView)layout.findViewById(R.id.centralAnimation));
        beautifulLoadingBar = new AlertDialog.Builder(new ContextThemeWrapper(this, null)).setView(layout).create();
        beautifulLoadingBar.setCancelable(true);
        beautifulLoadingBar.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        beautifulLoadingBar.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(beautifulLoadingBar.getWindow().getAttributes());

        params.gravity = Gravity.CENTER;
        params.width = dpToPx(110); params.height = dpToPx(110);
        beautifulLoadingBar.getWindow().setAttributes(params);
    }
    /**
     * Uses the system display density: at density 2.75, 110 dp gives 302.5, truncated to 302 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }
    public void showBeautifulBar(){
        // Skips showing when there is no live instance or it is finishing, so no dialog is
        // attached to a closing window.
        if(This == null || This.isFinishing()) return;
        createBeautifulLoadingBar();
    }
    /**
     * Cancels only the dialog most recently stored in beautifulLoadingBar.
     */
    public static void hideBeautifulBar(){
        if(beautifulLoadingBar!=null && beautifulLoadingBar.isShowing())
            beautifulLoadingBar.cancel();
    }

    private void returnToPreviousActivity() {
        finish();
    }

    public static final String SELECTED_ID = "slected id photo editor";
    int selected_id;

    /**
     * Decodes the picked image off the main thread, then starts the Stamp regime with it.
     */
    class loadImageForStamp extends AsyncTask<Void,Void,Void> {
        Bitmap bmp;
        @Override
        protected void onPreExecute() {
            This.showBeautifulBar();
        }
        @Override
        protected Void doInBackground(Void... params) {

            BitmapLoader.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Changes the shared static decodeOptions. A sample size of 4 quarters each side, so
            // 4000×3000 decodes to 1000×750.
            BitmapLoader.decodeOptions.inSampleSize = 4;
            bmp = BitmapFactory.decodeFile(selectedImagePath, BitmapLoader.decodeOptions);

            return null;
        }
        @Override
        protected void onPostExecute(Void voids) {
            hideBeautifulBar();
            {
                setUIforCurrentRegime(currentRegime);
                currentRegime.startThisRegime(_thisView);
                // The cast holds because currentRegime was set to the Stamp regime before the
                // picker opened. bmp is passed on even if decoding returned null.
                final PhotoEditor_Stamp regime = (PhotoEditor_Stamp)_thisView.currentRegime.currentListeners;
                regime.setStampBitmap(bmp, selectedImagePath);
            }
        }
    }

    private void apply_btn_for_regime_implementation(){
        // The finish listener is set before apply, so when the regime reports it is done the
        // screen returns to the option strip. If apply throws, a toast is shown and the screen
        // returns anyway.
        _thisView.currentRegime.setOnFinishListener(new PhotoEditorDrawAndTouchInterface.OnFinish() {
            @Override
            public void onFinish(int for_id) {
                returnToOrdinaryUIregime(_thisView.currentRegime);
            }
        });
        try{
            _thisView.currentRegime.apply();
        }catch (Exception e){
            ToastHelper.showTextToastWithDuration(_thisView.getContext(), "Error in apply function", Toast.LENGTH_SHORT);
            returnToOrdinaryUIregime(_thisView.currentRegime);
        }

    }
    private void apply_btn_implementation(){
        // The flag is cleared before saving starts. came_from decides the save path; if it names
        // neither DocumentActivity nor PagerActivity, nothing is saved and the activity stays
        // open.
        if(PhotoEditorActivity.isChangedImage){
            PhotoEditorActivity.isChangedImage = false;
            if(came_from.contentEquals(DocumentActivity.class.getSimpleName())){
                returnToMainMenuWithSaving();
            }else if(came_from.contentEquals(PagerActivity.class.getSimpleName()))
                returnToPagerWithSaving();
        }else returnToPreviousActivity();
    }
    private void home_btn_implementation(){

        // The title text tells the two states apart: a match with AppData.readyText means no
        // regime is open, so the whole image is applied; otherwise only the active regime is
        // applied.
        if(Title.contentEquals(AppData.readyText))      apply_btn_implementation();
        else                                    apply_btn_for_regime_implementation();

    }

    private void setUIforCurrentRegime(PhotoEditorRegime regime){
        // INVISIBLE rather than GONE keeps the strip's space in the layout while a regime panel is
        // shown.
        _generalOptions.setVisibility(View.INVISIBLE);
        set_new_title(R.string.Apply);
        if(regime!=null)
            regime.showOwnUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra gives -1 and is rejected below. If the intent itself is null,
        // selected_id keeps its field default of 0 and passes the check.
        if(intent != null)
            selected_id = intent.getIntExtra(SELECTED_ID, -1);
        else
            AppData.logError(AppData.logTag, "Intent is null "+getClass().getSimpleName());
        if(selected_id < 0 ) {
            ToastHelper.showTextToast(this, "getIntExtra fail!");
            finish(); return;
        }

        // This is set only after the id check, so an instance that finishes early never replaces
        // it.
        This = this;
        isChangedImage = false;
        AppData.logError(AppData.logTag, "onCreate (PhotoEditorActivity)");
        setContentView(R.layout.photo_editor_layout);
        set_new_title(getResources().getString(R.string.Ready));

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_done_small));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels, width = displayMetrics.widthPixels;
        LinearLayout expand_layout = (LinearLayout)findViewById(R.id.bottom_layout);
        // The bottom panel height is the screen height times
        // CameraAlrenoActivity.bottomPanelRatio. For example, a ratio of 0.25 on a 1920 px screen
        // gives 480 px.
        RelativeLayout.LayoutParams paramsExpandLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(height*CameraAlrenoActivity.bottomPanelRatio));
        paramsExpandLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        expand_layout.setLayoutParams(paramsExpandLayout);

        default_color = getResources().getColor(R.color.transparent_color);
        touch_down_color = getResources().getColor(R.color.color_accent);

        _thisView = (PhotoEditorView)findViewById(R.id.photoEditorView);
        _generalOptions = (HorizontalScrollView)findViewById(R.id.sv_photo_editor_general);
        _generalOptions.setHorizontalFadingEdgeEnabled(false);

        progressDialogLoading = new ProgressDialog(_thisView.getContext());
        progressDialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialogLoading.setCancelable(false);
        progressDialogLoading.setMessage(getString(R.string.loading));
        // Creates the loading dialog once and cancels it right away, leaving beautifulLoadingBar
        // holding a dialog.
        showBeautifulBar();
        hideBeautifulBar();
        // Regimes are built after _thisView is found, because the text regime takes it. They are
        // also built before the listeners, since dispatch looks them up by name.
        initPossiblesRegimes();
        setListeners();
    }


    @Override
    public void onResume() {
        super.onResume();
        _thisView.invalidate();
    }
    @Override
    public void onDestroy() {
        // Clears the handle only if it still points here, so a newer instance's reference survives
        // an older instance's onDestroy.
        if(This == this)
            This = null;
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no regime and no change, the activity finishes and the key still falls through to
        // super.onKeyDown.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(_thisView.currentRegime != null) {
                if(_thisView.currentRegime.onKeyDown(keyCode, event))
                    return true;

                returnToOrdinaryUIregime(_thisView.currentRegime);
                return true;
            }
            else{
                if(PhotoEditorActivity.isChangedImage) {
                    showExitDialog();
                    return true;
                }
                returnToPreviousActivity();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                home_btn_implementation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled and requestCode is not checked. On cancel, currentRegime stays
        // set to the Stamp regime and nothing starts.
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri = data.getData();
            selectedImagePath = FileUtils.getPathFromUri(getBaseContext(), selectedImageUri);
            if(selectedImagePath != null){
                new loadImageForStamp().execute();
            }else
                ToastHelper.showTextToastWithDuration(_thisView.getContext(), getResources().getString(R.string.messageNullStringPath), Toast.LENGTH_LONG);
        }
    }


    private void startOpenImageFromGalleryActivity() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1; the result arrives in onActivityResult.
        startActivityForResult(Intent.createChooser(intent,"Select Pictures"), 1);
    }

    /**
     * Both overloads store Title, which home_btn_implementation reads to choose between a full
     * apply and a regime apply.
     */
    public void set_new_title(int id){
        setTitle(Title = getResources().getString(id));
    }
    public void set_new_title(String str){
        setTitle(Title = str);
    }
}
