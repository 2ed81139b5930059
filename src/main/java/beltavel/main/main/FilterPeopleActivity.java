/*
 * Lets the user edit the people-search filters: age range, topic tags, gender, ordering, country
 * and city matching. onCreate loads saved values from default SharedPreferences into the widgets.
 * Radio-button changes are put into the shared editor at once, but only written when
 * storePreferences applies it. Leaving by back or the up arrow runs validateTopics and then
 * validateZone. On success, storePreferences saves everything, sets RESULT_OK and posts it to the
 * server as "savePref" before the screen finishes.
 */
package beltavel.main.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.OnCountryPickerListener;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import com.google.android.material.textfield.TextInputLayout;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import api.ApiRequest;
import beltavel.main.R;
import beltavel.main.alerts.Alert;

public class FilterPeopleActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Chosen topics; at least three are needed before the screen can be left.
     */
    private TagContainerLayout tagContainer;
    /**
     * Box where one topic is typed; its watcher keeps a single leading '#'.
     */
    private EditText topicsInput;
    /**
     * Built in code and added to a placeholder; its selected ends become the saved minimum and
     * maximum age.
     */
    private RangeSeekBar<Integer> rangeSeekbar;
    /**
     * One editor for the whole screen, so radio puts pile up and are applied with everything else
     * in storePreferences; an unsaved exit drops them.
     */
    private SharedPreferences.Editor editor;
    private CheckBox matchingInterestsCheck;
    /**
     * When checked, the city box must not be blank to leave.
     */
    private CheckBox matchingZoneCheck;
    private EditText zoneInput;
    private TextInputLayout tilZone;
    /**
     * Shows a country name or the all-countries label, and that label is stored as "all".
     */
    private EditText countryInput;
    SharedPreferences prefs;

    /**
     * Confirming saves and closes even though topic text is still typed, once the zone check
     * passes. Cancelling leaves the user on the screen.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (validateZone())
                        saveAndFinish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * super is never called, so back closes the screen only through saveAndFinish after both
     * checks pass.
     */
    @Override
    public void onBackPressed() {
        if (validateTopics() && validateZone())
            saveAndFinish();
    }

    /**
     * storePreferences calls setResult before finish, which the result needs in order to reach the
     * caller.
     */
    private void saveAndFinish() {
        storePreferences();
        finish();
    }


    /**
     * Asked when enough tags exist but the box still holds text beyond '#'; both answers go to
     * dialogClickListener.
     */
    private void confirmSaveFilters() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.saveFiltersAnyway)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Has three outcomes. With fewer than 3 tags it opens the Alert activity and returns false.
     * With enough tags and more than "#" in the box, for example 4 tags and "#music", it asks for
     * confirmation and returns false, and saving then happens from the dialog. With enough tags
     * and exactly "#", it returns true.
     */
    private Boolean validateTopics() {
        if (tagContainer.getTags().size() < 3) {
            Intent i = new Intent(this, Alert.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String message = this.getResources().getString(R.string.incompleteTopics);
            String title = this.getResources().getString(R.string.incomplete);

            i.putExtra("message", message);
            i.putExtra("title", title);

            startActivity(i);
        } else if (!topicsInput.getText().toString().equals("#")) {
            confirmSaveFilters();
            return false;
        } else
            return true;
        // Reached only from the fewer-than-three-tags branch.
        return false;
    }

    /**
     * Blocks only when city matching is checked and the city is blank after trimming. The dialog
     * can't be cancelled, and its OK button just closes it.
     */
    private Boolean validateZone() {
        if (zoneInput.getText().toString().trim().isEmpty() && matchingZoneCheck.isChecked()) {
            zoneInput.setError(getResources().getString(R.string.cant_be_empty));
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
            aBuilder.setMessage(getString(R.string.write_area)).setCancelable(false)
                    .setPositiveButton(getString(R.string.colorpicker_dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            AlertDialog alertDialog = aBuilder.create();
            alertDialog.show();
            return false;
        }
        return true;
    }


    /**
     * Gender, order, country, city and ages are read back from prefs, which already hold the
     * values storePreferences applied, since apply updates the in-memory copy at once. Topics and
     * the two checkboxes come straight from the widgets.
     */
    private void sendPreferences() {
        int[] ages = AppUtils.getAgeRangeForBirthday(prefs.getString("birthdayUser", ""));
        String onlyFrom = prefs.getString("filterPeopleFrom", "all");
        String filterCity = prefs.getString("filterCityFrom", "");
        String peopleTo = prefs.getString("people_list", "maleAndFemale");
        String orderPeople = prefs.getString("order_people", "by_last_conn");
        String username = prefs.getString("usernameUser", "");
        List<String> topicsEncoded = AppUtils.base64EncodeAll(tagContainer.getTags());

        Map<String, Object> postParamsObj = new HashMap<>();
        postParamsObj.put("orderBy", orderPeople);
        postParamsObj.put("isMatchingInterests", matchingInterestsCheck.isChecked());
        postParamsObj.put("isMatchingCity", matchingZoneCheck.isChecked());
        postParamsObj.put("filterCountry", onlyFrom);
        // The city key is left out entirely when no city is saved; otherwise it is Base64-encoded,
        // like each topic.
        if (!filterCity.isEmpty())
            postParamsObj.put("filterCity", AppUtils.base64Encode(filterCity));
        postParamsObj.put("username", username);
        postParamsObj.put("gender", peopleTo);
        postParamsObj.put("topics", topicsEncoded);
        // Ages fall back to the birthday-based range when none is saved and are sent as strings.
        postParamsObj.put("minAge", "" + prefs.getInt("prefMinAgeFilter", ages[0]));
        postParamsObj.put("maxAge", "" + prefs.getInt("prefMaxAgeFilter", ages[1]));

        ApiRequest.send(this, postParamsObj, "savePref");
    }

    /**
     * The country label equal to the all-countries string is stored as "all", and any other text
     * is stored as the country name. "only_blocked_people" is always reset to false, and
     * "first_config_interest" is set to true. apply also writes the gender and order puts queued
     * earlier by the radio listeners.
     */
    private void storePreferences() {
        editor.putBoolean("onlySimilarInterests", matchingInterestsCheck.isChecked());
        editor.putBoolean("matchingCities", matchingZoneCheck.isChecked());
        editor.putInt("prefMinAgeFilter", rangeSeekbar.getSelectedMinValue());
        editor.putInt("prefMaxAgeFilter", rangeSeekbar.getSelectedMaxValue());
        editor.putBoolean("only_blocked_people", false);
        // The TreeSet sorts the tags and drops duplicates, matching the sorted order used when
        // they are loaded.
        editor.putStringSet("topicsUser", new TreeSet(tagContainer.getTags()));
        editor.putString("filterPeopleFrom", !countryInput.getText().toString().equals(getString(R.string.allCountries)) ? countryInput.getText().toString() : "all");
        editor.putString("filterCityFrom", zoneInput.getText().toString().trim());
        editor.putBoolean("first_config_interest", true);
        editor.apply();

        setResult(RESULT_OK);
        sendPreferences();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters_people);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        String birthday = prefs.getString("birthdayUser", "");
        // Sets the slider bounds by the user's age: under 18 gives 14–25, over 25 gives 18–90, and
        // 18 to 25 gives 14–90. For example, age 30 gives 18–90.
        int age = Integer.parseInt(AppUtils.getAgeFromBirthday(birthday));
        rangeSeekbar = new RangeSeekBar<>(this);
        if (age < 18)
            rangeSeekbar.setRangeValues(14, 25);
        else if (age > 25)
            rangeSeekbar.setRangeValues(18, 90);
        else
            rangeSeekbar.setRangeValues(14, 90);

        int[] ages = AppUtils.getAgeRangeForBirthday(birthday);
        // Saved choices win; otherwise the birthday-based default range is used.
        rangeSeekbar.setSelectedMinValue(prefs.getInt("prefMinAgeFilter", ages[0]));
        rangeSeekbar.setSelectedMaxValue(prefs.getInt("prefMaxAgeFilter", ages[1]));
        rangeSeekbar.setTextAboveThumbsColor(R.color.black);
        FrameLayout layout = findViewById(R.id.seekbar_placeholder);
        layout.addView(rangeSeekbar);
        rangeSeekbar.setTextAboveThumbsColor(ContextCompat.getColor(this, R.color.textColorPrimary));

        tagContainer = findViewById(R.id.tagcontainerLayout);
        // Loaded through a TreeSet so the tags appear sorted.
        tagContainer.setTags(new ArrayList(new TreeSet(prefs.getStringSet("topicsUser", new TreeSet<String>()))));
        // remove a tag when its cross is clicked
        tagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
                tagContainer.removeTag(position);
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }
        });

        topicsInput = findViewById(R.id.topics);
        // Keeps the box as one leading '#' followed by lowercase letters, digits or '&'. For
        // example, "#ab#" becomes "#ab", and typing "A" after "#ab" is undone back to "#ab" with
        // an error shown.
        topicsInput.addTextChangedListener(new TextWatcher() {
            String previousText;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // An emptied box gets "#" back, and text not starting with '#' loses its first
                // character.
                if (str.length() == 0)
                    s.append("#");
                else if (!str.startsWith("#"))
                    s.delete(0, 1);
                // allow only one '#', at the start
                str = s.toString();
                if (str.length() > 1) {
                    // The search starts at 1 so the leading '#' is skipped. Only one extra '#' is
                    // removed here, but the delete runs this watcher again, which catches any
                    // further one.
                    int pos = str.indexOf("#", 1);
                    if (pos > 0)
                        try {
                            s.delete(pos, pos + 1);
                        } catch (Exception e) {

                        }
                }

                if (s.length() > 0 && !s.toString().matches("[a-z0-9&#]*")) {
                    // Copied first because s.clear() runs this watcher again, and its
                    // beforeTextChanged overwrites previousText with the rejected text.
                    String textBeforeEdit = previousText;
                    s.clear();
                    if (!textBeforeEdit.isEmpty())
                        s.append(textBeforeEdit);
                    else
                        topicsInput.setText("#");

                    topicsInput.setError(FilterPeopleActivity.this.getResources().getString(R.string.hastags_allowed));
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        AppCompatTextView addTopic = findViewById(R.id.add_topic);
        addTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs at least '#' plus one character. The box is then emptied, and the watcher
                // puts "#" back.
                if (topicsInput.getText().toString().length() >= 2) {
                    tagContainer.addTag(topicsInput.getText().toString());
                    topicsInput.setText("");
                }
            }
        });


        RadioGroup toGender = findViewById(R.id.filterGender);
        RadioGroup orderPeople = findViewById(R.id.orderPeople);

        String peopleToYou = prefs.getString("people_list", "maleAndFemale");
        LinearLayout orderPeopleLL = findViewById(R.id.orderPeopleLL);

        // Any saved value other than "male" or "female" selects both genders.
        switch (peopleToYou) {
            case "male":
                toGender.check(R.id.men);
                break;
            case "female":
                toGender.check(R.id.women);
                break;
            default:
                toGender.check(R.id.women_and_men);
                break;
        }

        String orderPeopleChecked = prefs.getString("order_people", "by_last_conn");
        // With no default case, an unknown saved value leaves no ordering button checked.
        switch (orderPeopleChecked) {
            case "by_reputation":
                orderPeople.check(R.id.byReputationPeople);
                break;
            case "by_last_conn":
                orderPeople.check(R.id.byLastConnPeople);
                break;

        }

        // Writes only into the shared editor; nothing is saved until storePreferences applies it.
        toGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.women_and_men)
                    editor.putString("people_list", "maleAndFemale");
                else if (i == R.id.women) {
                    editor.putString("people_list", "female");
                } else if (i == R.id.men) {
                    editor.putString("people_list", "male");
                }
            }
        });

        orderPeople.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.byReputationPeople)
                    editor.putString("order_people", "by_reputation");
                else if (i == R.id.byLastConnPeople)
                    editor.putString("order_people", "by_last_conn");
            }
        });

        countryInput = findViewById(R.id.country);
        countryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CountryPicker picker =
                        new CountryPicker.Builder()
                                .with(FilterPeopleActivity.this)
                                .listener(new OnCountryPickerListener() {
                                    @Override
                                    public void onSelectCountry(Country country) {
                                        countryInput.setText(country.getName());
                                    }
                                }).build();
                // Puts an all-countries entry at index 0 of the list the picker returns, reusing
                // the first country's code. Its name is the label that storePreferences turns into
                // "all".
                Country allCountries = new Country();
                allCountries.setCode(picker.getAllCountries().get(0).getCode());
                allCountries.setName(getString(R.string.allCountries));
                picker.getAllCountries().add(0, allCountries);
                picker.showDialog(FilterPeopleActivity.this);
            }
        });

        matchingInterestsCheck = findViewById(R.id.matchingInterests);
        matchingZoneCheck = findViewById(R.id.matchingZoneCB);
        tilZone = findViewById(R.id.tilZone);
        zoneInput = findViewById(R.id.zone);

        boolean matchingInterests = prefs.getBoolean("onlySimilarInterests", false);
        boolean matchingCities = prefs.getBoolean("matchingCities", false);

        if (matchingInterests) matchingInterestsCheck.setChecked(true);
        // The city box is shown and checked only when the saved flag is set and
        // showSubscriptionDialog(false, ...) returns true.
        if (matchingCities && AppUtils.showSubscriptionDialog(false, this)) {
            tilZone.setVisibility(View.VISIBLE);
            matchingZoneCheck.setChecked(true);
        }

        String filterCity = prefs.getString("filterCityFrom", "");
        zoneInput.setText(filterCity);

        matchingInterestsCheck.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus flips the checked state.
                if (b)
                    matchingInterestsCheck.setChecked(!matchingInterestsCheck.isChecked());
            }
        });

        matchingZoneCheck.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Flips the box on focus gain, but only when showSubscriptionDialog(true, ...)
                // returns true.
                if (AppUtils.showSubscriptionDialog(true, FilterPeopleActivity.this) && b) {
                    if (matchingZoneCheck.isChecked())
                        matchingZoneCheck.setChecked(false);
                    else
                        matchingZoneCheck.setChecked(true);
                }
            }
        });

        matchingZoneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // When showSubscriptionDialog returns false, the box is forced back to unchecked.
                // That calls this listener again with false, and the city field is then hidden.
                if (AppUtils.showSubscriptionDialog(true, FilterPeopleActivity.this)) {
                    if (b) {
                        tilZone.setVisibility(View.VISIBLE);
                        tilZone.requestFocus();
                    } else
                        tilZone.setVisibility(View.GONE);
                } else
                    matchingZoneCheck.setChecked(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    // Handle the home button in the ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow uses the same checks as back and is consumed even when they fail, so the
        // screen stays open.
        if (id == android.R.id.home) {
            if (validateTopics() && validateZone())
                saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the saved country, with "all" shown as the all-countries label.
        String country = prefs.getString("filterPeopleFrom", "all").equals("all") ? getString(R.string.allCountries) : prefs.getString("filterPeopleFrom", "all");
        countryInput.setText(country);
    }


}
