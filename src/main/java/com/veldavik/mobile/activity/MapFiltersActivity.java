/*
 * Builds a screen of map filter toggles from sections fetched from the server. Each response entry
 * becomes a MapFilterSection holding MapFilterOption objects, and each option starts either from
 * saved AppData settings or as enabled. buildMapFilterSections adds a header per section and a
 * toggle per option. Each toggle updates its option in place and saveFilterSettings writes the
 * whole shared list back to "MAP_FILTER_OPTIONS".
 */
package com.veldavik.mobile.activity;

import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.underscore.$;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFiltersActivity extends PActivity {

	/**
	 * Filled from the response, then read by both view building and saving; toggles change the
	 * options in it in place.
	 */
	private final ArrayList<MapFilterSection> mapFilterSections = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_filters);
		setupUI(findViewById(R.id.parent));

		getMapFilters();
	}

	private void getMapFilters() {
		showSpinner(Strings.get(R.string.loading));
		PRestService.getMapFilters(response -> {
			hideSpinner();
			try {
				// A JSONException from any entry skips the view build below and shows an error;
				// sections parsed before it stay in the list.
				for(JSONObject option : JSONUtils.jsonArrayToList(response.getJSONArray("data"))) {
					mapFilterSections.add(new MapFilterSection(option));
				}

				// Views are built on the UI thread only after all sections have been parsed.
				runOnUiThread(this::buildMapFilterSections);
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		}, error -> {
			hideSpinner();
			// A request error builds no sections and only shows the no-filters label.
			setViewVisibility(findViewById(R.id.noFiltersLabel), true);
		});
	}

	private void buildMapFilterSections() {
		LinearLayout sectionContainer = findViewById(R.id.filterSectionsContainer);
		int paddingX = getResources().getDimensionPixelOffset(R.dimen.form_padding);
		int paddingY = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);

		for(MapFilterSection section : mapFilterSections) {
			PPTextView sectionHeader = new PPTextView(this);

			// The resource-only setTextAppearance exists from API 23 (M); older versions need the
			// Context form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				sectionHeader.setTextAppearance(R.style.label_style);
			} else {
				//noinspection deprecation
				sectionHeader.setTextAppearance(this, R.style.label_style);
			}

			sectionHeader.setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
			sectionHeader.setText(section.getLabel().toUpperCase());
			sectionContainer.addView(sectionHeader);

			for(MapFilterOption option : section.getFilterOptions()) {
				ToggleSetting filterOptionToggle = new ToggleSetting(this);

				int paddingBottom = 0;
				// Only the last option of each section gets a bottom margin, equal to the
				// horizontal padding, and only when there are two or more sections. With 2
				// sections of 3 options, each third option gets it. The match is by reference, as
				// MapFilterOption keeps the default equals.
				if(mapFilterSections.size() > 1 && option.equals($.last(section.getFilterOptions()))) {
					paddingBottom = paddingX;
				}

				// The cast expects the toggle container to sit in a RelativeLayout.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) filterOptionToggle.getContainer().getLayoutParams();
				layoutParams.setMargins(paddingX, paddingY, 0, paddingBottom);
				filterOptionToggle.getLabel().setTypeface(ViewUtils.getDefaultTypeFace(this));
				filterOptionToggle.getLabel().setText(option.getLabel());
				filterOptionToggle.getField().setEnabled(option.isEnabled());
				// Each toggle updates its option first so the save below writes the new state.
				filterOptionToggle.getField().setOnToggleCallback(enabled -> {
					option.setEnabled(enabled);
					try {
						saveFilterSettings();
					} catch (JSONException ex) {}
				});

				sectionContainer.addView(filterOptionToggle);
			}
		}
	}

	/**
	 * Writes every section and option each time, replacing the old value, e.g.
	 * [{"name":"s","options":[{"name":"o","enabled":true}]}].
	 */
	private void saveFilterSettings() throws JSONException {
		JSONArray mapFilterSettings = new JSONArray();
		for(MapFilterSection section : mapFilterSections) {
			JSONObject sectionSettings = new JSONObject();
			sectionSettings.put("name", section.getName());
			JSONArray sectionOptions = new JSONArray();
			for(MapFilterOption option : section.getFilterOptions()) {
				JSONObject optionSettings = new JSONObject();
				optionSettings.put("name", option.getName());
				optionSettings.put("enabled", option.isEnabled());
				sectionOptions.put(optionSettings);
			}
			sectionSettings.put("options", sectionOptions);
			mapFilterSettings.put(sectionSettings);
		}
		AppData.setString("MAP_FILTER_OPTIONS", mapFilterSettings.toString());
	}

	private class MapFilterSection {
		private final ArrayList<MapFilterOption> filterOptions = new ArrayList<>();
		private String label;
		private String name;

		/**
		 * Takes section label and name, then gives each option its saved state, looked up by
		 * section name and then option name.
		 */
		MapFilterSection(JSONObject filterSectionData) throws JSONException {
			this.label = filterSectionData.getString("label");
			this.name = filterSectionData.getString("name");

			// Saved settings are reloaded once for each section built.
			HashMap<String, HashMap<String, Boolean>> settings = Utils.loadMapFilterSettings();
			for(JSONObject option : JSONUtils.jsonArrayToList(filterSectionData.getJSONArray("options"))) {
				// This local name is the option's; this.name stays the section's.
				String name = option.getString("name");

				boolean isEnabled = true;
				// Defaults to enabled when there is no saved entry, or always when the activity
				// was started with tutorialFlow true.
				if(!activityParams.getBoolean("tutorialFlow", false) && settings.containsKey(this.name) && settings.get(this.name).containsKey(name)) {
					isEnabled = settings.get(this.name).get(name);
				}

				this.filterOptions.add(new MapFilterOption(option.getString("label"), name, isEnabled));
			}
        }

		ArrayList<MapFilterOption> getFilterOptions() {
			return filterOptions;
		}

		public String getLabel() {
			return label;
		}

		public String getName() {
			return name;
		}
	}

	private class MapFilterOption {
		private final String label;
		private final String name;
		private boolean enabled;

		MapFilterOption(String label, String name, boolean enabled) {
			this.label = label;
			this.name = name;
			this.enabled = enabled;
		}

		public String getLabel() {
			return label;
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
