/*
 * Renders one requisition's lab report in a WebView inside a fragment. The host must first call
 * setRequisition, which stores the patient, the requisition and the report XML. onResume, and
 * later reset, run that XML through the bundled stylesheet, keep the resulting HTML in html and
 * load it into the WebView. The WebView stays hidden behind the progress bar until the page
 * finishes. The email menu items attach that same html string, so they only carry a report after a
 * transform has succeeded.
 */
package com.pelvora.PathCare.UI;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

@SuppressLint("SetJavaScriptEnabled")
public class ReportFragment extends Fragment {

	Patient patient = null;
	Requisition requisition = null;

	String html = "";
	String reportXml = "";

	WebView wv = null;

	ProgressBar progress = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	/**
	 * Returns true only when the patient, the requisition and the XML are all present, and only
	 * then logs a "View Report" entry. patient is overwritten even when a later lookup fails.
	 * requisition keeps its previous value when the number is not found. reportXml takes xml even
	 * when it is null. This must run before onResume, which reads all three fields.
	 */
	public boolean setRequisition (String patientId, String reqNo, String xml) {
		patient = Database.sharedDatabase(getActivity()).patientWithId(patientId);
		if (patient != null) {
			Requisition r = patient.requisitionWithNumber(reqNo);
			if (r != null) {
				requisition = r;
				reportXml  = xml;

				if (reportXml != null) {
					Database.log("View Report", patient.mri, requisition.number, "");
					return true;
				} else {
					System.out.println("Report path null");
				}
			} else {
				System.out.println("Requisition null");
			}
		} else {
			System.out.println("Patient null");
		}
		return false;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, 
							ViewGroup container,
							Bundle savedInstanceState) {
		View view = inflater.inflate(
	            R.layout.fragment_report, container, false);
		
		wv = (WebView) view.findViewById(R.id.webView);
		progress = (ProgressBar) view.findViewById(R.id.progressBar);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		// Kept hidden until onPageFinished, so the progress bar shows in place of a half-rendered
		// page.
		wv.setVisibility(View.INVISIBLE);
		
		// Zoom out on small and normal screens
		if ((getResources().getConfiguration().screenLayout 
				& Configuration.SCREENLAYOUT_SIZE_MASK ) 
				<= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			 // The mask isolates the size class, so small, normal and undefined sizes (all at or
			 // below SCREENLAYOUT_SIZE_NORMAL) start fully zoomed out. A large screen (size class
			 // 3) fails the test and keeps the default zoom.
			 wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}
	public void onResume () {
		super.onResume();
		
		// Every step sits in one try, so any failure, including a patient that was never set or
		// malformed XML, is only printed. In that case the WebView stays invisible and html keeps
		// its old value.
		try {
		getActivity().setTitle("Report");
		getActivity().getActionBar().setSubtitle(patient.firstName + " " + patient.surname);
		
		Source xmlSource = new StreamSource(new ByteArrayInputStream(reportXml.getBytes()));
		InputStream xslt = getActivity().getResources().openRawResource(R.raw.grouped);
		Source xsltSource = new StreamSource(xslt);
		TransformerFactory transFact = TransformerFactory.newInstance();
		Transformer trans = transFact.newTransformer(xsltSource);
		// newTransformer has already compiled the whole stylesheet, so the raw resource stream can
		// be closed before transforming.
		xslt.close();
		ByteArrayOutputStream output = new ByteArrayOutputStream(); 
		StreamResult result = new StreamResult(output);

		trans.transform(xmlSource, result);

		html = output.toString();
		
		// The client is installed before the load, so this load's onPageFinished hides the spinner
		// and reveals the page.
		wv.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView v, String url) {
				progress.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
			}
		});
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Repeats the transform and load done in onResume, but first shows the progress bar again and
	 * leaves the title alone. The WebView is not hidden here, so the previous page stays visible
	 * until the new one finishes.
	 */
	public void reset () {
		try {
		progress.setVisibility(View.VISIBLE);
		Source xmlSource = new StreamSource(new ByteArrayInputStream(reportXml.getBytes()));
		InputStream xslt = getActivity().getResources().openRawResource(R.raw.grouped);
		Source xsltSource = new StreamSource(xslt);
		TransformerFactory transFact = TransformerFactory.newInstance();
		Transformer trans = transFact.newTransformer(xsltSource);
		xslt.close();
		ByteArrayOutputStream output = new ByteArrayOutputStream(); 
		StreamResult result = new StreamResult(output);

		trans.transform(xmlSource, result);

		html = output.toString();
		
		wv.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView v, String url) {
				progress.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
			}
		});
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Items carry no ids: onOptionsItemSelected matches these exact titles, so a title changed
		// here must be changed there too.
		menu.add("Cumulative");
		menu.add("Add Note");
		menu.add("Email Patient");
		menu.add("Email Report");
		menu.add("After Request");
		menu.add("Mark as Unread");
		menu.add("Show Legend");
	}
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getTitle().equals("Cumulative")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE");
			// The patient key joins idNumber and mri with an underscore; for example, idNumber
			// "A1" and mri "42" give "A1_42".
			intent.putExtra("patientId", patient.idNumber + "_" + patient.mri);
			startActivity(intent);
		} else if (item.getTitle().equals("Add Note")) {
			Intent intent = new Intent("com.pelvora.PathCare.EDIT_NOTE");
			intent.putExtra("patientId", patient.idNumber + "_" + patient.mri);
			startActivity(intent);
		} else if (item.getTitle().equals("Email Patient")) {
			// Sends the current html to the patient's stored address, with a subject of "Report -
			// " followed by title, first name and surname, and an empty body.
			Email.sendHtmlAttachEmail(getActivity(), 
					patient.email, 
					"Report - "
					+ patient.title
					+ " " 
					+ patient.firstName 
					+ " " 
					+ patient.surname, 
					"", 
					html);
		} else if (item.getTitle().equals("Email Report")) {
			Email.sendHtmlAttachEmail(getActivity(), 
					"", 
					"Report - "
					+ patient.title
					+ " " 
					+ patient.firstName 
					+ " " 
					+ patient.surname, 
					"", 
					html);
		} else if (item.getTitle().equals("After Request")) {
			// The enquiry body puts the patient line and the requisition number on separate lines,
			// with the report attached.
			String patientDetail = "Patient: "
					+ patient.title
					+ " "
					+ patient.firstName
					+ " "
					+ patient.surname;
			Email.sendHtmlAttachEmail(getActivity(), 
					"Helpdesk <helpdesk@lab.example>", 
					"Enquiry", 
					patientDetail
					+"\nRequisition Number: "+ requisition.number + "\n", 
					html);
		} else if (item.getTitle().equals("Mark as Unread")) {
			requisition.setSpecimensUnread(getActivity());
		} else if (item.getTitle().equals("Show Legend")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_GRAPH_LEGEND");
			startActivity(intent);
		} 
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
