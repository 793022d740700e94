/*
 * Shows the pages of one stored document in a two-column grid and sends each page action to
 * another screen. onCreate reads the document index from the launching intent and binds the shared
 * DocumentSession.pages list to a PageAdapter with drag reordering. It then calls setupListeners,
 * which needs the views and adapter to exist already. Editing and OCR crop go through
 * PhotoOpenTask, which loads the bitmap off the main thread; imports from the gallery, the file
 * browser or a PDF come back through onActivityResult. The grid, adapter, share panel and activity
 * are kept in static fields that each new onCreate overwrites.
 */
package com.alreno.photoscannerpdfpro.DocumentWindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.alreno.photoscannerpdfpro.Archive.ArchiveActivity;
import com.alreno.photoscannerpdfpro.Archive.DocumentArchive;
import com.alreno.photoscannerpdfpro.CustomActivities.ActivityForPurchases;
import com.alreno.photoscannerpdfpro.DocumentWindow.dragging.ItemTouchCallback;
import com.alreno.photoscannerpdfpro.DocumentWindow.dragging.OnStartDragListener;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.ForShareDocuments.ShareView;
import com.alreno.photoscannerpdfpro.ForSlider.PagerActivity;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.ForStartScreen.LaunchActivity3;
import com.alreno.photoscannerpdfpro.AlrenoCamera.CameraAlrenoActivity;
import com.alreno.photoscannerpdfpro.OCRmanaging.MultyPageOCRActivity;
import com.alreno.photoscannerpdfpro.OCRmanaging.OCRCropActivity;
import com.alreno.photoscannerpdfpro.PhotoEditor.PhotoEditorActivity;
import com.alreno.photoscannerpdfpro.PageItem;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;
import com.alreno.photoscannerpdfpro.Utils.FileUtils;
import com.alreno.photoscannerpdfpro.Utils.ToastHelper;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnViewSelectedListener;
import com.alreno.photoscannerpdfpro.category.DocumentCatalog;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;
import com.alreno.photoscannerpdfpro.export.ImageExporter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.lanreren.core.BaseBrowserActivity;
import org.lanreren.core.MainBrowserActivity;

public class DocumentActivity extends ActivityForPurchases implements OnStartDragListener {
    /**
     * Index into DocumentArchive.documents, read from the "doc id" extra. It is passed on to the
     * pager and to the relaunched instance, so every screen opened from here points at the same
     * document.
     */
    int docId;

    /**
     * Static, so these references outlive this instance and can be reached without it; every
     * onCreate replaces them with the new instance's views.
     */
    public static RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    public static PageAdapter pageAdapter;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Placeholder shown instead of the grid while the document has no pages; tapping it forwards
     * the tap to the add menu.
     */
    private RelativeLayout fakeElementLayout;

    private FloatingActionMenu addFab;

    public RelativeLayout movePagesLayout;
    /**
     * Static toggle flipped by the move-pages button; in this class it only changes the label
     * colour.
     */
    public static boolean movePagesActive = false;
    public static ShareView shareView;
    public Animation showAnimation, hideAnimation;

    public String documentName;
    public TextView documentNameView, documentDateView;

    public static Activity activity;

    public boolean selectionMode = false;

    /**
     * Set by openEditor and openOcrCrop just before a PhotoOpenTask starts, and read only when
     * that task finishes. A second launch before the first completes therefore changes which
     * screen the first one opens.
     */
    public int openMode = 0; //0 - 'Editor', 1 - OCR;

    /**
     * Needs pageAdapter, addFab, fakeElementLayout and the layout views to be set, so onCreate
     * calls it last.
     */
    private void setupListeners(){
        pageAdapter.setItemListeners(new OnViewSelectedListener() {
            @Override
            public void onViewSelected(int position, View view) {
                // Starting PagerActivity
                Intent intent = new Intent(getApplicationContext(), PagerActivity.class);
                // Opens the pager at the tapped page and closes this screen; the pager is started
                // from this activity.
                intent.putExtra("SELECTED_ID", position);
                intent.putExtra("doc id", docId);
                startActivity(intent);
                finish();
            }
        }, new OnViewSelectedListener() {
            @Override
            public void onViewSelected(int position, View view) {
                // The second item listener passes the tapped cell's view, so the popup menu is
                // anchored to that page.
                showPageMenu(position, view);
            }
        });
        fakeElementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty document, tapping the placeholder behaves like tapping the
                // floating add button.
                addFab.performClick();
            }
        });
        findViewById(R.id.add_page_from_cam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openCamera();
            }
        });

        addFab.findViewById(R.id.add_from_camera_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
                // Each add action starts its screen first, then closes the floating menu with its
                // animation.
                addFab.close(true);
            }
        });
        addFab.findViewById(R.id.add_from_gallery_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
                addFab.close(true);
            }
        });
        addFab.findViewById(R.id.add_from_browser_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseJpgImport();
                addFab.close(true);
            }
        });
        addFab.findViewById(R.id.add_pdf_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browsePdfImport();
                addFab.close(true);
            }
        });

        findViewById(R.id.doc_info_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showRenameDialog(documentName);
            }
        });

        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing from the toolbar button always covers all pages and opens the panel in
                // single-page mode.
                ShareView.shareMode = ShareView.modeAllPages;

                toggleShareView(true, "");
            }
        });

        findViewById(R.id.ocr_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openOcr();
            }
        });

        findViewById(R.id.pager_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PagerActivity.class);
                // Opens the pager at the last page: with 5 pages the selected index is 4. With no
                // pages the index passed is -1.
                intent.putExtra("SELECTED_ID", DocumentSession.pages.size() - 1);
                intent.putExtra("doc id", docId);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Mode 0 makes PhotoOpenTask open the photo editor once the page bitmap has loaded.
     */
    private void openEditor(int imgId){
        openMode = 0;
        new PhotoOpenTask().execute(imgId);
    }

    private void openOcr(){
        startActivity(new Intent(this, MultyPageOCRActivity.class));
    }

    /**
     * After confirmation, deletes the page's image, thumbnail and original copy, then renumbers
     * the later pages so their file names stay contiguous. Example with pages 000–003 and position
     * 1: 001 is deleted, 002 becomes 001 and 003 becomes 002, in all three sets of files.
     */
    private void confirmDeletePage(int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The message shows a 1-based number, so position 0 reads "#1".
        builder.setMessage(getBaseContext().getString(R.string.messageIsYouLikeDeletePage)+ " #" + Integer.toString(position+1)+" ?");
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int currentIndex = position;
                    // compute images names

                    String imgPath = DocumentSession.pages.get(currentIndex).getImagePath();

                    File imgFile = new File(imgPath);
                    imgFile.delete();

                    String thPath = DocumentSession.pages.get(currentIndex).getThumbnailPath();

                    File thFile = new File(thPath);
                    thFile.delete();

                    // Originals are named only by their zero-padded position, so index 7 maps to
                    // "007.jpg" in AppFolders.originalDir.
                    String fileName = AppFolders.originalDir + String.format("%03d.jpg", currentIndex);
                    File file = new File(fileName);
                    file.delete();

                    // The page is removed before the loops, so index i in the loops already refers
                    // to the page that followed the deleted one.
                    DocumentSession.pages.remove(currentIndex);

                    // The old path is read before the new one is stored, then the file is renamed
                    // to match. Each later page moves down one slot in both its image and
                    // thumbnail name, and its stored index is updated.
                    for (int i = currentIndex; i < DocumentSession.pages.size(); i++) {
                        String imageName = DocumentSession.pages.get(i).getImagePath();
                        File ImageFile = new File(imageName);
                        File ModImageFile = new File(AppFolders.currentDocumentPath + String.format("%03d.jpg", i));
                        DocumentSession.pages.get(i).setImagePath(AppFolders.currentDocumentPath + String.format("%03d.jpg", i));
                        ImageFile.renameTo(ModImageFile);

                        String thName = DocumentSession.pages.get(i).getThumbnailPath();
                        File ThFile = new File(thName);
                        File ModThFile = new File(AppFolders.currentDocumentPath + String.format("th%03d.jpg", i));
                        DocumentSession.pages.get(i).setThumbnailPath(AppFolders.currentDocumentPath + String.format("th%03d.jpg", i));
                        ThFile.renameTo(ModThFile);

                        DocumentSession.pages.get(i).setIndex(i);
                    }

                    // Originals are tracked only by file name, so each one is shifted from i+1 to
                    // i: with position 1 of 4, 002→001 and then 003→002. Renaming in rising order
                    // never overwrites a file that has not moved yet.
                    for (int i = currentIndex; i < DocumentSession.pages.size(); i++) {
                        File sqImageFile = new File(AppFolders.originalDir + String.format("%03d.jpg",i + 1));
                        File sqModImageFile = new File(AppFolders.originalDir + String.format("%03d.jpg", i));
                        sqImageFile.renameTo(sqModImageFile);
                    }
                    DocumentSession.removeEmptyDocuments();

                    // Refreshing last makes the grid show the shortened, renumbered list.
                    pageAdapter.refresh();
                } catch (NumberFormatException e) {
                    // something bad happened
                    System.out.println("Could not parse " + e);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void openCamera(){
        // The camera is told it came from LaunchActivity3, and this screen closes; a later return
        // has to start a new instance.
        Intent intent = new Intent(DocumentActivity.this, CameraAlrenoActivity.class);
        intent.putExtra("came from", LaunchActivity3.class.getSimpleName());
        startActivity(intent);
        finish();
    }

    private void openOcrCrop(int imgId){
        // Mode 1 makes PhotoOpenTask open the OCR crop screen instead of the editor.
        openMode = 1;
        new PhotoOpenTask().execute(imgId);
    }

    private void pickFromGallery(){
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        // Request code 3 marks a gallery pick in onActivityResult; the browser imports use 2 for
        // JPG and 1 for PDF.
        startActivityForResult(i, 3);
    }

    private void browseJpgImport(){
        // The browser mode and file filter are set on static fields before the browser starts, so
        // it reads them as it opens.
        BaseBrowserActivity.stateOfBrowse = BaseBrowserActivity.nameOftargetUseBrowser.IMPORT_JPG;
        MainBrowserActivity.wantShowJPG();
        startActivityForResult(new Intent(this, MainBrowserActivity.class), 2);
    }

    private void browsePdfImport(){
        BaseBrowserActivity.stateOfBrowse = BaseBrowserActivity.nameOftargetUseBrowser.IMPORT_PDF;
        MainBrowserActivity.wantShowPDF();
        startActivityForResult(new Intent(this, MainBrowserActivity.class), 1);
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor, lacks that
     * column or has no rows. managedQuery leaves closing the cursor to the activity.
     */
    public String getPathFromUri(Uri uri){
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if(cursor!=null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        }else return null;
    }

    /**
     * Builds the per-page popup; each menu item forwards pageIndex to the matching action.
     */
    public void showPageMenu(final int pageIndex, View v){
        try {
            PopupMenu popup = new PopupMenu(activity, v);

            popup.inflate(R.menu.popup_general_menu_image_item);

            try {
                // Uses reflection on the popup's private helper to force icons into the menu. If
                // the field or method cannot be found, only the stack trace is printed and the
                // menu still opens.
                Field mPopup = popup.getClass().getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                Object menuPopupHelper = mPopup.get(popup);
                Class<?> classPopupHelper = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
                Method setForceIcons = classPopupHelper.getDeclaredMethod(
                        "setForceShowIcon", boolean.class);
                setForceIcons.setAccessible(true);
                setForceIcons.invoke(menuPopupHelper, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.edit_image:
                            openEditor(pageIndex);
                            return true;
                        case R.id.ocr_image:
                            openOcrCrop(pageIndex);
                            return true;
                        case R.id.delete_image:
                            confirmDeletePage(pageIndex);
                            return true;
                        case R.id.share_image:
                            // Records which page was chosen, then opens the share panel with
                            // singlePage false.
                            ShareView.currentPageIndex = pageIndex;
                            ShareView.shareMode = ShareView.modeAllPages;

                            toggleShareView(false, "");
                            return true;
                        default:
                            return false;
                    }
                }
            });

            popup.show();
        } catch (final Exception e){}
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // PageAdapter calls this through OnStartDragListener, and the drag is handed to the
        // ItemTouchHelper attached in onCreate.
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The positive button passes the name the dialog opened with plus the edited text, so renaming
     * always starts from the folder name in use when the dialog appeared.
     */
    public void showRenameDialog(String initialName){
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertLayout = inflater.inflate(R.layout.editvaluemenutext, null);
        final EditText objectName = (EditText) alertLayout.findViewById(R.id.colorSection).findViewById(R.id.objectName);

        objectName.setText(initialName);
        // Putting the selection at the text length places the cursor after the current name.
        objectName.setSelection(objectName.getText().length());

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle))
                .setView(alertLayout)
                .setPositiveButton(R.string.action_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = objectName.getText().toString();
                        renameDocument(initialName, newName);
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        android.support.v7.app.AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCancelable(true);
        mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mAlertDialog.show();
        // Done after show(): the dialog window may only then take focus for the EditText, and the
        // soft keyboard is then forced visible.
        mAlertDialog.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * The old and new names are joined under appRootDir and hiddenAppFolderName for three trees:
     * Documents, the OCR folder and the originals folder, each inside DocumentArchive.folderName.
     * With folder "Work", renaming "A" to "B" moves …/Documents/Work/A to …/Documents/Work/B, and
     * the OCR and originals trees move the same way.
     */
    public void renameDocument(String initialName, String newName){
        String oldDocumentPath = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/" + DocumentArchive.folderName + "/" + initialName;
        String newDocumentPath = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/" + DocumentArchive.folderName + "/" + newName;
        File oldDocumentFile = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/" + DocumentArchive.folderName + "/" + initialName);
        File newDocumentFile = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/Documents/" + DocumentArchive.folderName + "/" + newName);
        // Only the Documents tree is checked for an existing target; if it exists, nothing is
        // renamed and a message is shown instead.
        if (!newDocumentFile.exists()){
            String oldOcrPath = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.ocrFolderName + "/" + DocumentArchive.folderName + "/" + initialName;
            String oldOriginalPath = AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.originalFolderName + "/" + DocumentArchive.folderName + "/" + initialName;
            File oldOcrFile = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.ocrFolderName + "/" + DocumentArchive.folderName + "/" + initialName);
            File oldOriginalFile = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.originalFolderName + "/" + DocumentArchive.folderName + "/" + initialName);
            File newOcrFile = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.ocrFolderName + "/" + DocumentArchive.folderName + "/" + newName);
            File newOriginalFile = new File(AppFolders.appRootDir + "/" + AppFolders.hiddenAppFolderName + "/" + AppFolders.originalFolderName + "/" + DocumentArchive.folderName + "/" + newName);

            oldDocumentFile.renameTo(newDocumentFile);
            oldOcrFile.renameTo(newOcrFile);
            oldOriginalFile.renameTo(newOriginalFile);

            // Reloading after the folders move makes every page path point into the renamed
            // folder.
            reloadDocument(newName);
        } else {
            showMessage(getString(R.string.folderAlreadyExists));
        }
    }

    public void toggleShareView(boolean singlePage, String path){
        // INVISIBLE means the panel is closed. Hiding only starts the animation, and the listener
        // set in onCreate makes the panel invisible when it ends.
        if (shareView.getVisibility() == View.INVISIBLE) {
            shareView.singlePage = singlePage;
            shareView.updateFileSize();
            shareView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) shareView.findViewById(R.id.shareGrid).getLayoutParams();
            // The share grid is sized to twice the height of its layer: a 120-pixel layer gives a
            // 240-pixel grid.
            layoutParams.height = 2 * shareView.gridLayer.getHeight();
            shareView.findViewById(R.id.shareGrid).setLayoutParams(layoutParams);
            shareView.startAnimation(showAnimation);
        }else {
            shareView.startAnimation(hideAnimation);
        }
    }

    /**
     * A one-button dialog on the same transparent theme as the rename dialog; it can also be
     * dismissed by cancelling.
     */
    public void showMessage(String msg){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogRenameStyle));
        builder.setMessage(msg)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {}});
        android.support.v7.app.AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCancelable(true);
        mAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mAlertDialog.show();
    }

    /**
     * Stores the new name, rebuilds the document folder paths and rewrites each page's paths from
     * its index: index 4 becomes currentDocumentPath + "004.jpg" and "th004.jpg". The date label
     * is read by docId from the reloaded archive, so docId must still point at this document after
     * the reload.
     */
    public void reloadDocument(String newDocumentName){
        AppFolders.newDocumentName = newDocumentName;
        AppFolders.setupDocumentDirs(this, DocumentArchive.folderName);
        for (PageItem page : DocumentSession.pages) {
            page.setImagePath(AppFolders.currentDocumentPath + String.format("%03d.jpg", page.getIndex()));
            page.setThumbnailPath(AppFolders.currentDocumentPath + String.format("th%03d" + ".jpg", page.getIndex()));
        }
        DocumentArchive.reloadDocuments();

        DocumentCatalog.loadCategories();

        documentName = AppFolders.newDocumentName;
        documentNameView.setText(documentName);
        shareView.fileName = documentName;
        documentDateView.setText(DocumentArchive.documents.get(docId).getLabel());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs after a gallery image is imported: it redraws the grid and scrolls to the last
        // page, where the new page appears. The static fields are null-checked because they may
        // not be set.
        OnFinishBoolListener onLoadingCompleted = new OnFinishBoolListener() {
            @Override
            public void onFinish(boolean success) {
                if (pageAdapter != null) pageAdapter.refresh();

                if (recyclerView != null) {
                    recyclerView.scrollToPosition(DocumentSession.pages.size() - 1);
                }
            }
        };
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled pick or edit leaves the screen as it
        // is.
        if(resultCode == RESULT_OK){
            // Code 1 comes from both the PDF browser and the photo editor started by
            // PhotoOpenTask, and code 2 from the JPG browser. Each relaunches this activity for
            // the same docId, so onCreate rebuilds the grid from DocumentSession.pages.
            if (requestCode == 1 || requestCode == 2){
                Intent i = new Intent(this, DocumentActivity.class);
                i.putExtra("came from", CameraAlrenoActivity.class.getName());
                i.putExtra("doc id", docId);
                startActivity(i); finish();
            } else if (requestCode == 3)  {
                // Only the gallery branch reads the returned data; the other branches rely on
                // DocumentSession having been updated elsewhere.
                Uri selectedImage = data.getData();
                // The raw URI path is used only for the console output below.
                String path = selectedImage.getPath();
                // The MediaStore data column is tried first, and the helper in FileUtils is the
                // fallback when that query returns no path.
                String filemanagerstring = getPathFromUri(selectedImage);

                if(filemanagerstring == null){
                    filemanagerstring = FileUtils.getPathFromUri(getBaseContext(), selectedImage);
                }

                if(path != null){
                    System.out.println(path);
                }else {
                    System.out.println("filemanagerstring is null");
                }

                // The exporter takes a list, so the single picked path is wrapped in one, and
                // onLoadingCompleted runs when it is done.
                ArrayList<String> pathList = new ArrayList<String>();
                pathList.clear();
                pathList.add(filemanagerstring);
                ImageExporter export_image = new ImageExporter();
                export_image.exportImages(DocumentActivity.this, pathList, onLoadingCompleted);
            }
        }
    }


    /**
     * Loads the chosen page into Dimensions.bmp on a worker thread and builds the display bitmap
     * from it. On the main thread it then opens the screen that openMode selects. The result is 0
     * on success and 1 on any loading error.
     */
    public class PhotoOpenTask extends AsyncTask<Integer, Object, Integer > {
        int position = 0;

        @Override
        protected void onPreExecute() {
        }

        protected Integer loadBitmap(Integer... n) {
            // The page index is kept in a field, so onLoaded on the main thread knows which page
            // was loaded.
            position = n[0];
            try {
                // A loading error returns 1, and the next screen is then not opened.
                Dimensions.bmp = BitmapLoader.loadWithRetry(DocumentSession.pages.get(n[0]).getImagePath());

                Dimensions.createBitmapForDisplaying();
            } catch (Exception e) {
                return 1;
            }

            return 0;
        }

        protected void onLoaded(Integer res) {
            if (res != 0) {
                ToastHelper.showTextToast(DocumentActivity.this, "Error of page loading");
                return;
            }
            // The editor is started with request code 1, so a successful return relaunches this
            // screen. The OCR crop screen gets the image path directly and is started without a
            // result.
            if (openMode == 0) {
                Intent i = new Intent(DocumentActivity.this, PhotoEditorActivity.class);
                i.putExtra("slected id photo editor", position);
                i.putExtra("came from", DocumentActivity.class.getSimpleName());
                startActivityForResult(i, 1);
            }
            if (openMode == 1) {
                Intent i = new Intent(DocumentActivity.this, OCRCropActivity.class);
                i.putExtra("ocr crop original image", DocumentSession.pages.get(position).getImagePath());
                i.putExtra("image id", position);
                startActivity(i);
            }
        }

        /**
         * AsyncTask runs this on a background thread and onPostExecute on the main thread, so all
         * screen launches happen on the main thread.
         */
        @Override
        protected Integer doInBackground(Integer... n) {
            return loadBitmap(n);
        }

        @Override
        protected void onPostExecute(Integer res) {
            onLoaded(res);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before anything else, the document index is checked; an invalid one closes the screen
        // before any view is inflated.
        super.onCreate(savedInstanceState);
        Intent i = getIntent();

        if (i != null) {
            // A missing extra gives -1 and stops the start-up below. If the intent itself is null,
            // docId keeps its default of 0.
            docId = i.getIntExtra("doc id", -1);
        } else AppData.logError(AppData.logTag, "Intent is null " + getClass().getSimpleName());

        if (docId < 0) {
            AppData.logError(AppData.logTag, "id < 0 " + getClass().getSimpleName());
            ToastHelper.showTextToast(DocumentActivity.this, "Error of document loading (id < 0)");
            finish();
            return;
        }

        setContentView(R.layout.activity_document_3);
        // The grid is locked to portrait orientation.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        movePagesLayout = findViewById(R.id.movePages);
        movePagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!movePagesActive){
                    movePagesActive = true;
                    ((TextView)movePagesLayout.findViewById(R.id.movePagesText)).setTextColor(Color.WHITE);
                } else {
                    movePagesActive = false;
                    ((TextView)movePagesLayout.findViewById(R.id.movePagesText)).setTextColor(getResources().getColor(R.color.text_gray_small_size));
                }
            }
        });

        addFab = findViewById(R.id.add_fam);
        addFab.setAnimated(true);
        addFab.setClosedOnTouchOutside(true);
        addFab.setVisibility(View.INVISIBLE);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        fakeElementLayout = findViewById(R.id.fake_element_rl);
        // With zero pages only the placeholder shows; with one or more pages only the grid shows.
        fakeElementLayout.setVisibility(DocumentSession.pages.size() < 1 ? View.VISIBLE : View.INVISIBLE);
        recyclerView.setVisibility(DocumentSession.pages.size() >= 1 ? View.VISIBLE : View.INVISIBLE);

        // The adapter works on the shared DocumentSession.pages list itself, so changes made
        // elsewhere appear after refresh().
        pageAdapter = new PageAdapter(recyclerView, DocumentSession.pages, this);
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pageAdapter);

        // The touch callback wraps the adapter, so drag moves are applied through it; drags start
        // through startDrag.
        ItemTouchCallback callback = new ItemTouchCallback(pageAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide);
        // Hiding finishes by making the panel INVISIBLE, which is the state toggleShareView checks
        // to decide whether to show it.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                shareView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // The activity is stored before the share panel receives it as its host.
        activity = this;
        shareView = findViewById(R.id.shareView);
        shareView.hostActivity = activity;
        shareView.fileName = AppFolders.newDocumentName;
        documentNameView = findViewById(R.id.doc_info_layout).findViewById(R.id.documentName);
        documentDateView = findViewById(R.id.doc_info_layout).findViewById(R.id.documentDate);

        documentName = AppFolders.newDocumentName;
        documentNameView.setText(documentName);
        // The date label comes from the archive entry at docId.
        documentDateView.setText(DocumentArchive.documents.get(docId).getLabel());

        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_document_3, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open add menu, then a visible share panel, and only then returns to
        // the archive and closes this screen. The first two cases return false; every other key
        // returns true after the default handling.
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (addFab != null && addFab.isOpened()) {
                addFab.close(true);
                return false;
            } else if (shareView != null && shareView.getVisibility() == View.VISIBLE) {
                toggleShareView(true, "");
                return false;
            } else {
                startActivity(new Intent(this, ArchiveActivity.class));
                finish();
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.ocrMenu:
                openOcr();
                return true;
            case R.id.share:
                // Same behaviour as the toolbar send button: all pages, single-page panel.
                ShareView.shareMode = ShareView.modeAllPages;
                toggleShareView(true, "");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static panel is cleared only if it belongs to this instance. That way, when a
        // relaunched instance has already replaced it, destroying the older instance leaves the
        // newer panel in place.
        if (shareView != null && shareView.getContext() == this) shareView = null;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each time the screen resumes, the share targets are refreshed and the panel's grid is
        // rebuilt, using the panel and activity set in onCreate.
        AppData.refreshShareItems(this);
        shareView.populateGrid(activity, (LinearLayout) shareView.findViewById(R.id.scroll_layout), AppData.shareItems);
    }
}
