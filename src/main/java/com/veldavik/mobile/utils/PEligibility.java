/*
 * Holds one row of an eligibility list, either an entry parsed from a JSON object or a header row
 * that carries only a name. The JSON constructor reads each string field, storing null when the
 * key is absent or JSON null, and reads type_name and rate only when discount_details is a nested
 * object. loadImage fetches the logo on an AsyncTask and, on success, stores the bitmap and asks
 * the stored adapter to refresh so the list redraws with it. Until a download succeeds the logo
 * getter returns null.
 */
package com.veldavik.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.veldavik.mobile.adapters.PEligibilityListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PEligibility {
	private JSONObject discount_details_JSON;
	private String partner_name;
	private Bitmap verification_type_logo;
	private String verification_type_logo_url;
	private String valid_from;
	private String valid_to;
	private String signup_instruction;
	private String verification_description;
	private String default_value;
	private String identifier;
	private String verification_id;
	private String headerName;
	/**
	 * True only for rows built with the header constructor, where every field other than
	 * headerName stays null.
	 */
	private boolean isHeader;
	private String type_name;
	private String rate;
	
	/**
	 * Kept so the background download can ask this adapter to redraw once the bitmap has arrived.
	 */
	private PEligibilityListAdapter eligibility_adapter;
	
	public Bitmap getVerificationType_logo() {
		return verification_type_logo;
	}

	public String getVerificationType_logo_url() {
		return verification_type_logo_url;
	}

	public String getPartner_name() {
		return partner_name;
	}

	public String getValid_from() {
		return valid_from;
	}

	public String getValid_to() {
		return valid_to;
	}

	public String getSignup_instruction() {
		return signup_instruction;
	}

	public String getVerificationDescription() {
		return verification_description;
	}
	
	public String getDefaultValue() {
		return default_value;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getVerification_id() {
		return verification_id;
	}

	public String getHeaderName() {
		return headerName;
	}

	public boolean isHeader() {
		return isHeader;
	}
	
	public JSONObject getDiscount_details_JSON() {
		return discount_details_JSON;
	}

	public String getType_name() {
		return type_name;
	}

	public String getRate() {
		return rate;
	}

	public PEligibility(JSONObject object) throws JSONException {
		this.partner_name = object.isNull("partner_name")?null:object.getString("partner_name");
		this.verification_type_logo_url = object.isNull("vt_logo")?null:object.getString("vt_logo");
		this.verification_description = object.isNull("verification_description")?null:object.getString("verification_description");
		this.valid_from = object.isNull("valid_from")?null:object.getString("valid_from");
		this.valid_to = object.isNull("valid_to")?null:object.getString("valid_to");
		this.default_value = object.isNull("default")?null:object.getString("default");
		this.identifier = object.isNull("identifier")?null:object.getString("identifier");
		this.verification_id = object.isNull("verification_id")?null:object.getString("verification_id");
		
		// A discount_details value that is not an object, such as a string or an array, leaves
		// discount_details_JSON, type_name and rate all null.
		Object discountDetailsVal = object.isNull("discount_details")?null:object.get("discount_details");
		if(discountDetailsVal instanceof JSONObject) {
			this.discount_details_JSON = (JSONObject)discountDetailsVal;
			type_name = discount_details_JSON.isNull("type_name")?null:discount_details_JSON.getString("type_name");
			rate = discount_details_JSON.isNull("rate")?null:discount_details_JSON.getString("rate");
		}
		this.signup_instruction = object.isNull("signup_instruction")?null:object.getString("signup_instruction");
	}

	public PEligibility(String headerName){
		this.headerName = headerName;
		this.isHeader = true;
	}
	
	/**
	 * The adapter is stored before the task starts so onPostExecute can use it; a null or empty
	 * URL starts no request, and each call starts a new download.
	 */
	public void loadImage(PEligibilityListAdapter eligibility_adapter){
		this.eligibility_adapter = eligibility_adapter;
		if(this.verification_type_logo_url != null && !this.verification_type_logo_url.equals("")){
			ImageLoadTask task = new ImageLoadTask();
			task.execute(this.verification_type_logo_url);
		}
	}
	
	/**
	 * doInBackground runs off the main thread and onPostExecute runs on it, so the bitmap field
	 * and the adapter are only touched on the UI thread.
	 */
	private class ImageLoadTask extends AsyncTask<String, String, Bitmap>{
	    @Override
	    protected Bitmap doInBackground(String... url) {
	        try {
				// Any exception here becomes a null result, which onPostExecute logs as a failure.
				return getBitmapFromURL(url[0]);
			} catch(Exception ex) {
				ex.printStackTrace();
				return null;
			}
	    }
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // A null bitmap covers both a failed connection and data that BitmapFactory could not
	        // decode; in either case the old logo value is kept.
	        if(bitmap != null){
	        	PLog.i("ImageLoadTask", "Successfully loaded image");
                verification_type_logo = bitmap;
                if(eligibility_adapter != null){
                	eligibility_adapter.notifyDataSetChanged();
                }
	        }
	        else{
	        	PLog.e("ImageLoadTask", "Failed to load image");
	        }
	    }
	    /**
	     * Returns null on IOException, and also when decodeStream cannot decode the bytes it
	     * received.
	     */
	    Bitmap getBitmapFromURL(String src) {
	        try {
	            URL url = new URL(src);
	            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	            connection.setDoInput(true);
	            connection.connect();
	            InputStream input = connection.getInputStream();
	            Bitmap myBitmap = BitmapFactory.decodeStream(input);
	            input.close();
	            connection.disconnect();
	            return myBitmap;
	        } catch (IOException e) {
	        	e.printStackTrace();
	            return null;
	        }
	    }
	}
}
