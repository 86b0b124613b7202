/*
 * Hosts OptionsFragment as the whole content of the activity, and when the intent carries a flag
 * extra, opens one item of its preference screen automatically.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;

public class act_8_Options extends Activity {

    private OptionsFragment optionsFragment;

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (optionsFragment == null) {
            optionsFragment = new OptionsFragment();
        }

        // Replace rather than add, so the fragment alone fills the activity's content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, this.optionsFragment).commit();
    }

    protected void onResume() {
        super.onResume();
        // When the intent carries this flag, the item at position 1 of the preference screen is
        // opened as if it were tapped, once.
        if (getIntent().getBooleanExtra("KsbFq539", false)) {
            getIntent().removeExtra("KsbFq539");
            // Relies on the fragment committed in onCreate holding a preference with the key
            // screen_preference.
            PreferenceScreen preferenceScreen = (PreferenceScreen)this.optionsFragment.findPreference("screen_preference");
            preferenceScreen.onItemClick(null, null, 1, 0L);
        }
    }
}
