/*
 * Builds the document list screen: inflates a layout chosen by MainScreen.screenOrientation, sizes
 * its list and button column from the display, and wires touch handlers on the add, delete, back
 * and tag buttons. The handlers work on static state shared with GalleryView: the document
 * adapter, the current document path, the page list and the page count. They also use the static
 * normalMode flag, which is false while the user is picking documents to delete. Deleting takes
 * two taps: the first enters selection mode and hides add and delete, and the second opens a
 * confirmation dialog. Adding proposes an unused "New Document" name, then either opens an
 * existing document with the typed name or creates a folder for a new one.
 */
package com.alreno.photoscannerpdfpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A RelativeLayout that holds the inflated document list layout; both constructors do all their
 * setup in init.
 */
public class DocumentsListView extends RelativeLayout {
    /**
     * Assigned from R.id.ggListView in init in both orientations; static like the buttons below.
     */
    public  static ListView   galleryListView;
    /**
     * Static references used by showButtons, hideButtons and handleBackAction; each init
     * overwrites them, so they point at the views of the most recently built instance. emptyButton
     * is only assigned for orientation 0.
     */
    public  static View       addButton, deleteButton, backButton, tagButton, emptyButton;
    /**
     * normalMode is true outside delete selection mode: the delete handler sets it false, and
     * confirm, cancel, back or an empty list set it true again. selectionActive flips on each
     * release of the tag button.
     */
    public  static boolean    normalMode=true, selectionActive=false;

    /**
     * Filled with fixed names in init; the tag handler shortens it from the front.
     */
    public ArrayList<String> documentNames;
    public DocumentsAdapter adapter;

    public DocumentsListView(Context context) { super(context);     init(context); }
    public DocumentsListView(Context context, AttributeSet attrs) { super(context,attrs); init(context); }

    /**
     * Restores the add and delete buttons that hideButtons hides; it is static so that
     * handleBackAction can call it without an instance.
     */
    public static void showButtons(){
        deleteButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * The layout must be added before the lookups below, because findViewById searches only this
     * view's children.
     */
    private void init(Context context){

        Log.e("Init", "Doc Portait");

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = null;
        // Only the orientation values 0 and 1 pick a layout; the two layouts use different button
        // classes, so every later cast is chosen by the same value.
        if (MainScreen.screenOrientation == 0)
        v = inflater.inflate(R.layout.galleryofgalleries, null, false);
        if (MainScreen.screenOrientation == 1)
            v = inflater.inflate(R.layout.galleryofgalleriesportraitse, null, false);
        addView(v);


        documentNames = new ArrayList<String>();
        documentNames.add("Android");
        documentNames.add("Android2");
        documentNames.add("Android3");
        documentNames.add("Android4");
        documentNames.add("Android5");
        documentNames.add("Android6");
        documentNames.add("Android7");
        documentNames.add("Android8");
        documentNames.add("Android9");
        documentNames.add("Android10");
        documentNames.add("Android11");
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // SETUP WIDTHS SPECIFIC TO ROTATION
        if (MainScreen.screenOrientation == 0){
            LinearLayout lBLayout = (LinearLayout) findViewById(R.id.GalleryButtonsLinearLayout);
            LinearLayout.LayoutParams bParams;
            // The button column is 30% of the longer screen side, whichever axis that is: on a
            // 1920×1080 display it is 576 px in either rotation.
            if (metrics.widthPixels > metrics.heightPixels){
                bParams = new LinearLayout.LayoutParams(
                        (int) (metrics.widthPixels * 0.3f), ViewGroup.LayoutParams.MATCH_PARENT);
            }else {
                bParams = new LinearLayout.LayoutParams(
                        (int) (metrics.heightPixels * 0.3f), ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lBLayout.setLayoutParams(bParams);

            RelativeLayout.LayoutParams listParams;
            galleryListView = (ListView) findViewById(R.id.ggListView);

            // The list takes the other 70% of the long side (1344 px on 1920×1080) and is anchored
            // right and under topCover, so the list and the button column together span the long
            // side.
            if (metrics.widthPixels > metrics.heightPixels){
                listParams = new RelativeLayout.LayoutParams(
                        (int)(metrics.widthPixels * 0.7f), ViewGroup.LayoutParams.MATCH_PARENT);
            }else {
                listParams = new RelativeLayout.LayoutParams(
                        (int)(metrics.heightPixels * 0.7f), ViewGroup.LayoutParams.MATCH_PARENT);
            }

            listParams.addRule(BELOW, R.id.topCover);
            listParams.addRule(ALIGN_PARENT_RIGHT);
            galleryListView.setLayoutParams(listParams);
            galleryListView.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams imageLayoutParams;

            // Each button's image area is a third of the button column: 576 / 3 = 192 px on a
            // 1920-pixel long side, and integer division drops any remainder.
            int imageWidth = metrics.widthPixels > metrics.heightPixels
                    ? (int)(metrics.widthPixels * 0.3f) / 3 : (int)(metrics.heightPixels * 0.3f) / 3;

            imageLayoutParams = new RelativeLayout.LayoutParams(imageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLayoutParams.addRule(CENTER_VERTICAL);

            // In orientation 0 every button, the tag button included, is looked up from this layout.
            addButton = (CustomCompositButton)findViewById(R.id.ggAdd);
            deleteButton = (CustomCompositButton)findViewById(R.id.ggDelete);
            backButton = (CustomCompositButton)findViewById(R.id.ggBackBtn);
            tagButton = (CustomCompositButton)findViewById(R.id.tagBtn);
            emptyButton = (CustomCompositButton) findViewById(R.id.ggEmptyBtn2);



            addButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            deleteButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            backButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            tagButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            emptyButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
        }

        // Orientation 1 uses EditModeButtonView buttons, and their icons and captions are set here
        // instead of in the layout.
        if (MainScreen.screenOrientation == 1){
            galleryListView = (ListView) findViewById(R.id.ggListView);
            galleryListView.setAdapter(adapter);

            addButton = (EditModeButtonView)findViewById(R.id.ggAdd);
            deleteButton = (EditModeButtonView)findViewById(R.id.ggDelete);
            backButton = (EditModeButtonView)findViewById(R.id.ggBackBtn);
            tagButton = (EditModeButtonView)findViewById(R.id.tagBtn);

            ((ImageView) addButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.new_folder);
            ((ImageView) deleteButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.remove);
            ((ImageView) backButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);
            ((ImageView) tagButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.pdf);
            ((TextView) addButton.findViewById(R.id.textForButton)).setText(R.string.iconAdd);
            ((TextView) deleteButton.findViewById(R.id.textForButton)).setText(R.string.iconDelete);
            ((TextView) backButton.findViewById(R.id.textForButton)).setText(R.string.iconBack);
            ((TextView) tagButton.findViewById(R.id.textForButton)).setText(R.string.iconTag);

            DisplayMetrics metrics2 = getContext().getResources().getDisplayMetrics();
            int s;
            // s is 7% of the long side, and captions are sensitivity × 0.8 × s pixels. A
            // 1280-pixel long side gives s = 89, so at sensitivity 1 the caption is 71 px.
            if (metrics2.widthPixels > metrics2.heightPixels)
                s = (int) (metrics2.widthPixels * 0.07f);
            else
                s = (int) (metrics2.heightPixels * 0.07f);

            ((TextView) addButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (MainScreen.sensitivity * 0.8f * s));
            ((TextView) deleteButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (MainScreen.sensitivity * 0.8f * s));
            ((TextView) backButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (MainScreen.sensitivity * 0.8f * s));
            ((TextView) tagButton.findViewById(R.id.textForButton)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (s * (MainScreen.sensitivity * 0.8f)));

            if (Build.VERSION.SDK_INT < 11) {
                findViewById(R.id.vl1).getBackground().setAlpha(-160);
                findViewById(R.id.vl3).getBackground().setAlpha(-160);
            }
        }

        //  TAG_BUTTON   //==========================================================================================================================================
        (MainScreen.screenOrientation == 1 ? ((EditModeButtonView) tagButton).getView() : ((CustomCompositButton) tagButton).getView()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Down and up return true; move and every other action fall to default and return
                // false. The listener sits on the inner view from getView, cast by orientation.
                boolean result = true;
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundColor(Color.BLACK);
                        selectionActive = !selectionActive;
                        // Each release removes the first placeholder name while any remain.
                        if (!documentNames.isEmpty())
                            documentNames.remove(0);
                        break;
                    }

                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });

        //  BACK_BUTTON   //==========================================================================================================================================
        (MainScreen.screenOrientation == 1 ? ((EditModeButtonView) backButton).getView() : ((CustomCompositButton) backButton).getView()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean result = true;
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundColor(Color.BLACK);
                        // Either leaves selection mode or closes the documents view, depending on
                        // normalMode.
                        handleBackAction();
                        break;
                    }

                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });

        //  ADD_BUTTON   //===========================================================================================================================================
        (MainScreen.screenOrientation == 1 ? ((EditModeButtonView) addButton).getView() : ((CustomCompositButton) addButton).getView()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean result = true;
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundColor(Color.BLACK);
                        // The dialog is built from the pressed view's context on each release, so
                        // every tap opens a fresh dialog.
                        LayoutInflater factory = LayoutInflater.from(v.getContext());
                        final View textEntryView = factory.inflate(R.layout.newdocumentname, null);

                        AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                        alert.setTitle(R.string.helpNewDocumentName);
                        alert.setView(textEntryView);

                        final EditText newDocNameET = (EditText) textEntryView.findViewById(R.id.newDocNameET);

                        // pick the first "New Document" name whose folder is missing or empty
                        File curDir;
                        String newNameDir = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix+"/"+"New Document" +"/";
                        int count = 1;
                        String newNameStr = "New Document";
                        curDir = new File (newNameDir);
                        // A folder counts as taken only if it exists and holds files. If "New
                        // Document" holds pages and "New Document(1)" does not exist, the loop
                        // runs once and proposes "New Document(1)". An existing empty folder is
                        // offered again as it is.
                        while (curDir.exists() && curDir.listFiles().length>0){
                            newNameStr = "New Document" + "(" + Integer.toString(count) + ")";
                            newNameDir = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix+"/"+ newNameStr + "/";
                            curDir = new File (GalleryView.storagePath + "/" + GalleryView.appFolderSuffix+"/"+ newNameStr);
                            count++;
                        }
                        newDocNameET.setText(newNameStr);
                        //--------------------------------------------------------------
                        alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Reads the field when OK is pressed, so any edit the user made to
                                // the proposed name is used.
                                String newNameStr = newDocNameET.getText().toString();

                                boolean doNotAdd = true;
                                // A typed name equal to an existing document's name opens that
                                // document instead of creating one. The scan does not stop at a
                                // match, so with repeated names the last match wins. This check
                                // runs before the name validation below.
                                if (GalleryView.docListAdapter.documents.size()>0){
                                    doNotAdd = true;
                                    for (int i=0; i<GalleryView.docListAdapter.documents.size(); i++){
                                        // если такое имя документа уже существует, то делаем этот документ активным
                                        if (GalleryView.docListAdapter.documents.get(i).getName().contentEquals(newNameStr)){
                                            GalleryView.selectedDocIndex = i;
                                            GalleryView.docName = GalleryView.docListAdapter.documents.get(i).getName();
                                            // docPath is rebuilt from the matched name, and the
                                            // folder is created if missing, so listFiles below has
                                            // a folder to read.
                                            GalleryView.docPath = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/" + GalleryView.docName + "/";
                                            GalleryView.docDir = new File (GalleryView.docPath);
                                            if (!GalleryView.docDir.exists()){
                                                GalleryView.docDir.mkdirs();
                                            }
                                            // Each page is stored as two files, NNN.jpg and
                                            // thNNN.jpg, so the page count is half the file count.
                                            // For example, 6 files give pages 0–2, from
                                            // 000.jpg/th000.jpg to 002.jpg/th002.jpg. An odd count
                                            // rounds down.
                                            GalleryView.pageCount = GalleryView.docDir.listFiles().length / 2;
                                            //======
                                            GalleryView.pages.clear();
                                            for (int j=0; j<GalleryView.pageCount; j++){
                                                GalleryView.pages.add(new PageEntry(j, GalleryView.docPath + String.format("%03d.jpg", j), GalleryView.docPath + String.format("th%03d.jpg", j)));
                                            }
                                            GalleryView.galleryAdapter.notifyDataSetChanged();
                                            for (int l=0; l<GalleryView.pageCount; l++){
                                                ImageView thumbnail;
                                                thumbnail = (ImageView) new ImageView(getContext());
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // inSampleSize 4 decodes at a quarter of each side,
                                                // so a 400×600 thumbnail becomes 100×150. RGB_565
                                                // stores 2 bytes per pixel instead of 4.
                                                options.inSampleSize = 4;
                                                options.inPurgeable = true;
                                                options.inScaled = true;
                                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                                thumbnail.setImageBitmap(BitmapFactory.decodeFile(((PageEntry) GalleryView.pages.get(l)).getThumbnailPath(), options));
                                            }
                                            // Shows the opened name in the gallery header, leaves
                                            // selection mode and hides the documents view before
                                            // ActivityHelper.refreshView.
                                            TextView topOD_tv = ((TextView) MainScreen.galleryView.findViewById(R.id.topOfDocsView));
                                            topOD_tv.setText(GalleryView.docName);
                                            normalMode = true;
                                            GalleryView.docListAdapter.notifyDataSetChanged();
                                            GalleryView.documentsView.setVisibility(View.INVISIBLE);
                                            doNotAdd = false;
                                            ActivityHelper.refreshView();
                                        }
                                    }
                                }
                                // Reached when the list is empty or no name matched; the text is
                                // then checked and used for a new document.
                                if (doNotAdd){
                                    String enteredName = newDocNameET.getText().toString();
                                    if (enteredName.length() == 0 || enteredName.contains("/")
                                            || enteredName.equals(".") || enteredName.equals("..")) {
                                        return;
                                    }
                                    try {
                                        // The raw text is used as a folder name. Empty names, "."
                                        // and "..", and names containing "/" are not accepted.
                                        GalleryView.docName = newDocNameET.getText().toString();
                                        // The path ends with a slash, which is the form the delete
                                        // handler compares against GalleryView.docPath to spot the
                                        // open document.
                                        GalleryView.docPath = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/" + GalleryView.docName + "/";
                                        GalleryView.docDir = new File (GalleryView.docPath);
                                        if (!GalleryView.docDir.exists()){
                                            GalleryView.docDir.mkdirs();
                                        }
                                        // A new document starts with no pages. It is appended and
                                        // selected, so selectedDocIndex becomes the new list size
                                        // minus one.
                                        GalleryView.pageCount = 0;
                                        GalleryView.pages.clear();
                                        TextView topOD_tv = ((TextView) MainScreen.galleryView.findViewById(R.id.topOfDocsView));
                                        topOD_tv.setText(GalleryView.docName);
                                        GalleryView.docListAdapter.documents.add(new DocumentEntry(GalleryView.docName, null, "today", 0));
                                        GalleryView.docListAdapter.notifyDataSetChanged();
                                        GalleryView.selectedDocIndex = GalleryView.docListAdapter.documents.size() - 1;
                                        normalMode = true;
                                        GalleryView.docListAdapter.notifyDataSetChanged();
                                        GalleryView.documentsView.setVisibility(View.INVISIBLE);
                                        ActivityHelper.refreshView();
                                    } catch(NumberFormatException nfe) {
                                        System.out.println("Could not parse " + nfe);
                                    }
                                }
                            }
                        });

                        alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        });

                        // show returns at once. The OK and Cancel listeners run later, when a
                        // dialog button is pressed, after this touch event has returned.
                        alert.show();
                        break;
                    }

                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });

        //  DELETE_BUTTON   ======================================================================================================================================
        (MainScreen.screenOrientation == 1 ? ((EditModeButtonView) deleteButton).getView() : ((CustomCompositButton) deleteButton).getView()).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                // Unlike the other handlers, result starts false and only down and up set it true;
                // the outcome for each action is the same.
                boolean result = false;
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.parseColor("#33B5E5"));
                        result = true;
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundColor(Color.BLACK);
                        // The four checks run in order on the same release, and each reads
                        // normalMode after the earlier ones may have changed it. In selection mode
                        // with documents, a confirmation dialog opens and normalMode stays false
                        // until a dialog button is pressed. In normal mode with documents, the tap
                        // enters selection mode; normalMode is then false and the list is
                        // non-empty, so no later check matches.
                        if (!normalMode && GalleryView.docListAdapter.documents.size()>0){
                            final AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                            alert.setTitle(R.string.helpDeleteSelectDoc);
                            alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        List<Integer> selectedToDelete = new ArrayList<Integer>();
                                        // Collects the indices of selected entries in ascending
                                        // order.
                                        if (GalleryView.docListAdapter.documents.size()>0){
                                            for (int i=0; i<GalleryView.docListAdapter.documents.size(); i++){
                                                if (GalleryView.docListAdapter.documents.get(i).isSelected())
                                                    selectedToDelete.add(i);
                                            }
                                        }
                                        if (selectedToDelete.size()>0){
                                            // Removing from the highest index down keeps the lower
                                            // indices valid. With selections [1, 3], entry 3 goes
                                            // first, so index 1 still refers to the same document.
                                            Collections.sort(selectedToDelete,Collections.reverseOrder());
                                            for (Integer selIdx : selectedToDelete) {
                                                String namePathToBeDeleted = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix+"/"+ GalleryView.docListAdapter.documents.get(selIdx).getName();
                                                String namePathToBeDeletedSlash = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix+"/"+ GalleryView.docListAdapter.documents.get(selIdx).getName()+ "/";
                                                // The open document is recognised by its
                                                // slash-terminated path. Its pages and gallery are
                                                // cleared, and its list entry is reset to no
                                                // thumbnail and zero pages.
                                                if (namePathToBeDeletedSlash.contentEquals(GalleryView.docPath)){
                                                    GalleryView.galleryAdapter.clear();
                                                    GalleryView.galleryAdapter.notifyDataSetChanged();
                                                    GalleryView.pages.clear();
                                                    GalleryView.pageCount = 0;
                                                    GalleryView.docListAdapter.documents.get(GalleryView.selectedDocIndex).setThumbnailPath(null);
                                                    GalleryView.docListAdapter.documents.get(GalleryView.selectedDocIndex).setPageCount(0);
                                                }
                                                // Each removed entry below the open one moves it
                                                // down by one. With the open document at index 4 and
                                                // entries 2 and 1 removed, 4 becomes 3 and then 2.
                                                if (selIdx < GalleryView.selectedDocIndex){
                                                    GalleryView.selectedDocIndex--;
                                                }
                                                deleteRecursively(new File(namePathToBeDeleted));
                                                // Also removes the folder with the same name under
                                                // originalFolderName.
                                                deleteRecursively(new File(GalleryView.storagePath + "/" + GalleryView.appFolderSuffix+"/"+ GalleryView.originalFolderName+ "/" + GalleryView.docListAdapter.documents.get(selIdx).getName() + "/"));
                                                // Only entries other than the open document leave
                                                // the list; the open document's entry stays after
                                                // its folders are deleted.
                                                if (!namePathToBeDeletedSlash.contentEquals(GalleryView.docPath))
                                                    GalleryView.docListAdapter.documents.remove(selIdx.intValue());

                                            }
                                            showButtons();
                                            normalMode = true;
                                            GalleryView.docListAdapter.notifyDataSetChanged();
                                        }else {
                                            showButtons();
                                            normalMode = true;
                                            GalleryView.docListAdapter.notifyDataSetChanged();
                                        }
                                    } catch(NumberFormatException nfe) {
                                        System.out.println("Could not parse " + nfe);
                                    }
                                }
                            });
                            alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel clears every selection flag, shows the hidden buttons
                                    // again and leaves selection mode.
                                    for (int j=0; j<GalleryView.docListAdapter.documents.size(); j++){
                                        GalleryView.docListAdapter.getItem(j).setSelected(false);
                                    }
                                    showButtons();
                                    normalMode = true;
                                    GalleryView.docListAdapter.notifyDataSetChanged();
                                }});
                            alert.show();
                        }
                        // First tap in normal mode: clears old selections, hides add and delete,
                        // and switches to selection mode so that the next tap asks for
                        // confirmation.
                        if (normalMode && GalleryView.docListAdapter.documents.size()>0){
                            hideButtons();
                            for (int i=0; i<GalleryView.docListAdapter.documents.size(); i++){
                                GalleryView.docListAdapter.getItem(i).setSelected(false);
                            }
                            Toast toast = Toast.makeText(getContext(), R.string.messageSelectDocToDelete, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            normalMode = false;
                            GalleryView.docListAdapter.notifyDataSetChanged();
                        }
                        // In normal mode an empty list only produces a message.
                        if (normalMode && GalleryView.docListAdapter.documents.size()==0){
                            Toast toast = Toast.makeText(getContext(), R.string.messageNothingToDelete, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        // In selection mode an empty list shows a message and returns to normal
                        // mode.
                        if (!normalMode && GalleryView.docListAdapter.documents.size()==0){
                            Toast toast = Toast.makeText(getContext(), R.string.messageEmptyDocList, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            normalMode = true;
                        }
                        result = true;
                        break;
                    }

                    default:
                        break;
                }
                return result;
            }
        });

        //  SEARCH_BUTTON   ======================================================================================================================================
        LinearLayout searchButton  = (LinearLayout) findViewById(R.id.layoutDocsSearchBtn);
        // The search layout only changes its background on press and release.
        searchButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean result = true;
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.parseColor("#33B5E5"));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundColor(Color.parseColor("#212121"));
                        break;
                    }
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });
        //   END of SEARCH_BUTTON   ===============================================================================================================================

        if (MainScreen.screenOrientation == 0){
            tagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            emptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }


        DisplayMetrics metrics1 = getContext().getResources().getDisplayMetrics();


        // For orientation 0 the image width is computed again, the same way as above, and applied
        // with scale type, icon and caption to all five buttons.
        if (MainScreen.screenOrientation == 0){
            int imageW = metrics1.widthPixels > metrics1.heightPixels
                    ? (int)(metrics1.widthPixels * 0.3f) / 3 : (int)(metrics1.heightPixels * 0.3f) / 3;
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(imageW, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLayoutParams.addRule(CENTER_VERTICAL);

            backButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            ((ImageView)backButton.findViewById(R.id.imageForButton)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ImageView)backButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.back);

            tagButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            ((ImageView)tagButton.findViewById(R.id.imageForButton)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ImageView)tagButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.search);

            // emptyButton gets a blank caption, and no icon is set for it here.
            emptyButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            ((ImageView)emptyButton.findViewById(R.id.imageForButton)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            addButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            ((ImageView)addButton.findViewById(R.id.imageForButton)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ImageView)addButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.add);

            deleteButton.findViewById(R.id.imageForButtonLayout).setLayoutParams(imageLayoutParams);
            ((ImageView)deleteButton.findViewById(R.id.imageForButton)).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ImageView)deleteButton.findViewById(R.id.imageForButton)).setImageResource(R.drawable.remove);

            ((TextView) backButton.findViewById(R.id.buttonName)).setText(R.string.iconBack);
            ((TextView) tagButton.findViewById(R.id.buttonName)).setText(R.string.iconTag);
            ((TextView) emptyButton.findViewById(R.id.buttonName)).setText("");
            ((TextView) addButton.findViewById(R.id.buttonName)).setText(R.string.iconAdd);
            ((TextView) deleteButton.findViewById(R.id.buttonName)).setText(R.string.iconDelete);

            ((TextView) addButton.findViewById(R.id.buttonName)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GalleryView.gridSpacingRatio * 0.8f * GalleryView.screenLongSide));
            ((TextView) deleteButton.findViewById(R.id.buttonName)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GalleryView.gridSpacingRatio * 0.8f * GalleryView.screenLongSide));
            ((TextView) backButton.findViewById(R.id.buttonName)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GalleryView.gridSpacingRatio * 0.8f * GalleryView.screenLongSide));
            ((TextView) tagButton.findViewById(R.id.buttonName)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (GalleryView.gridSpacingRatio * 0.8f * GalleryView.screenLongSide));
        }
    }
    /**
     * Deletes each child before recursing into it. A file goes on that first delete. A non-empty
     * subfolder's first delete fails, and the recursive call then empties it and removes it. The
     * folder itself is deleted last.
     */
    private void deleteRecursively(File fff){
        if (fff.isDirectory())
            for (File child : fff.listFiles()) {
                child.delete();
                deleteRecursively(child);
            }
        fff.delete();
    }
    /**
     * Hides add and delete while documents are being picked for deletion; showButtons reverses
     * this.
     */
    private void hideButtons(){
        deleteButton.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
    }
    /**
     * Called by the back button. In selection mode it leaves the mode, restores the buttons and
     * clears every selection; otherwise it hides GalleryView.documentsView and refreshes through
     * ActivityHelper.
     */
    public static void handleBackAction(){
        if (!normalMode){
            normalMode = true;
            showButtons();
            for (int j=0; j<GalleryView.docListAdapter.documents.size(); j++){
                GalleryView.docListAdapter.getItem(j).setSelected(false);
            }
            GalleryView.docListAdapter.notifyDataSetChanged();
        }else{
            GalleryView.documentsView.setVisibility(View.INVISIBLE);
            ActivityHelper.refreshView();
        }
    }
}
