/*
 * Shows one document's pages as a draggable grid of thumbnails and handles everything done to
 * them: adding pages from the camera, a gallery picker or a content chooser, opening or
 * reprocessing a page, and deleting, copying, moving, sharing or renaming. The screen has two
 * modes, held in editMode. In view mode a tap opens a page; in edit mode a tap adds the page to
 * selectedPageList or removes it, and setToMode clears that selection whenever the mode actually
 * changes. reloadModel refills pageList from DBService, and the adapter renders and reorders that
 * same list object, so each reload must be followed by reloadRecyclerView. Child screens are
 * started with startActivityForResult, and onActivityResult routes their outcomes by request code
 * before updatePresentState resyncs the title, the toolbars and which buttons are enabled.
 */
package com.elvotia.app.activity;

import static com.elvotia.app.activity.DocumentActivity.PSDocumentPickerControllerMode.*;
import static com.elvotia.app.activity.DocumentActivity.PSDocumentViewControllerMode.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.helper.RecyclerItemClickListener;
import com.elvotia.app.imagepicker.model.ImageEntry;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.imagepicker.ui.SpacesItemDecoration;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.BatchProcessTask;
import com.elvotia.app.task.io.PSCopyPageTask;
import com.elvotia.app.task.io.PSCreatePagesTask;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.task.io.PSMovePageTask;
import com.elvotia.app.task.io.PSStreamLoadingTask;
import com.elvotia.app.util.DrawableUtils;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DocumentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read from the launching intent's "picker_mode" extra in onCreate. Any value other than None
	 * starts the matching add-page flow at once, but only on a fresh launch, not when saved state
	 * is being restored.
	 */
	public enum PSDocumentPickerControllerMode {
		PSDocumentPickerControllerModeNone,
		PSDocumentPickerControllerModeAutoPickFromCamera,
		PSDocumentPickerControllerModeAutoPickFromPhotoLibrary,
		PSDocumentPickerControllerModeAutoPickFromImport
	}
	
	/**
	 * View mode opens a page on tap. Edit mode turns taps into selection toggles and swaps in the
	 * edit bottom toolbar and the select-all menu.
	 */
	public enum PSDocumentViewControllerMode {
		PSDocumentViewControllerModeView,
		PSDocumentViewControllerModeEdit
	}
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult. The result
	 * branch is chosen by this value alone, so every code must be distinct.
	 */
	public final static int REQUEST_IMAGE_CAPTURE  		= 1000;
	public final static int REQUEST_IMAGE_ALBUMS  		= 1001;
			public final static int REQUEST_IMAGE_IMPORT  		= 1002;
	public final static int REQUEST_IMAGE_PROCESSING  	= 1;
			public final static int REQUEST_COPY_TO_DOCUMENT  	= 2;
			public final static int REQUEST_MOVE_TO_DOCUMENT  	= 3;
			public final static int REQUEST_VIEW_PAGER	  	    = 4;
	public final static int REQUEST_PDF_SETTINGS	  	    = 5;
	
	/**
	 * Parcelled copy taken from the launching intent. It is replaced whole when PDF settings
	 * return an updated document, and its title is changed in place by rename.
	 */
	private PSDocument document;
	/**
	 * A single list instance that the adapter also holds as mPageList. reloadModel clears and
	 * refills it rather than assigning a new list, so the adapter always sees the current pages.
	 */
	private List<PSPage> pageList;
	/**
	 * Optional filter text from the intent's "search_string" extra. When it is non-empty, matching
	 * pages are shown inset by padding in the grid.
	 */
	private String searchString;
	/**
	 * Positions in pageList whose title, note or OCR text contains searchString. reloadModel
	 * rebuilds it, and it is saved and restored across recreation.
	 */
	private ArrayList<Integer> foundIndexList = new ArrayList<>();
	private PSDocumentViewControllerMode editMode;
	/**
	 * Pages chosen in edit mode. Membership is tested with contains and remove, so it relies on
	 * PSPage equality. Every real mode change clears it.
	 */
	private List<PSPage> selectedPageList;

	/**
	 * Page record prepared before a camera or import capture so the captured image has a file path
	 * to land in. PSPersistenceService confirms it or cancels it once the result comes back, and
	 * it is kept in saved state so it survives recreation while the other app is in front.
	 */
	private PSPage newPage;
	
	private TextView btnGallery, btnCamera;
	private TextView btnShare1, btnMore1;
	/**
	 * Popup behind the view-mode More button. Its items are handled by onOptionsItemSelected.
	 */
	private PopupMenu popupMore1;
	private MenuItem btnPrint1, btnSaveToGallery1, btnSaveToStorage1;
	private TextView btnDelete, btnCopy, btnMove;
	private TextView btnShare2, btnMore2;
	/**
	 * Edit-mode counterpart of popupMore1, anchored to btnMore2.
	 */
	private PopupMenu popupMore2;
	private MenuItem btnPrint2, btnSaveToGallery2, btnSaveToStorage2;

	
	/**
	 * Only one of these is visible at a time; updatePresentState picks it from editMode.
	 */
	private Toolbar toolbarBottom, toolbarBottomEdit;

	/**
	 * Set only while the edit-mode menu is inflated. Their visibility follows shouldShowSelectAll
	 * and shouldShowDeselectAll.
	 */
	private MenuItem mSelectAllMenuItem;
	private MenuItem mDeselectAllMenuItem;

	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * The page adapter itself. mWrappedAdapter is the drag manager's wrapper around it, and only
	 * the wrapper is attached to the RecyclerView, while change notifications are sent to
	 * mAdapter.
	 */
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.Adapter mWrappedAdapter;
	private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
	private Toolbar toolbar;


	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document);
		Intent intent = getIntent();
		// The launching intent must carry extras with a "document" parcelable, which later code
		// dereferences. "search_string" may be absent, which leaves searchString null and turns
		// off highlighting.
		document = intent.getExtras().getParcelable("document");
		searchString = intent.getExtras().getString("search_string");
		pageList = new ArrayList<>();
		selectedPageList = new ArrayList<>();
		// Start in view mode. The lists are created before the toolbar and adapter setup because
		// updatePresentState and the adapter read them.
		editMode = PSDocumentViewControllerModeView;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tapping the toolbar itself starts a rename, but only in view mode (see onClick).
        toolbar.setClickable(true);
        toolbar.setOnClickListener(this);
 		
		this.toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom);
		this.btnGallery = (TextView) findViewById(R.id.btn_gallery);
		this.btnCamera = (TextView) findViewById(R.id.btn_camera);
		this.btnShare1 = (TextView) findViewById(R.id.btn_share1);
		this.btnMore1 = (TextView) findViewById(R.id.btn_more1);
		this.btnGallery.setOnClickListener(this);
		this.btnCamera.setOnClickListener(this);
		this.btnShare1.setOnClickListener(this);
		this.btnMore1.setOnClickListener(this);

		this.toolbarBottomEdit = (Toolbar) findViewById(R.id.toolbar_bottom_edit);
		this.btnDelete = (TextView) findViewById(R.id.btn_delete);
		this.btnCopy = (TextView) findViewById(R.id.btn_copy);
		this.btnMove = (TextView) findViewById(R.id.btn_move_page);
		this.btnShare2 = (TextView) findViewById(R.id.btn_share2);
		this.btnMore2 = (TextView) findViewById(R.id.btn_more2);
		this.btnDelete.setOnClickListener(this);
		this.btnCopy.setOnClickListener(this);
		this.btnMove.setOnClickListener(this);
		this.btnShare2.setOnClickListener(this);
		this.btnMore2.setOnClickListener(this);

		// Each More popup is built once here, anchored to its button, and its entries are cached
		// in the MenuItem fields.
		this.popupMore1 = new PopupMenu(this, this.btnMore1);
		this.popupMore1.getMenuInflater().inflate(R.menu.menu_document_popup_more1, this.popupMore1.getMenu());
        this.btnPrint1 = this.popupMore1.getMenu().findItem(R.id.nav_print1);
        this.btnSaveToGallery1 = this.popupMore1.getMenu().findItem(R.id.nav_save_gallery1);
        this.btnSaveToStorage1 = this.popupMore1.getMenu().findItem(R.id.nav_save_to_storage1);

		this.popupMore2 = new PopupMenu(this, this.btnMore2);
		this.popupMore2.getMenuInflater().inflate(R.menu.menu_document_popup_more2, this.popupMore2.getMenu());
        this.btnPrint2 = this.popupMore2.getMenu().findItem(R.id.nav_print2);
        this.btnSaveToGallery2 = this.popupMore2.getMenu().findItem(R.id.nav_save_gallery2);
        this.btnSaveToStorage2 = this.popupMore2.getMenu().findItem(R.id.nav_save_to_storage2);

		// Popup choices are forwarded to onOptionsItemSelected, so the popups and the action bar
		// share one switch.
		this.popupMore1.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

		this.popupMore2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

		/////////// DRAG-VIEW
		this.mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		this.mRecyclerView.setHasFixedSize(true);
		// The number of columns
		this.mLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.num_columns_albums), GridLayoutManager.VERTICAL, false);
		// Reordering starts only after a long press held for 750 ms, never on plain movement, and
		// a dragged item draws the nine-patch shadow.
		this.mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

		final NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3);
		this.mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(drawable);
		this.mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
		this.mRecyclerViewDragDropManager.setInitiateOnMove(false);
		this.mRecyclerViewDragDropManager.setLongPressTimeout(750);

		// Errors from this first load are swallowed. onStart loads again and shows any failure in
		// a dialog.
		try {
			reloadModel();
		} catch (PSException ignore) {
		}

		//////////// DRAG-VIEW-ADAPTER ////////////////////////////////
		this.mAdapter = new DraggableGridExampleAdapter(pageList, this.mRecyclerView);
		// The adapter gets the same pageList instance, so later in-place reloads reach it. The
		// RecyclerView gets the wrapped version so the drag manager can intercept moves.
		this.mWrappedAdapter = this.mRecyclerViewDragDropManager.createWrappedAdapter(this.mAdapter);
		final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

		//////////// DRAG-VIEW-RECYCLEVIEW ////////////////////////////
		this.mRecyclerView.setLayoutManager(this.mLayoutManager);
		this.mRecyclerView.setAdapter(this.mWrappedAdapter);
		this.mRecyclerView.setItemAnimator(animator);
		this.mRecyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_spacing)));
		// Taps go to recycleViewOnItemClick. A long press in view mode first switches to edit mode
		// and then selects the pressed page through the same tap path. In edit mode a long press
		// does nothing here.
		this.mRecyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(this, this.mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						recycleViewOnItemClick(view, position);
					}

					@Override
					public void onItemLongClick(View view, int position) {
						if (editMode != PSDocumentViewControllerModeEdit) {
							setToMode(PSDocumentViewControllerModeEdit, true);
							recycleViewOnItemClick(view, position);
						}
					}
				})
		);
		this.mRecyclerViewDragDropManager.attachRecyclerView(this.mRecyclerView);


		// Auto-pick runs only on a fresh launch. After recreation the pending newPage and the
		// search hits are restored instead, so a rotation does not reopen the camera.
		if (savedInstanceState == null) {
			PSDocumentPickerControllerMode pickerMode = (PSDocumentPickerControllerMode)intent.getSerializableExtra("picker_mode");
			// A missing extra (null) or None matches no branch, and nothing is launched.
			if (pickerMode == PSDocumentPickerControllerModeAutoPickFromCamera ||
					pickerMode == PSDocumentPickerControllerModeAutoPickFromPhotoLibrary ||
					pickerMode == PSDocumentPickerControllerModeAutoPickFromImport) {
					// auto pick new page
				if (pickerMode == PSDocumentPickerControllerModeAutoPickFromCamera) {
					pickNewPageFromCamera();
				} else if (pickerMode == PSDocumentPickerControllerModeAutoPickFromPhotoLibrary) {
					pickNewPageFromAlbums();
				} else if (pickerMode == PSDocumentPickerControllerModeAutoPickFromImport) {
					pickNewPageFromImport();
				}
			}

		} else {
			this.newPage = savedInstanceState.getParcelable("newpage");
			this.foundIndexList = savedInstanceState.getIntegerArrayList("found_index_list");
		}


		// ads
		if(!PSSettings.sharedInstance().isProVersion()) {
			showAds();
		} else {
			hideAds();
		}
        
        // First sync of title, button enablement and toolbars, without animation.
        updatePresentState(false);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so pages changed by child screens such as processing or the pager
		// appear on return.
		try {
			reloadModel();
			reloadRecyclerView();
			updatePresentState(true);
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt from editMode each time invalidateOptionsMenu is called. View mode inflates the
        // document menu; edit mode inflates the select-all and deselect-all items.
        if (this.editMode == PSDocumentViewControllerModeView) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_document, menu);
            // The select entry is titled with the localized EDIT and SHARE words joined by " / ",
            // because it leads to edit mode, where both apply.
            menu.findItem(R.id.nav_select).setTitle(String.format("%s / %s",
            		PSGlobal.PSLocalizedString(R.string.EDIT),
                    PSGlobal.PSLocalizedString(R.string.SHARE)));
        } else if (this.editMode == PSDocumentViewControllerModeEdit) {
			MenuInflater inflater = this.getMenuInflater();
			inflater.inflate(R.menu.menu_select_all, menu);
			inflater.inflate(R.menu.menu_deselect_all, menu);

			mSelectAllMenuItem = menu.findItem(R.id.action_select_all);
			mDeselectAllMenuItem = menu.findItem(R.id.action_deselect_all);

			mSelectAllMenuItem.setVisible(shouldShowSelectAll());
			mDeselectAllMenuItem.setVisible(shouldShowDeselectAll());
		}
        return true;
    }

	/**
	 * Select all is offered while fewer pages are selected than exist. With 2 of 5 selected it
	 * shows; with 5 of 5 it hides. It compares sizes only, so it depends on selectedPageList
	 * holding no duplicates and no pages missing from pageList.
	 */
	private boolean shouldShowSelectAll() {
		boolean result = false;
		if (pageList != null && selectedPageList != null) {
			if (selectedPageList.size() != pageList.size()) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Deselect all is offered whenever at least one page is selected. Both helpers return false if
	 * either list is null.
	 */
	private boolean shouldShowDeselectAll() {
		boolean result = false;
		if (pageList != null && selectedPageList != null) {
			if (selectedPageList.size() != 0) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every id handled here. Unknown ids fall through to the superclass
        // result.
        boolean result = true;
        switch (item.getItemId()) {
			// Copies every page into the selection, redraws the checkboxes, rebuilds the menu so
			// the two items swap visibility, and refreshes the selected-count title.
			case R.id.action_select_all: {
				this.selectedPageList.clear();
				this.selectedPageList.addAll(pageList);
				this.reloadRecyclerView();
				this.invalidateOptionsMenu();
				this.updatePresentState(false);
			}
			break;
			case R.id.action_deselect_all:
				this.selectedPageList.clear();
				this.reloadRecyclerView();
				this.invalidateOptionsMenu();
				this.updatePresentState(false);
				break;
            case R.id.nav_rename:
                this.renameClicked();
                break;
            case R.id.nav_pdf_settings:
                this.pdfSettingsClicked();
                break;
            case R.id.nav_import:
                this.pickNewPageFromImport();
                break;
            case R.id.nav_select:
                this.setToMode(PSDocumentViewControllerModeEdit, true);
                break;
            case R.id.nav_send_email:
                sendEmailClicked();
                break;
            case R.id.nav_print1:
            case R.id.nav_print2:
                this.printClicked();
                break;
            case R.id.nav_save_gallery1:
            case R.id.nav_save_gallery2:
                saveToGalleryClicked();
                break;
            case R.id.nav_save_to_storage1:
            case R.id.nav_save_to_storage2:
                saveToStorageClicked();
                break;
            // Up leaves edit mode first. Only in view mode does it navigate to the parent
            // activity.
            case android.R.id.home: {
				if (this.editMode == PSDocumentViewControllerModeEdit) {
					this.setToMode(PSDocumentViewControllerModeView, true);
				} else {
					NavUtils.navigateUpFromSameTask(this);
				}
            }
			break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// newPage is saved only while a capture or import is pending. foundIndexList is always
		// saved, even when it is empty.
		if (newPage != null) {
			outState.putParcelable("newpage", newPage);
		}
		outState.putIntegerArrayList("found_index_list", foundIndexList);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Reloads from the database and redraws without animation. Failures go to a dialog instead of
	 * being thrown, so task callbacks can call it.
	 */
	private void refresh() {
		try {
			reloadModel();
			reloadRecyclerView();
            updatePresentState(false);
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the branch, the closing updatePresentState call resyncs the UI, even for
		// request codes that match nothing.
		super.onActivityResult(requestCode, resultCode, data);
		// The camera wrote its photo straight to newPage's original image path, so success only
		// needs the page confirmed and sent to processing. On any other result the prepared page
		// is discarded, and the screen closes if the document is now empty.
		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				try {
					PSPersistenceService.sharedInstance().comfirmedToPersistPage(this.newPage);
					ArrayList<PSPage> pageList = new ArrayList<>();
					pageList.add(this.newPage);
					startImageProcessingActivity(pageList);
				} catch (PSException ex) {
					PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
				}
			} else {
				try {
					PSPersistenceService.sharedInstance().canceledToPersistPage(this.newPage);
					this.newPage = null;
					this.checkToDeleteCurrentDocument();
				} catch (PSException ex) {
					PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
				}
			}
		} else if (requestCode == REQUEST_IMAGE_ALBUMS) {
			if (resultCode == RESULT_OK) {
				// PickerActivity returns the chosen images, and PSCreatePagesTask turns their
				// paths into pages in the background. If some fail, the first error shows as a
				// toast, and any pages that were created still go to processing.
				ArrayList<ImageEntry> imageEntryList = data.getParcelableArrayListExtra("imageEntryList");
				ArrayList<String> paths = new ArrayList<>();
				for (ImageEntry img : imageEntryList) {
					paths.add(img.path);
				}

				showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
				PSCreatePagesTask task = new PSCreatePagesTask(this.document, paths, new PSCreatePagesTask.PSCreatePagesTaskListenner() {
					@Override
					public void onDone(ArrayList<PSPage> newPageList, PSException firstException) {
						dismissProgress();
						if (firstException != null) {
							PSGlobal.PSToast(DocumentActivity.this, firstException.getMessage());
						}
						if (newPageList.size() > 0) {
							startImageProcessingActivity(newPageList);
						}
					}
				});
				task.go();
			} else {
				// No page was prepared for the album flow, so a cancel only checks whether the
				// document has been left empty.
				this.checkToDeleteCurrentDocument();
			}

		} else if (requestCode == REQUEST_IMAGE_IMPORT) {
			// The chosen content URI is streamed into the prepared page's original image path.
			// Success confirms the page and opens processing; failure deletes the prepared page
			// outright.
			if (resultCode == RESULT_OK && data != null) {
				showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
				PSStreamLoadingTask task = new PSStreamLoadingTask(data.getData(),
						this.newPage.absoluteOriginalImagePath(),
						new PSStreamLoadingTask.PSStreamLoadingTaskListenner() {
							@Override
							public void onSucceed() {
								dismissProgress();
								try {
									PSPersistenceService.sharedInstance().comfirmedToPersistPage(newPage);
									ArrayList<PSPage> pageList = new ArrayList<>();
									pageList.add(newPage);
									startImageProcessingActivity(pageList);
								} catch (Exception exception) {
									PSGlobal.PSToast(DocumentActivity.this, exception.getMessage());
								}
							}
							@Override
							public void onFailed(PSException exception) {
								dismissProgress();
								PSGlobal.PSToast(DocumentActivity.this, exception.getMessage());
								try {
									PSPersistenceService.sharedInstance().deletePSPage(newPage);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				task.go();
			} else {
				// Only an explicit cancel discards the prepared page and may close an empty
				// document. Any other non-OK result leaves newPage untouched.
				if (resultCode == RESULT_CANCELED) {
					try {
						PSPersistenceService.sharedInstance().canceledToPersistPage(this.newPage);
						this.newPage = null;
						this.checkToDeleteCurrentDocument();
					} catch (PSException ex) {
						PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
					}
				}
			}
		} else if (requestCode == REQUEST_IMAGE_PROCESSING) {
			// On return from processing the grid reloads and the screen closes if the document
			// ended up empty. Then any pages the database still marks as incomplete are finished
			// in a background batch.
			this.refresh();
			this.checkToDeleteCurrentDocument();
			try {
				final List<PSPage> inCompleteProcessPage = DBService.sharedInstance().selectAllIncompleteProcessPage();
				if (inCompleteProcessPage.size() > 0) {
                    BatchProcessTask batch = new BatchProcessTask();
                    batch.setPages(inCompleteProcessPage);
                    batch.setListener(new BatchProcessTask.BatchProcessTaskListener() {
                        @Override
                        public void onProgress(PSPage donePage) {
                            // Progress is counted from the finished page's position in the batch
                            // list, so with 3 pages the second completion shows 2 of 3. Each step
                            // also reloads, so new thumbnails appear as they finish.
                            showProgress("Please wait",
                            		 PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...",
											inCompleteProcessPage.indexOf(donePage) + 1,
									inCompleteProcessPage.size());
                            refresh();
                        }

                        @Override
                        public void onSucceed() {
                            refresh();
                            dismissProgress(300);
                        }

                        @Override
                        public void onFailed(PSException exception) {
                            refresh();
                            dismissProgress();
                        }
                    });
					// Shows 0 of N before the batch starts, so the dialog is up before the first
					// progress callback.
					showProgress("Please wait",
							PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...",
							0, inCompleteProcessPage.size());
                    batch.go();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}



		} else if (requestCode == REQUEST_COPY_TO_DOCUMENT) {
			if (resultCode == RESULT_OK) {
				// The picker returns the target in "selected_document". Any result other than OK
				// leaves the selection and mode as they are.
				PSDocument target = data.getParcelableExtra("selected_document");
				doCopyToDocument(target, false);
			}
		} else if (requestCode == REQUEST_MOVE_TO_DOCUMENT) {
			if (resultCode == RESULT_OK) {
				PSDocument target = data.getParcelableExtra("selected_document");
				doMoveToDocument(target, false);
			}
		} else if (requestCode == REQUEST_VIEW_PAGER) {


		} else if (requestCode == REQUEST_PDF_SETTINGS) {
			if (resultCode == RESULT_OK) {
				// Replaces the local copy so later actions, such as rename or the next PDF
				// settings visit, start from the saved values.
				document = data.getParcelableExtra("updated_document");
			}
		}
        updatePresentState(true);
	}
	
	@Override
	public void onBackPressed() {
		// Back in edit mode only leaves edit mode; the activity is not closed.
		if (this.editMode == PSDocumentViewControllerModeEdit) {
			this.setToMode(PSDocumentViewControllerModeView, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatch compares view identity. The toolbar counts only in view mode, and both share
		// buttons go to the same handler.
		if (v == this.toolbar) {
			if (this.editMode == PSDocumentViewControllerModeView) {
				this.renameClicked();
			}
		} else if (v == this.btnCamera) {
			this.pickNewPageFromCamera();
		} else if (v == this.btnGallery) {
			this.pickNewPageFromAlbums();
		} else if (v == this.btnShare1) {
			this.shareClicked();
		} else if (v == this.btnMore1) {
			this.popupMore1.show();
		} else if (v == this.btnDelete) {
			this.deleteClicked(v);
		} else if (v == this.btnCopy) {
			this.copyClicked(v);
		} else if (v == this.btnMove) {
			this.moveClicked(v);
		} else if (v == this.btnShare2) {
			this.shareClicked();
		} else if (v == this.btnMore2) {
			this.popupMore2.show();
		}
	}
	
	/**
	 * A page record is prepared before launch so the camera can write directly to its original
	 * image file through EXTRA_OUTPUT. If no camera app resolves the intent, nothing is launched
	 * and the prepared page stays in newPage unconfirmed.
	 */
	private void pickNewPageFromCamera() {
		PSPersistenceService persistenceService = PSPersistenceService.sharedInstance();
		try {
			this.newPage = persistenceService.prepareToPersistPage(document);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.newPage.absoluteOriginalImagePath()));
				startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(this, ex);
		}
	}
	
	/**
	 * No page is prepared here; PSCreatePagesTask creates pages once the picker returns paths.
	 */
	private void pickNewPageFromAlbums() {
		Intent intent = new Intent(this, PickerActivity.class);
		startActivityForResult(intent, REQUEST_IMAGE_ALBUMS);
	}
	
	/**
	 * As with the camera, the page is prepared up front so the stream task has a destination path.
	 * The chooser limits results to the image MIME types.
	 */
	private void pickNewPageFromImport() {
		PSPersistenceService persistenceService = PSPersistenceService.sharedInstance();
		try {
			this.newPage = persistenceService.prepareToPersistPage(document);
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_IMPORT);
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(this, ex);
		}
	}
	
	/**
	 * In view mode the title is the document name. In edit mode it is the selection count followed
	 * by the localized SELECTED word, for example 3 and that word. The edit actions need a
	 * selection; view-mode share and More need at least one page.
	 */
	private void updatePresentState(boolean animated) {
		ActionBar ab = getSupportActionBar();
        if (this.editMode == PSDocumentViewControllerModeView) {
            ab.setTitle(document.documentTitle);
        } else {
            ab.setTitle(selectedPageList.size() + " " + PSGlobal.PSLocalizedString(R.string.SELECTED));
        }
		boolean canDelete = selectedPageList.size() > 0;
		boolean canCopy = selectedPageList.size() > 0;
		boolean canMove = selectedPageList.size() > 0;
		boolean canShare1 = pageList.size() > 0;
		boolean canMore1 = pageList.size() > 0;
		boolean canShare2 = selectedPageList.size() > 0;
		boolean canMore2 = selectedPageList.size() > 0;
		UIUtil.setEnabled(this.btnDelete, canDelete);
		UIUtil.setEnabled(this.btnCopy, canCopy);
		UIUtil.setEnabled(this.btnMove, canMove);
		UIUtil.setEnabled(this.btnShare1, canShare1);
		UIUtil.setEnabled(this.btnMore1, canMore1);
		UIUtil.setEnabled(this.btnShare2, canShare2);
		UIUtil.setEnabled(this.btnMore2, canMore2);
		
		if (animated) {
			this.toolbarBottom.setVisibility(this.editMode == PSDocumentViewControllerModeView ? View.VISIBLE : View.GONE);
            this.toolbarBottomEdit.setVisibility(this.editMode == PSDocumentViewControllerModeEdit ? View.VISIBLE : View.GONE);
		} else {
			this.toolbarBottom.setVisibility(this.editMode == PSDocumentViewControllerModeView ? View.VISIBLE : View.GONE);
            this.toolbarBottomEdit.setVisibility(this.editMode == PSDocumentViewControllerModeEdit ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Removes the document and closes the screen once it has no pages left, for example after
	 * cancelling the only capture or deleting or moving every page. It then records a modify date
	 * using the document's directoryId.
	 */
	private void checkToDeleteCurrentDocument() {
        try {
            DBService dbService = DBService.sharedInstance();
            int pageCount = dbService.selectPageCountInDocument(document);
            if (pageCount == 0) {
                dbService.deletePSDocument(document);
                dbService.updatePSDocumentDateModify(document.directoryId, new Date());
                finish();
            }
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
		}
	}
	
	/**
	 * Processing returns under REQUEST_IMAGE_PROCESSING, whose branch reloads the grid and runs
	 * any leftover batch work.
	 */
	private void startImageProcessingActivity(ArrayList<PSPage> pageList) {
		Intent intent = new Intent(this, ImageProcessingActivity.class);
		intent.putParcelableArrayListExtra("pageList", pageList);
		startActivityForResult(intent, REQUEST_IMAGE_PROCESSING);
	}
	
	/**
	 * position indexes both the adapter list and pageList, which are the same list. In view mode a
	 * processed page opens the pager at that index, an unprocessed page with its source image goes
	 * back to processing, and one without its source shows a notice. In edit mode the page's
	 * selection is toggled and only that cell is rebound.
	 */
	public void recycleViewOnItemClick(View view, int position) {
		PSPage selectedPage = ((DraggableGridExampleAdapter)this.mAdapter).getItem(position);
        if (this.editMode == PSDocumentViewControllerModeView) {
			PSPage page = this.pageList.get(position);
        	if (page.isProcessCompleted) {
				Intent intent = new Intent(this, ViewPagerActivity.class);
				intent.putExtra("document", document);
				intent.putExtra("page_index", position);
				startActivityForResult(intent, REQUEST_VIEW_PAGER);
        	} else {
        		if (page.isOriginalImageExist()) {
					ArrayList<PSPage> pageList = new ArrayList<>();
					pageList.add(page);
        			startImageProcessingActivity(pageList);
        		} else {
        			messageDialog(android.R.drawable.ic_dialog_info, null,  PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND), android.R.string.ok, null);
        		}
        	}
        } else {
			boolean isSelected = this.selectedPageList.contains(selectedPage);
			if (isSelected) {
				this.selectedPageList.remove(selectedPage);
			}
			else {
				this.selectedPageList.add(selectedPage);
			}

			// The menu is rebuilt so select-all and deselect-all visibility tracks the new count.
			mAdapter.notifyItemChanged(position);
			invalidateOptionsMenu();
        }
        this.updatePresentState(true);
	}
	
	/**
	 * A single page gets the singular confirmation text; more than one gets the plural.
	 */
	private void deleteClicked(View view) {
		String msg;
		if (selectedPageList.size() == 1) {
            msg = PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_DELETE_PAGE);
		}
		else {
            msg = String.format(PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_DELETE_PAGES));
		}
		confirmDialog(android.R.drawable.ic_dialog_alert, PSGlobal.PSLocalizedString(R.string.DELETE), msg, R.string.DELETE, android.R.string.cancel, new PSDialogListener() {
			@Override
			public void onPositive() {
				doDelete();
			}
			
			@Override
			public void onNegative() {
			}
		});
	}
	
	/**
	 * Deletes every selected page in a task. On success the list is reloaded before the selection
	 * is cleared and view mode restored, then the document is closed if nothing remains.
	 */
	private void doDelete() {
		showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));
		PSDeletePageTask task = new PSDeletePageTask(this.selectedPageList, new PSDeletePageTask.PSDeletePageTaskListenner() {
			@Override
			public void onSucceed() {
				dismissProgress();
				try {
					reloadModel();
					reloadRecyclerView();
                    // Clearing here also covers the case where setToMode finds the mode already
                    // View and returns without clearing.
                    selectedPageList.clear();
					setToMode(PSDocumentViewControllerModeView, true);
					checkToDeleteCurrentDocument();
				} catch (PSException exception) {
					PSGlobal.PSExceptionDialog(DocumentActivity.this, exception);
				}
			}

			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				PSGlobal.PSExceptionDialog(DocumentActivity.this, exception);
			}
		});
		task.go();
	}
	
	/**
	 * Offers three targets. Index 0 first inserts an empty document in the same directory. Index 1
	 * asks DocumentPickerActivity for an existing one, passing this document under
	 * "source_documents", and the result is handled in onActivityResult. Index 2 copies the pages
	 * into this same document.
	 */
	private void copyClicked(View view) {
		String msgTitle = PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_COPY_PAGE);
		String[] optionTitles = new String[] {
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_COPY_PAGE_TO_NEW_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_COPY_PAGE_TO_EXIST_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_COPY_PAGE_TO_CURRENT_DOCUMENT)
        };
		choiceDialog(msgTitle, optionTitles , 0 , android.R.string.ok, new PSChoiceDialogListener() {
			@Override
			public void onPositive(int index) {
				if (index == 0) {
					PSDocument target = new PSDocument();
					target.directoryId = document.directoryId;
					try {
						DBService.sharedInstance().insertPSDocument(target);
					} catch (PSException ex) {
						PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
						// If the new document cannot be stored, the copy is not attempted.
						return;
					}
					doCopyToDocument(target, true);
				} else if (index == 1) {
					Intent intent = new Intent(DocumentActivity.this, DocumentPickerActivity.class);
					ArrayList<PSDocument> sourceDocuments = new ArrayList<>();
					sourceDocuments.add(document);
					intent.putParcelableArrayListExtra("source_documents", sourceDocuments);
					intent.putExtra("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
					startActivityForResult(intent, REQUEST_COPY_TO_DOCUMENT);
				} else if (index == 2) {
					doCopyToDocument(document, true);
				}
			}
			
			@Override
			public void onNegative() {
			}
		});
	}
	
	/**
	 * Returns the selected pages in grid order, whatever order they were tapped in. Selecting
	 * positions 4, 1 and 3 gives indexes [4, 1, 3], which sort to [1, 3, 4] and map back to pages.
	 * Every selected page must still be in pageList for its index to be valid.
	 */
	private List<PSPage> sortSelectedPageListOrderByPageIndexAccending(boolean accending) {
		List<PSPage> pageSortedByIndexList = new ArrayList<>();
		List<Integer> pageIndexList = new ArrayList<>();
		for (PSPage page : this.selectedPageList) {
			int index = this.pageList.indexOf(page);	    		
			pageIndexList.add(index);
		}
		Collections.sort(pageIndexList, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return lhs - rhs;
			}
		});
		for (Integer index : pageIndexList) {
			pageSortedByIndexList.add(this.pageList.get(index));
		}
		return pageSortedByIndexList;
	}
	
	/**
	 * Copies in grid order. If the target equals this document, the grid reloads and the screen
	 * returns to view mode. Otherwise it stays in edit mode with the selection intact, and a toast
	 * says whether a new document was created or the pages were copied.
	 */
	private void doCopyToDocument(final PSDocument targetDocument, final boolean isNewDocument) {
		showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));
		List<PSPage> sortedSelectedPageList = this.sortSelectedPageListOrderByPageIndexAccending(true);
		PSCopyPageTask copyPageOperation = new PSCopyPageTask(sortedSelectedPageList, targetDocument, new PSCopyPageTask.PSCopyPageTaskListenner() {
			@Override
			public void onSucceed() {
				dismissProgress();
				if (targetDocument.equals(document)) {
					try {
						reloadModel();
						reloadRecyclerView();
						selectedPageList.clear();
						setToMode(PSDocumentViewControllerModeView, true);
					} catch (PSException ex) {
						PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
					}
				} else {
					if (isNewDocument) {
						PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
					} else {
						PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED));
					}
				}
			}

			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				PSGlobal.PSExceptionDialog(DocumentActivity.this, exception);
			}
		});
		copyPageOperation.go();
	}	
	
	/**
	 * Only two targets: a new document in the same directory, or an existing one from the picker.
	 * Moving into the current document is not offered.
	 */
	private void moveClicked(View view) {
		String msgTitle;
		if (selectedPageList.size() == 1) {
			msgTitle = PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_MOVE_PAGE);
		}
		else {
            msgTitle = String.format(PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_MOVE_PAGE), selectedPageList.size());
		}
		String[] optionTitles = new String[] {
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_MOVE_PAGE_TO_NEW_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_MOVE_PAGE_TO_EXIST_DOCUMENT)
        };
		choiceDialog(msgTitle, optionTitles , 0 , android.R.string.ok, new PSChoiceDialogListener() {
			@Override
			public void onPositive(int index) {
				if (index == 0) {
					PSDocument target = new PSDocument();
					target.directoryId = document.directoryId;
					try {
						DBService.sharedInstance().insertPSDocument(target);
					} catch (PSException ex) {
						PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
						return;
					}
					doMoveToDocument(target, true);
				} else if (index == 1) {
					Intent intent = new Intent(DocumentActivity.this, DocumentPickerActivity.class);
					ArrayList<PSDocument> sourceDocuments = new ArrayList<>();
					sourceDocuments.add(document);
					intent.putParcelableArrayListExtra("source_documents", sourceDocuments);
					intent.putExtra("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
					startActivityForResult(intent, REQUEST_MOVE_TO_DOCUMENT);
				}
			}
			
			@Override
			public void onNegative() {
			}
		});
	}
	
	/**
	 * The moved pages leave this document, so success always reloads, returns to view mode and
	 * closes the screen if no pages remain. The toast still appears after that reload.
	 */
	private void doMoveToDocument(final PSDocument targetDocument, final boolean isNewDocument) {
		showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));
		List<PSPage> sortedSelectedPageList = this.sortSelectedPageListOrderByPageIndexAccending(true);
		
		PSMovePageTask movePageTask = new PSMovePageTask(sortedSelectedPageList, targetDocument, new PSMovePageTask.PSMovePageTaskListenner() {
			@Override
			public void onSucceed() {
				dismissProgress();
				try {
					reloadModel();
					reloadRecyclerView();
					selectedPageList.clear();
					setToMode(PSDocumentViewControllerModeView, true);
					checkToDeleteCurrentDocument();
				} catch (PSException ex) {
					PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
				}
				if (isNewDocument) {
					PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
				} else {
					PSGlobal.PSToast(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_MOVED));
				}
			}
			
			@Override
			public void onFailed(PSException exception) {
				dismissProgress();
				PSGlobal.PSExceptionDialog(DocumentActivity.this, exception);
			}
		});
		movePageTask.go();
	}
	

	/**
	 * The dialog returns the new title as a String. It is set on the local document, saved through
	 * DBService, and the action-bar title refreshed.
	 */
	private void renameClicked() {
		renameDocument(this.document, new PSBaseListener() {
			@Override
			public void onSuccess(Object result) {
				try {
					document.documentTitle = (String)result;
					DBService.sharedInstance().updatePSDocument(document);
            		updatePresentState(false);
				} catch (PSException ex) {
					PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
				}
			}
			
			@Override
			public void onError(PSException ex) {
			}
			
			@Override
			public void onCancel() {
			}
		});
	}
	
	private void pdfSettingsClicked() {
        Intent intent = new Intent(this, PdfSettingsActivity.class);
        intent.putExtra("document", this.document);
        startActivityForResult(intent, REQUEST_PDF_SETTINGS);
	}

	/**
	 * Shares the whole document in view mode, or only the selection in edit mode. The pages are
	 * copied into a new list so removals do not touch pageList or selectedPageList. Pages not yet
	 * processed are dropped; if none remain, the returned object holds an empty bean list.
	 */
	@Override
	protected PSShareObject createShareObject() {
		PSShareObject shareObject = new PSShareObject();
		ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<>();
		PSShareDocumentBean shareBean = new PSShareDocumentBean();
		shareBean.document = this.document;
		List<PSPage> pageList = new ArrayList<>();
		if (this.editMode == PSDocumentViewControllerModeView) {
			pageList.addAll(this.pageList);
		} else {
			pageList.addAll(this.selectedPageList);
		}
		// The loop below walks from the end so removing a page does not skip the one after it.
		shareBean.pageList = pageList;
		// remove NOT processed pages
		for (int i = shareBean.pageList.size() - 1; i >= 0; i--) {
			PSPage page = shareBean.pageList.get(i);
			if (!page.isProcessCompleted) {
				shareBean.pageList.remove(page);
			}
		}
		if (shareBean.pageList.size() > 0) {
			shareDocumentBeanList.add(shareBean);
		}
		shareObject.shareDocumentBeanList = shareDocumentBeanList;
		return shareObject;
	}
	
	/**
	 * The query runs before anything is cleared, so a failure throws and leaves the old list and
	 * hits in place. Matching is case-insensitive on title, then note, then OCR text, and the
	 * else-if chain adds each page at most once. For example, a search for "inv" records the index
	 * of a page whose note contains "Invoice".
	 */
	private void reloadModel() throws PSException {
		List<PSPage> newPageList = DBService.sharedInstance().selectAllPageInDocument(this.document.documentID);
		this.pageList.clear();
		this.pageList.addAll(newPageList);
		this.foundIndexList.clear();
		if (!StringUtil.isEmpty(this.searchString)) {
			for (int i = 0; i < this.pageList.size(); i++) {
				PSPage page = this.pageList.get(i);
				if (StringUtils.containsIgnoreCase(page.title, this.searchString)) {
					this.foundIndexList.add(i);
				}
				else if (StringUtils.containsIgnoreCase(page.note, this.searchString)) {
					this.foundIndexList.add(i);
				}
				else if (StringUtils.containsIgnoreCase(page.ocr, this.searchString)) {
					this.foundIndexList.add(i);
				}
			}
		}
	}
	
	/**
	 * A full rebind is used because a reload can change the size and order of pageList in any way.
	 */
	private void reloadRecyclerView() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Does nothing when already in the requested mode, so the selection survives repeated calls.
	 * Otherwise it rebuilds the menu, empties the selection and rebinds every cell to show or hide
	 * checkboxes.
	 */
	private void setToMode(PSDocumentViewControllerMode mode, boolean animated) {
        if (this.editMode != mode) {
			invalidateOptionsMenu();
			this.editMode = mode;
			this.selectedPageList.clear();
			mAdapter.notifyDataSetChanged();
			updatePresentState(animated);
        }
    }

	/**
	 * Holds one grid cell's views. The note and OCR badges get their done drawables once here and
	 * are only shown or hidden on bind.
	 */
	private class MyViewHolder extends AbstractDraggableItemViewHolder {
		public SimpleDraweeView imageViewThumbnail;
		public TextView textViewPageIndex;
		public TextView mTextView;
		public AppCompatCheckBox checkbox;
		public FrameLayout mContainer;
		public ImageView imageViewCheckbox;
		public View topView;
		public ImageView iconOCR, iconNOTE;
		public TextView title;

		public MyViewHolder(View v) {
			super(v);
			mContainer = (FrameLayout) v.findViewById(R.id.container);
			imageViewThumbnail = (SimpleDraweeView) v.findViewById(R.id.imageViewThumbnail);
			textViewPageIndex = (TextView) v.findViewById(R.id.textViewPageIndex);
			mTextView = (TextView) v.findViewById(R.id.textViewDesc);
			checkbox = (AppCompatCheckBox) v.findViewById(R.id.checkbox);
			topView = v.findViewById(R.id.top_view);
			title = (TextView) v.findViewById(R.id.title);
			iconNOTE = (ImageView)v.findViewById(R.id.iconNOTE);
			iconOCR = (ImageView)v.findViewById(R.id.iconOCR);
			iconNOTE.setImageDrawable(PSGlobal.DRAWABLE_NOTE_DONE);
			iconOCR.setImageDrawable(PSGlobal.DRAWABLE_OCR_DONE);
            itemView.setBackgroundColor(ContextCompat.getColor(PSApplication.getAppContext(), R.color.colorAccent));
		}
	}

	/**
	 * Lets onBindViewHolder refer to the drag state flag constants by a short name.
	 */
	private interface Draggable extends DraggableItemConstants {

	}

	/**
	 * Renders the shared page list as square thumbnail cells, and applies drag reorders to that
	 * same list and to the database.
	 */
	private class DraggableGridExampleAdapter
			extends RecyclerView.Adapter<MyViewHolder>
			implements DraggableItemAdapter<MyViewHolder> {
		private RecyclerView mRecycler;
		private List<PSPage> mPageList;

		public DraggableGridExampleAdapter(List<PSPage> pageList, RecyclerView recyclerView) {
			mPageList = pageList;
			mRecycler = recyclerView;
			// DraggableItemAdapter requires stable ID, and also have to implement the getItemId() method appropriately.
			this.setHasStableIds(true);
		}

		/**
		 * Page IDs serve as the stable item IDs the drag library needs, so each must be unique
		 * within the list.
		 */
		@Override
		public long getItemId(int position) {
			return mPageList.get(position).pageID;
		}

		public PSPage getItem(int position) {
			return mPageList.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			// One view type for every cell.
			return 1;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_grid_item, parent, false);
			MyViewHolder holder = new MyViewHolder(v);
			return holder;
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, final int position) {
			final PSPage page = mPageList.get(position);
			// The thumbnail is loaded by turning its absolute file path into a file URI.
			Uri uri = Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath());
			holder.imageViewThumbnail.setImageURI(uri);
			setHeight(holder.itemView);
			holder.topView.setVisibility(StringUtil.isEmpty(page.title) ? View.GONE : View.VISIBLE);
			holder.title.setText(page.title);
			holder.iconNOTE.setVisibility(page.isNoteDone() ? View.VISIBLE : View.GONE);
			holder.iconOCR.setVisibility(page.isOcrDone() ? View.VISIBLE : View.GONE);
			// Page numbers are zero-padded to the number of digits in the page count, with a
			// minimum of two. 7 pages gives width 2 and "07"; 120 pages gives width 3, so position
			// 4 shows "005".
			int pageLength = (pageList.size() + "").length();
			if (pageLength < 2) {
				pageLength = 2;
			}
			String formatPageNo = String.format("%0" + pageLength + "d", position + 1);
			String formatDetail = FormatUtil.formatDate(page.dateCreate) + ", " + FormatUtil.formatPageSize((int)page.resultFileSize);
			holder.textViewPageIndex.setText(formatPageNo);
            holder.mTextView.setText(formatDetail);
			// Search hits are inset by padding. The padding is reset otherwise because holders are
			// recycled and may carry the previous cell's inset.
			if (!StringUtil.isEmpty(searchString) && foundIndexList.contains(position)) {
				int padding = mRecyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.image_checked_padding);
				holder.itemView.setPadding(padding, padding, padding, padding);
			} else {
				holder.itemView.setPadding(0, 0, 0, 0);
			}

			// For the same recycling reason, the checkbox state is set explicitly either way.
			if (editMode == PSDocumentViewControllerModeView) {
				holder.checkbox.setVisibility(View.GONE);
			} else {
				holder.checkbox.setVisibility(View.VISIBLE);
				if (selectedPageList.contains(page)) {
					holder.checkbox.setChecked(true);
				} else {
					holder.checkbox.setChecked(false);
				}
			}

			// set background resource (target view ID: container)
			final int dragState = holder.getDragStateFlags();

			// The background changes only when the drag manager flags the state as updated. An
			// active drag, any drag in progress, and idle each map to their own background.
			if (((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0)) {
				int bgResId;

				if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
					bgResId = R.drawable.bg_item_dragging_active_state;

					// need to clear drawable state here to get correct appearance of the dragging item.
					DrawableUtils.clearState(holder.mContainer.getForeground());
				} else if ((dragState & Draggable.STATE_FLAG_DRAGGING) != 0) {
					bgResId = R.drawable.bg_item_dragging_state;
				} else {
					bgResId = R.drawable.bg_item_normal_state;
				}

				holder.mContainer.setBackgroundResource(bgResId);
			}
		}

		@Override
		public int getItemCount() {
			return mPageList.size();
		}

		@Override
		public void onMoveItem(int fromPosition, int toPosition) {
			// The drag manager calls this with list positions. The page moves in the shared list,
			// the move is animated, then every page index is written back in the new order and the
			// document's modify date is updated. Dragging position 0 to 2 in [A, B, C, D] gives
			// [B, C, A, D].
			PSGlobal.PSLog("onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
			if (fromPosition == toPosition) {
				return;
			}
			final PSPage page = mPageList.get(fromPosition);
			mPageList.remove(fromPosition);
			mPageList.add(toPosition, page);
			notifyItemMoved(fromPosition, toPosition);
			try {
				DBService.sharedInstance().updatePSPagesIndex(pageList);
				// the search hits are found again at the pages' new positions
				reloadModel();
				DBService.sharedInstance().updatePSDocumentDateModify(document.documentID, new Date());
			} catch (PSException ex) {
				PSGlobal.PSExceptionDialog(DocumentActivity.this, ex);
			}
		}

		@Override
		public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
			// x, y --- relative from the itemView's top-left
			return true;
		}

		@Override
		public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
			// no drag-sortable range specified
			return null;
		}

		public void setHeight(View layout) {
			// Makes each cell square: the RecyclerView's measured width is divided by the column
			// count, so 1080 px over 3 columns gives a height of 360 px. Before the RecyclerView
			// is first measured its width is 0, so cells bound then get height 0.
			int width = mRecycler.getMeasuredWidth()/mRecycler.getResources().getInteger(R.integer.num_columns_albums);
			int height = width;
			ViewGroup.LayoutParams params = layout.getLayoutParams();
			params.height = height;
		}
	}
}
