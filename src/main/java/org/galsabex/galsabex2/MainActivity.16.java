package org.galsabex.galsabex2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    boolean needBackup=false;

    SQLiteDatabase dbh=null;

    SharedPreferences.Editor editor=null;

    boolean CSVHeaderProcessed = false;
    String failedLines = "";
    int lineNumber = 0;
    String columns[] = null;
    String columnNames[];
    List<String> breweryEntries = null;
    ArrayList<Long> breweryIds = null;
    String defaultContainer = "";
	/**
	 * Column indexes stay at -1 when the header does not contain that column, and each check below
	 * is skipped in that case.
	 */
	int breweryColumn = -1;
    int beerColumn = -1;
	int abvColumn = -1;
    int galsabexColumn = -1;
    int quaffaleColumn = -1;
    int ratebeerColumn = -1;
    int brewingColumn = -1;
    int sampledColumn = -1;
    int ratingColumn = -1;
    int regularityColumn = -1;
    int containerColumn = -1;
    int sedimentColumn = -1;
    int townColumn = -1;
    int countyColumn = -1;
    int countryColumn = -1;
    int numberOfColumns = -1;
    /**
     * The first call reads the header and later calls read data rows. It returns "" on success,
     * "error" for a rejected row (with the reason appended to failedLines), "fatal.1" for an
     * unquoted header and "fatal.2" when the header lacks a name or brewery column.
     */
    String processCSVLine(String line) {
        debug("processCSVLine");
        int t,indexOfPlain;
        String cols[],newBrewery;
        ContentValues values;

        if (CSVHeaderProcessed) {
            if (!line.startsWith("\"") || !line.endsWith("\"")) {
                failedLines += "Line " + lineNumber + " [Not quoted correctly]: " + line + "\n\n";
                return "error";
            }
            // Fields are split on the three characters quote-comma-quote. Only the first field
            // keeps a leading quote and only the last keeps a trailing one, and these are stripped
            // below. For example "A","B" gives A and B.
            cols = line.split("(\",\")");
            // Every data row must have exactly as many fields as the header, including columns
            // tagged "ignore".
            if (cols.length != (int) numberOfColumns) {
                failedLines += "Line " + lineNumber + " [Incorrect column count]: " + line + "\n\n";

                return "error";
            }
            cols[0] = cols[0].substring(1);
            cols[cols.length - 1] = cols[cols.length - 1].substring(0, cols[cols.length - 1].length() - 1);

            // Brewery and beer names must not be empty
            if (cols[breweryColumn].equals("")) {
                // line incorrectly specified - error
                failedLines += "Line " + lineNumber + " [Brewery name blank]: " + line + "\n\n";
                return "error";
            }
            if (cols[beerColumn].equals("")) {
                failedLines += "Line " + lineNumber + " [Beer name blank]: " + line + "\n\n";
                // line incorrectly specified - error
                return "error";
            }

            if (abvColumn > -1) {
                // An empty value is allowed. Otherwise the value needs digits with an optional
                // leading minus and an optional fractional part: "4.5" and "-1" pass, while ".5"
                // and "4." are rejected.
                if (!cols[abvColumn].equals("") && !cols[abvColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric ABV]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (ratingColumn > -1) {
                if (!cols[ratingColumn].equals("") && !cols[ratingColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric rating]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (galsabexColumn > -1) {
                if (!cols[galsabexColumn].equals("") && !cols[galsabexColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric Galsabex ID]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (quaffaleColumn > -1) {
                if (!cols[quaffaleColumn].equals("") && !cols[quaffaleColumn].matches("-?\\d+(\\.\\d+)?"))
                {
                    failedLines += "Line " + lineNumber + " [non-numeric Quaffale ID]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (brewingColumn > -1) {
                // "1" and "0" are rewritten to "yes" and "no" before the check. Any capitalisation
                // of yes/no is accepted, but the value is stored with its original case.
                if (cols[brewingColumn].equals("1")) {
                    cols[brewingColumn] = "yes";
                } else if (cols[brewingColumn].equals("0")) {
                    cols[brewingColumn] = "no";
                }
                if (!cols[brewingColumn].toLowerCase().equals("yes") &&
                        !cols[brewingColumn].toLowerCase().equals("no")) {
                    failedLines += "Line " + lineNumber + " [currently brewing not \"yes\" or \"no\"]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            if (regularityColumn > -1) {
                String regularity = cols[regularityColumn].toLowerCase();
                // A blank regularity falls to the default branch and is rejected, unlike sediment,
                // which allows blank.
                switch (regularity) {
                    case "regular":
                    case "seasonal":
                    case "irregular":
                    case "dead":
                    case "unknown":
                        break;
                    default:
                        failedLines += "Line " + lineNumber + " [invalid value for regularity]: " + line + "\n\n";
                        return "error";
                }
            }

            if (sedimentColumn > -1) {
                if (!cols[sedimentColumn].equals("")) {
                    String sediment = cols[sedimentColumn].toLowerCase();
                    switch (sediment) {
                        case "yes":
                        case "no":
                        case "either":
                        case "undefined":
                            break;
                        default:
                            failedLines += "Line " + lineNumber + " [invalid value for sediment]: " + line + "\n\n";
                            return "error";
                    }
                }
            }

            if (sampledColumn > -1) {
                if (cols[sampledColumn].equals("1")) {
                    cols[sampledColumn] = "yes";
                } else if (cols[sampledColumn].equals("0")) {
                    cols[sampledColumn] = "no";
                }
                if (!cols[sampledColumn].toLowerCase().equals("yes") &&
                        !cols[sampledColumn].toLowerCase().equals("no")) {
                    failedLines += "Line " + lineNumber + " [beer sampled not \"yes\" or \"no\"]: " + line + "\n\n";
                    // line incorrectly specified - error
                    return "error";
                }
            }

            // Replace missing beer containers with the default value
            if (containerColumn > -1) {
                if (cols[containerColumn].equals("")) {
                    cols[containerColumn] = defaultContainer;
                }
            }

            // Check to see if we have this brewery - if not, create it
            newBrewery = cols[breweryColumn] + ",";
            if (townColumn > -1) {
                newBrewery += cols[townColumn];
            }
            newBrewery += ",";
            if (countyColumn > -1) {
                newBrewery += cols[countyColumn];
            }
            newBrewery += ",";
            if (countryColumn > -1) {
                newBrewery += cols[countryColumn];
            }

			long currentBreweryId=0;
			// breweryEntries and breweryIds are parallel lists, so the key at index i belongs to
			// the id at index i. Both must always be appended together or the lookup returns the
			// wrong brewery.
			indexOfPlain = breweryEntries.indexOf(newBrewery);
			// If not, create it
			if (indexOfPlain == -1) {
				// Only columns the header tagged "brewery" go into the new brewery row.
				values = new ContentValues();
				for (t = 0; t < numberOfColumns; t++) {
					if (columns[t].equals("brewery")) {
						values.put(columnNames[t], cols[t]);
					}
				}
				currentBreweryId=dbh.insert("brewery",null,values);
				breweryEntries.add(newBrewery);
				breweryIds.add(currentBreweryId);
			}
			else {
			    // Identify the correct brewery ID
                currentBreweryId=breweryIds.get(indexOfPlain);
            }

			// Add the new beer
			values = new ContentValues();

            // Links the beer to the brewery found or created above.
            values.put("breweryid",currentBreweryId);

			for (t = 0; t < numberOfColumns; t++) {

				if (columns[t].equals("beer")) {
					values.put(columnNames[t],cols[t]);
				}
			}

			dbh.insert("beer",null,values);

        } else {
            // Header check - we should see the CSV column headers
            if (!line.startsWith("\"") || !line.endsWith("\"")) {
                return "fatal.1";
            }

            // This is the header line
            columnNames = new String[100];
            cols = line.toLowerCase().split("(\",\")");
            numberOfColumns = cols.length;
            cols[0] = cols[0].substring(1);
            cols[cols.length - 1] = cols[cols.length - 1].substring(0, cols[cols.length - 1].length() - 1);
            boolean foundBeer = false;
            boolean foundBrewery = false;

            for (t = 0; t < cols.length; t++) {
                cols[t] = cols[t].toLowerCase();
                // Each recognised header maps to a target table tag and a database column name.
                // Beer "name" and brewery "brewery" both land in a column called "name" in their
                // own table. Unrecognised headers are tagged "ignore" and never inserted.
                switch (cols[t]) {
                    case "name":
                        columns[t] = "beer";
                        beerColumn = t;
                        columnNames[t] = "name";
                        foundBeer = true;
                        break;

                    case "style":
                        columns[t] = "beer";
                        columnNames[t] = "style";
                        break;
                    case "abv":
                        columns[t] = "beer";
						abvColumn = t;
                        columnNames[t] = "abv";
                        break;
                    case "galsabex":
                        columns[t] = "brewery";
                        galsabexColumn = t;
                        columnNames[t] = "galsabex";
                        break;
                    case "quaffale":
                        columns[t] = "brewery";
						quaffaleColumn = t;
                        columnNames[t] = "quaffale";
                        break;
					case "sediment":
                        columns[t] = "beer";
                        sedimentColumn = t;
                        columnNames[t] = "sediment";
                        break;
					case "regularity":
						columns[t] = "beer";
                        regularityColumn = t;
                        columnNames[t] = "regularity";
                        break;
                    case "colour":
                        columns[t] = "beer";
                        columnNames[t] = "colour";
                        break;
                    case "user 1":
                        columns[t] = "beer";
                        columnNames[t] = "ud1";
                        break;
                    case "user 2":
                        columns[t] = "beer";
                        columnNames[t] = "ud2";
                        break;
                    case "user 3":
                        columns[t] = "beer";
                        columnNames[t] = "ud3";
                        break;
                    case "user 4":
                        columns[t] = "beer";
                        columnNames[t] = "ud4";
                        break;
                    case "notes":
                        columns[t] = "beer";
                        columnNames[t] = "notes";
                        break;
                    case "rating":
                        columns[t] = "beer";
                        ratingColumn = t;
                        columnNames[t] = "rating";
                        break;
                    case "container":
                        columns[t] = "beer";
						containerColumn = t;
                        columnNames[t] = "container";
                        break;
					case "date":
                        columns[t] = "beer";
						columnNames[t] = "date_sampled";
                        break;
					case "sampled":
						columns[t] = "beer";
						sampledColumn = t;
                        columnNames[t] = "sampled";
                        break;
					case "aka":
						columns[t] = "beer";
                        columnNames[t] = "aka";
                        break;
					case "brewery":
						columns[t] = "brewery";
						breweryColumn=t;
						columnNames[t] = "name";
						foundBrewery = true;
                        break;
					case "town":
						columns[t] = "brewery";
						townColumn=t;
                        columnNames[t] = "town";
                        break;
					case "country":
						columns[t] = "brewery";
						countryColumn=t;
                        columnNames[t] = "country";
                        break;
					case "telephone":
						columns[t] = "brewery";
                        columnNames[t] = "telephone";
                        break;
					case "email":
						columns[t] = "brewer";
                        columnNames[t] = "email";
                        break;
					case "website":
						columns[t] = "brewery";
                        columnNames[t] = "website";
                        break;
					case "ratebeer":
						columns[t] = "brewery";
						ratebeerColumn=t;
                        columnNames[t] = "ratebeer";
                        break;
					case "brewing":
						columns[t] = "brewery";
						brewingColumn=t;
						columnNames[t] = "currently_brewing";
                        break;
					case "brewerynotes":
						columns[t] = "brewery";
                        columnNames[t] = "notes";
                        break;
					case "county":
						columns[t] = "brewery";
						countyColumn=t;
                        columnNames[t] = "county";
                        break;
					case "breweryuser 1":
						columns[t] = "brewery";
                        columnNames[t] = "ud1";
                        break;
					case "breweryuser 2":
						columns[t] = "brewery";
                        columnNames[t] = "ud2";
                        break;
					case "breweryuser 3":
						columns[t] = "brewery";
                        columnNames[t] = "ud3";
                        break;
					case "breweryuser 4":
						columns[t] = "brewery";
                        columnNames[t] = "ud4";
                        break;

                    default:
                        columns[t] = "ignore";
                }
            }

            // The header is marked processed even when fatal.2 is returned below, so a caller that
            // keeps feeding lines after a fatal result would have them read as data rows.
            CSVHeaderProcessed = true;

            if (!foundBeer || !foundBrewery) {
                return "fatal.2";
            }

        }

        return "";
    }


    // This function checks a database file is valid and, if so, makes it the live database
    String importDatabaseFile(File newDbFile) {

        debug("importDatabaseFile");

        SQLiteDatabase newDb;
        Cursor crs;
        String dbName=this.getDatabasePath("Galsabex").getAbsolutePath();
        File newFileName=new File(dbName+".new");
        File realName=new File(dbName);
        File bkupName=new File(dbName+".bak");

        // Copy the new database file to a .new extension
        try {
            copy(newDbFile,newFileName);
        } catch ( IOException e) {
            return "fail";
        }

        // Now open the copied file to check it
        newDb=this.openOrCreateDatabase("Galsabex.new",MODE_PRIVATE,null);
        // The file counts as a valid database only if all five expected table names appear in
        // sqlite_master.
        crs=newDb.rawQuery("select count(distinct(tbl_name)) from sqlite_master where tbl_name in('defaults','ratings','brewery','stats','beer')",null);

        if (crs.moveToFirst()) {
            if (crs.getInt(0)!=5) {
                return "fail"; // Database schema is wrong
            }
            else {
                // Database looks OK - so back up the current database, and copy the new one over it
                crs.close();
                // The live database is backed up before it is overwritten, so the backup can be
                // restored if the second copy fails.
                try {
                    copy(realName,bkupName);
                }
                catch (IOException e) {
                    return "fail";
                }
                try {
                    copy(newFileName,realName);
                }
                catch (IOException e) {
                    // Failed to make new database live - so recover backup
                    try {
                        copy(bkupName,realName);
                    }
                    catch (IOException f) {
                        return "fail";
                    }
                    return "fail";
                }
                // Delete backup and temporary DB files
                bkupName.delete();
                newFileName.delete();
                crs.close();
                return "OK";
            }
        }
        else {
            crs.close();
            return "fail";
        }
    }

    /**
     * dst is truncated and overwritten. The loop stops when read returns -1 at end of file.
     */
    public void copy(File src, File dst) throws IOException {
        debug("copy");
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns {beer count, brewery count}. A count stays 0 if its query returns no row.
     */
    int[] countBeersAndBreweries() {
        int counts[];
        counts=new int[2];
        debug("countBeersAndBreweries");

        Cursor crs;
        crs=dbh.rawQuery("select count(*) from beer",null);
        if (crs.moveToFirst()) {
            counts[0]=crs.getInt(0);
        }
        crs=dbh.rawQuery("select count(*) from brewery",null);
        if (crs.moveToFirst()) {
            counts[1]=crs.getInt(0);
        }
        crs.close();

        return counts;
    }

    /**
     * Maps a save button to its edit field and preference key. An unknown button shows
     * "unhandled", leaves editId at 0 and saves nothing.
     */
    public void udSet(View finger) {

        debug("udSet");
        int editId=0;
        String preferenceId="";
        switch(finger.getId()) {
            case (R.id.saveBeerUd1):
                editId=R.id.beer_ud1_title;
                preferenceId = "beer_ud1_title";
               break;
            case (R.id.saveBeerUd2):
                editId=R.id.beer_ud2_title;
                preferenceId = "beer_ud2_title";
                break;
            case (R.id.saveBeerUd3):
                editId=R.id.beer_ud3_title;
                preferenceId = "beer_ud3_title";
                break;
            case (R.id.saveBeerUd4):
                editId=R.id.beer_ud4_title;
                preferenceId = "beer_ud4_title";
                break;
            case (R.id.saveBreweryUd1):
                editId=R.id.brewery_ud1_title;
                preferenceId = "brewery_ud1_title";
                break;
            case (R.id.saveBreweryUd2):
                editId=R.id.brewery_ud2_title;
                preferenceId = "brewery_ud2_title";
                break;
            case (R.id.saveBreweryUd3):
                editId=R.id.brewery_ud3_title;
                preferenceId = "brewery_ud3_title";
                break;
            case (R.id.saveBreweryUd4):
                editId=R.id.brewery_ud4_title;
                preferenceId = "brewery_ud4_title";
                break;
            default:
                this.popupMessage("unhandled");
        }
        if (editId>0) {
            EditText te=(EditText)findViewById(editId);
            editor.putString(preferenceId, te.getText().toString());
            // apply writes asynchronously. needBackup then marks that settings have changed.
            editor.apply();
            needBackup=true;
            popupMessage("saved");
        }
    }

}
