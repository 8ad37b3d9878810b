package org.galsabex.galsabex2;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener  {

	int beerline;

	List<BeerInfo> masterBeerList = null;

	int displayWidth = 0;
	int widthThreshold = 500;

	SQLiteDatabase dbh = null;

	boolean CSVHeaderProcessed = false;

	String failedLines="";
	int rejectedLines =0;
	int lineNumber = 0;

	String[] columns = null;

	List<String> breweryEntries = null;
	ArrayList<Long> breweryIds = null;
	
	boolean show_beer_sampled=false;
	boolean show_beer_regularity=true;
	boolean show_beer_container=true;
	boolean show_beer_ud1 = false;
	boolean show_beer_ud2 = false;
	boolean show_beer_ud3 = false;
	boolean show_beer_ud4 = false;

	
	boolean show_brewery_currently_brewing = true;
	boolean show_brewery_ratebeer = false;
	boolean show_brewery_telephone = false;
	boolean show_brewery_email = false;
	boolean show_brewery_sparkler = false;
	boolean show_brewery_updated = true;
	boolean show_brewery_ud1 = false;
	boolean show_brewery_ud2 = false;
	boolean show_brewery_ud3 = false;
	boolean show_brewery_ud4 = false;
	boolean showRatingbar = true;
	
	boolean show_brewery_quaffale = false;
	
	boolean byRating = false;

	SharedPreferences sharedPref = null;


	class ImportBeersAsync extends AsyncTask<Uri, Integer, String> {
		
		
        boolean isZip=false;
        String type;
		
        @Override
        protected String doInBackground(Uri... args) {
        
        	Uri uri = args[0];

        	String filename = getFileName(uri);

        	int dot = filename.lastIndexOf(".");

        	// The suffix keeps its dot. A name with no dot gives "" and is then rejected as not
        	// ".csv".
        	String suffix = dot >= 0 ? filename.substring(dot) : "";
        	
        	// Both .zip and .db go through unzip into the app's external files directory, and the
        	// extracted "Galsabex" file is then imported.
        	if (suffix.equals(".zip") || suffix.equals(".db")) {
        		
        		isZip=true;
        		
        		try {
        			File zipdir = new File(getExternalFilesDir(null), "");
        			unzip(uri, zipdir);

        		} catch (Exception e) {
        			
        			return "Failed to import. Error is:\n\n" + e.toString(); 
        			
        		}

                File internalDB = new File(getExternalFilesDir(null), "Galsabex");
        		
        		type=".db";
			
                publishProgress(2); 

                String result = importDatabaseFile(internalDB);
                 
                publishProgress(1); 
                  	
        		return(result);
        	}
        	
        	if (!suffix.equals(".csv")) {
        		
        		return("false"); 	
        	}
        	 
        	 
        	type=".csv";

        	breweryEntries = new ArrayList<String>();
        	breweryIds = new ArrayList<Long>();
        
        	InputStream inputStream = null; 
    	
        	BufferedReader in= null;		

        	try {
        		
            	// count no. of rows so we can handle progress bar

            	publishProgress(-1000);
            	
            	// The stream is opened again for the import below because this counting pass
            	// consumes it.
            	inputStream = getContentResolver().openInputStream(uri); 

            	in = new BufferedReader(new InputStreamReader(inputStream));

                LineNumberReader reader = new LineNumberReader(in);

                // Skipping to the end makes the reader count line terminators. A file of three
                // newline-terminated lines reports 3, and a final line without a newline is not
                // counted.
                reader.skip(Long.MAX_VALUE);
                publishProgress(reader.getLineNumber());  
        		        
                reader.close();              
        		
        	} catch (IOException e) {
        		
        		// A failure while counting only shows a popup, and the import still goes on.
        		errorPopup(R.string.ioError, e.toString());      		
        	}	

    		// brewery info

    		Cursor cur = dbh.rawQuery("Select id,name,town,county,country from brewery", null);

    		// breweryEntries and breweryIds are filled in step, so the same index refers to the
    		// same brewery in both. Entries read name,town,county,country.
    		if (cur.moveToFirst()) {

    			do  {

    				breweryEntries.add(cur.getString(1)+","+cur.getString(2)+","+cur.getString(3)+","+cur.getString(4));
    				breweryIds.add(cur.getLong(0));

    			} while (cur.moveToNext());

    		}

    		cur.close();
    		
            publishProgress(1);       
    	
    		// import 		
    		
    		try {
    		            		
    			lineNumber=0;
            	failedLines="";
            	rejectedLines=0;

            	// Each import starts with 50 fresh column slots.
            	columns = new String[50];
            		            				                		
        		inputStream = getContentResolver().openInputStream(uri);

        		in = new BufferedReader(new InputStreamReader(inputStream));

                String line;

                // All inserts share one transaction. Any return before setTransactionSuccessful,
                // including a fatal line or the 51st rejected line, leaves the finally block's
                // endTransaction to roll back the whole import.
                dbh.beginTransaction();


                if (inputStream != null) {
               	
                	CSVHeaderProcessed = false;
                	            	
                	while ( (line=in.readLine())!=null ) {
		                publishProgress(1);
		                   	
		                lineNumber++;

                		
		                String response = processCSVLine(line);

                		if (response.startsWith("fatal")) {
                			
                			return response;
                		}
                		
            			if (response.equals("error")) {

            				rejectedLines++;

            				// At most 50 rejected lines are tolerated. The 51st aborts with
            				// "fatal.3" and nothing is kept.
            				if (rejectedLines > 50) {

            					inputStream.close();

            					return "fatal.3";
            				}
            			}
                		
                	}
                	
                	inputStream.close();
                	
            		// These run inside the same transaction after all lines. Blank sort keys fall
            		// back to the name and yes/no flags become 1/0, the reverse of the mapping the
            		// CSV export does.
            		dbh.execSQL("update beer set sort=name where sort=''");
            		dbh.execSQL("update brewery set sort=name where sort=''");
            		dbh.execSQL("update beer set sampled='1' where sampled='yes'");
            		dbh.execSQL("update beer set sampled='0' where sampled='no'");
            		dbh.execSQL("update brewery set currently_brewing='0' where currently_brewing='no'");
            		dbh.execSQL("update brewery set currently_brewing='1' where currently_brewing='yes'");
                		            		

                	dbh.setTransactionSuccessful();

                } else {
                	
                	return("false");
        		
                }
        	
        
        	} catch (Exception e) {
        	

        	} finally {
        		
        		try {
        			
        			in.close();
        			inputStream.close();
        			
        		} catch (IOException e) {
        			
        			
        		}
        		        		
        		dbh.endTransaction();
        	} 

        	// When between 1 and 50 lines were rejected, the rest is committed and "rejects" is
        	// reported.
        	if (rejectedLines > 0) {
        		
        		return "rejects";
        		
        	}
        	
        	                	
        	// "false" is returned both for a clean import and for an unsupported suffix.
        	return("false");   
        }	
	
	}
	
	
	public class StatsAdapter extends RecyclerView.Adapter<StatsViewHolder> {
	    private List<StatsInfo> statsList;
	    private String statsNumbers;
	    
	    public StatsAdapter(List<StatsInfo> statsList) {
	        this.statsList = statsList;
	    }
	    
	    public void setLine1(String statsNumbers) {

	    	this.statsNumbers = statsNumbers;	    	
	    }
	    

	    @Override
	    public int getItemCount() {
	        return statsList.size();
	    }

	    @Override
	    public void onBindViewHolder(final StatsViewHolder statsViewHolder, int i) {
	        final StatsInfo si = statsList.get(i);
	        
	        TextView hdr = null;
	        
        	if (si.line.equals("header record")) {
        		     		
        		// Recycled holders keep their views. statWrapper has one child for a plain line
        		// and two once the header view is inserted at index 0, so the header is only added
        		// once.
        		if (statsViewHolder.statWrapper.getChildCount() == 1) {

        			View inflated = getLayoutInflater().inflate(R.layout.statsheader,null);

        			statsViewHolder.statWrapper.addView(inflated, 0);
        			
        			hdr = (TextView) inflated.findViewById(R.id.statsHeader);
        		
        		} else {

        			hdr = (TextView) statsViewHolder.statWrapper.findViewById(R.id.statsHeader);

        		}
        		
        		showView(statsViewHolder.statline, false);
        		
        		// The text comes from the last setLine1 call.
        		hdr.setText(statsNumbers);        		
        		return;        		
        	}
        	
	        // A holder that last showed the header gets that view removed and its stats line shown
	        // again.
	        if (statsViewHolder.statWrapper.getChildCount() == 2) {
        			        		
        		statsViewHolder.statWrapper.removeViewAt(0);
        		
        		showView(statsViewHolder.statline, true);        		
        	}
	        
	        statsViewHolder.statline.setText(si.line);
	        
	        if (showRatingbar) {
	        	setColourByRating(statsViewHolder.statline, si.rating);
	        }
	        
	        // The rating is copied into a final local so the click handler filters by this row's
	        // rating.
	        final Float rating = si.rating;
        	
        	statsViewHolder.statline.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
		
    				filteredBeerList(rating, "");    	    		
    			}
        		
    		});
	        			
	    }

	    @Override
	    public StatsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	        View itemView = LayoutInflater.
	                from(viewGroup.getContext()).
	                inflate(R.layout.statsline2, viewGroup, false);
	        
	        return new StatsViewHolder(itemView);
	    }
	    
	}           


	class doExportCSV extends AsyncTask<Uri, Integer, String> {

		String outfile;
		ProgressDialog progress;
		Uri uri;

		void setOutfile(String outfile) {

			this.outfile = outfile;
		}

		@Override
		protected void onPreExecute() {

			int[] counts = countBeersAndBreweries();

			progress = new ProgressDialog(MainActivity.this);
			progress.setMessage("Exporting beers & breweries");
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setProgress(0);
			// Progress ticks once after the SQL is built, once when the first row is found and
			// once per row written.
			progress.setMax(counts[0] + 1);
			progress.show();
		}

		@Override
		protected void onPostExecute(String result) {

			progress.dismiss();

			// The temp table is dropped here as well, whether the export finished or failed.
			dbh.execSQL("drop table if exists brewerytemp");

			// An empty result means success. Otherwise it holds the IOException text.
			if (result.equals("")) {

				simpleDialogue(R.string.importSuccessTitle, R.string.exportCSVSuccessText, R.string.ok, R.drawable.done);

			} else {

				simpleDialogue(R.string.error, getString(R.string.exportCSVFail) + result, R.string.ok, R.drawable.warning);
			}
		}

		@Override
		protected void onProgressUpdate( Integer... progressParams ) {

			progress.incrementProgressBy(1);
		}

		@Override
		protected String doInBackground(Uri... args) {

			uri = args[0];

			// copy of the breweries with yes/no instead of 1/0
			dbh.execSQL("drop table if exists brewerytemp");
			// A temporary table exists only on this database connection. currently_brewing is
			// turned back into yes/no for the file.
			dbh.execSQL("create temporary table brewerytemp as select * from brewery");
			dbh.execSQL("update brewerytemp set currently_brewing='yes' where currently_brewing='1'");
			dbh.execSQL("update brewerytemp set currently_brewing='no' where currently_brewing='0'");

			// header line, and a query that builds each CSV line in SQLite

			String header = "\"breweryid\",\"brewery\",\"town\"" + ",\"county\"";
			// Each row is built as one quoted CSV string inside SQLite, so brewery 7 named Foo
			// starts as "7","Foo". Every optional column must be added to header and query
			// together and in the same order, or the header no longer matches the data. SQLite's
			// || gives NULL when either side is NULL, so every concatenated column needs a value.
			String query = "select '\"'||brewerytemp.id||'\",\"'||brewerytemp.name||'\",\"'||brewerytemp.town||'\"" + ",\"'||brewerytemp.county||'\"";

			header += ",\"country\"";
			query += ",\"'||brewerytemp.country||'\"";
			header += ",\"website\"";
			query += ",\"'||brewerytemp.website||'\"";
			header += ",\"notes\"";
			query += ",\"'||brewerytemp.notes||'\"";

			if (show_brewery_currently_brewing) {
				header += ",\"brewing\"";
				query += ",\"'||brewerytemp.currently_brewing||'\"";
			}
			if (show_brewery_quaffale) {
				header += ",\"quaffale\"";
				query += ",\"'||brewerytemp.quaffale||'\"";
			}
			if (show_brewery_ratebeer) {
				header += ",\"ratebeer\"";
				query += ",\"'||brewerytemp.ratebeer||'\"";
			}
			if (show_brewery_telephone) {
				header += ",\"telephone\"";
				query += ",\"'||brewerytemp.telephone||'\"";
			}
			if (show_brewery_email) {
				header += ",\"email\"";
				query += ",\"'||brewerytemp.email||'\"";
			}
			if (show_brewery_ud1) {
				header += ",\"" + sharedPref.getString("brewery_ud1_title", "") + "\"";
				query += ",\"'||brewerytemp.ud1||'\"";
			}
			if (show_brewery_ud2) {
				header += ",\"" + sharedPref.getString("brewery_ud2_title", "") + "\"";
				query += ",\"'||brewerytemp.ud2||'\"";
			}
			if (show_brewery_ud3) {
				header += ",\"" + sharedPref.getString("brewery_ud3_title", "") + "\"";
				query += ",\"'||brewerytemp.ud3||'\"";
			}
			if (show_brewery_ud4) {
				header += ",\"" + sharedPref.getString("brewery_ud4_title", "") + "\"";
				query += ",\"'||brewerytemp.ud4||'\"";
			}

			header += ",\"added\"";
			query += ",\"'||brewerytemp.added||'\"";

			if (show_brewery_updated) {
				header += ",\"updated\"";
				query += ",\"'||brewerytemp.updated||'\"";
			}
			if (show_brewery_sparkler) {
				header += ",\"sparkler\"";
				query += ",\"'||brewerytemp.sparkler||'\"";
			}

			header += ",\"beer id\"";
			query += ",\"'||beer.id||'\"";
			header += ",\"name\"";
			query += ",\"'||beer.name||'\"";
			header += ",\"ABV\"";
			query += ",\"'||beer.abv||'\"";
			header += ",\"colour\"";
			query += ",\"'||beer.colour||'\"";

			if (show_beer_sampled) {
				header += ",\"sampled\"";
				query += ",\"'||beer.sampled||'\"";
			}

			header += ",\"rating\"";
			query += ",\"'||beer.rating||'\"";
			header += ",\"aka\"";
			query += ",\"'||beer.aka||'\"";

			if (show_beer_regularity) {
				header += ",\"regularity\"";
				query += ",\"'||beer.regularity||'\"";
			}

			header += ",\"notes\"";
			query += ",\"'||beer.notes||'\"";
			header += ",\"style\"";
			query += ",\"'||beer.style||'\"";

			if (show_beer_container) {
				header += ",\"container\"";
				query += ",\"'||beer.container||'\"";
			}

			header += ",\"with sediment\"";
			query += ",\"'||beer.sediment||'\"";

			if (show_beer_ud1) {
				header += ",\"" + sharedPref.getString("beer_ud1_title", "") + "\"";
				query += ",\"'||beer.ud1||'\"";
			}
			if (show_beer_ud2) {
				header += ",\"" + sharedPref.getString("beer_ud2_title", "") + "\"";
				query += ",\"'||beer.ud2||'\"";
			}
			if (show_beer_ud3) {
				header += ",\"" + sharedPref.getString("beer_ud3_title", "") + "\"";
				query += ",\"'||beer.ud3||'\"";
			}
			if (show_beer_ud4) {
				header += ",\"" + sharedPref.getString("beer_ud4_title", "") + "\"";
				query += ",\"'||beer.ud4||'\"";
			}

			header += ",\"date added\"";
			query += ",\"'||beer.added||'\"";
			header += ",\"last updated\"";
			query += ",\"'||beer.updated||'\"";
			header += ",\"date sampled\"";
			query += ",\"'||beer.date_sampled||'\"";

			// sampled again as the last column, turned into yes/no below
			if (show_beer_sampled) {
				// Sampled is repeated as the last column so the loop below can rewrite it by
				// looking only at the end of each line. The earlier sampled column keeps its 1/0
				// value.
				header += ",\"sampled\"";
				query += ",\"'||beer.sampled||'\"";
			}

			// The inner join leaves out breweries that have no beers. Rows come out ordered by
			// brewery name, then beer name.
			String sql = query + "' from brewerytemp brewerytemp join beer beer on beer.breweryid=brewerytemp.id order by brewerytemp.name,beer.name";

			publishProgress(1);

			try {

				ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");

				BufferedWriter writer = new BufferedWriter(new FileWriter(pfd.getFileDescriptor()));

				writer.write(header + "\n");

				Cursor cur = dbh.rawQuery(sql, null);

				if (cur.moveToFirst()) {

					publishProgress(1);

					do {

						// Newlines inside values become spaces so every record stays on one line.
						String line = cur.getString(0).replace("\n", " ");

						if (show_beer_sampled) {

							if (line.endsWith("1\"")) {

								// This drops the final two characters, the digit and its closing
								// quote. A line ending ,"1" becomes ,"yes" and any other last
								// value becomes "no".
								line = line.substring(0, line.length() - 2) + "yes\"";

							} else {

								line = line.substring(0, line.length() - 2) + "no\"";
							}
						}

						writer.write(line + "\n");

						publishProgress(1);

					} while (cur.moveToNext());
				}

				cur.close();
				writer.close();
				pfd.close();

				return "";

			} catch (IOException e) {

				return e.toString();
			}
		}
	}
	
    public class BeerAdapter extends RecyclerView.Adapter<BeerViewHolder>{
        private List<BeerInfo> beerList;
        
        private boolean context;
        private boolean byRating;
        
        private int tabnumber;
        
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        
        protected BeerViewHolder firstCard;
        protected BeerViewHolder secondCard; 
        
        protected boolean hasHeader;
        protected String countsString = "";
        
        public void remove(int offset, int breweryid) {

        	// An offset of -1 redisplays the whole brewery instead of removing a single card.
        	if (offset == -1) {
        		
        		showBrewery(breweryid, 1, 0, 0);
        		
        		return;
        	}
        	
        	int size = beerList.size();
        	
        	int pos = 0, cardid = 0;
        	
        	//delete the card from the list

        	for (pos = 0; pos < size; pos++) {
        		
        		// Cards are matched on their index field, not on their list position. The beer id
        		// is kept so the same beer can be dropped from masterBeerList.
        		if (beerList.get(pos).index==offset) {
        			
        			cardid = beerList.get(pos).id;
        			
        			beerList.remove(pos);
        			  
        			notifyItemRemoved(pos);
        			
        			break;
        		}        	
        	}
        	
    		updateBreweryAverage(breweryid);

    		setCountsHeader();
    		
			pos = pos == 0 ? pos + 1 : pos;
    			
			for (int i = pos - 1, lim = size - 1; i < lim; i++) {
    				
    			BeerInfo bi = beerList.get(i);
    			
    			bi.index--;
    			
    			beerList.set(i, bi);        			        				
    		}
			
			size = masterBeerList.size();
			
			for(pos = 0; pos < size; pos++) {
				
				if(masterBeerList.get(pos).id == cardid) {
					
					masterBeerList.remove(pos);
					
					break;
				}
			}

        }
 
        public BeerAdapter(List<BeerInfo> beerList, boolean context, boolean hasHeader, boolean byRating) {
        	
            this.beerList = beerList;
            this.context = context;  
            this.hasHeader = hasHeader;
            this.byRating = byRating;
            
        	// Screens wider than widthThreshold (500) get the beerline3a layout. This sets the
        	// activity's beerline field, not a field of this adapter.
        	if (displayWidth > widthThreshold) {
        		
        		beerline = R.layout.beerline3a;
        		
        	} else {
        		
        		beerline = R.layout.beerline2a;
        	}
                        
            // The header placeholder goes into the caller's list itself, so position 0 of that
            // list is then not a beer.
            if (hasHeader) {
            	
            	BeerInfo bi = new BeerInfo();
            	bi.isHeader = true;
            	
            	beerList.add(0, bi);
            }
    		
        }
	
	} // beeradapter

    
} // MainActivity
