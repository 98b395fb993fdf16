/*
 * Shows a login screen, keeps the typed username in private shared preferences, and posts the
 * username and password as a SOAP 1.2 RemoteLogin request from a background task. LALogin leaves
 * the server's reply in its strLoginResponse field, and its onPostExecute, on the UI thread,
 * either shows an error or switches to the summary layout and starts LAGetSummary with that reply
 * as the key. LAGetSummary sends a RemoteGetTodaySummary request, reads the first four non-blank
 * text nodes of the reply into its fields and writes them to the summary views. The summary layout
 * must be set before LAGetSummary's onPostExecute, because that method looks up views that exist
 * only in that layout.
 */
package prirabex.summary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PriraBexSummaryActivity extends Activity {
   
	LinearLayout mLinearLayout;
	public static String strLoginKey;
  
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The same preference file and the "storedusername" key are written by LoginFFS, so the
        // name typed at the last login attempt appears here on the next launch.
        SharedPreferences sharedPref =  getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        
        // populate user name field..
        TextView tvUsername = findViewById(R.id.txtusername);
        // The default of "" leaves the field empty when no name has been stored yet.
        tvUsername.setText(sharedPref.getString("storedusername",""));
        
    }    
    
    
    /**
     * The single View parameter fits the signature Android needs for a method named in a layout's
     * onClick attribute.
     */
    public void LoginFFS(View v){
    	
    	// store username 
    	SharedPreferences sharedPref =  getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
        String pstrUsername = ((EditText)findViewById(R.id.txtusername)).getText().toString();
        editor.putString("storedusername",pstrUsername).apply();
        editor.commit();   
    	
        // login
    	LALogin oLA = new LALogin();
		// The argument is never read; doInBackground takes both credentials from the text fields.
		oLA.execute("");
		
    }
    
    // web service call
    public class LALogin extends AsyncTask<String, Void, String>
    {
    	/**
    	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
    	 * the UI thread, so the result travels through this field rather than the return value.
    	 */
    	public String strLoginResponse;
    	
    	
		@Override
    	
		protected String doInBackground(String... params) {
		
			try 
			{
				
		        String pstrPassword = ((EditText)findViewById(R.id.txtpassword)).getText().toString();
		        String pstrUsername = ((EditText)findViewById(R.id.txtusername)).getText().toString();
  
		        HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://api.example/soapservice/");	
				
				// construct soap envelope (user input is XML-escaped)
	
				String strSOAPXML = "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"; 
				strSOAPXML = strSOAPXML + "<soap12:Body><RemoteLogin xmlns='http://loantree/webservices'>"; 
				// htmlEncode escapes markup characters, so a username such as a<b is sent as
				// a&lt;b and cannot close the element early.
				strSOAPXML = strSOAPXML + "<pstrUsername>" + TextUtils.htmlEncode(pstrUsername) + "</pstrUsername>";    
				strSOAPXML = strSOAPXML + "<pstrPassword>" + TextUtils.htmlEncode(pstrPassword) + "</pstrPassword>";    
				strSOAPXML = strSOAPXML + "</RemoteLogin></soap12:Body></soap12:Envelope>";				
				
				StringEntity se = new StringEntity(strSOAPXML, "UTF-8");
				se.setContentType("text/xml");
				// This explicit header is the one sent, because HttpClient adds the entity's
				// text/xml type only when no Content-Type header is already present.
				httppost.setHeader("Content-Type","application/soap+xml;charset=UTF-8");
				httppost.setEntity(se);
				httppost.addHeader("SOAPAction", "http://loantree/webservices/RemoteLogin");
				
				
				HttpResponse httpResponse = httpclient.execute(httppost);
				
		        InputStream oInputStream = httpResponse.getEntity().getContent();
		        // Each read fills up to 10000 bytes and returns -1 at end of stream, which ends
		        // the loop; replies longer than the buffer are joined chunk by chunk.
		        byte bytes[] = new byte[10000];

		        StringBuilder sbLoginResponse = new StringBuilder();
		        int numRead = 0;
		        
		        while ((numRead = oInputStream.read(bytes)) >= 0) {
		            sbLoginResponse.append(new String(bytes, 0, numRead));
		        }
		        
		        String strParsedResponse="";
		        
		      	try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
				// Namespace awareness lets the soap12-prefixed elements parse as namespaced names;
				// the text nodes read below do not depend on it.
				factory.setNamespaceAware(true); 
				XmlPullParser xpp = factory.newPullParser(); 
				
				xpp.setInput( new StringReader ( sbLoginResponse.toString() ) ); 
				int eventType = xpp.getEventType(); 
				// the last text node that is not white space holds the login key or "Rejected"
				while (eventType != XmlPullParser.END_DOCUMENT) 
				{ 
					 // The isWhitespace check skips indentation between tags, so in a reply whose
					 // only real text is the result element's content, that content is what
					 // remains.
					 if(eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) 
					 { 
						 strParsedResponse=xpp.getText(); 
					 } 
					 eventType = xpp.next(); 
				}
				} catch (XmlPullParserException e) 
				{
					e.printStackTrace();
					// Reset so that text read before the parse error is not taken as a key.
					strParsedResponse="";
				}

     	      // a fault reply comes with a status other than 200 and holds no key
     	      strLoginResponse = httpResponse.getStatusLine().getStatusCode() == 200 ? strParsedResponse : "";
     	      
		        
			} catch (IOException e) {
				// ClientProtocolException is a subclass of IOException, so protocol errors end
				// here as well, with strLoginResponse never assigned.
				e.printStackTrace();
			}
	        
			// The returned value is ignored by onPostExecute.
			return "";
 
    	}


		protected void onProgressUpdate(String... progress){
	   
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			TextView tvLoginMessage = findViewById(R.id.loginmessage);
			
			// A null response means the request failed before a result was parsed. An empty string
			// (no text nodes, a fault reply or a parse error) holds no key either.
			if(TextUtils.isEmpty(strLoginResponse) || strLoginResponse.equals("Rejected")){
				// "Rejected" is compared exactly, so any other non-empty text is treated as a
				// login key.
				tvLoginMessage.setText("Invalid username/password.");
			} else {
			
			
				// Replaces the login views, so the loginmessage view is gone from this point on.
				setContentView(R.layout.todaysummarylayout);
			
				LAGetSummary oLASummary = new LAGetSummary();
				// The key arrives in the summary task as params[0].
				oLASummary.execute(strLoginResponse);
				
			}
		}

    	
    }    

    /**
     * Fetches and shows today's summary for a login key; the four public fields carry the parsed
     * values from the background thread to onPostExecute.
     */
    public class LAGetSummary extends AsyncTask<String, Void, String>
    {
    	
		/**
		 * These stay at zero when the request or parse throws a caught exception; blnFailed then
		 * tells the summary that they are not real.
		 */
		public boolean blnFailed = false;
		public int intLeadCount = 0;
    	public int intAcceptCount = 0;
		public float fltCommission = 0;
    	public float fltMonthCommission = 0;
    	
		@Override
		protected String doInBackground(String... params) {
			
		  // Only the first parameter is used, and execute is called with exactly one.
		  GenerateSummary(params[0]);
	        
		  return "";
		  
		}


		protected void onProgressUpdate(String... progress){
	    
		}
		
		@Override
		protected void onPostExecute(String result) {

			// populate summary
			TextView tvLeadCount = findViewById(R.id.tvLeadCount);
			TextView tvAcceptCount = findViewById(R.id.tvAcceptedLeads);
			TextView tvTotal = findViewById(R.id.tvTodaysCommission);
			TextView tvMonthTotal = findViewById(R.id.tvMonthsCommission);
			
			// On failure only the lead count view gets the message; the other three keep whatever
			// text the layout gives them.
			if(blnFailed){
				tvLeadCount.setText("Summary not available.");
				return;
			}
			
			tvLeadCount.setText("Lead Count: " + intLeadCount);
			tvAcceptCount.setText("Accepted: " + intAcceptCount);
			tvTotal.setText("Total Commission Today: " + "\u00A3" + fltCommission);
			tvMonthTotal.setText("Total Commission: " + "\u00A3" + fltMonthCommission);
			
		}
	
		
		/**
		 * The parameter hides the static strLoginKey field of the activity, so the key used is the
		 * one passed by doInBackground.
		 */
		public void GenerateSummary(String strLoginKey){
			
			Log.v("LA App", "getting summary");			
			
			try 
			{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://api.example/soapservice/");	
			
	
			// construct soap envelope
	
			String strSOAPXML = "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
					"xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>";    
			strSOAPXML = strSOAPXML + "<soap12:Body><RemoteGetTodaySummary xmlns='http://loantree/webservices'>";    
			// The key is escaped like the login credentials, so markup characters in it cannot
			// break the envelope.
			strSOAPXML = strSOAPXML + "<pstrLoginKey>" +  TextUtils.htmlEncode(strLoginKey) + "</pstrLoginKey>";    
			strSOAPXML = strSOAPXML + "</RemoteGetTodaySummary></soap12:Body></soap12:Envelope>";    
    	
			StringEntity se = new StringEntity(strSOAPXML, "UTF-8");
      
			se.setContentType("text/xml");
			httppost.setHeader("Content-Type","application/soap+xml;charset=UTF-8");
			
			httppost.setEntity(se);
			
			httppost.addHeader("SOAPAction", "http://loantree/webservices/RemoteGetTodaySummary");
      
			HttpResponse httpResponse = httpclient.execute(httppost);
			
			InputStream oInputStream = httpResponse.getEntity().getContent();
			byte bytes[] = new byte[10000];

			StringBuilder sbSummaryResponse = new StringBuilder();
			int numRead = 0;

			while ((numRead = oInputStream.read(bytes)) >= 0) 
			{
				sbSummaryResponse.append(new String(bytes, 0, numRead));
			}

      Log.v("LA App", sbSummaryResponse.toString());        
 
      try {
    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
    		factory.setNamespaceAware(true); 
    		XmlPullParser xpp = factory.newPullParser(); 

    		xpp.setInput( new StringReader ( sbSummaryResponse.toString() ) ); 
    		int eventType  = xpp.getEventType(); 
   			// text nodes, white space aside, arrive in order: lead count, accepted, today's commission, month's commission
   			int intFieldNumber = 1;
    		
    		while (eventType != XmlPullParser.END_DOCUMENT) 
    		
    		{ 
    			// For example, text nodes "3", "1", "12.50", "240.00" give lead count 3, accepted
    			// 1, 12.5 and 240.0; any fifth or later node is only logged.
    			if(eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) 
    			{ 
    				String field = xpp.getText();
				
					if(intFieldNumber == 1){
						// Text such as "1.5" or "abc" throws NumberFormatException, which stops
						// the loop and leaves this and all later fields at zero.
						intLeadCount = Integer.parseInt(field);
					}
			
					if(intFieldNumber == 2){
						intAcceptCount = Integer.parseInt(field);
					}

					if(intFieldNumber == 3){
						fltCommission = Float.parseFloat(field);
					}
    		         
					if(intFieldNumber == 4){
						fltMonthCommission = Float.parseFloat(field);
					}
			
					Log.v("LA App", field);
    		         
    		         intFieldNumber = intFieldNumber + 1;
    		         
				} 
    				
    				eventType = xpp.next(); 
    		}
      	} catch (XmlPullParserException e) 
      	{
      	      e.printStackTrace();
      	      // Values parsed before the error stay in their fields, but onPostExecute shows none
      	      // of them once blnFailed is set.
      	      blnFailed = true;
      	} catch (NumberFormatException e) 
      	{
      	      e.printStackTrace();
      	      blnFailed = true;
      	}
			        
			} catch (ClientProtocolException e) 
			{
				// This catch must come before the IOException one, since Java rejects a subclass
				// catch placed after its superclass.
				e.printStackTrace();
				blnFailed = true;
			} catch (IOException e) {
				e.printStackTrace();
				blnFailed = true;
			}
			
			
		}

    	
    }    

}
