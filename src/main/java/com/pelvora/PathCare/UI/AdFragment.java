/*
 * Shows either a periodically refreshed notification page or a rendered lab report in one WebView,
 * with a logo laid over it whenever no page is showing properly. onCreateView reads the patient,
 * requisition and XML stored on MainActivity: if all three are set, setRequisition renders the XML
 * through an XSLT resource and loadHtml displays it and stops the refresh timer; otherwise reset
 * starts a timer that probes the notification URL and loads it on the UI thread. The WebView
 * client's callbacks share the error flag with showLogo to decide whether the logo stays visible.
 * The WebView, patient and requisition are static, so every instance shares them.
 */
package com.pelvora.PathCare.UI;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class AdFragment extends Fragment {
	
	/**
	 * The notification page; shouldOverrideUrlLoading and isDisplayingAd compare against it, so
	 * links to it stay inside the view.
	 */
	final static String url = "http://www.appvendor.example/labreports/app-notification/viewer.php?";

    static WebView web = null;

    public static Patient patient = null;
    public static Requisition requisition = null;
    
    ImageView logo = null;
    
    /**
     * Set by onReceivedError and cleared before each new load; onPageFinished still runs after a
     * failed load, and this flag keeps the logo up in that case.
     */
    boolean error = false;
    public String reportXml = null;
    public String html = null;
    
    /**
     * Shown by loadHtml while a report renders and hidden again by onPageFinished.
     */
    public ProgressBar progress = null;
    public View cover = null;
    
    /**
     * Null or cancelled while a report is shown, so a periodic reload never replaces the report.
     */
    Timer timer = null;

    public AdFragment() {
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ad, container, false);
        
        progress = (ProgressBar)view.findViewById(R.id.progressBar);
        cover = view.findViewById(R.id.cover);
        
        logo = (ImageView)view.findViewById(R.id.pathCareLogo);
        
        web = (WebView) view.findViewById(R.id.webAdView);
        
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// External links open in the browser; everything else stays in the view
            	if(url != null && !url.equals(AdFragment.url) && (url.startsWith("http://") || url.startsWith("https://"))) {
	            	Context context = view.getContext();  
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            	context.startActivity(intent);
	            	return true;
            	}
            	else {
                	// The logo covers the view until onPageFinished hides it; clearing error keeps
                	// an earlier failure from holding the logo up.
                	showLogo(true);
                	error = false;
                	view.loadUrl(url);
                	return false;
            	}
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	if(!error) {
            		showLogo(false);
            	}
            	
            	progress.setVisibility(View.GONE);
            	cover.setVisibility(View.GONE);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
            	// Marks the failure so the onPageFinished that follows leaves the logo showing.
            	error = true;
            	showLogo(true);
            } });
        
        // A report needs all three values; if any is null the notification page is shown instead.
        if(MainActivity.patient != null && MainActivity.requisition != null && MainActivity.xml != null) {
        	setRequisition(MainActivity.patient, MainActivity.requisition, MainActivity.xml);
        }
        else {
        	reset();
        }
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the task, so it no longer posts work to the activity once the fragment is gone.
        if(timer != null) {
        	timer.cancel();
        }
    }
    
    /**
     * Starts or restarts the notification refresh; the task runs at once (delay 0) and then every
     * 15 * 60 * 1000 = 900000 ms.
     */
    public void reset() {
        
        // Cancelling first keeps at most one timer running; a cancelled Timer cannot take new
        // tasks, so a fresh one is created.
        if(timer != null) {
        	timer.cancel();
        }
        timer = new Timer();
        // Reload the notification page every 15 minutes
        timer.scheduleAtFixedRate(new TimerTask() {
           @Override
           public void run() {
        	   
        	   // The activity is held here, as the fragment may leave it while the request runs
        	   final Activity activity = getActivity();
        	   if(activity != null) {
        		   // Runs on the timer's own thread, so the blocking HEAD request stays off the UI
        		   // thread; the WebView is touched only inside runOnUiThread.
        		   final int code = getResponseCode(url);
	        	   activity.runOnUiThread(new Runnable() {
	        		    public void run() {
	        		    	// Any status but 200, including the 400 that getResponseCode returns
	        		    	// when the request throws, shows the logo instead.
	        		    	if(web != null && code == HttpURLConnection.HTTP_OK) {
	        		    		web.loadUrl(url);
	        		    	}
	        		    	else {
	        		    		showLogo(true);
	        		    	}
	        		    } });
        	   }
           } }, 0, 15 * 60 * 1000);
    }
    
    public boolean isDisplayingAd() {
    	
    	// Because && binds tighter than ||, this is true for any of three cases: no WebView, the
    	// current URL is the notification page, or the logo is visible.
    	return (web == null || web.getUrl() != null && web.getUrl().equals(url) || logo.getVisibility() == View.VISIBLE);
    	
    }
    
    public void loadHtml(String html) {

        // Setting the field to null lets a later reset build a new timer; the cover and progress
        // bar stay up until onPageFinished.
        if(timer != null) {
        	timer.cancel();
        	timer = null;
        }

    	error = false;
    	cover.setVisibility(View.VISIBLE);
    	progress.setVisibility(View.VISIBLE);
        
        this.html = html;
        if(web != null) {
        	// With a null base URL the HTML string is the whole document.
        	web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }
    
    private void showLogo(boolean show) {
    	
    	if(logo != null) {
    		if(show) {
    			logo.setVisibility(View.VISIBLE);
    		}
    		else {
    			logo.setVisibility(View.GONE);
    		}
    	}
    	// Whether a report or the notification shows decides the report items of the action bar's menu
    	MainActivity.main.invalidateOptionsMenu();
    }
    
    public void setRequisition(String patient, String requisition, String xml) {

        // The static patient is replaced even when the lookup returns null; the requisition and
        // reportXml change only when both lookups succeed.
        AdFragment.patient = Database.sharedDatabase(getActivity()).patientWithId(patient);
        if(AdFragment.patient != null) {
    	    Requisition r = AdFragment.patient.requisitionWithNumber(requisition);
    	    if(r != null) {
    	    	AdFragment.requisition = r;
    	    	reportXml = xml;
    	    	
    	    	if(reportXml != null) {
		            // Logged before rendering, so the view is recorded even when the transform
		            // fails and the old content stays on screen.
		            Database.log("View Report", AdFragment.patient.mri, AdFragment.requisition.number, "");
		            try {
		                // Render the report XML to HTML with the bundled stylesheet
		                Source xmlSource = new StreamSource(new ByteArrayInputStream(xml.getBytes()));
		                Source xsltSource = new StreamSource(MainActivity.main.getResources().openRawResource(R.raw.grouped));
		                
		                TransformerFactory transFact = TransformerFactory.newInstance();
		                Transformer trans = transFact.newTransformer(xsltSource);
		                
		                ByteArrayOutputStream output = new ByteArrayOutputStream();
		                StreamResult result = new StreamResult(output);
		                trans.transform(xmlSource, result);
		                
		                // ByteArrayOutputStream.toString decodes the bytes with the platform
		                // default charset.
		                loadHtml(output.toString());
		            } catch (TransformerConfigurationException e) {
		                e.printStackTrace();
		            } catch (TransformerException e) {
		                e.printStackTrace();
		            }
    	    	}
    	    }
        }
    }

    private int getResponseCode(String myURL) {
        
        // Returned unchanged when opening or querying the connection throws, so callers treat that
        // failure like any other non-200 status.
        int code = HttpURLConnection.HTTP_BAD_REQUEST;
        
        try {
            // Static setting, so it applies to every HttpURLConnection made afterwards in the
            // process; a 3xx answer therefore counts as not OK.
            HttpURLConnection.setFollowRedirects(false);
            URL testURL = new URL(myURL);
            HttpURLConnection con = (HttpURLConnection) testURL.openConnection();
            con.setRequestMethod("HEAD");
            System.out.println("Code:" + con.getResponseCode());
            code = con.getResponseCode();
            con.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return code;
    }
}
