/*
 * Wraps the base web helper so that HTTP calls return a result object with an error code and a
 * message, rather than letting transport exceptions escape. Each request method runs the inherited
 * transport and maps caught exceptions to ErrorID codes, then passes the result through
 * updateErrorMessage. The JSON variants also parse the body and read the server's error_code and
 * error_message fields through updateAppErrorMessage, which looks the code up in a table of string
 * resources filled when the helper is built. The background methods run the same calls in an
 * AsyncTask and give the result to a processor twice: first on the worker thread, then on the main
 * thread. A file-backed queue lets GET URLs be stored and replayed in order. The static instance
 * made by getInstance(Context) is the one that JSONObjectResult's converting constructor uses.
 */
package com.meldevo.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.dortevex.android.utilslib.ErrorID;
import com.dortevex.android.utilslib.web.WebHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWebHelper extends WebHelper {

  //region nested classes

  public static class JSONObjectResult extends StringResult {
    /**
     * Parsed body. It stays null when the transport, the status check or the parse failed, because
     * parsing only runs while ErrorCode is None.
     */
    public JSONObject JSONObjectContent;
    public JSONObjectResult(){}

    /**
     * Requires getInstance(Context) to have run, because the helper is taken from the static instance.
     * Follows the same transport, parse and app-error sequence as the JSONObjectfromUrl methods.
     */
    public JSONObjectResult(StringResult stringResult) {
      AppWebHelper webHelper = AppWebHelper.getInstance();
      ErrorCode = stringResult.ErrorCode;
      Content = stringResult.Content;
      // The first pass turns the HTTP status into None or a message. The parse runs only if
      // ErrorCode is still None, and that leaves ErrorMessage unset, so the second pass can give a
      // parse failure its message.
      webHelper.updateErrorMessage(this);
      if (ErrorCode == ErrorID.None)
        try {
          JSONObjectContent = new JSONObject(stringResult.Content);
        } catch (JSONException e) {
          ErrorCode = ErrorID.JSONException;
        }
      webHelper.updateErrorMessage(this);
      if (ErrorCode == ErrorID.None)
        webHelper.updateAppErrorMessage(this);
    }
  }

  //endregion
  private static final String TAG = "AppWebHelper";

  /**
   * JSON keys read by updateAppErrorMessage. error_code must always be present. error_message is
   * only needed when the code is not None and has no registered resource string.
   */
  private static final String ERROR_CODE = "error_code";
  private static final String ERROR_MESSAGE = "error_message";
  
  /**
   * Read by the static getInstance() and by JSONObjectResult's converting constructor. It is
   * replaced on each getInstance(Context) call and cleared by destroy.
   */
  private static AppWebHelper mInstance = null;

  /**
   * Maps server error codes to string resource ids. It is filled by initErrorMessages and read in
   * updateAppErrorMessage.
   */
  private ErrorID mErrorMesagges = ErrorID.getInstance();

  protected AppWebHelper(Context context) {
    super(context);
    initErrorMessages();
  }
  /**
   * Builds a new helper on each call, even if one already exists. It stores the helper in both
   * this class's and the base class's static field before turning on the time logger.
   */
  public static AppWebHelper getInstance(Context context) {
    mInstance = new AppWebHelper(context);
    WebHelper.mInstance = mInstance;
    mInstance.useTimeLogger(true, false);
    return mInstance;
  }
  /**
   * Returns null until getInstance(Context) has run, and again after destroy.
   */
  public static AppWebHelper getInstance() {
    return mInstance;
  }
  
 /**
  * Registers the server codes that have a localized string. A code not listed here falls back to
  * the server's own error_message text in updateAppErrorMessage. This runs from the constructor,
  * so each new helper adds its entries to the table obtained from ErrorID.getInstance().
  */
 private void initErrorMessages(){

    mErrorMesagges.add(7000 , R.string.err7000);    
    mErrorMesagges.add(6000,R.string.err6000);
    mErrorMesagges.add(5000 , R.string.err5000);
    mErrorMesagges.add(2000 , R.string.err2000);
    mErrorMesagges.add(2001 , R.string.err2001);
    mErrorMesagges.add(2002 , R.string.err2002);
    mErrorMesagges.add(1006 , R.string.err1006);
    mErrorMesagges.add(1500 , R.string.err1500);
    mErrorMesagges.add(2003 , R.string.err2003);
    mErrorMesagges.add(2004 , R.string.err2004);
    mErrorMesagges.add(2005 , R.string.err2005);
    mErrorMesagges.add(2500 , R.string.err2500);
    mErrorMesagges.add(2501 , R.string.err2501);
    mErrorMesagges.add(2502 , R.string.err2502);
    mErrorMesagges.add(1000 , R.string.err1000);
    mErrorMesagges.add(1001 , R.string.err1001);
    mErrorMesagges.add(1002 , R.string.err1002);
    mErrorMesagges.add(1003 , R.string.err1003);
    mErrorMesagges.add(1004 , R.string.err1004);
    mErrorMesagges.add(1005 , R.string.err1005);
    mErrorMesagges.add(1006 , R.string.err1006);
    mErrorMesagges.add(1501 , R.string.err1501);
    mErrorMesagges.add(1502 , R.string.err1502);
    mErrorMesagges.add(5001 , R.string.err5001);
    mErrorMesagges.add(1007 , R.string.err1007);
    mErrorMesagges.add(1008 , R.string.err1008);
    mErrorMesagges.add(2006 , R.string.err2006);
  }


  public String getServerUrl() {

    String url;

    // The string comes from the context held by GlobalData, not from this helper's mContext, so
    // GlobalData must already hold a context.
    url = GlobalData.getInstance().getContext().getString(R.string.release_server_url);

    return url;
  }

  /**
   * Returns a result instead of throwing. ConnectTimeoutException and ClientProtocolException are
   * subclasses of IOException, so they must be caught before it to keep their narrower codes. Any
   * other exception becomes the generic Exception code.
   */
  public StringResult stringFromUrlPost(String strUrl, List<NameValuePair> nameValuePairs) {
    StringResult res = new StringResult();

    try {
      super.stringFromUrlPost(res, strUrl, nameValuePairs);
    } 
    catch(ConnectTimeoutException e){
      res.ErrorCode = ErrorID.ConnectTimeoutException;
      e.printStackTrace();
    }
    catch(ClientProtocolException e){
      res.ErrorCode = ErrorID.ClientProtocolException;
      e.printStackTrace();
    }
    catch (IOException e){
      res.ErrorCode = ErrorID.IOException;
      e.printStackTrace();
    }
    catch(Exception e){
      res.ErrorCode = ErrorID.Exception;
      e.printStackTrace();
    }

    updateErrorMessage(res, mContext);
    return res;
  }
  
  public StringResult stringFromUrlPost(String strUrl, MultipartEntity mpEntity) {
	    StringResult res = new StringResult();
	    try {
	      super.stringFromUrlPost(res, strUrl, mpEntity);
	    } 
	    catch(ConnectTimeoutException e){
	      res.ErrorCode = ErrorID.ConnectTimeoutException;
	      e.printStackTrace();
	    }
	    catch(ClientProtocolException e){
	      res.ErrorCode = ErrorID.ClientProtocolException;
	      e.printStackTrace();
	    }
	    catch (IOException e){
	      res.ErrorCode = ErrorID.IOException;
	      e.printStackTrace();
	    }
	    catch(Exception e){
	      res.ErrorCode = ErrorID.Exception;
	      e.printStackTrace();
	    }
	    updateErrorMessage(res, mContext);
	    return res;
	  }

  /**
   * Same mapping as the POST form, except that the exceptions are not printed.
   */
  public StringResult stringFromUrlGet(String strUrl){

    StringResult res = new StringResult();

    try {
      super.stringFromUrlGet(res, strUrl);
    } 
    catch(ConnectTimeoutException e){
      res.ErrorCode = ErrorID.ConnectTimeoutException;
    }
    catch(ClientProtocolException e){
      res.ErrorCode = ErrorID.ClientProtocolException;
    }
    catch (IOException e){
      res.ErrorCode = ErrorID.IOException;
    }
    catch(Exception e){
      res.ErrorCode = ErrorID.Exception;
    }
    updateErrorMessage(res, mContext);
    return res;
  }  

  public StringResult stringFromUrlDelete(String strUrl) {
    StringResult res = new StringResult();

    try {
      super.stringFromUrlDelete(res, strUrl);
    } 
    catch(ConnectTimeoutException e){
      res.ErrorCode = ErrorID.ConnectTimeoutException;
      e.printStackTrace();
    }
    catch(ClientProtocolException e){
      res.ErrorCode = ErrorID.ClientProtocolException;
      e.printStackTrace();
    }
    catch (IOException e){
      res.ErrorCode = ErrorID.IOException;
      e.printStackTrace();
    }
    catch(Exception e){
      res.ErrorCode = ErrorID.Exception;
      e.printStackTrace();
    }

    updateErrorMessage(res, mContext);
    return res;
  }

  /**
   * Runs three stages, and each one runs only if the previous stage left ErrorCode at None:
   * transport and status mapping, JSON parse, then the server's own error_code. A reply that
   * passes the status check but is not a JSON object ends with JSONException. A JSON reply that
   * lacks error_code ends the same way, through updateAppErrorMessage.
   */
  public JSONObjectResult JSONObjectfromUrlGet(String url) {
    JSONObjectResult jsonRes = new JSONObjectResult();
	
    try {
    	super.stringFromUrlGet(jsonRes, url);
    } 
    catch(ConnectTimeoutException e){
      jsonRes.ErrorCode = ErrorID.ConnectTimeoutException;
    }
    catch(ClientProtocolException e){
      jsonRes.ErrorCode = ErrorID.ClientProtocolException;
    }
    catch (IOException e){
      jsonRes.ErrorCode = ErrorID.IOException;
    }
    catch(Exception e){
      jsonRes.ErrorCode = ErrorID.Exception;
      e.printStackTrace();
    }

    updateErrorMessage(jsonRes, mContext);
    if (jsonRes.ErrorCode==ErrorID.None)
      try {
        jsonRes.JSONObjectContent = new JSONObject(jsonRes.Content);
      } catch (JSONException e) {
        jsonRes.ErrorCode = ErrorID.JSONException;
      }
    // This pass only gives a message if none was set yet. It labels a parse failure, but leaves an
    // earlier message and code as they are.
    updateErrorMessage(jsonRes, mContext);
    // Here the JSON's error_code replaces ErrorCode, so a reply can pass transport and parsing and
    // still end with a server error.
    if (jsonRes.ErrorCode==ErrorID.None)
      updateAppErrorMessage(jsonRes, mContext);
    return jsonRes;
  }
  
  public JSONObjectResult JSONObjectfromUrlPost(String strUrl,
	      MultipartEntity mpEntity) {
	    JSONObjectResult jsonRes = new JSONObjectResult();
		
	    try {
	    	// Calls the inherited three-argument overload, which fills the given result and may
	    	// throw, unlike this class's two-argument form.
	    	stringFromUrlPost(jsonRes, strUrl, mpEntity);
	    } 
	    catch(ConnectTimeoutException e){
	      jsonRes.ErrorCode = ErrorID.ConnectTimeoutException;
	    }
	    catch(ClientProtocolException e){
	      jsonRes.ErrorCode = ErrorID.ClientProtocolException;
	    }
	    catch (IOException e){
	      jsonRes.ErrorCode = ErrorID.IOException;
	    }
	    catch(Exception e){
	      jsonRes.ErrorCode = ErrorID.Exception;
	    }

	    updateErrorMessage(jsonRes, mContext);
	    if (jsonRes.ErrorCode==ErrorID.None)
	      try {
	        jsonRes.JSONObjectContent = new JSONObject(jsonRes.Content);
	      } catch (JSONException e) {
	        jsonRes.ErrorCode = ErrorID.JSONException;
	      }

	    updateErrorMessage(jsonRes, mContext);
	    if (jsonRes.ErrorCode==ErrorID.None)
	      updateAppErrorMessage(jsonRes, mContext);

	    return jsonRes;
	  }

  public JSONObjectResult JSONObjectfromUrlPost(String strUrl, List<NameValuePair> nameValuePairs) {
    JSONObjectResult jsonRes = new JSONObjectResult();

    try {
      stringFromUrlPost(jsonRes, strUrl, nameValuePairs);
    } 
    catch(ConnectTimeoutException e){
      jsonRes.ErrorCode = ErrorID.ConnectTimeoutException;
    }
    catch(ClientProtocolException e){
      jsonRes.ErrorCode = ErrorID.ClientProtocolException;
    }
    catch (IOException e){
      jsonRes.ErrorCode = ErrorID.IOException;
    }
    catch(Exception e){
      jsonRes.ErrorCode = ErrorID.Exception;
    }

    updateErrorMessage(jsonRes, mContext);
    if (jsonRes.ErrorCode==ErrorID.None)
      try {
        jsonRes.JSONObjectContent = new JSONObject(jsonRes.Content);
      } catch (JSONException e) {
        jsonRes.ErrorCode = ErrorID.JSONException;
      }

    updateErrorMessage(jsonRes, mContext);
    if (jsonRes.ErrorCode==ErrorID.None)
      updateAppErrorMessage(jsonRes, mContext);

    return jsonRes;
  }
  
  public JSONObjectResult JSONObjectfromUrlPut(String strUrl, List<NameValuePair> nameValuePairs) {
	    JSONObjectResult jsonRes = new JSONObjectResult();

	    try {
	      stringFromUrlPut(jsonRes, strUrl, nameValuePairs);
	    } 
	    catch(ConnectTimeoutException e){
	      jsonRes.ErrorCode = ErrorID.ConnectTimeoutException;
	    }
	    catch(ClientProtocolException e){
	      jsonRes.ErrorCode = ErrorID.ClientProtocolException;
	    }
	    catch (IOException e){
	      jsonRes.ErrorCode = ErrorID.IOException;
	    }
	    catch(Exception e){
	      jsonRes.ErrorCode = ErrorID.Exception;
	    }

	    updateErrorMessage(jsonRes, mContext);
	    if (jsonRes.ErrorCode==ErrorID.None)
	      try {
	        jsonRes.JSONObjectContent = new JSONObject(jsonRes.Content);
	      } catch (JSONException e) {
	        jsonRes.ErrorCode = ErrorID.JSONException;
	      }

	    updateErrorMessage(jsonRes, mContext);
	    if (jsonRes.ErrorCode==ErrorID.None)
	      updateAppErrorMessage(jsonRes, mContext);

	    return jsonRes;
	  }
  
  public JSONObjectResult JSONObjectfromUrlDelete(String strUrl) {
    JSONObjectResult jsonRes = new JSONObjectResult();

    try {
      stringFromUrlDelete(jsonRes, strUrl);
    } 
    catch(ConnectTimeoutException e){
      jsonRes.ErrorCode = ErrorID.ConnectTimeoutException;
    }
    catch(ClientProtocolException e){
      jsonRes.ErrorCode = ErrorID.ClientProtocolException;
    }
    catch (IOException e){
      jsonRes.ErrorCode = ErrorID.IOException;
    }
    catch(Exception e){
      jsonRes.ErrorCode = ErrorID.Exception;
    }

    updateErrorMessage(jsonRes, mContext);
    if (jsonRes.ErrorCode==ErrorID.None)
      try {
        jsonRes.JSONObjectContent = new JSONObject(jsonRes.Content);
      } catch (JSONException e) {
        jsonRes.ErrorCode = ErrorID.JSONException;
      }

    updateErrorMessage(jsonRes, mContext);
    if (jsonRes.ErrorCode==ErrorID.None)
      updateAppErrorMessage(jsonRes, mContext);

    return jsonRes;
  }
  
  /**
   * GET request whose parsed result goes to the processor twice: ProcessResultInBackground on the
   * worker thread right after the call, then ProcessResult in onPostExecute on the main thread.
   * Unlike the other background methods, this one also defers creating the task until the posted
   * Runnable runs.
   */
  @Override
  public void loadInBackground(final String url, final StringResultProcessor stringResultProcessor){

    // The task is created and started on the handler's thread
    postToHandler(new Runnable() {    	
      @Override
      public void run() {

        final AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>(){

          // Set in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute after
          // doInBackground returns, so the field is filled by then.
          protected JSONObjectResult jSONObjectResult;

          @Override
          protected Integer doInBackground(Integer... unCalled) {

            jSONObjectResult = JSONObjectfromUrlGet(url);
            if (stringResultProcessor!=null)
              stringResultProcessor.ProcessResultInBackground(jSONObjectResult);

            // The returned code reaches onPostExecute as its argument, which is unused there; the
            // processor receives the whole result object instead.
            return (jSONObjectResult.ErrorCode);
          }

          @Override
          protected void onPostExecute(Integer result) {

            if (stringResultProcessor!=null)
            	stringResultProcessor.ProcessResult(jSONObjectResult);
          }
        };

        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
        // used to let several requests run together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
          asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
          asyncTask.execute();	
        }
      }
    });
  }

  /**
   * POST with form fields. On Honeycomb and later the task starts at once from the calling thread.
   * Only the older execute() path goes through postToHandler.
   */
  @Override
  public void loadInBackground(final String strUrl,
                               final List<NameValuePair> nameValuePairs,
                               final StringResultProcessor stringResultProcessor) {

    final AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>(){

      protected JSONObjectResult jSONObjectResult;

      @Override
      protected Integer doInBackground(Integer... unCalled) {

        jSONObjectResult = JSONObjectfromUrlPost(strUrl, nameValuePairs);

        if (stringResultProcessor != null)
          stringResultProcessor.ProcessResultInBackground(jSONObjectResult);

        return (jSONObjectResult.ErrorCode);
      }

      @Override
      protected void onPostExecute(Integer result) {

        if (stringResultProcessor != null)
          stringResultProcessor.ProcessResult(jSONObjectResult);
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
      asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }else{
      postToHandler(new Runnable() {
        @Override
        public void run() {
          asyncTask.execute();
        }
      });
    }
  }

  /**
   * PUT counterpart of the form-field loadInBackground, with debug log lines before and after the
   * request.
   */
  public void putInBackground(final String strUrl,
          final List<NameValuePair> nameValuePairs,
          final StringResultProcessor stringResultProcessor) {

    final AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>(){

      protected JSONObjectResult jSONObjectResult;

        @Override
        protected Integer doInBackground(Integer... unCalled) {
          Log.d(TAG, "server request sent");
          jSONObjectResult = JSONObjectfromUrlPut(strUrl, nameValuePairs);
          Log.d(TAG, "server request received");

          if (stringResultProcessor != null)
            stringResultProcessor.ProcessResultInBackground(jSONObjectResult);

          return (jSONObjectResult.ErrorCode);
        }

       @Override
       protected void onPostExecute(Integer result) {

         if (stringResultProcessor != null)
           stringResultProcessor.ProcessResult(jSONObjectResult);
        }
        };

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }else{
        postToHandler(new Runnable() {
          @Override
          public void run() {
            asyncTask.execute();
          }
        });
      }
    }

    /**
     * Multipart POST version. It uses the same thread handling and the same two-step processor
     * callbacks as the form-field variant.
     */
    @Override
    public void loadInBackground(final String strUrl, final MultipartEntity mpEntity,
    	        final StringResultProcessor stringResultProcessor) {

    final AsyncTask<Integer, Integer, Integer> asyncTask = new AsyncTask<Integer, Integer, Integer>(){

      protected JSONObjectResult jSONObjectResult;

      @Override
      protected Integer doInBackground(Integer... unCalled) {
        Log.d(TAG,"server request sent");
        jSONObjectResult = JSONObjectfromUrlPost(strUrl, mpEntity); 
        Log.d(TAG,"server request received");
        if (stringResultProcessor != null)
          stringResultProcessor.ProcessResultInBackground(jSONObjectResult);

        return (jSONObjectResult.ErrorCode);
      }

      @Override
      protected void onPostExecute(Integer result) {

        if (stringResultProcessor != null)
          stringResultProcessor.ProcessResult(jSONObjectResult);
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
      asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }else{
      postToHandler(new Runnable() {
        @Override
        public void run() {
          asyncTask.execute();
        }
      });
    }
  }
    /**
     * Short form that uses the helper's own context. JSONObjectResult's converting constructor
     * calls it.
     */
    public void updateErrorMessage(StringResult res) {
        updateErrorMessage(res,mContext);
    }

    /**
     * Acts only while ErrorMessage is null, so the first call that sets a message fixes both the
     * message and the code for later calls. Example: a 404 with body "Not found" gets that body as
     * its message and ErrorCode UnspecifiedError. The same reply with an empty body gets the
     * generic text followed by " 404", because the message is built before the code is reset.
     */
    @Override
 public void updateErrorMessage(StringResult res, Context context) {

    if (res.ErrorMessage == null) {
      // Codes above 299 are reset to 0. The message is the response body, or the generic text with
      // the HTTP code when the body is null or empty.
      if (res.ErrorCode > ErrorID.HTTP_OK_TOP_RANGE) {
        if (res.Content == null || res.Content.length() == 0)
          res.ErrorMessage = context.getString(R.string.unspecified_connection_error) + " " + res.ErrorCode;
        else res.ErrorMessage = res.Content;
        res.ErrorCode = ErrorID.UnspecifiedError;
      } else {
        // Inside this branch the upper bound always holds. Only codes from HTTP_OK upward become
        // None; any code below HTTP_OK keeps its value and goes on to the checks below.
        if (res.ErrorCode <= ErrorID.HTTP_OK_TOP_RANGE && res.ErrorCode >= ErrorID.HTTP_OK)
          res.ErrorCode = ErrorID.None;

        // A body containing "] => " is treated as server debug output. This check runs even when
        // the status was fine, so it overrides a None code.
        if (res.Content != null&&res.Content.contains("] => ")) {
          res.ErrorCode = ErrorID.DebugModeException;
        	res.ErrorMessage = "Error: The server is in Debug mode";
        } else if (res.ErrorCode != ErrorID.None)
           switch(res.ErrorCode) {
             // Timeouts and I/O failures share the network message. Every other code except None,
             // including ClientProtocolException, gets the generic text plus the number.
             case ErrorID.ConnectTimeoutException:
             case ErrorID.IOException:
              res.ErrorMessage = context
                                .getString(R.string.network_comunication_error);
              break;

              default:
                  res.ErrorMessage = context.getString(R.string.unspecified_connection_error) + " "+ res.ErrorCode;
            }
      }
    }
  }

  public void updateAppErrorMessage(JSONObjectResult res) {
    updateAppErrorMessage(res, mContext);
  }
  /**
   * Reads the server's own status from the parsed body. A code of None leaves ErrorMessage
   * untouched. Any other code gets the registered resource string, otherwise the body's
   * error_message, otherwise the generic text. Example: 2001 is registered, so its resource text
   * is used; an unregistered 3000 with error_message "Bad token" gets "Bad token".
   */
  public void updateAppErrorMessage(JSONObjectResult res,  Context context) {
    String errorMessage = null;
    Integer errorResouceId;

    // error code
    try {
      // Overwrites the transport code with the body's value. getInt throws JSONException when the
      // key is missing or not numeric. JSONObjectContent must already be parsed, which the callers
      // ensure by checking for None first.
      res.ErrorCode = res.JSONObjectContent.getInt(ERROR_CODE);
      // Kept as an Integer so that a code with no registered string can be tested against null
      // below.
      errorResouceId = mErrorMesagges.get(res.ErrorCode);

      // error message - the app error message will be set from the App error Id
      if (res.ErrorCode != ErrorID.None) {
        // Check for user presentable error message 
        if (errorResouceId != null)
          errorMessage = context.getString(errorResouceId);

        // Check for server error message
        if (errorMessage == null)
          errorMessage = res.JSONObjectContent.getString(ERROR_MESSAGE);

        // Use generic error message
        if (errorMessage == null)
          errorMessage = context
            .getString(R.string.unspecified_connection_error) + " "+ res.ErrorCode;

        // update error message
        res.ErrorMessage = errorMessage;
      }
    }

    // If there is no ErrorCode, it is not in the JSON's standard format.
    catch (JSONException e) {
      // Two cases end here: a missing error_code, or a missing error_message for an unregistered
      // code. Both replace the server's code with JSONException.
      Log.e(TAG, "JSONException error - No ErrorCode or ErrorText found");
      res.ErrorCode = ErrorID.JSONException;
      res.ErrorMessage = context.getString(R.string.unspecified_connection_error) + " " + res.ErrorCode;
    }
  }

  /**
   * Appends to the end of the queue stored in fileName. A missing or unreadable file starts a new
   * list. The read and the write are separate locked calls.
   */
  public void queueUrlGet(String url, String fileName) {
    ArrayList<String> urlList = load(fileName);
    if (urlList == null)
      urlList = new ArrayList<String>(1);
    urlList.add(url);
    save(urlList, fileName);
  }
  
  /*
   * Sends the URL GET requests queued in the given file, in order.
   * 
   * 1.	Each successful request is removed from the queue. Returns true;
   * 2.	On a network failure the request stays at the head of the queue. Returns false.
   */
  public boolean sendQueuedUrlGet(String fileName) {
    // Holds the last URL taken off the queue, so it can be put back at the head after the loop.
    String url = null;
    boolean res = true;

      ArrayList<String> urlList = load(fileName);
      // A missing, unreadable or empty queue returns true without rewriting the file.
      if (urlList != null && urlList.size() != 0) {

        //traverse the queue while a request was successful
        while (urlList.size() > 0 && res) {
          url = urlList.remove(0);

          JSONObjectResult result = JSONObjectfromUrlGet(url);
          // Only these two codes stop the loop and keep the URL. Any other outcome, such as an
          // HTTP error or a bad JSON reply, counts as done and the URL is dropped. Example: with
          // queue [a, b, c], a succeeds and b times out; b goes back to the head, [b, c] is saved
          // and false is returned.
          if (result.ErrorCode == ErrorID.IOException || result.ErrorCode == ErrorID.ConnectTimeoutException)
            //If not successful, put it back in the queue. Next time will be tried again.
            res = false;
          else
            res = true;
        }
        // if not successful, then re-enque it.
        if (res == false)
          urlList.add(0, url);

        // Saved even when every URL was sent, so the file then holds an empty list rather than
        // being removed.
        save(urlList, fileName);
      }
      return res;
  }
  /**
   * Returns null when the file is absent or cannot be read or deserialized; both callers treat
   * that as an empty queue. The method is synchronized on the helper, so on one instance a load
   * cannot overlap a save.
   */
  @SuppressWarnings("unchecked")
  synchronized private ArrayList<String> load(String fileName) {
    File f = new File(fileName);
    ArrayList<String> urlList = null;

    if(f.exists()){
      ObjectInputStream ois = null;
      FileInputStream fis = null;

      try {
        fis = new FileInputStream(fileName);
        ois = new ObjectInputStream(fis);
        urlList = (ArrayList<String>) ois.readObject();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Closing the file also covers an object stream that could not be built on it.
        if(fis!=null)
          try {
            fis.close();
          } catch (IOException e) {
          }
      }
    }
    return urlList;
  }

  /**
   * Writes the whole list with Java serialization, the form that load reads back.
   */
  synchronized private void save(ArrayList<String>urlList, String fileName) {

    if (urlList != null) {

      // A null list leaves any existing file as it is. Otherwise the whole list is written to a new
      // file, which then replaces the old one, so a failed write keeps the old queue.
      File f = new File(fileName);
      File tmp = new File(fileName + ".tmp");
      ObjectOutputStream oos = null;

      try {
        FileOutputStream fos = new FileOutputStream(tmp);
        oos = new ObjectOutputStream(fos);

        oos.writeObject(urlList);

        oos.flush();
        oos.close();
        // The stream is closed before the rename so the data is complete when the temp file takes
        // the target name. The close in finally covers the paths where an exception skipped this
        // one.
        tmp.renameTo(f);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      finally {
        if(oos!=null)
          try {
            oos.close();
          } catch (IOException e) {
          }
      }
    }
  }
  /**
   * Clears both static references, so getInstance() returns null until getInstance(Context) runs again.
   * The error table is dropped too, so app error lookups need a new helper afterwards.
   */
  public void destroy()
  {
    // Release the singleton references and the error table
    mInstance = null;
    // The base class keeps its own static reference, set in getInstance(Context), so it is cleared
    // here as well.
    WebHelper.mInstance = null;
    mErrorMesagges=null;
  }
}
