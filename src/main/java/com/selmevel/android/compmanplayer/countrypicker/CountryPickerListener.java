/*
 * Callback through which a country picker reports the chosen country's name and code.
 */
package com.selmevel.android.compmanplayer.countrypicker;

/**
 * Told which country was picked: its name and its ISO 3166 two-letter code.
 */
public interface CountryPickerListener {
	public void onSelectCountry(String name, String code);
}
