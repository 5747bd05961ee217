/*
 * Static helpers that read a JSON array from an HTTP GET or from a file, and map single JSON
 * objects to ModelDownload or VideoEntry. Network, file and JSON errors are printed or swallowed,
 * and the method returns null. The exception is a non-numeric size value, which raises
 * NumberFormatException from getModelFromJSONObj. getSingleModelFromFile chains the file reader to
 * the model mapper.
 */
package de.norrenor.cardboard.utils;

import de.norrenor.cardboard.data.ModelDownload;
import de.norrenor.cardboard.data.VideoEntry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONparser
{
	private static final String JDATEADD = "date";
	private static final String JVER = "ver";
	private static final String JNAME = "name";
	private static final String JSUBNAME1 = "subname1";
	private static final String JSUBNAME2 = "subname2";
	private static final String JSIZEMB = "sizemb";
	private static final String JSIZEMODEL = "sizemodel";
	private static final String JURL = "url";
	private static final String JIMG = "img";
	private static final String JTYPE = "type";
	private static final String JVIDEOID = "videoid";
	
	public static JSONArray getJSONFromUrl(String url) 
	{		
        JSONArray jarray=null;

        // Making HTTP request
        StringBuilder builder = new StringBuilder();
	    HttpClient client = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(url);
	    try {
	      HttpResponse response = client.execute(httpGet);
	      StatusLine statusLine = response.getStatusLine();
	      // Lines are joined without newlines. On any status other than 200 the builder stays
	      // empty, so parsing "" throws JSONException and null is returned.
	      if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	        HttpEntity entity = response.getEntity();
	        InputStream content = entity.getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	        String line;
	        while((line = reader.readLine()) != null){
	          builder.append(line);
	        }
	      } 
	      jarray = new JSONArray(builder.toString());
	    } catch (ClientProtocolException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    } catch (JSONException e) 
	    {
	    	System.err.println("JSON Parser Error parsing data " + e.toString());
	    }
     
        return jarray;

    }
	
	public static JSONArray getJSONFromFile(final String absPath)
	{
		StringBuilder builder = new StringBuilder();
		JSONArray jarray=null;
	    try {
	      BufferedReader reader = new BufferedReader(new FileReader(absPath));
	      String line;
	      while((line = reader.readLine()) != null){
	        builder.append(line);
	      }
	      reader.close();
	      
	      String json = builder.toString();
	      // Tabs are stripped before parsing, and line breaks were already dropped while reading.
	      json=json.replaceAll("\t", "");
	      jarray = new JSONArray(json);
		} 
	    catch (ClientProtocolException e) 
	    {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    catch (JSONException e) 
	    {
	    	// Malformed JSON gives null without logging. Read errors are printed, and they also
	    	// give null because jarray was never set.
	    	return null;
	    }
		return jarray;
	}

	public static ModelDownload getSingleModelFromFile(final String absPath)
	{
		JSONArray json = getJSONFromFile(absPath);
		// Only the first array element is used. An unreadable file, an empty array or a first
		// element that is not a valid model gives null.
		if(json!=null && json.length()>0)
		{
			JSONObject c=null;
			try 
			{
				c = json.getJSONObject(0);
				return getModelFromJSONObj(c);
			} 
			catch (JSONException e) 
			{
				
			}
		}
		return null;
	}
	
	public static ModelDownload getModelFromJSONObj(JSONObject c)
	{
		try
		{
			// Keys ver, name, sizemb, url, img and type are required; a missing one throws
			// JSONException, which is printed, and null is returned. sizemb is read as a string
			// and parsed, so a non-numeric value throws NumberFormatException, which is not caught
			// here.
			String version	 = c.getString(JVER);
			String name 	 = c.getString(JNAME);
			String subname1  = "";
			String subname2  = "";
			int sizeMB  	 = Integer.parseInt(c.getString(JSIZEMB));
			String zipURL	 = c.getString(JURL);
			String imgUrl	 = c.getString(JIMG);
			String type	 	 = c.getString(JTYPE);
			
			int modelSize = 1;
			// Optional keys are read in order, and the first missing one skips the rest. Without
			// sizemodel, the subnames stay empty even if present. With sizemodel but no subname1,
			// modelSize is kept and subname2 is never read.
			try {
				modelSize = Integer.parseInt(c.getString(JSIZEMODEL));
				subname1  = c.getString(JSUBNAME1);
				subname2  = c.getString(JSUBNAME2);
			}
			catch(JSONException e) {}
			
			ModelDownload m = new ModelDownload(version,name,subname1,subname2,zipURL,imgUrl,sizeMB,type,modelSize);
			
			return m;
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static VideoEntry getVideoFromJSONObj(JSONObject c)
	{
		try
		{
			String name = c.getString(JNAME);
			String videoID = c.getString(JVIDEOID);
			String dateadded = c.getString(JDATEADD);
			String type = c.getString(JTYPE);
			
			// All four keys are required. The constructor takes type before dateadded, unlike the
			// order they are read in.
			VideoEntry v = new VideoEntry(name,videoID,type,dateadded);
			return v;
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
}
