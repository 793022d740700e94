/*
 * Drives the document-list screen, which works on the list, adapter, paths and selected index that
 * live in static fields of GalleryView. From the toolbar the user can search, sort, create a
 * document or enter a delete mode in which entries are marked and then removed from disk. The
 * static normalMode flag selects between browse and delete behaviour; the back key, the toolbar
 * home item and the title tap all route through handleNavigationBack and exitDeleteModeOrFinish.
 * Static fields such as instance, searchCover and the menu items are set in onCreate and
 * onPrepareOptionsMenu, so the static helpers need onCreate to have run first.
 */
package com.alreno.photoscannerpdfpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.Utils.BlueLineAnimator;
import com.alreno.photoscannerpdfpro.Utils.ConnectivityHelper;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Screen that shows the shared document list; other classes reach it through its static fields
 * rather than through an instance reference.
 */
public class DocumentsActivity extends AppCompatActivity {

    public static Toolbar toolbar;
    public static String title;

    /**
     * The five items from the normal-mode menu, stored by onPrepareOptionsMenu and later disabled
     * in delete mode.
     */
    public static MenuItem firstMenuItem, secondMenuItem, fifthMenuItem, fourthMenuItem, thirdMenuItem;

    public static DisplayMetrics displayMetrics;
    private TextView titleView;
    private BlueLineAnimator blueLineHelper;

    public static LinearLayout searchCover;
    public static EditText searchEditText;

    public static ListView documentsListView;

    /**
     * Set in onCreate; the static methods and the dialogs use it as their Context and to finish
     * the screen.
     */
    public static DocumentsActivity instance;

    /**
     * True while browsing, false while picking documents to delete; it picks the menu resource and
     * the meaning of the delete item and of the back key.
     */
    public static boolean normalMode = true;

    public static boolean pendingFlag=false;

    public static ProgressDialog progressDialog;

    /**
     * Folder name under Documents in which new documents are created and by which onCreate finds
     * the current document.
     */
    public static String recentFolder = "Recent";

    String logTag="Android : ";

    /**
     * Builds a dialog of four radio options, each mapped to a GalleryView.sortMode value, re-sorts
     * the shared galleryItems in place, refreshes the adapter and cancels the dialog.
     */
    private void showSortDialog(final View view) {
        LayoutInflater dialogLayoutInflater = LayoutInflater.from(view.getContext());
        View dialogLayoutView = dialogLayoutInflater.inflate(R.layout.sortingoptionslayout, null);    //get custom dialog layout

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());   //get alert dialog builder
        alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {}
        });
        final AlertDialog dialog = alertDialogBuilder.create(); //create dialog
        dialog.setTitle(R.string.sortMethod);
        dialog.setView(dialogLayoutView);

        final RadioButton firstRadio = (RadioButton) dialogLayoutView.findViewById(R.id.A1);
        final RadioButton secondRadio = (RadioButton) dialogLayoutView.findViewById(R.id.A2);
        final RadioButton thirdRadio = (RadioButton) dialogLayoutView.findViewById(R.id.A5);
        final RadioButton fourthRadio = (RadioButton) dialogLayoutView.findViewById(R.id.A6);
        // Pre-checks the option for the current mode; any other value leaves every option
        // unchecked.
        switch (GalleryView.sortMode) {
            case 1: firstRadio.setChecked(true); break;
            case 2: secondRadio.setChecked(true); break;
            case 5: thirdRadio.setChecked(true); break;
            case 6: fourthRadio.setChecked(true); break;
            default: break;
        }

        firstRadio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Clears whichever option was checked before, because each button's check state is
                // changed by hand here.
                if(GalleryView.sortMode==2) secondRadio.setChecked(false);
                if(GalleryView.sortMode==5) thirdRadio.setChecked(false);
                if(GalleryView.sortMode==6) fourthRadio.setChecked(false);

                // Mode 1 sorts with NameComparator and then reverses, so it gives the opposite
                // order of mode 2.
                GalleryView.sortMode = 1;
                Collections.sort(GalleryView.galleryItems, new NameComparator());
                Collections.reverse(GalleryView.galleryItems);
                GalleryView.docListAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        secondRadio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(GalleryView.sortMode==1) firstRadio.setChecked(false);
                if(GalleryView.sortMode==5) thirdRadio.setChecked(false);
                if(GalleryView.sortMode==6) fourthRadio.setChecked(false);

                // Mode 2 keeps NameComparator's order as it is.
                GalleryView.sortMode = 2;
                Collections.sort(GalleryView.galleryItems, new NameComparator());
                GalleryView.docListAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        thirdRadio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(GalleryView.sortMode==1) firstRadio.setChecked(false);
                if(GalleryView.sortMode==2) secondRadio.setChecked(false);
                if(GalleryView.sortMode==6) fourthRadio.setChecked(false);

                // Mode 5 is DateComparator's order reversed, the opposite of mode 6.
                GalleryView.sortMode = 5;
                Collections.sort(GalleryView.galleryItems, new DateComparator());
                Collections.reverse(GalleryView.galleryItems);
                GalleryView.docListAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });
        fourthRadio.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(GalleryView.sortMode==1) firstRadio.setChecked(false);
                if(GalleryView.sortMode==2) secondRadio.setChecked(false);
                if(GalleryView.sortMode==5) thirdRadio.setChecked(false);

                // Mode 6 keeps DateComparator's order unreversed.
                GalleryView.sortMode = 6;
                Collections.sort(GalleryView.galleryItems, new DateComparator());
                GalleryView.docListAdapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Deletes a file, or a directory together with its contents, going down through each child
     * directory before deleting the directory itself.
     */
    private void deleteRecursive(File fileOrDirectory){
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                child.delete();
                deleteRecursive(child);
            }
        fileOrDirectory.delete();
    }
    /**
     * Installs the toolbar as the action bar and makes its title text act as a back button.
     */
    private void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        f().a(true);
        f().b(true);
        f().a(4f);
        f().a(getResources().getString(R.string.iconBack));

        // Takes the first TextView child of the toolbar as the title; if there is none, titleView
        // stays null and no tap handler is set.
        for(int i=0;i<toolbar.getChildCount();++i){
            View nextChild = toolbar.getChildAt(i);
            if (nextChild instanceof TextView) {
                titleView = (TextView) nextChild;
                break;
            }
        }

        if(titleView!=null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleNavigationBack();
                }
            });
        }
    }
    /**
     * Handles the delete action, with four outcomes chosen by normalMode and whether the shared
     * list is empty.
     */
    private void onDeleteClicked(View view) {

        /* ' d e l e t e '  b t n  i n  d o c s  l i s t   */
        if(!normalMode&&GalleryView.docListAdapter.items.size()>0) {

            // Delete mode with entries: asks for confirmation before removing the marked
            // documents.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
            alertDialogBuilder.setTitle(R.string.helpDeleteSelectDoc);

            alertDialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        String docPathToDelete;
                        List<Integer> selectedDocsPosList = new ArrayList<>();

                        // Collects the positions of the marked entries in ascending order.
                        if(GalleryView.docListAdapter.items.size()>0) {
                            for (int i = 0; i < GalleryView.docListAdapter.items.size(); ++i) {
                                if (GalleryView.docListAdapter.items.get(i).isSelected())
                                    selectedDocsPosList.add(i);
                            }
                        }

                        if(selectedDocsPosList.size()>0) {
                            // Works from the highest position down, so removing one entry never
                            // shifts the position of an entry still waiting to be handled.
                            Collections.sort(selectedDocsPosList, Collections.reverseOrder());
                            for (int selectedDocPosition : selectedDocsPosList) {

                                // The document folder is
                                // storagePath/appFolderSuffix/Documents/folder/name; the copy with
                                // a trailing slash is compared against GalleryView.docPath, which
                                // is kept in that form.
                                docPathToDelete = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/Documents/" + GalleryView.docListAdapter.items.get(selectedDocPosition).folder + "/" + GalleryView.docListAdapter.items.get(selectedDocPosition).getFileName();
                                String docPathToDeleteForCheck1 = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/Documents/" + GalleryView.docListAdapter.items.get(selectedDocPosition).folder + "/" + GalleryView.docListAdapter.items.get(selectedDocPosition).getFileName() + "/";
                                // When the document being deleted is the one currently open, its
                                // pages and page count are cleared and its list entry is reset to
                                // no preview and zero pages.
                                if (docPathToDeleteForCheck1.contentEquals(GalleryView.docPath)) {
                                    //IMPORTANT
                                    GalleryView.galleryAdapter.clear();
                                    GalleryView.galleryAdapter.notifyDataSetChanged();
                                    GalleryView.pages.clear();
                                    GalleryView.pageCount=0;
                                    GalleryView.docListAdapter.items.get(GalleryView.selectedDocIndex).setPreview(null);
                                    GalleryView.docListAdapter.items.get(GalleryView.selectedDocIndex).setPageCount(0);
                                }
                                // Deleting an entry above the selected one moves the selected
                                // index down by one so it still points at the same document; for
                                // example, deleting position 1 while 4 is selected leaves 3.
                                if (selectedDocPosition < GalleryView.selectedDocIndex)
                                    GalleryView.selectedDocIndex--;

                                deleteRecursive(new File(docPathToDelete));
                                // Also removes the matching folder under originalFolderName, which
                                // mirrors the Documents tree.
                                deleteRecursive(new File(GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/"+GalleryView.originalFolderName+"/" + GalleryView.docListAdapter.items.get(selectedDocPosition).folder + "/" + GalleryView.docListAdapter.items.get(selectedDocPosition).getFileName() + "/"));
                                // Only entries other than the open document are taken out of the
                                // list; the open one stays, with the emptied values set above.
                                if (!docPathToDeleteForCheck1.contentEquals(GalleryView.docPath))
                                    GalleryView.docListAdapter.items.remove(selectedDocPosition);
                            }
                            // Whether or not anything was marked, the screen returns to normal
                            // mode.
                            exitDeleteMode();
                        }else {
                            exitDeleteMode();
                        }

                    } catch (NumberFormatException nfe) {
                        System.out.println("Could not parse " + nfe);
                    }
                }
            });

            // Cancelling unmarks every entry before leaving delete mode.
            alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    for(int i=0;i<GalleryView.docListAdapter.items.size();++i){
                        GalleryView.docListAdapter.getItem(i).setSelected(false);
                    }
                    exitDeleteMode();
                }
            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        // Normal mode with entries: switches to delete mode with nothing marked and tells the user
        // to pick documents.
        if(normalMode&&GalleryView.docListAdapter.items.size()>0){
            enterDeleteMode(-1);
            for(int i = 0; i< GalleryView.docListAdapter.items.size(); ++i) GalleryView.docListAdapter.getItem(i).setSelected(false);
            Toast messageSelectDocToDelete = Toast.makeText(DocumentsActivity.instance, R.string.messageSelectDocToDelete, Toast.LENGTH_SHORT);
            messageSelectDocToDelete.setGravity(Gravity.CENTER, 0, 0);
            messageSelectDocToDelete.show();
            normalMode=false;
            GalleryView.docListAdapter.notifyDataSetChanged();
        }
        // Normal mode with an empty list: only shows a message.
        if(normalMode&&GalleryView.docListAdapter.items.size()==0){
            //nothing to delete
            Toast messageNothingToDelete = Toast.makeText(DocumentsActivity.instance, R.string.messageNothingToDelete, Toast.LENGTH_SHORT);
            messageNothingToDelete.setGravity(Gravity.CENTER, 0, 0);
            messageNothingToDelete.show();
        }
        // Delete mode with an empty list: shows a message and falls back to normal mode.
        if(!normalMode&&GalleryView.docListAdapter.items.size()==0){
            //nothing to delete
            Toast messageEmptyDocList = Toast.makeText(DocumentsActivity.instance, R.string.messageEmptyDocList, Toast.LENGTH_SHORT);
            messageEmptyDocList.setGravity(Gravity.CENTER, 0, 0);
            messageEmptyDocList.show();
            normalMode=true;
        }

    }
    /**
     * In delete mode it unmarks all entries and returns to normal mode; otherwise it clamps the
     * selected index and closes the screen, then notifies NavigationHelper.
     */
    public static void exitDeleteModeOrFinish() {
        if(!normalMode){   //if "delete docs" action is active
            normalMode = true;
            for(int i = 0; i< GalleryView.docListAdapter.items.size(); ++i)
                GalleryView.docListAdapter.getItem(i).setSelected(false);
            GalleryView.docListAdapter.notifyDataSetChanged();
        }else{
            // Keeps the selected index inside the list before leaving, since entries may have been
            // deleted here.
            clampCurrentIndex();
            instance.finish();
            NavigationHelper.onActivityFinished();
        }
    }

    /**
     * Closes the search bar: hides the keyboard, empties the query and redraws the list.
     */
    private void hideSearch() {
        // The keyboard is hidden through the focused view's window token, so this step is skipped
        // when nothing has focus.
        View v = DocumentsActivity.instance.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        searchEditText.setText("");
        GalleryView.docListAdapter.notifyDataSetChanged();
        searchCover.setVisibility(View.INVISIBLE);
        f().b();
    }

    /**
     * Moves selectedDocIndex into the list's range: 5 with three entries becomes 2, -3 becomes 0,
     * and with an empty list it becomes -1, because the lower bound is only checked when the upper
     * one was not hit.
     */
    private static void clampCurrentIndex() {
        // The upper bound is tested first; with an empty list, size minus one is -1.
        if(GalleryView.selectedDocIndex>=GalleryView.docListAdapter.items.size())
            GalleryView.selectedDocIndex = GalleryView.docListAdapter.items.size() - 1;
        else if(GalleryView.selectedDocIndex<0)
            GalleryView.selectedDocIndex=0;
    }

    /**
     * Shared back path for the toolbar home item and the title tap: closes search if open, then
     * leaves delete mode or closes the screen.
     */
    private void handleNavigationBack(){
        //back to gallery view
        if(searchCover.getVisibility()==View.VISIBLE) hideSearch();
        // In delete mode this only returns to normal mode; in normal mode the screen is closed.
        if(!normalMode) exitDeleteMode();
        else exitDeleteModeOrFinish();
    }

    /**
     * Opens the search bar and brings up the keyboard for the query field.
     */
    private void showSearch() {
        searchCover.setVisibility(View.VISIBLE);
        searchEditText.setHintTextColor(getResources().getColor(R.color.white));
        searchEditText.setHint("Search");
        // The field takes focus first, because the keyboard is shown for the view that has focus.
        searchEditText.requestFocus();
        InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Asks for a name for a new document, proposing a free default name, and on confirmation
     * creates its folders, appends it to the list, selects it and closes the screen.
     */
    public void add_btn_implementation(View view) {
        LayoutInflater dialogLayoutInflater = LayoutInflater.from(view.getContext());
        View dialogLayoutView = dialogLayoutInflater.inflate(R.layout.newdocumentname, null);   //get custom dialog layout

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());   //get alert dialog builder
        alertDialogBuilder.setTitle(R.string.helpNewDocumentName);
        alertDialogBuilder.setView(dialogLayoutView);   //set custom dialog layout to the view

        final EditText docNameET = (EditText) dialogLayoutView.findViewById(R.id.newDocNameET);
        String docName = "New Document";
        // The default name is tried first; the loop below only moves on while the candidate folder
        // exists.
        String testDocPath = GalleryView.storagePath+"/"+GalleryView.appFolderSuffix+"/Documents/"+recentFolder+"/New Document/";

        File docDir = new File(testDocPath);
        // Numbering starts at 1: with "New Document" and "New Document(1)" both present, the
        // proposal is "New Document(2)".
        int counter=1;
        // find the first free "New Document(n)" name
        while(docDir.exists()) {
            // testDocPath is updated here, but only docDir decides whether the loop goes on.
            docName = "New Document(" + Integer.toString(counter) + ")";
            testDocPath = GalleryView.storagePath+"/"+GalleryView.appFolderSuffix+"/Documents/"+recentFolder+"/"+ docName+"/";
            docDir = new File(GalleryView.storagePath+"/"+GalleryView.appFolderSuffix+"/Documents/"+recentFolder+"/"+ docName);

            counter++;
        }

        docNameET.setText(docName);

        //Add logic
        alertDialogBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            // Checks the typed name against the existing subfolders of the recent folder and
            // creates the document only when no folder has exactly that name.
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String newDocName = docNameET.getText().toString();
                    if (newDocName.length() == 0) return;

                    // Lists only directories, so a plain file with the same name does not block
                    // the new document.
                    File f = new File(GalleryView.storagePath+"/"+GalleryView.appFolderSuffix+"/Documents/"+recentFolder+"/");
                    File[] files = f.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isDirectory();
                        }
                    });

                    // Stays true while no name matches; any exact match turns it false and leads
                    // to the error dialog.
                    boolean blocker=true;
                    for (int i=0; i<files.length; ++i) {
                        File file = files[i];
                        if (file.getName().contentEquals(newDocName)) blocker = false;
                    }

                    if (blocker) {
                        GalleryView.docName = docNameET.getText().toString();

                        // Makes the new document the current one: docPath keeps its trailing
                        // slash, the folder is created if missing, and the page state is reset.
                        GalleryView.docPath = GalleryView.storagePath+"/"+GalleryView.appFolderSuffix+"/Documents/"+ recentFolder+"/"+ GalleryView.docName + "/";
                        GalleryView.docDir = new File(GalleryView.docPath);
                        if(!GalleryView.docDir.exists()) GalleryView.docDir.mkdirs();

                        GalleryView.pageCount=0;
                        GalleryView.pages.clear();
                        ((TextView) MainScreen.galleryView.findViewById(R.id.topOfDocsView)).setText(GalleryView.docName);

                        // Creates the matching folder under originalFolderName, mirroring the
                        // Documents path.
                        GalleryView.originalDocPath = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/"+GalleryView.originalFolderName+"/" + recentFolder + "/" + GalleryView.docName + "/";
                        GalleryView.originalDocDir = new File(GalleryView.originalDocPath);
                        if (!GalleryView.originalDocDir.exists())
                            GalleryView.originalDocDir.mkdirs();

                        //IMPORTANT PART
                        GalleryView.docListAdapter.items.add(new DocumentEntry(GalleryView.docName, null , (new Date(GalleryView.docDir.lastModified())).toString(), new Date(GalleryView.docDir.lastModified()), 0, recentFolder));
                        // The new entry is added at the end, so the next line selects the last
                        // index; with four entries before, the selection becomes 4.
                        GalleryView.docListAdapter.notifyDataSetChanged();
                        GalleryView.selectedDocIndex = GalleryView.docListAdapter.items.size() - 1;
                        // Leaves delete mode before closing so this screen opens in normal mode
                        // next time.
                        normalMode=true;
                        instance.finish();
                        NavigationHelper.onActivityFinished();
                    }else{
                        // A clashing name only shows a message; the naming dialog is not reopened.
                        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(DocumentsActivity.instance);
                        alertDialogBuilder2.setMessage("Folder "+docNameET.getText().toString()+" already exists! Please try different name");
                        alertDialogBuilder2.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {}
                        });
                        alertDialogBuilder2.show();
                    }
                }

                catch (NumberFormatException nfe) {
                    System.out.println("Could not parse " + nfe);
                }
            }
        });

        //RESET logic
        alertDialogBuilder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Switches to delete mode, optionally marking the entry at pos; pass -1 to mark nothing.
     */
    public void enterDeleteMode(int pos){
        normalMode=false;
        // A negative pos marks nothing; any other value must be a valid adapter position.
        if(pos>=0) GalleryView.docListAdapter.getItem(pos).setSelected(true);
        f().g();
        GalleryView.docListAdapter.notifyDataSetChanged();
    }
    /**
     * Leaves delete mode and redraws the list; called while normalMode is already true, it closes
     * the screen through exitDeleteModeOrFinish.
     */
    public void exitDeleteMode(){
        exitDeleteModeOrFinish();
        f().g();
        GalleryView.docListAdapter.notifyDataSetChanged();
    }


    /**
     * Builds the screen around the shared GalleryView.docListAdapter and wires the search bar; it
     * must run before any static helper here because it sets instance and the static views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published first so the dialogs and static methods can use this activity as their
        // Context.
        instance = this;    //getting current activity's instance
        setContentView(R.layout.galleryofgalleriesportrait);

        // A spinner dialog that can be cancelled, kept in a static field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");

        // The toolbar must exist before setupToolbar looks for its title view.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        blueLineHelper=new BlueLineAnimator(this, findViewById(R.id.blueLine));

        //getting of display characteristics
        displayMetrics = new DisplayMetrics();
        // Fills the shared displayMetrics with the size of the default display.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The list shows the same adapter that GalleryView owns, so changes made there or here
        // show up in both.
        documentsListView=(ListView)findViewById(R.id.ggListView);
        documentsListView.setAdapter(GalleryView.docListAdapter);

        // Finds the last entry named GalleryView.docName in the recent folder and scrolls so it
        // appears one row below the top; a match at 4 selects row 3, and with no match posToGo
        // stays 0.
        int posToGo=0;
        for(int i=0;i<GalleryView.docListAdapter.items.size();++i){
            if(GalleryView.docListAdapter.items.get(i).name.contentEquals(GalleryView.docName)&&GalleryView.docListAdapter.items.get(i).folder.contentEquals(recentFolder)){posToGo=i;}
        }
        documentsListView.setSelection(posToGo-1);

        // The search bar takes the same layout parameters as GalleryView's top bar.
        searchCover = (LinearLayout)findViewById(R.id.searchCover);
        searchCover.setLayoutParams(GalleryView.topBarParams);

        LinearLayout backToGalleryViewLL = (LinearLayout)findViewById(R.id.layoutDocsSearchBtn2);
        // Gives press feedback by hand on the button that closes the search bar.
        backToGalleryViewLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()){
                    // Returning true on ACTION_DOWN is needed for this listener to receive the
                    // matching ACTION_UP.
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(Color.parseColor("#33B5E5"));
                        return true;
                    // The colour is restored and the search bar closed on release, not on press.
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.parseColor("#212121"));
                        hideSearch();
                        return true;
                    default:return false;
                }
            }
        });

        searchEditText = (EditText) findViewById(R.id.searchEditText);
        // Every change to the query text redraws the list through the shared adapter.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                GalleryView.docListAdapter.notifyDataSetChanged();
            }
        });

        Log.d(logTag, "The onCreate() event");
    }
    /**
     * Inflates the normal or the delete-mode menu according to normalMode and asks the menu to
     * show icons in the overflow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if(normalMode) inflater.inflate(R.menu.action_bar_recents, menu);
        else inflater.inflate(R.menu.action_bar_recents_delete_mode, menu);
        // setOptionalIconsVisible is not public on MenuBuilder, so it is looked up and called by
        // reflection, and only when the menu's class name matches.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {
                // A missing method is logged and the menu is shown without overflow icons; any
                // other reflection failure is rethrown unchecked.
                Log.e("TEST", "onMenuOpened", e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
            toolbar = null;
            searchCover = null;
            searchEditText = null;
            documentsListView = null;
            progressDialog = null;
        }
        Log.d(logTag, "The onDestroy() event");
    }

    /**
     * The back key closes search first, then leaves delete mode; only in normal mode does it fall
     * through to the default handling after clamping the index.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //when user pushes back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(searchCover.getVisibility()==View.VISIBLE){
                hideSearch();
                // With the search bar open in normal mode, the key press ends here; in delete mode
                // it goes on to leave delete mode as well.
                if(normalMode) return true;
            }
            if(!normalMode) {
                exitDeleteMode();
                return true;
            }
            // Keeps selectedDocIndex inside the list before the default back handling runs.
            clampCurrentIndex();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Routes each toolbar item; the delete item enters delete mode on its first press and on the
     * next press asks to delete the marked entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The search item shows the search bar and consumes the event.
            case R.id.search:
                f().c();showSearch();return true;
            case R.id.delete:
                // Delete closes an open search bar before acting.
                if(searchCover.getVisibility()==View.VISIBLE) hideSearch();
                // Uses the toolbar's root view only as a source of Context for the dialogs.
                if(normalMode)enterDeleteMode(-1); else onDeleteClicked(toolbar.getRootView());
                return true;
            case R.id.add:
                add_btn_implementation(toolbar.getRootView());return true;
            // The home arrow follows the same back path as the title tap.
            case android.R.id.home:
                handleNavigationBack();return true;
            // Opens FoldersActivity on top of this screen without finishing it.
            case R.id.folder:
                Intent foldersActivityIntent=new Intent(instance,FoldersActivity.class);
                instance.startActivity(foldersActivityIntent);
                return true;


            // The sort item opens the sort dialog.
            case R.id.sort:
                showSortDialog(toolbar.getRootView());
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "The onPause() event");
    }
    /**
     * In normal mode it stores the first five menu items and enables them; in delete mode it
     * disables the stored ones.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.e("TEST", "onPrepareOptionsMenu");
        // The normal-mode menu must hold at least five items, or getItem fails.
        if(normalMode) {
            firstMenuItem = menu.getItem(0);

            secondMenuItem = menu.getItem(1);
            thirdMenuItem = menu.getItem(2);
            fourthMenuItem = menu.getItem(3);
            fifthMenuItem = menu.getItem(4);

            secondMenuItem.setEnabled(true);
            thirdMenuItem.setEnabled(true);
            fourthMenuItem.setEnabled(true);
            firstMenuItem.setEnabled(true);
            fifthMenuItem.setEnabled(true);
        }else{
            // Uses the items stored by an earlier normal-mode pass, so these fields are null if
            // the screen has never prepared its menu in normal mode.
            secondMenuItem.setEnabled(false);
            thirdMenuItem.setEnabled(false);
            fourthMenuItem.setEnabled(false);
            firstMenuItem.setEnabled(false);
            fifthMenuItem.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Shows and animates the blue line only when a network is available and MainScreen.proVersion
     * is false, and redraws the list for changes made while the screen was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(ConnectivityHelper.isNetworkAvailable(this)&&!MainScreen.proVersion){
            blueLineHelper.show();
            blueLineHelper.startAnimation();
        }else{
            blueLineHelper.hide();
            blueLineHelper.stopAnimation();
        }
        GalleryView.docListAdapter.notifyDataSetChanged();
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(logTag, "The onStart() event");
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "The onStop() event");
    }

    /**
     * Keeps the title in a static field that other classes can read, as well as applying it to the
     * toolbar.
     */
    @Override
    public void setTitle(CharSequence title) {
        DocumentsActivity.title = title.toString();
        f().a(DocumentsActivity.title);
    }
}
