/*
 * Converts GeoJSON coordinates into GeoPoint arrays indexed by polygon, ring, then point.
 * parsePolygons reads a MultiPolygon; parsePolygon reads a single Polygon and wraps it so both
 * return the same shape. Each position's first two values go to GeoPoint in order, which in
 * GeoJSON are longitude then latitude. A JSON error is printed, and what was built so far is
 * returned.
 */
package com.alrelia.todaychina.action;

import com.alrelia.mapapi.GeoPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析GeoJson 到 GeoPoint数组
 */
public class GeoJsonParser
{
    /**
     * 解析 MultiPolygon 的坐标，每个多边形包含其全部环（外环和洞）
     */
    public static GeoPoint[][][] parsePolygons(JSONObject json)
    {
        GeoPoint[][][] polygons = null;
        try
        {
            // MultiPolygon coordinates nest four deep: polygons, rings, positions, numbers.
            JSONArray multiPolygon = json.getJSONArray("coordinates");
            polygons = new GeoPoint[multiPolygon.length()][][];
            for (int h = 0; h < multiPolygon.length(); h ++)
            {
                JSONArray coordinates = multiPolygon.getJSONArray(h);
                GeoPoint[][] holedPolygon = new GeoPoint[coordinates.length()][];
                for (int i = 0; i < holedPolygon.length; i++)
                {
                    JSONArray polygon = coordinates.getJSONArray(i);
                    holedPolygon[i] = new GeoPoint[polygon.length()];
                    for (int j = 0; j < polygon.length(); j++)
                    {
                        // Only the first two numbers of a position are read; a third, such as
                        // altitude, is ignored.
                        holedPolygon[i][j] = new GeoPoint(polygon.getJSONArray(j).getDouble(0),polygon.getJSONArray(j).getDouble(1));
                    }
                }
                polygons[h] = holedPolygon;

            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Null if coordinates is missing; a later error leaves the remaining polygon slots null.
        return polygons;
    }


    /**
     * 解析单个 Polygon，结果包装为只含一个多边形的数组
     */
    public static GeoPoint[][][] parsePolygon(JSONObject json)
    {
        GeoPoint[][] holedPolygon = null;
        try
        {
            JSONArray coordinates = json.getJSONArray("coordinates");
            holedPolygon = new GeoPoint[coordinates.length()][];
            for (int i = 0; i < holedPolygon.length; i++)
            {
                JSONArray polygon = coordinates.getJSONArray(i);
                holedPolygon[i] = new GeoPoint[polygon.length()];
                for (int j = 0; j < polygon.length(); j++)
                {
                    holedPolygon[i][j] = new GeoPoint(polygon.getJSONArray(j).getDouble(0),polygon.getJSONArray(j).getDouble(1));
                }
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The result is always one polygon long; a missing coordinates array yields a one-element
        // array holding null.
        return new GeoPoint[][][]{holedPolygon};
    }
}
