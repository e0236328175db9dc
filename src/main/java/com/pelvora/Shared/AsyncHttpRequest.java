/*
 * Downloads the text at one URL on a background thread and hands it to a registered handler when
 * done. doInBackground reads the whole stream into a string. onPostExecute passes that string, or
 * null when the stream could not be opened, to the handler set through setOnResponseHandler. That
 * handler has to be set before execute for any result to be delivered.
 */
package com.pelvora.Shared;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class AsyncHttpRequest extends AsyncTask<URL, Integer, String> {
    AsyncHttpResponseHandler handler = null;
    
    void setOnResponseHandler(AsyncHttpResponseHandler h) {
        handler = h;
    }
    
    protected String doInBackground(URL ... params) {
        String s = null;
        // Only exactly one URL is handled; zero or several give a null result.
        if (params.length == 1) {
            URL url = params[0];
            
            InputStreamReader reader = null;
            
            try {
                reader = new InputStreamReader(url.openStream());
            } catch (Exception e) {
                e.printStackTrace();
                // Returning null here is how the handler learns the stream could not be opened.
                return s;
            }
            
            StringBuffer sb = new StringBuffer();
            
            try {
                char[] bfr = new char[32768];
                int ttl = 0;
                while (true) {
                    int amt = reader.read(bfr);
                    
                    // read returns -1 at end of stream, which ends the loop.
                    if (amt <= 0)
                        break;
                    
                    ttl +=amt;
                    
                    sb.append(bfr, 0, amt);
                    
                    // Reports the running total of characters read, not bytes.
                    publishProgress(ttl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            s = sb.toString();
        }
        
        return s;
    }

    /**
     * AsyncTask runs this on the UI thread, so handlers can show dialogs directly.
     */
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        if (handler != null)
            handler.onAsyncRequestCompleted(this, result);
    }
}
