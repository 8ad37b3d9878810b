package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	AlertDialog minDialogue;
	String FIRSTRATE="";
	String SECONDRATE="";
	boolean importingDatabase=false;
	boolean locationServicesEnabled=false;
	double gpsLongitude=0;
	double gpsLatitude=0;
	int gpsAccuracy=1000;
	String gpsPub="";
	float lastRadius=0;
	SQLiteDatabase dbh=null;
	SharedPreferences sharedPref=null;
	SharedPreferences.Editor editor=null;
	ImageButton refreshWhereSampledButton=null;
	long latestDateMillis=0;
	private GoogleApiClient mGoogleApiClient=null;
	Pattern oldDateMatcher=null;
	Pattern millisDateMatcher=null;
	boolean reratingWarningShown=true;
	int beer_ratingmax=10;
	int beer_ratingmin=1;

	/**
	 * Brings an existing database up to the current schema and data rules. Each step checks before
	 * it changes anything, so running it again on an up-to-date database only repeats the rating
	 * checks and indexTables().
	 */
	void dbRetrofit(boolean z) {
		//record the current app version in the database
		Cursor versionCursor=dbh.rawQuery("select version from appversion", null);
		float dbVersion;
		if (versionCursor.moveToFirst()) dbVersion=versionCursor.getFloat(0);
		else dbVersion=0;
		float appVersion=sharedPref.getFloat("currentVersion", 0);
		versionCursor.close();
		// Inserting the current version and then deleting every other value leaves exactly one row
		// in appversion. An empty table reads as version 0.
		if (dbVersion!=appVersion) {
			new ContentValues();
			dbh.execSQL("insert into appversion values("+String.valueOf(appVersion)+")");
			dbh.execSQL("delete from appversion where version != "+String.valueOf(appVersion));
		}
		// Databases last written before 5.19, including those with no version row, also get
		// stripSpaces and retrofitFavourites started.
		if (dbVersion < 5.19f) {
			new stripSpaces().execute(new Integer[0]);
			new retrofitFavourites().execute(new Integer[0]);
		}
		//remove duplicate pubs, keeping the newest one that has a location
		Cursor pubNames=dbh.rawQuery("select name,count(*) from publist group by name order by count(*) desc", null);
		if (pubNames.moveToFirst()) {
			do {
				Cursor pubRows=dbh.rawQuery("select * from publist where name=? order by id desc", new String[]{pubNames.getString(0)});
				if (pubRows.moveToFirst()) {
					boolean keptOne=false;
					do {
						// A row counts as located when its latitude (column 2) or longitude
						// (column 3) is neither "0" nor "0,0". The first located row by descending
						// id is kept, and every other row with that name is deleted, including
						// every row with no location.
						if (!pubRows.getString(2).equals("0") && !pubRows.getString(2).equals("0,0") || !pubRows.getString(3).equals("0") && !pubRows.getString(3).equals("0,0")) {
							if (!keptOne) keptOne=true;
							else dbh.execSQL("delete from publist where id=?", new String[]{pubRows.getString(0)});
						}
						else dbh.execSQL("delete from publist where id=?", new String[]{pubRows.getString(0)});
					} while (pubRows.moveToNext());
					pubRows.close();
				}
			} while (pubNames.moveToNext() && pubNames.getInt(1) > 1);
		}
		pubNames.close();
		//brewery indexes
		Cursor indexCursor=dbh.rawQuery("PRAGMA index_list('brewery')", null);
		boolean needTownIndex=true;
		boolean needCountyIndex=true;
		if (indexCursor.moveToFirst()) {
			do {
				if (indexCursor.getString(1).equals("townindex")) needTownIndex=false;
				if (indexCursor.getString(1).equals("countyindex")) needCountyIndex=false;
			} while (indexCursor.moveToNext());
		}
		if (needTownIndex) dbh.execSQL("CREATE INDEX IF NOT EXISTS townindex ON brewery(town COLLATE NOCASE)");
		if (needCountyIndex) dbh.execSQL("CREATE INDEX IF NOT EXISTS countyindex ON brewery(county COLLATE NOCASE)");
		//brewery columns
		Cursor breweryColumns=dbh.rawQuery("PRAGMA table_info('brewery')", null);
		boolean needFirstSampled=true;
		boolean needRatebeer=true;
		boolean needCount=true;
		if (breweryColumns.moveToFirst()) {
			do {
				breweryColumns.getString(1).equals("average_rating");
				if (breweryColumns.getString(1).equals("first_sampled")) needFirstSampled=false;
				if (breweryColumns.getString(1).equals("ratebeer")) needRatebeer=false;
				if (breweryColumns.getString(1).equals("count")) needCount=false;
			} while (breweryColumns.moveToNext());
		}
		if (needFirstSampled) dbh.execSQL("ALTER TABLE brewery ADD COLUMN first_sampled INT DEFAULT '0'");
		if (!sharedPref.getBoolean("ratingsfixedAgain", false)) new calculateAllRatings().execute(new String[]{""});
		if (needRatebeer) dbh.execSQL("ALTER TABLE brewery ADD COLUMN ratebeer VARCHAR DEFAULT ''");
		if (needCount) dbh.execSQL("ALTER TABLE brewery ADD COLUMN count INT DEFAULT 0");
		//beer columns
		Cursor beerColumns=dbh.rawQuery("PRAGMA table_info('beer')", null);
		boolean needCollaboration2Name=true;
		boolean needCollaboration1Id=true;
		boolean needCollaboration2Id=true;
		boolean needWhereSampled=true;
		boolean needPictureRotation=true;
		boolean needHazy=true;
		boolean needCollaboration=true;
		boolean needCollaboration1Name=true;
		if (beerColumns.moveToFirst()) {
			do {
				if (beerColumns.getString(1).equals("hazy")) needHazy=false;
				if (beerColumns.getString(1).equals("picture_rotation")) needPictureRotation=false;
				if (beerColumns.getString(1).equals("where_sampled")) needWhereSampled=false;
				if (beerColumns.getString(1).equals("collaboration")) needCollaboration=false;
				if (beerColumns.getString(1).equals("collaboration1Name")) needCollaboration1Name=false;
				if (beerColumns.getString(1).equals("collaboration2Name")) needCollaboration2Name=false;
				if (beerColumns.getString(1).equals("collaboration1Id")) needCollaboration1Id=false;
				if (beerColumns.getString(1).equals("collaboration2Id")) needCollaboration2Id=false;
			} while (beerColumns.moveToNext());
		}
		beerColumns.close();
		if (needCollaboration) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration INTEGER DEFAULT ''");
		if (needCollaboration1Name) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration1Name VARCHAR DEFAULT ''");
		if (needCollaboration2Name) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration2Name VARCHAR DEFAULT ''");
		if (needCollaboration1Id) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration1Id INTEGER DEFAULT 0");
		if (needCollaboration2Id) dbh.execSQL("ALTER TABLE beer ADD COLUMN collaboration2Id INTEGER DEFAULT 0");
		if (needHazy) dbh.execSQL("ALTER TABLE beer ADD COLUMN hazy INTEGER DEFAULT 0");
		if (needPictureRotation) dbh.execSQL("ALTER TABLE beer ADD COLUMN picture_rotation INTEGER DEFAULT 0");
		if (needWhereSampled) dbh.execSQL("ALTER TABLE beer ADD COLUMN where_sampled VARCHAR DEFAULT ''");
		//move the note from the preferences into its own table
		Cursor noteTable=dbh.rawQuery("select count(*) from sqlite_master where type='table' and name='note'", null);
		// This runs only while the note table does not exist. The preference is removed after it
		// is copied, so the note is moved only once.
		if (noteTable.moveToFirst() && noteTable.getInt(0)==0) {
			dbh.execSQL("CREATE TABLE IF NOT EXISTS note(note MEDIUMTEXT DEFAULT '')");
			if (!sharedPref.getString("note", "").equals("")) {
				ContentValues values=new ContentValues();
				values.put("note", sharedPref.getString("note", ""));
				dbh.insert("note", null, values);
				editor.remove("note");
				editor.commit();
			}
		}
		noteTable.close();
		//create publist and copy over the old pubs table
		Cursor pubTables=dbh.rawQuery("select count(*) from sqlite_master where type='table' and name='publist'", null);
		if (pubTables.moveToFirst()) {
			if (pubTables.getInt(0)==0) dbh.execSQL("CREATE TABLE IF NOT EXISTS publist(id INTEGER PRIMARY KEY,name VARCHAR NOT NULL COLLATE NOCASE,latitude REAL NOT NULL,longitude REAL NOT NULL,accuracy INTEGER DEFAULT 100)");
			pubTables=dbh.rawQuery("select count(*) from sqlite_master where type='table' and name='pubs'", null);
			// The old pubs table is read by position: name, latitude, longitude. Dropping it in
			// the same transaction as the copy means the copy does not run twice.
			if (pubTables.moveToFirst() && pubTables.getInt(0)==1) {
				dbh.beginTransaction();
				pubTables=dbh.rawQuery("select * from pubs", null);
				if (pubTables.moveToFirst()) {
					do {
						ContentValues values=new ContentValues();
						values.put("name", pubTables.getString(0));
						values.put("latitude", pubTables.getString(1));
						values.put("longitude", pubTables.getString(2));
						dbh.insert("publist", null, values);
					} while (pubTables.moveToNext());
				}
				pubTables.close();
				dbh.execSQL("DROP TABLE IF EXISTS pubs");
				dbh.setTransactionSuccessful();
				dbh.endTransaction();
			}
		}
		pubTables.close();
		//rebuild publist if it has no id column
		Cursor publistCheck=dbh.rawQuery("select * from publist limit 1", null);
		int idColumn=publistCheck.getColumnIndex("id");
		publistCheck.close();
		// An old publist without an id column is copied into publistnew and then replaced. The
		// drop and the rename happen inside one transaction.
		if (idColumn==-1) {
			dbh.execSQL("CREATE TABLE IF NOT EXISTS publistnew(id INTEGER PRIMARY KEY,name VARCHAR NOT NULL COLLATE NOCASE,latitude REAL NOT NULL,longitude REAL NOT NULL,accuracy INTEGER DEFAULT 100)");
			Cursor oldPubs=dbh.rawQuery("select * from publist", null);
			dbh.beginTransaction();
			if (oldPubs.moveToFirst()) {
				int columnName=oldPubs.getColumnIndex("name");
				int columnLatitude=oldPubs.getColumnIndex("latitude");
				int columnLongitude=oldPubs.getColumnIndex("longitude");
				int columnAccuracy=oldPubs.getColumnIndex("accuracy");
				do {
					ContentValues values=new ContentValues();
					values.put("name", oldPubs.getString(columnName));
					values.put("latitude", oldPubs.getString(columnLatitude));
					values.put("longitude", oldPubs.getString(columnLongitude));
					values.put("accuracy", oldPubs.getString(columnAccuracy));
					dbh.insert("publistnew", null, values);
				} while (oldPubs.moveToNext());
			}
			oldPubs.close();
			dbh.execSQL("DROP TABLE publist");
			dbh.execSQL("ALTER TABLE publistnew RENAME TO publist");
			dbh.setTransactionSuccessful();
			dbh.endTransaction();
		}
		// This is set only while it still reads "0", so the first recorded install time is kept.
		if (sharedPref.getString("installedDate", "0").equals("0")) {
			editor.putString("installedDate", Long.toString(System.currentTimeMillis()));
			editor.apply();
		}
		//ratings below the minimum
		Cursor lowRated=dbh.rawQuery("select count(*) from beer where rating < ? and rating != -1000000", new String[]{String.valueOf(beer_ratingmin)});
		lowRated.moveToFirst();
		int lowCount=lowRated.getInt(0);
		String plural="s";
		if (lowCount > 0) {
			String lowPlural=lowCount==1 ? "" : "s";
			minDialogue=new AlertDialog.Builder(this).setCancelable(false).setIcon(R.drawable.info).setTitle("alert")
					.setMessage("You have "+lowCount+" beer"+lowPlural+" in your import with a rating lower than your minimum ("+beer_ratingmin+"). What do you want to do about this?")
					.setPositiveButton(R.string.manualMinIncrease, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					new calculateAllRatings().execute(new String[]{""});
					try {
						// This waits a fixed 300 ms after starting the recalculation before
						// front() is called.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0, beer_ratingmin, 0);
				}
			}).setNegativeButton(R.string.automaticMinIncrease2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dbh.execSQL("update beer set rating="+String.valueOf(beer_ratingmin)+" where rating < "+beer_ratingmin);
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).setNeutralButton(R.string.markUnrated, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// This marks the low ratings as unrated instead of raising them to the
					// minimum.
					dbh.execSQL("update beer set rating=-1000000 where rating < "+beer_ratingmin);
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).show();
		}
		//ratings above the maximum
		Cursor highRated=dbh.rawQuery("select count(*) from beer where rating > ?", new String[]{String.valueOf(beer_ratingmax)});
		highRated.moveToFirst();
		int highCount=highRated.getInt(0);
		if (highCount > 0) {
			// This and the low-rating dialogue can both be shown. minDialogue then holds the later
			// one.
			String highPlural=highCount==1 ? "" : plural;
			minDialogue=new AlertDialog.Builder(this).setCancelable(false).setIcon(R.drawable.info).setTitle("alert")
					.setMessage("Your import has "+highCount+" beer"+highPlural+" with a rating higher than your maximum ("+beer_ratingmax+"). What do you want to do about this?")
					.setPositiveButton(R.string.manualMinIncrease, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					reratingWarningShown=false;
					front(0, 0, 0, beer_ratingmax);
				}
			}).setNegativeButton(R.string.automaticMaxIncrease, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dbh.execSQL("update beer set rating="+String.valueOf(beer_ratingmax)+" where rating > "+beer_ratingmax);
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).setNeutralButton(R.string.increaseMax, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Cursor maxRating=dbh.rawQuery("select max(rating) from beer", null);
					maxRating.moveToFirst();
					// This raises the maximum to the highest stored rating and saves it, so every
					// existing rating fits the range.
					beer_ratingmax=maxRating.getInt(0);
					editor.putInt("beer_ratingmax", beer_ratingmax);
					editor.commit();
					new calculateAllRatings().execute(new String[]{""});
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					front(0, 0);
				}
			}).show();
		}
		//blank ratings become unrated
		Cursor blankRated=dbh.rawQuery("select count(*) from beer where rating=''", null);
		blankRated.moveToFirst();
		if (blankRated.getInt(0) > 0) {
			// Empty-string ratings become the unrated marker.
			dbh.execSQL("update beer set rating=-1000000 where rating=''");
			new calculateAllRatings().execute(new String[]{""});
		}
		indexTables();
	}

	/**
	 * This returns a date as a millisecond string where it can. Placeholders ("not recorded", "",
	 * " ", "0"), unrecognised forms and unparsable text come back unchanged. latestDateMillis is
	 * reset to 0 and is set only when a conversion succeeds.
	 */
	String fixDate(String date) {
		debug("fixDate");
		if (!date.equals("not recorded") && !date.equals("") && !date.equals(" ") && !date.equals("0")) {
			latestDateMillis=0;
			//already stored as milliseconds
			if (millisDateMatcher.matcher(date).find()) return date;
			//dd/MM/yyyy form
			if (oldDateMatcher.matcher(date).find()) {
				Date parsed;
				try {
					Calendar cal=Calendar.getInstance();
					// This parses in the default time zone, so "12/03/2015" becomes the
					// millisecond value of local midnight on 12 March 2015.
					cal.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(date));
					parsed=cal.getTime();
				} catch (Exception e) {
					return date;
				}
				date=Long.toString(latestDateMillis=parsed.getTime());
				return date;
			}
			//long form: month name in the second word, day in the third, year in the fourth
			String[] parts=date.split(" ");
			if (parts.length < 4) return date;
			// For example, "Thursday March 12th 2015" gives day "12" (the non-digits are stripped
			// from "12th"), month "3" and year "2015", which is then parsed as "12/3/2015".
			String day=parts[2].replaceAll("\\D+", "");
			String monthName=parts[1];
			String year=parts[3];
			String month;
			switch (monthName) {
				case "January": month="1"; break;
				case "February": month="2"; break;
				case "March": month="3"; break;
				case "April": month="4"; break;
				case "May": month="5"; break;
				case "June": month="6"; break;
				case "July": month="7"; break;
				case "August": month="8"; break;
				case "September": month="9"; break;
				case "October": month="10"; break;
				case "November": month="11"; break;
				case "December": month="12"; break;
				default: month=monthName; break;
			}
			// An unknown month name leaves month equal to the name, and the input is returned
			// unchanged.
			if (month.equals(monthName)) return date;
			Date parsed;
			try {
				Calendar cal=Calendar.getInstance();
				cal.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(day+"/"+month+"/"+year));
				parsed=cal.getTime();
			} catch (Exception e) {
				return date;
			}
			date=Long.toString(latestDateMillis=parsed.getTime());
		}
		return date;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debug("onConnected");
	    // From API 23, location permission is granted at run time. Without fine or coarse
	    // permission this returns before locationServicesEnabled is set and before updates are
	    // requested.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
	    } else return;
	    }
	    locationServicesEnabled=true;
	    LocationRequest LR= new LocationRequest();
        // This asks for high-accuracy fixes every 250 ms.
        LR.setInterval(250); 
        LR.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, LR, this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		debug("onLocationChanged");
		// Fixes are ignored while a database import is running.
		if (importingDatabase) return;
		float radius=location.getAccuracy();
		gpsAccuracy=Math.round(radius);
		gpsConfidenceIndicator();
		// Only fixes with an accuracy radius under 500 m are used. A poorer fix clears the
		// position and pub name and resets the accuracy to 1000, its starting value.
		if (radius < 500) {
			gpsLongitude=location.getLongitude();
			gpsLatitude=location.getLatitude();
			String oldPub=gpsPub;
			// A fix tighter than the last recorded radius records that radius and calls
			// findWhereSampled(false). Any other accepted fix calls findWhereSampled(true).
			if (radius < lastRadius) {
				lastRadius=radius;
				findWhereSampled(false);
			}
			else findWhereSampled(true);
			// The refresh button is shown only when gpsPub differs after findWhereSampled.
			if (refreshWhereSampledButton!=null) if (!oldPub.equals(gpsPub)) showView(refreshWhereSampledButton, true);
		}
		else {
			gpsLongitude=0;
			gpsLatitude=0;
			gpsPub="";
			gpsAccuracy=1000;
		}
	}
	void refreshBreweryFavourites(Integer breweryId){
		String id=String.valueOf(breweryId);	
		Cursor c2=null;
		// A beer counts for a brewery when the brewery is its main brewery or either collaborator.
		c2=dbh.rawQuery("select count(*) from beer where (breweryid=? or collaboration1id=? or collaboration2id=?) and rating > ?", new String[]{id,id,id,FIRSTRATE});
		if (c2.moveToFirst()) dbh.execSQL("update brewery set toprated=? where id=?", new String[]{c2.getString(0),id});
		else dbh.execSQL("update brewery set toprated=0 where id=?", new String[]{id});
		c2.close();
		// This counts ratings strictly between SECONDRATE and FIRSTRATE. A rating equal to
		// FIRSTRATE is counted in neither toprated nor secondrated.
		c2=dbh.rawQuery("select count(*) from beer where (breweryid=? or collaboration1id=? or collaboration2id=?) and rating > ? and rating < ?", new String[]{id,id,id,SECONDRATE,FIRSTRATE});
		if (c2.moveToFirst()) dbh.execSQL("update brewery set secondrated=? where id=?", new String[]{c2.getString(0),id});
		else dbh.execSQL("update brewery set secondrated=0 where id=?", new String[]{id});
		c2.close();
	}
	void refreshAllFavourites(){
		// Only breweries with redirect=0 are refreshed.
		Cursor breweries=dbh.rawQuery("select id from brewery where redirect=0", null);
		if (breweries.moveToFirst()) {
			do {
				refreshBreweryFavourites(breweries.getInt(0));
			} while (breweries.moveToNext());
		}

	}
	
	
}
