/*
 * Shows one document page in a PagerView. The page index travels in the fragment's arguments and
 * is read back in onCreate; it selects the preview bitmap. The created view is registered in
 * PagerStateAdapter's static map under that index, so the pager and its loaders can reach it.
 * Touches are forwarded to whichever view is registered for the index at that moment.
 */
package com.alreno.photoscannerpdfpro.ForSlider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alreno.photoscannerpdfpro.DocumentWindow.DocumentSession;
import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Settings.AppFolders;

import java.io.File;

public class PagerFragment extends Fragment {

    static final String  ARGUMENT_PAGE_NUMBER = "arg_page_number";
    public int pageNumber;

    /**
     * The index goes in the arguments rather than a constructor parameter, because the framework
     * recreates fragments through the empty constructor and restores only their arguments.
     */
    static PagerFragment newInstance(int page) {
        PagerFragment pageFragment = new PagerFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_fragment, null);

        PagerView pagerView = (PagerView) view.findViewById(R.id.pagerView);
        String path = AppFolders.ocrTextDir + String.format("%03d.txt",
                pageNumber);
        File ocr_text = new File(path);

        // Falls back to a bundled placeholder icon when the page list is null or the index is
        // outside its range.
        Bitmap mainImage = DocumentSession.pages == null || pageNumber < 0 || pageNumber >= DocumentSession.pages.size() ? BitmapFactory
                .decodeResource(getResources(), R.drawable.originalfiltericon)
                : DocumentSession.pages.get(pageNumber).getPreviewBitmap();

        pagerView.privateBMP = mainImage;
        pagerView.progressBar = (ProgressBar) view.findViewById(R.id.pb_pager_fragment);
        // initiated false makes the first onDraw compute bounds and zoom for this bitmap.
        pagerView.initiated = false;
        pagerView.setID(pageNumber);
        pagerView.invalidate();

        // Replaces any view already registered under this page number.
        PagerStateAdapter.registeredFragments.put(String.valueOf(pageNumber), pagerView);

        pagerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Looks the view up at touch time rather than at creation; any exception is
                    // logged and the event is still reported as handled.
                    return PagerStateAdapter.get(pageNumber).forTouchListener(event);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppData.logError(AppData.logTag, "error in fragment touch listener!");
                    return true;
                }
            }
        });

        return view;
    }

}
