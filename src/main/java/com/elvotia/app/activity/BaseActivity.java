/*
 * Shared base activity that handles banner ad lifecycle, progress and input dialogs, and exporting
 * documents as PDF, JPG, TXT or plain text. A click handler builds a PSShareObject through
 * createShareObject, and startShareActivity hands it to ShareActivity through that class's static
 * field. onActivityResult reads the object back, clears the field and routes it to doShare or
 * doSaveToStorage. Those run a generation task into a folder and then either launch the share
 * intent with a request code of 600-604 or show a toast. When one of those request codes returns,
 * the rating prompt and interstitial ad are tried. Print and gallery export skip ShareActivity and
 * call the generation tasks directly.
 */
package com.elvotia.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.io.PSJPGGenerateTask;
import com.elvotia.app.task.io.PSJPGGenerateTask.PSJPGGenerateTaskListenner;
import com.elvotia.app.task.io.PSPDFGenerateTask;
import com.elvotia.app.task.io.PSPDFGenerateTask.PSPDFGenerateTaskListenner;
import com.elvotia.app.task.io.PSTXTGenerateTask;
import com.elvotia.app.task.io.PSTXTGenerateTask.PSTXTGenerateTaskListenner;
import com.elvotia.app.task.ocr.OCRTask;
import com.elvotia.app.task.ocr.OCRTask.OCRTaskListenner;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codechimp.apprater.AppRater;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Built on the first determinate showProgress call and reused after that. The builder's max
	 * only applies at creation, so every call sets the max again.
	 */
	private MaterialDialog determinateProgressDialog;
	/**
	 * Spinner dialog built on first use and shared by every indeterminate showProgress call.
	 * doDismissProgress closes it together with the determinate one.
	 */
	private MaterialDialog indeterminateProgressDialog;

	/**
	 * Request code for ShareActivity. The share object does not come back in the result Intent;
	 * onActivityResult reads it from ShareActivity's static field.
	 */
	public static final int REQUEST_SHARE_ACTIVITY = 599;
	/**
	 * Codes 600-604 are handed to external share or email targets. When any of them returns,
	 * onActivityResult tries the rating prompt and ads, whatever the resultCode is.
	 */
	public static final int REQUEST_SHARE_PDF = 600;
	public static final int REQUEST_SHARE_JPG = 601;
	public static final int REQUEST_SHARE_TXT = 602;
	public static final int REQUEST_SHARE_TEXT = 603;
	public static final int REQUEST_SEND_EMAIL = 604;
	
	/**
	 * Set only by showAds or hideAds through findViewById. It stays null in activities that call
	 * neither, so the lifecycle hooks below skip all ad calls.
	 */
	protected AdView mAdView;

	/**
	 * Two-way outcome callback used by messageDialog, confirmDialog and saveToGalleryClicked.
	 */
	public interface PSDialogListener {
		void onPositive();
		void onNegative();
	}

	/**
	 * The type of onSuccess's argument depends on the caller: a trimmed String from the title
	 * dialogs, the page list itself from doOCR.
	 */
	public interface PSBaseListener {
		void onSuccess(Object object);
		void onCancel();
		void onError(PSException exception);
	}

	/**
	 * onPositive receives the index of the chosen item in the choices array.
	 */
	public interface PSChoiceDialogListener {
		void onPositive(int which);
		void onNegative();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
	    // The banner is paused before super.onPause, and onResume resumes it after super.onResume,
	    // so the ad only runs while the activity is in the foreground.
	    if (mAdView != null) {
	      mAdView.pause();
	    }
	    super.onPause();
	}
	  
	@Override
	protected void onResume() {
	    super.onResume();
	    if (mAdView != null) {
	      mAdView.resume();
	    }
	}
	
	@Override
	protected void onDestroy() {
	    // The banner is released before super.onDestroy tears down the activity.
	    if (mAdView != null) {
	      mAdView.destroy();
	    }
	    super.onDestroy();
	}

	/**
	 * Sends the first document's PDF to the system print framework, which needs API 19. Only index
	 * 0 of shareDocumentBeanList is printed, and its pdfFilePath is read when the spooler calls
	 * onWrite.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void printAPI19(PSShareObject shareObject){

		final PSShareDocumentBean shareBean=shareObject.shareDocumentBeanList.get(0);
		// Get a PrintManager instance
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

		// Set job name, which will be displayed in the print queue
		String jobName = getString(R.string.app_name) + " " + PSGlobal.PSLocalizedString(R.string.DOCUMENT);

		// Start a print job, passing in a PrintDocumentAdapter implementation to handle the generation of a print document
		PrintDocumentAdapter pda=new PrintDocumentAdapter() {
			// Copies the file as-is into the spooler's descriptor in 1 KB chunks. No pages are
			// sliced out, so the whole document is always reported as ALL_PAGES, whatever
			// pageRanges asked for.
			@Override
			public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {

				InputStream input = null;
				OutputStream output = null;

				try {

					input = new FileInputStream(shareBean.pdfFilePath);
					output = new FileOutputStream(destination.getFileDescriptor());

					byte[] buf = new byte[1024];
					int bytesRead;

					// read returns -1 at end of file, and the > 0 test also stops on a 0-byte
					// read.
					while ((bytesRead = input.read(buf)) > 0) {
						output.write(buf, 0, bytesRead);
					}

					callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

				} catch (Exception e) {
					// A failure is reported to the print framework and also shown to the user in a
					// dialog. The finally block still closes both streams.
					callback.onWriteFailed(e.getMessage());
					PSGlobal.PSExceptionDialog(BaseActivity.this,new PSException(e));
				} finally {
					try {
						if (input != null) {
							input.close();
						}
						if (output != null) {
							output.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onLayout(PrintAttributes oldAttributes,PrintAttributes newAttributes,CancellationSignal cancellationSignal,LayoutResultCallback callback,Bundle metadata) {
				// A cancelled layout is acknowledged right away. Otherwise the same document info
				// is reported, since the PDF is already laid out whatever the new attributes are.
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
				}
				else {
					PrintDocumentInfo pdi = new PrintDocumentInfo.Builder(shareBean.outputFileNameWithOutExtention)
							.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
							.build();
					// Passing true marks the layout as changed, so the framework goes on to
					// request onWrite.
					callback.onLayoutFinished(pdi, true);
				}
			}
		};
		printManager.print(jobName, pda, null);
	}

	/**
	 * True when at least one installed activity accepts a default ACTION_VIEW for the
	 * application/pdf MIME type.
	 */
	public boolean canDisplayPdf()
	{
		PackageManager packageManager = getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType("application/pdf");
		if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// These are the returns from external share or email targets, started by the doShare paths
		// with the codes 600-604.
		if (requestCode==REQUEST_SHARE_PDF || requestCode==REQUEST_SHARE_JPG
				|| requestCode==REQUEST_SHARE_TXT || requestCode==REQUEST_SHARE_TEXT || requestCode==REQUEST_SEND_EMAIL) {
			PSGlobal.PSToastDebug(this, "get share result:"+resultCode);
			// The rating prompt only runs while bugCount is zero; the ad attempt happens either
			// way.
			if (PSSettings.sharedInstance().bugCount==0) {
				AppRater.app_launched(BaseActivity.this);
			}
			//try to show ads after 0.5 second
			tryToShowFullScreenAds();
		}

		// Only a RESULT_OK from ShareActivity goes further. The static shareObject is read and
		// nulled right away, so a later return cannot reuse a stale object. The prepared share
		// Intent comes back in the shareIntent extra.
		if (requestCode == REQUEST_SHARE_ACTIVITY && resultCode == Activity.RESULT_OK) {
			PSShareObject shareObject=ShareActivity.shareObject;
			ShareActivity.shareObject=null;
			Intent shareIntent=data.getParcelableExtra("shareIntent");
			// Intent sharing and email-to-self both go through doShare. Save-to-disk ignores the
			// returned Intent, and any other share type does nothing.
			if (shareObject.shareType==PSGlobal.PSShareType.kPSShareTypeIntent
					|| shareObject.shareType==PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
				doShare(shareIntent, shareObject);
			}
			else if (shareObject.shareType==PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
				doSaveToStorage(shareObject);
			}
		}
	}

	/**
	 * Pro users never see the interstitial. The application object owns the ad, and it is shown
	 * only if it has already loaded. The 500 ms delay is posted on a Handler bound to the current
	 * thread's looper.
	 */
	private void tryToShowFullScreenAds() {
		if (PSSettings.sharedInstance().isProVersion() == false) {
			if (PSApplication.get().mInterstitialAd.isLoaded()) {
				PSGlobal.PSToastDebug(this, "Full Ads Loaded");
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						PSApplication.get().mInterstitialAd.show();
					}
				}, 500);
			} else {
				PSGlobal.PSToastDebug(this, "Full Ads not Load");
			}
		}
	}

	/**
	 * Title and content are replaced on every call, so calling again while the dialog is open just
	 * updates its text.
	 */
	protected void showProgress(String title, String message) {
		if (indeterminateProgressDialog == null) {
			indeterminateProgressDialog = new MaterialDialog.Builder(this)
			.progress(true, 0)
			.build();
		}
		indeterminateProgressDialog.setTitle(title);
		indeterminateProgressDialog.setContent(message);
		indeterminateProgressDialog.show();
	}

	/**
	 * For example, showProgress(t, m, 3, 10) shows a bar at 3 of 10. Repeated calls update the
	 * same dialog, so a task can report progress step by step.
	 */
	protected void showProgress(String title, String message, int progress, int max) {
		if (determinateProgressDialog == null) {
			determinateProgressDialog = new MaterialDialog.Builder(this)
			.progress(false, max, true)
			.build();
		}
		determinateProgressDialog.setTitle(title);
		determinateProgressDialog.setContent(message);
		determinateProgressDialog.setProgress(progress);
		determinateProgressDialog.setMaxProgress(max);
		determinateProgressDialog.show();
	}

	protected void dismissProgress() {
		dismissProgress(0);
	}

	/**
	 * delay is in milliseconds. Zero dismisses at once on the calling thread; any other value
	 * posts the dismissal to a Handler on the current looper.
	 */
	protected void dismissProgress(int delay) {
		if (delay == 0) {
			doDismissProgress();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doDismissProgress();
				}
			}, delay);
		}
	}
	
	/**
	 * Only closes dialogs that exist and are showing, so it does nothing if no progress was ever
	 * shown. The determinate bar is set back to 0 before it closes.
	 */
	private void doDismissProgress() {
		if (determinateProgressDialog != null && determinateProgressDialog.isShowing()) {
			determinateProgressDialog.setProgress(0);
			determinateProgressDialog.dismiss();
		}
		if (indeterminateProgressDialog != null && indeterminateProgressDialog.isShowing()) {
			indeterminateProgressDialog.dismiss();
		}
	}

	/**
	 * One-button dialog. listener may be null, and onPositive fires only when the positive action
	 * is chosen.
	 */
	protected void messageDialog(int icon, String title, String message, int positive, final PSDialogListener listener) {
		new MaterialDialog.Builder(this)
		.iconRes(icon)
		.title(title)
		.content(message)
		.positiveText(positive)
		.onAny(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog,
					@NonNull DialogAction which) {
				if (which==DialogAction.POSITIVE) {
					if (listener!=null) {
						listener.onPositive();
					}
					else if (listener!=null) {
						listener.onNegative();
					}
				}
			}
		})
		.show();
	}

	/**
	 * These three overloads turn int string-resource ids into text through PSLocalizedString and
	 * pass it on to the all-String version.
	 */
	protected void confirmDialog(int icon, String title, String message, int positive, String negative, final PSDialogListener listener) {
		confirmDialog(icon, title, message, PSGlobal.PSLocalizedString(positive), negative, listener);
	}

	protected void confirmDialog(int icon, String title, String message, String positive, int negative, final PSDialogListener listener) {
		confirmDialog(icon, title, message, positive, PSGlobal.PSLocalizedString(negative), listener);
	}

	protected void confirmDialog(int icon, String title, String message, int positive, int negative, final PSDialogListener listener) {
		confirmDialog(icon, title, message, PSGlobal.PSLocalizedString(positive), PSGlobal.PSLocalizedString(negative), listener);
	}

	protected void confirmDialog(int icon, String title, String message, String positive, String negative, final PSDialogListener listener) {
		new MaterialDialog.Builder(this)
		.iconRes(icon)
		.title(title)
		.content(message)
		.positiveText(positive)
		.negativeText(negative)
		.onAny(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog,
					@NonNull DialogAction which) {
				// Any action other than POSITIVE, whether negative, neutral or otherwise, goes to
				// onNegative. A null listener is skipped in both branches.
				if (which==DialogAction.POSITIVE) {
					if (listener!=null) {
						listener.onPositive();
					}
				}
				else if (listener!=null) {
					listener.onNegative();
				}
			}
		})
		.show();
	}

	/**
	 * The listener is called without a null check, so it must not be null. Returning true from
	 * onSelection accepts the choice. initialSelection is the index shown as selected when the
	 * dialog opens.
	 */
	protected void choiceDialog(String title, String[] choices, int initialSelection, int positive, final PSChoiceDialogListener listener) {
		new MaterialDialog.Builder(this)
		.title(title)
		.items(choices)
		.itemsCallbackSingleChoice(initialSelection, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView,
					int which, CharSequence text) {
				listener.onPositive(which);
				return true;
			}
		})
		.positiveText(positive)
		.show();
	}

	/**
	 * Same choice list as choiceDialog, but it only has a negative button and the dialog closes
	 * itself automatically.
	 */
	protected void autoDismissChoiceDialog(String title, String[] choices, int initialSelection, int negative, final PSChoiceDialogListener listener) {
		new MaterialDialog.Builder(this)
		.title(title)
		.items(choices)
		.autoDismiss(true)
		.itemsCallbackSingleChoice(initialSelection, new MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(MaterialDialog dialog, View itemView,
					int which, CharSequence text) {
				listener.onPositive(which);
				return true;
			}
		})
		.negativeText(negative)
		.show();
	}

	/**
	 * Empty input is not allowed (the third input argument is false). The callback only fires for
	 * a trimmed, non-empty title that differs from the old one; for example, "  Receipts " against
	 * "Receipts" triggers nothing. Cancelling never calls the listener, so onCancel is not used
	 * here.
	 */
	protected void renameDocument(final PSDocument document, final PSBaseListener listener) {
		final String oldTitle=document.documentTitle;
		new MaterialDialog.Builder(this)
		.title(PSGlobal.PSLocalizedString(R.string.RENAME_DOCUMENT))
		.inputType(InputType.TYPE_CLASS_TEXT)
		.positiveText(android.R.string.ok)
		.negativeText(android.R.string.cancel)
		.input(null, oldTitle, false, new MaterialDialog.InputCallback() {
			@Override
			public void onInput(@NonNull MaterialDialog dialog,
					@Nullable CharSequence input) {
				String title=input.toString().trim();
				if (title.length()>0) {
					if (title.equals(oldTitle) == false) {
						listener.onSuccess(title);
					}
				}
			}
		}).show();
	}

	/**
	 * Unlike renameDocument, empty input is allowed, so clearing the field reports "" as the new
	 * title as long as it differs from the old one.
	 */
	protected void changePageTitle(PSPage page, final PSBaseListener listener) {
		final String oldTitle=page.title;
		new MaterialDialog.Builder(this)
		.title(PSGlobal.PSLocalizedString(R.string.PAGE_TITLE))
		.inputType(InputType.TYPE_CLASS_TEXT)
		.positiveText(android.R.string.ok)
		.negativeText(android.R.string.cancel)
		.input(null, oldTitle, true, new MaterialDialog.InputCallback() {
			@Override
			public void onInput(@NonNull MaterialDialog dialog,
					@Nullable CharSequence input) {
				String title=input.toString().trim();
				if (title.equals(oldTitle)==false) {
					listener.onSuccess(title);
				}
			}
		}).show();
	}

	/**
	 * The base version returns null. The click handlers below set fields on the result without a
	 * check, so any activity that uses them must return a real object here. A PSException thrown
	 * here is shown in a dialog by those handlers.
	 */
	protected PSShareObject createShareObject() throws PSException {
		return null;
	}

	/**
	 * shareClicked, sendEmailClicked and saveToStorageClicked differ only in the shareType they
	 * set before handing off to ShareActivity.
	 */
	protected void shareClicked() {
		try {
			PSShareObject shareObject = createShareObject();
			shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeIntent;
			startShareActivity(shareObject);
		} catch (PSException ex) {
			ex.printStackTrace();
			PSGlobal.PSExceptionDialog(this, ex);
		}
	}

	protected void sendEmailClicked() {
		try {
			PSShareObject shareObject = createShareObject();
			shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
			startShareActivity(shareObject);
		} catch (PSException ex) {
			ex.printStackTrace();
			PSGlobal.PSExceptionDialog(this, ex);
		}
	}

	protected void saveToStorageClicked(){
		try {
			PSShareObject shareObject = createShareObject();
			shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
			startShareActivity(shareObject);
		} catch (PSException ex) {
			ex.printStackTrace();
			PSGlobal.PSExceptionDialog(this, ex);
		}
	}
	
	protected void saveToGalleryClicked(){
		// Asks for confirmation first. Yes builds an actual-size share object and writes JPGs to
		// the gallery; no does nothing.
		confirmDialog(android.R.drawable.ic_dialog_info, null, PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY), android.R.string.yes, android.R.string.no, new PSDialogListener() {
			@Override
			public void onPositive() {
				try {
					PSShareObject shareObject = createShareObject();
					shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
					doShareToGallery(shareObject);
				} catch (PSException ex) {
					ex.printStackTrace();
					PSGlobal.PSExceptionDialog(BaseActivity.this, ex);
				}
			}
			
			@Override
			public void onNegative() {
			}
		});
	}

	/**
	 * Forces actual file size. doPrint then checks the network and generates the PDF.
	 */
	protected void printClicked(){
		try {
			PSShareObject shareObject = createShareObject();
			shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
			doPrint(shareObject);
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(this, ex);
		}
	}

	/**
	 * The object is handed over through a static field instead of an Intent extra.
	 * onActivityResult clears it on RESULT_OK, and otherwise it stays set.
	 */
	protected void startShareActivity(PSShareObject shareObject) {
		Intent intent = new Intent(BaseActivity.this, ShareActivity.class);
		ShareActivity.shareObject=shareObject;
		startActivityForResult(intent, REQUEST_SHARE_ACTIVITY);
	}

	/**
	 * First adjusts the Intent for email according to the share type, then dispatches on the file
	 * type. A file type that matches none of the four branches means nothing is sent.
	 */
	protected void doShare(final Intent shareIntent, final PSShareObject shareObject) {
		if (shareObject.shareType==PSGlobal.PSShareType.kPSShareTypeIntent) {
			ExportUtil.checkForePrepareIntentForEmail(shareIntent);
		}
		else if (shareObject.shareType==PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
			ExportUtil.fixIntentForEmail(shareIntent);
			ExportUtil.prepareIntentForEmail(shareIntent);
		}
		try {
			if (shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
				doSharePDF(shareIntent, shareObject);
			}
			else if (shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
				doShareJPG(shareIntent, shareObject);
			}
			else if (shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
				doShareTXT(shareIntent, shareObject);
			}
			else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareTypeTEXT) {
				doShareTEXT(shareIntent, shareObject);
			}
		} catch (PSException ex) {
			ex.printStackTrace();
			PSGlobal.PSExceptionDialog(this, ex);
		}
	}

	/**
	 * The temp folder is named after the current epoch milliseconds and stored on the share
	 * object. A single Uri goes into EXTRA_STREAM as one value; more than one goes in as an
	 * ArrayList.
	 */
	private void doSharePDF(final Intent shareIntent, final PSShareObject shareObject) throws PSException {
		File pathForTempShareFolder = FileUtil.createTempShareFolder(""+(new Date()).getTime());
		shareObject.tempShareFolder = pathForTempShareFolder;
		showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+"...");
		
		PSPDFGenerateTask task = new PSPDFGenerateTask(shareObject, pathForTempShareFolder, new PSPDFGenerateTaskListenner() {
			@Override
			public void onSucceed(ArrayList<Uri> fileUris) {
				dismissProgress();
				if (fileUris.size() == 1) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
				} else {
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				}
				startActivityForResult(shareIntent, REQUEST_SHARE_PDF);
			}

			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
			}
		});
		task.go();
	}

	/**
	 * Same flow as doSharePDF, except the JPG task returns Files, which are turned into Uris
	 * before they are attached.
	 */
	private void doShareJPG(final Intent shareIntent, final PSShareObject shareObject) throws PSException {
		File pathForTempShareFolder = FileUtil.createTempShareFolder(""+(new Date()).getTime());
		shareObject.tempShareFolder = pathForTempShareFolder;
		showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+"...");
		
		PSJPGGenerateTask task = new PSJPGGenerateTask(shareObject, pathForTempShareFolder, new PSJPGGenerateTaskListenner() {
			@Override
			public void onSucceed(ArrayList<File> fileList) {
				dismissProgress();
				ArrayList<Uri> fileUris = FileUtil.toUriList(fileList);
				if (fileUris.size() == 1) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
				} else {
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				}
				startActivityForResult(shareIntent, REQUEST_SHARE_JPG);
			}

			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
			}
		});
		task.go();
	}

	/**
	 * Same flow as doSharePDF, with the TXT task and the REQUEST_SHARE_TXT result code.
	 */
	private void doShareTXT(final Intent shareIntent, final PSShareObject shareObject) throws PSException {
		File pathForTempShareFolder = FileUtil.createTempShareFolder(""+(new Date()).getTime());
		shareObject.tempShareFolder = pathForTempShareFolder;
		showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+"...");
		
		PSTXTGenerateTask task = new PSTXTGenerateTask(shareObject, pathForTempShareFolder, new PSTXTGenerateTaskListenner() {
			@Override
			public void onSucceed(ArrayList<Uri> fileUris) {
				dismissProgress();
				if (fileUris.size() == 1) {
					shareIntent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
				} else {
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
				}
				startActivityForResult(shareIntent, REQUEST_SHARE_TXT);
			}

			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
			}
		});
		task.go();
	}

	/**
	 * No file is made and no progress dialog is shown. The OCR text goes straight into EXTRA_TEXT.
	 */
	private void doShareTEXT(final Intent shareIntent, final PSShareObject shareObject) throws PSException {
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareObject.allOCRText);
		startActivityForResult(shareIntent, REQUEST_SHARE_TEXT);
	}

	/**
	 * Writes directly into the configured save folder, creating it if it is missing. No Intent is
	 * launched; success ends with a toast, the rating prompt and the ad attempt, just as when a
	 * share target returns.
	 */
	protected void doSaveToStorage(final PSShareObject shareObject) {
		final File pathSaveToStorage = new File(PSSettings.sharedInstance().pathForSaveToStorageFolder);
		if (pathSaveToStorage == null) {
			PSGlobal.PSToast(BaseActivity.this, "Storage not mounted!");
		}
		else {
			if (!pathSaveToStorage.exists()) {
				pathSaveToStorage.mkdirs();
			}
			showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+"...");

			if (shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
				PSPDFGenerateTask task = new PSPDFGenerateTask(shareObject, pathSaveToStorage, new PSPDFGenerateTaskListenner() {
					@Override
					public void onSucceed(ArrayList<Uri> fileUris) {
						dismissProgress();
						PSGlobal.PSToast(BaseActivity.this, "Saved to folder "+pathSaveToStorage.getName());
						if (PSSettings.sharedInstance().bugCount==0) {
							AppRater.app_launched(BaseActivity.this);
						}
						//try to show ads after 0.5 second
						tryToShowFullScreenAds();
					}

					@Override
					public void onFailed(PSException exception) {
						dismissProgress();
						PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
					}
				});
				task.go();
			}
			else if (shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
				PSJPGGenerateTask task = new PSJPGGenerateTask(shareObject, pathSaveToStorage, new PSJPGGenerateTaskListenner() {
					@Override
					public void onSucceed(ArrayList<File> fileList) {
						dismissProgress();
						PSGlobal.PSToast(BaseActivity.this, "Saved to folder "+pathSaveToStorage.getName());
						if (PSSettings.sharedInstance().bugCount==0) {
							AppRater.app_launched(BaseActivity.this);
						}
						//try to show ads after 0.5 second
						tryToShowFullScreenAds();
					}

					@Override
					public void onFailed(PSException exception) {
						dismissProgress();
						PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
					}
				});
				task.go();
			}
			else if (shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
				PSTXTGenerateTask task = new PSTXTGenerateTask(shareObject, pathSaveToStorage, new PSTXTGenerateTaskListenner() {
					@Override
					public void onSucceed(ArrayList<Uri> fileUris) {
						dismissProgress();
						PSGlobal.PSToast(BaseActivity.this, "Saved to folder "+pathSaveToStorage.getName());
						if (PSSettings.sharedInstance().bugCount==0) {
							AppRater.app_launched(BaseActivity.this);
						}
						//try to show ads after 0.5 second
						tryToShowFullScreenAds();
					}

					@Override
					public void onFailed(PSException exception) {
						dismissProgress();
						PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
					}
				});
				task.go();
			}
		}
	}

	/**
	 * Without a network connection it only shows a toast. Otherwise it first builds the PDF in a
	 * temp folder. On API 19 and later it prints through printAPI19; on older versions it opens
	 * PrintDialogActivity with the first generated Uri.
	 */
	protected void doPrint(final PSShareObject shareObject) throws PSException {
		if (!NetworkUtil.isNetworkAvailable()) {
			PSGlobal.PSToast(this, PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
		} else {
			File pathForTempShareFolder = FileUtil.createTempShareFolder(""+(new Date()).getTime());
			shareObject.tempShareFolder = pathForTempShareFolder;
			showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+"...");
			
			PSPDFGenerateTask pdfTask = new PSPDFGenerateTask(shareObject, pathForTempShareFolder, new PSPDFGenerateTaskListenner() {
				@Override
				public void onSucceed(ArrayList<Uri> fileUris) {
					dismissProgress();

					if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT)
					{
						printAPI19(shareObject);
					}
					else {
						Intent printIntent = new Intent(BaseActivity.this, PrintDialogActivity.class);
						printIntent.setType("application/pdf");
						printIntent.putExtra("title", PSGlobal.PS_APP_DISPLAY_NAME);
						printIntent.setDataAndType(fileUris.get(0), "application/pdf");
						startActivity(printIntent);
					}
					
					//try to show ads
					tryToShowFullScreenAds();
				}

				@Override
				public void onFailed(PSException exception) {
					dismissProgress();
					PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
				}
			});
			pdfTask.go();
		}
	}
	
	protected void doShareToGallery(final PSShareObject shareObject){
		// Output goes to a folder named after the app display name inside the public Pictures
		// directory on external storage.
		final File storageDir = new File(Environment.getExternalStoragePublicDirectory(
			    Environment.DIRECTORY_PICTURES), PSGlobal.PS_APP_DISPLAY_NAME);
		if (!storageDir.exists()) {
			storageDir.mkdirs();
		}
		
		showProgress("", PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY));
		PSJPGGenerateTask task = new PSJPGGenerateTask(shareObject, storageDir, new PSJPGGenerateTaskListenner() {
			
			@Override
			public void onSucceed(ArrayList<File> fileList) {
				dismissProgress();
				// Each generated JPG is registered with MediaStore so gallery apps list it.
				for (int i = 0; i < fileList.size(); i++) {
					addImageGallery(fileList.get(i));
				}
				
				// A single page gets the singular toast; any other page count gets the plural one.
				if (shareObject.allPageCount() == 1) {
					PSGlobal.PSToast(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.PAGE_SAVE_TO_GALLERY));
				}
				else {
					PSGlobal.PSToast(BaseActivity.this, String.format(PSGlobal.PSLocalizedString(R.string.PAGES_SAVE_TO_GALLERY)));
				}
				//try to show ads
				tryToShowFullScreenAds();
			}
			
			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
			}
		});
		task.go();
	}
	
	/**
	 * Inserts a MediaStore row that points at the existing file path through the DATA column. The
	 * file itself stays where it is.
	 */
	private void addImageGallery(File file) {
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Finds the display name of the current OCR language by its position: the index of the code in
	 * latinlangcode picks the matching entry in latinlangtitle. An unknown code leaves the name
	 * empty, so the message becomes just the processing text and "...". On success the listener
	 * gets back the same page list it was given.
	 */
	protected void doOCR(final List<PSPage> pageList, final PSBaseListener listener) {
		final String[] langTitles = getResources().getStringArray(R.array.latinlangtitle);
		final String[] langCodes = getResources().getStringArray(R.array.latinlangcode);
		String language = "";
		int index = Arrays.asList(langCodes).indexOf(PSSettings.sharedInstance().ocrLanguage);
		if (index >= 0) {
			language = langTitles[index];
		}
		showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING)+" "+language+"...");
		
		OCRTask task = new OCRTask(pageList, new OCRTaskListenner() {
			@Override
			public void onSucceed() {
				dismissProgress();
				listener.onSuccess(pageList);
			}

			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				listener.onError(exception);
			}
		});
		task.go();
	}
	
	/**
	 * Looks up the banner in the current layout, so activities without an adView view get no ad.
	 * The request lists two test devices. The listener only shows debug toasts.
	 */
	protected void showAds(){
		mAdView = (AdView)findViewById(R.id.adView);
        if (mAdView!=null){
        	AdRequest adRequest = new AdRequest.Builder()
        	   .addTestDevice("E984D43A48E992ED852DBC0263771E12")
        	   .addTestDevice("ADAFEF81762E92F5CA4383D07E25756E")
        	   .build();
        	mAdView.loadAd(adRequest);
        	
        	mAdView.setAdListener(new AdListener() {
        	    public void onAdLoaded() {
                    PSGlobal.PSToastDebug(getApplicationContext(), "Ad is loaded!");
        	    }
        	 
        	    public void onAdFailedToLoad(int code) {
        	    	PSGlobal.PSToastDebug(getApplicationContext(), "Ad failed to load! error code: " + code);
        	    }
        	 
        	    public void onAdOpened() {
        	    	PSGlobal.PSToastDebug(getApplicationContext(), "Ad is opened!");
        	    }
        	 
        	    public void onAdClosed() {
        	    	PSGlobal.PSToastDebug(getApplicationContext(), "Ad is closed!");
        	    }
        	 
        	    public void onAdLeftApplication() {
        	    	PSGlobal.PSToastDebug(getApplicationContext(), "Ad left application!");
        	    }
        	});
        }
	}
	
	/**
	 * Destroys and hides the banner. Exceptions from destroy are ignored so the view is still
	 * hidden. mAdView stays set, so the lifecycle hooks keep calling it.
	 */
	protected void hideAds(){
		mAdView = (AdView)findViewById(R.id.adView);
        if (mAdView!=null){
        	try {
        		mAdView.destroy();
        	}
        	catch(Exception e){}
        	mAdView.setVisibility(View.GONE);
        }
	}
}
