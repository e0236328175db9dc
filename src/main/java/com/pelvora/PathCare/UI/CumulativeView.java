/*
 * Shows a patient's pathology results from all their specimens as a grid of tests by collection
 * date, and offers the same grid as an emailed HTML table and a per-test graph. onCreate runs the
 * steps in order: allTests parses each specimen's XML into type-based groups of test keys,
 * allResults parses the files again into dated values, and allDates keeps the specimen dates that
 * carry a value. The groups, results and dates fields are then shared by createHTML, the
 * ColumnTableView delegate methods and showGraph. Rows are laid out as one title row per group
 * followed by that group's tests, and getTest and getGroup map a row index back onto that layout.
 */
package com.pelvora.PathCare.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.Database.Specimen;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("SetJavaScriptEnabled")
public class CumulativeView extends Activity implements ColumnTableViewDelegate {
	
	/**
	 * Loaded in onCreate from the patientId extra; the parsing methods and the email action read
	 * it without a null check.
	 */
	Patient patient = null;
	/**
	 * Distinct specimen dates with at least one result, sorted by the user's order preference;
	 * each is a grid column after the test-name column.
	 */
	ArrayList<Date> allDates = new ArrayList<Date>();
	/**
	 * One group per specimen type, sorted by type; their sizes give the row layout used by
	 * getTest, getGroup and getDataRowCount.
	 */
	ArrayList<Group> groups = new ArrayList<CumulativeView.Group>();
	/**
	 * Every recorded value, identified by test key ("code - name") plus specimen date; lookups
	 * take the first match.
	 */
	ArrayList<Result> allResults = new ArrayList<CumulativeView.Result>();
	/**
	 * Built once by createHTML during onCreate and sent as is by the email menu item, so it does
	 * not follow later changes to the lists.
	 */
	String cachedHtml = "";
	WebView webView = null;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     this.setTitle("Cumulative");
	    
	     // The patient id arrives as an intent extra; an unknown id gives null and the screen
	     // closes.
	     patient = Database.sharedDatabase(this).patientWithId(this.getIntent().getStringExtra("patientId"));
			
			if (patient == null) {
				System.out.println("We done");
				// finish does not return from onCreate; the else branch is what keeps the rest
				// from running.
				this.finish();
			}else {
				getActionBar().setSubtitle(patient.title + " " +  patient.firstName + " " + patient.surname);
		
			
			// Order matters: allDates filters specimen dates by the results just read. If a step
			// throws, the steps after it are skipped and their fields keep their empty initial
			// lists; the screen still opens.
			try {
				allTests();
				allResults = allResults();
				allDates = allDates(allResults);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 ColumnTableView table = new ColumnTableView(this);
			 table.setBackgroundColor(Color.GRAY);
			 
			 // The table pulls its sizes and cells from this activity through the delegate methods
			 // below.
			 table.setDelegate(this);
			 this.setContentView(table);
			 
			 // The email HTML is built now, after the lists are filled, so the menu action can
			 // send it without parsing again.
			 createHTML();
			
			// Zero rows means no group was found at all; the text view then replaces the table.
			if (getDataRowCount() == 0) {
				
				TextView tv = new TextView(this);
				tv.setBackgroundColor(Color.GRAY);
				tv.setText("No cumulative data");
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(17);
				tv.setGravity(Gravity.CENTER);
				
				this.setContentView(tv);
				
			}
			}
	     }
	 
	 /**
	  * Builds a dark gray header-style label with white text and 10 px padding on every side.
	  */
	 View createHeaderCell(String text) {
		 TextView tv = new TextView(this);
		 tv.setBackgroundColor(Color.DKGRAY);
		 tv.setText(text);
		 tv.setTextColor(Color.WHITE);
		 tv.setGravity(Gravity.CENTER);
		 tv.setPadding(10, 10, 10, 10);
		 return tv;
	 }
	 /**
	  * Same as createHeaderCell but light gray with black text, for plain data.
	  */
	 View createCell(String text) {
		 TextView tv = new TextView(this);
		 tv.setBackgroundColor(Color.LTGRAY);
		 tv.setText(text);
		 tv.setTextColor(Color.BLACK);
		 tv.setGravity(Gravity.CENTER);
		 tv.setPadding(10, 10, 10, 10);
		 return tv;
	 }
	 
	 @Override
	 protected void onStart() {
	   super.onStart();
	   // Analytics tracking is started here and stopped in onStop, following the activity's
	   // visible lifetime.
	   EasyTracker.getInstance().activityStart(this);
	 }

	 @Override
	 protected void onStop() {
	   super.onStop();
	   EasyTracker.getInstance().activityStop(this);
	 }
	 
	 /**
	  * Writes the same layout as the on-screen grid as a standalone HTML table: a date header row,
	  * then per group a coloured title row followed by one row per test with a cell for each date.
	  * Values are found by the same first-match search as getCell.
	  */
	 public void createHTML() {
		    StringBuffer html = new StringBuffer();
			html.append("<html>");
			html.append("<body>");
			
			html.append("<style>table tr td {padding: 3px; }</style>");
			html.append("<style>table tr:nth-child(odd) {background-color: #dddddd; }</style>");
			
			html.append("<table style='margin: auto; width: 95%; border-radius: 7px; background-color: #eeeeee; font-family: Verdana, sans-serif; border-collapse: collapse; font-size: 12px; overflow: hidden; box-shadow: 0px 0px 5px #888888; -webkit-box-shadow: 0px 0px 5px #888888;'>");
			
			html.append("<tr style='background-color: #666666; color: white; font-weight: bold; '>");
			html.append("	<td style='min-width: 100px;width:150px '>Test</td>");
			for (Date d : allDates) {
				// Each date header shows the locale's medium date over its time, both formatted
				// from the device's settings.
				html.append("	<td style='min-width: 100px;width:100px; text-align: center; '>" + DateFormat.getMediumDateFormat(this).format(d) + "<br/>" +  DateFormat.getTimeFormat(this).format(d) + "</td>");
			}
			// An extra hidden cell ends the header row; body rows do not have it.
			html.append("<td style='visibility: hidden'></td>");
			html.append("</tr>");
			
			
			try {
			for (Group group : groups) {
				// The group colour is reduced to its RGB part for CSS: Color.rgb(255, 255, 102) is
				// 0xFFFFFF66 and gives #FFFF66; a group with no colour (-1) gives #FFFFFF.
				html.append("<tr style='min-width: 100px;width:150px;height: 35px; background-color:" +  String.format("#%06X", 0xFFFFFF & group.color) + "'>");
				
				html.append("<td>" + group.name + "</td>");
				
				for (Date date : allDates) {
					// Empty cells keep the group title row as wide as the date columns.
					html.append("<td style='border-left: 1px solid #666666; width:100px;text-align: center; '></td>");
				}
				
				html.append("</tr>");
				
				
				for (String test : group.tests) {
					String testName = null;
					
					
					// Test keys are built by the parsers as code + " - " + name, so this keeps the
					// name: "GLU - Glucose" gives "Glucose".
					testName = test.substring(test.indexOf(" - ") + 3);
					
		
					Result result = null;
									
						for (Result r : allResults) {
								if (r.test.equals(test)) {
									result = r;
									break;
								}
							}
					
					// A localized name from the first result for this test replaces the plain name
					// when present and non-empty.
					if (result != null && result.localizedName != null && result.localizedName.length() > 0) {
						testName = result.localizedName.trim();
					}
					
					html.append("<tr style='height: 35px; '>");
					// Only the test name is HTML-encoded; group names come from fixed strings in
					// setType and values are numbers.
					html.append("<td style='width:150px ;'>" + TextUtils.htmlEncode(testName) + "</td>");
					
					for (Date date : allDates) {
							Result foundResult = null;

							
							for (Result r : allResults) {
								if (r.date.equals(date) && r.test.equals(test)) {
									foundResult = r;
									break;
								}
							}
							
							if (foundResult == null) {
								
								html.append("<td style='border-left: 1px solid #666666; text-align: center;width:100px ; '></td>");
								} else {
									System.out.println("result found");
									// Bounds of 0 and 0 mean no range was given, so no colour is
									// applied; otherwise a value above maxVal is red and one below
									// minVal green. With range 3.5-5.0, 6.1 is red, 2.0 green and
									// 4.2 plain.
									if ((foundResult.minVal != 0 || foundResult.maxVal != 0) && foundResult.val > foundResult.maxVal) {
										
										html.append("<td style='border-left: 1px solid #666666; text-align: center;width:100px ; color: #FF0000; '>" + foundResult.val + "</td>");

									} else if ((foundResult.minVal != 0 || foundResult.maxVal != 0) && foundResult.val < foundResult.minVal) {
										html.append("<td style='border-left: 1px solid #666666; text-align: center;width:100px ; color: #008800; '>" + foundResult.val + "</td>");

									} else {
										html.append("<td style='border-left: 1px solid #666666; text-align: center;width:100px ; '>" + foundResult.val + "</td>");

									}
								}
							
						
					}
					
					html.append("</tr>");
				}
				
			}
			} catch (Exception e) {
				// A failure stops the remaining rows, but the closing tags below are still
				// written.
				e.printStackTrace();
			}
			
	
			
			html.append("</table>");
			html.append("</body>");
			html.append("</html>");
			
			cachedHtml = html.toString();
	 }
	 

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	 	super.onCreateOptionsMenu(menu);
	 	

	 	
	 	// The item is identified only by this title, which onOptionsItemSelected compares against,
	 	// so both strings must stay the same.
	 	menu.add("Email Cumulative");
	 	
	 	return true;
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	 	if (item.getTitle().equals("Email Cumulative")) {
	 		// Sends the HTML cached in onCreate, with the patient's name in the subject.
	 		Email.sendHtmlAttachEmail(this, "", "Cumulative - " + patient.title + " " + patient.firstName + " " + patient.surname, "", cachedHtml);
	 		return true;
	 	}

	 	return super.onOptionsItemSelected(item);
	 }
	 
	 /**
	  * Collects this test's values in column order and starts the graph screen with them. Matching
	  * is case-insensitive here, unlike the grid, and per date only the first match is taken, so
	  * the arrays hold at most one point per date and follow the oldest- or newest-first
	  * preference.
	  */
	 void showGraph(String testName) {
		 ArrayList<Result> vals = new ArrayList<Result>();
		 
		 for (Date date : allDates) {
			 
			 Result foundResult = null;

			
			for (Result r : allResults) {
				if (r.date.equals(date) && r.test.equalsIgnoreCase(testName)) {
					foundResult = r;
					break;
				}
			}
			
			if (foundResult != null)
				vals.add(foundResult);
		 }
		 
		 // vals and dates are parallel arrays: index i holds a value and its date in milliseconds.
		 float[] floatVals = new float[vals.size()];
		 long[] dateVals = new long[vals.size()];
		 
		 for (int i  = 0; i < vals.size(); i ++) {
				floatVals[i] = vals.get(i).val;
				dateVals[i] = vals.get(i).date.getTime();

		 }
		 

		 
		 // The graph receives the bare test name; the code part of the key is dropped.
		 testName = testName.substring(testName.indexOf(" - ") + 3);
		 Intent intent = new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE_GRAPH");
		 intent.putExtra("patientId", getIntent().getStringExtra("patientId"));
		 intent.putExtra("test", testName);
		 intent.putExtra("vals", floatVals);
		 intent.putExtra("dates", dateVals);
		 
		 // The range sent is that of the first collected point only; with no points the min and
		 // max extras are left out.
		 if (vals.size() > 0) {
			 intent.putExtra("minVal", vals.get(0).minVal);
			 intent.putExtra("maxVal", vals.get(0).maxVal);
		 }
	
		 
		 startActivity(intent);
	 }
	 
	 /**
	  * Rebuilds groups from every specimen XML file of the patient. Each result tag is attributed
	  * to the most recent test tag before it, and the key is added to its specimen type's group
	  * unless value and both bounds are all zero. Since allResults keeps only non-zero values, a
	  * test with a range but a zero value gets a row whose cells stay empty.
	  */
	 void allTests() throws XmlPullParserException, IOException {
			
			// Cleared first so groups come only from this pass.
			groups.clear();
			
			for (int x = 0; x < patient.requisitionListAdapter(this).getCount(); x++) {
				Requisition r = (Requisition) patient.requisitionListAdapter(this).getItem(x);
				
				for (int y = 0; y < r.specimenListAdapter(this).getCount(); y++) {
					Specimen s = (Specimen) r.specimenListAdapter(this).getItem(y);

					// A fresh parser is made per file; the reader is closed in the finally block
					// even when parsing fails.
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();

					// The specimen's xmlPath must name a readable file; if not, the exception ends
					// allTests and is printed by onCreate.
					FileReader reader = new FileReader ( new File( s.xmlPath ) );
					xpp.setInput( reader );
					

						 String curTest = "";
						 
						
						int eventType = xpp.getEventType();
						
						
						
						try {
						while (eventType != XmlPullParser.END_DOCUMENT) {
					        if(eventType == XmlPullParser.START_TAG) {
					        	
					        	if (xpp.getName().equalsIgnoreCase("test")) {
					        		// A missing attribute becomes the text "null" in the key, as
					        		// with any string concatenation.
					        		curTest = xpp.getAttributeValue(null, "code") + " - " +
        							xpp.getAttributeValue(null, "name");

					        			        		 
					        			        	
					        	} else if (xpp.getName().equalsIgnoreCase("result")) {
					        		
					                float curValue = 0;
					                float curRangeMin = 0, curRangeMax = 0;
					                
					                
					                try {
					                	 String str = xpp.getAttributeValue(null, "value");
					                	 
					                	 // Text up to the first % is dropped: "x%5.2" is read as
					                	 // 5.2. A missing or unparseable value leaves 0.
					                	 if (str.indexOf("%") != -1) {
					                		 
					                		 
					                		 str = str.substring(str.indexOf("%") + 1).trim();
					                	 }
					                	curValue = Float.parseFloat(str);
					                } catch (Exception e) {}
					                
					                String curRange = xpp.getAttributeValue(null, "range");
					                // A range is split at its first '-': "3.5-5.0" gives min 3.5
					                // and max 5.0. Without a '-' the whole text is the max, so
					                // "10" gives max 10 and min 0. A side that fails to parse
					                // stays 0.
					                if (curRange != null && curRange.indexOf("-") != -1) {
						            	String r1 = curRange.substring(0, curRange.indexOf("-"));
						            	String r2 = curRange.substring(curRange.indexOf("-") + 1);
						            	try {
						            		curRangeMin = Float.parseFloat(r1.trim());
						            	} catch (Exception e) {}
						            	try {
						            		curRangeMax = Float.parseFloat(r2.trim());
						            	} catch (Exception e) {}
						            	
						            	
						            } else if (curRange != null) {
						            	try {
						            		curRangeMax = Float.parseFloat(curRange.trim());
						            	} catch (Exception e) {}
						            }
					                
					                // The empty branch skips results where value, min and max are
					                // all zero.
					                if (curValue == 0 && curRangeMin == 0 && curRangeMax == 0) {}
					                	
					                else {
					                	Test test = new Test();
					                	
					                	test.test = curTest.trim();
					                	test.type = s.type();
					                	addTestToGroups(test);
					                	

					                
					                }
					        	}
					        } 
					        eventType = xpp.next();
					    }
						} finally {
							reader.close();
						}
						

					}
				}
			
			// Groups were added in the order their types were first met; sorting puts them in
			// ascending type order.
			sortGroups();
			
			
		}
	 
	 /**
	  * Reads every specimen XML file again and returns one Result per test tag with a non-zero
	  * value, dated with the specimen's date and typed with its type. The recipient tag's language
	  * picks which localization tag inside a test supplies the localized name.
	  */
	 ArrayList<Result> allResults()  throws XmlPullParserException, IOException {
		 ArrayList<Result> allResults = new ArrayList<Result>();
		 
			for (int x = 0; x < patient.requisitionListAdapter(this).getCount(); x++) {
				Requisition r = (Requisition) patient.requisitionListAdapter(this).getItem(x);
				
				for (int y = 0; y < r.specimenListAdapter(this).getCount(); y++) {
					Specimen s = (Specimen) r.specimenListAdapter(this).getItem(y);

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();

					FileReader reader = new FileReader ( new File( s.xmlPath ) );
					xpp.setInput( reader );
					

						 String curTest = "";
						 String curTestLocalizedName = null;
						 float curValue; float curRangeMin, curRangeMax;
						 // These carry the current test's data from its start tag to its end tag,
						 // where the Result is created.
						 curValue = 0; curRangeMin = 0; curRangeMax = 0;
						
						int eventType = xpp.getEventType();
						
						// Empty until a recipient tag is seen; a recipient without a language
						// attribute sets null, which turns localized names off for this file.
						String lang = "";
						boolean inTestTag = false;
						
						try {
						while (eventType != XmlPullParser.END_DOCUMENT) {
							
							if (eventType == XmlPullParser.START_TAG) {
								if (xpp.getName().equalsIgnoreCase("recipient")) {
	                                 lang = xpp.getAttributeValue(null, "language");
								}else if (xpp.getName().equalsIgnoreCase("test")) {
					        		curTest = xpp.getAttributeValue(null, "code") + " - " +
        							xpp.getAttributeValue(null, "name");
					        	 // Everything is reset per test so a test without its own result
					        	 // or localization never inherits the previous test's values.
					        	 curTestLocalizedName = null; curValue = 0; curRangeMin = 0; curRangeMax = 0;
					        	 inTestTag = true;
					        			        	
					        	} else if (xpp.getName().equalsIgnoreCase("localization") && inTestTag) {
					        		// Only localization tags inside a test count; with several
					        		// matching ones the last wins.
					        		if (lang != null && lang.equals(xpp.getAttributeValue(null, "language"))) {
					        			 curTestLocalizedName = xpp.getAttributeValue(null, "name");
					        			 
					        		}
					        	} else if (xpp.getName().equalsIgnoreCase("result")) {
					        		
					                 // Reset so a value that fails to parse gives 0 rather than an
					                 // earlier result tag's number.
					                 curValue = 0;
					               
					                 curRangeMin = 0; curRangeMax = 0;
					                
					                
					                try {
					                	 String str = xpp.getAttributeValue(null, "value");
					                	 
					                	 if (str.indexOf("%") != -1) {
					                		 
					                		 
					                		 str = str.substring(str.indexOf("%") + 1).trim();
					                	 }
					                	curValue = Float.parseFloat(str);
					                } catch (Exception e) {}
					                
					                String curRange = xpp.getAttributeValue(null, "range");
					                if (curRange != null && curRange.indexOf("-") != -1) {
						            	String r1 = curRange.substring(0, curRange.indexOf("-"));
						            	String r2 = curRange.substring(curRange.indexOf("-") + 1);
						            	try {
						            		curRangeMin = Float.parseFloat(r1.trim());
						            	} catch (Exception e) {}
						            	try {
						            		curRangeMax = Float.parseFloat(r2.trim());
						            	} catch (Exception e) {}
						            	
						            	
						            } else if (curRange != null) {
						            	try {
						            		curRangeMax = Float.parseFloat(curRange.trim());
						            	} catch (Exception e) {}
						            }
					        	}
							} else if (eventType == XmlPullParser.END_TAG) {
								if (xpp.getName().equalsIgnoreCase("test")) {
									inTestTag = false;
							        // A result is recorded when its test tag closes, using the
							        // values from this test's last result tag. A zero value is
							        // skipped even when a range was given.
							        if (curValue == 0) {/*Ignored*/}
							        	
							        
							        else {
							        	Result res = new Result();
							        	res.localizedName = curTestLocalizedName;
							        	res.test = curTest;
							        	// The date comes from the specimen, not the XML, so all
							        	// results of one specimen share a column.
							        	res.date = s.date;
							        	res.val = curValue;
							        	res.minVal = curRangeMin;
							        	res.maxVal = curRangeMax;
							        	res.type = s.type();
							        	
							        	allResults.add(res);
							        	
							        	

							        }
								}
							}
					        eventType = xpp.next();
					    }
						} finally {
							reader.close();
						}
						

					}
				}
			return allResults;
	 }
	 
	 /**
	  * Collects distinct specimen dates in requisition and specimen order, keeping only dates that
	  * at least one result carries, then sorts them. Dates are compared with equals, so two
	  * specimens a millisecond apart get separate columns.
	  */
	 ArrayList<Date> allDates(ArrayList<Result> allResults){
			ArrayList<Date> allDates = new ArrayList<Date>();
			
			for (int x = 0; x < patient.requisitionListAdapter(this).getCount(); x++) {
				Requisition r = (Requisition) patient.requisitionListAdapter(this).getItem(x);
				
				for (int y = 0; y < r.specimenListAdapter(this).getCount(); y++) {
					Specimen s = (Specimen) r.specimenListAdapter(this).getItem(y);
					

					if (!dateExistsInArray(allDates, s.date)) {
						boolean hasResult = false;
						
						for (Result res : allResults) {
							if (res.date.equals(s.date)) {
								hasResult = true;
								break;
							}
						}
						
						if (hasResult == true)
							allDates.add(s.date);
					}
				}
				
			}
			
			

			
			// The preference defaults to true, giving oldest first; false reverses the columns,
			// and showGraph's point order follows.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cumulativeOldestFirst", true)) {
				Collections.sort(allDates);
			} else {
			Collections.sort(allDates, Collections.reverseOrder());
			}
			return allDates;
	 }
	 
	 /**
	  * Linear search using Date.equals, exact to the millisecond.
	  */
	 boolean dateExistsInArray(ArrayList<Date> dates, Date date) {
		 for (Date d : dates) {
			 if (d.equals(date))
				 return true;
		 }
		 return false;
	 }
	 
	 /**
	  * Case-insensitive membership test for strings.
	  */
	 boolean stringExistsInArray(ArrayList<String> strings, String str) {
		 for (String s : strings) {
			 if (s.equalsIgnoreCase(str))
				 return true;
		 }
		 return false;
	 }
	 
	 /**
	  * True when any Test in the list has the given key, ignoring case.
	  */
	 boolean testExistsInArray(ArrayList<Test> tests, String str) {
		 for (Test s : tests) {
			 if (s.test.equalsIgnoreCase(str))
				 return true;
		 }
		 return false;
	 }
	
	@Override
	public int numberOfColumns(ColumnTableView table) {
		// One column per date plus the test-name column at index 0.
		return allDates.size() + 1;
	}

	@Override
	public int numberOfRows(ColumnTableView table) {
		// The header row at index 0 plus one row per group title and per test.
		return this.getDataRowCount() + 1;
	}

	@Override
	public ColumnTableView.CellInfo getCell(ColumnTableView table, int column, int row) {
		// Defaults for a plain data cell; header cells and even data rows override them below.
		ColumnTableView.CellInfo cell = new ColumnTableView.CellInfo();
		cell.bgColor = Color.LTGRAY;
		cell.bgHighlightColor = 0xFFAAAAAA;
		cell.color = Color.BLACK;
		
		int dataColumn = column - 1; //Actual date column (sub from 0)
		int dataRow = row - 1; //Actual test row (sub from 0)
		
		if (dataColumn < 0 || dataRow < 0) { //If it is column header or row header
			cell.bgColor = 0xEE444444;
			cell.bgHighlightColor = 0xEE555555;
			cell.color = Color.WHITE;
		} else if (dataRow % 2 == 0) { //If no header, do alternating colors
			cell.bgColor = 0xFFBBBBBB;
			cell.bgHighlightColor = 0xFF999999;
		}
		
		if ((dataColumn < 0) && (dataRow < 0)) { //No data, blank cell
		} else if (dataColumn < 0) { //Row header, return test name
			
			// Null here means the row is a group title, handled in the else branch.
			String test = this.getTest(dataRow);
			
			//Test
			if (test != null) {
			
			// The first result with this key decides the localized name and the cell type; without
			// one, the code prefix is cut from the key.
			Result result = null;
			
			for (Result r : allResults) {
				if (r.test.equals(test)) {
					result = r;
					break;
				}
			}
			
			if (result != null && result.localizedName != null && result.localizedName.length() > 0) {
				
				cell.text = result.localizedName.trim();
				cell.type = result.type;
				
				return cell;
			}

				String testName = test.substring(test.indexOf(" - ") + 3); 
				
				cell.text = testName.trim();
			return cell;
			} else {
				Group group = this.getGroup(dataRow);
				
				if (group != null) {
					
					cell.type = group.type;
					cell.text = group.name;
					// Only a group with a set colour gets it, and only then its text colour, which
					// setType sets just for Chemistry; other groups keep black text.
					if (group.color != -1) {
						cell.bgColor = group.color;
						if (group.textColor != -1)
							cell.color = group.textColor;
					}
				}
				
			}
		} else if (dataRow < 0) { //Column header, return date string
			// dataColumn indexes allDates directly, so column 1 shows the first date.
			Date date = allDates.get(dataColumn);
			
			cell.text = DateFormat.getMediumDateFormat(this).format(date)
					+ " " + DateUtils.formatDateTime(this.getApplicationContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
		} else {
			String test = this.getTest(dataRow);
			
			if (test != null) {
				//It is a test
				
			Date date = allDates.get(dataColumn);
			// Exact key and date match; if two results share both, only the first found is shown.
			Result result = null;
			
			for (Result r : allResults) {
				if (r.date.equals(date) && r.test.equals(test)) {
					result = r;
					break;
				}
			}
			
			if (result != null) {
				// Float.toString gives, for example, "5.0" for 5.
				cell.text = Float.toString(result.val);
				
				// A value outside either bound is shown red, when a bound is set.
				if ((result.minVal != 0 || result.maxVal != 0) && result.val < result.minVal) {
					cell.color = Color.RED;
				} else if ((result.minVal != 0 || result.maxVal != 0) && result.val > result.maxVal) {
					cell.color = Color.RED;
				}
			}
			
			} else {
				Group group = this.getGroup(dataRow);
				
				// Group title rows are filled with the group colour across every date column.
				if (group != null && group.color != -1) {
					cell.bgColor = group.color;
				}
			}
		}
		
		
		
		return cell;
	}

	@Override
	public void selectCell(ColumnTableView table, int column, int row) {
		// Row 0 is the date header and is ignored; group title rows give a null test and do
		// nothing. The column is not checked, so tapping any cell of a test row, its name
		// included, opens the graph.
		int dataRow = row - 1;
	
		
		if (dataRow >= 0) {
		String test = this.getTest(dataRow);
		
		if (test != null) {
			
			showGraph(test);
			
		}
		}
	}
	
	/**
	 * Adds the key to the group of its type, creating that group on first sight. A key already
	 * present is not added twice; that check is case-sensitive.
	 */
	private void addTestToGroups(Test test) {

        for (int x = 0; x < groups.size(); x++) {
            if (groups.get(x).type == test.type) {
                if (!groups.get(x).tests.contains(test.test))
                    groups.get(x).tests.add(test.test);
                return;
            }
        }

        Group group = new Group();
        System.out.println("Type:" + test.type);
        group.setType(test.type);
        group.tests.add(test.test);
        groups.add(group);

    }

    /**
     * Each group takes its tests plus one title row; groups of 2 and 1 tests give 5. Zero only
     * when there are no groups.
     */
    private int getDataRowCount() {
        int out = 0;
        for (Group group : this.groups) {
            out += group.tests.size() + 1;
        }


        return out;
    }


    private void sortGroups() {
    	Collections.sort(groups, new Comparator<Group>() {
    		@Override
    		public int compare(Group left, Group right) {

    			// Orders by the integer type, lowest first, returning -1, 0 or 1.
    			return (left.type > right.type ? 1 : (left.type == right.type ? 0 : -1));
    		}
    	});
    }

    /**
     * Maps a data row to its test key, or null for a group title row or a row past the end. count
     * is the first test row of the current group; with groups of 2 and 1 tests, rows 0 and 3 are
     * titles (null), rows 1, 2 and 4 are tests, and row 5 gives null.
     */
    private String getTest(int row) {

        int count = 1;
        for (Group current : this.groups) {
            if (row < current.tests.size() + count) {
                return row - count == -1 ? null : current.tests.get(row - count);
            }
            count += current.tests.size() + 1;
        }
        return null;
    }

    /**
     * Same walk as getTest but returns the group owning the row, its title row included, or null
     * past the end.
     */
    private Group getGroup(int row) {
        int count = 1;
        for (Group current : this.groups) {
            if (row < current.tests.size() + count) {
                return current;
            }
            count += current.tests.size() + 1;
        }
        return null;
    }
    
    /**
     * One parsed value; minVal and maxVal both 0 mean no range, and a single-number range sets
     * only maxVal.
     */
    class Result {
		public String localizedName = null;
    	public String test = "";
	 	public Date date = null;
	 	public float val = 0;
	 	public float minVal = 0, maxVal = 0;
	 	public int type = -1;
	}

	/**
	 * A specimen type's rows: its test keys in discovery order and, from setType, its display name
	 * and colours, where -1 means no colour set.
	 */
	public class Group {

        public ArrayList<String> tests = new ArrayList<String>();
        private int type = -1;
        String name = "";
        int color = -1;
        int textColor = -1;

        public void setType(int type) {
            this.type = type;

            // Unknown types fall to default, leaving the name empty and both colours -1, so on
            // screen the title row is blank with default colours.
            switch (type) {
                case Specimen.Chemistry:
                    name = "Chemistry";
                    color = Color.rgb(255, 255, 102);
                    textColor = Color.BLACK;
                    break;
                case Specimen.Endocrinology:
                    name = "Endocrinology";
                    color = Color.rgb(153, 102, 51);
                    break;
                case Specimen.Pharmacology:
                    name = "Pharmacology";
                    color = Color.rgb(0, 51, 153);
                    break;
                case Specimen.Haematology:
                    name = "Haematology";
                    color =  Color.rgb(0, 0, 153);
                    break;
                case Specimen.PCR:
                    name = "PCR";
                    color =  Color.rgb(102, 255, 255);
                    break;
                case Specimen.Serology:
                    name = "Serology";
                    color = Color.rgb(204, 0, 0);
                    break;
                case Specimen.Microbiology:
                    name = "Microbiology";
                    color = Color.rgb(0, 153, 51);
                    break;
                case Specimen.Histology:
                    name = "Histology";
                    color = Color.rgb(27, 27, 27);
                    break;
                case Specimen.Cytology:
                    name = "Cytology";
                    color = Color.rgb(27, 27, 27);
                    break;
                case Specimen.BoneMarrow:
                    name = "BoneMarrow";
                    color = Color.rgb(27, 27, 27);
                    break;
                default:
                    System.out.println("What do we have " + type);
            }

        }

    }
	
	/**
	 * Pairs a test key with its specimen type, passed from allTests to addTestToGroups.
	 */
	public class Test {

        public String test = "";
        public int type = -1;

    }
	
}
