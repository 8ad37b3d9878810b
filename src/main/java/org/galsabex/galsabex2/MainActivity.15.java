package org.galsabex.galsabex2;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements

GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener,
LocationListener
{

/**
 * Holds the list from the last filteredBeerList call, and the filter box searches it.
 */
List<BeerInfo> BEERLIST = null;

boolean tony = false;
boolean breweryContext = false;
boolean byRating = false;
boolean newBeerShowing = true;

int rotation = 0;
BeerAdapter beerAdapter = null;

SQLiteDatabase dbh = null;
LinearLayout contentWrapper = null;

View dummyView = null;

PackageInfo packageInfo = null;

ArrayList<String> colourList = null;
List<ImageButton> colourButtons = null;


ArrayList<TextView> azItems = null;

List<LinearLayout> breweryBeerItems = null;
List<String> breweryBeerNames = null;
RecyclerView breweryBeerList = null;

EditText filterBox = null;
boolean searchFrameVisible = false;

TextView breweryNameView = null;

//user-configurable preferences
boolean show_beer_sampled = false;
boolean beer_rating_integer = true;
boolean show_beer_regularity = true;
String regularity = "";
boolean show_beer_container = true;
boolean beer_search_beginning = false;

/**
 * "%" means no country filter. Any other value restricts results to breweries in that country.
 */
String countryfilter = "";

/**
 * Ratings below this value are treated as un-rated.
 */
int beer_ratingmin = 1;
String BEER_RATINGMAX = "";

void filteredBeerList(Float rating, String where)
  {
  debug("filteredBeerList");
  breweryContext = false;

  if (newBeerShowing) hideNewBeer();
  byRating = true;

  // A non-empty place switches the query from "beers with this rating" to "beers sampled at this
  // place". The rating argument is then used only for the history entry.
  if (!where.equals("")) byRating = false;

  String ratingstr = new String("");


  // Integer ratings are floored, so 7.6 shows as "7/10" when tony is set, otherwise as "7/"
  // followed by BEER_RATINGMAX. Non-integer mode shows 7.5 as "7.5/" followed by BEER_RATINGMAX.
  if (beer_rating_integer)
    {
    if (tony)
      {
      ratingstr = Integer.toString((int)Math.floor(rating)) + "/10";
      }
    else
      {
      ratingstr = Integer.toString((int)Math.floor(rating)) + "/" + BEER_RATINGMAX;
      }
    }
  else
    {
    ratingstr = Double.toString(rating) + "/" + BEER_RATINGMAX;
    }

  clearTabBar();

  String sql = "select beer.id,brewery.name as breweryname,beer.name,beer.abv as abv";

  sql += ",beer.aka as aka";

  if (show_beer_container)
    {
    sql += ",beer.container as container";
    }

  sql += ",beer.photo_path as photo_path,beer.picture_rotation as picture_rotation";

  sql += ",beer.colour as colour";

  if (show_beer_regularity)
    {
    sql += ",beer.regularity as regularity";
    }

  if (byRating)
    {
    // The ON clause is built in pieces. Later filters and the breweryid join are appended with
    // "and", so they must be added before the order by and limit clauses.
    sql += " from beer beer join brewery brewery on rating=" + Float.toString(rating);
    }
  else
    {
    // Single quotes are doubled so a place name such as "King's Arms" stays inside the SQL string
    // literal. Only this branch selects the rating column, so the rating is read per row here.
    sql += ",rating from beer beer join brewery brewery on where_sampled='" + where.replace("'","''") + "'";
    }

  if (show_beer_sampled)
    {
    sql += " and beer.sampled=1 ";
    }

  // If a country has been specified, filter the search
  if (!countryfilter.equals("%"))
    {
    sql += " and brewery.country='" + countryfilter.replace("'","''") + "'";
    }

  sql += " and beer.breweryid=brewery.id order by upper(brewery.sort) COLLATE UNICODE,upper(beer.sort) COLLATE UNICODE";

  int maxBeers = 1000;
  sql += " limit " + maxBeers;

  Cursor f = dbh.rawQuery(sql,null);

  String bName = "", beerName = "";

  BEERLIST = new ArrayList<>();

  // With no rows, the layout and heading are left as they were. The cursor is still closed and the
  // history entry still pushed below.
  if (f.moveToFirst())
    {
    int resultCount = 0;

    // getColumnIndex returns -1 for a column the query did not select. That happens to container
    // and regularity when their preferences are off, and the guards below check for it.
    int idIndex = f.getColumnIndex("id");
    int breweryNameIndex = f.getColumnIndex("breweryname");
    int nameIndex = f.getColumnIndex("name");
    int abvIndex = f.getColumnIndex("abv");
    int akaIndex = f.getColumnIndex("aka");
    int containerIndex = f.getColumnIndex("container");
    int photoIndex = f.getColumnIndex("photo_path");
    int rotationIndex = f.getColumnIndex("picture_rotation");
    int colourIndex = f.getColumnIndex("colour");
    int regularityIndex = f.getColumnIndex("regularity");
    int ratingIndex = f.getColumnIndex("rating");

    boolean gotResults = true;

    do
      {
      BeerInfo binfo = new BeerInfo();
      // In rating mode no rating column is selected and ratingIndex is -1, so every row takes the
      // rating that was asked for.
      if (byRating)
        {
        binfo.rating = rating;
        }
      else
        {
        binfo.rating = f.getFloat(ratingIndex);
        }

      // Set the sampled flag
      binfo.sampled = 1;
      binfo.id = f.getInt(idIndex);
      bName = f.getString(breweryNameIndex);
      beerName = f.getString(nameIndex);

      binfo.name = bName + " " + beerName;
      binfo.lc = binfo.name.toLowerCase();
      binfo.text = "";

      if (abvIndex > -1)
        {
        binfo.abv = String.valueOf(f.getFloat(abvIndex));
        }

      // This is guarded by the same flag that added regularity to the select, so the index is
      // valid whenever it is read.
      if (show_beer_regularity)
        {
        binfo.regularity = f.getString(regularityIndex);
        }

      if (photoIndex > -1)
        {
        binfo.photoPath = f.getString(photoIndex);
        binfo.rotation = f.getInt(rotationIndex);
        }

      if (colourIndex > -1)
        {
        String temp = f.getString(colourIndex);
        binfo.colour = temp;
        }

      if (show_beer_container && containerIndex > -1)
        {
        String temp = f.getString(containerIndex);
        // A container value may hold several entries separated by "¬". Each part fills the next
        // slot in order, and a value without the separator fills slot 0 only.
        if (temp.contains("\u00AC"))
          {
          String[] cont = temp.split("\u00AC");
          int cLen = cont.length;
          for (int i=0;i<cLen;i++)
            {
            binfo.container[i] = cont[i];
            }
          }
        else
          {
          binfo.container[0] = temp;
          }
        }

      // An empty AKA adds nothing, so no stray "AKA: . " appears.
      if (akaIndex > -1 && !f.getString(akaIndex).equals(""))
        {
        binfo.extratext += "AKA: " + f.getString(akaIndex) + ". ";
        }

      BEERLIST.add(binfo);
      resultCount++;
      gotResults = f.moveToNext();
      }
    while (gotResults);

    setLayout(R.layout.brewerybeerlist2,R.id.beerlistLayout);
    TextView heading = (TextView)findViewById(R.id.title);
    showView(heading,true);
    if (byRating)
      {
      // Ratings below beer_ratingmin are shown as un-rated rather than as a score.
      if (rating>=beer_ratingmin)
        {
        heading.setText(String.format("Beers rated at %s", ratingstr));
        }
      else
        {
        heading.setText("Un-rated beers");
        }
      }
    else
      {
      heading.setText("Beers sampled at " + where);
      }

    breweryBeerList = findViewById(R.id.beerList);
    breweryBeerList.setHasFixedSize(true);
    LinearLayoutManager llm = new LinearLayoutManager(this);
    llm.setOrientation(LinearLayoutManager.VERTICAL);
    breweryBeerList.setLayoutManager(llm);

    beerAdapter = new BeerAdapter(BEERLIST,false,false,byRating);
    breweryBeerList.setAdapter(beerAdapter);

    // The filter box appears only when there are more than 24 results. Each keystroke builds a new
    // adapter from BEERLIST, so the full list is never changed.
    if (resultCount > 24)
      {
      showView(filterBox,true);
      searchFrameVisible = true;

      filterBox.addTextChangedListener(new TextWatcher()
        {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
          {
          }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
          {
          String text = s.toString();
          text = text.toLowerCase();

          // Clearing the text restores the whole list.
          if (text.equals(""))
            {
            beerAdapter = new BeerAdapter(BEERLIST,false,false,byRating);
            breweryBeerList.setAdapter(beerAdapter);
            return;
            }

          List<BeerInfo> ltemp = new ArrayList<>();

          int lSize = BEERLIST.size();
          // Matching uses the lower-cased name. It is a prefix match when beer_search_beginning is
          // set and a substring match otherwise.
          if (beer_search_beginning)
            {
            for (int i = 0; i < lSize; i++)
              {
              if (BEERLIST.get(i).lc.startsWith(text))
                {
                ltemp.add(BEERLIST.get(i));
                }
              }
            }
          else
            {
            for (int i = 0; i < lSize; i++)
              {
              if (BEERLIST.get(i).lc.contains(text))
                {
                ltemp.add(BEERLIST.get(i));
                }
              }
            }

          beerAdapter = new BeerAdapter(ltemp,false,false,byRating);
          breweryBeerList.setAdapter(beerAdapter);
          }

        @Override
        public void afterTextChanged(Editable s)
          {
          }
        });

      setClearListener(filterBox);
      }
    else
      {
      searchFrameVisible = false;
      }
    }

  f.close();
  // The rating is recorded as a Double string together with the place, so this view can be rebuilt
  // later.
  stackPush("filteredBeerList",Double.toString(rating),where);

  }

public void feedback(View v)
  {
  debug("feedback");

  if (newBeerShowing) 
    {
    breweryContext = false;
    hideNewBeer();
    }

  String body = "Please do not delete the lines below as they provide debug information which may help me fix any problem you may have.\n\n";
  body += "Debug info:\n";
  body += "App version: ";
  body += packageInfo.versionName;
  body += "\nDevice: ";
  body += android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
  body += "\nAndroid version: ";
  body += android.os.Build.VERSION.RELEASE;

  DisplayMetrics dm = getResources().getDisplayMetrics();
  Float dens = dm.density;

  body += "\nDevice density: ";
  // Density maps to the standard bucket names. For example, 1.5 reports hdpi, 2.0 reports xhdpi
  // and 3.0 reports xxhdpi.
  if (dens < 1) body += "ldpi";
  else if (dens < 1.5) body += "mdpi";
  else if (dens < 2.0) body += "hdpi";
  else if (dens < 3.0) body += "xhdpi";
  else if (dens < 4.0) body += "xxhdpi";
  else body += "xxxhdpi";
  body += "\n";

  // All good with permissions?  Yes if older than Marshmallow
  int hasWPerm = 0;

  // hasWPerm starts at 0, which equals PackageManager.PERMISSION_GRANTED. Devices below
  // Marshmallow therefore skip the request.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
    hasWPerm = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

  // Not good with permissions so inform the user
  if (hasWPerm != PackageManager.PERMISSION_GRANTED)
    {
    // Show an explanation if required
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
      new AlertDialog.Builder(this)
        .setTitle(getText(R.string.permissionNeeded))
        .setMessage(getText(R.string.writeExternalReason2))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
          public void onClick(DialogInterface dialog, int which)
            {
            dialog.dismiss();
            // Request code 4 makes onRequestPermissionsResult call feedback again once permission
            // is granted.
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},4);
            }
          })
          .setIcon(R.drawable.info)
          .show();
      }
    else
      {
      ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},4);
      }

    // Exit prematurely
    return;
    }
  
  // If the app has the necessary permissions to write to device storage copy the config file from internal
  // storage to device storage to aid diagnosis
  
  boolean configCopied = false;
  
  // Access config file in internal storage
  File src = new File(getFilesDir().getParentFile().getAbsolutePath() + "/shared_prefs/MainActivity.xml");
  // File reference for configuration file
  File dest = new File(Environment.getExternalStorageDirectory(),"MainActivity.xml");

  // Copy the contents of the source to the destination file
  try
    {
    // If the copy fails, the email is still sent, just without the attachment.
    copy(src,dest);
    configCopied = true;
    }
  catch (IOException e)
    {
    // Catching and ignoring
    }

  Intent message = new Intent(android.content.Intent.ACTION_SEND);
  final Intent chooser = Intent.createChooser(message,getContext().getResources().getString(R.string.chooseSend));
  message.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
  message.putExtra(android.content.Intent.EXTRA_SUBJECT,"Galsabex mobile: feedback");
  message.putExtra(android.content.Intent.EXTRA_TEXT,body);
  
  // If the config file has been copied to device storage add it as an email attachment
  if (configCopied)
    {
    message.setType("file/*");
    // The authority must match the one the FileProvider is declared with, or getUriForFile throws.
    message.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "org.galsabex.galsabex2.provider", dest));

    new AlertDialog.Builder(this)
      .setTitle(getText(R.string.info))
      .setMessage(getText(R.string.emailWarn))
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int which)
          {
          dialog.dismiss();
          // The chooser starts only after the user acknowledges the attachment warning.
          startActivity(chooser);
          }
        })
      .setIcon(R.drawable.mailblack)
      .show();
    }
  else
    {
    startActivity(Intent.createChooser(message,getContext().getResources().getString(R.string.chooseSend)));
    }
  }

void setLayout(int layout,int layoutholder)
  {
  debug("setLayout");

  // Each layout change starts these per-screen lists afresh, so views from the previous screen are
  // not kept.
  azItems = new ArrayList<>();
  breweryBeerItems = new ArrayList<>();
  breweryBeerNames = new ArrayList<>();
  colourList = new ArrayList<>();
  colourButtons = new ArrayList<>();

  // If the brewery name was visible, hide it
  showView(breweryNameView,false);

  View breweryLayout = LayoutInflater.from(this).inflate(layout,null);
  LinearLayout goJ = breweryLayout.findViewById(layoutholder);

  // Reset the content wrapper
  if (contentWrapper.getChildCount() > 0)
    {
    contentWrapper.removeAllViews();
    }

  colourButtons = new ArrayList<>();
    
  // Finally, display the new layout
  
  contentWrapper.addView(goJ);
  }

void noDataDialogue()
  {
  debug("noDataDialogue");

  // Remove buttons from the tab bar
  this.clearTabBar();

  breweryContext = false;
  if (newBeerShowing) hideNewBeer();

  // The filter box only makes sense over a result list, so it is hidden on the empty-data screen.
  showView(filterBox,false);

  setLayout(R.layout.nodata,R.id.noDataLayout);
  }

@Override
public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
  {
  debug("onRequestPermissionsResult");

  // These request codes match the ones passed to requestPermissions elsewhere. On grant, the
  // original action runs again, and unknown codes are ignored.
  switch (requestCode)
    {
    // For importing beers from device storage
    case 1:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so do the import
        importBeers(dummyView);
        }
      else
        {
        // permission was not granted.
        popupMessage("You will not be able to import beers from your device storage as you have refused permission.");
        }
      break;
      }

    // For exporting beers to device storage
    case 2:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so do the export
        export(dummyView);
        }
      else
        {
        // permission was not granted.
        popupMessage("You will not be able to export beers to your device storage as you have refused permission.");
        }
      break;
      }

    // For logging the user's location
    case 3:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so enable GPS
        gpsEnable();
        }
      else
        {
        // permission was not granted.
        popupMessage("You will not be able to use GPS as you have refused permission.");
        }
      break;
      }

    // For sending the configuration as an email attachment
    case 4:
      {
      // If the request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
        // permission was granted, so send the feedback
        feedback(dummyView);
        }
      else
        {
        // permission was not granted.
        popupLong("Sorry, it is not possible to email the developer as you have denied this app permission to write to your device storage.  This is needed to send your configuration file to aid diagnosis.");
        }
      break;
      }
    }
  }

public void importBeers(View view)
  {
  debug("importBeers");

  if (newBeerShowing) hideNewBeer();

  int hasWPerm = 0;

  // First, check for permission to write
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
    hasWPerm = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

  // Request code 1 brings the result back to case 1 of onRequestPermissionsResult, which calls
  // importBeers again.
  if (hasWPerm != PackageManager.PERMISSION_GRANTED)
    {
    // Show an explanation if required
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
      new AlertDialog.Builder(MainActivity.this)
        .setTitle(getText(R.string.permissionNeeded))
        .setMessage(getText(R.string.readExternalReason))

        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
          public void onClick(DialogInterface dialog, int which)
            {
            dialog.dismiss();
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
          })
        .setIcon(R.drawable.info)
        .show();
      }
    else
      {
      ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
      }

    // Exit prematurely if we do not have permission to read files
    return;
    }

  View layout = getLayoutInflater().inflate(R.layout.importbeers2,null);

  new AlertDialog.Builder(this)
    .setView(layout)
    .setIcon(R.drawable.importblack)
    .setTitle("Import beers & breweries")
    .setNeutralButton(getString(R.string.cancel), null)
    .setPositiveButton("Database import", new DialogInterface.OnClickListener()
      {
      @Override
      public void onClick(DialogInterface dialog, int which)
        {
        MainActivity.this.launchDBImportPicker();
        }
      })
    .setNegativeButton("CSV import", new DialogInterface.OnClickListener()
      {
      @Override
      public void onClick(DialogInterface dialog, int which)
        {
        MainActivity.this.launchCSVImportPicker();
        }
      })
    .show();
  }

}
