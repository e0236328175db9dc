/*
 * Activity form of the report screen. onCreate reads patientId, reqNo and reportXml from the
 * launching intent and resolves the patient and requisition. It finishes at once if any of these
 * is missing or the stylesheet transform fails. Otherwise it makes a new WebView the whole content
 * view and loads the HTML produced from the bundled stylesheet. That html field is then the
 * attachment for the email menu items, while onStart and onStop report visibility to EasyTracker.
 */
package com.pelvora.PathCare.UI;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

@SuppressLint("SetJavaScriptEnabled")
public class ReportView extends Activity {

	Patient patient = null;
	Requisition requisition = null;
	
	String html = "";
	String reportXml = "";
	
	@Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Report");
		// Each lookup is nested inside the previous one's success; every else branch below ends
		// the activity without showing anything.
		patient = Database.sharedDatabase(this).patientWithId(getIntent().getStringExtra("patientId"));
		if (patient != null) {
			Requisition r = patient.requisitionWithNumber(getIntent().getStringExtra("reqNo"));
			if (r != null) {
				requisition = r;
				reportXml = getIntent().getStringExtra("reportXml");
				if (reportXml != null) {
					ActionBar actionBar = getActionBar();
					// getActionBar returns null when the window has no action bar, so the subtitle
					// is skipped rather than failing.
					if (actionBar != null)
						actionBar.setSubtitle(patient.title + " " + patient.firstName + " " + patient.surname);
					Database.log("View Report", patient.mri, requisition.number, "");
					WebView wv = new WebView(this);
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setSupportZoom(true);
					wv.getSettings().setBuiltInZoomControls(true);
					wv.getSettings().setLoadWithOverviewMode(true);
					wv.getSettings().setUseWideViewPort(true);

					// Zoom out on small and normal screens
					if ((getResources().getConfiguration().screenLayout 
							& Configuration.SCREENLAYOUT_SIZE_MASK ) 
							<= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						// Size classes at or below SCREENLAYOUT_SIZE_NORMAL start fully zoomed
						// out; large and xlarge screens keep the default zoom.
						wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					}

					setContentView(wv);
					try {
						Source xmlSource = new StreamSource(new ByteArrayInputStream(reportXml.getBytes()));
						InputStream xslt = getResources().openRawResource(R.raw.grouped);
						Source xsltSource = new StreamSource(xslt);
						TransformerFactory transFact = TransformerFactory.newInstance();
						Transformer trans = transFact.newTransformer(xsltSource);
						// newTransformer has already compiled the stylesheet, so its raw stream
						// can be closed before the transform runs.
						xslt.close();
						ByteArrayOutputStream output = new ByteArrayOutputStream(); 
						StreamResult result = new StreamResult(output);

						trans.transform(xmlSource, result);

						html = output.toString();

						wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					} catch (Exception e) {
						e.printStackTrace();

						// A failed transform closes the screen instead of leaving an empty
						// WebView.
						finish();
					}
				} else finish();
			} else finish();
		} else finish();

	}
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add("Cumulative");
		menu.add("Add Note");
		menu.add("Email Report");
		menu.add("Email PathCare");
		menu.add("Mark as Unread");
		menu.add("Show Legend");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getTitle().equals("Cumulative")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE");
			// The original patientId extra is passed on unchanged, so the next screen receives the
			// same key this activity used.
			intent.putExtra("patientId", getIntent().getStringExtra("patientId"));
			startActivity(intent);
		} else if (item.getTitle().equals("Add Note")) {
			Intent intent = new Intent("com.pelvora.PathCare.EDIT_NOTE");
			intent.putExtra("patientId", getIntent().getStringExtra("patientId"));
			startActivity(intent);
		} else if (item.getTitle().equals("Email Report")) {
			Email.sendHtmlAttachEmail(this, 
					"", 
					"Report - "
					+ patient.title
					+ " " 
					+ patient.firstName 
					+ " " 
					+ patient.surname, 
					"", 
					html);
		} else if (item.getTitle().equals("Email PathCare")) {
			String patientDetail = "Patient: "
					+ patient.title
					+ " "
					+ patient.firstName
					+ " "
					+ patient.surname;
			// Sends an enquiry to the fixed helpdesk recipient, with the patient's name and
			// requisition number in the body and the report attached.
			Email.sendHtmlAttachEmail(this, 
					"Helpdesk <helpdesk@lab.example>", 
					"Enquiry", 
					patientDetail
					+"\nRequisition Number: "+ requisition.number + "\n", 
					html);
		} else if (item.getTitle().equals("Mark as Unread")) {
			requisition.setSpecimensUnread(this);
		} else if (item.getTitle().equals("Show Legend")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_GRAPH_LEGEND");
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	/**
	 * Read the contents of a file into a string.
	 * @param filePath The path to the file 
	 * @return A string containing the contents of the file.
	 * @throws java.io.IOException
	 */
	public static String readFileAsString(String filePath)
			throws IOException{
		// Each read returns up to 1024 characters, and only the first numRead are appended, so a
		// short final read adds no stale characters. A 2500-character file might read as 1024,
		// 1024 and 452 characters before -1 ends the loop.
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(
				new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead=0;
		while((numRead=reader.read(buf)) != -1){
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		return fileData.toString();
	}
}
