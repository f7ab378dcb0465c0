/*
 * Static gateway between the local database and a remote web service reached over HTTP. Each
 * operation appends a method name to the stored base URL, checks connectivity, builds a JSON body
 * with ParserManager, compresses it with ZipCompressor and posts it through HttpTransport with
 * three identity headers. Responses are inflated and then either parsed straight from the stream
 * or first saved to a local file and parsed from there. Entry and template synchronization runs in
 * rounds guarded by syncLock and the syncInProgress flag, so a new sync starts only when none is
 * marked in progress; it runs on a worker thread or on the caller's thread. The account operations
 * report a missing connection inside the returned response, while the sync and validation calls
 * throw a ServiceException instead.
 */
package com.pelvalix.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.pelvalix.datalayer.DatabaseHelper;
import com.pelvalix.entities.Client;
import com.pelvalix.entities.DemoParamsResponse;
import com.pelvalix.entities.Entry;
import com.pelvalix.entities.EntryTemplate;
import com.pelvalix.entities.GenericEntry;
import com.pelvalix.entities.Matter;
import com.pelvalix.entities.Narrative;
import com.pelvalix.entities.SearchValidation;
import com.pelvalix.entities.ServiceOperationResponse;
import com.pelvalix.entities.SyncParameter;
import com.pelvalix.timer.TimerConflictsResolver;
import com.pelvalix.timer.TimersController;
import com.pelvalix.utils.FileManager;
import com.pelvalix.utils.Logger;
import com.pelvalix.utils.PreferenceMapper;
import com.pelvalix.utils.SyncCallBackManager;
import com.pelvalix.utils.ZipCompressor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class ServiceManager {
	/**
	 * access Method Name of web methods	  
	 */
	private static final String URI_GETENTRIES = "SynchronizeEntries";
	private static final String URI_GETVALIDATION = "SynchronizeValidation";
	private static final String URL_SEARCH_VALIDATION = "SearchValidation";
	private static final String URL_GETVALIDATION_FOR_ENTRIES = "GetValidationForEntries";
	private static final String URL_REGISTER_DEVICE_DEMO_REQUEST = "RegisterDeviceDemo";
	private static final String URL_REGISTRATION_REQUEST = "RegisterDevice";
	private static final String URL_CONFIRM_PASSWORD_REQUEST = "ConfirmPassword";
	private static final String URL_CHANGE_PASSWORD_REQUEST = "ChangePassword";
	private static final String URL_LOCKING_REQUEST = "LockDevice";

	
	/**
	 * Header names sent with every request; createHeaderParamList reads their values from stored
	 * preferences each time.
	 */
	private static final String HEADER_PARAM_DB = "dte-database";
	private static final String HEADER_PARAM_DEVICE_ID = "dte-device-id";
	private static final String HEADER_PARAM_REGISTRATION_ID = "dte-registration-id";
	
	/**
	 * Number of Recent days
	 */
	public static final int recentDays = 60;

	
	/**
	 * Interface for callback for Synchronization
	 */
	public interface ISyncCallBack{
		/**
		 * Called by doSyncEntries after a sync response body arrives, with the single sent entry
		 * when exactly one was sent and null otherwise.
		 */
		void syncEntryCallback(Entry entry);
	}
	
	private static String TAG = "ServiceManager";
	/**
	 * Set when a sync is accepted, and cleared when a round finds nothing to send, a round fails,
	 * or an exception escapes. Every read and write in the normal path happens under syncLock, and
	 * getSyncThread reads it there too.
	 */
	private static boolean syncInProgress = false;
	/**
	 * Monitor for syncInProgress, syncThread and the pending-item queries. It is public, so code
	 * outside this class can also synchronize on it.
	 */
	public static Object syncLock = new Object();
	/**
	 * Set only for asynchronous runs. The runnable's finally block clears it only when the
	 * finishing thread is this same thread.
	 */
	private static Thread syncThread;
	/**
	 * Files for storing received entries and validation.
	 */
	private static final String fileNameEntries = "entries.txt";
	/**
	 * Both getEntryAndEntryTemplate and doSyncEntries write the inflated entries response to
	 * fileNameEntries and then read it back. getValidation does the same with fileNameValidation.
	 */
	private static final String fileNameValidation = "validation.txt";
	
	
	/**
	 * 
	 * @param context
	 * @return service URL
	 */
	private static String getUrl(Context context){
		// A NullPointerException from the preference lookup is logged and becomes a null URL,
		// which every caller treats as a request it cannot send.
		String url = null;
		try{
			url = PreferenceMapper.getUrl(context);
		}catch (NullPointerException ex) {
			Logger.getLogger().error(TAG, ex);
		}
		return url;
	}
	
	private static String getCommand(Context context, String command){
		String url = getUrl(context);
		String commandUrl = null;
		// A missing or empty base gives null, so the caller skips the request. Otherwise the
		// method name is appended with no separator, so the stored base must already end with
		// whatever the service path needs.
		if(url != null && !url.isEmpty()){
			commandUrl = url+command;
		}
		return commandUrl;
	}
	/**
	 * 
	 * @param ctx
	 * @return Is internet connection exists (boolean value)
	 */
	public static boolean isExistConnection(Context ctx){
		boolean connectionUp = false;
		try{
			ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo is null when no network is active. A network that is still
			// connecting counts as up.
			if (conMgr != null && conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting())
				connectionUp = true;
		}catch(Exception ex){
			// Any exception is logged and reported as no connection.
			Logger.getLogger().error(TAG, ex);
		}
		return connectionUp;
	}
	/**
	 * 
	 * @param context
	 * @return List of header parameters
	 */
	private static List<HeaderParams> createHeaderParamList(Context context){
		// Built fresh for every request, in this order: database alias, device id, registration
		// id.
		List<HeaderParams> listparams = new ArrayList<ServiceManager.HeaderParams>();
		listparams.add(new HeaderParams(HEADER_PARAM_DB, PreferenceMapper.getDataBasaAlias(context)));
		listparams.add(new HeaderParams(HEADER_PARAM_DEVICE_ID, PreferenceMapper.getDeviceId(context)));
		listparams.add(new HeaderParams(HEADER_PARAM_REGISTRATION_ID, PreferenceMapper.getRegistrationId(context)));
		return listparams;
	}
	/**
	 * 
	 * @return Autoref property of validation property
	 */
	private static String getAutorefForValidation(){
		SyncParameter valRef = null;
		try {
			valRef = DatabaseHelper.getHelper().getSyncParameterDao().getSyncParam();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
		}
		// With no stored sync parameter, either because the row is missing or because the DAO read
		// failed and valRef stayed null, the request starts from -1 with the recent-days window,
		// e.g. {"valref":-1,"recentdays":60}.
		if(valRef==null){
				String autoref = String.format("{\"valref\":%d,\"recentdays\":%d}",-1,recentDays);	
				return autoref;
		}else{
			// The format has one placeholder, so String.format ignores the surplus recentDays
			// argument. A stored reference of 42 therefore gives {"valref":42}.
			String autoref = String.format("{\"valref\":%d}",valRef.getValidationAutoRef(),recentDays);
			return autoref;
		}
	}
	
	/**
	 * 
	 * @return Autoref property of entry property
	 */
	private static String getAutorefForEntry(){
		SyncParameter valRef = null;
		try {
			valRef = DatabaseHelper.getHelper().getSyncParameterDao().getSyncParam();
		} catch (SQLException e) {
			Logger.getLogger().error(TAG, e);
			e.printStackTrace();
		} 
		// A missing row or a failed read sends {"entryref":-1}. Otherwise the stored entry
		// reference is sent.
		if(valRef==null){
				String autoref = String.format("{\"entryref\":%d}",-1);
				return autoref;
		}else{
				return String.format("{\"entryref\":%d}",valRef.getEntryAutoRef());
		}
	}
	
	/**
	 * 
	 * compressed input jsonString to ZIP archive
	 */
	private static byte[] zipData(String json){
		// Every request body passes through here before HttpTransport sends it. Response bodies
		// are decoded with InflaterInputStream.
		ZipCompressor zip = new ZipCompressor();
		return zip.compress(json);
	}
	
	/**
	 * This method requested validation of all Narrative that  existing in listNarrative 
	 * If listNarrative == null, requested all validation by autoref
	 * @param context
	 * @param listNarrative
	 * @throws ServiceException 
	 */
	public static void getValidation(final Context context,List<Narrative> listNarrative) throws ServiceException{
		String url = getCommand(context,URI_GETVALIDATION);
		if(url!=null){
			// A missing connection throws here instead of being returned, unlike the account
			// methods further down.
			if(!isExistConnection(context)) throw new ServiceException("",ServiceException.ERROR_NOT_EXIST_CONNECTION,false);
			HttpTransport transport = new HttpTransport(context);
			ParserManager parser = new ParserManager();
			InputStream is = null;
			String request;
			// A given narrative list is sent as JSON. A null list falls back to the incremental
			// autoref request from getAutorefForValidation.
			if(listNarrative!=null)
				request = parser.parseNarrativeToJsonObject(listNarrative);
			else request = getAutorefForValidation();

			ServiceOperationResponse resp = transport.execute(url,zipData(request),createHeaderParamList(context));
			// A transport exception is rethrown only when its status differs from STATUS_OK. A
			// response carrying an exception with OK status goes on to read its data.
			if(resp.getException()!=null && resp.getException().getStatusCode() != ServiceException.STATUS_OK)
					throw resp.getException();
			if(resp != null){
				is = resp.getData();
			}
					
			if(is != null){
				//unzip
				InflaterInputStream iis = new InflaterInputStream(is);
				// The whole inflated body is written to fileNameValidation before parsing starts.
				// Parsing then reads the file, not the network stream.
				FileManager.saveFile(iis, fileNameValidation, context);
				try {
					// A failure to close either stream is only logged, so parsing still proceeds.
					is.close();
					iis.close();
				} catch (IOException e) {
					Logger.getLogger().error(TAG, e);
				}
				try {
					// The true flag is passed here, while searchValidation and
					// getValidationForEntries pass false. Read failures are rethrown as
					// ERROR_UNDEFINED.
					parser.parseValidation(FileManager.readFile(fileNameValidation, context),true);
				} catch (IOException e) {
					Logger.getLogger().error(TAG, e);
					throw (new ServiceException(e.getMessage(),ServiceException.ERROR_UNDEFINED, false));
				}
			} else{
				// Here a null body is an error that throws, whereas getEntryAndEntryTemplate only
				// logs it.
				Logger.getLogger().error("getValidation: InputStream is null");
				throw(new ServiceException("",ServiceException.ERROR_UNDEFINED, false));
			}
		} else Logger.getLogger().error("URL = null");
	}
	
	/**
	 * This method requested entries of entry template by autoref and inserted all values to Entry and EntryTemplate
	 * @param context
	 * @throws ServiceException 
	 */
	public static void getEntryAndEntryTemplate(final Context context) throws ServiceException{
		String url = getCommand(context, URI_GETENTRIES);
		if(url!=null){
			if(!isExistConnection(context)) throw new ServiceException("",ServiceException.ERROR_NOT_EXIST_CONNECTION,false);
			
			HttpTransport transport = new HttpTransport(context);
			InputStream is = null;
			// The body carries only the stored entry reference (or -1), with no local entries
			// attached.
			ServiceOperationResponse response = transport.execute(url,zipData(getAutorefForEntry()),createHeaderParamList(context));
			if(response!=null){
				// An exception whose status is not STATUS_OK is thrown before the data is read. A
				// null response leaves is null, which is only logged below.
				if(response.getException()!=null && response.getException().getStatusCode() != ServiceException.STATUS_OK) throw response.getException();
				is = response.getData();
			}
			if(is!=null){
				//unzip
				InflaterInputStream iis = new InflaterInputStream(is);
				FileManager.saveFile(iis, fileNameEntries, context);
				try {
					is.close();
					iis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ParserManager parser = new ParserManager();
				try {
					// The saved file is opened and closed once, and parsing then reads it through
					// a second stream.
					InputStream fis = FileManager.readFile(fileNameEntries, context);
					fis.close();
					// The second argument is null here, whereas doSyncEntries passes the entries
					// it sent. Conflict resolution runs only after a successful parse.
					parser.parseEntriesData(FileManager.readFile(fileNameEntries, context),null);
					// Resolve the conflicts after receiving the entries from the webservice
					TimerConflictsResolver.resolveConflicts();
				} catch (IOException e) {
					Logger.getLogger().error(TAG, e);
					throw (new ServiceException(e.getMessage(),ServiceException.ERROR_UNDEFINED, false));
				}
			} else Logger.getLogger().error("EntryAndEntryTemplate: InputStream is null");
		}else Logger.getLogger().error("URL = null");
	}
	
	public static void searchValidation(final Context context,List<SearchValidation> listSearch) throws ServiceException{
		String url = getCommand(context, URL_SEARCH_VALIDATION);
		if(url!=null){
			// Same pattern as getValidation, but the results are parsed directly from the inflated
			// network stream with no file in between, and nothing is returned.
			if(!isExistConnection(context)) throw new ServiceException("",ServiceException.ERROR_NOT_EXIST_CONNECTION,false);
			HttpTransport transport = new HttpTransport(context);
			ServiceOperationResponse response = null;
			ParserManager pm = new ParserManager();
			response = transport.execute(url, zipData(pm.parseToJsonSearchObject(listSearch)),createHeaderParamList(context));
			InputStream is = null;
			if(response!=null){
				if(response.getException()!=null && response.getException().getStatusCode() != ServiceException.STATUS_OK) throw response.getException();
				is = response.getData();
			}
			if(is!=null){
				InflaterInputStream iis = new InflaterInputStream(is);
				// The false flag matches getValidationForEntries. Only getValidation passes true.
				pm.parseValidation(iis, false);
			}else Logger.getLogger().error("EntryAndEntryTemplate: InputStream is null");
		}else Logger.getLogger().error("URL = null");
	}
	
	/**
	 * Method for synchronize Entries and Templates that no synchronized.
	 * 
	 * @param context - Context
	 * @param callback - callback for update UI fragment or activity
	 * @param exceptionCallback - callback for handling exceptions. If it's null handling not used.
	 * @param async - if true - synchronizaton will be executed in seperate thread.
	 */
	public static void synchronizeEntriesAndTemplates(final Context context,
			final ISyncCallBack callback, 
			final ServiceException.OnServiceException exceptionCallback, boolean async){
		/**
		 * Query Database. Search Entries and Templates that need to sync
		 */

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					List<Entry> entriesToSync;
					List<EntryTemplate> templatesToSync;
					boolean empty;
					boolean responseSucceed = false;
					// Get the initial intervals data version to decide if the intervals version is up to date after all synchronizations
					long intervalsVersion = DatabaseHelper.getHelper().getIntervalsDAO().getDataVersion();
					// Each round re-reads pending entries and templates from the database, so
					// items added while a sync runs are picked up by a later round. The loop
					// repeats only while doSyncEntries reports success.
					do {
						// The query and the empty check run under syncLock, so clearing
						// syncInProgress happens atomically with finding nothing to send. A
						// concurrent caller that saw the flag set therefore relies on this loop's
						// next query to find its items.
						synchronized (syncLock) {
							entriesToSync = DatabaseHelper.getHelper().getEntryDAO().getEntriesForSync();
							templatesToSync = DatabaseHelper.getHelper().getEntryTemplateDAO().getTemplatesForSync();
							empty = (entriesToSync.isEmpty() && templatesToSync.isEmpty());
							if (empty) {
								Log.d(TAG, "All entries and templates were synchronized. Quitting synchronization...");
								syncInProgress = false;
								// The break leaves responseSucceed as the previous round left it,
								// or false if the first query was already empty. The later check
								// then either leaves the flag alone or clears it again.
								break;// from the loop
							}
						}
						// A false result ends the loop. ServiceExceptions have already been passed
						// to exceptionCallback inside doSyncEntries, so none reach the catch
						// below.
						responseSucceed = doSyncEntries(entriesToSync, templatesToSync, context, callback, exceptionCallback);
						// Resolve conflicts after each synchronization call
						TimerConflictsResolver.resolveConflicts();
					} while (responseSucceed);
					// If intervals data version is changed - it means that timers should be restarted
					if (DatabaseHelper.getHelper().getIntervalsDAO().getDataVersion() != intervalsVersion)
							TimersController.getInstance().onIntervalsInvalidated();

					// Listeners are notified once after all rounds, whether or not the last round
					// succeeded.
					SyncCallBackManager manager = SyncCallBackManager.getSyncManager();
					manager.updateListeners();
					// Only a failed last round clears the flag here. The empty-queue path already
					// cleared it inside the loop.
					synchronized (syncLock) {
						if (!responseSucceed)
							syncInProgress = false;
					}
				} catch (Exception e) {
					Logger.getLogger().error(TAG, e);
					syncInProgress = false;
					// SQL errors end the sync after logging. Any other exception is rethrown as a
					// RuntimeException: on the worker thread it ends that thread, and on a
					// synchronous run it reaches the caller.
					if (SQLException.class.isAssignableFrom(e.getClass()))
						return;
					else
						throw new RuntimeException(e);
				} finally {
					synchronized (syncLock) {
						// Only the registered worker clears syncThread. A synchronous run on some
						// other thread leaves the field untouched.
						if (syncThread == Thread.currentThread())
							syncThread = null;
					}
                    Log.d(TAG, "Synchronization finished");
				}
			}
		};
		// The synchronous run waits until syncLock is released, so the network calls inside the
		// runnable do not hold the lock that getSyncThread and other callers wait on.
		boolean runSync = false;
		synchronized (syncLock){
			// A call made while a sync is in progress does nothing. Its pending items can still be
			// sent by the running loop, because every round queries the database afresh.
			if (!syncInProgress){
				syncInProgress = true;
				if (async){
					syncThread = new Thread(runnable, "Synchronizer");
					syncThread.start();
				}else{
					// It'll run on this thread outside the synchronzed block
					runSync = true;
				}
			}
		}
		if (runSync){
			runnable.run();
		}
	}
	
	/**
	 * Sync entries and templates with the webservice.
	 * Recieved entries from webservice are saved in the database.
	 * 
	 * @param entries
	 * @param templates
	 * @param context
	 * @param callback
	 * @param exceptionCallback
	 * @return true if the response was received and parsed
	 * @throws SQLException
	 */
	private static boolean doSyncEntries(List<Entry> entries,
			List<EntryTemplate> templates,
			final Context context,
			final ISyncCallBack callback,
			final ServiceException.OnServiceException exceptionCallback) throws SQLException{
		// Returns true only when a body arrived and parsed without an IOException. A missing URL,
		// a null body, a parse failure or any ServiceException gives false.
		try {
			boolean successful = false;
			String url = getCommand(context, URI_GETENTRIES);
			if(url!=null){
					HttpTransport transport = new HttpTransport(context);
					InputStream is = null;
					ServiceOperationResponse response = null;

					ParserManager pm = new ParserManager();

					// A missing connection is thrown here and caught at the bottom, so it reaches
					// exceptionCallback like any other ServiceException.
					if (!isExistConnection(context)) 
						throw new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false);
					String json = pm.parseEntriesWithEntryTemplate(entries, templates);
					// Logs the full uncompressed request JSON at verbose level before it is
					// compressed.
					Log.v(TAG, "Sending entries to sync, json = [" + json + "]");
					response = transport.execute(url, zipData(json), createHeaderParamList(context));
					if(response!=null){
						if(response.getException()!=null && response.getException().getStatusCode() != ServiceException.STATUS_OK) throw response.getException();
						is = response.getData();
					}

					if(is!=null){
						//unzip
						InflaterInputStream iis = new InflaterInputStream(is);
						
						FileManager.saveFile(iis, fileNameEntries, context);
						try {
							// The sent entries go to the parser along with the response, unlike
							// getEntryAndEntryTemplate, which passes null.
							pm.parseEntriesData(FileManager.readFile(fileNameEntries, context),entries);
							successful = true;
						} catch (IOException e) {
							Logger.getLogger().error(TAG, e);
						}
						// The callback runs even when parsing failed. One sent entry is reported
						// back by itself; sending three entries, or none at all, gives null.
						if(callback!=null){
							if(entries.size()==1){
								Entry ent = entries.get(0);
								callback.syncEntryCallback(ent);
							}else{
								callback.syncEntryCallback(null);
							}
						}
					}else Logger.getLogger().error("EntryAndEntryTemplate: InputStream is null");
			} else {
				Logger.getLogger().error("URL = null");
			}
			return successful;
		}catch (ServiceException ex) {
			// Service errors go to the callback instead of propagating, so the sync loop just
			// stops after this round. Only SQLException is declared to callers.
			if(exceptionCallback != null)
				exceptionCallback.onException(ex);
			return false;
		}
	}
	
	/**
	 * This method get list of entries that no validation
	 * @return ids of entries and templates whose client or matter is missing
	 */
	private static List<String> getNoValidationForEntriesAndTemplates(){
		List<String> listIdEntry = new ArrayList<String>();
		List<GenericEntry> listEntriesAndTemplates;
		try {
			// Candidates are the entries returned by getEntryByTenDay plus every template.
			listEntriesAndTemplates = new ArrayList<GenericEntry>(DatabaseHelper.getHelper().getEntryDAO().getEntryByTenDay());
			listEntriesAndTemplates.addAll(DatabaseHelper.getHelper().getEntryTemplateDAO().getAll());
			if(listEntriesAndTemplates!=null){
				for (GenericEntry item : listEntriesAndTemplates) {
					Client client = item.getClientRef();
					// An item is listed when its client id is not in the Client table or its
					// matter pid is not in the Matter table. The contains check stops an id from
					// being added twice when both are missing.
					if(client!=null && !DatabaseHelper.getHelper().getClientDAO().isExist(client.getId())){
						listIdEntry.add(item.getId());
					}
					Matter matter = item.getMatter();
					if(matter!=null && !DatabaseHelper.getHelper().getMatterDAO().existsWithPid(matter.getPid()) && !listIdEntry.contains(item.getId())){
						listIdEntry.add(item.getId());
					}
				}
			}
		} catch (SQLException ex) {
			// On a DAO failure, the ids collected so far are returned, which may be an empty list.
			Logger.getLogger().error(TAG, ex);
		}
		return listIdEntry;
	}
	
	/**
	 * This method requested validation for all entries that no have validation.
	 * 
	 * @param ctx
	 * @throws ServiceException 
	 */
	public static void getValidationForEntries(Context ctx) throws ServiceException{
		String url = getCommand(ctx, URL_GETVALIDATION_FOR_ENTRIES);
		if(url!=null){
			if(!isExistConnection(ctx)) throw new ServiceException("",ServiceException.ERROR_NOT_EXIST_CONNECTION,false);
			List<String> listEntriesAndTemplateIds = getNoValidationForEntriesAndTemplates();
			// No request is sent when every candidate's client and matter already exist locally.
			if(listEntriesAndTemplateIds != null && listEntriesAndTemplateIds.size()>0){
			ParserManager pm = new ParserManager();
			String data = pm.parseEntriesIdToJsonArray(listEntriesAndTemplateIds);
			if(data!=null){
				HttpTransport transport = new HttpTransport(ctx);
				InputStream is = null;
				ServiceOperationResponse response = null;
				
				response = transport.execute(url, zipData(data),createHeaderParamList(ctx));
				if(response!=null){
					if(response.getException()!=null && response.getException().getStatusCode() != ServiceException.STATUS_OK) throw response.getException();
					is = response.getData();
				}
			
				if(is!=null){
					InflaterInputStream iis = new InflaterInputStream(is);
					// The parsed validation is used only for its effect; the method returns
					// nothing.
					pm.parseValidation(iis,false);
				}
			}
			}
		}else Logger.getLogger().error("URL = null");	
	}
	
	
	/**
	 * This method output text of file that store in fileInputStream to LogCat
	 * @param fileName
	 * @param context
	 */
	public static void showFilestreamInLog(String fileName, Context context){
		try {
			// A file that cannot be opened is logged as an error instead of being printed.
			showStreamInLog(FileManager.readFile(fileName, context));
		} catch (IOException e1) {
			Log.e(TAG, e1.getMessage());
		}
		
	}
	
	/**
	 * This method output text of file that store in fileInputStream to LogCat
	 * @param is
	 */
	public static void showStreamInLog(InputStream is){
		if(is==null){
			Log.e("JSON","NULL");
			return;
		}
	BufferedReader r = null;
		r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
			String line;
			try {
				// readLine drops the line breaks, so the logged text is the stream's lines joined
				// without separators.
				while ((line = r.readLine()) != null) {
				    total.append(line);
				}
				// Text longer than 4000 characters is split, because logcat truncates long single
				// messages.
				if(total.length()>4000){
					Log.d("JSON","sb.length = " + total.length());
					int chunkCount = total.length() / 4000;     // integer division
					// The loop runs chunkCount + 1 times. For 9000 characters, chunkCount is 2 and
					// the chunks are 0–4000, 4000–8000 and 8000 to the end. For exactly 8000
					// characters, the third chunk is an empty substring.
					for (int i = 0; i <= chunkCount; i++) {
					    int max = 4000 * (i + 1);
					    if (max >= total.length()) {
					        Log.d("JSON","chunk "+i+" of "+ chunkCount +":" + total.substring(4000 * i));
					    } else {
					        Log.d("JSON","chunk "+i+" of "+ chunkCount +":" + total.substring(4000 * i, max));
					    }
					}
				}else {
					Log.d("JSON", "" + total.toString());
				}
		
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				try {
					// Closing the BufferedReader also closes the stream that was passed in.
					r.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		
	}
	
	public static DemoParamsResponse sendDemoParamsRequest(Context context,
														   String registrationId,
														   String deviceId) throws ServiceException{
		// A missing connection is returned in the response, with ERROR_UNDEFINED status and a
		// NOT_EXIST_CONNECTION exception, instead of being thrown.
		DemoParamsResponse response = new DemoParamsResponse();

		String url = getCommand(context, URL_REGISTER_DEVICE_DEMO_REQUEST);
		if(url != null){

			if (!isExistConnection(context)) {
				response.setStatusCode(ServiceException.ERROR_UNDEFINED);
				response.setException(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));

			} else {
				ParserManager pm = new ParserManager();
				String data = pm.getDemoParamsRequest (registrationId, deviceId);
				if(data != null){
					HttpTransport transport = new HttpTransport(context);
					InputStream is = null;
					ServiceOperationResponse resp = transport.execute(url, zipData(data), createHeaderParamList(context));
					// A transport exception whose status differs from HTTP_STATUS_OK is thrown.
					// Otherwise its exception, status and message are copied into the response.
					if(resp.getException()!=null && resp.getException().getStatusCode() != ServiceException.HTTP_STATUS_OK){
						throw resp.getException();	
					}

					if(resp != null){
						is = resp.getData();
						response.setException(resp.getException());
						response.setStatusCode(resp.getStatusCode());
						response.setMessage(resp.getMessage());
					}

					if(is != null){
						InflaterInputStream iis = new InflaterInputStream(is);
						// A parsed body replaces the whole response object, so the copied status,
						// message and exception are discarded.
						response = pm.parseDemoParamsResponse(iis);
					}
				}
			}
		} else {
			Logger.getLogger().error("URL = null");
			// A missing URL is also reported as ERROR_UNDEFINED rather than thrown.
			response.setStatusCode(ServiceException.ERROR_UNDEFINED);
		}

		return response;
	}
	/**
	 * Sends the 'Register device' request
	 * @param context
	 * @param registrationId
	 * @param deviceId
	 * @param passwordHash
	 * @return response of the service
	 * @throws ServiceException
	 */
	public static ServiceOperationResponse sendRegistrationDeviceRequest(Context context,
																		 String registrationId,
																		 String deviceId,
																		 String passwordHash) throws ServiceException{
		// The transport result is never thrown here: any exception it carries is copied into the
		// returned response for the caller to inspect.
		ServiceOperationResponse response = new ServiceOperationResponse();

		String url = getCommand(context, URL_REGISTRATION_REQUEST);
		if(url != null){

			if (!isExistConnection(context)) {
				response.setStatusCode(ServiceException.ERROR_UNDEFINED);
				response.setException(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));

			} else {
				ParserManager pm = new ParserManager();
				String data = pm.getRegistrationJsonRequest (registrationId, deviceId, passwordHash);
				if(data != null){
					HttpTransport transport = new HttpTransport(context);
					InputStream is = null;
					ServiceOperationResponse resp = transport.execute(url, zipData(data), createHeaderParamList(context));

					if(resp != null){
						is = resp.getData();
						response.setException(resp.getException());
						response.setStatusCode(resp.getStatusCode());
						response.setMessage(resp.getMessage());
					}

					if(is != null){
						InflaterInputStream iis = new InflaterInputStream(is);
						ServiceOperationResponse dataResponse = pm.parseAccountOperationResponse(iis);
						// A body that parses to null keeps the copied transport status and
						// message. Otherwise the parsed response replaces them entirely.
						if (dataResponse != null){
							response = dataResponse;
						}
					}
				} 
			}
		} else {
			Logger.getLogger().error("URL = null");
			// A missing URL is reported as ERROR_UNDEFINED, as in sendDemoParamsRequest.
			response.setStatusCode(ServiceException.ERROR_UNDEFINED);
		}
		return response;
	}

	public static ServiceOperationResponse sendPasswordConfirmationRequest(Context context,
																		   String registrationId,
																		   String password) throws ServiceException{
		// Same flow as sendRegistrationDeviceRequest, except that a missing URL leaves the new
		// response's status unset instead of ERROR_UNDEFINED.
		ServiceOperationResponse response = new ServiceOperationResponse();
		String url = getCommand(context, URL_CONFIRM_PASSWORD_REQUEST);
		if(url != null){

			if (!isExistConnection(context)) {
				response.setStatusCode(ServiceException.ERROR_UNDEFINED);
				response.setException(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));

			} else {
				ParserManager pm = new ParserManager();
				String data = pm.getConfirmPasswordJsonRequest (registrationId, password);
				if(data != null){
					HttpTransport transport = new HttpTransport(context);
					InputStream is = null;
					ServiceOperationResponse resp = transport.execute(url, zipData(data), createHeaderParamList(context));

					if(resp != null){
						is = resp.getData();
						response.setException(resp.getException());
						response.setStatusCode(resp.getStatusCode());
						response.setMessage(resp.getMessage());
					}

					if(is != null){
						InflaterInputStream iis = new InflaterInputStream(is);
						ServiceOperationResponse dataResponse = pm.parseAccountOperationResponse(iis);
						if (dataResponse != null){
							response = dataResponse;
						}
					}
				}
			}
		} else {
			Logger.getLogger().error("URL = null");
		}
		return response;
	}

	public static ServiceOperationResponse sendChangePasswordRequest(Context context,
																	 String registrationId,
																	 String oldPasswordHash,
																	 String newPasswordHash) throws ServiceException{
		// Same flow and missing-URL handling as sendPasswordConfirmationRequest, with the old and
		// new password hashes in the body.
		ServiceOperationResponse response = new ServiceOperationResponse();
		String url = getCommand(context, URL_CHANGE_PASSWORD_REQUEST);
		if(url != null){

			if (!isExistConnection(context)) {
				response.setStatusCode(ServiceException.ERROR_UNDEFINED);
				response.setException(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));

			} else {
				ParserManager pm = new ParserManager();
				String data = pm.getChangePaswordJsonRequest (registrationId, oldPasswordHash, newPasswordHash);
				if(data != null){
					HttpTransport transport = new HttpTransport(context);
					InputStream is = null;
					ServiceOperationResponse resp = transport.execute(url, zipData(data), createHeaderParamList(context));

					if(resp != null){
						is = resp.getData();
						response.setException(resp.getException());
						response.setStatusCode(resp.getStatusCode());
						response.setMessage(resp.getMessage());
					}

					if(is != null){
						InflaterInputStream iis = new InflaterInputStream(is);
						ServiceOperationResponse dataResponse = pm.parseAccountOperationResponse(iis);
						if (dataResponse != null){
							response = dataResponse;
						}
					}
				}
			}
		} else {
			Logger.getLogger().error("URL = null");
		}
		return response;
	}
	public static ServiceOperationResponse sendLockingRequest(Context context,
															  String registrationId) throws ServiceException{
		// Same flow as sendPasswordConfirmationRequest, with only the registration id in the body.
		ServiceOperationResponse response = new ServiceOperationResponse();
		String url = getCommand(context, URL_LOCKING_REQUEST);
		if(url != null){

			if (!isExistConnection(context)) {
				response.setStatusCode(ServiceException.ERROR_UNDEFINED);
				response.setException(new ServiceException("", ServiceException.ERROR_NOT_EXIST_CONNECTION, false));

			} else {
				ParserManager pm = new ParserManager();
				String data = pm.getLockingJsonRequest(registrationId);
				if(data != null){
					HttpTransport transport = new HttpTransport(context);
					InputStream is = null;
					ServiceOperationResponse resp = transport.execute(url, zipData(data), createHeaderParamList(context));

					if(resp != null){
						is = resp.getData();
						response.setException(resp.getException());
						response.setStatusCode(resp.getStatusCode());
						response.setMessage(resp.getMessage());
					}

					if(is != null){
						InflaterInputStream iis = new InflaterInputStream(is);
						ServiceOperationResponse dataResponse = pm.parseAccountOperationResponse(iis);
						if (dataResponse != null){
							response = dataResponse;
						}
					}
				}
			}
		} else {
			Logger.getLogger().error("URL = null");
		}
		return response;
	}

	/**
	 * This class for operation with Headers params
	 */
	public static class HeaderParams{
		/**
		 * A mutable key/value pair; createHeaderParamList builds one per header for each request.
		 */
		private String key;
		private String value;
		
		public HeaderParams(String key, String value){
			this.key = key;
			this.value = value;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
		
	}

	/**
	 * Returns null both when no sync is running and when the running sync is synchronous, because
	 * syncThread is set only for asynchronous runs.
	 */
	public static Thread getSyncThread() {
		synchronized(syncLock)
		{
			return syncInProgress ? syncThread : null;
		}
	}
}
