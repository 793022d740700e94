/*
 * Keeps the documents of one category folder in a static list and mirrors them on disk. Each
 * document is a subdirectory of appRootDir/hiddenAppFolderName/Documents/folderName, with
 * same-named folders under the OCR and original-image trees. reloadDocuments rebuilds the list
 * from a directory scan, and openDocument runs that scan through ProgressTaskRunner. Create,
 * rename and delete change the files and the list together. folderName must be set first, since
 * every path is built from it.
 */
package com.alreno.photoscannerpdfpro.Archive;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;
import com.alreno.photoscannerpdfpro.Utils.ProgressRunnable;
import com.alreno.photoscannerpdfpro.Utils.ProgressTaskRunner;
import com.alreno.photoscannerpdfpro.Document;
import com.alreno.photoscannerpdfpro.category.DocumentCatalog;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.alreno.photoscannerpdfpro.Settings.AppFolders.appRootDir;
import static com.alreno.photoscannerpdfpro.Settings.AppFolders.createUniqueDocumentName;
import static com.alreno.photoscannerpdfpro.Settings.AppFolders.currentDocumentPath;
import static com.alreno.photoscannerpdfpro.Settings.AppFolders.hiddenAppFolderName;
import static com.alreno.photoscannerpdfpro.Settings.AppFolders.newDocumentName;
import static com.alreno.photoscannerpdfpro.Settings.AppFolders.ocrFolderName;
import static com.alreno.photoscannerpdfpro.Settings.AppFolders.originalFolderName;
import static com.alreno.photoscannerpdfpro.Settings.AppFolders.setupDocumentDirs;

public class DocumentArchive {

    public static String folderName;
    /**
     * Read by the archive adapters; reloadDocuments swaps in a new list object, while
     * clearDocuments and deleteDocument change it in place.
     */
    public static List<Document> documents = new ArrayList<>();

    /**
     * Label format: abbreviated weekday, day, abbreviated month, year and 24-hour time, in the
     * default locale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm");

    /**
     * The scan runs as the ProgressRunnable; callback goes to ProgressTaskRunner, which decides
     * when it fires.
     */
    public void openDocument(final Activity activity, String folderName, OnFinishBoolListener callback){
        // This is a static field, set before the task starts so the scan reads the chosen folder.
        this.folderName=folderName;
        ProgressTaskRunner progressTaskRunner=new ProgressTaskRunner();
        progressTaskRunner.runWithProgress(activity, callback, new ProgressRunnable() {
            @Override
            public void run() {
                reloadDocuments();
            }
        });
    }
    /**
     * Every non-empty subdirectory becomes one document, named after it, dated by its
     * last-modified time, with th000.jpg inside it as the thumbnail path.
     */
    public static void reloadDocuments(){
        // The list is a fresh object, so the clear below finds it already empty.
        documents=new ArrayList<>();
        //Reading all docums in archive
        documents.clear();
       FileFilter fileFilter = new FileFilter() {
           public boolean accept(File file) {
               return file.isDirectory();
           }
       };
       File docPath = new File(appRootDir+"/" + hiddenAppFolderName + "/" +  "Documents" + "/" + folderName + "/");
       // listFiles gives null when the folder is missing or unreadable, and the check below then
       // leaves the list empty.
       File[] documentsList = docPath.listFiles(fileFilter);
       if(documentsList!=null && documentsList.length>0) {
           for(int i=0; i<documentsList.length; i++) {
                String name = documentsList[i].getName();
                File pic = new File(appRootDir+"/" + hiddenAppFolderName + "/" + "Documents" + "/" + folderName + "/" + documentsList[i].getName());
                File[] fList = pic.listFiles();
               if(fList.length>0) {
                    // The page count halves the entry count with integer division: 6 entries give
                    // 3 pages, and 5 give 2.
                    final Document doc = new Document(
                            documentsList[i].getName(),
                            appRootDir+"/" + hiddenAppFolderName + "/" + "Documents" + "/" + folderName + "/" + documentsList[i].getName()+"/" + "th000.jpg",
                            dateFormat.format(new Date(documentsList[i].lastModified())),
                            new Date(documentsList[i].lastModified()),
                            fList.length/2,
                            name);
                    doc.loadBitmap();
                    documents.add(doc);
                    AppData.logError(AppData.logTag,"new document created: " + documents.get(documents.size() - 1).getName());
                }
            }
        }
    }

    /**
     * Empties the list in place, so adapters built over it show no documents.
     */
    public static void clearDocuments(){
        documents.clear();
    }

    /**
     * Indices at or past the end are ignored; the files are deleted by the entry's name before the
     * entry is removed.
     */
    public static void deleteDocument(int index){
        if(documents.size()>0 && index < documents.size()) {
            deleteDocumentFiles(documents.get(index).getName());
            documents.remove(index);
        }
    }

    /**
     * The page count lives in the document's position field, which the adapters display; a bad
     * index is printed and ignored.
     */
    public static void setDocumentPages(int index, int pages){
        try {
            Document doc = documents.get(index);
            doc.setPosition(pages);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The second setFilePath replaces the first, so the path becomes currentDocumentPath plus
     * th000.jpg; currentDocumentPath must already name the renamed folder and end in a separator.
     */
    public static void renameDocumentAt(int index, String newName){
        try {
            Document doc = documents.get(index);
            doc.setFilePath(newName);
            doc.setFilePath(currentDocumentPath+"th000.jpg");
            doc.loadBitmap();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The new document starts with 0 pages, so removeEmptyDocuments drops it until
     * setDocumentPages records some; it becomes the session's current document.
     */
    public static void createDocument(Activity context){
        newDocumentName = createUniqueDocumentName(folderName);
        final Document doc = new Document(
                newDocumentName,
                appRootDir+"/" + hiddenAppFolderName + "/" + "Documents" + "/" + folderName + "/" + newDocumentName+"/" + "th000.jpg",
                dateFormat.format(new Date()),
                new Date(),
                0,
                newDocumentName
                );
        doc.loadBitmap();
        documents.add(doc);
        DocumentSession.currentDocumentIndex = documents.size() - 1;
        setupDocumentDirs(context, folderName);
        DocumentSession.initCurrentDocument();
    }

    /**
     * The OK handler adds nothing to the default dismiss, and the dialog can also be cancelled.
     */
    private static void showMessageDialog(android.app.Activity context, String message){
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogRenameStyle)).setMessage(message)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * If newName is already taken, only a message is shown and callback is not passed on.
     * Otherwise the OCR and original folders are renamed only if the document folder rename
     * succeeds.
     */
    public static void renameDocumentFiles(Activity context, String oldName, String newName, OnFinishBoolListener callback){
        String oldPath = appRootDir+"/" + hiddenAppFolderName +  "/" + "Documents" + "/" + folderName + "/" + oldName;
        String newPath = appRootDir+"/" + hiddenAppFolderName +  "/" + "Documents" + "/" + folderName + "/" + newName;
        File from = new File(appRootDir+"/" + hiddenAppFolderName +  "/" + "Documents" + "/" + folderName + "/" + oldName);
        File to = new File(appRootDir+"/" + hiddenAppFolderName +  "/" + "Documents" + "/" + folderName + "/" + newName);

        if(!to.exists()) {
            String fromOcr = appRootDir+"/" + hiddenAppFolderName +  "/" + ocrFolderName + "/" + folderName + "/" + oldName;
            String fromOri = appRootDir+"/" + hiddenAppFolderName +  "/" + originalFolderName + "/" + folderName + "/" + oldName;

            File fromOcrFile = new File(appRootDir+"/" + hiddenAppFolderName +  "/" + ocrFolderName + "/" + folderName + "/" + oldName);
            File fromOriFile = new File(appRootDir+"/" + hiddenAppFolderName +  "/" + originalFolderName + "/" + folderName + "/" + oldName);

            File toOcrFile = new File(appRootDir+"/" + hiddenAppFolderName +  "/" + ocrFolderName + "/" + folderName + "/" + newName);
            File toOriFile = new File(appRootDir+"/" + hiddenAppFolderName +  "/" + originalFolderName + "/" + folderName + "/" + newName);

            // the OCR and original-image folders follow the document folder
            if(from.renameTo(to)) {
                fromOcrFile.renameTo(toOcrFile);
                fromOriFile.renameTo(toOriFile);
                newDocumentName = newName;
                setupDocumentDirs(context, folderName);
            }
            // Runs even if the rename failed, so the list matches the disk before DocumentSession
            // reopens currentDocumentPath.
            reloadDocuments();
            DocumentCatalog.loadCategories();
            DocumentSession.loadDocument(context, currentDocumentPath, callback);
        }
        else{
            showMessageDialog(context, AppData.folderNameExistsMessage);
        }

    }

    /**
     * Children go first because File.delete fails on a non-empty directory; a missing path is not
     * a directory, so delete just returns false.
     */
    public static void deleteRecursively (File path) {
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                deleteRecursively(child);
            }
        }
        path.delete();
    }

    /**
     * A tree with no folder of that name is left untouched.
     */
    public static void deleteDocumentFiles(String name){
        File docFiles = new File(appRootDir + "/" + hiddenAppFolderName + "/" + "Documents" + "/" + folderName + "/" + name);
        File docFiles2 = new File(appRootDir +"/" + hiddenAppFolderName + "/" + originalFolderName + "/" + folderName + "/" + name);
        File docPageOCR = new File(appRootDir+"/" + hiddenAppFolderName  + "/" + ocrFolderName + "/" + folderName + "/" + name);
        deleteRecursively(docFiles);
        deleteRecursively(docFiles2);
        deleteRecursively(docPageOCR);
    }

    /**
     * After a removal, i steps back so the entry shifted into slot i is checked too: page counts
     * 0, 0, 3 leave only the 3-page entry.
     */
    public static void removeEmptyDocuments(){

        for(int i=0; i<documents.size(); i++){
            if(documents.get(i).getPosition()==0) {
                deleteDocument(i);
                i--;
            }
        }

    }
}
