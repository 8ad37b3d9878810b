package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener, LocationListener {
	
	AutoCompleteTextView countryView;
	AutoCompleteTextView countyView;
	CheckBox currentlyBrewingView;
	EditText datesView;
	EditText emailView;
	EditText nameView;
	EditText notesView;
	EditText phoneView;
	EditText quaffaleView;
	EditText ratebeerView;
	EditText sortView;
	Spinner sparklerView;
	AutoCompleteTextView townView;
	EditText ud1View;
	EditText ud2View;
	EditText ud3View;
	EditText ud4View;
	EditText websiteView;

	boolean showBeerHazy=true;
	
	boolean tony=false;
	
	boolean containersPopulated = false;

	int gpsAccuracy=1000;
	int rotation=0;
	boolean pubAutoPopulated=false;

	SQLiteDatabase dbh=null;
	
	BeerEditor beerEditor=null;
	boolean beerEditorInitialised=false;
	
	File newpic=null;
	
	long latestDateMillis=0;
	long dateSampledLong=0;
	String date_sampled="";
	
	boolean deletePhotoFlag=false;
	
	int deviceWidth=0;
	
	boolean redirectBreweryListPopulated=false;
	List<Integer> breweryIdList=null;
	List<String> breweryNameList=null;
	
	boolean show_beer_sampled=false;
	boolean sampledByDefault=false;
	boolean show_beer_regularity=true;
	String regularity="";
	boolean show_beer_container=true;
	String defaultContainer="";
	boolean show_beer_ud1=false;
	boolean show_beer_ud2=false;
	boolean show_beer_ud3=false;
	boolean show_beer_ud4=false;
	
	boolean useGPS=true;
	boolean show_brewery_currently_brewing=true;
	boolean show_brewery_ratebeer=false;
	boolean show_brewery_telephone=false;
	boolean show_brewery_email=false;
	boolean show_brewery_sparkler=false;
	boolean show_brewery_ud1=false;
	boolean show_brewery_ud2=false;
	boolean show_brewery_ud3=false;
	boolean show_brewery_ud4=false;
	boolean show_brewery_quaffale=false;
	
	SharedPreferences sharedPref=null;
	SharedPreferences.Editor editor=null;
	
	/**
	 * Optional fields are written only while shown, so a hidden field keeps whatever value was
	 * stored before. commit() writes synchronously.
	 */
	void saveBrewerEditorState(){
		editor.putString("breweryEditor.name",nameView.getText().toString());
		editor.putString("breweryEditor.sort",sortView.getText().toString());
		editor.putString("breweryEditor.town",townView.getText().toString());
		editor.putString("breweryEditor.county",countyView.getText().toString());
		editor.putString("breweryEditor.country",countryView.getText().toString());
		editor.putString("breweryEditor.website",websiteView.getText().toString());
		if(show_brewery_telephone) editor.putString("breweryEditor.phone",phoneView.getText().toString());
		if(show_brewery_email) editor.putString("breweryEditor.email",emailView.getText().toString());
		if(show_brewery_quaffale) editor.putString("breweryEditor.quaffale",quaffaleView.getText().toString());
		if(show_brewery_ratebeer) editor.putString("breweryEditor.ratebeer",ratebeerView.getText().toString());
		if(show_brewery_currently_brewing) editor.putBoolean("breweryEditor.brewing",currentlyBrewingView.isChecked());
		if(show_brewery_sparkler) editor.putString("breweryEditor.sparkler",sparklerView.getSelectedItem().toString());
		if(tony) editor.putString("breweryEditor.dates",datesView.getText().toString());
		editor.putString("breweryEditor.notes",encodeMultilineText(notesView.getText().toString()));
		if(show_brewery_ud1) editor.putString("breweryEditor.ud1",encodeMultilineText(ud1View.getText().toString()));
		if(show_brewery_ud2) editor.putString("breweryEditor.ud2",encodeMultilineText(ud2View.getText().toString()));
		if(show_brewery_ud3) editor.putString("breweryEditor.ud3",encodeMultilineText(ud3View.getText().toString()));
		if(show_brewery_ud4) editor.putString("breweryEditor.ud4",encodeMultilineText(ud4View.getText().toString()));
		editor.commit();
		}
	
	/**
	 * Reverses encodeMultilineText. Any literal "||" in the stored text also comes back as a
	 * newline, so the round trip is exact only for text without "||".
	 */
	String decodeMultilineText(String s){
		debug("decodeMultilineText");
		return (s.replaceAll("\\|\\|","\n"));
	}
	
	/**
	 * Stored values are kept on one line by writing each newline as "||". For example "a\nb" is
	 * stored as "a||b". The replacement escapes the pipes so they are written literally.
	 */
	String encodeMultilineText(String s){
		debug("encodeMultilineText");
		return (s.replaceAll("\n","\\|\\|"));
	}
	
	/**
	 * Lists only breweries with redirect=0, sorted case-insensitively by name, town and country.
	 * Each entry reads "Name (Town,County,Country) [id]": empty parts are skipped and spaces in
	 * the location become underscores. For example name "Red Lion", town "Bar Hill", county "",
	 * country "England", id 12 gives "Red Lion (Bar_Hill,England) [12]".
	 */
	void populateRedirectBreweryList(AutoCompleteTextView acTextView){
		debug("populateRedirectBreweryList");
		Cursor c=dbh.rawQuery("select name,town,county,country,id from brewery where redirect=0 order by upper(name) COLLATE UNICODE,upper(town) COLLATE UNICODE,upper(country) COLLATE UNICODE",null);
		List<String> list=new ArrayList<String>();
	    if (c.moveToFirst()){
	         do{
	        	 String s=c.getString(0);
	        	 String loc="";
	        	 
	        	 if(!c.getString(1).equals(""))loc=c.getString(1);
	        	 if(!c.getString(2).equals("")){
	        		 if(loc.equals(""))loc=c.getString(2);
	        		 else loc+=","+c.getString(2);
	        	 }
	        	 if(!c.getString(3).equals("")){
	        		 if(loc.equals(""))loc=c.getString(3);
	        		 else loc+=","+c.getString(3);
	        	 }
	        	 // With no town, county or country, the parentheses are left out entirely.
	        	 if(!loc.equals("")) s+=" ("+loc.replace(" ","_")+")";
	        	 list.add(s+" ["+c.getString(4)+"]");
	        	
	         } while (c.moveToNext());
	       }

    	c.close(); 
    	
		ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(this, R.layout.custom_dropdown, list);
		// Suggestions appear only after two characters have been typed.
		acTextView.setThreshold(2);
		acTextView.setAdapter(arrayAdapter);
		redirectBreweryListPopulated=true;
	}
	
	/**
	 * A breweryID of 0 means the brewery is looked up from the beer. It stays 0 if the beer row is
	 * missing.
	 */
	public void _editBeer(int breweryID, final int beerID, boolean isNew, final int tabNum, final float rating, final String beerName, final int recyclerINDEX){
		debug("_editBeer");
		if(breweryID==0){ // look up the brewery from the beer
			Cursor c=dbh.rawQuery("select breweryid from beer where id="+Integer.toString(beerID),null);
			breweryID = (c.moveToFirst()) ? c.getInt(0) : breweryID;
			c.close();			
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getText(R.string.edit)+" "+beerName);
		alertDialog.setIcon(R.drawable.edit);
		// breweryID is reassigned above, so the listeners capture this final copy instead.
		final int thisbreweryid=breweryID;
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.rateBeer), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
				 rateBeer(thisbreweryid, beerID,tabNum, beerName,rating,recyclerINDEX);
			} 
		});
		// The sampled shortcut is offered only for existing beers, and only when the sampled field
		// is enabled.
		if(!isNew && show_beer_sampled){
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.sampled), new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
				 	dialog.dismiss();
				 	tickBeer(thisbreweryid,beerID,tabNum,recyclerINDEX);
				} 
			});
		}
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.fullEdit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			 	dialog.dismiss();
			 	editBeer(thisbreweryid,beerID,tabNum,recyclerINDEX,false);
			} 
		});
		alertDialog.show();
	}
	
	/**
	 * Trims the ends and collapses runs of spaces, not tabs, to one. For example "  Best   Bitter
	 * " gives "Best Bitter".
	 */
	String getTrimmed(String s){
		return (s.trim().replaceAll(" +", " "));
	}
	
	String getTrimmed(EditText t){
		return ((t.getText().toString().trim()).replaceAll(" +", " "));
	}
	
	String getTrimmed(AutoCompleteTextView t){
		return ((t.getText().toString().trim()).replaceAll(" +", " "));
	}
	
	String getTrimmed(TextView t){
		return ((t.getText().toString().trim()).replaceAll(" +", " "));
	}
	
	/**
	 * Loads a beer, or prepares a blank one when beerID is 0, into the shared BeerEditor, then
	 * optionally overlays saved editor state. Containers and the editor are built once and reused
	 * on later calls.
	 */
	void editBeer(int breweryID, int beerID, int tabNum, int recyclerINDEX, boolean restoreSaved){
		debug("editBeer");
		if(!containersPopulated) {
			populateContainers();
			populateHexList("");
		}
		if(!beerEditorInitialised){
		    beerEditor=new BeerEditor(this);
		    beerEditor.populateColourNames();
		    beerEditorInitialised=true;
		}
		
		// reset must come before any field is filled, because every edit reuses the same editor.
		beerEditor.reset(beerID,breweryID,deviceWidth);
		// The lists start fresh on every edit so earlier entries do not carry over.
		breweryIdList=new ArrayList<Integer>();
		breweryNameList=new ArrayList<String>();
		
		deletePhotoFlag=false;
		
		String thisbeerID=Integer.toString(beerID);

		boolean thisBeerSampled=sampledByDefault;
		regularity="unknown";
		date_sampled="";
		pubAutoPopulated=false;
		
		if(beerID==0){
			if(sampledByDefault){
				date_sampled=formatDay("");
				// The timestamp is taken from latestDateMillis right after formatDay, so the pair
				// has to stay together.
				dateSampledLong=latestDateMillis;
			}
		}
		
		String beerContainerDefault=defaultContainer;

		String beerName="";
		String notes="";
		String ud1="";
		String ud2="";
		
		float beer_ABV=0;
		float rating=0;
		String ud3="";
		String ud4="";
		String beerSediment="undefined";
		String sortName="";
		String wheresampled="";

		boolean beer_hazy=false;
		
		String akaName="";
		String beerColour="";
		String beerStyle="";
		String picPath="";
		
		rotation=0;
		Cursor c;
		String breweryName="";
		String sql="select name from brewery where id="+Integer.toString(breweryID);
		c=dbh.rawQuery(sql,null);
		if (c.moveToFirst()){
			breweryName=c.getString(0);
		}
		c.close();
		
		if(beerID>0){
			sql="select * from beer where id="+thisbeerID;		
			c=dbh.rawQuery(sql,null);
		
			if (c.moveToFirst()){
					beerName=c.getString(c.getColumnIndex("name"));
					sortName=c.getString(c.getColumnIndex("sort"));
					akaName=c.getString(c.getColumnIndex("aka"));
	
					beer_ABV=c.getFloat(c.getColumnIndex("abv"));
					rotation=c.getInt(c.getColumnIndex("picture_rotation"));
					thisBeerSampled=(c.getInt(c.getColumnIndex("sampled"))==1);
					beer_hazy=(c.getInt(c.getColumnIndex("hazy"))==1);
					rating=c.getFloat(c.getColumnIndex("rating"));
					
					regularity=c.getString(c.getColumnIndex("regularity"));
					// An empty stored regularity is shown as "unknown".
					if(regularity.equals("")) regularity="unknown";
					
					notes=decodeMultilineText(c.getString(c.getColumnIndex("notes")));
					
					beerColour=c.getString(c.getColumnIndex("colour"));
					
					beerStyle=c.getString(c.getColumnIndex("style"));
					wheresampled=c.getString(c.getColumnIndex("where_sampled"));
					// Placeholder styles "select" and "undefined", in any case, are shown as an
					// empty style.
					beerStyle=(beerStyle.toLowerCase().equals("select"))?"":beerStyle; 
					beerStyle=(beerStyle.toLowerCase().equals("undefined"))?"":beerStyle; 
					date_sampled=c.getString(c.getColumnIndex("date_sampled"));
					beerContainerDefault=c.getString(c.getColumnIndex("container"));
					beerSediment=c.getString(c.getColumnIndex("sediment"));
					
					picPath=c.getString(c.getColumnIndex("photo_path"));
									
					ud1=decodeMultilineText(c.getString(c.getColumnIndex("ud1")));
					ud2=decodeMultilineText(c.getString(c.getColumnIndex("ud2")));
					ud3=decodeMultilineText(c.getString(c.getColumnIndex("ud3")));
					ud4=decodeMultilineText(c.getString(c.getColumnIndex("ud4")));
					
					beerEditor.collaboration=c.getInt(c.getColumnIndex("collaboration"));
					if(beerEditor.collaboration==1){
						beerEditor.isCollab.setChecked(true);
						showView(beerEditor.collabWrapper,true);
					}else{
						beerEditor.isCollab.setChecked(false);
						showView(beerEditor.collabWrapper,false);
					}
					
					beerEditor.collaboration1Name=c.getString(c.getColumnIndex("collaboration1Name"));
					beerEditor.collaboration2Name=c.getString(c.getColumnIndex("collaboration2Name"));
					
					beerEditor.collaboration1.setText(beerEditor.collaboration1Name);
					beerEditor.collaboration2.setText(beerEditor.collaboration2Name);
					
					beerEditor.collaboration1Id=c.getInt(c.getColumnIndex("collaboration1Id"));
					beerEditor.oldCollaboration1Id=beerEditor.collaboration1Id;
					beerEditor.collaboration2Id=c.getInt(c.getColumnIndex("collaboration2Id"));
					beerEditor.oldCollaboration2Id=beerEditor.collaboration2Id;
			}
		}else{
			// For a new beer, a brewery whose country is not one of these regions starts with
			// "bottle (type unknown)" as its container. Only countries beginning "Ireland " with a
			// space match the Ireland test.
			if(tony){
				String country="";
				String sql1="select country from brewery where id="+Integer.toString(breweryID);		
				Cursor cc=dbh.rawQuery(sql1,null);
				if (cc.moveToFirst())country=cc.getString(0);
				cc.close();
				if(!(country.equals("England")||country.equals("Scotland")||country.startsWith("Ireland ")||country.equals("Wales")||country.equals("Isle of Man")||country.equals("Channel Islands")))
					beerContainerDefault="bottle (type unknown)";
			}
		}
		c.close();
	        
	    // An empty or "0" date means not sampled, and both the text and the millisecond value are
	    // cleared.
	    if (!date_sampled.equals("") && !date_sampled.equals("0")){    	
			date_sampled=checkDateFormat(date_sampled,beerID,"beer","date_sampled");
			// dateSampledLong is copied from latestDateMillis straight after the date call, so
			// these two lines must stay in this order.
			dateSampledLong=latestDateMillis;
	    }else{
			dateSampledLong=0;
			date_sampled="";
	    }
		
	    if(beerID!=0){
		    beerEditor.breweryname.setText(getText(R.string.brewery)+": "+breweryName);
		    beerEditor.newbreweryname.setText(breweryName);		    
			beerEditor.title.setText(String.format("%s %s",getText(R.string.editing),beerName));
	    }else{
			beerEditor.title.setText("New beer");
		    beerEditor.name.requestFocus();
	    }
	
		beerEditor.name.setText(beerName);
		beerEditor.sortname.setText(sortName);	
		beerEditor.wheresampled.setText(wheresampled);

		if(useGPS && gpsAccuracy==1001) getLastLocation();
		if(useGPS) gpsConfidenceIndicator();
		
		beerEditor.aka.setText(akaName);

		// A zero ABV leaves the field blank rather than showing "0.0".
		if(beerID>0 && beer_ABV!=0)
			beerEditor.abv.setText(String.format("%s",Float.toString(beer_ABV)));
		beerEditor.datesampled.setText(date_sampled);
		beerEditor.dateSampledLong=dateSampledLong;
		
		if(show_beer_sampled) beerEditor.sampled.setChecked(thisBeerSampled);
		if(showBeerHazy) beerEditor.hazy.setChecked(beer_hazy);

		if(show_beer_regularity) beerEditor.setRegularity(regularity);		
		if(show_beer_container){
			// Sediment can be chosen only for "bottle conditioned" or "can". The check uses the
			// whole stored string, so a multi-container value does not match.
			if(beerContainerDefault.equals("bottle conditioned")||beerContainerDefault.equals("can")){
				beerEditor.sedimentwrapper.setVisibility(View.VISIBLE);
			}else{
				beerEditor.sedimentwrapper.setVisibility(View.GONE);
			}
			
			beerEditor.setSediment(beerSediment);
		}else{
			beerEditor.sedimentwrapper.setVisibility(View.GONE);
		}

		if(show_beer_container){
			// several containers are stored joined by '¬'
			String[] currentKegSubString=beerContainerDefault.split("¬");
			for (int j=0;j<currentKegSubString.length;j++){
				beerEditor.setContainer(currentKegSubString[j],j);
			}
		}
			
		beerEditor.notes.setText(notes);
		if(show_beer_ud1) beerEditor.ud1.setText(ud1);
		if(show_beer_ud2){
			showView(beerEditor.ud2wrapper,true);
			beerEditor.ud2.setText(ud2);
		}
		if(show_beer_ud3) beerEditor.ud3.setText(ud3);
		if(show_beer_ud4) beerEditor.ud4.setText(ud4);
		
		beerEditor.beerColour=beerColour;
		beerEditor.style.setText(beerStyle);
		
		// A new beer uses "0.new.jpeg" here, so unsaved new beers share one file name.
		newpic=new File(getExternalFilesDir(null),thisbeerID+".new.jpeg");
		
		beerEditor.setPhotoPath(picPath);
		
		// Runs after the database values are applied, so saved editor state overrides them field
		// by field.
		if(restoreSaved){
			
			beerEditor.name.setText(sharedPref.getString("beerEditor.name",""));
			rotation=sharedPref.getInt("beerEditor.picture_rotation",0);
			beerEditor.collaboration1.setText(sharedPref.getString("beerEditor.collaboration1Text",""));
			beerEditor.collaboration2.setText(sharedPref.getString("beerEditor.collaboration2Text",""));

			// && binds tighter than ||, so the collaboration box is ticked when the saved flag is
			// 1 and the first name is non-empty, or whenever the second name is non-empty
			// regardless of the flag.
			if((sharedPref.getInt("beerEditor.collaboration",0)==1) && !sharedPref.getString("beerEditor.collaboration1Text", "").equals("")||!sharedPref.getString("beerEditor.collaboration2Text", "").equals("")){
				beerEditor.isCollab.setChecked(true);
				showView(beerEditor.collabWrapper,true);
			}else{
				beerEditor.isCollab.setChecked(false);
				showView(beerEditor.collabWrapper,false);
			}
		
			// With no saved sort name, the saved beer name is used instead.
			beerEditor.sortname.setText(sharedPref.getString("beerEditor.sort",sharedPref.getString("beerEditor.name","")));
			beerEditor.abv.setText(sharedPref.getString("beerEditor.abv",""));
			beerEditor.wheresampled.setText(sharedPref.getString("beerEditor.whereSampled",""));
			beerEditor.aka.setText(sharedPref.getString("beerEditor.aka",""));
			if(sharedPref.getInt("beerEditor.hazy",0) ==1) beerEditor.hazy.setChecked(true);
			else beerEditor.hazy.setChecked(false);
			
			if(sharedPref.getInt("beerEditor.sampled",0)==1){ 
				beerEditor.sampled.setChecked(true);
				showView(beerEditor.showIfSampled,true);	
				beerEditor.datesampled.setText(sharedPref.getString("beerEditor.dateSampled",""));
				beerEditor.dateSampledLong=sharedPref.getLong("beerEditor.dateSampledLong",0);
			}else beerEditor.sampled.setChecked(false);	
			
			String newBreweryName=sharedPref.getString("beerEditor.newBreweryName","");
			if(!newBreweryName.equals("")){
				beerEditor.newbreweryname.setText(newBreweryName);
				beerEditor.breweryname.setText(newBreweryName);
			}
			
			// Gives -1 when no rating was saved.
			rating=sharedPref.getFloat("beerEditor.rating",-1);
			
			beerEditor.setRegularity(sharedPref.getString("beerEditor.regularity","unknown"));
			beerEditor.setSediment(sharedPref.getString("beerEditor.sediment","undefined"));
			beerEditor.setContainer(sharedPref.getString("beerEditor.container","choose container"),0);
			if(!sharedPref.getString("beerEditor.container2","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container2","choose container"),2);
			if(!sharedPref.getString("beerEditor.container3","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container3","choose container"),3);
			if(!sharedPref.getString("beerEditor.container4","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container4","choose container"),4);
			if(!sharedPref.getString("beerEditor.container5","choose container").equals("choose container"))
				beerEditor.setContainer(sharedPref.getString("beerEditor.container5","choose container"),5);

			beerEditor.notes.setText(decodeMultilineText(sharedPref.getString("beerEditor.notes","")));
			beerEditor.ud1.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud1","")));
			beerEditor.ud2.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud2","")));
			beerEditor.ud3.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud3","")));
			beerEditor.ud4.setText(decodeMultilineText(sharedPref.getString("beerEditor.ud4","")));
				
			// A value starting with "#" is treated as a hex colour and drawn on the icon. Anything
			// else is shown as a colour name.
			beerEditor.beerColour=sharedPref.getString("beerEditor.colour","#000000ff");

			if(beerEditor.beerColour.startsWith("#")){
				beerEditor.setEditColourIconColour(beerEditor.colourIcon,beerEditor.beerColour);
				beerEditor.colourName.setVisibility(View.GONE);
				showView(beerEditor.colourName,false);
			}else{  
				beerEditor.colourName.setText(beerEditor.beerColour);
				showView(beerEditor.colourIcon,false);
			}
			beerEditor.style.setText(sharedPref.getString("beerEditor.style",""));
			
			beerEditor.wheresampled.setText(sharedPref.getString("beerEditor.whereSampled",""));
		}
		
		// Delete parameters are set only for beers that already exist.
		if(beerID>0){
				beerEditor.setDeleteParms(recyclerINDEX);
		}

		beerEditor.setRating(rating);
				
		// prepare runs last, once every field has been filled.
		beerEditor.prepare(recyclerINDEX); 
	}

}
