/*
 * Shows a scrolling sign-up form built entirely in code, validates it when the user taps Create,
 * and posts the entries as form fields over HTTPS with AsyncHttpClient. onCreate stacks the logo,
 * the labels, the fields, the button and the instructions in one RelativeLayout, each placed below
 * the one before it. register checks the fields, disables the button and starts an asynchronous
 * post. Its success or failure handler then calls registerSuccess or registerFailed, and both
 * restore the button. The client field is shared with onDestroy so that a post still running when
 * the screen closes is cancelled, and EasyTracker start and stop follow onStart and onStop.
 */
package com.pelvora.PathCare.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelvora.PathCare.R;

public class NewUserPopup extends Activity {

	/**
	 * Input fields created in onCreate and read by register; they stay null until onCreate has
	 * run.
	 */
	EditText name = null;
	EditText regno = null;
	EditText code = null;
	EditText email = null;
	EditText cell = null;
	EditText password1 = null;
	EditText password2 = null;
	
	Button registerBtn = null;
	
	/**
	 * Set only when a post starts; a second Create after a failure replaces it with a new client,
	 * and onDestroy cancels through whichever one is current.
	 */
	AsyncHttpClient client = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setTitle("New User");
		
		// The form is taller than many screens, so the RelativeLayout sits inside a ScrollView,
		// which holds exactly one child.
		ScrollView sv = new ScrollView(this);
		RelativeLayout layout = new RelativeLayout(this);
		sv.addView(layout);
		setContentView(sv);
		
		// Image
		
		ImageView imgView = new ImageView(this);
		// Each view needs its own id because the next view's BELOW rule names it; ids here run
		// from 0x01 to 0x10 in screen order, so inserting a field means re-pointing the BELOW rule
		// of the view after it.
		imgView.setId(0x01);
		imgView.setImageResource(R.drawable.pathcarelogo);
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The height of 90 is in raw pixels, since LayoutParams takes pixels, so the logo band's
		// visible size changes with screen density.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 90);
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		lp.addRule(RelativeLayout.ALIGN_TOP);
		imgView.setLayoutParams(lp);
		layout.addView(imgView);
		
		// Doctor's Name
		
		TextView textLabel = new TextView(this);
		textLabel.setId(0x02);
		textLabel.setText("Name");
		textLabel.setPadding(10, 10, 0, 0);
		textLabel.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.BELOW, imgView.getId());
		lp1.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel.setLayoutParams(lp1);
		layout.addView(textLabel);
		
		// Name
		
		name = new EditText(this);
		name.setId(0x03);
		name.setMaxLines(1);
		// Turns off keyboard word suggestions for this entry; every input field on the form uses
		// the same flag.
		name.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.BELOW, textLabel.getId());
		lp2.addRule(RelativeLayout.ALIGN_LEFT);
		name.setLayoutParams(lp2);
		layout.addView(name);
		
		// Registration Number
		
		TextView textLabel2 = new TextView(this);
		textLabel2.setId(0x04);
		textLabel2.setText("Registration Number (HPCSA)");
		// Labels after the first use a top padding of 2 rather than 10, keeping each label close
		// to the field above it.
		textLabel2.setPadding(10, 2, 0, 0);
		textLabel2.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.BELOW, name.getId());
		lp3.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel2.setLayoutParams(lp3);
		layout.addView(textLabel2);
		
		regno = new EditText(this);
		regno.setId(0x05);
		regno.setMaxLines(1);
		regno.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.BELOW, textLabel2.getId());
		lp4.addRule(RelativeLayout.ALIGN_LEFT);
		regno.setLayoutParams(lp4);
		layout.addView(regno);
		
		// Lab Code
		
		TextView textLabel3 = new TextView(this);
		textLabel3.setId(0x06);
		textLabel3.setText("LabLink Code / Mnemonic");
		textLabel3.setPadding(10, 2, 0, 0);
		textLabel3.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp5.addRule(RelativeLayout.BELOW, regno.getId());
		lp5.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel3.setLayoutParams(lp5);
		layout.addView(textLabel3);
		
		code = new EditText(this);
		code.setId(0x07);
		code.setMaxLines(1);
		code.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp6.addRule(RelativeLayout.BELOW, textLabel3.getId());
		lp6.addRule(RelativeLayout.ALIGN_LEFT);
		code.setLayoutParams(lp6);
		layout.addView(code);
		
		// Email
		
		TextView textLabel4 = new TextView(this);
		textLabel4.setId(0x08);
		textLabel4.setText("Email");
		textLabel4.setPadding(10, 2, 0, 0);
		textLabel4.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp7.addRule(RelativeLayout.BELOW, code.getId());
		lp7.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel4.setLayoutParams(lp7);
		layout.addView(textLabel4);
		
		email = new EditText(this);
		email.setId(0x09);
		email.setMaxLines(9);
		email.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp8.addRule(RelativeLayout.BELOW, textLabel4.getId());
		lp8.addRule(RelativeLayout.ALIGN_LEFT);
		email.setLayoutParams(lp8);
		layout.addView(email);
		
		// Cell
		
		TextView textLabel5 = new TextView(this);
		textLabel5.setId(0x0A);
		textLabel5.setText("Cell Number");
		textLabel5.setPadding(10, 2, 0, 0);
		textLabel5.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp9.addRule(RelativeLayout.BELOW, email.getId());
		lp9.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel5.setLayoutParams(lp9);
		layout.addView(textLabel5);
		
		cell = new EditText(this);
		cell.setId(0x0B);
		cell.setMaxLines(9);
		cell.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp10.addRule(RelativeLayout.BELOW, textLabel5.getId());
		lp10.addRule(RelativeLayout.ALIGN_LEFT);
		cell.setLayoutParams(lp10);
		layout.addView(cell);
		
		// Password
		
		TextView textLabel6 = new TextView(this);
		textLabel6.setId(0x0C);
		textLabel6.setText("Preferred Password");
		textLabel6.setPadding(10, 2, 0, 0);
		textLabel6.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
		RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp11.addRule(RelativeLayout.BELOW, cell.getId());
		lp11.addRule(RelativeLayout.ALIGN_LEFT);
		textLabel6.setLayoutParams(lp11);
		layout.addView(textLabel6);
		
		password1 = new EditText(this);
		password1.setId(0x0D);
		password1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The transformation only masks what is drawn; register still reads the plain typed text
		// from getText.
		password1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password1.setMaxLines(1);
		RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp12.addRule(RelativeLayout.BELOW, textLabel6.getId());
		lp12.addRule(RelativeLayout.ALIGN_LEFT);
		password1.setLayoutParams(lp12);
		layout.addView(password1);
		
		// This second entry exists only for the equality check in register; its value is never
		// posted.
		password2 = new EditText(this);
		password2.setId(0x0E);
		password2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		password2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password2.setMaxLines(1);
		RelativeLayout.LayoutParams lp13 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp13.addRule(RelativeLayout.BELOW, password1.getId());
		lp13.addRule(RelativeLayout.ALIGN_LEFT);
		password2.setLayoutParams(lp13);
		layout.addView(password2);
		
		// Register button
		
		registerBtn = new Button(this);
		registerBtn.setId(0x0F);
		registerBtn.setText("Create");
		// Taps go to register, which validates every required field before any network work
		// starts.
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		RelativeLayout.LayoutParams lp14 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp14.addRule(RelativeLayout.BELOW, password2.getId());
		lp14.addRule(RelativeLayout.ALIGN_LEFT);
		registerBtn.setLayoutParams(lp14);
		layout.addView(registerBtn);		

        // Instructions
        TextView instructions = new TextView(this);
        instructions.setId(0x10);
        instructions.setText("Please enter the details above, and then click Create. Once you've created your account, please wait for your confirmation " +
        		"email before logging in to the app.\n\n " +
        		"Your account will be created during working hours.");
        instructions.setPadding(10, 10, 10, 10);
        instructions.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small);
        instructions.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp15 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The instructions sit under the button, so the user reaches them by scrolling past the
        // form.
        lp15.addRule(RelativeLayout.BELOW, registerBtn.getId());
        lp15.addRule(RelativeLayout.ALIGN_LEFT);
        instructions.setLayoutParams(lp15);
        layout.addView(instructions);
		
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen's visible span to EasyTracker; each activityStart here is paired
        // with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A post still pending must not answer into this closed screen
        if (client != null) {
            client.cancelRequests(this, true);
        }
    }
	
	/**
	 * Checks the fields in a fixed order and shows only the first problem it finds. With every
	 * field empty the user sees just "Password Required"; with all filled but passwords "abc" and
	 * "abd" they see "Password Different". Emptiness is tested by length, so a field holding only
	 * spaces passes, and the cell field is not checked, so it may be posted empty.
	 */
	void register() {
		
		if(password1.getText().toString().length() == 0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Password Required");
			builder.setMessage("Please enter a preferred password.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
			
		}else if(name.getText().toString().length() == 0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Name Required");
			builder.setMessage("Please enter your name.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
			
		}else if(regno.getText().toString().length() == 0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Registration Required");
			builder.setMessage("Please enter your registration number.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
			
		}else if(code.getText().toString().length() == 0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Mnemonic Required");
			builder.setMessage("Please enter your LabLink Code / Mnemonic.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
			
		}else if(email.getText().toString().length() == 0) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Email Required");
			builder.setMessage("Please enter your email address.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
			
		}else if(!password1.getText().toString().equals(password2.getText().toString())) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Password Different");
			builder.setMessage("You must enter the same password in both password fields.");
			builder.setPositiveButton("Dismiss", null);
			builder.show();
			
		}else{
			
			// Build a request
			
			registerBtn.setText("Sending...");
			registerBtn.setEnabled(false);
			
			client = new AsyncHttpClient();
			
			// Keys are sent verbatim as the form's field names; only password1 goes out, since the
			// check above proved it equal to password2.
			RequestParams params = new RequestParams();
			
			params.put("Doctorname", name.getText().toString());
			params.put("MPNumber", regno.getText().toString());
			params.put("EmailAddress", email.getText().toString());
			params.put("CellNo", cell.getText().toString());
			params.put("Mnemonic", code.getText().toString());
			params.put("password", password1.getText().toString());
			params.put("btnsubmit", "submit");
			
			// AsyncHttpClient delivers callbacks on the thread that created it, here the UI
			// thread, so the handlers may touch views and show dialogs. The post is kept under
			// this activity so that onDestroy cancels it.
			client.post(this, "https://secure.lablink.example/pathprovider/iPad/iPadSetupForm.php", params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					// Any success callback counts as a created account; the response body is not
					// inspected.
					registerSuccess();
				}
				
				@Override
				public void onFailure(Throwable e, String response) {
					// Any failure, whether a network error or an error status, is reported as the
					// server being unavailable; neither the exception nor the response text is
					// shown.
					registerFailed();
				}
				
			});
			
		}
		
	}
	
	/**
	 * Restores the button so the user can correct the fields and try again, then explains the
	 * failure; the activity stays open.
	 */
	void registerFailed() {
		
		registerBtn.setText("Create");
		registerBtn.setEnabled(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Server Unavailable");
		builder.setMessage("Unable to access the server to create a new account.");
		builder.setPositiveButton("Dismiss", null);
		builder.show();
		
	}
	
	/**
	 * Unlike registerFailed, dismissing this dialog also finishes the activity, so the form closes
	 * once the request has been accepted.
	 */
	void registerSuccess() {
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        finish();
		    }
		};
		
		registerBtn.setText("Create");
		registerBtn.setEnabled(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Account Created");
		builder.setMessage("Your account has been created. Please wait for your confirmation email before using the app.");
		builder.setPositiveButton("Dismiss", dialogClickListener);
		builder.show();
		
	}
	
}
