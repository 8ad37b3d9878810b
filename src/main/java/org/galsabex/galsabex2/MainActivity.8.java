package org.galsabex.galsabex2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	boolean tony = false;

	boolean breweryContext = false;

	SQLiteDatabase dbh = null;

	List<BeerInfo> masterBeerList = null;

	ScrollView breweryDetailLayout = null;
	FloatingActionButton addBeerFloater = null;
	LinearLayout contentWrapper = null;

	List<LinearLayout> breweryBeerItems = null;
	List<String> breweryBeerNames = null;

	String beerListSql = "";

	RecyclerView breweryBeerList = null;

	EditText filterBox = null;

	boolean searchFrameVisible = false;
	boolean newBeerShowing = true;

	BreweryTabs breweryTabs = null;

	boolean show_beer_sampled = false;
	boolean showRatingbar = true;

	ScrollView beerScroller = null;

	TextView breweryNameView = null;
	int lastTabTapped = -1;

	void setFirstSampled(String breweryId, long timeInMs) {
		Cursor testC;
		if (show_beer_sampled) {
			testC = dbh.rawQuery("select count(*) from beer where sampled=1 and "
					+ "(breweryid=" + breweryId + " or collaboration1Id=" + breweryId + " or collaboration2Id=" + breweryId + ")", null);
		} else {
			testC = dbh.rawQuery("select count(*) from beer where (breweryid=" + breweryId + " or collaboration1Id=" + breweryId + " or collaboration2Id=" + breweryId + ")", null);
		}

		if (testC.moveToFirst()) {
			// The count includes collaborations and, when show_beer_sampled is set, only sampled
			// beers. A count of exactly 1 means this is the brewery's first such beer, so later
			// beers never overwrite the year.
			if (testC.getInt(0) == 1) {
				// only one matching beer for this brewery - so record the year from the timestamp
				String yearString = new SimpleDateFormat("yyyy").format(new Date(timeInMs));

				// A year of 2015 or earlier is never written, and first_sampled keeps its old
				// value.
				if (Integer.parseInt(yearString) > 2015) {
					dbh.execSQL("update brewery set first_sampled=" + yearString + " where id=" + breweryId);
				}
			}
		}

		testC.close();
	}

	public void errorPopup(int title, String message) {
		debug("errorPopup");

		// The title is a string resource id joined to the message, and the dialog itself gets an
		// empty title.
		simpleDialogue("", getString(title) + ": " + message, R.string.ok, R.drawable.warning);
	}

	Animation slideInFromLeft = null;
	Animation slideInFromRight = null;

	String lastBitmapPath = "";
	int originalBitmapHeight = 0;
	int originalBitmapWidth = 0;
	int rotation = 0;

	Bitmap bitmapForResize;

	/**
	 * Scale the bitmap down to a reasonable size, rotating it if needed
	 */
	Bitmap resizePhoto(String bitmapPath, float scale, int width) {
		debug("resizePhoto");

		int targetWidth = (int) (width * scale);

		// only decode the file again when a different picture is asked for
		if (!lastBitmapPath.equals(bitmapPath)) {
			lastBitmapPath = bitmapPath;
			if (new File(bitmapPath).exists()) {
				bitmapForResize = BitmapFactory.decodeFile(bitmapPath);
			} else {
				// A missing file falls back to a bundled image, so the caller still gets a picture
				// and the size fields are still refreshed.
				bitmapForResize = BitmapFactory.decodeResource(getResources(), R.drawable.file_broken);
			}
			originalBitmapHeight = bitmapForResize.getHeight();
			originalBitmapWidth = bitmapForResize.getWidth();
		}

		int displayedWidth;
		// A quarter turn puts the stored height across the screen, so that side is the one that
		// must fit the target width.
		if (rotation != 90 && rotation != -90) {
			displayedWidth = originalBitmapWidth;
		} else {
			displayedWidth = originalBitmapHeight;
		}

		int divisor = 1;
		if (displayedWidth > targetWidth) {
			divisor = Math.round((float) displayedWidth / targetWidth);
		}

		// The same divisor is applied to both sides, so the aspect ratio is kept. Because it only
		// ever divides, a picture narrower than the target is never enlarged. For example,
		// 4000x3000 with a target of 1000 gives divisor 4 and 1000x750. A picture 1500 wide rounds
		// 1.5 up to divisor 2 and ends up 750 wide.
		int newHeight = originalBitmapHeight / divisor;
		int newWidth = originalBitmapWidth / divisor;

		Bitmap scaled = Bitmap.createScaledBitmap(bitmapForResize, newWidth, newHeight, false);

		// Rotation is done after scaling, so the matrix works on the smaller bitmap. The angle
		// comes from the rotation field at call time and is not part of the cache key, so one
		// cached picture can come back at different angles.
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			return Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, false);
		}

		return scaled;
	}

	/**
	 * Detect whether a colour is light, so that a dark contrasting colour is needed
	 */
	boolean contrastColourDark(String colour) {
		// Expects a leading '#' followed by three or six hex digits. A string shorter than four
		// characters fails in substring.
		debug("contrastColourDark");

		// expand short form (#rgb) to #rrggbb
		if (colour.length() < 7) {
			String red = colour.substring(1, 2);
			String green = colour.substring(2, 3);
			String blue = colour.substring(3, 4);
			colour = "#" + red + red + green + green + blue + blue;
		}

		long red = Long.parseLong(colour.substring(1, 3), 16);
		long green = Long.parseLong(colour.substring(3, 5), 16);
		long blue = Long.parseLong(colour.substring(5, 7), 16);

		// This inverts the weighted luminance, so a result under 0.5 means a light colour. For
		// example, "#fff" expands to "#ffffff", gives luminance 1.0 and 1 - 1.0 = 0, so true.
		// "#000080" gives about 1 - 0.057 = 0.943, so false.
		return 1.0 - (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0 < 0.5;
	}

	/**
	 * The main brewery tab/beer selection screen
	 *
	 * @param thisid       brewery id
	 * @param selector     requested tab
	 * @param thisredirect brewery redirect
	 * @param sublist      sub list passed to the brewery tabs
	 **/
	void showBrewery(final int thisid, int selector, final int thisredirect, final int sublist) {
		debug("showBrewery");

		dismissKeyboard();

		breweryContext = true;
		masterBeerList = null;
		final int tabnumber = selector;

		// Resetting to -1 lets the programmatic click at the end run in full, without returning
		// early and without a slide animation.
		lastTabTapped = -1;

		final String THISID = Integer.toString(thisid);

		// The visit count is bumped before the redirect is followed, so both a redirected brewery
		// and its target are counted.
		dbh.execSQL("update brewery set count=count+1 where id=" + THISID);

		// Only a call with thisredirect of 0 follows redirects. The recursive call passes the
		// original id as thisredirect, so at most one hop is taken even if the target redirects
		// again.
		if (thisredirect == 0) {
			Cursor check = dbh.rawQuery("select redirect from brewery where id=?", new String[]{THISID});
			if (check.moveToNext()) {
				int BREWERY_REDIRECT = check.getInt(0);
				if (BREWERY_REDIRECT > 0) {
					check.close();
					showBrewery(BREWERY_REDIRECT, tabnumber, thisid, sublist);
					return;
				} else {
					check.close();
				}
			} else {
				check.close();
				// An unknown id leaves the current screen as it was.
				return;
			}
		}

		Cursor c;

		if (tony) {
			c = dbh.rawQuery("select name,currently_brewing,average_rating,dates from brewery where id=?", new String[]{THISID});
		} else {
			c = dbh.rawQuery("select name,currently_brewing,average_rating from brewery where id=?", new String[]{THISID});
		}

		final String breweryName;
		final boolean currently_brewing;
		final int tab;
		String breweryDates = "";

		if (c.moveToFirst()) {
			breweryName = c.getString(0);
			currently_brewing = c.getInt(1) != 0;
			breweryTabs = new BreweryTabs(thisid, sublist, currently_brewing, tabnumber);
			tab = breweryTabs.getActiveTab();

			storeHistory(breweryName, thisid);

			if (tony) {
				breweryDates = c.getString(3);
			}
		} else {
			c.close();
			return;
		}
		c.close();

		final String THISREDIRECT = Integer.toString(thisredirect);

		if (!newBeerShowing) {
			showNewBeer();
		}

		// The add button uses the tab that BreweryTabs reports as active, not the info tab forced
		// for a brewery with no beers.
		addBeerFloater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editBeer(thisid, 0, tab, -1, false);
			}
		});

		setLayout(R.layout.brewerybeerlist2, R.id.beerlistLayout);

		beerScroller = (ScrollView) findViewById(R.id.beerScroller);
		breweryBeerList = (RecyclerView) findViewById(R.id.beerList);

		breweryDetailLayout = (ScrollView) findViewById(R.id.breweryDetail);

		breweryBeerList.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
		((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
		breweryBeerList.setLayoutManager(mLayoutManager);

		// Ratings are worked out once per brewery and shared by every tab. With the rating bar
		// off, the tabs get five zeros.
		final int[] RATINGS = showRatingbar ? calculateRatingBar(thisid) : new int[5];

		// Built once and captured by every list tab. Each tab passes its own number to
		// populateBeerLines along with this query.
		final String sql = beerListSql + " from beer where breweryid=" + THISID + " " +
				"or collaboration1Id=" + THISID
				+ " or collaboration2Id=" + THISID
				+ " order by upper(sort) COLLATE UNICODE";

		if (tony && !breweryDates.equals("")) {
			breweryNameView.setText(String.format("%s (%s)", breweryName, breweryDates));
		} else {
			breweryNameView.setText(breweryName);
		}

		showView(breweryNameView, true);

		int tabToShow = tab;

		Cursor c2 = dbh.rawQuery("select count(*) from beer where breweryid=" + THISID + " or collaboration1Id=" + THISID + " " +
				"or collaboration2Id=" + THISID, null);
		// count(*) always returns one row, so a "0" here means the brewery has no beers of its own
		// and no collaborations.
		if (c2.moveToFirst() && c2.getString(0).equals("0")) {
			// a brewery with no beers opens on the info tab
			tabToShow = 0;
		}
		c2.close();

		breweryTabs.getTab("info").setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				if (lastTabTapped == 0) {
					return;
				}

				breweryTabs.setActiveTab("info");

				showView(filterBox, false);
				searchFrameVisible = false;

				showView(breweryBeerList, false);
				showView(breweryDetailLayout, true);

				showBreweryDetail(thisid, thisredirect);

				if (lastTabTapped > -1) {
					contentWrapper.startAnimation(slideInFromLeft);
				}

				lastTabTapped = 0;

				// The stack entry records the brewery, the tab number and the redirect, so going
				// back reopens this same tab.
				stackPush("showBrewery", THISID, "0", THISREDIRECT, "0");
			}
		});

		LinearLayout tabButton = breweryTabs.getTab("all");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				if (lastTabTapped == 1) {
					return;
				}

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);
				breweryTabs.setActiveTab("all");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}
				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 1, RATINGS, "all", breweryName);

				// Slide direction compares the previous tab number with this one. A value of -1
				// means no tab was showing before, so no animation plays.
				if (lastTabTapped > -1) {
					if (lastTabTapped < 1) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 1;

				stackPush("showBrewery", THISID, "1", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("sampled");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();
				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 2) {
					return;
				}

				breweryTabs.setActiveTab("sampled");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}
				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 2, RATINGS, "sampled", breweryName);

				if (lastTabTapped > -1) {
					if (lastTabTapped < 2) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 2;

				stackPush("showBrewery", THISID, "2", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("regular");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 3) {
					return;
				}

				breweryTabs.setActiveTab("regular");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}

				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 3, RATINGS, "regular", breweryName);

				if (lastTabTapped > -1) {
					if (lastTabTapped < 3) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 3;

				stackPush("showBrewery", THISID, "3", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("irregular");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 4) {
					return;
				}

				breweryTabs.setActiveTab("irregular");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}

				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 4, RATINGS, "irregular", breweryName);

				if (lastTabTapped > -1) {
					if (lastTabTapped < 4) {
						contentWrapper.startAnimation(slideInFromRight);
					} else {
						contentWrapper.startAnimation(slideInFromLeft);
					}
				}

				lastTabTapped = 4;

				stackPush("showBrewery", THISID, "4", THISREDIRECT, "0");
			}
		});

		tabButton = breweryTabs.getTab("other");

		tabButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismissKeyboard();

				showView(breweryBeerList, true);
				showView(breweryDetailLayout, false);

				if (lastTabTapped == 5) {
					return;
				}

				breweryTabs.setActiveTab("other");

				if (breweryBeerList.getChildCount() > 0) {
					breweryBeerList.removeAllViews();
				}

				breweryBeerNames = new ArrayList<String>();
				breweryBeerItems = new ArrayList<LinearLayout>();

				filterBox.setText("");
				filterBox.requestFocus();

				populateBeerLines(sql, thisid, currently_brewing, 5, RATINGS, "other", breweryName);

				if (lastTabTapped > -1) {
					contentWrapper.startAnimation(slideInFromRight);
				}

				lastTabTapped = 5;

				stackPush("showBrewery", THISID, "5", THISREDIRECT, "0");
			}
		});

		// performClick runs the matching listener above, which fills the view and pushes the stack
		// entry. A value outside 0 to 5 shows no tab.
		switch (tabToShow) {
			case 0:
				breweryTabs.getTab("info").performClick();
				break;
			case 1:
				breweryTabs.getTab("all").performClick();
				break;
			case 2:
				breweryTabs.getTab("sampled").performClick();
				break;
			case 3:
				breweryTabs.getTab("regular").performClick();
				break;
			case 4:
				breweryTabs.getTab("irregular").performClick();
				break;
			case 5:
				breweryTabs.getTab("other").performClick();
				break;
		}
	}

	void dismissKeyboard() {
		debug("dismissKeyboard");

		View view = getCurrentFocus();
		// The keyboard is only hidden when an EditText holds focus.
		if (view != null && view instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
