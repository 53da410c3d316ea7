/*
 * Loads the paper sizes to show from DBService into a spinner, and fills the form from the
 * document passed in. On Done it copies the form back into that same document, stores it and
 * returns it. Spinner positions index paperSizeList directly, so the list and the adapter titles
 * are kept in the same order. If loading the sizes fails, the list stays empty, the spinner shows
 * nothing and the document's paper size is left unchanged on save.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the PDF settings of the "document" extra: paper size, orientation, content mode and the
 * four margins (in points). Done stores them and returns RESULT_OK with "updated_document"; back
 * returns RESULT_CANCELED.
 */
public class PdfSettingsActivity extends AppCompatActivity {

	private PSDocument document;
	/**
	 * Starts empty, so the loop in onCreate and save() still work when the database query throws.
	 */
	private List<PSPaperSizeInfoBean> paperSizeList = new ArrayList<>();
	private Spinner spinPaperSize;
	private RadioGroup radioOrientation, radioContentMode;
	private EditText editMarginTop, editMarginLeft, editMarginBottom, editMarginRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_settings);
		// save() changes this object in place and sends it back whole as the result.
		document = getIntent().getParcelableExtra("document");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.PDF_SETTINGS_TITLE);

		spinPaperSize = (Spinner) findViewById(R.id.spinPaperSize);
		radioOrientation = (RadioGroup) findViewById(R.id.radioOrientation);
		radioContentMode = (RadioGroup) findViewById(R.id.radioContentMode);
		editMarginTop = (EditText) findViewById(R.id.editMarginTop);
		editMarginLeft = (EditText) findViewById(R.id.editMarginLeft);
		editMarginBottom = (EditText) findViewById(R.id.editMarginBottom);
		editMarginRight = (EditText) findViewById(R.id.editMarginRight);

		try {
			paperSizeList = DBService.sharedInstance().selectShowPaperSize();
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(this, ex);
		}
		List<String> titles = new ArrayList<>();
		// Falls back to position 0 when no size matches the document's paperSizeID. If two entries
		// share the ID, the last match wins.
		int selected = 0;
		for (int i = 0; i < paperSizeList.size(); i++) {
			PSPaperSizeInfoBean bean = paperSizeList.get(i);
			titles.add(bean.paperSizeGroup.paperSizeGroupName + " - " + bean.paperSize.paperSizeName);
			if (bean.paperSize.paperSizeID == document.paperSizeID) {
				selected = i;
			}
		}
		// The titles are built in list order, so spinner position i always names paperSizeList
		// entry i.
		spinPaperSize.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
		spinPaperSize.setSelection(selected);

		// Any orientation other than landscape checks portrait; the content mode below likewise
		// falls back to aspect fit.
		radioOrientation.check(document.pageOrientation == PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape
				? R.id.radioLandscape : R.id.radioPortrait);
		radioContentMode.check(document.pageContentMode == PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeFill
				? R.id.radioFill : R.id.radioAspectFit);
		editMarginTop.setText(String.valueOf(document.pageMarginTop));
		editMarginLeft.setText(String.valueOf(document.pageMarginLeft));
		editMarginBottom.setText(String.valueOf(document.pageMarginBottom));
		editMarginRight.setText(String.valueOf(document.pageMarginRight));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			save();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		int position = spinPaperSize.getSelectedItemPosition();
		// With an empty spinner the position is -1 (INVALID_POSITION), and the check leaves
		// paperSizeList unread and the document's paper size as it was.
		if (position >= 0 && position < paperSizeList.size()) {
			document.paperSizeID = paperSizeList.get(position).paperSize.paperSizeID;
		}
		document.pageOrientation = radioOrientation.getCheckedRadioButtonId() == R.id.radioLandscape
				? PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape
				: PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait;
		document.pageContentMode = radioContentMode.getCheckedRadioButtonId() == R.id.radioFill
				? PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeFill
				: PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;
		// Each empty field stores 0, e.g. "12" gives 12 points and "" gives 0.
		document.pageMarginTop = margin(editMarginTop);
		document.pageMarginLeft = margin(editMarginLeft);
		document.pageMarginBottom = margin(editMarginBottom);
		document.pageMarginRight = margin(editMarginRight);
		try {
			// The form is copied into the document before this call. If the update fails, the
			// dialog is shown and the activity stays open, with those edits still applied to the
			// in-memory document.
			DBService.sharedInstance().updatePSDocument(document);
		} catch (PSException ex) {
			PSGlobal.PSExceptionDialog(this, ex);
			return;
		}
		Intent data = new Intent();
		// Callers read the edited document from the updated_document extra.
		data.putExtra("updated_document", document);
		setResult(RESULT_OK, data);
		finish();
	}

	/** The fields take up to 3 digits; an empty one is no margin. */
	private static int margin(EditText edit) {
		String text = edit.getText().toString();
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}
}
