package org.lanreren.core.presentation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreno.photoscannerpdfpro.R;

import org.lanreren.core.BaseBrowserActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the Browse tab: the parent directory first (shown as ".."), then the folders and the
 * files of the current directory that the filter lets through, each group sorted by name.
 * checkedItems holds the delete-mode checks by position; checkedForImportItems has an entry only for
 * the files that can be checked for import, so folders keep opening on a tap in the import modes.
 */
public class BrowserAdapter extends BaseAdapter {
    private final Context context;
    private final FileFilter filter;
    private File currentDirectory;
    private final List<File> files = new ArrayList<File>();

    public boolean isShowCheckItems = false;
    public boolean isShowCheckItemsForImport = false;
    public boolean[] checkedItems = new boolean[0];
    public final HashMap<Integer, Boolean> checkedForImportItems = new HashMap<Integer, Boolean>();

    public BrowserAdapter(Context context, FileFilter filter) {
        this.context = context;
        this.filter = filter;
    }

    public File getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Lists newDir and clears both check states; an unreadable directory lists only its parent.
     */
    public void setCurrentDirectory(File newDir) {
        currentDirectory = newDir;
        files.clear();
        if (newDir.getParentFile() != null)
            files.add(newDir.getParentFile());
        File[] listed = newDir.listFiles(filter);
        if (listed != null) {
            Arrays.sort(listed, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.isDirectory() != f2.isDirectory())
                        return f1.isDirectory() ? -1 : 1;
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            });
            files.addAll(Arrays.asList(listed));
        }
        checkedItems = new boolean[files.size()];
        isShowCheckItemsForImport = BaseBrowserActivity.stateOfBrowse == BaseBrowserActivity.nameOftargetUseBrowser.IMPORT_PDF
                || BaseBrowserActivity.stateOfBrowse == BaseBrowserActivity.nameOftargetUseBrowser.IMPORT_JPG;
        setDefaultValuesOfImportCheckedBools();
        notifyDataSetChanged();
    }

    /**
     * Every file row gets an unchecked import entry; folder rows get none.
     */
    public void setDefaultValuesOfImportCheckedBools() {
        checkedForImportItems.clear();
        if (isShowCheckItemsForImport)
            for (int i = 0; i < files.size(); i++)
                if (!files.get(i).isDirectory())
                    checkedForImportItems.put(i, false);
    }

    public void checkAllImportItems() {
        for (Integer position : checkedForImportItems.keySet())
            checkedForImportItems.put(position, true);
    }

    private boolean isParentRow(int position) {
        return position == 0 && currentDirectory != null && currentDirectory.getParentFile() != null;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.browseritem, parent, false);
        File file = files.get(position);
        ((TextView) row.findViewById(R.id.name_tv)).setText(isParentRow(position) ? ".." : file.getName());
        ((ImageView) row.findViewById(R.id.icon_iv)).setImageResource(file.isDirectory() ? R.drawable.archive_nav_folders_72
                : file.getName().toLowerCase().endsWith(".txt") ? R.drawable.txt_96 : R.drawable.a4_96);
        CheckBox cb = (CheckBox) row.findViewById(R.id.checkBoxBrowser);
        Boolean importCheck = checkedForImportItems.get(position);
        cb.setVisibility(isShowCheckItems || (isShowCheckItemsForImport && importCheck != null) ? View.VISIBLE : View.GONE);
        cb.setChecked(isShowCheckItems ? checkedItems[position] : Boolean.TRUE.equals(importCheck));
        return row;
    }
}
