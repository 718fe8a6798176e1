/*
 * Hosts the app's four main sections behind a bottom navigation bar and relays network
 * connectivity changes to interested screens. The chosen tab is saved in shared preferences and
 * restored on the next launch, with showFragment swapping the matching fragment into the content
 * frame. A Merlin client is bound in onResume and unbound in onPause, and its connect and
 * disconnect callbacks are forwarded to every registered ConnectionListener. After creation, while
 * the preferences still ask for it, the server is queried for the user's email address, and a
 * dialog is shown when none is registered.
 */
package mv.com.stelco.adha;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.novoda.merlin.Connectable;
import com.novoda.merlin.Merlin;
import com.novoda.merlin.MerlinBuilder;
import com.novoda.merlin.Disconnectable;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, Connectable, Disconnectable {

	/**
	 * Callback for screens that react to connectivity changes. Listeners are called on each Merlin
	 * event and whenever onResume finds no connection.
	 */
	public interface ConnectionListener {
		public void onDisconnected();
		public void onConnected();
	}

	/**
	 * Tab number from 1 to 4: accounts, calculator, tariffs, about. The same number is stored in
	 * preferences and passed to showFragment.
	 */
	private int selectedTab = 1;
	private Merlin merlinClient;
	private com.novoda.merlin.MerlinsBeard merlinConnectivity;
	private final ArrayList<ConnectionListener> connectionListeners = new ArrayList<>();

	/**
	 * A non-200 response or a network failure changes nothing, so the check repeats on the next
	 * creation. A null body clears the stored email, keeps the flag true and shows AddEmailDialog
	 * unless the activity is finishing. A non-null body stores the email and sets the flag false,
	 * which stops later checks.
	 */
	private void checkEmailRegistration() {
		ApiClient.getInstance(getApplicationContext()).getAuthenticatedApi().getEmailAddress().enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				if (response.code() != HttpURLConnection.HTTP_OK) {
					return;
				}
				String email = response.body();
				SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
				if (email == null) {
					sharedPref.edit().putString(getString(R.string.pref_email), null).apply();
					sharedPref.edit().putBoolean(getString(R.string.pref_show_email_dialog), true).apply();
					Runnable addEmailAddress = () -> {
						if (!isFinishing()) {
							AddEmailDialog emailDialog = new AddEmailDialog(MainActivity.this);
							emailDialog.show();
						}
					};
					runOnUiThread(addEmailAddress);
				} else {
					sharedPref.edit().putString(getString(R.string.pref_email), email).apply();
					sharedPref.edit().putBoolean(getString(R.string.pref_show_email_dialog), false).apply();
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// do nothing
			}
		});
	}

	/**
	 * Replaces whatever is in the content frame with a new fragment for the tab and sets the
	 * toolbar title. The fragment's tag is the tab number as a string, for example "2" for the
	 * calculator. Position 4, and any value outside 1 to 3, shows the about fragment.
	 */
	private void showFragment(int position) {
		androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
		switch (position) {
			case 1:
				EbillAccountsFragment ebillAccountsFragment = EbillAccountsFragment.newInstance();
				FragmentTransaction accountsTransaction = fragmentManager.beginTransaction();
				accountsTransaction.replace(R.id.content_frame, ebillAccountsFragment, Integer.toString(position));
				accountsTransaction.commit();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(R.string.title_fragment_accounts);
				}
				break;
			case 2:
				BillCalculatorFragment billCalculatorFragment = BillCalculatorFragment.newInstance();
				FragmentTransaction calculatorTransaction = fragmentManager.beginTransaction();
				calculatorTransaction.replace(R.id.content_frame, billCalculatorFragment, Integer.toString(position));
				calculatorTransaction.commit();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(R.string.title_fragment_bill_calculator);
				}
				break;
			case 3:
				TariffsFragment tariffsFragment = TariffsFragment.newInstance();
				FragmentTransaction tariffsTransaction = fragmentManager.beginTransaction();
				tariffsTransaction.replace(R.id.content_frame, tariffsFragment, Integer.toString(position));
				tariffsTransaction.commit();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(R.string.title_fragment_tariff_rates);
				}
				break;
			default:
				AboutFragment aboutFragment = AboutFragment.newInstance();
				FragmentTransaction aboutTransaction = fragmentManager.beginTransaction();
				aboutTransaction.replace(R.id.content_frame, aboutFragment, Integer.toString(position));
				aboutTransaction.commit();
				if (getSupportActionBar() != null) {
					getSupportActionBar().setTitle(R.string.title_fragment_stelco);
				}
				break;
		}
	}

	/**
	 * Listeners are kept in a plain list, so adding the same one twice makes it fire twice, and
	 * remove drops only one entry.
	 */
	public void addConnectionListener(ConnectionListener listener) {
		this.connectionListeners.add(listener);
	}

	/**
	 * Relies on merlinConnectivity, which is built in onCreate, so this is usable only after
	 * creation.
	 */
	public boolean isConnected() {
		return merlinConnectivity.isConnected();
	}

	public void removeConnectionListener(ConnectionListener listener) {
		this.connectionListeners.remove(listener);
	}

	@Override
	public void onConnect() {
		for (ConnectionListener listener : this.connectionListeners) {
			listener.onConnected();
		}
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
		// Reselecting the already checked item neither recreates the fragment nor writes the
		// preference. An unrecognised item id leaves selectedTab as it was, but that tab is still
		// shown and stored.
		if (!menuItem.isChecked()) {
			switch (menuItem.getItemId()) {
				case R.id.nav_ebill_accounts:
					selectedTab = 1;
					break;
				case R.id.nav_bill_calculator:
					selectedTab = 2;
					break;
				case R.id.nav_tarrif_rates:
					selectedTab = 3;
					break;
				case R.id.nav_stelco:
					selectedTab = 4;
					break;
			}
			showFragment(selectedTab);
			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
			sharedPref.edit().putInt(getString(R.string.pref_selected_main_bottom_navigation_item), selectedTab).apply();
		}
		invalidateOptionsMenu();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open navigation drawer, and it leaves the activity only when the
		// drawer is already shut.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
		bottomNavigationView.setOnNavigationItemSelectedListener(this);
		bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		// Defaults to tab 1 when nothing has been saved yet. The stored tab number is then mapped
		// to its menu id so the bar highlights the same tab. Values other than 1 to 3 map to the
		// about item, matching showFragment's default.
		int selectedItemId = sharedPref.getInt(getString(R.string.pref_selected_main_bottom_navigation_item), 1);
		selectedTab = selectedItemId;
		showFragment(selectedTab);
		switch (selectedItemId) {
			case 1:
				selectedItemId = R.id.nav_ebill_accounts;
				break;
			case 2:
				selectedItemId = R.id.nav_bill_calculator;
				break;
			case 3:
				selectedItemId = R.id.nav_tarrif_rates;
				break;
			default:
				selectedItemId = R.id.nav_stelco;
				break;
		}
		bottomNavigationView.setSelectedItemId(selectedItemId);

		// MerlinsBeard answers one-off connectivity queries, while the Merlin client delivers
		// connect and disconnect callbacks to this activity.
		merlinConnectivity = new com.novoda.merlin.MerlinsBeard.Builder().build(this);
		MerlinBuilder merlinBuilder = new Merlin.Builder();
		merlinBuilder.withConnectableCallbacks();
		merlinBuilder.withDisconnectableCallbacks();
		merlinClient = merlinBuilder.build(this);
		merlinClient.registerConnectable(this);
		merlinClient.registerDisconnectable(this);
	}

	@Override
	protected void onPause() {
		// Unbinding here stops callbacks while the activity is paused; onResume binds and
		// registers this activity again.
		merlinClient.unbind();
		super.onPause();
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		// A missing preference counts as true, so the email check runs on first launch.
		boolean showEmailAddress = sharedPref.getBoolean(getString(R.string.pref_show_email_dialog), true);
		if (showEmailAddress) {
			checkEmailRegistration();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		merlinClient.bind();
		merlinClient.registerConnectable(this);
		merlinClient.registerDisconnectable(this);
		// While offline, listeners get a disconnect notice on every resume, even if one was
		// already sent.
		if (!merlinConnectivity.isConnected()) {
			onDisconnect();
		}
	}

	@Override
	public void onDisconnect() {
		for (ConnectionListener listener : this.connectionListeners) {
			listener.onDisconnected();
		}
	}
}
