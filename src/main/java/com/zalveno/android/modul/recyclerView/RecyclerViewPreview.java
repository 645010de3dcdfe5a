package com.zalveno.android.modul.recyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecyclerViewPreview {
  public JSONObject object;

  public RecyclerViewPreview(JSONObject object) {
    this.object = object;
  }

  // Make sure the constructor is empty
  public RecyclerViewPreview() {
  }

  // This method creates an ArrayList that has a state object for every JSON item in the response
  public static ArrayList<RecyclerViewPreview> fromJson(JSONArray jsonObjects) {
    ArrayList<RecyclerViewPreview> previews = new ArrayList<>();
    for (int i = 0; i < jsonObjects.length(); i++) {
      try {
        previews.add(new RecyclerViewPreview(jsonObjects.getJSONObject(i)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return previews;
  }
}
