package tordator.poc_lokly_appli_mobile.tutorial;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.ContainerStore;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

/**
 * Activity chargee de la configuration d'un module.
 */
public class TutoActivity extends AppCompatActivity implements FragmentListener
{
	@BindView(R.id.container)
	FrameLayout fragmentContainer;

	Fragment currentFragment;

	BroadcastReceiver bleReceiver;

	private TextView titleTextView;

	private BroadcastReceiver wifiReceiver;

	private ContainerStore qrImporter;

	/**
	 * Set the current {@link Fragment} and adds it to fragment transaction.
	 * <p>
	 * Register wifi broadcast listener if the new fragment is {@link NoNetworkFragment}.
	 *
	 * @param fragment Fragment to set as current.
	 */
	private void setFragment(Fragment fragment)
	{
		// Only one Wi-Fi receiver is registered at a time; the old one is dropped before a
		// fragment change, so a stale registration never outlives its fragment.
		if (wifiReceiver != null)
		{
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		currentFragment = fragment;

		// The network receiver exists only while NoNetworkFragment is current; every other
		// fragment leaves wifiReceiver null.
		if (currentFragment instanceof NoNetworkFragment)
		{
			wifiReceiver = new BroadcastReceiver()
			{
				public void onReceive(Context context, Intent intent)
				{
					// Each Wi-Fi broadcast re-reads TimeUtils.isNetworkAvailable and hands the result to
					// updateNetworkState.
					updateNetworkState(TimeUtils.isNetworkAvailable(TutoActivity.this));
				}
			};
			IntentFilter networkFilter = new IntentFilter();
			networkFilter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
			networkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			registerReceiver(wifiReceiver, networkFilter);
		}

		// The commit comes last, after currentFragment and the receiver are both set.
		fragmentTransaction.replace(R.id.container, currentFragment).commit();
	}

	@Override
	public final void onFragmentAttached(Fragment fragment)
	{
		// NoNetworkFragment calls this from its onResume when TimeUtils.isNetworkAvailable is true,
		// which moves the tutorial on to SwitchOnFragment.
		if (fragment instanceof NoNetworkFragment)
		{
			setFragment(SwitchOnFragment.newInstance());
		}
	}

	/**
	 * Change la visibilite de la fleche de retour.
	 *
	 * @param visible La fleche de retour doit-elle etre accessible?
	 */
	public final void setBackVisible(@SuppressWarnings("SameParameterValue") boolean visible)
	{
		// The navigation icon is set in onCreate, so this must run after it.
		Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
		Drawable arrow = bar.getNavigationIcon();
		arrow.setVisible(visible, false);
	}

	/**
	 * Update {@link #currentFragment} based on the current network state.
	 *
	 * @param enabled Is the wifi enabled?
	 */
	public final void updateNetworkState(boolean enabled)
	{
		if (enabled && currentFragment instanceof NoNetworkFragment)
		{
			setFragment(NoNetworkFragment.newInstance());
			return;
		}

		if (!(currentFragment instanceof NoNetworkFragment))
		{
			setFragment(NoNetworkFragment.newInstance());
		}
	}

	@Override
	public final boolean onSupportNavigateUp()
	{
		onBackPressed();
		return true;
	}

	/**
	 * Replace {@link #currentFragment} by a new one depending on the current one displayed.
	 * <p>
	 * The filiation is made to act as the following workflow:
	 * <ol>
	 * <li>{@link NoNetworkFragment}</li>
	 * <li>{@link SwitchOnFragment}</li>
	 * <li>{@link PDFFragment}</li>
	 * <li>{@link ScanFragment}</li>
	 * </ol>
	 */
	public final void navigateNext()
	{
		// Fragments outside the chain, such as ScanFragment or NoBLEFragment, leave this null, so
		// navigateNext does nothing from them.
		Fragment fragment = null;

		if (currentFragment instanceof SwitchOnFragment)
		{
			fragment = PDFFragment.newInstance();
		}
		else if (currentFragment instanceof PDFFragment)
		{
			fragment = ScanFragment.newInstance();
		}
		else if (currentFragment instanceof NoNetworkFragment)
		{
			fragment = SwitchOnFragment.newInstance();
		}

		if (fragment != null)
		{
			setFragment(fragment);
		}
	}

	@OnClick(R.id.import_settings)
	public void goToImport(View view)
	{
		qrImporter = new ContainerStore();
		Intent qrIntent = new Intent(this, QRScanActivity.class);
		// Request code 200 identifies the QR scan in onActivityResult.
		startActivityForResult(qrIntent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 200)
		{
			if (resultCode == RESULT_OK)
			{
				// On its decode path, ScanHandler stores the scanned text under "result" and
				// returns RESULT_OK only when that text is non-empty.
				String result = data.getExtras().getString("result");
				// The QR text is read as Base64, and the bytes go to the qrImporter created in
				// goToImport, or to a new one after a recreation. Text that is not Base64 is not
				// imported and the tutorial stays open.
				byte[] decoded;
				try
				{
					decoded = Base64.decode(result, Base64.DEFAULT);
				}
				catch (IllegalArgumentException e)
				{
					com.issc.util.LogUtil.i("Scanned text is not Base64");
					return;
				}
				if (qrImporter == null)
				{
					qrImporter = new ContainerStore();
				}
				qrImporter.importContainers(decoded);
				com.issc.util.LogUtil.i("Scanned :" + result);
				// A successful import ends this activity.
				this.finish();
			}
			else
			{
				com.issc.util.LogUtil.i("Scanned Nothing!");
			}
		}
		// When request code 2 returns, the tutorial moves on in onCreate's order: NoNetworkFragment
		// while the network is off, else SwitchOnFragment once Bluetooth is on.
		if (requestCode == 2)
		{
			if (!TimeUtils.isNetworkAvailable(this))
			{
				setFragment(NoNetworkFragment.newInstance());
			}
			else if (BluetoothAdapter.getDefaultAdapter().isEnabled())
			{
				setFragment(SwitchOnFragment.newInstance());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuto);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ButterKnife.bind(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();
		toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.icn_top_back));

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/SOURCESANSPRO-REGULAR.OTF")
				.setFontAttrId(R.attr.fontPath)
				.build()
		);

		titleTextView = (TextView) findViewById(R.id.tuto_title_textview);

		// The checks run in order: Bluetooth first, then network. NoBLEFragment wins when both are
		// off.
		if (currentFragment == null)
		{
			boolean isBLEEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

			// If Bluetooth is disabled, set the NoBLEFragment.
			// Else if there is no network, set the NoNetworkFragment.
			// Else set the SwitchOnFragment.
			Fragment tempFragment;

			if (!isBLEEnabled)
			{
				tempFragment = NoBLEFragment.newInstance();
			}
			else if (!TimeUtils.isNetworkAvailable(this))
			{
				tempFragment = NoNetworkFragment.newInstance();
			}
			else
			{
				tempFragment = SwitchOnFragment.newInstance();
			}

			setFragment(tempFragment);
		}

		// Only fine location is checked; when it is missing, storage and camera are requested
		// along with it.
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA
			}, 10);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (wifiReceiver != null)
		{
			unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		if (bleReceiver != null)
		{
			unregisterReceiver(bleReceiver);
			bleReceiver = null;
		}
		super.onDestroy();
	}

	// on permission response
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		RelativeLayout container = (RelativeLayout) findViewById(R.id.videoViewLayout);
		BluetoothViewUtils.showOverlay(this, BluetoothViewUtils.ScanPreset.CONFIGURATION, container);
	}


	@Override
	public void setTitle(CharSequence title)
	{
		// The window title is always cleared and the text passed in is ignored. The tutorial title
		// view is blanked too, once onCreate has found it.
		super.setTitle("");
		if (titleTextView != null)
		{
			titleTextView.setText("");
		}
	}
}
