/*
 * Builds the report request from a list of AdEvent, each written with its own toJSON in list
 * order. An empty list sends an empty events array.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONArray;

import java.util.List;

/**
 * report: params {"events": [{"name", "time", "args"}, ...]}.
 */
public class ReportCall extends AdEngineMethodCall<ReportResult> {

  public ReportCall(Context context, List<AdEvent> events, int clientId) {
    super("report", clientId);
    JSONArray array = new JSONArray();
    for (AdEvent event : events) {
      array.put(event.toJSON());
    }
    setParam("events", array);
  }

  @Override
  public ReportResult createResult(SimpleHttpResponse response) {
    return new ReportResult(response);
  }
}
