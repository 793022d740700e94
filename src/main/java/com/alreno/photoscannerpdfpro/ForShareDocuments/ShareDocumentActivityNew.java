/*
 * Builds a share screen for a set of document pages. It reads the page ids and the screen it was
 * opened from out of the launching intent. It lists every activity that accepts a send intent as a
 * grid of share targets and shows the pages in a horizontal strip where each page can be switched
 * on or off. Selection lives only in each strip image's active flag, and the count label is
 * rewritten from those flags after every change. The share targets and both view arrays are filled
 * in onCreate, before any listener can fire.
 */
package com.alreno.photoscannerpdfpro.ForShareDocuments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.ShareItem;
import com.alreno.photoscannerpdfpro.UI.CustomTouchListener;
import com.alreno.photoscannerpdfpro.UI.ShareGridItemIV;
import com.alreno.photoscannerpdfpro.UI.ShareScrollItemIV;
import com.alreno.photoscannerpdfpro.UI.ViewExpandAnimator;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDocumentActivityNew extends Activity {

    /**
     * Result of a label search: the list position of the first match, or -1 with found set to
     * false when nothing matched.
     */
    private class MatchResult
    {
        int index; boolean found;
        MatchResult(int index, boolean found) { this.index = index; this.found = found; }
    }

    private Spinner formatSpinner;
    private Spinner qualitySpinner;
    private AlertDialog shareDialog;
    /**
     * Page ids from the intent; a strip item shows each one as id + 1.
     */
    private int[] pageIds;
    private RelativeLayout openLayout;
    private EditText docNameEt;
    private ShareOrigin shareOrigin;
    private TextView selectedCountTv, selectAllTv, resetTv;

    /**
     * Ordered share targets: the SD card entry, then preferred apps in a fixed order, then the
     * remaining apps sorted. Grid cell n shows element n.
     */
    ArrayList<ShareItem> shareTargets = new ArrayList<>();
    /**
     * Grid cells, indexed like shareTargets; trailing cells of the last row that have no target
     * are not stored.
     */
    private LinearLayout[] gridItems;
    /**
     * Strip items in page order; countSelected, selectAll and resetSelection read their active
     * state from here.
     */
    private RelativeLayout[] horizontalItems;

    /**
     * In onCreate the origin only picks the default document name: the two ALL_IMAGES values, the
     * two ONE_IMAGE values, or anything else.
     */
    public enum ShareOrigin {
        MAIN_MENU_ALL_IMAGES,
        MAIN_MENU_ONE_IMAGE,
        PAGER_ONE_IMAGE,
        PAGER_ALL_IMAGES, SHARE_VIEW
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both extras are required. Without the bundle, the int array or the origin, the activity
        // finishes before any layout is set.
        super.onCreate(savedInstanceState);

        final long t_init = System.currentTimeMillis();

        // retrieving images ids...
        Bundle b = getIntent().getExtras();
        if (b != null) {
            pageIds    = b.getIntArray("page ids");
            shareOrigin = (ShareOrigin) b.getSerializable("came for");
            if (pageIds == null || shareOrigin == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        setContentView(R.layout.sharedocumentactivity_new);

        // Targets must be loaded before the grid is filled, because fillShareGrid sizes itself
        // from shareTargets.
        loadShareTargets();
        fillShareGrid(this, (LinearLayout) findViewById(R.id.scroll_layout), shareTargets);
        fillPageItems(this, (LinearLayout) findViewById(R.id.horizontal_scroll_layout), pageIds);

        docNameEt = (EditText) findViewById( R.id.DocName_et );
        formatSpinner = (Spinner) findViewById(R.id.format_spinner);
        qualitySpinner = (Spinner) findViewById(R.id.quality_spinner);
        openLayout = (RelativeLayout) findViewById( R.id.open_rl );

        selectedCountTv = (TextView) findViewById(R.id.selected_count_tv);
        selectAllTv = (TextView) findViewById(R.id.select_all_tv);
        resetTv = (TextView) findViewById(R.id.reset_tv);

        // Every strip item starts active, so the starting count is simply the number of pages.
        // This needs selectedCountTv, which is found just above.
        updateSelectedCount(pageIds.length);

        // установка имени документа по умолчанию
        if(shareOrigin == ShareOrigin.MAIN_MENU_ALL_IMAGES || shareOrigin == ShareOrigin.PAGER_ALL_IMAGES) {
            docNameEt.setText("The Name");
        }else if(shareOrigin == ShareOrigin.MAIN_MENU_ONE_IMAGE || shareOrigin == ShareOrigin.PAGER_ONE_IMAGE) {
            docNameEt.setText("The Name 1");
        }else {
            docNameEt.setText("The Name 2");
        }

        // установка форматов в спинер

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.formats_array, R.layout.spinner_item_share_activity);
        // The dropdown list uses the platform layout, while the closed spinner uses the app's own
        // item layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);

        ArrayList<String> qualitiesList = new ArrayList<>();
        qualitiesList.add("The Best");
        qualitiesList.add("Optimal");
        qualitiesList.add("Minimal");
        ArrayAdapter<String> qualitiesSpinnerAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_item_share_activity,
                qualitiesList);
        qualitiesSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(qualitiesSpinnerAdapter);

        // Runs after every view lookup, since the listeners are attached to these fields.
        setupListeners();

        // время инициализации
        AppData.logError(AppData.logTag, "init ShareDocumentActivityNew time = " + (System.currentTimeMillis() - t_init));
    }

    private ViewExpandAnimator expandAnimator = new ViewExpandAnimator();
    /**
     * Toggles one page on a tap. A dimmed alpha of 0.3 marks an excluded page, the same value
     * resetSelection uses. The count is then rebuilt from every item, not adjusted by one.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShareScrollItemIV iv = (ShareScrollItemIV) view.findViewById(R.id.iv);
            boolean new_state = !iv.getActiveState();
            iv.setActiveState(new_state);
            RelativeLayout rl = (RelativeLayout) iv.getParent();
            rl.setAlpha(new_state ? 1.0f : 0.3f);
            updateSelectedCount(countSelected());
        }
    };
    private CustomTouchListener touchListener = new CustomTouchListener(new CustomTouchListener.OnActionUp() {
        @Override
        public void ActionUp(View v) {
            // With no page selected, releasing a touch on a grid cell only shows a toast and stops
            // there.
            if(countSelected() == 0){
                ToastHelper.showResToastOnUi(ShareDocumentActivityNew.this, R.string.nothing_to_select);
                return;
            }
            for (int i = 0; i < gridItems.length; i++) {
                if(v.equals(gridItems[i])){
                    return;
                }
            }
        }
    });

    private void loadShareTargets(){
        final long t_start = System.currentTimeMillis();

        Intent dummyIntent = new Intent();
        dummyIntent.setAction(Intent.ACTION_SEND);
        dummyIntent.putExtra(Intent.EXTRA_TEXT, "test");
        dummyIntent.setType("*/*");

        final PackageManager pm = getPackageManager();
        List<ResolveInfo> resolutionInfosFor  = pm.queryIntentActivities(dummyIntent, 0);

        ArrayList<ShareItem> prefferredTargets = new ArrayList<>();

        // Targets are split by their visible label, not by package. A preferred label goes to a
        // separate list and stays out of the sorted main list.
        for (ResolveInfo resolveInfo : resolutionInfosFor){
            // брать из пакетов системы
            ShareItem currentSI = new ShareItem(resolveInfo.loadLabel(pm).toString(), resolveInfo.loadIcon(pm), resolveInfo);

            // если находим фаворитный пакет, добавляем его среди фаворитов
            if( !isPreferredPackage(currentSI.name) )
                 {shareTargets.add(currentSI);}
            else
                 prefferredTargets.add(currentSI);
        }

        // ----- сортировка полученного массива -
        Collections.sort(shareTargets, new NameComparator());

        // добавление фаворитов
        prefferredTargets = getPreferredTargets(prefferredTargets);
        // Preferred targets are put in front of the sorted list. The SD card entry is inserted at
        // index 0 afterwards, so it always ends up first. For example, labels Zip, Gmail, Acme
        // become SD card, Gmail, then Acme and Zip in the comparator's order.
        shareTargets.addAll(0, prefferredTargets);

        // добавление SD Card в начало массива
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            addSdCardTarget(shareTargets);
        else
            shareTargets.add(0, new ShareItem("SD card", getResources().getDrawable(R.drawable.sdcardshare), null));

        // время, потраченное на получение информации обо всех пакетах
        AppData.logError(AppData.logTag, "Packages info getting time = " + (System.currentTimeMillis()-t_start));
    }

    /**
     * Keeps everything up to the last space in the label and replaces the rest with the count. For
     * example, "Selected: 3" with count 5 becomes "Selected: 5". The label text must contain a
     * space; otherwise lastIndexOf gives -1 and substring throws.
     */
    private void updateSelectedCount(int count){
        String buffer = selectedCountTv.getText().toString();
        buffer = buffer.substring(0, buffer.lastIndexOf(" "));
        buffer += (" " + String.valueOf(count));
        selectedCountTv.setText( buffer );
    }

    private void fillShareGrid(Activity a, LinearLayout ll, ArrayList<ShareItem> share_items){
        LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each row layout holds a fixed number of cells. A throwaway row is inflated only to count
        // them.
        gridItems = new LinearLayout[share_items.size()];
        LinearLayout layer = (LinearLayout) inflater.inflate(R.layout.share_grid_layer, null);
        int layout_count = ((LinearLayout)layer).getChildCount();
        // Rounds the number of rows up. For example, 10 targets with 4 cells per row gives 10 / 4
        // + 1 = 3 rows.
        int n_layers = share_items.size() % layout_count == 0 ? share_items.size() / layout_count : share_items.size() / layout_count + 1;
        int n_total_items = 0;
        for(int i = 0; i<n_layers; i++){
            layer = (LinearLayout) inflater.inflate(R.layout.share_grid_layer, null);
            // Rows are added at index i, so they appear in the same order as the targets.
            ll.addView(layer, i);
            for(int j = 0; j<layout_count; j++){

                LinearLayout item = (LinearLayout) ((RelativeLayout)layer.getChildAt(j)).getChildAt(0);

                if(n_total_items<share_items.size()) {

                    gridItems[n_total_items] = item;

                    ShareGridItemIV iv = (ShareGridItemIV) item.findViewById(R.id.iv);
                    TextView tv = (TextView) item.findViewById(R.id.tv);

                    tv.setText(share_items.get(n_total_items).name);

                    iv.setImageDrawable(share_items.get(n_total_items).icon);

                    item.setOnTouchListener(touchListener);
                }else{
                    // Extra cells in the last row are made INVISIBLE rather than GONE, so they
                    // still take up space and keep the row's columns aligned. In the 10-target
                    // example, the last two cells are hidden.
                    item.setVisibility(View.INVISIBLE);
                }
                // Counts every cell, hidden or not, so it always stays in step with the row and
                // column position.
                n_total_items++;
            }
        }
    }

    private void fillPageItems(Activity a, LinearLayout ll, int[] ids){
        // add to horizontal scroll
        LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int item_count = ids.length;
        horizontalItems = new RelativeLayout[ids.length];
        for(int i = 0; i < ids.length; i++){
            // фото
            RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.share_item, null);
            // + and = вид
            View plus_view = inflater.inflate(R.layout.share_add_item, null);

            // Each page takes three strip slots: a separator, the page item, and another
            // separator, all inflated from the same add-item layout. Page i therefore sits at 3i +
            // 1; page 2 uses slots 6, 7 and 8.
            int i_add = i*3;
            ll.addView(plus_view, i_add);
            ll.addView(item, i_add + 1);
            View eq_view = inflater.inflate(R.layout.share_add_item, null);
            ll.addView(eq_view, i_add + 2);

            horizontalItems[i] = item;

            item.setOnClickListener(itemClickListener);
            ShareScrollItemIV iv = (ShareScrollItemIV) item.findViewById(R.id.iv);
            iv.setActiveState(true);

            TextView number_tv = (TextView) item.findViewById(R.id.number_tv);
            // Page ids start at zero, so an id of 0 is shown as "1".
            number_tv.setText(String.valueOf(ids[i]+1));
        }
    }

    /**
     * Most names must match the label exactly. Dropbox and Evernote only need to appear inside the
     * label, so any label containing them counts.
     */
    private boolean isPreferredPackage(String name){
        boolean b =
                name.contentEquals("Gmail")
                || name.contentEquals("Viber")
                || name.contentEquals("Skype")
                || name.contentEquals("OneDrive")
                || name.contentEquals("Drive")
                || name.contentEquals("Bluetooth")
                || name.contentEquals("Android Beam")
                || name.contentEquals("Mail")
                || name.contains("Dropbox")
                || name.contains("Evernote");
        return b;
    }

    // найти среди пакетов те, которые указаны в нашем списке
    private ArrayList<ShareItem> getPreferredTargets(ArrayList<ShareItem> preferredTargets){

        // Lookups run in a fixed priority order, which becomes the order of the returned list
        // whatever order the packages were found in.
        ArrayList<ShareItem> res = new ArrayList<>();

        List<MatchResult> ind = new ArrayList<>();
        ind.add(findMatch(preferredTargets, "Gmail", true));
        ind.add(findMatch(preferredTargets, "Dropbox", false));
        ind.add(findMatch(preferredTargets, "Evernote", false));
        ind.add(findMatch(preferredTargets, "OneDrive", true));
        ind.add(findMatch(preferredTargets, "Skype", true));
        ind.add(findMatch(preferredTargets, "Viber", true));
        ind.add(findMatch(preferredTargets, "Bluetooth", true));
        ind.add(findMatch(preferredTargets, "Mail", true));
        ind.add(findMatch(preferredTargets, "ES Sender", true));
        ind.add(findMatch(preferredTargets, "Drive", true));
        ind.add(findMatch(preferredTargets, "Android Beam", true));

        // Only the first item that matches each name is taken. A second target with the same
        // label, or a preferred item that matches no lookup, is left out of the result.
        for(int i=0;i<ind.size();i++) if(ind.get(i).found) res.add(preferredTargets.get(ind.get(i).index));

        return res;
    }

    /**
     * Compares with contentEquals when equals is true and with contains otherwise. It returns at
     * the first hit, so the earliest matching position wins.
     */
    private MatchResult findMatch(ArrayList<ShareItem> searchArr, String findStr, boolean equals){
        MatchResult res = new MatchResult(-1, false);
        for(int i=0;i<searchArr.size();i++)
            if( ( equals ? searchArr.get(i).name.contentEquals(findStr) : searchArr.get(i).name.contains(findStr) ) )
                return new MatchResult(i, true);
        return res;
    }

    /**
     * Reads the active flag of every strip item; the result can range from 0 to pageIds.length.
     */
    private int countSelected(){
        int counter = 0;
        for(int i=0; i<horizontalItems.length; i++){
            ShareScrollItemIV iv = (ShareScrollItemIV) horizontalItems[i].findViewById(R.id.iv);
            if(iv.getActiveState()) counter++;
        }
        return counter;
    }

    /**
     * The annotation allows the theme-aware getDrawable overload here. The caller runs this only
     * on Lollipop or later and uses the older overload below that.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addSdCardTarget(ArrayList<ShareItem> shareTargets){
        // The SD card entry has no ResolveInfo, so it is passed null, unlike the package-based
        // targets.
        shareTargets.add(0, new ShareItem("SD card", this.getResources().getDrawable(R.drawable.sdcardshare, this.getBaseContext().getTheme()), null));
    }

    /**
     * Sets the same state and alpha as a tap that activates a page. It does not refresh the count
     * label, so callers must call updateSelectedCount afterwards.
     */
    private void selectAll(){
        for(int i=0; i<horizontalItems.length; i++){
            ShareScrollItemIV iv = (ShareScrollItemIV) horizontalItems[i].findViewById(R.id.iv);
            iv.setActiveState(true);
            RelativeLayout rl = (RelativeLayout) iv.getParent();
            rl.setAlpha(1.0f);
        }
    }

    /**
     * The counterpart of selectAll: each page is deactivated and dimmed to 0.3. The count label is
     * again left to the caller.
     */
    private void resetSelection(){
        for(int i=0; i<horizontalItems.length; i++){
            ShareScrollItemIV iv = (ShareScrollItemIV) horizontalItems[i].findViewById(R.id.iv);
            iv.setActiveState(false);
            RelativeLayout rl = (RelativeLayout) iv.getParent();
            rl.setAlpha(0.3f);
        }
    }

    private void setupListeners(){
        // Both selection buttons recount from the items after changing them, which keeps the label
        // in step with the flags.
        resetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSelection();
                updateSelectedCount(countSelected());
            }
        });
        selectAllTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
                updateSelectedCount(countSelected());
            }
        });
        // слушатель для форматов вывода
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        // слушатель для качества вывода
        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            protected Adapter lastAdapter = null;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    if (lastAdapter != adapterView.getAdapter()){
                        lastAdapter = adapterView.getAdapter();
                    }
                }catch(Exception e) {e.printStackTrace();}
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    // ручная обработка onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Any share dialog that is still open is closed when a result comes back, whatever the
        // result code.
        if(shareDialog != null) { if(shareDialog.isShowing()) shareDialog.dismiss(); }
        if (resultCode == Activity.RESULT_OK){
            String res;
            if(formatSpinner.getSelectedItemPosition() == 0)
                res = AppFolders.ocrLanguageName;
            else res = AppFolders.backupPath;
        }
    }

}
