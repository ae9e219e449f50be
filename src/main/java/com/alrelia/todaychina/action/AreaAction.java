/*
 * Turns an administrative area id into an Information record. One GET returns the area's geometry
 * and centre, and every point of the first parsed polygon set is folded into a Bounds.
 * MapServiceImpl then looks up the imagery time range for that Bounds, and the range becomes the
 * date label. The HTTP tool and context are static, so each new instance replaces them for all
 * instances.
 */
package com.alrelia.todaychina.action;

import android.content.Context;
import android.util.Log;

import com.alrelia.mapapi.Bounds;
import com.alrelia.mapapi.GeoPoint;
import com.alrelia.todaychina.model.Information;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.util.HttpClientTool;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaAction {
	private static HttpClientTool http;
	private MapServiceImpl mapServiceImpl;
	/**
	 * Start/end pair from getTimeRangeInBound, kept between calls; when the lookup returns null
	 * only slot 0 is reset to 0, which getTimes reads as "no range" and labels "2013年".
	 */
	private long[] timeSpan;
	private static Context context;
	
	public AreaAction(Context context) {
		AreaAction.context = context; 
		http = new HttpClientTool(context);
		mapServiceImpl=new MapServiceImpl(context);
		timeSpan=new long[2];
	}
	
	//获取行政区的中心点、范围和影像时间段
	public Information getTimes(String adminid) {
		String url = "http://testapi.mapservice.example:8088/v1/search_area_byadminid?adminid="
				+ adminid + "&geomtype=3";
		String result = http.doGet(url);
		Information information=new Information();
		// Information is always returned; if the body is null or empty, or lacks "obj" or
		// "strGeom", its fields keep their defaults.
		if (null != result && !"".equals(result)) {
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("obj")) {
					JSONObject jsonObject=new JSONObject(json.getString("obj"));
					if(jsonObject.has("strGeom")){
					   JSONObject obj = new JSONObject(
							   jsonObject.getString("strGeom"));
					    GeoPoint[][] results = GeoJsonParser.parsePolygons(obj)[0];
					    Bounds bounds = new Bounds();
						for (int i = 0; i < results.length; i++) {
							for (int j = 0; j < results[i].length; j++) {
								bounds.extend(results[i][j]);
							}
						}
						String centerXY = jsonObject.getString("centerXY");
						// centerXY holds x and y separated by one space, e.g. "116.4 39.9" gives
						// centerX 116.4 and centerY 39.9.
						String[] strs = centerXY.split(" ");
						information.centerX =Double.valueOf( strs[0]);
						information.centerY=Double.valueOf( strs[1]);
						long[] temp= mapServiceImpl.getTimeRangeInBound(bounds);
						if(temp!=null){
							timeSpan[0]=temp[0];
							timeSpan[1]=temp[1];
						}else{
							timeSpan[0]=0;
						}
						
						information.setBounds(bounds);
						if (timeSpan[0] == 0) {
							information.setDateString("2013年");
						} else {
							information.setDateString(DateUtil
									.toSlashedString(timeSpan[0])
									+ "-"
									+ DateUtil.toSlashedString(timeSpan[1]));
							Log.e("dateString", information.getDateString());
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();	
			}

		}
		return information;

	}
	

	
	
}
