/*
 * Builds a password-change screen in code and sends the change to a server. onCreate stacks a
 * logo, the current-password field, two new-password fields and a button in a RelativeLayout
 * inside a ScrollView, placing each view below the one before it by id. changePassword checks the
 * fields, then posts the stored username with the old and new password through AsyncHttpClient.
 * The response handler calls changeSuccess or changeFailed, and both set the button label back.
 * After a confirmed change the new password replaces the stored one in the default shared
 * preferences, and dismissing the dialog closes the activity.
 */
package com.pelvora.PathCare.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelvora.PathCare.R;

public class ChangePasswordPopup extends Activity {
	
	EditText oldPassword = null;
	EditText password1 = null;
	EditText password2 = null;
	Button changeBtn = null;
	/**
	 * Created for each send; onDestroy uses it to cancel any requests still tied to this activity.
	 */
	AsyncHttpClient client = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setTitle("Change Password");
		
		ScrollView sv = new ScrollView(this);
		RelativeLayout layout = new RelativeLayout(this);
		sv.addView(layout);
		
		setContentView(sv);
		
		ImageView imgView = new ImageView(this);
		// The ids serve only the RelativeLayout.BELOW rules, so they must stay distinct within
		// this layout, and each view gets its id before a later rule refers to it.
		imgView.setId(1);
		imgView.setImageResource(R.drawable.pathcarelogo);
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		RelativeLayout.LayoutParams lp;
		// The logo is 90 pixels high, with no density scaling.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 90);
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		lp.addRule(RelativeLayout.ALIGN_TOP);
		imgView.setLayoutParams(lp);
		layout.addView(imgView);
		
		TextView textLabel = new TextView(this);
		textLabel.setId(2);
		textLabel.setText("Old Password");
		
		textLabel.setPadding(10, 10, 0, 0);
        textLabel.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
        
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, imgView.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel.setLayoutParams(lp);
		layout.addView(textLabel);
		
		oldPassword = new EditText(this);
		oldPassword.setId(3);
		// This flag only turns off suggestions; the masking comes from the transformation method
		// on the next line.
		oldPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		oldPassword.setMaxLines(1);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, textLabel.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		oldPassword.setLayoutParams(lp);
		layout.addView(oldPassword);
		
		TextView textLabel6 = new TextView(this);
		textLabel6.setId(12);
		textLabel6.setText("New Password");
		
		textLabel6.setPadding(10, 2, 0, 0);
        textLabel6.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
        
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, oldPassword.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel6.setLayoutParams(lp);
		layout.addView(textLabel6);
		
		password1 = new EditText(this);
		password1.setId(13);
		password1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		password1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password1.setMaxLines(1);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, textLabel6.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		password1.setLayoutParams(lp);
		layout.addView(password1);
		
		password2 = new EditText(this);
		password2.setId(14);
		password2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		password2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password2.setMaxLines(1);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, password1.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		password2.setLayoutParams(lp);
		layout.addView(password2);
		
		changeBtn = new Button(this);
		changeBtn.setId(15);
		changeBtn.setText("Change");
		changeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press runs the checks anew.
				changePassword();
			} });
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, password2.getId());
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		changeBtn.setLayoutParams(lp);
		layout.addView(changeBtn);
	}
	
	/**
	 * The checks run in order and the first that fails shows its alert, so nothing is sent. For
	 * example, new "a", confirm "b" and an empty current password give the current-password alert,
	 * not the mismatch alert.
	 */
	void changePassword() {
		
		if(password1.getText().toString().length() == 0) {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	        builder1.setTitle("Password Required");
	        builder1.setMessage("Please enter a new password.");
	        builder1.setPositiveButton("Dismiss", null);
	        builder1.show();
		}
		else if(oldPassword.getText().toString().length() == 0) {
			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	        builder1.setTitle("Password Required");
	        builder1.setMessage("Please enter your current password.");
	        builder1.setPositiveButton("Dismiss", null);
	        builder1.show();
		}
		else if(!password1.getText().toString().equals(password2.getText().toString())) {
			
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	        builder1.setTitle("Password Different");
	        builder1.setMessage("You must enter the same password in both new password fields.");
	        builder1.setPositiveButton("Dismiss", null);
	        builder1.show();
		}
		else {
			
			// This label marks a pending send; every reply path sets it back to "Change".
			changeBtn.setText("Sending...");
			client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Reads the username from the default preferences, or an empty string if none was
			// stored.
			params.put("mpnumber", prefs.getString("username", ""));
			params.put("currentpw", oldPassword.getText().toString());
			params.put("newpw", password1.getText().toString());
			
			// onFailure receives network and HTTP errors; onSuccess receives the raw body, which
			// changeSuccess parses.
			client.post(this, "https://secure.labservice.example/iPad/password_reminder/ipcp.php", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					changeSuccess(response);
				}
				
				@Override
				public void onFailure(Throwable e, String response) {
					changeFailed();
				} });
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A change still pending must not answer into this closed screen
		if (client != null)
			client.cancelRequests(this, true);
	}
	
	/**
	 * Serves both transport failures and replies that are not numbers, so both show the same
	 * alert.
	 */
	void changeFailed() {
		
		changeBtn.setText("Change");
		
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Server Unavailable");
        builder1.setMessage("Unable to access the server to create a new account.");
        builder1.setPositiveButton("Dismiss", null);
        builder1.show();
	}
	
	/**
	 * The trimmed body is read as an integer: 0 means the server refused the change, usually
	 * because the current password is wrong, and 1 means it was changed.
	 */
	void changeSuccess(String resp) {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        
		    	finish();
		    }
		};
		
		int answer;
		try {
			// Trimming lets a reply such as "1" followed by a newline parse as 1.
			answer = Integer.parseInt(resp.trim());
		} catch (NumberFormatException e) {
			// Not one of the server's answers, e.g. an error page
			changeFailed();
			return;
		}
		if(answer == 0) {
			changeBtn.setText("Change");

			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	        builder1.setTitle("Failed");
	        builder1.setMessage("Unable to change password. Check that you "
	        				  + "entered your current password correctly.");
	        builder1.setPositiveButton("Dismiss", null);
	        builder1.show();
		}
		else if(answer == 1){
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = prefs.edit();
			// The password is stored only after the server confirms the change, so the saved value
			// matches the server's; commit writes it synchronously.
			e.putString("password", password1.getText().toString());
			e.commit();
			
			changeBtn.setText("Change");

			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			        builder1.setTitle("Password Changed");
			        builder1.setMessage("Your password has been changed successfully.");
			        // Only this dialog finishes the activity when dismissed; the failure dialogs
			        // pass null, so the form stays open for another try.
			        builder1.setPositiveButton("Dismiss", dialogClickListener);
			        builder1.show();
		}
	}
}
