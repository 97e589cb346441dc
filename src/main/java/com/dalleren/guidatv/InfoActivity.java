/*
 * Builds an about screen that shows the app name and version, with buttons to share the app,
 * browse the publisher's other apps, rate it and email support, plus a Facebook image button.
 * onCreate applies the night theme before inflating the layout, fills the labels, and wires the
 * click listeners held in fields. It then hides controls according to AppConfig.storeId and the
 * device language. In beta builds a debug label shows the last known location. Actions report
 * clicks to RemoteLogger, onResume reports the screen view, and versionName read in onCreate is
 * reused in the contact email body.
 */
package com.dalleren.guidatv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dalleren.guidatv.no.R;
import com.squareup.phrase.Phrase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import util.AppInfo;
import app.guide2.CalendarRepository;
import util.LocationHelper;
import app.guide2.RemoteLogger;
import config.AppConfig;

public class InfoActivity extends AppCompatActivity {

	ActionBar			actionBar;
	/**
	 * Stays empty if the package lookup in onCreate fails; it feeds both the title label and the
	 * support email text.
	 */
	String				versionName	= "";

	/**
	 * Returns true only on an exact package-name match in a linear scan of every installed
	 * package; a null name or null list gives false. Only the rate listener's store-4 branch uses
	 * it.
	 */
	private boolean isPackageInstalled(String packagename)
	{
		PackageManager pm = getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		if (packages == null || packagename == null)
			return false;

		for (PackageInfo packageInfo : packages)
		{
			if (packagename.equals(packageInfo.packageName))
				return true;
		}
		return false;
	}

	/**
	 * Static so it can run with any PackageManager. getPackageInfo throws when the package is
	 * absent, and any exception falls back to the supplied web URL, so the returned intent always
	 * carries a URI.
	 */
	public static Intent getFacebookIntent(PackageManager pm,
			String urlForNotInstalledMsg)
	{
		Uri uri;
		try
		{
			pm.getPackageInfo("com.facebook.katana", 0);
			uri = Uri.parse("fb://page/FACEBOOK_PAGE_ID");
		}
		catch (Exception e)
		{
			uri = Uri.parse(urlForNotInstalledMsg);
		}

		return new Intent(Intent.ACTION_VIEW, uri);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CalendarRepository.init(this);
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is chosen before setContentView because views are styled when inflated;
		// setting it later would not restyle them.
		boolean night_mode = sharedPref.getBoolean("pref_key_night_mode", AppConfig.DEFAULT_NIGHT_MODE);
		if (night_mode)
			setTheme(R.style.AppDarkTheme);

		setContentView(R.layout.activity_info);

		actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Shows the up arrow while hiding the home icon.
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setTitle(getString(R.string.title_activity_info));
		}

		try
		{
			// Looks up this app's own package; on NameNotFoundException versionName keeps its
			// empty default.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		TextView tvAppName = (TextView) findViewById(R.id.tvAppName);
		String betaString = AppConfig.beta?" beta":"";
		// For example, name "X", version "2.3" and a beta build give "X 2.3 beta"; a non-beta
		// build gives "X 2.3".
		tvAppName.setText(AppInfo.getName() + " " + versionName + betaString);

		Button btnShare = (Button) findViewById(R.id.btnShare);
		// Phrase fills the app_name placeholder in the resource string, so the resource must
		// contain that key or Phrase rejects the put.
		btnShare.setText(
				Phrase.from(AppController.getInstance().getString(R.string.condividi))
						.put("app_name", AppInfo.getName())
						.format());
		btnShare.setOnClickListener(shareListener);

		Button btnDeveloper = (Button) findViewById(R.id.btnDeveloper);
		btnDeveloper.setOnClickListener(developerListener);

		Button btnRate = (Button) findViewById(R.id.btnRate);
		btnRate.setOnClickListener(rateListener);

		Button btnContactUs = (Button) findViewById(R.id.btnContactUs);
		btnContactUs.setOnClickListener(contactListener);

		ImageButton btnFacebook = (ImageButton) findViewById(R.id.facebook);

		// Amazon
		if (AppConfig.storeId == 2)
		{
			// Store id 2 hides the developer and share buttons but keeps rating, which goes to the
			// Amazon URL in rateListener.
			btnDeveloper.setVisibility(View.GONE);
			btnShare.setVisibility(View.GONE);
		}

		if (AppConfig.storeId == 5)
		{
			// Store id 5 hides only the rate button; developer and share stay visible.
			btnRate.setVisibility(View.GONE);
		}

		// Slideme
		if (AppConfig.storeId == 4)
		{
			btnDeveloper.setVisibility(View.GONE);
			btnShare.setVisibility(View.GONE);
		}

		if (AppConfig.storeId == 6)
		{
			btnDeveloper.setVisibility(View.GONE);
			btnShare.setVisibility(View.GONE);
		}

		int sid = AppConfig.storeId;
		// Ids 7, 8 and 9 hide all three buttons, so rateListener's empty cases for these ids are
		// not reached from this button.
		if (sid == 7 || sid == 8 || sid == 9)
		{
			btnDeveloper.setVisibility(View.GONE);
			btnShare.setVisibility(View.GONE);
			btnRate.setVisibility(View.GONE);
		}

		TextView web = (TextView) findViewById(R.id.web);
		// The web label, the Facebook button and the graphics credit are hidden for every build;
		// the Facebook touch listener below is still attached but cannot be pressed while hidden.
		web.setVisibility(View.GONE);

		btnFacebook.setVisibility(View.GONE);
		View txtGrafica = findViewById(R.id.txtGrafica);
		txtGrafica.setVisibility(View.GONE);

		// dice a chi abbiamo tradotto
		String lang = Locale.getDefault().getLanguage();
		// Language codes are compared ignoring case; each listed code hides the translation
		// credit, and any other language leaves it visible.
		if (lang.equalsIgnoreCase("it"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("en"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("sv"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("fi"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("no"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("pl"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("da"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("pt"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("fr"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}
		else if (lang.equalsIgnoreCase("br"))
		{
			TextView txtTranslation = (TextView) findViewById(R.id.txtTranslation);
			txtTranslation.setVisibility(View.GONE);
		}

		TextView debug = (TextView) findViewById(R.id.debug);
		if (AppConfig.beta)
		{
			debug.setVisibility(View.VISIBLE);
			// A null location skips geocoding and shows "Location null" instead.
			Location lastLoc = LocationHelper.getLastLocation(InfoActivity.this);
			if (lastLoc != null)
			{
				datetime.TimeFormatter formatter = new datetime.TimeFormatter(lastLoc.getTime());
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
				// The localized date pattern gets a time suffix, e.g. "dd/MM/yyyy" becomes
				// "dd/MM/yyyy HH:mm:ss".
				String pattern = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
				String last_loc_time = formatter.format(pattern + " HH:mm:ss");
				String city = "";
				Geocoder geocoder = new Geocoder(InfoActivity.this);
				List<Address> nearbyPlacesList = null;
				try
				{
					// Asks for at most one address; an IOException leaves the list null, so city
					// stays empty and the coordinates are still shown.
					nearbyPlacesList = geocoder.getFromLocation(lastLoc.getLatitude(), lastLoc.getLongitude(), 1);
				}
				catch (IOException e1)
				{
				}
				if (nearbyPlacesList != null && !nearbyPlacesList.isEmpty())
				{
					Address address = nearbyPlacesList.get(0);
					// The trailing space separates the locality from the "Lat:" text that follows.
					city = address.getLocality() + " ";
				}
				// Produces text like "Oslo Lat: 59.9 Long: 10.7 Prov: gps Acc: 20.0m Time: ..."
				// with the fields taken straight from the Location.
				debug.setText(city + "Lat: " + lastLoc.getLatitude() + " Long: " + lastLoc.getLongitude() + " Prov: " + lastLoc.getProvider() + " Acc: " + lastLoc.getAccuracy() + "m Time: " + last_loc_time);
			}
			else
			{
				debug.setText("Location null");
			}
		}
		else
		{
			debug.setVisibility(View.GONE);
		}

		// Returning true consumes every touch event, so no click is dispatched; pressed feedback
		// and launching are handled here by hand.
		btnFacebook.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					ImageButton b = (ImageButton) v;
					// Tints the button background while the finger is down; ACTION_UP or
					// ACTION_CANCEL removes the tint.
					b.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					try
					{
						// A launch failure is swallowed, and the click is still tracked.
						startActivity(InfoActivity.getFacebookIntent(getPackageManager(), "https://www.facebook.com/exampleapp"));
					}
					catch (Exception e1)
					{
					}
					RemoteLogger.trackClick("link_facebook", "Link Facebook Page");
				// ACTION_UP has no break and falls through here, so the tint is cleared after
				// launching; a cancelled touch clears it without launching.
				case MotionEvent.ACTION_CANCEL:
					b = (ImageButton) v;
					b.getBackground().clearColorFilter();
					b.invalidate();
					break;
				}
				return true;
			}
		});

	}

	/**
	 * Shares a plain-text message made of the localized template, a space and the share URL,
	 * through a chooser titled with the app name.
	 */
	private View.OnClickListener	shareListener		= new View.OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														Intent intent = new Intent();
														intent.setAction(Intent.ACTION_SEND);
														String shareBody = 
																Phrase.from(AppController.getInstance().getString(R.string.condividi_text))
																		.put("app_name", AppInfo.getName())
																		.format()
																+ " " + AppInfo.getShareUrl() + "\n";
														intent.putExtra(Intent.EXTRA_TEXT, shareBody);
														intent.putExtra(Intent.EXTRA_SUBJECT, "App " + AppInfo.getName());
														intent.setType("text/plain");
														startActivity(Intent.createChooser(intent, AppInfo.getName()));
														RemoteLogger.trackShare("share_app", "share_guidatv");
													}
												};

	/**
	 * Store ids 1 and 6 try a market search URI first. If no app handles it, only id 1 retries
	 * with the web Play Store page, while id 6 does nothing. Every other id opens a web page and
	 * ignores failure. The click is logged in every case.
	 */
	private View.OnClickListener	developerListener	= new View.OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														if (AppConfig.storeId == 1 || AppConfig.storeId == 6)
														{
															try
															{
																startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Developer")));
															}
															catch (android.content.ActivityNotFoundException anfe)
															{
																if (AppConfig.storeId == 1)
																{
																	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Developer")));
																}

															}
														}
														else
														{
															Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example/b/android-apps.php"));
															try
															{
																startActivity(browserIntent);
															}
															catch (Exception e)
															{
																// non ho un
																// browser
															}

														}
														RemoteLogger.trackClick("link_altre_app", "Link Altre App");
													}
												};

	private View.OnClickListener	contactListener		= new View.OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														// The message/rfc822 type narrows the chooser toward
														// email apps.
														Intent emailIntent = new Intent(Intent.ACTION_SEND);
														emailIntent.setType("message/rfc822");
														emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppInfo.getSupportEmail() });
														emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
														// Three line feeds leave empty lines where the user
														// writes above the appended app name and version.
														final String CRLF = "\n\n\n";
														// For example, it yields the app name, then "NO
														// Android", then the version name, which is empty if
														// the lookup failed.
														emailIntent.putExtra(Intent.EXTRA_TEXT, CRLF + AppInfo.getName() + " " + "no".toUpperCase() + " Android " + versionName);

														try
														{
															startActivity(Intent.createChooser(emailIntent, getString(R.string.invia_email)));
														}
														catch (android.content.ActivityNotFoundException ex)
														{
															// The chooser throws when nothing handles the
															// intent, and a toast tells the user no email client
															// exists.
															Toast.makeText(InfoActivity.this, getString(R.string.nessun_client_email), Toast.LENGTH_SHORT).show();
														}
														RemoteLogger.trackClick("link_contattaci", "Link Contattaci");
													}
												};

	/**
	 * Picks a store-specific URI from AppConfig.storeId and opens it; any launch failure is
	 * ignored and the click is tracked anyway.
	 */
	private View.OnClickListener	rateListener		= new View.OnClickListener()
												{

													@Override
													public void onClick(View view)
													{
														Intent intent = new Intent(Intent.ACTION_VIEW);
														switch (AppConfig.storeId)
														{
														case 1:
															intent.setData(Uri.parse("market://details?id=" + getPackageName()));
															break;
														case 2:
															intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));
															break;
														case 3:
															intent.setData(Uri.parse("samsungapps://ProductDetail/" + getPackageName()));
															break;
														case 4:
															// Store id 4 uses the store client's own scheme when
															// its manager app is installed and falls back to the
															// web page otherwise.
															boolean slideMe = isPackageInstalled("com.slideme.sam.manager");
															if (slideMe)
																intent.setData(Uri.parse("sam://details?id=" + getPackageName()));
															else
																intent.setData(Uri.parse("http://slideme.org/app/" + getPackageName()));
															break;
														case 7:
														case 8:
														case 9:
															// These ids set no data on the intent; their rate
															// button is hidden in onCreate.
															break;
														case 6:
															intent.setData(Uri.parse("market://details?id=" + getPackageName()));
															break;
														case 5:
														// Id 5 and any unlisted id get the same market URI
														// as ids 1 and 6.
														default:
															intent.setData(Uri.parse("market://details?id=" + getPackageName()));
														}
														// NEW_TASK makes the store page open in its own task
														// rather than on top of this activity's stack.
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														try
														{
															startActivity(intent);
														}
														catch (Exception e)
														{
														}
														RemoteLogger.trackClick("link_vota", "Link Vota");
													}

												};

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case android.R.id.home:
			// The up arrow acts like back, returning to the previous screen instead of recreating
			// a parent activity.
			onBackPressed();
			return true;
		case R.id.action_settings:
			// The settings item is consumed with no action.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, so coming back from a launched app or chooser logs the screen
		// again.
		RemoteLogger.trackScreen("informazioni", "Informazioni");
	}

}
