/*
 * Builds and starts intents that send a feedback mail, send a mail with a caller-supplied subject
 * and text, share text, open the app's store page and open a Twitter profile, each from the
 * caller's Context. The feedback path gathers device model, OS release, app label and version,
 * external and internal storage, and memory into a mail body. Byte counts pass through formatSize
 * before they are appended. The methods are static and share no state, so they can be called in
 * any order.
 */
package com.pelvora.Shared;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * Standard set of shared utilities
 */
public class Utils {

	//Feedback util
	public static void sendFeedback(Context c){
		// The catch handles only NameNotFoundException from the package lookup; when it is thrown,
		// the stack trace is printed and no chooser appears.
		try
		{
			// Create body
			StringBuilder bodyBuild = new StringBuilder();
			// Two leading blank lines leave room above the technical details for the user's own
			// message.
			bodyBuild.append("\n\n");
			bodyBuild.append("Technical Details:\n");
			bodyBuild.append(" - Device: " + Build.MODEL + "\n");
			bodyBuild.append(" - OS: Android " + Build.VERSION.RELEASE + "\n");
			// Looking up the app's own package name is the call that can throw
			// NameNotFoundException.
			bodyBuild.append(" - App: " + c.getApplicationInfo().loadLabel(c.getPackageManager()).toString() + " " + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName + "\n");

			// Work with storage
			StatFs stat;
			long fileSize, sizeAvailable;
			// The state string decides both the wording and whether StatFs is queried: only the
			// mounted, read-only and checking states are measured, and the other states report a
			// reason without sizes.
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Casting to long before multiplying avoids int overflow; for example, 2,000,000
				// free blocks of 4096 bytes gives 8,192,000,000, which is beyond int range.
				sizeAvailable = (long)stat.getFreeBlocks() * (long)stat.getBlockSize();
				// One long operand is enough here, because the int block size is promoted.
				fileSize = (long)stat.getBlockCount() * stat.getBlockSize();

				bodyBuild.append(" - External Storage: " + formatSize(sizeAvailable) + " free of " + formatSize(fileSize) + "\n");;
			} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				sizeAvailable = (long)stat.getFreeBlocks() * (long)stat.getBlockSize();
				fileSize = (long)stat.getBlockCount() * stat.getBlockSize();

				bodyBuild.append(" - External Storage: " + formatSize(sizeAvailable) + " free of " + formatSize(fileSize) + " (Readonly)\n");;
			} else if (state.equals(Environment.MEDIA_BAD_REMOVAL)) {
				bodyBuild.append(" - External Storage: Unavailable (bad removal)\n");
			} else if (state.equals(Environment.MEDIA_CHECKING)) {
				stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				sizeAvailable = (long)stat.getFreeBlocks() * (long)stat.getBlockSize();
				fileSize = (long)stat.getBlockCount() * stat.getBlockSize();

				bodyBuild.append(" - External Storage: " + formatSize(sizeAvailable) + " free of " + formatSize(fileSize) + " (Checking)\n");;
			} else if (state.equals(Environment.MEDIA_NOFS)) {
				bodyBuild.append(" - External Storage: Unavailable (No file system)\n");
			} else if (state.equals(Environment.MEDIA_REMOVED)) {
				bodyBuild.append(" - External Storage: Unavailable (Removed)\n");
			} else if (state.equals(Environment.MEDIA_SHARED)) {
				bodyBuild.append(" - External Storage: Unavailable (Shared via USB)\n");
			} else if (state.equals(Environment.MEDIA_UNMOUNTABLE)) {
				bodyBuild.append(" - External Storage: Unavailable (Corrupted file system)\n");
			} else if (state.equals(Environment.MEDIA_UNMOUNTED)) {
				bodyBuild.append(" - External Storage: Unavailable (Not mounted)\n");
			} else {
				// Any state not matched above gets a bare Unavailable.
				bodyBuild.append(" - External Storage: Unavailable\n");
			}

			// The internal figure comes from the user data file system, whatever the
			// external state was.
			stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());

			// Work with internal storage
			sizeAvailable = (long)stat.getFreeBlocks() * (long)stat.getBlockSize();
			fileSize = (long)stat.getBlockCount() * stat.getBlockSize();

			bodyBuild.append(" - Internal Storage: " + formatSize(sizeAvailable) + " free of " + formatSize(fileSize) + "\n");;

			// Work with memory
			ActivityManager activityMan = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			// getMemoryInfo fills memInfo in place, and its availMem and totalMem byte counts feed
			// formatSize.
			activityMan.getMemoryInfo(memInfo);

			bodyBuild.append(" - Memory: " + formatSize(memInfo.availMem) + " free of " + formatSize(memInfo.totalMem) + "\n");;

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The rfc822 type limits the chooser to apps that handle mail.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"Support Team <support@feedback.example>"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, c.getApplicationInfo().loadLabel(c.getPackageManager()).toString() + " - Feedback & Suggestions");
			emailIntent.putExtra(Intent.EXTRA_TEXT, bodyBuild.toString());
			// Wrapping the intent in a chooser makes the user pick the sending app each time.
			c.startActivity(Intent.createChooser(emailIntent, "Send feedback via"));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends to the same recipient as sendFeedback, prefixing the caller's subject with the app
	 * label and " - ", and placing two blank lines before the description.
	 */
	public static void tellAFriend(Context c, String subject, String description)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"Support Team <support@feedback.example>"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, c.getApplicationInfo().loadLabel(c.getPackageManager()).toString() + " - " + subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n" + description);
		c.startActivity(Intent.createChooser(emailIntent, "Send email via"));
	}

	/**
	 * Picks the first unit whose upper bound exceeds the value and divides with integer
	 * truncation, so 1536 gives "1 KB" and 5,368,709,120 gives "5 GB"; zero and negative values
	 * take the first branch and print as bytes.
	 */
	public static String formatSize(long lSize)
	{
		if(lSize < 1024)
		{
			return lSize + " B";
		}
		else if(lSize < 1024 * 1024)
		{
			return lSize / 1024 + " KB";
		}
		else if(lSize < 1024 * 1024 * 1024)
		{
			return lSize / (1024 * 1024) + " MB";
		}
		else if(lSize < (long)1024 * (long)1024 * (long)1024 * (long)1024)
		{
			// 1024 cubed still fits in an int, and the long lSize keeps the division in long.
			return lSize / (1024 * 1024 * 1024) + " GB";
		}
		else
		{
			return lSize / ((long)1024 * 1024 * 1024 * 1024) + " TB";
		}
	}

	public static void rate(Context c)
	{
		// The market scheme, given the app's own package name, targets its store listing.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+c.getApplicationInfo().packageName));
		c.startActivity(goToMarket);
	}

	/**
	 * Opens the given account's page on twitter
	 * @param account account to open, not including the @
	 */
	public static void followOnTwitter(Context c, String account)
	{
		// The account is appended to the URL as given, without encoding.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/" + account));
		c.startActivity(intent);
	}

	/**
	 * Shares plain text through a chooser
	 * @param subject subject line
	 * @param url text to share
	 */
	public static void share(Context c, String subject, String url)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// EXTRA_TEXT carries the url argument unchanged, so any plain text can be passed.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		c.startActivity(Intent.createChooser(intent, "Share via"));
	}
}
