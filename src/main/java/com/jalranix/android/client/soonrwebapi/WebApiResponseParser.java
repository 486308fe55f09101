/*
 * Fetches a web API reply from a URL and fills a caller-supplied WebApiResponse from its XML.
 * parse opens the stream through getInputStream and runs a SAX parse with listeners on the root's
 * children. It then returns that same response object, so the results land in state the caller
 * already holds.
 */
package com.jalranix.android.client.soonrwebapi;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.xml.sax.SAXException;

public class WebApiResponseParser {

	final URL apiUrl;
	final WebApiResponse response;
	
	static final String COMMAND_RESPONSE = "commandResponse";
	
	static final String COMMAND = "command";
	static final String RESPONSE_CODE = "responseCode";
	static final String DEFAULT_MESSAGE = "defaultMessage";

	/**
	 * The URL is checked here, so a malformed address fails before any connection is opened.
	 */
	public WebApiResponseParser(String commandUrl, WebApiResponse response) throws MalformedURLException {
		this.apiUrl = new URL(commandUrl);
		this.response = response;
	}
	
	/**
	 * Subclasses can override this to parse from another stream.
	 */
	protected InputStream getInputStream() throws NoSuchAlgorithmException, KeyManagementException, IOException {
		return this.apiUrl.openConnection().getInputStream();
	}
	
	public WebApiResponse parse() throws IOException, SAXException, KeyManagementException, NoSuchAlgorithmException {
		
		RootElement root = new RootElement("soonrApiResponse");
	    root.getChild(COMMAND).setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		response.setCommand(body);
	    	}
	    });
	    // A non-numeric code makes parseInt throw NumberFormatException, which escapes parse
	    // unchecked; for example "200" becomes 200.
	    root.getChild(RESPONSE_CODE).setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		response.setResponseCode(Integer.parseInt(body));
	    	}
	    });
	    root.getChild(DEFAULT_MESSAGE).setEndTextElementListener(new EndTextElementListener(){
	    	public void end(String body) {
	    		response.setMessage(body);
	    	}
	    });
	    
		// The listeners fire during this call, and any element absent from the reply leaves its
		// field unchanged.
		Xml.parse(getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		
		return this.response;
	}
	
}
