package com.elvotia.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

/**
 * One page of ViewPagerActivity: shows the page's processed image. The image file is decoded
 * every time the view is created, because the viewer rebuilds its fragments after a delete or a
 * reprocess. The system re-creates fragments without calling setPage, so the page is kept in the
 * saved state; a page given with setPage wins, because the pager hands a new fragment the state
 * that the one before it at that position saved.
 */
public class ViewPagerFragment extends Fragment {

    // longer side of the decoded image
    private static final int MAX_IMAGE_SIZE = 2048;

    private PSPage page;

    public ViewPagerFragment() {
        // Required empty public constructor
    }

    public void setPage(PSPage page) {
        this.page = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (page == null && savedInstanceState != null) {
            page = savedInstanceState.getParcelable("viewingPage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        try {
            imageView.setImageBitmap(PSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().getAbsolutePath(), MAX_IMAGE_SIZE));
        } catch (PSException ex) {
            PSGlobal.PSExceptionDialog(getActivity(), ex);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("viewingPage", page);
    }
}
