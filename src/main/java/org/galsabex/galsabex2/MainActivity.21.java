package org.galsabex.galsabex2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	boolean ratingsFiltered = false;
	boolean showStylesDropdown = true;
	List<BeerInfo> BEERLIST = null;
	List<Colour> colourHexList = null;
	boolean coloursPopulated = false;
	boolean containersPopulated = false;
	boolean hexlistPopulated = false;
	boolean importingDatabase = false;
	LocationManager locationManager = null;
	android.location.LocationListener locationListener = null;
	boolean locationServicesEnabled = false;
	double gpsLongitude = 0.0;
	double gpsLatitude = 0.0;
	boolean stylesPopulated = false;
	boolean publistPopulated = false;
	int gpsAccuracy = 1000;
	String gpsPub = "";
	boolean needBackup = false;
	float lastRadius = 0;
	boolean restartingGPS = false;
	AutoCompleteTextView whereSampledView = null;
	MainActivity.BeerAdapter beerAdapter = null;
	SQLiteDatabase dbh = null;
	SharedPreferences sharedPref = null;
	SharedPreferences.Editor editor = null;
	Dialog editBeerDialogue = null;
	BeerEditor beerEditor = null;
	boolean beerEditorInitialised = false;
	ArrayList<String> publist = null;
	RecyclerView breweryBeerList = null;
	private GoogleApiClient mGoogleApiClient = null;
	long dateSampledLong = 0;
	String date_sampled = "";
	ArrayList<String> colournames = new ArrayList<>();
	ArrayList<String> containerList = null;
	ArrayList<String> containerList2 = null;
	ArrayList<String> styles = new ArrayList<>();
	boolean capitaliseStyles = false;
	boolean useGPS = true;
	String lastLocation = "";

	boolean gpsEnable() {
		debug("gpsEnable");

		// Without location permission, GPS is switched off and that choice is put in the
		// preferences editor; it is written when onPause commits.
		if (!gpsPermitted()) {
			editor.putBoolean("useGPS", false);
			useGPS = false;
			return false;
		}

		// 1001 is just over the 1000 cap in gpsConfidenceIndicator, so the indicator shows the
		// over-1000 state until a usable fix arrives.
		lastRadius = 1001;
		gpsAccuracy = 1001;

		locationManager =
			(LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With neither provider on, the method still returns true. It returns false only when
		// permission is missing.
		if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			&& !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationServicesEnabled = false;
		} else {
			if (restartingGPS && editBeerDialogue != null && whereSampledView != null) {
				whereSampledView.setText(R.string.findingLocation);
				showView(editBeerDialogue.findViewById(R.id.gpsgonewrapper), false);
			}

			// From API 23 permissions are granted at runtime; either fine or coarse location is
			// enough.
			if (Build.VERSION.SDK_INT >= 23) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}

			if (useGPS) { getLastLocation(); }

			locationServicesEnabled = true;
			mGoogleApiClient.connect();
		}

		return true;
	}

	void dbFlush() {
		debug("dbFlush");
		dbh.close();
		dbh = openOrCreateDatabase("Galsabex", 0, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		debug("onPause");

		// Editor state is saved before commit() so it goes out in the same write. The backup is
		// requested only after the commit and the database reopen.
		if (sharedPref.getBoolean("beerEditor.shown", false)) {
			beerEditor.saveBeerEditorState();
		} else if (sharedPref.getBoolean("breweryEditor.shown", false)) {
			saveBrewerEditorState();
		}

		editor.commit();

		dbFlush();

		// needBackup is cleared so that each pause asks for at most one backup.
		if (needBackup) { requestBackup(); needBackup = false; }

		if (locationManager != null && locationListener != null) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			stopLocationUpdates();
		}
	}

	protected void stopLocationUpdates() {
		debug("stopLocationUpdates");
		// The fused location API needs a connected client, so removal is skipped until connect()
		// has finished.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
				mGoogleApiClient, this);
		}
	}

	public void getLastLocation() {
		debug("getLastLocation");

		// 10000 * 100000 is computed as the int 1,000,000,000 and then widened to float. That is
		// larger than any real accuracy, so the first timestamped fix always wins.
		float accuracy, bestAccuracy = 10000 * 100000;
		long t, bestTime = 0;

		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		Location out = null, l;
		List<String> matchingProviders = locationManager.getAllProviders();

		for (String provider: matchingProviders) {
			l = locationManager.getLastKnownLocation(provider);

			if (l != null) {
				accuracy = l.getAccuracy();
				t = l.getTime();

				// Fixes timestamped above 999999999 compete on accuracy alone, so a smaller
				// getAccuracy() wins whichever provider gave it.
				if (t > 999999999 && accuracy < bestAccuracy) { // location with 9-s timestamp being more accurate...
					out = l;
					bestAccuracy = accuracy;
					bestTime = t;
				} else if (t < 999999999 && bestAccuracy == Float.MAX_VALUE && t > bestTime) { // or with no accuracy being the newest
					out = l;
					bestTime = t;
				}
			}
		}

		if (out != null) {
			accuracy = out.getAccuracy();
			// gpsAccuracy is reset to 1001 whatever the accuracy of the chosen fix.
			gpsAccuracy = 1001;

			// Only fixes better than 100 m are used for the pub lookup. Otherwise the coordinates
			// go back to 0,0, which makes findWhereSampled return at once.
			if (accuracy < 100) {
				gpsLongitude = out.getLongitude();
				gpsLatitude = out.getLatitude();
				findWhereSampled(false); // search for closest pub
			} else {
				gpsLongitude = 0.0;
				gpsLatitude = 0.0;
				gpsPub = "";
			}
		}
	}

	void webview(String url) {
		debug("webview");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	void gpsConfidenceIndicator() {
		if (!beerEditorInitialised || beerEditor.confidenceText == null) return;
		final MainActivity.BeerEditor be = beerEditor;
		showView(be.confidenceWrapper, true);
		be.confidenceText.setText(String.format("%sm", Integer.toString(gpsAccuracy)));

		if (gpsAccuracy > 1000) {
			be.confidenceText.setText(R.string.over1000);
		} else {
			be.confidenceText.setText(String.format("%sm", Integer.toString(gpsAccuracy)));
		}

		LinearLayout.LayoutParams padding = (LinearLayout.LayoutParams) be.confidencePadding.getLayoutParams();
		LinearLayout.LayoutParams bar = (LinearLayout.LayoutParams) be.confidenceBar.getLayoutParams();
		// The bar and padding weights add up to 1000, so the bar fills gpsAccuracy/1000 of the
		// row. For example, 250 m gives bar 250 and padding 750, a quarter of the row.
		bar.weight = gpsAccuracy;
		be.confidenceBar.setLayoutParams(bar);
		padding.weight = 1000 - gpsAccuracy;
		be.confidencePadding.setLayoutParams(padding);

		// Above 500 m the bar is red, below 75 m green, and amber in between.
		if (gpsAccuracy > 500) {
			be.confidenceBar.setBackgroundColor(colourToInt("#ff0000"));
		} else {
			if (gpsAccuracy < 75) {
				be.confidenceBar.setBackgroundColor(colourToInt("#00ff00"));
			} else {
				be.confidenceBar.setBackgroundColor(colourToInt("#ffbf00"));
			}
		}
	}

	void findWhereSampled(boolean disable) {
		debug("findWhereSampled");
		// Nothing is looked up during an import, or while the coordinates are 0,0, which marks no
		// usable fix.
		if (importingDatabase) return;

		if (gpsLatitude == 0.0 && gpsLongitude == 0.0) return;

		String lat, latmin, lon, lonmin, pub;
		double curlat, curlon, distance, bestdistance = 99999;
		Cursor c;

		boolean found = false;

		// The search box half-width runs 0.00001, 0.00003, … up to 0.00079 degrees, about 40
		// passes. The loop stops at the first box that holds any pub.
		for (double diff = 0.00001; diff < 0.0008; diff += 0.00002) { // widen the search box until a pub is found
			lat = Double.toString(gpsLatitude + diff);
			latmin = Double.toString(gpsLatitude - diff);
			lon = Double.toString(gpsLongitude + diff);
			lonmin = Double.toString(gpsLongitude - diff);

			c = dbh.rawQuery("select name,latitude,longitude from " +
				"publist where (latitude not in('','0.0') and longitude not in ('','0.0')) and " +
				"latitude < ? and latitude > ? and longitude < ? and longitude > ?", new String[]{lat, latmin, lon, lonmin});

			if (c.moveToFirst()) {
				do {
					pub = c.getString(0);
					curlat = c.getDouble(1);
					curlon = c.getDouble(2);

					// This is the squared distance in degrees with no square root, which is enough
					// for comparing. bestdistance starts at 99999, above any value a box this
					// small can give.
					distance =
						Math.abs(curlon - gpsLongitude) * Math.abs(curlon - gpsLongitude) +
							Math.abs(curlat - gpsLatitude) * Math.abs(curlat - gpsLatitude);

					if (distance < bestdistance) {
						bestdistance = distance;
						gpsPub = pub;
					}
				} while (c.moveToNext());

				c.close();

				if (beerEditorInitialised && beerEditor.wheresampled != null) {
					String w = getTrimmed(beerEditor.wheresampled);
					if (w.equals("")) { lastLocation = ""; }

					beerEditor.wheresampledwidget.setHint("Where sampled");

					// The field is filled only while it has focus, and only when it is empty or
					// differs from the last name filled in here.
					if (beerEditor.wheresampled.isFocused() && (w.equals("") || !w.equals(lastLocation))) {
						beerEditor.wheresampled.setText(gpsPub);
						lastLocation = gpsPub;
						showView(beerEditor.refreshwheresampledbutton, false);
					}
				}

				found = true;
				break;
			}
		}

		if (beerEditorInitialised && beerEditor.wheresampled != null) {
			beerEditor.wheresampled.setHint("");

			// The not-found hint is shown only on a GPS restart; otherwise the hint is left empty.
			if (restartingGPS && !found) {
				beerEditor.wheresampled.setHint(R.string.pubNotFound);
			}
		}

		// Cleared after every search that gets past the early returns.
		restartingGPS = false;
		if (disable) { stopLocationUpdates(); }
	}

	// get styles for use with auto-completion
	void refreshStyles() {
		// The list is cleared and marked populated even when the dropdown is off, so it stays
		// empty then.
		styles.clear();
		stylesPopulated = true;
		if (!showStylesDropdown) return;

		String style;
		StringBuilder sb;

		// Styles come back lowercased, so any capitals are rebuilt below.
		Cursor c = dbh.rawQuery("select distinct(lower(style)) from beer " +
			"where style != '' order by lower(style) COLLATE UNICODE", null);

		if (c.moveToFirst()) {
			do {
				sb = new StringBuilder(c.getString(0).trim());
				int i = 0;

				if (capitaliseStyles) {
					// Upper-cases the first character and each one after a space. The loop ends
					// when indexOf finds no further space (i becomes 0) or the space is the last
					// character. For example, "india pale ale" becomes "India Pale Ale".
					do {
						sb.replace(i, i + 1, sb.substring(i, i + 1).toUpperCase());
						i = sb.indexOf(" ", i) + 1;
					} while (i > 0 && i < sb.length());
				}

				style = sb.toString();

				if (!capitaliseStyles) {
					// These are plain substring replacements that match inside words too, so
					// "german" also turns "germanic" into "Germanic".
					style = style.replace("belgian", "Belgian");
					style = style.replace("czech", "Czech");
					style = style.replace("irish", "Irish");
					style = style.replace("bavarian", "Bavarian");
					style = style.replace("burton", "Burton");
					style = style.replace("ipa", "IPA");
					style = style.replace("Ipa", "IPA");
					style = style.replace("new zealand", "New Zealand");
					style = style.replace("esb", "ESB");
					style = style.replace("Esb", "ESB");
					style = style.replace("scottish", "Scottish");
					style = style.replace("flemish", "Flemish");
					style = style.replace("kentish", "Kentish");
					style = style.replace("india", "India");
					style = style.replace("baltic", "Baltic");
					style = style.replace("german", "German");
					style = style.replace("dutch", "Dutch");
					style = style.replace("american", "American");
					style = style.replace("pacific", "Pacific");
					style = style.replace("london", "London");
					style = style.replace("russian", "Russian");
					style = style.replace("yorkshire", "Yorkshire");
					style = style.replace("vienna", "Vienna");
				}

				styles.add(style);
			} while (c.moveToNext());

			// Recasing and trimming can make equal entries. The SQL order is kept, with no further
			// sort.
			styles = removeDuplicates(styles, false);
		}

		c.close();
	}

	void populatePublist() {
		publist = new ArrayList<>();

		Cursor c = dbh.rawQuery("select distinct(name) from publist", null);

		if (c.moveToFirst()) {
			do {
				if (!("").toLowerCase().equals(c.getString(0).toLowerCase())) { publist.add(c.getString(0).trim()); }
			} while (c.moveToNext());

			publist = removeDuplicates(publist, true);
		}

		c.close();
		publistPopulated = true;
	}

	// get possible colours for use with auto-completion
	void populateColours() {
		// Only named colours go here, since hex values starting with # belong to colourHexList.
		// Entries are appended to the existing list rather than replacing it.
		final Cursor c = dbh.rawQuery("select distinct(colour) from beer where colour not like '#%' and colour not in('','undefined','UNDEFINED')", null);

		if (c.moveToFirst()) {
			do {
				colournames.add(c.getString(0).trim());
			} while (c.moveToNext());

			colournames = removeDuplicates(colournames, true);
		}

		c.close();
		coloursPopulated = true;
	}

	void populateContainers() {
		containerList = new ArrayList<>();
		containerList2 = new ArrayList<>();

		// The built-in container names are excluded so they are not listed twice.
		Cursor c = dbh.rawQuery("select distinct(container) from beer where container not in('','cask','keg','bottle (type unknown)','bottle conditioned','filtered bottle','keykeg','can') and container not like '%¬%'", null);

		// list for drop-down #1
		containerList.add("cask");
		containerList.add("keg");
		containerList.add("keykeg");
		containerList.add("can");
		containerList.add("bottle conditioned");
		containerList.add("filtered bottle");
		containerList.add("bottle (type unknown)");

		// list for drop-down #2, led by a prompt
		containerList2.add("choose container");
		containerList2.add("cask");
		containerList2.add("keg");
		containerList2.add("keykeg");
		containerList2.add("can");
		containerList2.add("bottle conditioned");
		containerList2.add("filtered bottle");
		containerList2.add("bottle (type unknown)");

		if (c.moveToFirst()) {
			do {
				containerList.add(c.getString(0));
				containerList2.add(c.getString(0));
			} while (c.moveToNext());
		}

		c.close();

		// No sort, so the fixed entries keep their order at the front. "other container" is added
		// after de-duplication so it always comes last.
		containerList = removeDuplicates(containerList, false);
		containerList.add("other container");

		containerList2 = removeDuplicates(containerList2, false);
		containerList2.add("other container");

		containersPopulated = true;
	}

	/**
	 * A non-empty save that is already in colourHexList leaves the list untouched. Otherwise the
	 * list is rebuilt, with save included only if it starts with #.
	 */
	void populateHexList(String save) {
		if (!save.equals("")) {
			int jl = colourHexList.size();

			for (int i = 0; i < jl; i++) {
				if (colourHexList.get(i).hex.equals(save)) {
					return;
				}
			}
		}

		colourHexList = new ArrayList<>();
		Cursor c = dbh.rawQuery("select distinct(colour) from beer where colour like '#%'", null);

		if (c.moveToFirst()) {
			List<Colour> tmp = new ArrayList<>();
			float lastval = 10000000;

			if (!save.equals("") && save.startsWith("#")) { tmp.add(new Colour(save)); }

			do {
				tmp.add(new Colour(c.getString(0)));
			} while (c.moveToNext());

			// sort by ascending colour
			Collections.sort(tmp, new ColourComparator());

			int jl = tmp.size();

			// only add to list if clearly different to the previous colour
			for (int i = 0; i < jl; i++) {
				// 10000000 marks that no colour has been seen yet, so the first sorted colour is
				// always kept.
				if (lastval == 10000000) {
					lastval = tmp.get(i).value;
					colourHexList.add(tmp.get(i));
				} else {
					// Gaps are measured from the previous item, not the last one kept. For
					// example, values 10, 11 and 12.5 keep 10 and 12.5.
					if ((tmp.get(i).value - lastval) > 1.25f) {
						colourHexList.add(tmp.get(i));
					}
					lastval = tmp.get(i).value;
				}
			}
		}

		c.close();
		hexlistPopulated = true;
	}

	ArrayList<String> removeDuplicates(ArrayList<String> in, boolean sort) {
		debug("removeDuplicates");
		// LinkedHashSet keeps the first occurrence in input order. Matching is exact and
		// case-sensitive.
		Set<String> tmpSet = new LinkedHashSet<>(in);
		ArrayList<String> tmpList = new ArrayList<>(tmpSet);

		if (sort) { Collections.sort(tmpList); }

		return tmpList;
	}

	void requestBackup() {
		debug("requestBackup");
		BackupManager bm = new BackupManager(this);
		bm.dataChanged();
	}

	/**
	 * Unpacks every entry under targetDirectory, overwriting existing files and creating parent
	 * directories as needed. Entries written before a failure stay on disk.
	 */
	void unzip(Uri uri, File targetDirectory) throws Exception {
		ZipInputStream zi = new ZipInputStream(getContentResolver().openInputStream(uri));
		ZipEntry ze;
		FileOutputStream fos;
		File f;

		try {
			int offset, buffersize = 8192;
			byte[] buffer = new byte[buffersize];
			String targetPath = targetDirectory.getCanonicalPath();

			while ((ze = zi.getNextEntry()) != null) {
				String path = targetDirectory.getPath() + "/" + ze.getName();
				f = new File(path);

				// refuse entries that would land outside the target directory
				String entryPath = f.getCanonicalPath();
				// An entry must resolve to the target directory itself or to a path beneath it;
				// anything else throws and stops the unpacking.
				if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator))
					throw new SecurityException("Zip entry outside target directory: " + ze.getName());

				File dir = ze.isDirectory() ? f : f.getParentFile();

				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());

				if (ze.isDirectory()) continue;

				fos = new FileOutputStream(f);

				try {
					while ((offset = zi.read(buffer)) != -1) { fos.write(buffer, 0, offset); }
				} finally {
					// we must always close the output stream
					fos.close();
				}
			}
		} finally {
			// we must always close the zip file
			zi.close();
		}
	}

	private boolean checkPlayServices() {
		debug("checkPlayServices");
		GoogleApiAvailability g = GoogleApiAvailability.getInstance();

		int resultCode = g.isGooglePlayServicesAvailable(this);

		// Any result other than SUCCESS turns GPS off and stores that. The dialogue appears only
		// when the user can resolve the problem.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (g.isUserResolvableError(resultCode)) {
				simpleDialogue(R.string.warning, R.string.noPlayText, R.string.ok, R.drawable.warning);
			}

			useGPS = false;
			editor.putBoolean("useGPS", false);
			return false;
		}

		return true;
	}

	void setClearListener(final EditText edittext) {
		edittext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release at or to the right of the right padding, where the clear icon
					// sits, clears the field and consumes the event.
					if (event.getRawX() >= (edittext.getRight() - edittext.getTotalPaddingRight())) {
						// The date field also resets both stored copies of the sampled date.
						if (beerEditor != null && v == beerEditor.datesampled) {
							edittext.setText("");
							dateSampledLong = 0;
							beerEditor.dateSampledLong = 0;
							date_sampled = "";
						} else {
							edittext.setText("");
							edittext.requestFocus();
						}

						return true;
					}
				}

				return false;
			}
		});
	}

	void setClearListener(final AutoCompleteTextView edittext) {
		edittext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (event.getRawX() >= (edittext.getRight() - edittext.getTotalPaddingRight())) {
						edittext.setText("");
						edittext.requestFocus();
						return true;
					}
				}
				return false;
			}
		});
	}

	void recreateBeerEditor() {
		// null it
		beerEditor = null;

		// re-setup
		populateContainers();
		populateHexList("");
		beerEditor = new MainActivity.BeerEditor(MainActivity.this);
		beerEditor.populateColourNames();
	}

	void setSpinnerSelection(android.widget.Spinner which, String setto) {
		int i = ((ArrayAdapter) which.getAdapter()).getPosition(setto);
		which.setSelection(i);
	}

	private String getSpinnerSelection(android.widget.Spinner which) {
		return which.getSelectedItem().toString();
	}

	void showViewInverted(View v, boolean tohide) {
		v.setVisibility(tohide ? View.GONE : View.VISIBLE);
	}

	// show view set in preferences
	void showView(View v, String pref) {
		// A preference that was never set shows the view.
		boolean show = sharedPref.getBoolean(pref, true);
		showView(v, show);
	}

	// show view, or hide it
	void showView(View v, boolean show) {
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the display name for content URIs. Otherwise, or when no row comes back, it returns
	 * the last segment of the path.
	 */
	public String getFileName(Uri uri) {
		debug("getFileName");

		String result = null;

		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}

		return result;
	}

	void filterByRatings(Float max, Float min) {
		debug("filterByRatings");
		List<BeerInfo> filteredList = new ArrayList<>();
		// The header row is removed from BEERLIST itself, not only from the filtered copy.
		if (BEERLIST.get(0).isHeader) { BEERLIST.remove(0); }
		int jl = BEERLIST.size();
		BeerInfo bi;
		int j = 0;

		for (int i = 0; i < jl; i++) {
			// max is inclusive and min exclusive. With min 3 and max 4, a rating of 4.0 is kept
			// and 3.0 is not.
			if (BEERLIST.get(i).rating <= max && BEERLIST.get(i).rating > min) {
				bi = BEERLIST.get(i);
				j++;
				// Renumbers the shared BeerInfo objects 1..n in list order, so their index values
				// change in BEERLIST too.
				bi.index = j;
				filteredList.add(bi);
			}
		}

		beerAdapter = new MainActivity.BeerAdapter(filteredList, true, true, false);
		breweryBeerList.setAdapter(beerAdapter);
		ratingsFiltered = true;
	}

	void simpleDialogue(String title, int message, int ok, int icon) {
		simpleDialogue(title, getString(message), ok, icon);
	}

	void simpleDialogue(int title, String message, int ok, int icon) {
		simpleDialogue(getString(title), message, ok, icon);
	}

	void simpleDialogue(int title, int message, int ok, int icon) {
		simpleDialogue(getString(title), getString(message), ok, icon);
	}

	void simpleDialogue(String title, String message, int ok, int icon) {
		new AlertDialog.Builder(this)
			.setTitle(title).setMessage(message)
			.setPositiveButton(getString(ok), null)
			.setIcon(icon)
			.show();
	}
}
