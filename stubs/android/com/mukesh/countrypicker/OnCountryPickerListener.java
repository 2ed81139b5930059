// Stand-in for the CountryPicker library (not served): told which country was picked.
package com.mukesh.countrypicker;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
