/*
 * Shows the signed-in account's name, email, stored parker ID and, when linked, its Facebook
 * picture, fetching fresh data from the server each time the screen resumes. loadData calls the
 * account service on a worker thread, and parseLoadResponse reads the fields and posts the view
 * updates to the UI thread, choosing among the update button, the picture and the link panel.
 * Tapping the link control registers a Facebook login callback; a successful login loads the Graph
 * user, and linkFbToParker sends that user's fields to the server. parseSaveResponse then caches
 * them in AppData and hides the link controls. The other two buttons only open other screens.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PEligibility;
import com.veldavik.mobile.utils.PFacebookUserData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePreviewActivity extends PActivity {

	private final String birthday = "";
	private String emailaddress = "";
	private String id = "";
	private String first_name = "";
	private String last_name = "";
	private String gender = "";
	private String timezone = "";

	private ProgressDialog loadProgressDialog;
	private ProgressDialog facebookSignupDialog;
	private ProgressDialog saveProgressDialog;

	private TextView usernameTextView;
	private TextView emailText;
	private TextView passportIdText;
	private Button btnUpdate;
	private ProfilePictureView profilePictureView;
	private LoginButton buttonFbLink;
	private CallbackManager callbackManager;
	private LinearLayout linkFbView;
	private PFacebookUserData pFacebookUserData;
	private PEligibilityListAdapter activeDealListAdapter;
	private Boolean activeDealPresent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pFacebookUserData = PFacebookUserData.getInstance();
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.activity_profile_preview);
		super.setupUI(findViewById(R.id.parent));
		// No code in this class sets another result, so a caller started for a result always gets
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the screen after returning from
		// ProfileActivity, where the details may have been edited.
		loadData();
	}

	private void initComponents() {
		setMenuEnabled(true);

		usernameTextView = findViewById(R.id.username);
		emailText = findViewById(R.id.activity_profile_email_id);
		passportIdText = findViewById(R.id.passportIdText);
		btnUpdate = findViewById(R.id.update);
		profilePictureView = findViewById(R.id.profile_picture);
		linkFbView = findViewById(R.id.linkToFbView);
		buttonFbLink = findViewById(R.id.fbloginButton);

		facebookSignupDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.suw_fbsu_fb_progress));
		loadProgressDialog = ViewUtils.createProgressDialog(this,
				Strings.get(R.string.pfw_fetching_details));
		saveProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));
	}

	private void loadData() {
		loadProgressDialog.show();
		// The network call blocks, so it runs off the main thread, and parseLoadResponse also runs
		// on this worker thread.
		new Thread(() -> {
			PResponse response = PRestService.getAccountInfo();
			parseLoadResponse(response);
		}).start();
	}

	private void parseLoadResponse(final PResponse response) {

		final Runnable runError = () -> {
			dismissLoadDialog();
			ViewUtils.showApiErrorMessage();
		};

		// A null body means the request failed; runError dismisses the load dialog before showing
		// the generic API error.
		if (response.response == null) {
			runError.run();
			return;
		}

		try {
			if (response.response.getInt("status") == StatusCodes.SUCCESS) {

				// isNull is true both for a JSON null and for a missing key, so each field falls
				// back to "" and the later length checks never meet null; only a missing "data"
				// object or a non-numeric status throws JSONException into runError.
				final String firstName = (response.response.getJSONObject("data")
						.isNull("firstname")) ? "" : response.response.getJSONObject("data")
						.getString("firstname");
				final String lastName = (response.response.getJSONObject("data")
						.isNull("lastname")) ? "" : response.response.getJSONObject("data")
						.getString("lastname");
				final String email = (response.response.getJSONObject("data")
						.isNull("emailaddress")) ? "" : response.response.getJSONObject("data")
						.getString("emailaddress");
				final String fbId = (response.response.getJSONObject("data")
						.isNull("fb_id")) ? "" : response.response.getJSONObject("data")
						.getString("fb_id");

				runOnUiThread(() -> {
					// For "Ana" and "Li" this gives "Ana Li"; with an empty first name it gives
					// "Li" with no leading space.
					String accountUserName = firstName + (firstName.length() > 0 ? " " : "")
							+lastName;
					usernameTextView.setText(accountUserName);

					// When the operator disables Facebook login, the picture and link panel are
					// hidden and editing is offered through the update button.
					if (MobileApp.getOperatorSettings().isFbLoginEnabled() == false) {
						profilePictureView.setVisibility(View.GONE);
						btnUpdate.setVisibility(View.VISIBLE);
						linkFbView.setVisibility(View.GONE);


					} else {

						// Read permissions are set on the login button only when a Facebook access
						// token already exists.
						if (AccessToken.getCurrentAccessToken() != null) {
							PLog.i("requesting facebook permissions");
							buttonFbLink
									.setReadPermissions(Arrays.asList("public_profile", "email",
											"user_birthday", "user_friends"));
						}
						// A non-empty fb_id means the account is already linked: the ID and name
						// are cached and the picture is shown, but the update button stays visible
						// while the email is empty.
						if (!fbId.isEmpty()) {
							AppData.setString("FACEBOOK_ID", fbId);
							AppData.setString("FACEBOOK_NAME", accountUserName);
							profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
							profilePictureView.setVisibility(View.VISIBLE);

							if (email.length() > 0) {
								btnUpdate.setVisibility(View.GONE);
							} else {
								btnUpdate.setVisibility(View.VISIBLE);
							}
							linkFbView.setVisibility(View.GONE);

							runOnUiThread(() -> {
								initMenuHelper();
							});
						} else { // fb profile pic not visible
							profilePictureView.setVisibility(View.GONE);
							btnUpdate.setVisibility(View.VISIBLE);
							linkFbView.setVisibility(View.VISIBLE);

						}
					}
					emailText.setText(email);
					findViewById(R.id.activity_profile_email_row)
							.setVisibility(((email.length() == 0) ? View.GONE : View.VISIBLE));
					// The passport ID comes from local storage, not from this response.
					passportIdText.setText(AppData.getString("PARKER_ID"));

					dismissLoadDialog();

				});
			} else {
				runError.run();
			}
		} catch (JSONException e) {
			runError.run();
		}
	}

	private void parseEligibilityActiveResponse(final PResponse response) {

		Runnable runError = () -> {
			dismissLoadDialog();
			ViewUtils.showApiErrorMessage();
		};

		if (response.response == null) {
			runError.run();
			return;
		}

		try {
			if (response.response.getInt("status") == StatusCodes.SUCCESS) {
				JSONArray data = response.response.getJSONArray("data");

				dismissLoadDialog();

				PLog.i("Get user specific deals response", data.toString());
				updateUIwithUserDeals(data);
			} else if (response.response
					.getInt("status") == StatusCodes.NOT_FOUND) {

				dismissLoadDialog();
			} else {
				ViewUtils.showApiErrorMessage(response.response);
				dismissLoadDialog();
			}
		} catch (JSONException e) {
			dismissLoadDialog();
			ViewUtils.showApiErrorMessage();
		}
	}

	private void updateUIwithUserDeals(JSONArray data) throws JSONException {
		for (int i = 0; i < data.length(); i++) {
			JSONObject rec = data.getJSONObject(i);
			PEligibility eligibility = new PEligibility(rec);
			PLog.i("default value", eligibility.getDefaultValue());
			if (eligibility.getDefaultValue().equals("1")) {
				activeDealPresent = true;
				eligibility.loadImage(activeDealListAdapter);
				runOnUiThread(() -> {
					activeDealListAdapter.clear();
					activeDealListAdapter.add(eligibility);
					activeDealListAdapter.notifyDataSetChanged();
				});
			}
		}
		if (!activeDealPresent) {
			PEligibility noDeals = new PEligibility("No Active Deals Found");
			runOnUiThread(() -> {
				activeDealListAdapter.clear();
				activeDealListAdapter.add(noDeals);
				activeDealListAdapter.notifyDataSetChanged();
			});
		}
	}

	private void dismissLoadDialog() {
		try {
			// The null check covers setDialogsToNull having cleared the field, and any exception
			// from dismissing is swallowed.
			if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
				loadProgressDialog.dismiss();
			}
		} catch (Exception e) {
			// Safe to ignore
		}
	}

	public void onLinkToFbClick(View v) {

		onFbLogin();
	}

	/**
	 * Each call registers a fresh callback on the login button; only a successful login that also
	 * yields a non-null Graph user starts the server link, while cancel and error do nothing.
	 */
	private void onFbLogin() {
		PLog.i("Logging into Facebook");
		buttonFbLink
				.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {
						PLog.i("Returned from call into Facebook");
						pFacebookUserData.loadFbUser(graphUser -> {
							if (graphUser != null) {
								linkFbToParker();
							}
						});
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is handed to the Facebook callback manager only on RESULT_OK, after which the
		// login callback is registered again; any other result just closes the Facebook progress
		// dialog.
		if (resultCode == RESULT_OK) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
			PLog.i("fb session");
			this.onFbLogin();
		} else {
			dismissFacebookDialog();
		}
	}

	private void linkFbToParker() {
		saveProgressDialog.show();
		// The Facebook fields are copied into instance fields here on the worker thread and read
		// back by parseSaveResponse on the UI thread.
		new Thread(() -> {
			emailaddress = pFacebookUserData.getEmail();
			gender = pFacebookUserData.getGender();
			timezone = pFacebookUserData.getTimeZone();
			first_name = pFacebookUserData.getFirstName();
			last_name = pFacebookUserData.getLastName();
			id = pFacebookUserData.getFacebookId();

			PResponse response = PRestService.linkFbToParker(id, first_name, last_name,
					emailaddress, gender, timezone, "");
			parseSaveResponse(response);

		}).start();
	}

	private void parseSaveResponse(final PResponse response) {
		// Everything runs on the UI thread, and the save dialog is dismissed first so that any
		// error message that follows is not covered by it.
		runOnUiThread(() -> {

			try {
				if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
					saveProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (response.response == null) {
				ViewUtils.showApiErrorMessage();
				return;
			}
			try {
				if (response.response.getInt("status") == StatusCodes.SUCCESS) {
					AppData.setString("FACEBOOK_ID", id);
					// The cached name joins first and last name with a newline, while the
					// on-screen name below joins them with a space.
					AppData.setString("FACEBOOK_NAME", first_name + "\n" + last_name);
					AppData.setString("EMAIL_ADDRESS", emailaddress);

					btnUpdate.setVisibility(View.GONE);
					linkFbView.setVisibility(View.GONE);
					profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
					String accountUserName = first_name + (first_name.length() > 0 ? " " : "")
							+ last_name;
					usernameTextView.setText(accountUserName);
					runOnUiThread(() -> {
						initMenuHelper();
					});
				} else {
					ViewUtils.showApiErrorMessage(response.response);

				}
			} catch (Exception e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		});

	}

	private void dismissFacebookDialog() {
		try {
			if (facebookSignupDialog != null && facebookSignupDialog.isShowing()) {
				facebookSignupDialog.dismiss();
			}
		} catch (Exception e) {
			// Safe to ignore
		}
	}

	public void onUpdateButtonClick(View v) {
		startActivity(new Intent(this, ProfileActivity.class));
	}

	public void onEligibilityButtonClick(View view) {
		startActivity(new Intent(this, EligibilitySystemActivity.class));
	}

	@Override
	public void setDialogsToNull() {
		// Clearing these is why both dismiss helpers and parseSaveResponse check the dialogs for
		// null.
		loadProgressDialog = null;
		saveProgressDialog = null;
		facebookSignupDialog = null;
	}

}
