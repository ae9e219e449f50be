/*
 * Runs the main map screen: it stacks imagery layers on a MapView, swaps them as the zoom level
 * moves across 9, 11 and 13, and lets the user pick a capture date from a calendar grid.
 * Background threads and SimpleTask runners query MapServiceImpl for available dates, coverage
 * polygons and per-cell capture times. They hand results to the UI thread through UIHandler
 * messages or onFinish callbacks. Shared fields such as currentTime, htimes, mtimes, lastMapTime
 * and the coverages map link the zoom listener, the calendar grid and the date-confirm button.
 * Widgets on the map toggle road labels, show help, show the capture date and share a screenshot,
 * and a one-shot location request recentres the map.
 */
package com.alrelia.todaychina;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelia.mapapi.Bounds;
import com.alrelia.mapapi.GeoPoint;
import com.alrelia.mapapi.GraphicsOverlay;
import com.alrelia.mapapi.HoledPolygon;
import com.alrelia.mapapi.LocationData;
import com.alrelia.mapapi.MapLayer;
import com.alrelia.mapapi.MapTouchListener;
import com.alrelia.mapapi.MapType;
import com.alrelia.mapapi.MapView;
import com.alrelia.mapapi.MapViewRefreshListener;
import com.alrelia.mapapi.MyLocationOverlay;
import com.alrelia.mapapi.PoiOverlay;
import com.alrelia.mapapi.VectorLayer;
import com.alrelia.mapapi.WmsLayer;
import com.alrelia.mapapi.WmtsLayer;
import com.alrelia.mapapi.search.PoiInfo;
import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.mapapi.utils.ResourseUtil;
import com.alrelia.todaychina.action.MapServiceImpl;
import com.alrelia.todaychina.action.UserService;
import com.alrelia.todaychina.action.UserServiceImpl;
import com.alrelia.todaychina.activity.PersonalActivity;
import com.alrelia.todaychina.activity.Screenshot_share;
import com.alrelia.todaychina.activity.SearchActivity;
import com.alrelia.todaychina.clander.CalendarAdapter;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.model.Information;
import com.alrelia.todaychina.util.BitmapUtil;
import com.alrelia.todaychina.util.DateUtil;
import com.alrelia.todaychina.util.DialogHelper;
import com.alrelia.todaychina.util.GeoUtil;
import com.alrelia.todaychina.util.Runner;
import com.alrelia.todaychina.util.SimpleTask;
import com.alrelia.todaychina.view.ImageWidget;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.alrelia.todaychina.view.TextWidget;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *  地图主界面
 *
 */
public class MainAcitvity extends BaseActivity implements GestureDetector.OnGestureListener, TencentLocationListener{

	private Dialog progressDialog;
	Dialog dialog;
	@ViewInject(R.id.root_view)//根布局
	RelativeLayout rootView;
	@ViewInject(R.id.mapview)//地图
	MapView mapView;
	private MyLocationOverlay myLocation;
	@ViewInject(R.id.main_list_btn)//图集图标
	ImageView list_btn;
	@ViewInject(R.id.main_search)//搜索
	ImageView main_search;
	private Context mContext;
	/***保存截屏*/
	Bitmap screenShot;
	/**
	 * Created in onCreate on the main thread, so messages posted by DatesThread, the coverage
	 * loader or map callbacks are handled on the UI thread.
	 */
	private UIHandler mUiHandler;
	//天地图中文注记
	MapLayer tianditZhuji;
	/**实时影像地图*/
	WmsLayer realtimeChina;
	/**
	 * Imagery layer added in onCreate and shown at the start zoom of 4; onZoomChanged later swaps
	 * it with gf16m through replaceLayer.
	 */
	WmsLayer modis;
	/**
	 * Built for zoom levels 9 to 11 but never added directly; it only enters and leaves the map
	 * through replaceLayer in onZoomChanged.
	 */
	WmsLayer gf16m;
	/**
	 * Receives the coverage polygons added by CoverageThread and by the date-confirm loader.
	 */
	VectorLayer vecLayer;
	private MapServiceImpl mapServiceImpl;
	private UserService userService;
	/**截屏按钮*/
	@ViewInject(R.id.main_capture)//截屏按钮
	ImageView share;
	/**帮助提示*/
	FrameLayout helpLayout;
	/**
	 * Bitmap behind the current help page; it is recycled before each replacement and when the
	 * help overlay closes, so only one page stays in memory.
	 */
	Bitmap help_background;
	GraphicsOverlay overlay;
	/**当前地图缩放等级*/
	private int zoomlevel;
	/***点标记*/
	PoiOverlay poiOverlay;
	/**帮助图标*/
	ImageWidget helpWidget;
	/**切换路网注记按钮*/
	ImageWidget roadWidget;
	/**显示地图时间Y/M/D*/
	TextWidget textWidget;
	/**日期组件*/
	TextWidget calenderWidget;
	@ViewInject(R.id.calendar_layout)
    LinearLayout calendar_layout;
	@ViewInject(R.id.btn_select_date) //日历组件上的确定按钮
	Button btn_select_date;
	/**
	 * Turns horizontal flings on the calendar grid into month changes and a downward fling into
	 * closing the calendar; the grid's touch listener feeds it events.
	 */
	private GestureDetector gestureDetector= null;
	/**
	 * Rebuilt on every month change or calendar refresh; addTextToTopTextView reads its shown year
	 * and month, so it must be set first.
	 */
	private CalendarAdapter calV = null;
	private GridView gridView = null;
	private TextView topText = null;
	@ViewInject(R.id.btn_top)//回到当前日期
	Button btn_top;
	/**
	 * year_c, month_c and day_c form the calendar's anchor date. onCreate seeds the year and month
	 * from today, and UIHandler resets all three from the chosen or latest date before it builds a
	 * calendar.
	 */
	private int year_c = 0;
	private int month_c = 0;
	private int day_c = 0;
	/**
	 * Five density-independent pixels converted to device pixels, used as the unit for the date
	 * widget's padding.
	 */
	private int fiveDp;//5dp对应的像素，用于样式计算
	/**地图上显示的全部序列影像图中选中的日期**/
	private String currentDate = "2015-09-01";
	/**地图上左上角显示的最新日期**/
	private long lastMapTime = 0;
	/**最早日期:2013-01-01**/
	private long oldestTime = DateUtil.toTime("2013-01-01");
	/**当前日期:默认为今天**/
	private long currentTime = System.currentTimeMillis();
	/**
	 * Month and year offsets from the anchor date, passed to CalendarAdapter. They are static, so
	 * every instance of this activity shares them, and they must be zeroed before a fresh calendar
	 * is shown.
	 */
	private static long jumpMonth = 0;// 月切换
	private static long jumpYear = 0; // 年切换
	/**影像数据覆盖范围的面**/
	Map<String,HoledPolygon> coverages = Collections.synchronizedMap(new HashMap<String,HoledPolygon>());
	/**米级和后续米级日期**/
	private long[] mtimes = null;
	/**
	 * Sorted ascending by DatesThread, and the confirm button's binary search relies on that
	 * order. It stays null until that fetch succeeds.
	 */
	private long[] htimes = null;
	/**
	 * Time of the last back press that only showed the exit hint; a second press within 2000 ms
	 * exits.
	 */
	private long exitTime = 0L;
	/**
	 * Set while a screenshot thread runs, so a second tap only shows a wait message instead of
	 * starting another capture.
	 */
	private boolean onScreenShot = false;
	/**
	 * Text put back on the date widget when zooming into levels 9–10. Once DatesThread succeeds it
	 * becomes the first-to-last available date range.
	 */
	private String calenderWidgetText = "正在查询";
	/***是否显示路网注记*/
	private boolean showRoad = false;
	/**
	 * Grid cell of the last capture-time query. onMapCenterChanged queries only when the centre
	 * moves into another cell, and onZoomChanged sets it to (0,0) to force a new query.
	 */
	Point colRow = new Point(0,0);
	TencentLocationManager locationManager;
	TencentLocationRequest request;
	/**
	 * Reused for every location fix; its fields are overwritten before it is passed to the
	 * overlay.
	 */
	LocationData locData = new LocationData();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mUiHandler = new UIHandler();
		this.mapServiceImpl = new MapServiceImpl(this);
		this.userService = new UserServiceImpl(this);
		this.myLocation = new MyLocationOverlay(this, mapView);
		mapView.setMyLocationOverlay(myLocation);

		//设置地图可得到的最小分辨率
		mapView.setMaxResolution(0.703125);
        //天地图影像底图
		MapLayer tiandituYinxiang = new WmtsLayer(MapType.TIANDITU_YINXIANG);
		// Only the base imagery, modis and the vector layer are added now. realtimeChina, gf16m
		// and the label layer are created here and enter the map later, through replaceLayer or
		// the road toggle.
		mapView.addLayer(tiandituYinxiang);
		//获取影像图数据业务的访问路径，运行时数据为实时更新数据
		realtimeChina = new WmsLayer("realtimeChina","http://map.imagery.example/geowebcache-realtime/service/wms",
        		0,18,null,null);
		//显示最新的影像地图
		realtimeChina.setTime(oldestTime,currentTime);
		modis = new WmsLayer("mi-modis-250m_2015_china_aom-0public",
        		"http://203.0.113.10:8080/geowebcache/service/wms",0,8,
        		new GeoPoint(69, 56.5),new GeoPoint(137.099564216545900, 2.002049491012336));
        modis.setMaxResolution(0.703125);
        gf16m =  new WmsLayer("mi-gf1-16m_2015_china_aom-0public",
        		"http://203.0.113.10:8080/geowebcache/service/wms",9,11,
        		new GeoPoint(65.576755124900120,55.597585290947706),new GeoPoint(138.937241039301030,14.748857379625413));        
        mapView.addLayer(modis); 
        //设置地图缩放等级范围为2-15
		mapView.setMinZoomlevel(2);
		mapView.setMaxZoomlevel(15);
		//天地图中文注记
		tianditZhuji = new WmtsLayer(MapType.TIANDITU_ZHONGWENZHUJI);
		tianditZhuji.setDelayedLoad(true);
		//向量图层，用于显示查找到的最新数据覆盖范围
		vecLayer = new VectorLayer("vec",1,10,null,null);
		vecLayer.setDelayedLoad(true);
		mapView.addLayer(vecLayer);
		
		//设置下图标之间的间隙
		fiveDp = ResourseUtil.dip2px(this, 5);
		//取消掉丰富的默认控件
		mapView.disableAllBuildinWidget();
		// Each map widget is inflated from a layout, placed by margin, then passed to addWidget.
		// The road and help icons differ only in vertical offset, 20 dp against 65 dp.
		roadWidget = (ImageWidget) LayoutInflater.from(this).inflate(R.layout.widget_image, null);
		roadWidget.setMargin(-ResourseUtil.dip2px(this, 10), ResourseUtil.dip2px(this, 20));
		mapView.addWidget(roadWidget);
		
		helpWidget = (ImageWidget) LayoutInflater.from(this).inflate(R.layout.widget_image, null);
		helpWidget.getImageView().setImageResource(R.drawable.selector_ic_help);
		helpWidget.setMargin(-ResourseUtil.dip2px(this, 10), ResourseUtil.dip2px(this, 65));
	    mapView.addWidget(helpWidget);

		textWidget = (TextWidget) LayoutInflater.from(this).inflate(R.layout.widget_text, null);
		textWidget.getTextView().setTextColor(0xddeeeeee);
	    textWidget.setMargin(0, 0);
	    textWidget.setBackgroundColor(0xaa111111);
	    // Hidden at start; onZoomChanged shows it from zoom 11 and hides the date widget in its
	    // place.
	    textWidget.setVisible(false);
	    mapView.addWidget(textWidget);

		calenderWidget = (TextWidget) LayoutInflater.from(this).inflate(R.layout.widget_text, null);
		Drawable drawable= getResources().getDrawable(R.drawable.calendar_arrow_up_normal);
		//这一步必须要做,否则不会显示.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		TextView calenderTextView = calenderWidget.getTextView();
		calenderTextView.setCompoundDrawables(drawable, null, null, null);
		// Starting text only; it is replaced by calenderWidgetText on a zoom change and by the
		// FETCH_CALENDER handler.
		calenderTextView.setText("2015/03/91-2015/05/12");
		calenderTextView.setTextSize(14f);
		calenderTextView.setCompoundDrawablePadding(fiveDp * 2);
		// With fiveDp = 15 px on a 3x screen, horizontal padding is 15·2+15 = 45 px and vertical
		// padding is 30 px.
		calenderTextView.setPadding(fiveDp *2 + 15, fiveDp * 2, fiveDp * 2 + 15, fiveDp * 2);
	    calenderWidget.setCenter(3);
	    calenderWidget.setMargin(0, -ResourseUtil.dip2px(this, 35));
	    calenderWidget.setBackgroundResource(R.drawable.shape);
	    calenderWidget.setClickable(true);
	    mapView.addWidget(calenderWidget);


		setListeners();
		mapView.setMapCenter(new GeoPoint(113.50134, 28.09793));
		mapView.setZoomLevel(4);
	    //显示是否需要更新版本
		new SimpleTask(new Runner() {
			@Override
			public void doInBackground() 
			{
				userService.hasUpdate();
			}
			public void onFinish() {
				boolean use = userService.hasUpdate();
				try 
				{
				  if(use)
				  {
					  JSONObject json = ((UserServiceImpl)userService).getRequestAction().
							  checkVersion();
					  int newVerSion = json.getInt("version_code");
					  UserSharedPrefs userSharedPrefs = new UserSharedPrefs(MainAcitvity.this);
					  int neglectVersionNum = userSharedPrefs.getNeglectVersionNum();
					  // Example: with ignored version 12, a server version of 13 shows the dialog
					  // and a server version of 12 shows nothing.
					  if(newVerSion > neglectVersionNum)
					  {
						  	final String updateURL = json.getString("download_url");
							DialogHelper.Confirm(MainAcitvity.this,
									"发现新版本 " + json.getString("version") + ",是否更新？",
									json.getString("update_log"),
									mContext.getText(R.string.update_btnupdate),  new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent();
									// Hands the download URL to whichever app handles VIEW
									// intents.
									intent.setAction("android.intent.action.VIEW");    
									Uri content_url = Uri.parse(updateURL);   
									intent.setData(content_url);
									mContext.startActivity(intent);
								}
							},
								   mContext.getText(R.string.update_neglect),
								   new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Stores the offered version as ignored, so the dialog comes
									// back only for a higher version_code.
									userSharedPrefs.openEditor();
									userSharedPrefs.setNeglectVersionNum(newVerSion);
									userSharedPrefs.closeEditor();
								}
							});
					  }
				  }
				} catch (Exception e) {}
			}                                                 
		}).execute();
		String time = DateUtil.toString(currentTime);
		// DateUtil.toString yields a dash-separated date, so the first two fields are year and
		// month; for example "2015-09-01" gives 2015 and 9.
		year_c = Integer.parseInt(time.split("-")[0]);
		month_c = Integer.parseInt(time.split("-")[1]);
		// Both loaders start at once. DatesThread fills htimes for the calendar, and
		// CoverageThread loads this month's coverage polygons after a 2 s delay.
		new DatesThread().start();
		new CoverageThread(year_c,month_c).start();
		//显示定位信息
		myLocation.enableMyLocation();
		myLocation.enableCompass();
		//获取日历组件
		calendar_layout = (LinearLayout) findViewById(R.id.calendar_layout);
		calendar_layout.setVisibility(View.INVISIBLE);
		//添加右滑左滑事件
		gestureDetector = new GestureDetector(this);
		addGridView();
		topText = (TextView) findViewById(R.id.tv_month);
		
		locationManager = TencentLocationManager.getInstance(this);
		locationManager.setCoordinateType(0);
	}
	

	/**
	 * Handles intents that reuse this activity. An Information extra fits the view to its bounds,
	 * and a location extra drops a single marker there at the given zoom, or 11 when no zoom is
	 * given.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        Information info = (Information)intent.getSerializableExtra("info");
        if(info != null) {
        	Bounds bounds = info.getBounds();
        	if(bounds != null) {
        		LogUtils.d(""+bounds.getHeight());
        		mapView.setViewBounds(bounds);
        	}
        }

        GeoPoint geoPoint = (GeoPoint)intent.getSerializableExtra("location");
        if(geoPoint != null) {
        	// The marker overlay is made once and reused; setData replaces the previous marker.
        	if(poiOverlay == null) {
        		poiOverlay = new PoiOverlay(mapView);
        		mapView.addOverlay(poiOverlay);
        	}
            mapView.setZoomLevel(intent.getIntExtra("zoom", 11));
            List<PoiInfo> data = new ArrayList<PoiInfo>();
        	PoiInfo poi = new PoiInfo(geoPoint);
        	data.add(poi);
        	poiOverlay.setData(data);
        	mapView.setMapCenter(geoPoint);       	
        }
	}

	/**
	 * 设置各种监听
	 */
	private void setListeners()
	{
		// Zoom changes drive the layer swaps and decide which widget is shown. zoomlevel still
		// holds the previous level until the branch ends, which lets each branch see where the
		// zoom came from.
		mapView.setMapViewRefreshListener(new MapViewRefreshListener() {

			@Override
			public void onZoomChanged(int level) {
				calendar_layout.setVisibility(View.INVISIBLE);
				// Each swap tests the previous level exactly. For example, 9→8 calls replaceLayer
				// here, while a single jump from 10 to 8 does not.
				if(level < 9) {
					if(zoomlevel == 9) {
						mapView.replaceLayer(modis,gf16m);
					}	
				} else if(level < 11) {
					if(zoomlevel == 8) {
					    mapView.replaceLayer(gf16m,modis);
					}			
					textWidget.setVisible(false);
				    calenderWidget.setVisible(true);
				    calenderWidget.getTextView().setText(calenderWidgetText);
				    // Coverage polygons are reloaded only when none are cached.
				    if(coverages.isEmpty()) {
				    	new CoverageThread(year_c,month_c).start();
				    } 		
				} else if(level < 13) {	
				    if(zoomlevel <= 8) {
						mapView.replaceLayer(gf16m,modis);

				    } else if(zoomlevel == 13) {
				    	mapView.replaceLayer(gf16m,realtimeChina);
				    }
				    textWidget.setVisible(true);
				    calenderWidget.setVisible(false);	
				    // Resetting colRow makes onMapCenterChanged see a new cell, so the capture
				    // label is queried again at the new zoom.
				    colRow.set(0,0);
				    onMapCenterChanged(mapView.getMapCenter());
				} else {
					if(zoomlevel == 12) {
				    	mapView.replaceLayer(realtimeChina,gf16m);					
				    } 	
				    colRow.set(0,0);  
					onMapCenterChanged(mapView.getMapCenter());
				}
				zoomlevel = level;
			}

			@Override
			public void onMapCenterChanged(final GeoPoint center) {
				// Map centres are bucketed into grid cells by GeoUtil.getColRow; moving within the
				// same cell triggers no query.
				Point newColRow = GeoUtil.getColRow(center);
				if(!colRow.equals(newColRow)) {
					colRow.set(newColRow.x,newColRow.y);
					if(textWidget.visible) {
						// Filled by doInBackground and read in onFinish. It is a two-slot array
						// because the anonymous runner can only capture final locals.
						final long[] timeSpan = new long[2];
						textWidget.getTextView().setText("正在查询..");
						new SimpleTask(new Runner() {				
							@Override
							public void onFinish() {
								// Without a capture time the label shows the 2013 fallback. If the
								// cell's latest capture is after the selected day at zoom 13 or
								// above, the label takes the matching mtimes entry; otherwise it
								// shows lastMapTime. For example, with mtimes [Mar 1, Mar 10, Mar
								// 20] and currentTime Mar 15, the loop stops at index 2 and shows
								// Mar 10.
								if(lastMapTime == 0) {
									textWidget.getTextView().setText("2013年拍摄");
								}else if(lastMapTime > currentTime  && zoomlevel >= 13 && mtimes != null) {
									for (int i = 0; i < mtimes.length; i++) {
										if (mtimes[i] >= currentTime) {
											if(mtimes[i] != currentTime) {
												if (i > 0) {
													textWidget.getTextView().setText(DateUtil.toSlashedString(mtimes[i-1]) + " 拍摄");
												}else {
													textWidget.getTextView().setText("2013年拍摄");
												}
												break;
											}else {
												textWidget.getTextView().setText(DateUtil.toSlashedString(currentTime) + " 拍摄");
											}
										}
									}
								}else {
									textWidget.getTextView().setText(DateUtil.toSlashedString(lastMapTime) + " 拍摄");
								} 	
								if(zoomlevel > 12) {
									// timeSpan[1] stays 0 when no range came back, which hides the
									// date widget instead of showing an empty range.
									if(timeSpan[1] == 0) {
										calenderWidget.setVisible(false);
									}else {
										calenderWidget.setVisible(true);
										String dateString = DateUtil.toSlashedString(timeSpan[0])+ "-" + DateUtil.toSlashedString(timeSpan[1]);									
										calenderWidget.getTextView().setText(dateString);
									}
								}		
							}
							@Override
							public void doInBackground() {
							
								// Runs off the UI thread and writes the shared fields lastMapTime
								// and mtimes, which onFinish and the calendar handlers read later.
								lastMapTime = mapServiceImpl.getLastTime(colRow.x,colRow.y);										
								if(zoomlevel > 12) {//获取时间范围和可用日期列表
									long[] temp =  mapServiceImpl.getTimeRangeInBound(mapView.getViewBounds());
									mtimes = mapServiceImpl.getAvailableTimeList(mapView.getMapCenter());
									// Refreshes an open calendar. With no per-point dates it falls
									// back to SHOW_CALENDAR, which anchors on currentDate;
									// otherwise it rebuilds around the latest mtimes entry.
									if(mtimes == null && calendar_layout.getVisibility() == View.VISIBLE) {
										mUiHandler.sendEmptyMessage(UIHandler.UI.SHOW_CALENDAR);
									}else if(calendar_layout.getVisibility() == View.VISIBLE) {
										mUiHandler.sendEmptyMessage(UIHandler.UI.SHOW_CAPTURE_CALENDAR);
									}				
									if(temp != null)
									{
										timeSpan[0] = temp[0];
										timeSpan[1] = temp[1]; 								
									}else {
										timeSpan[0] = 0;
									}		
								}	
							  }
						}).execute();
						
					}
				}
				
			}		
		});

		mapView.setMapTouchListenner(new MapTouchListener() {
			
			@Override
			public void onTap(GeoPoint p) {
				// Tapping the map closes an open calendar.
				if(calendar_layout.getVisibility() == View.VISIBLE) {
					calendar_layout.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onLongPress(GeoPoint p) {
			}
			
			@Override
			public void onDoubleTap(GeoPoint p) {
			}
		});
		
        //查看服务器上最新日期
		calenderWidget.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				calendar_layout.setVisibility(View.VISIBLE);
				// Below zoom 13 the calendar lists htimes, the dates across the whole series. At
				// 13 and above it is built from mtimes, the dates at the map centre.
				if(mapView.getZoomLevel() < 13) {
					addGridView();
					// If the series list is not loaded yet, a new fetch starts and the calendar is
					// shown now with a null list; FETCH_CALENDER later updates only the widget
					// text.
					if(htimes == null) {
						if(!isConnected()) {
							toast("无网络连接");
						}else {		
							new DatesThread().start();
							toast("正在查询，请稍候");
						}	
					}
					
					calV = new CalendarAdapter(MainAcitvity.this, getResources(), year_c, month_c, day_c,htimes);
					gridView.setAdapter(calV);
					addTextToTopTextView(topText);
					calV.notifyDataSetChanged();
				}else {	
					if(mtimes != null)
					{
						// Offsets are zeroed so the calendar opens on the anchor month the handler
						// sets.
						jumpMonth = 0;
				        jumpYear = 0;
				        mUiHandler.sendEmptyMessage(UIHandler.UI.SHOW_CAPTURE_CALENDAR);
					}

				}
			}
		});
		
		//切换路网注记
		roadWidget.setOnClickListener(new View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				// showRoad mirrors whether the label layer is on the map, which keeps addLayer and
				// removeLayer paired.
				if(showRoad) {

				    mapView.removeLayer(tianditZhuji);
				    roadWidget.getImageView().setImageResource(R.drawable.luwang_normal);
				    showRoad = false;
				} else {
					mapView.addLayer(tianditZhuji);
				    roadWidget.getImageView().setImageResource(R.drawable.luwang_pressed);
				    showRoad = true;
				}
			}			
		});
		
		//帮助管理
		helpWidget.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The map is paused while the help overlay covers the screen. Its pages step help1
				// → help2 → help3, each button hiding itself and revealing the next. The third
				// removes the overlay, recycles its bitmap and resumes the map.
				if(calendar_layout.getVisibility() == View.VISIBLE) {
					calendar_layout.setVisibility(View.GONE);
				}
				helpLayout = (FrameLayout) LayoutInflater.from(MainAcitvity.this).inflate(R.layout.overlay_help1, null);				
			    helpLayout.setFocusable(true);
				helpLayout.setClickable(true);
				mapView.onPause();
				System.gc();
				setHelpBackground(R.drawable.help1);
				rootView.addView(helpLayout);
			    // Brought to the front so it covers the map and its controls; being clickable, it
			    // takes their touches.
			    rootView.bringChildToFront(helpLayout);
		        final Button btn_help1 = (Button) helpLayout.findViewById(R.id.btn_help1);
		        final Button btn_help2 = (Button) helpLayout.findViewById(R.id.btn_help2);
		        final Button btn_help3 = (Button) helpLayout.findViewById(R.id.btn_help3);
		        View.OnClickListener helpClickListener = new View.OnClickListener() {
					@Override
					@SuppressLint("NewApi")				
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.btn_help1:
							setHelpBackground(R.drawable.help2);
							btn_help1.setVisibility(View.GONE);
							btn_help2.setVisibility(View.VISIBLE);
							break;
						case R.id.btn_help2:
							setHelpBackground(R.drawable.help3);
							btn_help2.setVisibility(View.GONE);
							btn_help3.setVisibility(View.VISIBLE);
							break;
						case R.id.btn_help3:
							rootView.removeView(helpLayout);
							if(help_background != null && !help_background.isRecycled()) {
								help_background.recycle();
							}
							helpLayout = null;
							mapView.onResume();
							break;
						default:
							break;
						}
					} 
				};
				btn_help1.setOnClickListener(helpClickListener);
				btn_help2.setOnClickListener(helpClickListener);
				btn_help3.setOnClickListener(helpClickListener);
			}
		});
		btn_select_date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirms the day chosen in the grid, held in currentTime. Below zoom 13 it moves
				// to that day's coverage; at 13 and above it limits realtimeChina to the matching
				// capture.
				jumpMonth = 0;
		        jumpYear = 0;
		        calendar_layout.setVisibility(View.GONE);
				if(mapView.getZoomLevel() < 13) {	
					// Cached coverages are keyed by the dash-formatted date, the same form
					// CoverageThread stores.
					final HoledPolygon poly = coverages.get(DateUtil.toString(currentTime));
					if(poly != null){
						mapView.setMapCenter(poly.getGeoCenter());
						mapView.setZoomLevel(11);
					}else {
						if(htimes == null) {
							new DatesThread().start();
							toast("正在查询，请稍候重试");
						}else {
							// Exact-match search: htimes and currentTime both come from
							// DateUtil.toTime of a date string, so the same day gives the same
							// value. A negative index means the server listed no capture that day.
							int index = Arrays.binarySearch(htimes, currentTime);
							if(index < 0) {							
								toast("该日期暂无数据");
							}else{		
								toast("正在加载");
								new Thread(new Runnable() {			
									@Override
									public void run() {
										
										// The key is copied before the fetch, so the message names
										// the date that was confirmed even if the user picks
										// another one meanwhile.
										String time = currentDate;
										GeoPoint[][][] polygons = mapServiceImpl.getCoverage(currentTime);
										if(polygons != null){								
											for(int j  =0;j<polygons.length;j++) {
												HoledPolygon holedPolygon = new HoledPolygon(polygons[j]);							
												vecLayer.addHoledPolygon(holedPolygon);
												// Only the first polygon is cached; it is the one
												// MOVE_TO_COVERAGE centres on.
												if(j == 0) {
													coverages.put(time, holedPolygon);
												}
									    	}
										    Message msg = new Message();
										    msg.what = UIHandler.UI.MOVE_TO_COVERAGE;
										    msg.obj = time;
										    mUiHandler.sendMessage(msg);										
										}					
									}
								}).start();											
							}				
						}				
					}					
				}else {
					if(mtimes != null)
					{
						// Picks the end time: the last mtimes entry before currentTime, or
						// oldestTime if there is none, or currentTime itself on an exact match.
						for (int i = 0; i < mtimes.length; i++) {
				            if (mtimes[i] >= currentTime) {
				            	if(mtimes[i] != currentTime) {
				            		if (i > 0) {
				            		    textWidget.getTextView().setText(DateUtil.toSlashedString(mtimes[i-1]) + " 拍摄");
				            		    realtimeChina.setEndTime(mtimes[i-1]);
				            	    }else {
				            	    	textWidget.getTextView().setText("2013年拍摄");
				            	    	realtimeChina.setEndTime(oldestTime);
				            	    }
				            	    break;
		    		        }else {
		        		        textWidget.getTextView().setText(DateUtil.toSlashedString(currentTime) + " 拍摄");
		        		        realtimeChina.setEndTime(currentTime);
		        		        mapView.refreshData(realtimeChina);
		        	        }
		    	        }
		            }
		            // The end time never goes past the cell's latest capture; if lastMapTime is
		            // earlier than the selected day, lastMapTime is used.
		            if(lastMapTime < currentTime) {
		            	realtimeChina.setEndTime(lastMapTime);
		            }
		            mapView.refreshData(realtimeChina);
		            return;
				 }else {
					 toast("该区域暂无影像");

				 }
			 }

			}
		});
		
		//左右按钮事件		
		left_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Previous month: below zoom 11 the calendar marks htimes, otherwise mtimes.
				// addGridView runs first so the grid has its listeners before the adapter changes.
				addGridView();
				jumpMonth--;     // 上一个月
				if (mapView.getZoomLevel() <  11) {
					calV = new CalendarAdapter(MainAcitvity.this, getResources(), jumpMonth,
					jumpYear, year_c, month_c, day_c,htimes);
				} else {
					calV = new CalendarAdapter(MainAcitvity.this, getResources(), jumpMonth,
					jumpYear, year_c, month_c, day_c, mtimes);
				}	
				gridView.setAdapter(calV);
				addTextToTopTextView(topText);
			}
		});
			
		right_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addGridView();				
				// Next month, using the same zoom-11 split between htimes and mtimes.
				jumpMonth++;     // 下一个月				
				if (mapView.getZoomLevel() < 11) {		
					calV = new CalendarAdapter(MainAcitvity.this, getResources(), jumpMonth,
							jumpYear, year_c, month_c, day_c,htimes);
				} else {
					calV = new CalendarAdapter(MainAcitvity.this, getResources(), jumpMonth,
							jumpYear, year_c, month_c, day_c, mtimes);
				}	
				gridView.setAdapter(calV);
				addTextToTopTextView(topText);
			}
		});
			
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The capture, file save, address lookup and start of the share screen all run on
				// one background thread. The flag blocks overlapping captures until that thread
				// finishes.
				if(onScreenShot) {
					toast("正在截屏，请稍候。。");
				}else {
					onScreenShot = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
		                    screenShot = mapView.getMapShot(true);
		                    // Written to a fixed path, so each capture overwrites the previous
		                    // one.
		                    savePic(screenShot);	
		                    //获取中心经纬度,用来得到地址
						    GeoPoint center = mapView.getMapCenter();
						    String address = mapServiceImpl.getAddressByLonLat(center);
						    Intent intent = new Intent();
						    // Passes the looked-up address with the centre coordinates, zoom and
						    // selected day.
						    intent.putExtra("address", address);
						    intent.putExtra("x", center.getLongitude());
						    intent.putExtra("y", center.getLatitude());
						    intent.putExtra("z", mapView.getZoomLevel());
						    intent.putExtra("etime",currentTime);
						    LogUtils.d(address);
						    intent.setClass(mContext, Screenshot_share.class);
						    startActivity(intent);
							LogUtils.d("截屏成功");
		                    onScreenShot = false;
						}
					}).start();


					
				}
			}
		});
		
		list_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, PersonalActivity.class);
				startActivity(intent);
			}
		});
			
		btn_top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns the calendar to its anchor month. With no per-point dates it rebuilds
				// locally, using htimes below zoom 11 and no date list otherwise; with mtimes it
				// lets the handler re-anchor on the latest capture.
				jumpMonth = 0;
			    jumpYear = 0;
			    if(mtimes == null) {
			    	addGridView();		    	
					if (zoomlevel <  11) {
						calV = new CalendarAdapter(MainAcitvity.this, getResources(), year_c,
					    month_c, day_c,htimes);
					}else {
					calV = new CalendarAdapter(MainAcitvity.this, getResources(), year_c,
							month_c, day_c);
					}
			        gridView.setAdapter(calV);
			        addTextToTopTextView(topText);
					calV.notifyDataSetChanged();
			    }else{
			    	mUiHandler.sendEmptyMessage(UIHandler.UI.SHOW_CAPTURE_CALENDAR);
			    }
			}
		});
		
		main_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
                Intent intent = new Intent();
                intent.setClass(mContext, SearchActivity.class);
                startActivity(intent);				
			}
		});
	}

	/**
	 *  影像数据覆盖范围获取线程
	 *
	 */
	class CoverageThread extends Thread
	{
		int year;
		int month;
		boolean justDate = true;
		/**
		 * Takes the month to load; onCreate and the zoom-to-9 branch both pass year_c and month_c.
		 */
		public CoverageThread(int year,int month)
		{
			this.year = year;
			this.month = month;
		}
		@Override
		public void run() 
		{
			// Waits 2 s, then for each available day of the month fetches its coverage rings and
			// adds every ring to vecLayer. It caches the first ring by date string and refreshes
			// the vector layer after each day.
			try {
				sleep(2000);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
			String[] availableDate = mapServiceImpl.getAvailableDaysInMonth(year, month);
			if(availableDate != null){		
				for(int i = 0; i < availableDate.length; i++) {
					GeoPoint[][][] polygons = mapServiceImpl.getCoverage(availableDate[i]);
					if(polygons != null){								
						for(int j  = 0;j < polygons.length;j++) {
							HoledPolygon holedPolygon = new HoledPolygon(polygons[j]);						
							vecLayer.addHoledPolygon(holedPolygon);
							if(j == 0) {
								coverages.put(availableDate[i], holedPolygon);
							}
				    	}
					    mapView.refreshData(vecLayer);
					}
				}
			}
		}
		
	}
	
	/**
	 *  所有序列图像日期获取线程
	 *
	 */
	class DatesThread extends Thread
	{
		@Override
		public void run() 
		{
			
			// Fetches every available day from 2014-01-01 to today, and retries once after 10 s if
			// the first call returns null.
			String[] times = mapServiceImpl.getAvailableDays("2014-01-01", DateUtil.toString(
					System.currentTimeMillis()));
			if(times == null) {
				try {
					sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				times = mapServiceImpl.getAvailableDays("2014-01-01", DateUtil.toString(
						System.currentTimeMillis()));
			}
			// FETCH_CALENDER is posted either way; the handler tells success from failure by
			// whether htimes is still null.
			if(times == null) {
				LogUtils.d("fetch calender failed");
				mUiHandler.sendEmptyMessage(UIHandler.UI.FETCH_CALENDER);
			}else {
				htimes = new long[times.length];
				for(int i = 0; i < times.length; i++) {
					htimes[i] = DateUtil.toTime(times[i]);
				}			
				// Sorting makes htimes[0] and the last entry the earliest and latest days, which
				// the widget range and the binary search in the confirm button rely on.
				Arrays.sort(htimes);
                // The latest available day becomes the default selection.
                currentDate = DateUtil.toString(htimes[htimes.length-1]);
                mUiHandler.sendEmptyMessage(UIHandler.UI.FETCH_CALENDER);
			}
		}	
	}		
	protected int getLayoutId() {
		return R.layout.activity_main;
	}
	
	class UIHandler extends Handler
	{
		/**
		 * super.dispatchMessage runs first, then each message code is handled here on the UI
		 * thread.
		 */
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case UIHandler.UI.MOVE_TO_COVERAGE:
				String totime = (String) msg.obj;
				// Relies on the background thread having cached the polygon under this key before
				// posting.
				HoledPolygon poly = coverages.get(totime);
				toast("获取成功");
				mapView.setZoomLevel(11);
				mapView.setMapCenter(poly.getGeoCenter());
				break;
			case UIHandler.UI.SHOW_CALENDAR:
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				// currentDate is dash-formatted, so "2015-09-01" gives year 2015, month 9 and day
				// 1.
				year_c = Integer.parseInt(currentDate.split("-")[0]);
				month_c = Integer.parseInt(currentDate.split("-")[1]);
		        day_c = Integer.parseInt(currentDate.split("-")[2]);
				addGridView();
		        calV = new CalendarAdapter(MainAcitvity.this, getResources(), year_c, month_c, day_c);
			    gridView.setAdapter(calV);
			    addTextToTopTextView(topText);
		        calV.notifyDataSetChanged();
				break;
			case UI.LODING:
				progressDialog = PublishProgressDialog.createLoadingDialog(mContext, "正在进行加载...");
				progressDialog.show();
				break;
			case UI.SHOW_CAPTURE_CALENDAR:
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				// Anchors the calendar on the last mtimes entry; each sender posts this message
				// only after it sees mtimes non-null.
				String time = DateUtil.toSlashedString(mtimes[mtimes.length - 1]);
				year_c = Integer.parseInt(time.split("/")[0]);
				month_c = Integer.parseInt(time.split("/")[1]);
				day_c = Integer.parseInt(time.split("/")[2]);
			    addGridView();
		        calV = new CalendarAdapter(MainAcitvity.this, getResources(), year_c,month_c, day_c, mtimes);
			    gridView.setAdapter(calV);
			    addTextToTopTextView(topText);
		        calV.notifyDataSetChanged();
				break;
			case UI.FETCH_CALENDER:	
				if(htimes == null) {
					calenderWidget.getTextView().setText("查询失败");
				}else {
					// Shows the earliest and latest available days, joined by a dash.
					calenderWidgetText = DateUtil.toSlashedString(htimes[0]) + "-" + DateUtil.toSlashedString(htimes[htimes.length -1]);
					calenderWidget.getTextView().setText(calenderWidgetText);
				}
				break;
			default:
				break;
			}		
		}
		
		/**
		 * Message codes for UIHandler; each must be distinct so the switch can tell them apart.
		 */
		class UI
		{
			public static final int LODING = 1003;
			public static final int SHOW_CALENDAR = 1001;
			public static final int SHOW_CAPTURE_CALENDAR = 1002;
			public static final int FETCH_CALENDER = 1006;
			public static final int MOVE_TO_COVERAGE = 1101;
		}
		
	}
	
	
	/**
	 * Writes the bitmap to share/capture.jpeg on external storage at JPEG quality 20, creating the
	 * folder if needed; I/O errors are only logged.
	 */
	public void savePic(Bitmap bitmap)
	{
		File file = new File(Environment.getExternalStorageDirectory().getPath()+"/share");
		if(!file.exists())
		   file.mkdir();
		
        File capture =new File(Environment.getExternalStorageDirectory().getPath()+"/share/capture.jpeg");
        try {
			capture.createNewFile();
			FileOutputStream fos = new FileOutputStream(capture);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}  
   }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Touches on the activity go to the gesture detector, which drives the calendar's fling
		// handling.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		
		return false;
	}

    /**
     * 
     * @param e1        手指按下 时的位置
     * @param e2        手指抬起 时的位置
     * @param velocityX 横向滑动速度
     * @param velocityY 纵向滑动速度
     *
     */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean flag = false;

	    // A null event ends handling with no month change.
	    if (e1 == null || e2 == null)
		  return false;

	    //左滑
		if (e1.getX() - e2.getX() > 120) {
				addGridView();
				jumpMonth++;     // 下一个月
				if (mapView.getZoomLevel() <  11) {
					calV = new CalendarAdapter(this, getResources(), jumpMonth,
					jumpYear, year_c, month_c, day_c,htimes);
				} else {
					calV = new CalendarAdapter(this, getResources(), jumpMonth,
					jumpYear, year_c, month_c, day_c, mtimes);
				}
				gridView.setAdapter(calV);
				addTextToTopTextView(topText);
				flag = true;  
		//右滑
		} else if (e1.getX() - e2.getX() < -120) {	
				addGridView();
				jumpMonth--;     // 上一个月
				if (mapView.getZoomLevel() < 11) {
					calV = new CalendarAdapter(this, getResources(), jumpMonth,
					        jumpYear, year_c, month_c, day_c,htimes);
				} else {
					calV = new CalendarAdapter(this, getResources(), jumpMonth,
					        jumpYear, year_c, month_c, day_c, mtimes);
				}
				gridView.setAdapter(calV);
				addTextToTopTextView(topText);
				flag = true;
  		//下滑
		} else if (e2.getRawY() - e1.getRawY() > 50) {
			if(calendar_layout.getVisibility() == View.VISIBLE)
			 calendar_layout.setVisibility(View.GONE);
			flag = true;
		}
        return flag;		
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e, MotionEvent e1, float distanceX, float distanceY) {
		// Reports every scroll as handled.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

    /**
     * 
     * @param view[显示的布局]
     * 向显示年份月份的TextView中添加数据
     */
	public void addTextToTopTextView(TextView view) {
		// Reads the year and month from the current adapter, so calV must already be set.
		StringBuffer textDate = new StringBuffer();
	    textDate.append(calV.getShowYear()).append("年").append(calV.getShowMonth()).append("月").append("\t");
	    view.setText(textDate);
	    view.setTextColor(Color.WHITE);
	    view.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	
	/**
	 * 触屏某天添加事件监听器
	 */
	private void addGridView() {
		// Called before each adapter change; it looks the grid up again and re-attaches both
		// listeners each time.
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MainAcitvity.this.gestureDetector .onTouchEvent(event);
				// Returning false after feeding the detector lets the grid still handle taps and
				// scrolling.
				return false;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//点击任何一个item,得到这个view的背景色和其颜色值都会发生相应的改变
				calV.setSeclection(position);
				calV.notifyDataSetChanged();

				int startPos = calV.getStartPositon();
				int endPos = calV.getEndPosition();
				// Only positions from startPos − 7 to endPos − 7 update the selected date; other
				// cells only change the highlight.
				if (startPos <= position + 7 && position <= endPos - 7){
					
                String scheduleDay = calV.getDateByClickItem(position).split("\\.")[0];  //这一天的阳历
                // Pads single-digit days, so "5" becomes "05", to match the dash date form used
                // for coverage keys and by DateUtil.
                if(scheduleDay.length() < 2) {
                	scheduleDay = "0" + scheduleDay;
                }
                String scheduleYear = calV.getShowYear();
                String scheduleMonth = calV.getShowMonth();
                currentDate = scheduleYear+"-"+scheduleMonth+"-"+scheduleDay;
                currentTime = DateUtil.toTime(currentDate);
                selected_date.setText(scheduleYear+"/"+scheduleMonth+"/"+scheduleDay);
				}
			}
		});
	}
		
	@ViewInject(R.id.selected_date)
	TextView selected_date;
	@ViewInject(R.id.left_img)//上月
	TextView left_img;
	@ViewInject(R.id.right_img)//下月
	TextView right_img;
	
	/**
	 * Requires helpLayout to be inflated; the old bitmap is recycled before the next one loads.
	 */
	private void setHelpBackground(int imageId){
		if(help_background != null && !help_background.isRecycled()){
			help_background.recycle();
		}
		help_background = BitmapUtil.getBitmap(mContext, imageId);
		ImageView background = (ImageView) helpLayout.findViewById(R.id.back_image);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		background.setImageDrawable(new BitmapDrawable(getResources(),help_background));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Map rendering pauses and resumes with the activity.
		mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates in case a request from onLocationClick is still active.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back closes the calendar first, then the help overlay, and only otherwise counts toward
		// exit. Presses at t and t+1.5 s exit; presses at t and t+2.5 s show the hint again.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==KeyEvent.ACTION_DOWN){	
			if(calendar_layout.getVisibility() == View.VISIBLE) {
				calendar_layout.setVisibility(View.INVISIBLE);
			}else if(helpLayout != null) {
				rootView.removeView(helpLayout);
				helpLayout = null;
				if(help_background != null && !help_background.isRecycled()){
					help_background.recycle();
				}
				mapView.onResume();
			}else {
				if((System.currentTimeMillis() - exitTime) > 2000) {
					toast("再按一次退出程序");	
					exitTime = System.currentTimeMillis();    				
				}else {
					ActiivtyStack.getAcitvityManager().exitApp(mContext);
				}	
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@OnClick(R.id.main_location)
	public void onLocationClick(View view) {
		// Centres on the last known position now, then asks for fixes every 5000 ms until
		// onLocationChanged gets one.
		myLocation.setAsMapCenter();
		request = TencentLocationRequest.create();
        request.setInterval(5000);
	    request.setRequestLevel(0);
		locationManager.requestLocationUpdates(request, this);
	}
	
	@Override

	public void onLocationChanged(TencentLocation location, int error,
			String reason) {
		if(error == TencentLocation.ERROR_OK) {
			LogUtils.d("定位成功");
			// Updates stop after the first good fix, so each tap yields one position.
			locationManager.removeUpdates(this);
			locData.longitude = location.getLongitude();
			locData.latitude = location.getLatitude();
			locData.accuracy = location.getAccuracy();
			myLocation.setData(locData);
			myLocation.setAsMapCenter();
		}else {
			LogUtils.d("定位失败");
		}
		
	}


	@Override
	public void onStatusUpdate(String name, int status, String desc) {
		// Status changes from the location manager are only logged.
		LogUtils.d(desc);		
	}
}
