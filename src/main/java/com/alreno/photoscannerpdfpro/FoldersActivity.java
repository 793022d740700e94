/*
 * Shows the app's document folders in a list backed by GalleryView.documentList and lets the user
 * create new folders or tick several to delete. The static normalMode flag switches the screen
 * between browsing and a selection mode; enterDeleteMode, exitDeleteMode and
 * exitDeleteModeOrFinish flip it, set or clear item ticks and refresh the adapter, and the menu
 * callbacks read it to choose and enable items. Creating a folder makes a directory under the
 * storage path and adds a FolderItem to the shared list, while deleting removes each ticked folder
 * from disk under two roots and from the adapter. Back, the home button and a tap on the toolbar
 * title all leave selection mode first, and only finish the activity from browsing mode.
 */
package com.alreno.photoscannerpdfpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.Utils.BlueLineAnimator;
import com.alreno.photoscannerpdfpro.Utils.ConnectivityHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FoldersActivity extends AppCompatActivity {

	/**
	 * True while browsing, false while the user is ticking folders to delete; being static, the
	 * mode is shared with the static helpers and outlives a single activity instance.
	 */
	public static boolean normalMode = true;
	public static boolean defaultFlag = false;
	public static String recentLabel = "Recent";

	String logTag = "Android : ";
	public static String title;
	public static Toolbar toolbar;
	public static MenuItem addItem, deleteItem;
	public static DisplayMetrics displayMetrics;
	/**
	 * Set in onCreate and used by exitDeleteModeOrFinish and by the toasts, so it refers to the
	 * most recently created instance.
	 */
	public static FoldersActivity instance;
	public static ProgressDialog progressDialog;
	private BlueLineAnimator blueLineAnimator;


	public static ListView foldersListView;
	/**
	 * Built in onCreate over GalleryView.documentList; its items list is what the delete code
	 * reads and edits.
	 */
	public static DocumentsAdapter foldersAdapter;

	private TextView titleView;

	/**
	 * Proposes a name not yet used on disk, then on OK creates the folder if the typed name is
	 * non-empty and not already in GalleryView.documentList.
	 */
	private void showNewFolderDialog(View view) {
		LayoutInflater factory = LayoutInflater.from(view.getContext());
		final View dialogView = factory.inflate(R.layout.newdocumentname, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
		alert.setTitle(R.string.helpNewDocumentName);
		alert.setView(dialogView);
		final EditText nameEditText = (EditText) dialogView.findViewById(R.id.newDocNameET);
		//set text field with unique title
		String title = "New Folder";
		String path = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/Documents/" + title + "/";
		File folder = new File(path);
		// Probes numbered names until one is missing on disk: if "New Folder" and "New Folder(1)"
		// both exist, the loop stops at i = 2 and suggests "New Folder(2)".
		int i = 1;
		while (folder.exists()) {
			title = "New Folder(" + Integer.toString(i) + ")";
			path = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/Documents/" + title + "/";
			folder = new File(path);
			i++;
		}
		nameEditText.setText(title);
		alert.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = nameEditText.getText().toString();
				// The name is rejected when empty or when an entry with exactly the same text,
				// compared case-sensitively, already exists; a rejected name closes the dialog
				// with no folder made.
				boolean nameAvaliable = newName.length() > 0;
				if (GalleryView.documentList.size() > 0) {
					for (int i = 0; i < GalleryView.documentList.size(); i++) {
						if (GalleryView.documentList.get(i).getName().contentEquals(newName)) nameAvaliable = false;
					}
				}
				if (nameAvaliable) {
					try {
						String nName = nameEditText.getText().toString();
						String gg = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/Documents/" + nName + "/";
						File docDir = new File(gg);
						// mkdirs also creates any missing parent folders, and an existing
						// directory is reused rather than treated as an error.
						if (!docDir.exists()) {
							docDir.mkdirs();
						}
						GalleryView.documentList.add(new FolderItem(nName));
						// Keeps the shared list in FolderNameComparator order, the same order
						// onCreate sorts it into, before the adapter redraws.
						Collections.sort(GalleryView.documentList, new FolderNameComparator());
						foldersAdapter.notifyDataSetChanged();
					} catch (NumberFormatException e) {
						System.out.println("Could not parse " + e);
					}
				}
			}
		});
		alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}

	/**
	 * Deletes a file, or a directory together with all its contents depth-first, so a directory is
	 * emptied before its own delete runs.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				child.delete();
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Four checks run in turn on the mode and the item count; the second sets normalMode to false,
	 * but the third needs browsing mode and the fourth an empty list, so at most one block acts
	 * per call. From the menu this is reached only in selection mode, where it either asks for
	 * confirmation or reports an empty list.
	 */
	private void onDeleteClicked(View view) {
		if (!normalMode && foldersAdapter.items.size() > 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
			alert.setTitle(R.string.helpDeleteSelectDoc);
			alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Indices of ticked items, gathered in ascending order before the list is
						// changed.
						List<Integer> targetList = new ArrayList<Integer>();
						if (foldersAdapter.items.size() > 0) {
							for (int i = 0; i < foldersAdapter.items.size(); i++) {
								if (foldersAdapter.items.get(i).isSelected()) {
									targetList.add(i);
								}
							}
						}
						if (targetList.size() > 0) {
							// remove from the highest index down so earlier indices stay valid
							Collections.sort(targetList, Collections.reverseOrder());
							for (int target : targetList) {
								// Each folder is removed from two places: its directory under
								// Documents and the same-named directory under
								// GalleryView.originalFolderName.
								String dirn = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/Documents/" + foldersAdapter.items.get(target).getName();
								String dirnDOCS = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/Documents/" + foldersAdapter.items.get(target).getName() + "/";
								File curDir = new File(dirn);
								deleteRecursive(curDir);
								String dirnDOCS1 = GalleryView.storagePath + "/" + GalleryView.appFolderSuffix + "/" + GalleryView.originalFolderName + "/" + foldersAdapter.items.get(target).getName() + "/";
								File curDir1 = new File(dirnDOCS1);
								deleteRecursive(curDir1);
								// target is an int here, so remove(int) drops by position rather
								// than searching for an equal Integer.
								foldersAdapter.items.remove(target);
							}
							// With normalMode still false this returns to browsing and clears the
							// ticks instead of finishing the activity.
							exitDeleteMode();
						} else {
							// Nothing was ticked: selection mode is left with nothing deleted, and
							// GalleryView's own list adapter is refreshed too.
							exitDeleteMode();
							normalMode = true;
							GalleryView.docListAdapter.notifyDataSetChanged();
						}
					} catch (NumberFormatException e) {
						System.out.println("Could not parse " + e);
					}

				}
			});
			alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel clears every tick before leaving selection mode, so no selection
					// carries over to the next visit.
					for (int i = 0; i < foldersAdapter.items.size(); i++) {
						foldersAdapter.getItem(i).setSelected(false);
					}
					exitDeleteMode();
					normalMode = true;
					foldersAdapter.notifyDataSetChanged();
				}
			});
			alert.show();
		}
		// From browsing mode with folders present: enter selection mode with nothing pre-ticked
		// and prompt the user to tick folders.
		if (normalMode && foldersAdapter.items.size() > 0) {
			enterDeleteMode(-1);
			for (int i = 0; i < foldersAdapter.items.size(); i++) {
				foldersAdapter.getItem(i).setSelected(false);
			}
			Toast toast = Toast.makeText(FoldersActivity.instance, R.string.messageSelectDocToDelete, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			normalMode = false;
			foldersAdapter.notifyDataSetChanged();
		}
		if (normalMode && foldersAdapter.items.size() == 0) {
			Toast toast = Toast.makeText(FoldersActivity.instance, R.string.messageNothingToDelete, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		if (!normalMode && foldersAdapter.items.size() == 0) {
			Toast toast = Toast.makeText(FoldersActivity.instance, R.string.messageEmptyDocList, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			normalMode = true;
		}
	}

	/**
	 * Leaves selection mode by clearing all ticks when it is active, otherwise finishes the
	 * current instance; callers that only want to leave selection mode check normalMode first, as
	 * handleBack and onKeyDown do.
	 */
	public static void exitDeleteModeOrFinish() {
		if (!normalMode) {
			normalMode = true;
			for (int i = 0; i < foldersAdapter.items.size(); i++) {
				foldersAdapter.getItem(i).setSelected(false);
			}
			foldersAdapter.notifyDataSetChanged();
		} else {
			instance.finish();
		}
	}

	private void handleBack() {
		if (!normalMode) {
			exitDeleteMode();
		} else {
			exitDeleteModeOrFinish();
		}
	}

	/**
	 * position is the index of an item to pre-tick, which must be within the adapter, or any
	 * negative value, such as the -1 the callers pass, to start with nothing ticked.
	 */
	public void enterDeleteMode(int position) {
		normalMode = false;
		if (position >= 0) {
			foldersAdapter.getItem(position).setSelected(true);
		}
		getSupportActionBar().g();
		foldersAdapter.notifyDataSetChanged();
	}

	/**
	 * Goes through exitDeleteModeOrFinish, so if normalMode is already true at the call the
	 * activity is finished instead.
	 */
	public void exitDeleteMode() {
		exitDeleteModeOrFinish();
		getSupportActionBar().g();
		foldersAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so the static helpers and toasts that use instance see this activity.
		instance = FoldersActivity.this;
		// Android rejects window features requested after content is set, so this has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.foldersactivityportrait);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Loading...");

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().a(true);
		getSupportActionBar().b(true);

		getSupportActionBar().setElevation(4.0f);

		getSupportActionBar().a(getResources().getString(R.string.iconBack));
		blueLineAnimator=new BlueLineAnimator(this,findViewById(R.id.blueLine));
		// the toolbar's title is shown in its first TextView child
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child2 = toolbar.getChildAt(i);
			if (child2 instanceof TextView) {
				titleView = (TextView) child2;
				break;
			}
		}
		// A tap on the title behaves like the home button, through handleBack.
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});

		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		foldersListView = (ListView) findViewById(R.id.ggListView);
		Collections.sort(GalleryView.documentList, new FolderNameComparator());
		foldersAdapter = new DocumentsAdapter(this, GalleryView.documentList);
		foldersListView.setAdapter(foldersAdapter);
		// Finds the folder named DocumentsActivity.currentFolderName; with duplicate names the
		// last match wins, and with no match selectedFolderIndex keeps whatever value it had.
		for (int i = 0; i < GalleryView.documentList.size(); i++) {
			if (GalleryView.documentList.get(i).name.contentEquals(DocumentsActivity.currentFolderName)) {
				GalleryView.selectedFolderIndex = i;
			}
		}
		// Positions the list one entry before the current folder: with the current folder at index
		// 4 the list is set to index 3.
		foldersListView.setSelection(GalleryView.selectedFolderIndex - 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The browsing or selection-mode menu is picked from normalMode at the moment the menu is
		// built.
		if (normalMode) inflater.inflate(R.menu.action_bar_folders, menu);
		else inflater.inflate(R.menu.action_bar_recents_delete_mode, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "The onDestroy() event");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in selection mode only leaves that mode; otherwise the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && !normalMode) {
			exitDeleteMode();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				handleBack();
				break;
			}
			case (R.id.add): {
				showNewFolderDialog(toolbar.getRootView());
				break;
			}
			case (R.id.delete): {
				// In browsing mode this enters selection mode with nothing ticked; otherwise it
				// hands over to onDeleteClicked, which asks for confirmation.
				if (normalMode) {
					enterDeleteMode(-1);
				} else {
					onDeleteClicked(toolbar.getRootView());
				}
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logTag, "The onPause() event");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.e("TEST", "onPrepareOptionsMenu");
		// Items 0 and 1 of the browsing menu are taken as add and delete; in selection mode the
		// static fields still hold those items from an earlier browsing pass, so this branch
		// expects at least one browsing-mode call first.
		if (normalMode) {
			addItem = menu.getItem(0);
			deleteItem = menu.getItem(1);
			addItem.setEnabled(true);
			deleteItem.setEnabled(true);
		} else {
			addItem.setEnabled(false);
			deleteItem.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The animated line is shown only when a network is available and MainScreen.proVersion is
		// false.
		if (ConnectivityHelper.isNetworkAvailable(this) && !MainScreen.proVersion) {
			blueLineAnimator.show();
			blueLineAnimator.startAnimation();
		} else {
			blueLineAnimator.hide();
			blueLineAnimator.stopAnimation();
		}
		// Redraws on every return, so edits made to the shared list while this screen was in the
		// background are shown.
		foldersAdapter.notifyDataSetChanged();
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

	@Override
	public void setTitle(CharSequence titleChars) {
		// Keeps the text in the static title field as well as passing it on.
		title = titleChars.toString();
		getSupportActionBar().a(title);
	}
}
