/*
 * Hosts the preference fragment inside the settings layout and closes the screen from its back
 * button. The multi-window override reports extra-large screens as multi-window.
 */
package br.com.beltavel.msx2cas.prefs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import br.com.beltavel.msx2cas.R;

public class SettingsActivity extends AppCompatActivity {

	// Extra-large screens are reported as multi-window mode
	@Override public boolean isInMultiWindowMode() {
		// The mask isolates the screen size class. A large screen (3) is below extra-large (4) and
		// returns false; extra-large returns true.
		return (getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Using replace rather than add puts a single new fragment into the container each time
        // the activity is created.
        fragmentTransaction.replace(R.id.fragmentSettings, new SettingsFragment());
        fragmentTransaction.commit();
        
        ImageButton backButton = findViewById(R.id.preferencesBackButton);
        backButton.setOnClickListener(v -> onBackButtonClicked(v));
	}

	private void onBackButtonClicked(View view) {
		finish();
	}

}
