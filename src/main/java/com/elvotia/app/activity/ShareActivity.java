/*
 * Hosts the share screen: it titles the toolbar from the mode in the static shareObject, then
 * embeds ShareActivityFragment, which edits that same object. The fragment calls back through
 * onShareActivityFragmentSelected, where the chosen size and type become saved defaults and the
 * prepared intent goes back to the caller as the activity result. Folder picks from the chooser
 * dialog land in onFolderSelection, which checks and saves the folder and then asks the fragment,
 * found by its tag, to refresh.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;

import java.io.File;

public class ShareActivity  extends AppCompatActivity  implements ShareActivityFragment.ShareActivityFragmentListener,
        FolderChooserDialog.FolderCallback {
    /**
     * Must be assigned before this activity starts, because onCreate and the fragment read it
     * without a null check; both work on this one shared instance.
     */
    public static PSShareObject shareObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A share type matching none of the three branches leaves the toolbar title empty.
        String title = "";
        if(shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent){
            title = PSGlobal.PSLocalizedString(R.string.SHARE);

        }
        else if(shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf){
            title = PSGlobal.PSLocalizedString(R.string.SEND_EMAIL);
        }
        else if(shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk){
            title = PSGlobal.PSLocalizedString(R.string.SAVE_TO_STORAGE);
        }
        getSupportActionBar().setTitle(title);

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate. The "shareFragment" tag is what onFolderSelection looks it up
        // by.
        if(savedInstanceState == null) {
            ShareActivityFragment shareFragment = new ShareActivityFragment();
            shareFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, shareFragment,"shareFragment").commit();

        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, so any menu item is reported as handled here.
        return true;
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {

        // Folders inside the app's own document folder are refused, and so are unwritable ones;
        // only a folder passing both checks becomes the storage target.
        File documentFolder = FileUtil.pathForDocumentFolder();
        boolean isDocumentSubFolder = FileUtil.isSubfolder(documentFolder, folder);
        if(isDocumentSubFolder){
            PSGlobal.PSToast(this,"Must not be in "+ documentFolder.getAbsolutePath()+"!");

        }
        else if (!folder.canWrite()) {
            PSGlobal.PSToast(this,"This directory cannot be written!");
        }
        else {
            PSSettings.sharedInstance().pathForSaveToStorageFolder = folder.getAbsolutePath();
            PSSettings.sharedInstance().save();
            // The fragment may be absent, hence the null check; updatePresentState re-reads the
            // saved path into its folder label.
            ShareActivityFragment f = (ShareActivityFragment) getSupportFragmentManager().findFragmentByTag("shareFragment");
            if(f != null) {
                f.updatePresentState();
            }
        }

    }


    @Override
    public void onShareActivityFragmentSelected(PSShareObject shareObject, Intent shareIntent) {

        // The last choice becomes the default for the next share and is persisted before the
        // result is set.
        PSSettings.sharedInstance().defaultShareFileSize = shareObject.shareFileSize;
        PSSettings.sharedInstance().defaultShareFileType = shareObject.shareFileType;
        PSSettings.sharedInstance().save();

        // The caller receives the prepared share intent under the "shareIntent" extra, with
        // RESULT_OK.
        Intent data = new Intent();
        data.putExtra("shareIntent", shareIntent);
        setResult(RESULT_OK, data);
        finish();
    }
}
