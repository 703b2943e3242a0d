/*
 * Builds one list row per country entry from a resource array. On a tap it returns that entry's
 * name and dialling code to the caller and closes. Each entry is a "name,code" string, split on
 * commas both for the label and for the result.
 */
package org.solsavia.miniu.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.solsavia.miniu.R;
import org.solsavia.miniu.model.SortModel;

/**
 * Lists the countries of R.array.countries with their dialling codes and returns the tapped one
 * as a SortModel under "area".
 */
public class ChooseCountryActivity extends DldqActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_list_layout);
		mBackBtn = (ImageView) findViewById(R.id.dldq_actionbar_back);
		mBackBtn.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.dldq_actionbar_title);
		mTitle.setText(R.string.choose_country_title_str);
		mNextView = (TextView) findViewById(R.id.dldq_actionbar_right);
		mNextView.setVisibility(View.GONE);

		final String[] countries = getResources().getStringArray(R.array.countries);
		String[] labels = new String[countries.length];
		for (int i = 0; i < countries.length; i++) {
			// parts[0] is the name and parts[1] the code, so every entry needs at least one comma;
			// for example "Chile,56" gives the name Chile and the code 56 in the label format.
			String[] parts = countries[i].split(",");
			labels[i] = getString(R.string.choose_country_result_str, parts[0], parts[1]);
		}
		ListView list = (ListView) findViewById(R.id.choose_country_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Re-splitting the tapped entry by position works because the rows were built in
				// the same order as countries.
				String[] parts = countries[position].split(",");
				SortModel area = new SortModel();
				area.setName(parts[0]);
				area.setNumber(parts[1]);
				// Leaving with the back button finishes through the base class and returns no
				// "area" extra.
				setResult(RESULT_OK, new Intent().putExtra("area", area));
				finish();
			}
		});
	}
}
