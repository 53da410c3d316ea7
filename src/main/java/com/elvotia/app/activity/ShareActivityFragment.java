/*
 * Lets the user choose how to share the documents in a PSShareObject: file type and size through
 * two spinners, then either a target app from a list of activities that can handle the built
 * intent, or a storage folder to save to. It works on the same object as ShareActivity.shareObject
 * and changes it as the user chooses. onCreateView runs initView, then reloadSupportIntent, which
 * builds the intent for the current mode and type and fills the app list, then updatePresentState,
 * which shows or hides controls. Tapping an app or confirming a save hands the object and intent
 * back through the listener the host must implement.
 */
package com.elvotia.app.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareActivityFragment extends Fragment {

    /**
     * Set in onAttach to the host activity; onAttach throws if the host does not implement the
     * interface.
     */
    private ShareActivityFragmentListener listener;
    private PSShareObject shareObject;
    /**
     * Rebuilt by every reloadSupportIntent call; it stays null in save-to-disk mode, where no
     * intent is built.
     */
    private Intent shareIntent;


    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLinearManager;
    private RecyclerView.LayoutManager mGridManager;
    private MyAdapter mAdapter;

    private View containerFileType;
    private View containerFileSize;
    private Spinner spinFileType;
    private Spinner spinFileSize;
    private TextView textFileSize;
    private View containerStorageFolder;
    private CheckBox chkOverwrite;
    private View buttonConfirmSaveToStorage;
    private TextView txtStorageFolder;
    private TextView txtShareAsTitle;
    private TextView txtFileSizeTitle;


    public interface ShareActivityFragmentListener {
        void onShareActivityFragmentSelected(PSShareObject shareObject, Intent shareIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the activity's static object by reference, so every change made here is seen by
        // ShareActivity too. initView must run before reloadSupportIntent and updatePresentState,
        // because both use the views it looks up.
        shareObject = ShareActivity.shareObject;
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        initView(view);
        reloadSupportIntent();
        updatePresentState();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ShareActivityFragmentListener) {
            listener = (ShareActivityFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must ShareActivityFragmentListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    private void initView(View parent) {
        containerFileType = parent.findViewById(R.id.containerFileType);
        txtShareAsTitle = (TextView)  parent.findViewById(R.id.txtShareAsTitle);
        txtFileSizeTitle = (TextView) parent.findViewById(R.id.txtFileSizeTitle);
        spinFileType = (Spinner) parent.findViewById(R.id.spinFileType);
        spinFileSize = (Spinner) parent.findViewById(R.id.spinFileSize);
        textFileSize = (TextView) parent.findViewById(R.id.textFileSize);
        containerFileSize = parent.findViewById(R.id.containerFileSize);
        containerStorageFolder = parent.findViewById(R.id.containerStorageFolder);
        txtStorageFolder = (TextView) parent.findViewById(R.id.txtStorageFolder);
        chkOverwrite = (CheckBox) parent.findViewById(R.id.chkOverwrite);

        txtShareAsTitle.setText(PSGlobal.PSLocalizedString(R.string.SHARE_AS)+":");
        txtFileSizeTitle.setText(PSGlobal.PSLocalizedString(R.string.FILE_SIZE)+":");

        // Text types appear only when at least one document has OCR; the extra "text" entry is
        // offered in every mode except saving to disk.
        String[] fileTypes = {".pdf",".jpg"};

        if(shareObject.allOCRDocument() > 0) {
            if(shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
                fileTypes = new String[]{".pdf", ".jpg", ".txt"};
            }
            else {
                fileTypes = new String[]{".pdf", ".jpg", ".txt","text"};
            }
        }
        ArrayAdapter<String> adapterFileTypes =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, fileTypes);

        adapterFileTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



        long sizeOriginal = 0L;
        long sizeHigh = 0L;
        long totalOriginal = 0L;
        long totalHigh = 0L;

        // Pages saved at jpgQuality 100 count as originals and all others as high quality; the two
        // sums are scaled by different factors below.
        for(PSShareDocumentBean shareDocumentBean : shareObject.shareDocumentBeanList){
            for(PSPage page : shareDocumentBean.pageList){
                if(page.jpgQuality == 100){
                    sizeOriginal = sizeOriginal + page.resultFileSize;
                }
                else{
                    sizeHigh = sizeHigh + page.resultFileSize;
                }
            }
        }
        totalOriginal = sizeOriginal + sizeHigh;
        // Estimates use integer percentages that truncate. With originals of 1000 bytes and others
        // of 2000, the entries read 3000, then 1500+260=1760, then 1160+200=1360, then
        // 920+150=1070.
        totalHigh = (sizeHigh*75)/100 + (sizeOriginal*26)/100;
        long totalMedium = (sizeHigh*58)/100 + (sizeOriginal*20)/100;
        long totalLow = (sizeHigh*46)/100 + (sizeOriginal*15)/100;

        String[] fileSizes = {PSGlobal.PSLocalizedString(R.string.LARGE) + " (" + FormatUtil.formatPageSize(totalOriginal) +")",
                PSGlobal.PSLocalizedString(R.string.MEDIUM) + " (~" + FormatUtil.formatPageSize(totalHigh) +")",
                PSGlobal.PSLocalizedString(R.string.SMALL) + " (~" + FormatUtil.formatPageSize(totalMedium) +")",
                PSGlobal.PSLocalizedString(R.string.SMALLEST) + " (~" + FormatUtil.formatPageSize(totalLow)+")"};

        ArrayAdapter<String> adapterFileSizes =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, fileSizes);
        adapterFileSizes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        spinFileType.setAdapter(adapterFileTypes);
        spinFileSize.setAdapter(adapterFileSizes);
        // Shown in place of the size spinner when TXT is chosen; it shows the stored OCR size
        // rather than an estimate.
        textFileSize.setText(" " + FormatUtil.formatPageSize(shareObject.shareDocumentOcrSize));


        try {
            // The saved type is applied only if its ordinal has an entry in the current list. A
            // text type saved earlier is therefore ignored when no document has OCR and only two
            // entries exist.
            int fileTypeOrdinal = shareObject.shareFileType.ordinal();
            if ((fileTypeOrdinal >= 0) && (fileTypeOrdinal < fileTypes.length)) {
                spinFileType.setSelection(shareObject.shareFileType.ordinal());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The size spinner always holds four entries, so the saved size ordinal is applied without
        // a range check.
        spinFileSize.setSelection(shareObject.shareFileSize.ordinal());

        buttonConfirmSaveToStorage = parent.findViewById(R.id.buttonConfirmSaveToStorage);

        mRecyclerView = (RecyclerView) parent.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLinearManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLinearManager);

        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        spinFileType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Spinner positions index straight into PSShareFileType.values(), so the fileTypes
                // arrays must list types in the enum's declaration order. Changing the type
                // rebuilds the intent and the app list, since the MIME type and action depend on
                // it.
                shareObject.shareFileType = PSGlobal.PSShareFileType.values()[position];
                reloadSupportIntent();
                updatePresentState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        spinFileSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Only records the size; nothing else reads it until a share is confirmed.
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        containerStorageFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser reports back to ShareActivity's onFolderSelection, not to this
                // fragment, which is why the host is cast to ShareActivity.
                new FolderChooserDialog.Builder((ShareActivity)getActivity())
                        .chooseButton(R.string.md_choose_label)  // changes label of the choose button
                        .allowNewFolder(true, 0)
                        .show();
            }
        });

        buttonConfirmSaveToStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The size is read from the spinner again rather than relying on the listener. The
                // overwrite choice is saved as the new default before the hand-off.
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];
                shareObject.overwriteExistingFile = chkOverwrite.isChecked();
                PSSettings.sharedInstance().overwriteExistingFile = shareObject.overwriteExistingFile;
                PSSettings.sharedInstance().save();
                listener.onShareActivityFragmentSelected(shareObject,shareIntent);
            }
        });

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), mRecyclerView ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                MyAdapter adapter = (MyAdapter) mRecyclerView.getAdapter();
                ResolveInfo resolveInfo = adapter.getItem(position);
                // Pins the intent to the tapped app's activity, so the returned intent starts that
                // app directly instead of going through a chooser.
                shareIntent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.values()[spinFileSize.getSelectedItemPosition()];
                listener.onShareActivityFragmentSelected(shareObject,shareIntent);
            }

            @Override public void onItemLongClick(View view, int position) {
            }
        }));



    }
    private void reloadSupportIntent(){
        java.util.List<ResolveInfo> launchables;
        // Only the two sending modes need an intent; save-to-disk gets an empty app list.
        if((shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) ||
                (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf)) {

            shareIntent = new Intent();
            // For email, a single item uses ACTION_SENDTO with a bare mailto: URI, so only mail
            // apps resolve, while several items switch to ACTION_SEND_MULTIPLE with a MIME type.
            // Items are counted per type: documents for PDF, pages for JPG, OCR documents for TXT.
            if(shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf){
                if(shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF){
                    if(shareObject.shareDocumentBeanList.size() ==1){
                        shareIntent.setAction(Intent.ACTION_SENDTO);

                        shareIntent.setData(Uri.parse("mailto:"));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("application/pdf");
                    }
                }
                else if(shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG){
                    if(shareObject.allPageCount() == 1){
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("image/jpeg");
                    }
                }
                else if(shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT){
                    if(shareObject.allOCRDocument() == 1){
                        shareIntent.setAction(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse("mailto:"));
                    }
                    else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("text/plain");
                    }
                }
                else{
                    // Any other type, such as the plain "text" entry, falls back to a mailto:
                    // compose.
                    shareIntent.setAction(Intent.ACTION_SENDTO);

                    shareIntent.setData(Uri.parse("mailto:"));
                }


            }
            else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {

                // General sharing sets the MIME type first, then picks ACTION_SEND or
                // ACTION_SEND_MULTIPLE using the same counts as the email branch.
                if(shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF){
                    shareIntent.setType("application/pdf");
                    if(shareObject.shareDocumentBeanList.size() ==  1){
                        shareIntent.setAction(Intent.ACTION_SEND);
                    }
                    else{
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                }
                else if(shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG){
                    shareIntent.setType("image/jpeg");
                    if(shareObject.allPageCount() ==  1){
                        shareIntent.setAction(Intent.ACTION_SEND);
                    }
                    else{
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                }
                else if(shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT){
                    shareIntent.setType("text/plain");
                    if(shareObject.allOCRDocument() ==  1){
                        shareIntent.setAction(Intent.ACTION_SEND);
                    }
                    else{
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    }
                }
                else{
                    // Any other type is shared as a single text/plain send.
                    shareIntent.setType("text/plain");
                    shareIntent.setAction(Intent.ACTION_SEND);
                }
            }
            // Lets the receiving app read content URIs that are attached to the intent later.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


            // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, the ones
            // an implicit start would reach; sorting by display name gives an alphabetical list.
            final PackageManager pm = getContext().getPackageManager();
            launchables = pm.queryIntentActivities(shareIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            Collections.sort(launchables,
                    new ResolveInfo.DisplayNameComparator(pm));

        }
        else {
            launchables = new ArrayList<ResolveInfo>();
        }
        // A new adapter replaces the old one on each call, so the list always matches the current
        // intent.
        mAdapter = new MyAdapter(launchables);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void updatePresentState(){

        // The size row hides only for kPSShareTypeTEXT. For kPSShareFileTypeTXT the row stays, but
        // the spinner is swapped for the fixed OCR size label.
        boolean visibleFileSize = shareObject.shareFileType != PSGlobal.PSShareFileType.kPSShareTypeTEXT;
        boolean visibleSizeSpinner = shareObject.shareFileType != PSGlobal.PSShareFileType.kPSShareFileTypeTXT;
        containerFileSize.setVisibility(visibleFileSize ? View.VISIBLE : View.GONE);
        spinFileSize.setVisibility(visibleSizeSpinner ? View.VISIBLE : View.GONE);
        textFileSize.setVisibility(!visibleSizeSpinner ? View.VISIBLE : View.GONE);

        // The folder picker, overwrite box and confirm button appear only in save-to-disk mode.
        // The folder label is read from settings, so a folder just chosen in ShareActivity shows
        // up when this runs again.
        boolean visibleStorageOptions = shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
        containerStorageFolder.setVisibility(visibleStorageOptions ? View.VISIBLE : View.GONE);
        chkOverwrite.setVisibility(visibleStorageOptions ? View.VISIBLE : View.GONE);
        buttonConfirmSaveToStorage.setVisibility(!visibleStorageOptions ? View.GONE : View.VISIBLE);
        txtStorageFolder.setText(PSSettings.sharedInstance().pathForSaveToStorageFolder);
        chkOverwrite.setChecked(shareObject.overwriteExistingFile);
    }

    /**
     * Lists the resolved activities with icon and label. Positions match the list passed in, which
     * the click handler relies on through getItem.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<ResolveInfo> launchables;
        public MyAdapter(List<ResolveInfo> launchables){
            this.launchables = launchables;

        }
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView title;
            public ViewHolder(View v) {
                super(v);
                imageView = (ImageView)v.findViewById(R.id.imageViewAppIcon);
                title = (TextView)v.findViewById(R.id.textViewAppTitle);
            }
        }
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_share, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;

        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ResolveInfo launchable = launchables.get(position);
            ActivityInfo activity=launchable.activityInfo;
            ComponentName name=new ComponentName(activity.applicationInfo.packageName,
                    activity.name);
            // Icon and label are loaded from the package manager on every bind.
            holder.imageView.setImageDrawable(launchable.loadIcon(getContext().getPackageManager()));
            holder.title.setText(launchable.loadLabel(getContext().getPackageManager()));
        }

        @Override
        public int getItemCount() {
            return launchables.size();
        }

        public ResolveInfo getItem(int position){
            return launchables.get(position);
        }
    }
}
