/*
 * Shows a citation search form whose ticket-number, scan, plate-and-state and VIN panels are
 * switched on by a comma-separated operator setting. After a successful REST search, it loads a
 * results page into an embedded web view, built from BASE_URL. Startup is a chain: fetch label
 * strings, then, if plate search is enabled, fetch states and select the default one, hiding the
 * loading spinner at the end or navigating back on failure. Back navigation walks the web view
 * history and returns to the form when it would reach the first entry. showDocumentPickerDialog
 * lets the user pick files or take a photo; files up to 3 MB are Base64-encoded and handed to the
 * page through a JavaScript call.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PState;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.WebAppInterface;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.widget.PayCitationWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayCitationActivity extends PActivity implements
		PayCitationWebView.Listener {

	private static final String TAG = "PayCitationActivity";
	/**
	 * Static, so each initComponents call overwrites it for every instance; it is used for the
	 * cookies, the first load, each results URL and the reset in onBackPressed.
	 */
	private static String BASE_URL = "";
	public static final String CITATION_LOOKUP_ACTION = "com.veldavik.mobile.citation_lookup";

	private PayCitationWebView webview;
	private ScrollView scrollView;
	private View backButton, menuButton;
	private Spinner stateSpinner;
	private EditText citationNumberText;
	private EditText lpnText,vinText;
	private ArrayAdapter<PState> adapter;
	/**
	 * Rebuilt from scratch on each successful search.
	 */
	private String url;
	/**
	 * Set in onPageStarted and read in onPageFinished; overlapping loads overwrite it, so the
	 * logged time is measured from the latest start.
	 */
	private long pageLoadTime = 0;

	private final static int INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * Results with this code come from showDocumentPickerDialog; other non-scan codes are
	 * forwarded to the web view in onActivityResult.
	 */
	private final static int EXTERNAL_INPUT_FILE_REQUEST_CODE = 2;

	/**
	 * Keys passed to Strings.get; this one is the scanner prompt.
	 */
	private static final String SCB_HELP_LABEL = "scb_help_label";
	private static final String SEARCH = "search";
	/**
	 * Keys looked up in the stored RMC_PAY_STRINGS JSON by initLabels; a missing key keeps the
	 * layout's text.
	 */
	private static final String SEARCH_BY_TICKET_PANEL_HEADER = "search_by_ticket_panel_header";
	private static final String SEARCH_BY_LPN_PANEL_HEADER = "search_by_lpn_panel_header";
	private static final String SEARCH_BY_LPN_PANEL_LABEL = "search_by_lpn_panel_label";
	private static final String SEARCH_BY_VIN_PANEL_HEADER = "search_by_vin_panel_header";
	private static final String SEARCH_BY_VIN_PANEL_LABEL = "search_by_vin_panel_label";
	private static final String SEARCH_BY_TICKET_PANEL_LABEL = "search_by_ticket_panel_label";

	/**
	 * Keys used for the empty-form alert and the failed-search message.
	 */
	private static final String CITPAY_INVALID_FORM_MESSAGE = "citpay_invalid_form_message";
	private static final String CITPAY_INVALID_FORM_TITLE = "citpay_invalid_form_title";
	private static final String NOVIOLOATION_ERRORMSG = "novioloation_errormsg";

	private PPTextView viewHeader;
	/**
	 * Parsed once in initComponents; it decides which panels show, which inputs are read, and
	 * which search parameters and URL parts are sent.
	 */
	private List<String> enabledFields;

	/**
	 * Set when the picker opens; read when a camera result comes back with no data.
	 */
	private String mCameraPhotoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_citation);
		setupUI(this.findViewById(R.id.parent));
		initComponents();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		webview.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		// The web view is paused before the activity's own pause handling.
		webview.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		webview.onDestroy();
		super.onDestroy();
	}

	@SuppressLint("AddJavascriptInterface")
	private void initComponents() {
		// Tokens are matched exactly with no trimming, so a setting of "number, lpn" yields "
		// lpn", and the plate panel stays hidden.
		String enabledFieldString = Whitelabel.getOperatorSettings().getString(
				"rmc_citation_app_query_fields");
		this.enabledFields = Arrays.asList(enabledFieldString.split(","));

		// The ticket panel and scan button are only ever made visible here; without "number", both
		// keep their layout defaults even if "scan" is listed.
		if (this.enabledFields.contains("number")) {
			findViewById(R.id.searchByTicketPanel).setVisibility(View.VISIBLE);
			findViewById(R.id.scanButtonLayout).setVisibility(
					this.enabledFields.contains("scan") ? View.VISIBLE
							: View.GONE);
		}

		findViewById(R.id.searchByLpnPanel).setVisibility(
				this.enabledFields.contains("lpn") ? View.VISIBLE : View.GONE);
		findViewById(R.id.searchByVinPanel).setVisibility(
				this.enabledFields.contains("vin") ? View.VISIBLE : View.GONE);
        
		webview = (PayCitationWebView) findViewById(R.id.pay_citation_webview);
		webview.setListener(this, this);
		WebAppInterface webInterface = new WebAppInterface(this);
		// Registered before the first load, so page scripts can reach the interface under the name
		// PPInApp.
		webview.addJavascriptInterface(webInterface, "PPInApp");
		webview.clearCache(true);
		if(!("").equals(Whitelabel.getRmcSubDomain())){
			BASE_URL = "https://" + Whitelabel.getRmcSubDomain() + "."+getString(R.string.prod_rmc_domain)+"/";
		}else{
			BASE_URL = "https://" + getString(R.string.prod_rmc_domain)+"/";
		}
		webview.setCookiesEnabled(true);
		webview.setThirdPartyCookiesEnabled(true);

		// Cookies are set on BASE_URL before loadUrl, so the first request already carries the
		// session and verification values from AppData.
		webview.setCookies(BASE_URL, new HashMap<String, String>() {
			{
				put("ppsessiondata", AppData.getString("SESSION_KEY"));
				put("ppverifiedparker",
						AppData.getString("VERIFICATION_KEY"));
			}
		});
		webview.loadUrl(BASE_URL);
		scrollView = (ScrollView) findViewById(R.id.search_citation_scrollview);

		backButton = findViewById(R.id.backButton);
		menuButton = findViewById(R.id.menuImageView);

		stateSpinner = (Spinner) findViewById(R.id.state_spinner);

		adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);

		citationNumberText = (EditText) findViewById(R.id.citation_number);
		lpnText = (EditText) findViewById(R.id.lpn_text);
		vinText = (EditText)findViewById(R.id.vin_text);
		viewHeader = (PPTextView) findViewById(R.id.viewHeader);
		
		// The spinner stays up until a callback in loadRmcPayStrings or loadRmcPayStates hides it.
		showSpinner(Strings.get(R.string.loading));
		PRestService.setCitationApiBase();
		loadRmcPayStrings();
	}

	/**
	 * initLabels reads the strings from AppData, not from the response. On error, cached
	 * RMC_PAY_STRINGS still let the form start; with no cache, the activity navigates back.
	 */
	private void loadRmcPayStrings() {
		PRestService.getRmcPayStrings(response -> {
			// Callbacks may run off the UI thread, so view updates go through runOnUiThread.
			runOnUiThread(this::initLabels);

			if (enabledFields.contains("lpn")) {
				loadRmcPayStates();
			} else {
				this.hideSpinner();
			}

		}, error -> {
			if (AppData.has("RMC_PAY_STRINGS")) {
				runOnUiThread(this::initLabels);
				if (enabledFields.contains("lpn")) {
					loadRmcPayStates();
				} else {
					this.hideSpinner();
				}
			} else {
				this.hideSpinner();
				navigateBack();
			}

		});
	}

	/**
	 * Each item of "data" needs a numeric-string "id", a "name" and an "abbr". A JSONException
	 * logs and keeps the states already added.
	 */
	private void loadRmcPayStates() {
		PRestService.getRmcPayStates(response -> {
			this.hideSpinner();
			try {
				JSONArray stateArray = response.getJSONArray("data");
				for (int i = 0; i < stateArray.length(); i++) {
					JSONObject stateObject = stateArray.getJSONObject(i);
					final PState state = new PState(Integer.parseInt(stateObject
							.getString("id")), stateObject.getString("name"),
							stateObject.getString("abbr"));
					// Each add is posted separately; the refresh below is posted after all of
					// them, so setDefaultState sees the full list.
					runOnUiThread(() -> adapter.add(state));

				}
				runOnUiThread(() -> {
					adapter.notifyDataSetChanged();
					setDefaultState();
				});

			} catch (JSONException e) {
				PLog.e(TAG, e.getMessage());
			}

		}, error -> {

			// Without the state list, plate search cannot work, so the screen is left.
			this.hideSpinner();
			navigateBack();
		});
	}

	/**
	 * Each label is replaced only when its key exists; if the stored JSON fails to parse, every
	 * label keeps its layout text.
	 */
	private void initLabels() {
		PPTextView lpnPanelHeader = (PPTextView) findViewById(R.id.searchByLpnPanelHeader);
		PPTextView ticketPanelHeader = (PPTextView) findViewById(R.id.searchByTicketPanelHeader);
		PPTextView vinPanelHeader = (PPTextView)findViewById(R.id.searchByVinPanelHeader);
		Button searchBtn = (Button) findViewById(R.id.searchButton);
		try {
			JSONObject rmcStrings = new JSONObject(AppData.getString("RMC_PAY_STRINGS"));
			if (rmcStrings.has(SEARCH_BY_TICKET_PANEL_HEADER))
				ticketPanelHeader.setText(rmcStrings
						.getString(SEARCH_BY_TICKET_PANEL_HEADER));
			if (rmcStrings.has(SEARCH_BY_TICKET_PANEL_LABEL))
				citationNumberText.setHint(rmcStrings
						.getString(SEARCH_BY_TICKET_PANEL_LABEL));
			if (rmcStrings.has(SEARCH_BY_LPN_PANEL_HEADER))
				lpnPanelHeader.setText(rmcStrings.getString(SEARCH_BY_LPN_PANEL_HEADER));
			if (rmcStrings.has(SEARCH_BY_LPN_PANEL_LABEL))
				lpnText.setHint(rmcStrings.getString(SEARCH_BY_LPN_PANEL_LABEL));
			if (rmcStrings.has(SEARCH_BY_VIN_PANEL_HEADER))
				vinPanelHeader.setText(rmcStrings.getString(SEARCH_BY_VIN_PANEL_HEADER));
			if (rmcStrings.has(SEARCH_BY_VIN_PANEL_LABEL))
				vinText.setHint(rmcStrings.getString(SEARCH_BY_VIN_PANEL_LABEL));
			if (rmcStrings.has(SEARCH))
				searchBtn.setText(rmcStrings.getString(SEARCH));
		} catch (JSONException e) {
			PLog.e(TAG, e.getMessage());
		}

	}

	/**
	 * Reverses the delayed swap in searchForViolations. INVISIBLE keeps the web view laid out, so
	 * it can load BASE_URL behind the form.
	 */
	private void hideWebView() {
		scrollView.setVisibility(View.VISIBLE);
		webview.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.GONE);
		menuButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The loop does not stop at a match, so the last state whose abbr equals the operator default
	 * (for example "CA") is selected; with no match, the spinner keeps its current position.
	 */
	private void setDefaultState() {
		String defaultState = MobileApp.getOperatorSettings().getDefaultState();
		for (int i = 0; i < adapter.getCount(); i++) {
			PState state = adapter.getItem(i);
			if (state != null && state.getAbbr().equals(defaultState))
				stateSpinner.setSelection(i);
		}
	}

	public void onScanTicketClick(View view) {
		openCameraActivity();
	}

	/**
	 * The barcode scan result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
	 */
	private void openCameraActivity() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setPrompt(Strings.get(SCB_HELP_LABEL));
		integrator.setCaptureActivity(CaptureActivity.class);
		integrator.setOrientationLocked(false);
		integrator.initiateScan();
	}

	/**
	 * Disabled fields stay as empty strings, so they never reach the request.
	 */
	public void searchPressed(View vw) {
		String citationNumber = "";
		String lpn="";
		String stateId="";
		String vin = "";
		if (this.enabledFields.contains("number")) {
			citationNumber = citationNumberText.getText().toString().trim();
		}
		if (this.enabledFields.contains("lpn")) {
			lpn = lpnText.getText().toString().trim();
			PState state = (PState) stateSpinner.getItemAtPosition(stateSpinner
					.getSelectedItemPosition());
			// stateId is read whenever plate search is enabled, even with an empty plate;
			// searchForViolations then drops it.
			stateId = String.valueOf(state.getId());
		}
		if (this.enabledFields.contains("vin")) {
			vin = vinText.getText().toString().trim();
		}

		// A selected state alone does not count as input: with an empty number, plate and VIN,
		// only the alert shows.
		if (("").equals(citationNumber) && ("").equals(lpn) && ("").equals(vin)) {
			ViewUtils.alert(this, Strings.get(CITPAY_INVALID_FORM_TITLE), Strings.get(CITPAY_INVALID_FORM_MESSAGE));
		} else {
			this.searchForViolations(citationNumber, lpn, stateId,vin);
		}

	}

	/**
	 * Also called from the scan result with null plate, state and VIN, so each value is checked
	 * for null before use.
	 */
	public void searchForViolations(final String citationNumber,
									final String lpn, final String stateId, final String vin) {
		showSpinner(Strings.get(R.string.loading));
		PRestService.searchForViolations(new HashMap<String, String>() {
			{
				if (enabledFields.contains("number") && citationNumber != null
						&& !("").equals(citationNumber)) {
					put("violationNumber", citationNumber);
				}

				// Plate and state are sent only as a pair; either one empty drops both.
				if (enabledFields.contains("lpn") && lpn != null && !("").equals(lpn) && stateId != null && !("").equals(stateId)) {
					put("lpn", lpn);
					put("stateId", stateId);
				}

				if(enabledFields.contains("vin") && vin != null && !("").equals(vin)) {
					put("vin", vin);
				}
			}
		}, response -> {
			hideSpinner();
			runOnUiThread(() -> {
				// The query sits after '#', in the URL fragment. A citation "A 12" gives
				// ticketnumber=A%2012&violationid=A%2012&violationnumber=A%2012&, then operatorid
				// and parkerid, with no trailing '&'.
				url = BASE_URL + "#results?parkingapprequest=1&";
				if (enabledFields.contains("number") && citationNumber != null
						&& !("").equals(citationNumber)) {
					url += "ticketnumber=" + Uri.encode(citationNumber) + "&";
					url += "violationid=" + Uri.encode(citationNumber) + "&";
					url += "violationnumber=" + Uri.encode(citationNumber) + "&";
				}

				if (enabledFields.contains("lpn") && lpn != null && !("").equals(lpn) && stateId != null && !("").equals(stateId)) {
					url += "lpn=" + Uri.encode(lpn) + "&";
					// stateId is the decimal form of a PState id, so it is not encoded.
					url += "stateid=" + stateId + "&";
				}

				if(enabledFields.contains("vin") && vin != null && !("").equals(vin)) {
					url+= "vin="+Uri.encode(vin)+"&";
				}

				url += "operatorid=" + Whitelabel.getId() + "&";
				url += "parkerid=" + AppData.getString("PARKER_ID");
				webview.loadUrl(url, true);
				PLog.i("Loading rmc view: " + url);
				// Created inside runOnUiThread, this Handler posts to the main looper; the form
				// stays visible for 800 ms while the results page starts loading, and then the
				// views swap.
				new Handler().postDelayed(() -> {
					scrollView.setVisibility(View.GONE);
					webview.setVisibility(View.VISIBLE);
					backButton.setVisibility(View.VISIBLE);
					menuButton.setVisibility(View.GONE);
					hideSpinner();
				}, 800L);

			});
		}, error -> {
			hideSpinner();
			// The fallback message comes from the RMC string set, not from the regular Strings
			// table.
			ViewUtils.showApiErrorMessage(error,
					Strings.get(CITPAY_INVALID_FORM_TITLE),
					Strings.getRmcPayString(NOVIOLOATION_ERRORMSG));
		});

	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// This returns null for request codes other than the scanner's, which sends picker and web
		// view results past the scan branch.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
				resultCode, intent);

		Uri[] results = null;

		if ((requestCode == IntentIntegrator.REQUEST_CODE && result != null)) {
			String contents = result.getContents();
			// A cancelled scan has null contents, which clears the field without searching.
			citationNumberText.setText(contents);
			if (contents != null && !contents.isEmpty())
				this.searchForViolations(citationNumberText.getText()
						.toString().trim(), null, null,null);

			// Scan results stop here, so they never reach the file-upload handling.
			return;
		} else if ((resultCode == IntentIntegrator.REQUEST_CODE && result == null)) {
			Toast.makeText(getApplicationContext(), "Unable to scan ticket",
					Toast.LENGTH_SHORT).show();
		}
		
		boolean isCamera = false;

		if (requestCode == EXTERNAL_INPUT_FILE_REQUEST_CODE) {
			try {
				// A camera capture with EXTRA_OUTPUT returns RESULT_OK (-1) with no intent, or an
				// intent without data, so the photo is read back from the path saved when the picker
				// was opened.
				if ((intent == null || (intent.getData() == null && intent.getClipData() == null)) && resultCode == RESULT_OK) {
					// If there is no data, then we may have taken a photo
					results = new Uri[]{Uri.fromFile(new File(mCameraPhotoPath))};
					isCamera = true;
				} else {
					// A single pick arrives as getData; a multi-select (allowed on API 18+)
					// arrives as ClipData, which replaces the single result.
					if (resultCode == RESULT_OK) {
						results = new Uri[]{intent.getData()};
					}
					if (intent != null && intent.getClipData() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						ClipData clipData = intent.getClipData();
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
				}
				// A cancelled picker leaves results null, so nothing is sent to the page.
				if(results != null){
					parseDocumentUpload(results,isCamera);
				}
			} catch (Exception e) {
				PLog.e(TAG, e.getMessage());
			}
		} else {
			// Other request codes are forwarded to the web view's own handling.
			webview.onActivityResult(requestCode, resultCode, intent);
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key release and consumed, so it always goes through onBackPressed.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void setHeading(String heading) {
		this.viewHeader.setText(heading);
	}
	
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}
	

	@SuppressLint("InlinedApi")
	public void showDocumentPickerDialog() 
	{
		Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo path is stored before the chooser launches, so a camera result that carries no
		// data can still be found.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

			// Create the File where the photo should go
			File photoFile = null;
		
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					// Error occurred while creating the File
					PLog.e(TAG, "Unable to create Image File "+ex.getMessage());
				}

				// Continue only if the File was successfully created
				if (photoFile != null) {
					mCameraPhotoPath = photoFile.getAbsolutePath();
					takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(photoFile));
				} else {
					// If the temp file cannot be created, the camera option is dropped and the
					// chooser offers only the content picker.
					takePictureIntent = null;
				}
			}

		// The main chooser target accepts any openable type; the camera intent is added through
		// EXTRA_INITIAL_INTENTS.
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");
			

		Intent[] intentArray;
		if (takePictureIntent != null) {
			intentArray = new Intent[] { takePictureIntent };
		} else {
			intentArray = new Intent[0];
		}

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Document Chooser");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

		startActivityForResult(chooserIntent,EXTERNAL_INPUT_FILE_REQUEST_CODE);
	}
	
	 /**
	  * Queries the DATA column of the Uri and returns the first row's value, which
	  * parseDocumentUpload uses as a file path.
	  */
	 private String getRealPathFromURI(Uri contentUri) {
	    Cursor cursor = null;
	    try {
	      String columnName = MediaStore.MediaColumns.DATA;
	      String[] proj = { columnName };
	      cursor = getContentResolver().query(contentUri, proj, null, null, null);
	      int column_index = cursor.getColumnIndexOrThrow(columnName);
	      cursor.moveToFirst();
	      return cursor.getString(column_index);
	    } finally {
	      if (cursor != null) {
	        cursor.close();
	      }
	    }
	  }

	private String getFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null,
					null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor
							.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}

	/**
	 * Each Uri is handled on its own: one too large or failing shows an alert and the loop moves
	 * on. Camera results always read mCameraPhotoPath.
	 */
	private void parseDocumentUpload(Uri[] imgPathArray, boolean fromCamera)  {
		if (imgPathArray != null) {
			for (Uri imgUri : imgPathArray) {
				String imgPath;
				try {
					File imgFile;
					if (!fromCamera) {
						imgPath = getRealPathFromURI(imgUri);
						imgFile = new File(imgPath);
					} else {
						imgFile = new File(mCameraPhotoPath);
					}
					
					if (imgFile.exists()) {
						double megaByte = 1024.0 * 1024.0;
						double maxLength = 3.0; //Max size in megabytes

						// The limit is 3 × 1,048,576 = 3,145,728 bytes; a file of exactly that
						// size passes, while 3,200,000 bytes (about 3.05 MB) triggers the size
						// alert.
						if (!(imgFile.length() / megaByte > maxLength)) {
							// Under the limit, the length fits an int, so the cast cannot
							// overflow.
							byte[] imgByte = new byte[(int) imgFile.length()];
							JSONArray imgJsonArray = new JSONArray();
							FileInputStream  imageInFile = new FileInputStream(imgFile);
							
							imageInFile.read(imgByte);
							imageInFile.close();
							// DEFAULT Base64 inserts line breaks, but JSONArray.toString escapes
							// them, so the JavaScript argument below stays a valid literal.
							String encImgStr = Base64.encodeToString(imgByte, Base64.DEFAULT);
							
							String imgName = this.getFileName(imgUri);
							
							JSONObject imgJsonObject = new JSONObject();
							imgJsonObject.put("file", encImgStr);
							// Concatenating with "" turns a null name into the text "null".
							imgJsonObject.put("fileName", imgName + "");
							imgJsonArray.put(imgJsonObject);
							String imageUpload = imgJsonArray.toString();
							
							// Each file is sent in its own setImageFile call, as a one-element
							// array of {file, fileName}.
							webview.loadUrl("javascript:setImageFile(" + imageUpload + ")");
							

						} else {
							ViewUtils.alert(this, Strings.get(R.string.error),
									getString(R.string.file_size_exceeded));
						}
					} else {
						ViewUtils.alert(this, Strings.get(R.string.error),
								getString(R.string.file_does_not_exist));
					}
				} catch (Exception e) {
					PLog.e(TAG, e.getMessage());
					ViewUtils.alert(this, Strings.get(R.string.error),
							getString(R.string.file_does_not_exist));
				}

			}
		}
	}
	
	

	@Override
	public void onBackPressed() {
		// The list is copied before goBack, so getCurrentIndex is the position before going back.
		WebBackForwardList backForwardList = webview.copyBackForwardList();
		if (webview.canGoBack()) {
			webview.goBack();

			// With history [BASE_URL, results] and the index at 1, going back would land on the
			// bare first page; instead, history is cleared, BASE_URL reloads and the form shows
			// again.
			if (backForwardList.getSize() >= 2
					&& backForwardList.getCurrentIndex() == 1) {
				webview.clearCache(true);
				webview.clearHistory();
				webview.loadUrl(BASE_URL);
				this.hideWebView();
			}
		} else {
			// With no web history, control goes to the activity's navigateBack.
			this.navigateBack();
		}
	}


	@Override
	public void onBackButtonClick(View vw) {
		// The on-screen back button takes the same path as the hardware back key.
		onBackPressed();
	}

	@Override
	public void onDownloadRequested(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
	}

	@Override
	public void onPageStarted(String url, Bitmap icon) {
		pageLoadTime = System.currentTimeMillis();
		
	}

	@Override
	public void onPageFinished(String url) {
		// An elapsed time of 2350 ms is logged as 2.35 seconds.
		long elapsed = System.currentTimeMillis() - pageLoadTime;
		PLog.i(TAG, "finished loading page in " + (elapsed / 1000.0) + " seconds");
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
		
		
	}

	@Override
	public void onExternalPageRequest(String url) {
		
	}

}
