/*
 * Sends a multipart/form-data request on a background thread and turns the reply into a JSONArray
 * for a listener. The caller passes a JSONArray of objects: each key containing the ___FILE___
 * marker names a file path to upload as a file part, and every other key is sent as a text field.
 * doInBackground builds and sends the body, reads the reply and shapes it into an array.
 * onPostExecute then hands that array to TaskListener.onFinished on the UI thread. When a loading
 * view is supplied, onPreExecute shows it and onPostExecute either hides it or shows a no-data
 * message.
 */
package com.zalveno.android;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ajax extends AsyncTask<Void, Integer,JSONArray> {
    /**
     * Array of flat JSON objects holding the request fields. doInBackground walks it twice in the
     * same key order: once to set headers, once to write the body.
     */
    JSONArray postParameter = new JSONArray();
    ArrayList<String> keyParameter = new ArrayList<>();
    ArrayList<String> valueParameter = new ArrayList<>();
    String targetURL = "";
    String targetMethod = "";
    /**
     * May be null, and onPostExecute checks it before calling.
     */
    TaskListener taskListener;
    /**
     * Stays null with the four-argument constructor, together with progressBar and statusBar.
     * onPreExecute and onPostExecute test only this field before touching the other two.
     */
    View viewLoading;
    ProgressBar progressBar;
    TextView statusBar;

    /**
     * Use this form without a loading panel, so the UI hooks only forward the result to the
     * listener.
     */
    public Ajax(String toURL, String toMethod, JSONArray dataSent, TaskListener listener) {
        this.targetURL = toURL;
        this.targetMethod = toMethod;
        this.postParameter = dataSent;
        taskListener = listener;
    }

    /**
     * Use this form to drive a loading panel. statusView must contain a ProgressBar with id
     * progressBar and a TextView with id statusBar, because both are looked up here and used in
     * onPreExecute and onPostExecute.
     */
    public Ajax(String toURL, String toMethod, JSONArray dataSent, TaskListener listener, View statusView) {
        this.targetURL = toURL;
        this.targetMethod = toMethod;
        this.postParameter = dataSent;
        taskListener = listener;
        viewLoading = statusView;
        progressBar = statusView.findViewById(R.id.progressBar);
        statusBar = statusView.findViewById(R.id.statusBar);
    }

    @Override
    protected JSONArray doInBackground(Void... data) {
        URL url;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        JSONArray result = new JSONArray();
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The current millisecond clock wrapped in five asterisks on each side, so a text value is
        // unlikely to contain it. Each part opens with "--" plus the boundary, and the body closes
        // with "--" plus the boundary plus "--".
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        try
        {
            int bytesRead,bytesAvailable,bufferSize;
            byte[] buffer;
            // 1024*1024 is 1 MiB. It caps the size of each read chunk, so a large file is sent in
            // pieces instead of being read into memory whole.
            int maxBufferSize = 1024*1024;
            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // 1000000 ms is about 16.7 minutes of waiting for reply data before the read fails
            // into the catch below.
            connection.setReadTimeout(1000000);
            connection.setRequestProperty("Connection", "keep-Alive");
            connection.setRequestProperty("ENCType", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            // This first pass runs before getOutputStream, because request headers can only be set
            // before the body starts. For each file key it adds a header named after the key
            // without the marker, whose value is the file path. For example, "photo___FILE___":
            // "/sdcard/a.jpg" adds the header photo: /sdcard/a.jpg.
            int len = postParameter.length();
            for (int i=0;i<len;i++){
                JSONObject json_data = postParameter.getJSONObject(i);
                Iterator<String> keys = json_data.keys();
                while( keys.hasNext() ){
                    String key = keys.next();
                    String value = json_data.getString(key);
                    if (!key.contains("___FILE___"))
                        continue;
                    key = key.replace("___FILE___", "");
                    connection.setRequestProperty(key, value);
                }
            }
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            for (int i=0;i<len;i++){
                JSONObject json_data = postParameter.getJSONObject(i);
                Iterator<String> keys = json_data.keys();
                while( keys.hasNext() ){
                    String key = keys.next();
                    String value = json_data.getString(key);
                    // The filename written in the part header is the full path value, not just its
                    // last segment.
                    if (key.contains("___FILE___")) {
                        key = key.replace("___FILE___", "");
                        File sourceFile = new File(value);
                        FileInputStream fileInputStream = new FileInputStream(sourceFile);
                        output.writeBytes(twoHyphens + boundary + lineEnd);
                        output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + value + "\"" + lineEnd);
                        output.writeBytes(lineEnd);
                        // Chunk size is the smaller of the bytes still available and 1 MiB. A 2.5
                        // MiB file goes out as 1 MiB, 1 MiB and 0.5 MiB. After that, available
                        // gives 0, so read is asked for 0 bytes, returns 0, and the loop ends.
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        buffer = new byte[bufferSize];
                        // Read file
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        while (bytesRead > 0) {
                            output.write(buffer, 0, bufferSize);
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        }
                        fileInputStream.close();
                        output.writeBytes(lineEnd);
                    } else{
                        // A text part is the boundary line, a Content-Disposition header, a UTF-8
                        // text/plain header, a blank line, then the value and CRLF.
                        output.writeBytes(twoHyphens + boundary + lineEnd);
                        output.writeBytes("Content-Disposition: form-data; name=\""+key+"\";"+lineEnd);
                        output.writeBytes("Content-Type: text/plain; charset=UTF-8"+lineEnd);
                        output.writeBytes(lineEnd+value+lineEnd);
                    }
                }
            }
            output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // getResponseCode sends the request and waits for the status. Any status other than
            // 200 yields null, and onPostExecute then does nothing, so the listener is never
            // called.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                //Get Response
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuffer response = new StringBuffer();
                // readLine drops line breaks, so a multi-line reply is joined into one string with
                // no separators.
                while((line = reader.readLine()) != null) {
                    response.append(line);
                }

                Log.e("Result", response.toString());
                JSONObject json;
                // A single object is wrapped in a one-element array, so listeners can read index 0
                // whether the server replied with an object or an array.
                if (isJSONObject(response.toString())) {
                    json = new JSONObject(response.toString());
                    result = new JSONArray();
                    result.put(json);
                } else if (isJSONArray(response.toString())) {
                    result = new JSONArray(response.toString());
                } else {
                    Log.e("Type", "ELSE");
                    result = new JSONArray(response.toString());
                    Log.e("Else Data", result.toString());
                }
            } else {
                result = null;
            }
        } catch (Exception e ) {
            Log.e("App", "yourDataTask", e);
            result = new JSONArray();
            JSONObject json = new JSONObject();
            try {
                json.put("error_request", e.getMessage());
            } catch (JSONException ignored) {
                // constant non-null key, never rejected
            }
            result.put(json);
        } finally {
           if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }
    
    @Override
    protected void onPreExecute() {
        if (viewLoading != null) {
            viewLoading.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            statusBar.setVisibility(View.GONE);
            statusBar.setText("");
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressBar.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(JSONArray jsonReceive) {
        if (jsonReceive != null) {
            if (viewLoading != null) {
                if (jsonReceive.length() > 0) {
                    viewLoading.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    statusBar.setVisibility(View.VISIBLE);
                    statusBar.setText("Tidak ada data");
                }
            }
            if (taskListener != null)
                taskListener.onFinished(jsonReceive);
            Log.e("App", "Success: " + jsonReceive);
        }
    }

    /**
     * Returns true when the whole string parses as a JSON object; the parsed value is discarded.
     */
    public boolean isJSONObject(String test) {
        try {
            new JSONObject(test);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isJSONArray(String test) {
        try {
            new JSONArray(test);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called on the UI thread with the array from doInBackground. It is never given null, because
     * onPostExecute skips that case.
     */
    public interface TaskListener {
        void onFinished(JSONArray succeed);
    }
}
