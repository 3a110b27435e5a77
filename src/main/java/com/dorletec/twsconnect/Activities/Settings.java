package com.dorletec.twsconnect.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.ToggleButton;

import com.evnobex.twsconnect.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the camera toggle and company ID and lists employees. The result is RESULT_OK only when a
 * non-empty company ID differs from the stored one, and RESULT_CANCELED when it is unchanged. An
 * empty ID keeps the activity open.
 */
public class Settings extends Activity {

	String toggleValue;
	String companyID;
	String appID;
	String originalValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_view);
		Log.v("TWSConnect","--- we're in the settings Class.");
		
		// prefs management for the app
		SharedPreferences myPrefs = this.getSharedPreferences("com.dorletec.twsconnect.preferences", MODE_PRIVATE);
		
		appID = myPrefs.getString("appID", "APP_ID_PLACEHOLDER");
		
		// let's set the value of the camera/manual button
		toggleValue = myPrefs.getString("useCamera", "N");
		
		// get a handle to the ToggleButton object
		ToggleButton useCameraToggle = (ToggleButton) findViewById(R.id.toggleCamera);
		
		// figure out what we need to set the current value to
		if (toggleValue.equals("Y")) {
			// Only "Y" and "N" are handled; any other stored value leaves the toggle in its layout
			// default state.
			useCameraToggle.setChecked(true);
		} else if (toggleValue.equals("N")) {
			useCameraToggle.setChecked(false);
		}
		
		// let's populate the company ID and display it in the appropriate location
		companyID = myPrefs.getString("companyID", "");
		EditText evCompanyID = (EditText) findViewById(R.id.typedCompanyID);
		evCompanyID.setText(companyID);
		
		// save the original value so a change can be detected on save
		originalValue = companyID;
		
		// we're going to display the user data
		try {
			// If companyInfo is null, too short, or slot 3 is not a Map, the exception is
			// swallowed and the list stays empty. The save button below is still wired.
			@SuppressWarnings("unchecked")
			Map<String, String> employees = (Map<String,String>)MainActivity.companyInfo[3];
			
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			
			// Row order follows the map's iteration order. An entry "42" -> "Ann" shows "Ann" over
			// "Employee ID: 42".
			for (String key : employees.keySet()) {
				Map<String, String> datum = new HashMap<String, String>(2);
				datum.put("name", employees.get(key));
				datum.put("empid", "Employee ID: "+key);
				data.add(datum);
			}

			SimpleAdapter adapter = new SimpleAdapter(this, data,
					android.R.layout.simple_list_item_2,
					new String[] {"name", "empid"},
					new int[] {android.R.id.text1,
							android.R.id.text2 });
			
		    ListView lvUsers = (ListView) findViewById(R.id.usersList);
		    lvUsers.setAdapter(adapter);
		    
		    lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
		    	public void onItemClick(AdapterView<?> parent, 
		    			View v, 
		    			int position, 
		    			long id)  
		    	{//build an alert dialog and display the selected item's values
		    		AlertDialog.Builder adb = new AlertDialog.Builder(Settings.this);

		        adb.setIcon(R.drawable.twslogo);
		        adb.setTitle("ListView OnClick");
		        // position indexes the same list given to the adapter, so the clicked row and its
		        // entry always match.
		        adb.setMessage("Selected Item is ... " + data.get(position).values().toString());
		        adb.setPositiveButton("Ok", null);
		        adb.show();
		    	}
		    });		    		    	
	} catch (Exception ex) {}
		
	// we're going to handle the save button
	Button saveButton = (Button) findViewById(R.id.saveSettings);
	
	// capture the activity context for the dialog
	final Context settings = this;
	
	// implement the listener
	saveButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Log.v("TWSConnect","A decision has to be made.");
	
			// prefs management for the app
			SharedPreferences myPrefs = getSharedPreferences("com.dorletec.twsconnect.preferences", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();					
			ToggleButton useCameraToggle = (ToggleButton) findViewById(R.id.toggleCamera);
			if (useCameraToggle.isChecked()) {
				prefsEditor.putString("useCamera", "Y");
			} else {
				prefsEditor.putString("useCamera", "N");
			}
			
			// grab the data about the company
			EditText evCompanyID = (EditText) findViewById(R.id.typedCompanyID);
			
			// let's do some validation here
			if (evCompanyID.getText().toString().matches("")) {
				
				// The editor is still committed at the end of onClick, so the camera setting is
				// saved even when the ID is rejected.
				Log.v("TWSConnect","Nothing typed in!!");
				
		        AlertDialog alertDialog;
		        alertDialog = new AlertDialog.Builder(settings).create();
		        alertDialog.setTitle("Nothing typed in!");
		        alertDialog.setMessage("You need to specify a Company ID.");
		        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			  		@Override
			  		public void onClick(DialogInterface dialog, int which) {
			  			// let the dialog close, do nothing else.
					}
			  	  });
		        alertDialog.setIcon(R.drawable.twslogo);
		        alertDialog.show();
		        
			} else {
				
				// check the 'before' value of companyID
				// to see if it has changed;
				// if it HAS, we'll reset, otherwise
				// we'll just leave the data unchanged.
				if (originalValue.equals(evCompanyID.getText().toString())) {
					
					Log.v("TWSConnect","--- the values are the same.");
					
					// The ID is unchanged, so the caller is told not to reset; the toggle value
					// still gets committed below.
					setResult(Activity.RESULT_CANCELED,getIntent());
					finish();
					
				} else {

					Log.v("TWSConnect","--- the values are DIFFERENT!");
				
					// Storing the new ID and returning RESULT_OK is what tells the caller to reset
					// its data.
					prefsEditor.putString("companyID", evCompanyID.getText().toString());
					setResult(Activity.RESULT_OK,getIntent());
					finish();
					
				}
				
			}
			
			// finish() does not return from this method, so this commit runs in every branch after
			// the result is set.
			prefsEditor.commit();
			
		}
		});
	
	}
	
}
