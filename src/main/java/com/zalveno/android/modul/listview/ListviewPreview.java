package com.zalveno.android.modul.listview;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListviewPreview {
  public JSONObject object;

  public ListviewPreview(JSONObject object) {
    this.object = object;
  }

  // Make sure the constructor is empty
  public ListviewPreview() {
  }

  // This method creates an ArrayList that has a state object for every JSON item in the response
  public static ArrayList<ListviewPreview> fromJson(JSONArray jsonObjects) {
    ArrayList<ListviewPreview> previews = new ArrayList<>();
    for (int i = 0; i < jsonObjects.length(); i++) {
      try {
        previews.add(new ListviewPreview(jsonObjects.getJSONObject(i)));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return previews;
  }
}
