package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MainActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * This is true from the start of an import until its result has been handled.
     */
    boolean importingDatabase = false;
    View flashView = null;
    SQLiteDatabase dbh=null;
    SharedPreferences.Editor editor=null;

    //VARS USED FOR IMPORTING CSV
    String failedLines="";

    //PICTURE HANDLING VARS
    File newpic=null;
    boolean newpicTaken=false;
    boolean deletePhotoFlag=false;

    class BeerEditor{

        private ImageView photo;
        private LinearLayout rotateButtons;
        private Button deletephotobutton;
        /**
         * Copies the image at uri into newpic, which must already point to a writable file. It
         * then shows the photo and its controls.
         */
        void importPic(Uri uri){
            // Copy the picked image into newpic
            try {
              InputStream in= getContentResolver().openInputStream(uri);
              FileOutputStream out = new FileOutputStream(newpic);
              byte[] buf = new byte[8192];
              int len;
              while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
              }
              out.close();
              in.close();
            }catch(IOException e){
                // On a copy error the method returns before newpicTaken is set, so the previous
                // photo state stays as it was.
                simpleDialogue(R.string.error,R.string.importPhotoError,R.string.ok,R.drawable.warning);
                return;
            }
            // This is set only after the whole image has been copied, so a partial copy is never
            // flagged as a new picture.
            newpicTaken=true;
            showView(rotateButtons,true);
            showView(deletephotobutton,true);
            showView(photo,true);
            // The bitmap is decoded from the local copy, not the picked uri, so what is shown
            // matches what is saved.
            Bitmap bitmap=BitmapFactory.decodeFile(newpic.getAbsolutePath());

            photo.setImageBitmap(bitmap);
            // The height is fixed at 1000 pixels. Layout parameters are in pixels, not
            // density-independent units.
            photo.getLayoutParams().height = 1000;
            photo.requestLayout();
            // Importing a photo cancels any pending request to delete the previous one.
            deletePhotoFlag=false;
        }
    }

    class ConfigFlasher extends AsyncTask<String, Integer, String> {
        /**
         * This stays 0 (transparent) when the view's background is not a plain colour, so the
         * flash then ends on a transparent background.
         */
        int originalColor=0;

        @Override
        protected void onPreExecute() {
            Drawable originalBackground=flashView.getBackground();
            if(originalBackground instanceof ColorDrawable)
                originalColor=((ColorDrawable)originalBackground).getColor();
            // Integer.parseInt yields 0xE7C711 (15189777). Subtracting 16777216 (0x1000000) gives
            // -1587439, which as a 32-bit int is 0xFFE7C711: the same colour with full alpha.
            // Without the subtraction the colour would have zero alpha and the flash would be
            // invisible.
            int alpha=Integer.parseInt("e7c711",16)-16777216;
            flashView.setBackgroundColor(alpha);
        }

        @Override
        protected void onPostExecute(String result) {
            flashView.setBackgroundColor(originalColor);
        }
        @Override
        protected String doInBackground(String... params) {
            try{
                // The flash lasts about 300 ms. An interruption just ends it early.
                Thread.sleep(300);
            }catch(
                    InterruptedException e){}
            return("");
        }
    }

    class ImportBeersAsync extends AsyncTask<Uri, Integer, String> {
        String type;
        ProgressDialog progress;
        boolean progressStarted=false;
        boolean isZip=false;

        void setType(int type){
            // A type of 4 selects CSV import. Every other value is treated as a database import.
            if (type==4) this.type=".csv";
            else this.type=".db";
        }

        @Override
        protected void onPreExecute() {
            importingDatabase=true;
            progress = new ProgressDialog(MainActivity.this);
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            progress.setCancelable(false);
            // This first message covers zip extraction. onProgressUpdate replaces it as the import
            // moves on.
            progress.setMessage("Extracting files from zip archive.");
            progress.show();
            // For a .db import the open handle is closed first, so the database file can be
            // replaced while the task runs. onPostExecute reopens it whatever the outcome.
            if(type.equals(".db")) dbh.close();
        }

        @Override
        protected void onPostExecute(String outcome){
            // This reopens by name on every outcome, including failure, so dbh is always usable
            // again afterwards.
            dbh=openOrCreateDatabase("Galsabex",MODE_PRIVATE,null);
            // A "Failed..." outcome is handled here for both types and returns early. On this path
            // setup and front are not called.
            if(outcome.startsWith("Failed")){
                progress.dismiss();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getText(R.string.error))
                        .setMessage(getText(R.string.importFailDB)+"\n"+outcome)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int whichButton) {
                                d.dismiss();
                            }
                        })
                        .setIcon(R.drawable.warning)
                        .show();
                importingDatabase=false;
                return;
            }
            switch(type){
                case(".db"):
                    // The exact "fail" differs from the "Failed" prefix handled above. Here the
                    // error dialog is shown, and dbRetrofit still runs below.
                    if(outcome.equals("fail")){
                        simpleDialogue(R.string.error, R.string.importFailDB, R.string.ok, R.drawable.warning);
                    }else{
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getText(R.string.importSuccessTitle))
                                .setMessage(getText(R.string.importSuccessText))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int whichButton) {
                                        d.dismiss();
                                        // Preferences are offered for restore only when a
                                        // prefsFile sits in the app's external files directory.
                                        // Otherwise the success dialog just closes.
                                        File settings=new File(getExternalFilesDir(null),"prefsFile");
                                        if(settings.exists()){
                                            final File finalSettings=settings;
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle(getText(R.string.pleaseChoose))
                                                    .setCancelable(false)
                                                    .setMessage(getText(R.string.prefsAvailable))
                                                    .setNegativeButton(R.string.keep,new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int whichButton) {
                                                            d.dismiss();
                                                            // "Keep" leaves the current preferences untouched
                                                            // and only updates the database and returns to the
                                                            // front screen.
                                                            dbRetrofit(true);
                                                            front(0,0);
                                                        }
                                                    })
                                                    .setPositiveButton(R.string.use, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface d, int whichButton) {
                                                            d.dismiss();
                                                            try {
                                                                FileInputStream fis = new FileInputStream(finalSettings);
                                                                InputStreamReader isr = new InputStreamReader(fis);
                                                                BufferedReader bufferedReader = new BufferedReader(isr);
                                                                String line;
                                                                // Each line holds a preference as key¬¬¬value
                                                                while ((line = bufferedReader.readLine()) != null) {
                                                                    // String.split drops trailing empty strings, so a
                                                                    // line like "key¬¬¬" would give a one-element array.
                                                                    // The appended space keeps pair[1] present, and the
                                                                    // trim on the next line removes it again.
                                                                    line+=" ";
                                                                    String pair [] =line.split("¬¬¬");
                                                                    pair[1]=pair[1].trim();
                                                                    String firstCheck=pair[0];
                                                                    // Keys are grouped by the text before their first
                                                                    // underscore, so "beer_rating" is handled under
                                                                    // "beer" and "brewery_ud1_title" under "brewery".
                                                                    // Keys without an underscore are matched whole.
                                                                    if(pair[0].contains("_")) firstCheck=pair[0].split("_")[0];
                                                                    switch(firstCheck){
                                                                        case("stack"):
                                                                        case("breweryHistoryName"):
                                                                        case("installedDate"):
                                                                        case("countryfilter"):
                                                                        case("colour0"):
                                                                        case("colour1"):
                                                                        case("colour2"):
                                                                        case("colour3"):
                                                                        case("colour4"):
                                                                        case("regularity"):
                                                                        case("container"):
                                                                        case("defaultContainer"):
                                                                        case("lastInitial"):
                                                                        case("configured"):
                                                                        case("searchWhat"):
                                                                            editor.putString(pair[0],pair[1]);
                                                                            break;
                                                                        case("currentVersion"):
                                                                            editor.putFloat(pair[0],Float.parseFloat(pair[1]));
                                                                            break;
                                                                        case("lastRotation"):
                                                                        case("stackPosition"):
                                                                        case("breweryHistoryId"):
                                                                        case("noteScroll"):
                                                                        case("sampledWarning"):
                                                                        case("historyPosition"):
                                                                            editor.putInt(pair[0],Integer.parseInt(pair[1]));
                                                                            break;
                                                                        // Matching is case-sensitive, so "lastBackup" is
                                                                        // skipped here while "lastbackup" below is restored
                                                                        // as a long.
                                                                        case("lastBackup"):
                                                                            //don't restore this one
                                                                            break;
                                                                        case("lastbackup"):
                                                                            editor.putLong(pair[0],Long.parseLong(pair[1]));
                                                                            break;
                                                                        case("beer"):
                                                                            switch(pair[0]){
                                                                                case("beer_ud1_title"):
                                                                                case("beer_ud2_title"):
                                                                                case("beer_ud3_title"):
                                                                                case("beer_ud4_title"):
                                                                                    editor.putString(pair[0],pair[1]);
                                                                                    break;
                                                                                case("beer_ratingmin"):
                                                                                case("beer_ratingmax"):
                                                                                case("beer_rating"):
                                                                                    editor.putInt(pair[0],Integer.parseInt(pair[1]));
                                                                                    break;
                                                                                case("beer_display_compact"):
                                                                                case("beer_rating_integer"):
                                                                                case("beer_search_beginning"):
                                                                                    editor.putBoolean(pair[0],pair[1].equals("true") ? true : false);

                                                                                    break;
                                                                                default:
                                                                            }
                                                                        case("brewery"):
                                                                            switch(pair[0]){
                                                                                case("brewery_search_beginning"):
                                                                                    editor.putBoolean(pair[0],pair[1].equals("true") ? true : false);
                                                                                    break;
                                                                                case("brewery_ud1_title"):
                                                                                case("brewery_ud2_title"):
                                                                                case("brewery_ud3_title"):
                                                                                case("brewery_ud4_title"):
                                                                                    editor.putString(pair[0],pair[1]);
                                                                                    break;
                                                                                default:
                                                                            }
                                                                            if(pair[0].contains("breweryHistoryName")) {editor.putString(pair[0],pair[1]); break;}
                                                                            if(pair[0].contains("breweryHistoryId")) editor.putInt(pair[0],Integer.parseInt(pair[1]));
                                                                            break;
                                                                        // Unlisted keys are restored only when their value
                                                                        // is literally "true" or "false". Any other unlisted
                                                                        // value is dropped.
                                                                        default:
                                                                            if(pair[1].equals("true")||pair[1].equals("false")) editor.putBoolean(pair[0],pair[1].equals("true") ? true : false);
                                                                    }
                                                                }
                                                                // Restored values reach SharedPreferences only after
                                                                // the whole file has been read. setup then reloads
                                                                // from the new values.
                                                                fis.close();
                                                                editor.apply();
                                                                editor.commit();
                                                                setup();
                                                                dbRetrofit(true);
                                                                front(0,0);
                                                            }catch (IOException e){
                                                            }
                                                        }
                                                    })
                                                    .setIcon(R.drawable.info)
                                                    .show();
                                        }
                                    }
                                })
                                .setIcon(R.drawable.done)
                                .show();
                    }
                    // This runs as soon as the success dialog is shown, before the user answers
                    // it. The dialog's buttons call dbRetrofit again after their choice.
                    dbRetrofit(true);
                    importingDatabase=false;
                    break;
                case(".csv"):
                    // CSV outcomes: "fatal.1" and "fatal.2" mean a bad header, and "fatal.3" means
                    // too many bad lines. "false" means success with no rejects, and "rejects"
                    // means success with some lines listed in failedLines.
                    if(outcome.startsWith("fatal")) {
                        switch (outcome) {
                            case("fatal.1"):
                            case("fatal.2"):
                                simpleDialogue(R.string.error, R.string.csvDuffHeader, R.string.ok, R.drawable.warning);
                                break;
                            case("fatal.3"):
                                simpleDialogue(R.string.error, getText(R.string.csvTooManyErrors) + failedLines, R.string.ok, R.drawable.warning);

                                default:
                        }
                    }else if(outcome.equals("false")){
                        simpleDialogue(R.string.importSuccessTitle,R.string.importSuccessText,R.string.ok,R.drawable.done);
                    }else if(outcome.equals("rejects")){
                        simpleDialogue(R.string.importSuccessTitle,getText(R.string.importRejects) + failedLines,R.string.ok,R.drawable.done);
                    }
                    // importingDatabase is cleared inside each type's case, not after the switch.
                    importingDatabase = false;
            }
            progress.dismiss();
            setup();
            front(0, 0);
        }

        @Override
        protected void onProgressUpdate(Integer... counted) {
            // -1000 is a signal for the preparation phase, not a count. The first real count
            // switches the message once, and progressStarted stops it being set again.
            if(counted[0]==-1000){
                progress.setMessage("Preparing import");
            }else if(!progressStarted){
                progress.setMessage("Importing beers & breweries.");
                progressStarted=true;
            }
        }
    }
}
