/*
 * Draws a line chart of one patient's result values against dates taken from the launching intent,
 * with optional flat reference lines, and can email a screenshot of the chart. onCreate reads the
 * float array "vals" and the long array "dates", tracking the smallest and largest value so a
 * fixed y range fits every line. It adds the reference series first, then the main series with
 * edge-padded point labels. The x axis plots each point's index, which the domain formatter maps
 * back into the dates list, so "dates" needs at least as many entries as "vals". The patientId
 * read in onCreate is reused later as the email subject.
 */
package com.pelvora.PathCare.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.pelvora.PathCare.Database.Email;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CumulativeGraphView extends Activity {
	
	/**
	 * Built only in onCreate, and only when a patient id is present.
	 */
	XYPlot xyPlot = null;
	String patientId = null;
	
	class Result {
		public String test = "";
		public Date date = null;
		public float val = 0; //Value
		public float minVal = 0; // Result-specific minima
		public float maxVal = 0; // Result-specific maxima
	}
	
	
    
	/*
	 * Generates a bitmap of the current screen
	 */
	private static Bitmap takeScreenShot(Activity activity)
	{
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b1 = view.getDrawingCache();

		// The top of the visible frame is the status bar height, and the crop starts there; on a
		// 1280-pixel-high display with a 50-pixel bar, the bitmap covers rows 50 to 1279, 1230
		// rows in all.
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();

		Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
		// The drawing cache is released after the crop is made, and the cropped bitmap b is what
		// gets returned, not the cache bitmap b1.
		view.destroyDrawingCache();
		return b;
	}
	
    /** Called when the activity is first created. */
    @SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cumulative Graph");
        // The patientId extra holds the id shown in the subtitle and in the email subject.
        patientId = getIntent().getStringExtra("patientId");
        // finish() ends the activity without building the plot, because the whole setup sits in
        // the else branch.
        if (patientId == null) { //Cannot do graph if no patient id
        	finish();
        } else {
	        getActionBar().setSubtitle(getIntent().getStringExtra("test") + " - " + patientId);
	        
	        xyPlot = new XYPlot(this, "");
	        xyPlot.setTicksPerRangeLabel(3);
	        setContentView(xyPlot);
	        
	        // The bounds only move when the data passes them, so vals {3, 7} give 3 and 7, while
	        // all-negative values leave maxNum at 0.
	        float minNum = 9999.0f;
	        float maxNum = 0.0f;
	        
	        // Each point - x and y axis
	        ArrayList<Float> numbers = new ArrayList<Float>();
	        ArrayList<Long> dates = new ArrayList<Long>();
	
	        float[] values = getIntent().getFloatArrayExtra("vals");
	        for (float f : values) {
	        	numbers.add(f);
	        	if (f < minNum) minNum = f;
	        	if (f > maxNum) maxNum = f;
	        }
	        long[] dateValues = getIntent().getLongArrayExtra("dates");
	        for (long dd : dateValues) {
	        	dates.add(dd);
	        }
	        
	        // Option to have a 'maxima' line displayed on the table
	        if (getIntent().getFloatExtra("maxVal", 0.0f) != 0.0f) {
	        	// A maxVal of exactly 0 counts as absent. When it is set, the line repeats it once
	        	// per value so it spans the same x indexes, it widens the y bounds, and the grid
	        	// background turns translucent red.
	        	ArrayList<Float> numbersMax = new ArrayList<Float>();
	        	 for (int i = 0; i < getIntent().getFloatArrayExtra("vals").length; i++) numbersMax.add(getIntent().getFloatExtra("maxVal", 0.0f));
	        	 if (getIntent().getFloatExtra("maxVal", 0.0f) < minNum) minNum = getIntent().getFloatExtra("maxVal", 0.0f);
	        	 if (getIntent().getFloatExtra("maxVal", 0.0f) > maxNum) maxNum = getIntent().getFloatExtra("maxVal", 0.0f);
	
	        	 Paint paint = new Paint();
	        	 paint.setColor(Color.argb(50, 255, 0, 0));
	        	 xyPlot.getGraphWidget().setGridBackgroundPaint(paint);
	        	 XYSeries nseries = new SimpleXYSeries(numbersMax,
	                     SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
	                     "");
	        	 LineAndPointFormatter nFormat = new LineAndPointFormatter(Color.GREEN, null, Color.argb(150, 0, 200, 0), null);
	        	 xyPlot.addSeries(nseries, nFormat);
	        }
	        
	        // Option to have a 'minima' line displayed on the table
	        if (getIntent().getFloatExtra("minVal", 0.0f) != 0.0f) {
	        	// Built the same way as the max line, using minVal; 0 again means no line.
	        	ArrayList<Float> numbersMin = new ArrayList<Float>(); 
	       	 	for (int i = 0; i < getIntent().getFloatArrayExtra("vals").length; i++) numbersMin.add(getIntent().getFloatExtra("minVal", 0.0f));
	       	 	if (getIntent().getFloatExtra("minVal", 0.0f) < minNum) minNum = getIntent().getFloatExtra("minVal", 0.0f);
	       	 	if (getIntent().getFloatExtra("minVal", 0.0f) > maxNum) maxNum = getIntent().getFloatExtra("minVal", 0.0f);
	       	 	XYSeries nseries = new SimpleXYSeries(numbersMin,
	                    SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
	                    "");
	       	 	LineAndPointFormatter nFormat = new LineAndPointFormatter(Color.GREEN, null, Color.argb(100, 255, 0, 0), null);
	       	 	xyPlot.addSeries(nseries, nFormat);
	        }
	        
	        // Create Xy series
	        XYSeries series = new SimpleXYSeries(numbers,
	                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
	                "");
	        final PointLabelFormatter plf = new PointLabelFormatter();
	        LineAndPointFormatter whiteFormat = new LineAndPointFormatter(Color.WHITE, Color.WHITE, Color.argb(100, 255, 255, 255), plf);
	        // For the value 5.0 the text "5.0" has length 3 and is padded to width 6, giving
	        // "___5.0" for the first point and "5.0___" for the last. A one-point series takes the
	        // first branch.
	        whiteFormat.setPointLabeler(new PointLabeler() { // Pads the first and last labels so they stay readable at the edges
	        	@Override
				public String getLabel(XYSeries series, int index) {
					String val  = series.getY(index) + "";
					if (index == 0) 
						return String.format("%" + (val.length() * 2) + "s", val).replace(" ", "_");
					else if (index == series.size() - 1) 
						return String.format("%-" + (val.length() * 2) + "s", val).replace(" ", "_");
					else
						return series.getY(index) + "";
				}
	        });
	        xyPlot.addSeries(series, whiteFormat);
	        
	        // One step per value along the x axis
	        xyPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
	        xyPlot.setDomainLabel("");
	        
	        // Set up custom x axis for XY line graph (just pretty formatting specific)
	        xyPlot.setDomainValueFormat(new Format() {
	        	
	        	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm");
	            @Override
	            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
	            	Date date = new Date();
	            	// The x value arrives as the point index, and intValue selects the matching
	            	// epoch-millisecond entry from dates.
	            	date.setTime(dates.get(((Number) object).intValue()));
	                String dateString = dateFormat.format(date);
	                return buffer.append(dateString);
	            }
	
	            @Override
	            public Object parseObject(String string, ParsePosition position) {
	                // Labels are only ever formatted, so parsing returns no value.
	                return null;
	            }   
	        });
	        
	        //Set up box formatting: a tenth of each bound's size outside it, and 1 when all values are 0
	        float pad = (minNum == 0 && maxNum == 0) ? 1 : 0;
	        // FIXED mode stops the plot from autoscaling. With min 2 and max 8 the range is 1.8 to
	        // 8.8, and with both bounds at 0 the pad gives -1 to 1.
	        xyPlot.setRangeBoundaries(minNum - Math.abs(minNum / 10) - pad, maxNum + Math.abs(maxNum / 10) + pad,
	                BoundaryMode.FIXED);
	        
	        //Configure different graph positioning parameters
	        xyPlot.getGraphWidget().setDomainLabelOrientation(-45);
	        // The bottom grid padding and the label offset make room for the date labels, which
	        // are rotated -45 degrees.
	        xyPlot.getGraphWidget().setGridPaddingBottom(50);
	        xyPlot.getGraphWidget().setDomainLabelVerticalOffset(-50);
	        xyPlot.getGraphWidget().setPaddingLeft(15);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) { //Main Menu
		super.onCreateOptionsMenu(menu);
		
		// The item is identified only by its title, and onOptionsItemSelected compares against the
		// same string, so the two must change together.
		menu.add("Email Graph");
		
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem mi) { //Main Menu
		if (mi.getTitle().equals("Email Graph")) {
			// The screenshot is taken of the window as it is at selection time, and patientId from
			// onCreate forms the subject.
			Email.sendBitmapEmail(this,"","Cumulative Graph - " + patientId, CumulativeGraphView.takeScreenShot(this));
			return true;
		} 
		else {
			return super.onOptionsItemSelected(mi);
		}
	}

}
