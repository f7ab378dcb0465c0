/*
 * Sends HTTP POST requests to the web service with Apache HttpClient and turns each HTTP response
 * into a ServiceOperationResponse. Both execute methods build a fresh client with equal connect
 * and read timeouts, add the caller's headers and send the request. Each passes the response to
 * getResponseStatus, which maps the status code to an internal status, message and
 * ServiceException, and records in preferences whether the app is authorized. The response body
 * stream is attached as the result's data. The protected variant throws on any non-OK status,
 * while the public one returns the mapped result and leaves the check to the caller.
 */
package com.pelvalix.webservice;

import android.content.Context;

import com.pelvalix.entities.ServiceOperationResponse;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpTransport {

	private static String TAG = "SERVICE API";
	/**
	 * Used for both the connection timeout and the socket read timeout, in milliseconds.
	 */
	private static int CONNECTION_TIMEOT = 60000;
	
	/**
	 * Needed only by getResponseStatus, to store the authorization state in preferences.
	 */
	private Context context;

	public HttpTransport(Context context) {
		this.context = context;
	}

	protected ServiceOperationResponse execute(String url,
			List<ServiceManager.HeaderParams> headers) throws ServiceException {
		HttpPost httpPost = new HttpPost(url);

		HttpParams httpParameters = new BasicHttpParams();
		// POST timeouts
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				CONNECTION_TIMEOT);
		HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_TIMEOT);
		HttpClient client = new DefaultHttpClient(httpParameters);

		for (ServiceManager.HeaderParams item : headers) {
			httpPost.addHeader(item.getKey(), item.getValue());
		}

		try {
			// This variant always sends the same fixed JSON body; only the URL and headers vary.
			httpPost.setEntity(new StringEntity("{\"valref\":-1}"));
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger().error(TAG, e);
			throw new ServiceException(e.getMessage(),
					ServiceException.ERROR_UNDEFINED, false);
		}
		ServiceOperationResponse sor;
		try {
			HttpResponse response = client.execute(httpPost);
			sor = getResponseStatus(response);
			// Every non-200 mapping carries an exception, so any other status ends here: the
			// client is shut down and that exception is thrown.
			if (sor.getStatusCode() != ServiceException.STATUS_OK
					&& sor.getException() != null) {
				client.getConnectionManager().shutdown();
				throw sor.getException();
			}
			HttpEntity entityResponse = response.getEntity();
			// The body is attached as a stream, not read here.
			if (entityResponse != null)
				sor.setData(entityResponse.getContent());
		} catch (ServiceException e) {
			// Rethrown as is, ahead of the generic catch below, so the mapped status code is not
			// replaced by ERROR_UNDEFINED.
			throw e;
		} catch (ClientProtocolException e) {
			Logger.getLogger().error(TAG, e);
			throw new ServiceException(e.getMessage(),
					ServiceException.ERROR_UNDEFINED, false);
		} catch (IOException e) {
			Logger.getLogger().error(TAG, e);
			throw new ServiceException(e.getMessage(),
					ServiceException.ERROR_UNDEFINED, false);
		} catch (Exception e) {
			// Any other failure, such as a runtime error, is logged and reported as
			// ERROR_UNDEFINED with isExternal false.
			Logger.getLogger().error(TAG, e);
			throw new ServiceException(e.getMessage(),
					ServiceException.ERROR_UNDEFINED, false);
		}
		return sor;
	}

	public ServiceOperationResponse execute(String url, byte[] dataBin,
			List<ServiceManager.HeaderParams> headers) throws ServiceException {
		HttpPost httpPost;
		try{
		// HttpPost rejects a malformed URL with IllegalArgumentException, which is rewrapped here
		// with the URL in the message.
		httpPost = new HttpPost(url);
		}catch (IllegalArgumentException e) {
			throw new ServiceException("Invalid url: ["+url+"]", e);
		}
		ServiceOperationResponse sor = null;
		// With null data nothing is sent and null is returned.
		if (dataBin != null) {
			for (ServiceManager.HeaderParams item : headers) {
				httpPost.addHeader(item.getKey(), item.getValue());
			}
			httpPost.setEntity(new ByteArrayEntity(dataBin));			
			
			HttpParams httpParameters = new BasicHttpParams();
			// POST timeouts
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					CONNECTION_TIMEOT);
			HttpConnectionParams.setSoTimeout(httpParameters,
					CONNECTION_TIMEOT);

			try {
				HttpClient client = new DefaultHttpClient(httpParameters);				
				HttpResponse response = client.execute(httpPost);
				// Unlike the other execute, an error status is not thrown here; the caller must
				// check getStatusCode and getException on the result.
				sor = getResponseStatus(response);				
				HttpEntity entityResponse = response.getEntity();
				if (entityResponse != null)
				{
					// The body is attached for error statuses too, not only for 200.
					sor.setData(entityResponse.getContent());
				}
			} catch (ClientProtocolException e) {
				Logger.getLogger().error(TAG, e);
				throw new ServiceException(e.getMessage(),
						ServiceException.ERROR_UNDEFINED, false);
			} catch (IOException e) {
				Logger.getLogger().error(TAG, e);
				throw new ServiceException(e.getMessage(),
						ServiceException.ERROR_UNDEFINED, false);
			} catch (Exception e) {
				Logger.getLogger().error(TAG, e);
				throw new ServiceException(e.getMessage(),
						ServiceException.ERROR_UNDEFINED, false);
			}

		}
		return sor;
	}

	/**
	 * A 200 response becomes STATUS_OK with no exception. Each listed error code puts that code
	 * and the reason phrase into both the result and its exception. Any other code becomes
	 * ERROR_UNDEFINED with " code:" and the number appended, e.g. "Bad Request code:400". In every
	 * error case isExternal is false when the phrase starts with EXCEPTION_PREFIX, and true
	 * otherwise, including for a null phrase.
	 */
	private ServiceOperationResponse getResponseStatus(HttpResponse resp) {
	
		ServiceOperationResponse response;
		// A null response maps to ERROR_UNDEFINED with an exception that has no message.
		if(resp==null){
			response=new ServiceOperationResponse(
					ServiceException.ERROR_UNDEFINED,
					null, new ServiceException(null,
							ServiceException.ERROR_UNDEFINED, false)
					);
		}else{
		

		int statusCode = resp.getStatusLine().getStatusCode();		
		String statusPhrase = resp.getStatusLine().getReasonPhrase();
		
		// store the authorization state of the app
		if(statusCode==HttpStatus.SC_FORBIDDEN){			
				
				PreferenceMapper.putAppAutorized(context, false);
			}
			else if(statusCode==HttpStatus.SC_OK){
				PreferenceMapper.putAppAutorized(context, true);
			}
		
		switch (statusCode) {
		case HttpStatus.SC_OK:			
			response = new ServiceOperationResponse(
					ServiceException.STATUS_OK, null, null);
			break;

		case HttpStatus.SC_FORBIDDEN: // forbidden

			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {
				
				
				response = new ServiceOperationResponse(
						ServiceException.ERROR_AUTHORIZATION, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_AUTHORIZATION, false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_AUTHORIZATION, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_AUTHORIZATION, true));
			}
			break;

		case HttpStatus.SC_NOT_FOUND: // not found

			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {

				response = new ServiceOperationResponse(
						ServiceException.ERROR_NOT_FOUND, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_NOT_FOUND, false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_NOT_FOUND, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_NOT_FOUND, true));
			}

			break;

		case HttpStatus.SC_LOCKED: // device locked

			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {

				response = new ServiceOperationResponse(
						ServiceException.ERROR_DEVICE_LOCKED, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_DEVICE_LOCKED, false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_DEVICE_LOCKED, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_DEVICE_LOCKED, true));
			}

			break;

		// These case labels are ServiceException constants matched directly as HTTP status codes:
		// 425, 428, 503 and 500.
		case ServiceException.ERROR_DEMO_MODE_NOT_SUPPORTED: // demo mode not
		                                                     // supported
			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {

				response = new ServiceOperationResponse(
						ServiceException.ERROR_DEMO_MODE_NOT_SUPPORTED,
						statusPhrase, new ServiceException(statusPhrase,
								ServiceException.ERROR_DEMO_MODE_NOT_SUPPORTED, false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_DEMO_MODE_NOT_SUPPORTED,
						statusPhrase, new ServiceException(statusPhrase,
								ServiceException.ERROR_DEMO_MODE_NOT_SUPPORTED, true));
			}
			break;
		case ServiceException.ERROR_PASSWORD: // password not matched

			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {

				response = new ServiceOperationResponse(
						ServiceException.ERROR_PASSWORD, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_PASSWORD, false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_PASSWORD, statusPhrase,
						new ServiceException(statusPhrase,
								ServiceException.ERROR_PASSWORD, true));
			}

			break;

		case ServiceException.ERROR_SERVICE_UNAVAILABLE: // service error

			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {

				response = new ServiceOperationResponse(
						ServiceException.ERROR_SERVICE_UNAVAILABLE,
						statusPhrase, new ServiceException(statusPhrase,
								ServiceException.ERROR_SERVICE_UNAVAILABLE, false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_SERVICE_UNAVAILABLE,
						statusPhrase, new ServiceException(statusPhrase,
								ServiceException.ERROR_SERVICE_UNAVAILABLE, true));
			}

			break;

		case ServiceException.ERROR_INTERNAL_SERVER_ERROR: // internal server
		                                                   // error

			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {

				response = new ServiceOperationResponse(
						ServiceException.ERROR_INTERNAL_SERVER_ERROR,
						statusPhrase, new ServiceException(statusPhrase,
								ServiceException.ERROR_INTERNAL_SERVER_ERROR, false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_INTERNAL_SERVER_ERROR,
						statusPhrase, new ServiceException(statusPhrase,
								ServiceException.ERROR_INTERNAL_SERVER_ERROR, true));
			}

			break;

		default:

			if (statusPhrase != null
					&& statusPhrase
							.startsWith(ServiceException.EXCEPTION_PREFIX)) {

				response = new ServiceOperationResponse(
						ServiceException.ERROR_UNDEFINED,
						statusPhrase + " code:" + statusCode,
						new ServiceException(statusPhrase + " code:"
								+ statusCode, ServiceException.ERROR_UNDEFINED,
								false));
			} else {
				response = new ServiceOperationResponse(
						ServiceException.ERROR_UNDEFINED,
						statusPhrase + " code:" + statusCode,
						new ServiceException(statusPhrase + " code:"
								+ statusCode, ServiceException.ERROR_UNDEFINED,
								true));
			}
			break;
		}
		}
		return response;
	}

	/**
	 * Wraps the given text as a single form parameter named posted_data.
	 */
	public List<NameValuePair> getParametersForRequest(String sendData) {

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("posted_data", sendData));

		return nameValuePairs;
	}

}
