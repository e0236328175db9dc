/*
 * Downloads new report messages from an IMAP inbox and saves each one as patient, requisition and
 * specimen records, broadcasting progress to the rest of the app. run first scans the private
 * patients directory to collect the message UIDs already stored. It then logs in, applies queued
 * deletions and fetches every message whose UID is above the saved lastMsgId. The first parseable
 * text/xml part of each multipart message goes to foundXML, which parses it with a pull parser and
 * writes the records. The context field must be set before start, and UPDATE_FINISHED is broadcast
 * on both the early-return and normal exit paths.
 */
package com.pelvora.PathCare.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.Database.Specimen;
import com.pelvora.PathCare.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.URLName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateServiceThread extends Thread {
	
	/**
	 * Must be assigned before start; every broadcast, preference read, notification and file
	 * access goes through it.
	 */
	public Context context = null;
	
	void sendBroadcast(String bc) {
		Intent i = new Intent();
		i.setAction(bc);
		context.sendBroadcast(i);
	}
	
	void sendBroadcast(String bc, String xmlData) {
		Intent i = new Intent();
		i.setAction(bc);
		i.putExtra("xmlData", xmlData);
		context.sendBroadcast(i);
	}
	
	/**
	 * Recursively logs the file tree under f, adding one dash per depth level; for example, a file
	 * at depth 2 prints as " -- name".
	 */
	void logFile(File f, int indents) {
		String newlog = " ";
		for (int i = 0; i < indents; i++) {
			newlog += "-";
		}
		newlog += " " + f.getName() + (f.isDirectory() ? " (dir)" : "");
		Log.e("FS", newlog);
		if (f.listFiles() != null) {
			for (File f2 : f.listFiles()) {
				logFile(f2, indents + 1);
			}
		}
	}
	
	public void run() {
		sendBroadcast("com.pelvora.PathCare.UPDATE_STARTED");
		// Database.isUpdating is set for the whole run and cleared on both exit paths.
		Database.isUpdating = true;
		// While the shared database is still loading, only a refresh is requested and no mail is
		// fetched this time.
		if (Database.existingSharedDatabase() != null && Database.existingSharedDatabase().isLoading()) {
			Database.existingSharedDatabase().refresh();
			sendBroadcast("com.pelvora.PathCare.UPDATE_FINISHED");
			Database.isUpdating = false;
			return;
		}
		
		//List XMLs
		int totalNew = 0;
		// UIDs already on disk, read from file names three levels down: patients, then patient
		// directory, then requisition directory, then file.
		ArrayList<Integer> loadedMsgNums = new ArrayList<Integer>();
		File patientsDir = context.getDir("patients", Context.MODE_PRIVATE);
		File[] files = patientsDir.listFiles();
		for (File f : files) {
			if (!f.isDirectory()) continue;
			if (f.listFiles() != null) {
				for (File reqSub : f.listFiles()) {
					if (!reqSub.isDirectory()) continue;
					if (reqSub.listFiles() != null) {
						for (File speSub : reqSub.listFiles()) {
							// A name such as 1234.a.xmlNew adds UID 1234 and counts toward
							// totalNew. Names with fewer than three dot-separated parts are
							// ignored.
							String[] nameComponents = speSub.getName().split("\\.");
							if (nameComponents.length >= 3) {
								loadedMsgNums.add(Integer.decode(nameComponents[0]));
								if (nameComponents[2].equalsIgnoreCase("xmlNew")) {
									totalNew++;
								}
							}
						}
					}
				}
			}
		}
		
		// numNew counts only messages saved in this run and decides whether to notify. totalNew
		// also includes unread reports from earlier runs and is the number shown.
		int numNew = 0;
		IMAPFolder inbox = null;
		//Update via IMAP
			try {
			Properties props = new Properties();
			props.setProperty("mail.store.protocol", "imap");
			// With starttls.required, JavaMail will not continue unless the server upgrades the
			// connection to TLS, and checkserveridentity makes it check the host name against the
			// certificate.
			props.setProperty("mail.imap.starttls.enable", "true");
			props.setProperty("mail.imap.starttls.required", "true");
			props.setProperty("mail.imap.ssl.checkserveridentity", "true");
			props.setProperty("mail.transport.protocol", "smtp");
			props.setProperty("mail.host", "mail.meridian-labs.example");
			props.setProperty("mail.user", PreferenceManager.getDefaultSharedPreferences(context).getString("username", ""));
			// Credentials come from default shared preferences and reach the session through
			// PasswordAuthenticator.
			PasswordAuthenticator pa = new PasswordAuthenticator(PreferenceManager.getDefaultSharedPreferences(context).getString("username", ""), PreferenceManager.getDefaultSharedPreferences(context).getString("password", ""));
			Session session = Session.getInstance(props, pa);
			URLName urln = new URLName("imap://mail.meridian-labs.example/INBOX");
			inbox = (IMAPFolder) session.getFolder(urln);
			// Opening the folder performs the login, and a rejected password surfaces here as
			// AuthenticationFailedException. Reaching the next line therefore marks the
			// credentials as verified.
			inbox.open(Folder.READ_WRITE);
			Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
			ed.putBoolean("verified", true);
			ed.putBoolean("verifiedPassword", true);
			ed.commit();
			
	        sendBroadcast("com.pelvora.PathCare.PASSWORD_VERIFIED");
			
			// msgsToDelete holds UIDs separated by '|', and each one is flagged deleted.
			// Unparsable or unknown UIDs, including the single empty string an empty list splits
			// into, are swallowed by the empty catch. The list is cleared afterwards even if some
			// deletions failed.
			String[] split = PreferenceManager.getDefaultSharedPreferences(context).getString("msgsToDelete", "").split("\\|");
			for (String s : split) {
				try {
					IMAPMessage message = (IMAPMessage) inbox.getMessageByUID(Long.parseLong(s));
					message.setFlag(Flags.Flag.DELETED, true);
					message.saveChanges();
					Log.e("L", "Deleting message: " + s);
				} catch (Exception e) {
					
				}
			}
			Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
			e.putString("msgsToDelete", "");
			e.commit();
				
			// Only UIDs above the last processed one are requested; with the default of 0 the
			// whole inbox is fetched.
			long lastMessageID = PreferenceManager.getDefaultSharedPreferences(context).getLong("lastMsgId", 0);
			Message[] messages = inbox.getMessagesByUID(lastMessageID + 1,UIDFolder.MAXUID);
			boolean readFailed = false; //Once a message could not be read, lastMsgId stays before it
			for(Message nmessage : messages) { // Loop over all messages
				// Checked for every message, so clearing the password during a download aborts it
				// through the authentication-failure path, which shows the login notification.
				if (PreferenceManager.getDefaultSharedPreferences(context).getString("password", "").length() == 0) {
					throw new AuthenticationFailedException();
				}
				 IMAPMessage message = (IMAPMessage)nmessage;
				 // The long UID is narrowed to int to match the message numbers parsed from file
				 // names.
				 int msgNum = (int) inbox.getUID(message);
				 // lastMessageID follows each UID only until the first read failure. After that it
				 // stays pinned, so the failed message is fetched again next run.
				 if (!readFailed && lastMessageID < msgNum) {
					 lastMessageID = msgNum;
				 }
				 // Periodic checkpoint, saved whenever the running UID is a multiple of 500, so an
				 // interrupted run over a large backlog does not start over; reaching UID 1000
				 // stores 1000.
				 if (lastMessageID % 500 == 0) {
					 Editor pe = PreferenceManager.getDefaultSharedPreferences(context).edit();
					 pe.putLong("lastMsgId", lastMessageID);
					 pe.commit();
				 }
				 try {
					boolean skip = false;
					// Linear search over stored UIDs; a message already saved on disk is skipped
					// without downloading its content.
					for (Integer i : loadedMsgNums) {
						if (i == msgNum) {
							skip = true;
							Log.e("L", "Skipping message: " + msgNum);
							break;
						}
					}
					if (skip) continue;
					
					if (message.isSet(Flag.DELETED)) {
						Log.e("L", "Skipping deleted message: " + msgNum);
						continue;
					}
					
					if (!message.isMimeType("multipart/*")) { //Make sure message is a multipart message
						Log.e("UpdateServiceThread", "Found a message that is not a multipart message: " + message.getContentType());
						continue;
					}
					
					Multipart mp = (Multipart)message.getContent();
					// Only the first text/xml part that parses successfully is used. A part that
					// fails to parse is logged as an XML error, and the next text/xml part is
					// tried.
					for (int i=0, n=mp.getCount(); i<n; i++) {
					    BodyPart part = mp.getBodyPart(i);
					    if (part.isMimeType("text/xml")) {
					    	try {
					    		Log.e("L", "Downloading message: " + msgNum);
					    		foundXML((String) part.getContent(), msgNum);
					    		numNew++;
					    		totalNew++;
					    		break;
					    	} catch (FolderClosedException e2) {
					    		throw e2; //Not an XML error: the message could not be read
					    	} catch (Exception e2) {
					    		Database.log("XML Error", "Parse Error", e2.getLocalizedMessage(), "");
					    	}
					    }
					}
				} catch(FolderClosedException e3) {
					e3.printStackTrace();
					// A closed folder ends the loop because no further message can be read. The
					// saved position is pulled back before this UID so it is retried; failing on
					// UID 42 with lastMessageID 42 leaves 41.
					lastMessageID = Math.min(lastMessageID, msgNum - 1);
					break;
				} catch(Exception e3) {
					e3.printStackTrace();
					// Any other read error skips only this message. Later messages are still
					// downloaded, but the saved position stays below this UID so it is retried
					// next run.
					lastMessageID = Math.min(lastMessageID, msgNum - 1);
					readFailed = true;
				}
			}
			// Reached only when no exception escapes the loop; otherwise lastMsgId keeps its last
			// periodic checkpoint.
			Editor pe = PreferenceManager.getDefaultSharedPreferences(context).edit();
			pe.putLong("lastMsgId", lastMessageID);
			pe.commit();
		} catch (AuthenticationFailedException e) {
			// Posts a notification that opens ASK_LOGIN_INFO and erases the stored password.
			// UpdateService then starts no thread until a password is entered again.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			Intent notificationIntent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		            notificationIntent, 0);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		@SuppressWarnings("deprecation")
		Notification notification = new Notification.Builder(context)
			    .setContentTitle("Authentication Failure")
			    .setContentText("Please enter your username and password again.")
			    .setTicker("Authentication Failure. Please enter your username and password again.").setContentIntent(contentIntent)
			    .setDefaults(Notification.DEFAULT_ALL)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .getNotification();
			// Notification id 1 is also used by the new-reports notification, so each one replaces
			// the other.
			notificationManager.notify(1, notification);
			
	        sendBroadcast("com.pelvora.PathCare.PASSWORD_ERROR");
	        pref.edit().putBoolean("verifiedPassword", false).commit();
	        pref.edit().putString("password", "").commit();
			
			Database.log("Mail Error", "Authentication Error", e.getLocalizedMessage(), "Displaying login notification");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Other error");
	        // Any other failure is reported only through the OTHER_ERROR broadcast.
	        sendBroadcast("com.pelvora.PathCare.OTHER_ERROR");
		} finally {
			if (inbox != null) {
				try {
					// close(false) does not expunge, so messages flagged deleted above stay in the
					// mailbox marked as deleted.
					inbox.close(false);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		
		// Notifies only when this run downloaded something but shows totalNew; for example, 2
		// downloads plus 3 earlier unread reports give "There are 5 new reports."
		if (numNew > 0) {
			Intent notificationIntent = new Intent("com.pelvora.PathCare.VIEW_PATIENTS");
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		            notificationIntent, 0);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    @SuppressWarnings("deprecation")
		    Notification notification = new Notification.Builder(context)
		        .setContentTitle("New Reports")
		        .setContentText(totalNew == 1 ? "There is 1 new report." : "There are " + totalNew + " new reports.")
		        .setTicker(totalNew == 1 ? "There is 1 new report from Meridian Labs." : "There are " + totalNew + " new reports from Meridian Labs.").setContentIntent(contentIntent)
		        .setDefaults(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("newReportAlertSound", true) ? Notification.DEFAULT_SOUND : 0)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .getNotification();
			notificationManager.notify(1, notification);
		}
		
        // Triggers UpdateService's receiver, which stops the service and releases its wake lock.
        sendBroadcast("com.pelvora.PathCare.UPDATE_FINISHED");
        Database.isUpdating = false;
	}
	
	/**
	 * Fills one Patient, one Requisition and one Specimen from the report, so a repeated tag
	 * overwrites the earlier attributes. Requisition and specimen copy the patient key (idNumber,
	 * then '_', then mri) at their own start tags, so the patient tag must come before them. Parse
	 * errors propagate to run, which logs them as XML errors.
	 */
	void foundXML(String xml, int msgNum) throws XmlPullParserException, IOException {
        Patient p = new Patient();
        Requisition r = new Requisition();
        Specimen s = new Specimen();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput( new StringReader(xml));
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	if(eventType == XmlPullParser.START_TAG) {
        		if (xpp.getName().equalsIgnoreCase("patient")) {
        			p.idNumber = xpp.getAttributeValue(null, "idNumber");
        			p.mri = xpp.getAttributeValue(null, "mri");
        			p.firstName = xpp.getAttributeValue(null, "firstName");
        			p.surname = xpp.getAttributeValue(null, "surname");
        			p.title = xpp.getAttributeValue(null, "title");
        			p.email = xpp.getAttributeValue(null, "email");
        		} else if (xpp.getName().equalsIgnoreCase("requisition")) {
        			r.number = xpp.getAttributeValue(null, "number");
        			r.patientId = p.idNumber + "_" + p.mri;
        		} else if (xpp.getName().equalsIgnoreCase("specimen")) {
        			s.unread = true;
        			// Colons become underscores, so "AB:12" is stored as "AB_12"; a missing number
        			// attribute throws and the caller logs it.
        			s.number = xpp.getAttributeValue(null, "number").replaceAll(":", "_");
        			s.patientId = p.idNumber + "_" + p.mri;
        			s.reqNo = r.number;
        			s.msgNum = msgNum;
        		} else if (xpp.getName().equalsIgnoreCase("collectedby")) {
        			// Date plus time is parsed as a local date-time, and a date alone is taken as
        			// midnight. An unparsable value falls back to the current time, and with no
        			// collectionDate s.date is left untouched.
        			if (xpp.getAttributeValue(null, "collectionDate") != null && xpp.getAttributeValue(null, "collectionTime") != null) {
        				String datetime = xpp.getAttributeValue(null, "collectionDate") + "T" + xpp.getAttributeValue(null, "collectionTime");
        				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            			try {
							s.date = parser.parse(datetime);
						} catch (ParseException e) {
							s.date = new Date(); //Oops failed to parse date so use today
						}
        			} else if (xpp.getAttributeValue(null, "collectionDate") != null) {
        				String datetime = xpp.getAttributeValue(null, "collectionDate") + "T00:00:00";
        				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            			try {
							s.date = parser.parse(datetime);
						} catch (ParseException e) {
							s.date = new Date(); //Oops failed to parse date so use today
						}
        			}
        		}
        	}
        	eventType = xpp.next();
        }
        // Each record is broadcast with its fields only when its createOnFile call returns true;
        // the specimen call also receives the raw XML.
        if (p.createOnFile(context)) {
            Intent i = new Intent();
            i.setAction("com.pelvora.PathCare.UPDATE_FOUNDPATIENT");
            i.putExtra("idNumber", p.idNumber);
            i.putExtra("mri", p.mri);
            i.putExtra("firstName", p.firstName);
            i.putExtra("surname", p.surname);
            i.putExtra("title", p.title);
            i.putExtra("email", p.email);
            i.putExtra("links", "");
            context.sendBroadcast(i);
        }
        if (r.createOnFile(context)) {
        	Intent i = new Intent();
 	       	i.setAction("com.pelvora.PathCare.UPDATE_FOUNDREQUISITION");
 	       	i.putExtra("number", r.number);
            i.putExtra("patientId", r.patientId);
            context.sendBroadcast(i);
        }
        if (s.createOnFile(context, xml)) {
        	Intent i = new Intent();
 	       	i.setAction("com.pelvora.PathCare.UPDATE_FOUNDSPECIMEN");
            i.putExtra("unread", s.unread);
            i.putExtra("xmlPath", s.xmlPath);
            i.putExtra("number", s.number);
            i.putExtra("patientId", s.patientId);
            i.putExtra("reqNo", s.reqNo);
            i.putExtra("date", s.date.getTime());
            i.putExtra("msgNum", s.msgNum);
            context.sendBroadcast(i);
        }
	}
}
