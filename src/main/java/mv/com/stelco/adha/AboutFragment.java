/*
 * Builds the about screen: it shows a random energy tip and the app version, and wires each
 * contact row to an outside intent. Two rows open the phone dialer and the website row opens a
 * browser. The Facebook and Twitter rows use the installed app when the package manager reports it
 * enabled, and otherwise fall back to the web page. The Play row tries the store app link first
 * and switches to the store web link if no activity handles it. Tapping the tip image cycles the
 * app-wide night mode and saves the choice in shared preferences.
 */
package mv.com.stelco.adha;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AboutFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle; no keys are put in it.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_stelco, container, false);
        TextView tipText = v.findViewById(R.id.text_tip);
        TextView version = v.findViewById(R.id.text_version);
        TextView reportFaultsTv = v.findViewById(R.id.text_report_faults);
        TextView billingInquiriesTv = v.findViewById(R.id.text_billing_inquiries);
        TextView stelcoTv = v.findViewById(R.id.text_website);
        TextView facebookTv = v.findViewById(R.id.text_facebook);
        TextView twitterTv = v.findViewById(R.id.text_twitter);
        TextView playTv = v.findViewById(R.id.text_play);
        ImageView tipImage = v.findViewById(R.id.image_tip);

        String[] tips = getResources().getStringArray(R.array.energy_tips);
        // Math.random() is in [0, 1), so multiplying by the length and truncating to int gives an
        // index from 0 to length - 1; with five tips, 0.99 gives 4.95 and index 4.
        tipText.setText(tips[(int) (Math.random() * tips.length)]);
        // The version line is filled only when getContext() is non-null. Otherwise the layout's text stays.
        if(getContext() != null){
            // The version name from AccountRules fills the placeholder in the text_version_info
            // format string.
            String versionString = String.format(getString(R.string.text_version_info), AccountRules.getVersionName(getContext()));
            version.setText(versionString);
        }

        reportFaultsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL opens the dialer with the number already filled in; the user still
                // has to place the call.
                Intent intent=new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:5550100"));
                startActivity(intent);
            }
        });

        billingInquiriesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same dialer flow as the row above, with the billing number.
                Intent intent=new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:5550199"));
                startActivity(intent);
            }
        });

        stelcoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with an http URI lets the system choose a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.examplepowerco.example/"));
                startActivity(intent);
            }
        });

        facebookTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // getApplicationInfo throws when the Facebook package is not installed, which
                // lands in the catch and uses the web page; an installed but disabled app also
                // gets the web page.
                try {
                    ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                    if (ai.enabled) {
                        intent.setData(Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepowerco"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        intent.setData(Uri.parse("https://www.facebook.com/examplepowerco"));
                    }
                } catch (Exception e) {
                    // no facebook on device
                    intent.setData(Uri.parse("https://www.facebook.com/examplepowerco"));
                }

                // All three paths reach here with data set on the same intent.
                startActivity(intent);
            }
        });

        twitterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo("com.twitter.android", 0);
                    if (ai.enabled) {
                        intent.setData(Uri.parse("twitter://user?user_id=1000000001"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        intent.setData(Uri.parse("https://twitter.com/examplepowerco"));
                    }
                } catch (Exception e) {
                    // no twitter on device
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://twitter.com/examplepowerco"));
                }
                startActivity(intent);
            }
        });

        playTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // AccountRules supplies both links; if no activity can handle the store app
                    // link, startActivity throws ActivityNotFoundException and the web link is
                    // opened instead.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AccountRules.getPlayStoreUri(getContext())));
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AccountRules.getPlayStoreWebUrl(getContext())));
                    startActivity(i);
                }
            }
        });

        tipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen mode is stored in this preferences file under the pref_night_mode
                // key.
                SharedPreferences pref = getContext().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                // Each tap cycles the stored mode -1 (Auto) → 2 (Yes) → 1 (No) → -1. Any other
                // current value goes to -1. The value passed to setDefaultNightMode() and the one written to
                // preferences are always the same.
                if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    pref.edit().putInt(getString(R.string.pref_night_mode), AppCompatDelegate.MODE_NIGHT_YES).apply();
                    Toast.makeText(getContext(), "Night Mode: Yes", Toast.LENGTH_SHORT).show();
                }
                else if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    pref.edit().putInt(getString(R.string.pref_night_mode), AppCompatDelegate.MODE_NIGHT_NO).apply();
                    Toast.makeText(getContext(), "Night Mode: No", Toast.LENGTH_SHORT).show();

                }
                else{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    pref.edit().putInt(getString(R.string.pref_night_mode), AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM).apply();
                    Toast.makeText(getContext(), "Night Mode: Auto", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return v;
    }
}
