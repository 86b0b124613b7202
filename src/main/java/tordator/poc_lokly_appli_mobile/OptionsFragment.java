/*
 * Builds the settings screen from a preference XML resource and wires each entry to an action:
 * showing the app version, opening help, launching act_9_Manage_Keys with a command extra for
 * import, export, delete or reset, opening the system Bluetooth settings, starting the firmware
 * update screen, requesting authenticity tokens and switching language. Export, delete and reset
 * first ask the user to pick a bonded device whose name contains a fixed substring, and pass that
 * name along. Delete and reset also set the pending flag and, if the service ContainerManager
 * instance exists, send an erase-all command. The stored language is kept in step with the default
 * locale in onCreate and again in onResume.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.activities.FOTAActivity;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.tutorial.HelpActivity;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

public final class OptionsFragment extends PreferenceFragment {


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key looked up below must exist in this resource, since findPreference returns null
        // for an unknown key.
        addPreferencesFromResource(R.xml.fragment_screen_options);
        Preference disconnectionDelay = findPreference("settings_disconnection_delay");
        disconnectionDelay.setDefaultValue(120);
        Preference version = findPreference("settings_version");
        try {
            // Reads this app's own package info to show versionName as the summary; if the lookup
            // fails, the trace is printed and the summary keeps what the resource set.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Preference help = findPreference("settings_help");
        help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Two activities are started one after the other: the help screen first, then a
                // browser view intent for a tutorial page.
                startActivity(new Intent(getContext(), HelpActivity.class));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://product.example/tutoriel/"));
                startActivity(browserIntent);
                // Returning false leaves the click unhandled, so any intent attached to the
                // preference in XML would also fire.
                return false;
            }
        });

        Preference importPref = findPreference("settings_import");
        importPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), act_9_Manage_Keys.class);
                // act_9_Manage_Keys.onResume answers this command value with the scan-or-gallery
                // import dialog.
                intent.putExtra("HjdflK", "KsbFq541");
                startActivity(intent);
                return false;
            }
        });

        // The badge state is read before the listener is set, so the icon chosen below matches it
        // on first display.
        boolean hasbadge = TimeUtils.isBadgeDisplayed(getContext());
        final Preference export = findPreference("settings_export");
        export.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The badge is cleared on the click, before any device is chosen, so even
                // cancelling the picker drops the badge once onResume runs again.
                TimeUtils.setBadgeDisplayed(getContext(), false);
                BluetoothManager mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();
                ArrayList<BluetoothDevice> pairedBluetooth = new ArrayList<>();
                // Only bonded devices with a non-null name containing the fixed substring are
                // offered; getName can return null, and those devices are skipped.
                for (BluetoothDevice bt : paired) {
                    if (bt.getName() != null && bt.getName().contains("LOKLY"))
                        pairedBluetooth.add(bt);
                }

                AlertDialog.Builder builder0 = new AlertDialog.Builder(getContext());
                builder0.setIcon(android.R.drawable.ic_dialog_dialer);
                builder0.setTitle(getString(R.string.device_menu_choose));
                // The adapter holds names, not devices, so the chosen name is what travels in the
                // intent, and two devices sharing a name cannot be told apart here.
                final ArrayAdapter<String> deviceListArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);

                for (BluetoothDevice pair : pairedBluetooth) {
                    deviceListArrayAdapter.add(pair.getName());

                }
                // Not cancelable: the dialog closes only through the cancel button or a device
                // tap.
                builder0.setCancelable(false);
                builder0.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                // The names show as a plain list; a tap dismisses the dialog and passes the row
                // index as which, mapped back to the name through the same adapter.
                builder0.setAdapter(deviceListArrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        final String device = deviceListArrayAdapter.getItem(which);
                        Intent intent;
                        intent = new Intent(getContext(), act_9_Manage_Keys.class);
                        // This command value makes act_9_Manage_Keys.onResume build the export QR
                        // code for the alias equal to the selected name, which goes under the
                        // second extra key.
                        intent.putExtra("HjdflK", "KsbFq542");
                        intent.putExtra("KsbFq545", device);


                        startActivity(intent);

                    }
                });
                builder0.show();
                return false;

            }
        });
        if(hasbadge)
            export.setIcon(R.drawable.icn_action_exp_badge);
        else export.setIcon(R.drawable.icn_action_exp);

        // Same picker as export; the delete command makes act_9_Manage_Keys delete the stored
        // alias and then remove the bond of every bonded device whose name contains the selected
        // name.
        Preference deletepref = findPreference("settings_delete");
        deletepref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BluetoothManager mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();
                ArrayList<BluetoothDevice> pairedBluetooth = new ArrayList<>();
                for (BluetoothDevice bt : paired) {
                    if (bt.getName() != null && bt.getName().contains("LOKLY"))
                        pairedBluetooth.add(bt);
                }

                AlertDialog.Builder builder0 = new AlertDialog.Builder(getContext());
                builder0.setIcon(android.R.drawable.ic_dialog_dialer);
                builder0.setTitle(getString(R.string.device_menu_choose));
                final ArrayAdapter<String> deviceListArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);

                for (BluetoothDevice pair : pairedBluetooth) {
                    deviceListArrayAdapter.add(pair.getName());

                }
                builder0.setCancelable(false);
                builder0.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder0.setAdapter(deviceListArrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        final String device = deviceListArrayAdapter.getItem(which);
                        Intent intent;
                        intent = new Intent(getContext(), act_9_Manage_Keys.class);
                        intent.putExtra("HjdflK", "KsbFq543");
                        intent.putExtra("KsbFq545", device);

                        // The pending flag and erase go out before the screen starts; the erase
                        // only while a session is open.
                        LoklyDeviceManager.setPendingFlag(true);
                        if (ContainerManager.instance != null) {
                            ContainerManager.instance.connection.sendEraseAllContainers();
                        }


                        startActivity(intent);

                    }
                });
                builder0.show();
                return false;

            }
        });

        // Same picker and erase steps as delete, but this command makes act_9_Manage_Keys delete
        // only the stored alias and leave any bond in place.
        Preference resetpref = findPreference("settings_reset");
        resetpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BluetoothManager mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
                Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();
                ArrayList<BluetoothDevice> pairedBluetooth = new ArrayList<>();
                for (BluetoothDevice bt : paired) {
                    if (bt.getName() != null && bt.getName().contains("LOKLY"))
                        pairedBluetooth.add(bt);
                }

                AlertDialog.Builder builder0 = new AlertDialog.Builder(getContext());
                builder0.setIcon(android.R.drawable.ic_dialog_dialer);
                builder0.setTitle(getString(R.string.device_menu_choose));
                final ArrayAdapter<String> deviceListArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice);

                for (BluetoothDevice pair : pairedBluetooth) {
                    deviceListArrayAdapter.add(pair.getName());

                }
                builder0.setCancelable(false);
                builder0.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder0.setAdapter(deviceListArrayAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        final String device = deviceListArrayAdapter.getItem(which);
                        Intent intent;
                        intent = new Intent(getContext(), act_9_Manage_Keys.class);
                        intent.putExtra("HjdflK", "KsbFq546");
                        intent.putExtra("KsbFq545", device);

                        // With no service instance the erase is skipped without any message, and
                        // the started screen still deletes the alias.
                        LoklyDeviceManager.setPendingFlag(true);
                        if (ContainerManager.instance != null) {
                            ContainerManager.instance.connection.sendEraseAllContainers();
                        }


                        startActivity(intent);

                    }
                });
                builder0.show();
                return false;

            }
        });

        // Opens the system Bluetooth settings, where a device is paired; the pickers above list it
        // only once it is bonded.
        Preference bondpref = findPreference("settings_add_lokly");
        bondpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
                return false;
            }
        });



        Preference fota = findPreference("settings_fota");
        fota.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getContext(), FOTAActivity.class));
                return false;
            }
        });


        findPreference("settings_authenticity")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Both token requests go out only when a service instance exists and
                        // reports connected; otherwise a short toast with the not-connected
                        // message appears and nothing is sent.
                        if ((ContainerManager.instance != null) && ContainerManager.instance.connected) {
                            ContainerManager.instance.connection.requestDeviceAuthToken();
                            ContainerManager.instance.connection.requestHostAuthToken();
                        } else {
                            Toast.makeText(getActivity(),  getActivity().getBaseContext().getString(R.string.error_not_connected), Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });

        // The language value is forced to match the default locale: a locale whose language
        // contains fr selects index 0 and stores fr, any other selects index 1 and stores en, so a
        // German locale, for example, stores en.
        final ListPreference list = (ListPreference) findPreference("settings_language");
        if (Locale.getDefault().getLanguage().contains("fr")) {
            list.setDefaultValue("fr");
            list.setValueIndex(0);

            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            // The getString default equals the target value, so a missing key counts as a match
            // and is not written; only a different stored value is replaced.
            if (!sharedPrefs.getString("settings_language", "fr").equalsIgnoreCase("fr")) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("settings_language", "fr");
                // apply queues an asynchronous write, and commit then writes synchronously, so the
                // value is stored by the time this block ends.
                editor.apply();
                editor.commit();
            }
        } else { //default is en
            list.setDefaultValue("en");
            list.setValueIndex(1);
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            if (!sharedPrefs.getString("settings_language", "en").equalsIgnoreCase("en")) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("settings_language", "en");
                editor.apply();
                editor.commit();
            }

        }



        // A new choice becomes the default locale and the resources' configuration, then the host
        // activity finishes so screens built afterwards use the new strings; returning true lets
        // the preference store the value.
        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference,
                                              Object newValue) {
                // newValue is the selected entry's value string, used directly as the language
                // code.
                Locale myLocale = new Locale(newValue.toString());
                Locale.setDefault(myLocale);
                Configuration config = new Configuration(
                        getResources().getConfiguration());
                config.locale = myLocale;
                getResources().updateConfiguration(
                        config, getResources()
                                .getDisplayMetrics());
                getActivity().finish();
                return true;
            }
        });




    }

    /**
     * On every return to this screen the stored language is matched to the default locale again,
     * without setValueIndex, and the export icon is refreshed because the export click may have
     * cleared the badge.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Preference list = findPreference("settings_language");
        if (Locale.getDefault().getLanguage().contains("fr")) {
            list.setDefaultValue("fr");
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            if (!sharedPrefs.getString("settings_language", "fr").equalsIgnoreCase("fr")) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("settings_language", "fr");
                editor.apply();
                editor.commit();
            }
        } else {
            list.setDefaultValue("en");
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            if (!sharedPrefs.getString("settings_language", "en").equalsIgnoreCase("en")) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("settings_language", "en");
                editor.apply();
                editor.commit();
            }
        }

        boolean hasbadge = TimeUtils.isBadgeDisplayed(getContext());
        final Preference export = findPreference("settings_export");
        if(hasbadge)
            export.setIcon(R.drawable.icn_action_exp_badge);
        else export.setIcon(R.drawable.icn_action_exp);
    }



}
