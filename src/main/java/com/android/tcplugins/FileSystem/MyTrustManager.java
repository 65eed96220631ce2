/*
 * Checks server certificates for TLS connections. It first compares the SHA-1 fingerprint of the
 * first certificate in the chain with trustedFingerprint. On a match it accepts at once; otherwise
 * it runs the platform's default trust manager. After a successful default check it stores the new
 * fingerprint, so later calls with the same certificate return early. Callers set the public
 * fields before use; logCertificates sends the subject and issuer through pluginFunctions'
 * progress callback.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyTrustManager implements X509TrustManager {

	public boolean checkCertificates=true;
	public PluginFunctions pluginFunctions=null;
	public String trustedFingerprint="";
	public String serverUrl="";
	public ContextWrapper context=null;
    public boolean logCertificates=false;

	private static String HEX_DIGITS = "0123456789ABCDEF";
	  
	/**
	 * Formats a byte as two uppercase hex digits: -1 becomes 255, which gives "FF", and 10 gives
	 * "0A".
	 */
	private final static String toHex(byte b) {  
	    int i = unsignedByte(b);  
	    return "" + HEX_DIGITS.charAt(i >> 4) + HEX_DIGITS.charAt(i & 0xf);  
	}  
	  
	private static int unsignedByte(byte b) {  
	    return b >= 0 ? b : b + 256;  
	}  
	    
	/**
	 * Returns the digest as hex pairs separated by single spaces, so 20 SHA-1 bytes make 59
	 * characters. It returns "" if the digest or the certificate encoding fails.
	 */
	private String getFingerprint(X509Certificate cert) {
	    MessageDigest md=null;
	    byte encCertInfo[]=null;
	    
	    try
	    {
	    	md = MessageDigest.getInstance("SHA-1");
	    	encCertInfo = cert.getEncoded();
	    }
	    catch (Exception e)
	    {
	    	return "";
	    }
	    
	    md.update(encCertInfo);
	    byte[] res = md.digest();
	    
	    int len=res.length;
	    int i=0;
	    String ret="";
	    for (i=0;i<len-1;i++)
	    {
	    	ret=ret + toHex(res[i]) + " ";
	    }

    	ret=ret + toHex(res[i]);
	    
	    return ret;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException { }

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[] {};
	}

	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType)
			throws CertificateException {
		
		// Logs with progress code 3. Any exception, such as an unset pluginFunctions, is swallowed
		// so logging never stops the check.
		if ((logCertificates) && (cert!=null) && (cert.length>0))
		{
			String txt;
			
			txt=cert[0].getSubjectDN().getName();
			if ((txt!=null) && (txt.length()>0))
			{
				txt="Cert subject: "+txt;
				try
				{
		 			pluginFunctions.progressCallback.updateProgress(3, txt);
				}
				catch (Exception e)
				{}
			}
			
			txt=cert[0].getIssuerDN().getName();
			if ((txt!=null) && (txt.length()>0))
			{
				txt="Cert issuer: "+txt;
				
				try
				{
		 			pluginFunctions.progressCallback.updateProgress(3, txt);
				}
				catch (Exception e)
				{}
			}
		}
		
		String newFingerprint=getFingerprint (cert[0]);
		String oldFingerprint=trustedFingerprint;
		
		if (oldFingerprint==null)
			oldFingerprint="";
		
		// An empty new fingerprint never matches, even when trustedFingerprint is also empty.
		if ((newFingerprint.length()>0) && (oldFingerprint.compareTo(newFingerprint)==0))
			return;
		
		String hostName=this.serverUrl;
		if (hostName.toLowerCase().startsWith("https://"))
			hostName=hostName.substring(8);

		TrustManagerFactory tmf=null;
		
		try
		{
			// Calling init with a null KeyStore uses the platform's default CA store. If creating
			// the factory fails, tmf stays null and errorRet stays true, so the chain is rejected.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			tmf = factory;
		}
		catch (Exception e)
		{}
		
		boolean errorRet=true;
		if (tmf!=null)
		{
			TrustManager[] trustManagers = tmf.getTrustManagers();
			if (trustManagers!=null)
			{
				try
				{
					((X509TrustManager)trustManagers[0]).checkServerTrusted(cert, authType);
					errorRet=false;
				}
				catch (Exception e)
				{}
			}
			else
				errorRet=false;
		}

		// The stored fingerprint is replaced only after the default check succeeds. A rejection
		// throws a CertificateException with no message.
		if (errorRet)
		{
			throw new CertificateException();
		}
		else
		{
			trustedFingerprint=newFingerprint;
		}
		
		return;
	}

}
