/*
 * Shows the server's notification list in a RecyclerView and highlights the rows that local
 * storage marks unread. onCreate posts requestData after 100 ms. The response's "data" array goes
 * into myData, and initializeRecyclerView then binds each row, looking up its status with
 * getNotifStatus in the "dataNotification" store that MyService appends to. onDestroy sets every
 * stored record to status 1 and isShown true, so highlights last only until the screen is left.
 */
package com.zalveno.android;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.android.modul.Initialize;
import com.zalveno.android.modul.listview.ListviewPreview;
import com.zalveno.android.modul.recyclerView.RecyclerViewAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    public ArrayList<ListviewPreview> listviewPreview;
    ProgressBar progressBar;
    String TAG = "NotificationActivity";
    JSONArray myData = new JSONArray();
    RecyclerViewAdapter mAdapter;
    RecyclerView recyclerView;
    Ajax ajax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Pemberitahuan");

        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);

        // The request is deferred 100 ms, after onCreate has set up the views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestData();
            }
        }, 100);
    }

    void requestData() {
        try {
            String url = Initialize.ip_server + "admin/getDataNotif.php";

            JSONArray jsonArray = new JSONArray();
            JSONObject params = new JSONObject();
            params.put("getDataNotif", "draw");
            jsonArray.put(params);

            Ajax.TaskListener taskListener = new Ajax.TaskListener() {
                @Override
                public void onFinished(JSONArray result) {
                    try {
                        // The spinner is hidden before parsing, so it also disappears when parsing
                        // fails.
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, result.toString());
                        int responseType = result.getJSONObject(0).getInt("result");
                        result.getJSONObject(0).getString("msg");
                        // Any other result code leaves the list without an adapter and so empty.
                        if (responseType == 1) {
                            myData = result.getJSONObject(0).getJSONArray("data");
                            initializeRecyclerView();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                        ajax.cancel(true);
                    }
                }
            };
            ajax = new Ajax(url, "POST", jsonArray, taskListener);
            ajax.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void initializeRecyclerView() {
        progressBar.setVisibility(View.GONE);
        // The rows come from myData, which the response handler filled just before this call.
        listviewPreview = ListviewPreview.fromJson(myData);
        RecyclerViewAdapter.CustomMethod customMethod = new RecyclerViewAdapter.CustomMethod() {
            @Override
            public void onBindViewHolder(RecyclerViewAdapter.ViewHolder holder, final int position, final JSONObject model) {
                try {
                    final View v = holder.v;
                    Initialize.DateToString(Initialize.StringToDate(model.getString("date_saved"), "yyyy-MM-dd hh:mm:ss"), "dd MMMM yyyy");
                    TextView txtTitle = v.findViewById(R.id.titleTxt);
                    TextView txtDate = v.findViewById(R.id.dateTxt);
                    TextView txtContent = v.findViewById(R.id.contentTxt);
                    txtTitle.setText(model.getString("title"));
                    // Shows the raw "date_saved" string.
                    txtDate.setText(model.getString("date_saved"));
                    txtContent.setText(model.getString("content"));
                    int id = model.getInt("id");
                    // Status 0 gets a blue background with white text. Status 1, or -1 for ids not
                    // stored, gets the default look. The else branch has to reset the colors,
                    // because recycled views keep the styling of their previous row.
                    int status = getNotifStatus(id);
                    if (status == 0) {
                        v.setBackgroundColor(Color.parseColor("#2780b8"));
                        txtTitle.setTextColor(Color.parseColor("#ffffff"));
                        txtDate.setTextColor(Color.parseColor("#ffffff"));
                        txtContent.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        v.setBackgroundResource(0);
                        txtTitle.setTextColor(Color.parseColor("#000000"));
                        txtDate.setTextColor(Color.parseColor("#000000"));
                        txtContent.setTextColor(Color.parseColor("#000000"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        mAdapter = new RecyclerViewAdapter(getBaseContext(), listviewPreview, R.layout.notification_view, customMethod);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Scans the stored array in order and returns the status of the first record with a matching
     * id. It returns -1 when the id is absent, the stored value is empty, or parsing throws.
     */
    public int getNotifStatus(int id) {
        try {
            JSONArray jsonArray = new JSONArray();
            if (!Initialize.getStorage(getBaseContext(), "dataNotification").equals("")) {
                jsonArray = new JSONArray(Initialize.getStorage(getBaseContext(), "dataNotification"));
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getInt("id") == id) {
                    return obj.getInt("status");
                }
            }
        } catch (Exception ex) {

        }
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled like Back. Returning true marks every menu item as consumed.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Marks every stored record as read, so the next visit shows no highlights until the
            // service stores new records.
            if (!Initialize.getStorage(getBaseContext(), "dataNotification").equals("")) {
                JSONArray jsonArray = new JSONArray(Initialize.getStorage(getBaseContext(), "dataNotification"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonArray.getJSONObject(i).put("status", 1);
                    jsonArray.getJSONObject(i).put("isShown", true);
                }
                Initialize.setStorage(getBaseContext(), "dataNotification", jsonArray.toString());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of calling the default back handling.
        finish();
    }
}
