/*
 * Draws a zoomable, pannable region map on a SurfaceView and turns touches into region selections
 * and overlay button presses, which it reports to an ItemClickListener. The constructor reads zoom
 * preferences and sets up the projection. Unless oldMap is set, it also attaches a scale detector,
 * a touch listener and a RenderThread, which surfaceCreated starts and surfaceDestroyed stops.
 * Touch handlers and public setters only change shared fields such as offsets, scale, selection
 * ids, modes, frameCounter and zoomPending. The render thread compares these with the prev*
 * snapshot taken in drawMap and redraws when they changed within the last second; otherwise it
 * redraws about twice a second, alternating renderMode 2 and 3 so marked regions and tutorial
 * buttons blink. drawMap paints polygons in layer order, then labels, then drawInfoPanel, which
 * builds the overlay button list once and reuses it until refreshOverlay(true) clears it.
 */
package app.track;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import eu.valriza.game.asiamap.ColorIds;
import eu.valriza.game.asiamap.DimenIds;
import eu.valriza.game.asiamap.DrawableIds;
import eu.valriza.game.asiamap.GameMap;
import eu.valriza.game.asiamap.StringIds;
import eu.valriza.game.asiamap.TMApplication;
import eu.valriza.game.asiamap.TextPaginator;

import settings.AppPreferences;
import model.LabelItem;
import widgets.MapButton;
import image.ResourceBitmapDecoder;
import widgets.Tutorial;
import widgets.Tutorial.TutorialType;
import util.BitmapLoader;
import util.DateFormats;
import util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Surface View class
 */
public class MapView extends SurfaceView
{
	// Constants
	public static int MODE_SELECT = 1;  // modes
	public static int MODE_CONQUER = 2;
	public static int MODE_PAN = 3;
	
	/**
	 * SELECT_TYPE values are passed as modeParam to applySelectionMode. Types A and B mark the
	 * selected region with ENTRY_TYPE_A, and types B and C mark its neighbours with ENTRY_TYPE_D.
	 */
	public static int SELECT_TYPE_A = 1;  // select type0
	public static int SELECT_TYPE_B = 2;  // select type1
	public static int SELECT_TYPE_C = 3;  // select type2
	
	/**
	 * ENTRY_TYPE values are region states written by applySelectionMode and read by drawPolygons
	 * in select mode. State 0 means unmarked, and resetSelection returns regions to it.
	 */
	public static int ENTRY_TYPE_A = 1;  // polygon status
	public static int ENTRY_TYPE_B = 2;
	public static int ENTRY_TYPE_C = 3;
	public static int ENTRY_TYPE_D = 4;
	
	// Private Vars  ***********************************************************
	private TMApplication app;  // data
	private int themeId;
	/**
	 * Static, so the title passed to the most recent constructor is shared by every MapView
	 * instance; drawInfoPanel prints it in the top bar.
	 */
	public static String mapTitle = "";
	/**
	 * ACTION_MOVE treats up to 20 px on each axis as no movement, while ACTION_UP accepts a tap
	 * only when both distances are below 20 px.
	 */
	private final int tapSlop;  // tolerance (px)
	private final int labelOffset;
	private ItemClickListener itemClickListener = null;
	/**
	 * downPoint starts at the press position but is moved to each move point, so drag steps in
	 * ACTION_MOVE are per event. clickPoint keeps the press position for the tap and drag-start
	 * tests.
	 */
	private PointF downPoint = new PointF();  // main points
	private PointF clickPoint = new PointF();
	private PointF lastMovePoint = new PointF();
	/**
	 * A value of 0 forces the render thread to draw on its next pass. refreshOverlay and
	 * restoreView reset it, and each active draw increments it.
	 */
	private long frameCounter = 0;
	private boolean hintShown = false;
	private long lastClickTime;
	/**
	 * Region id hit on ACTION_DOWN, 0 for none. It is drawn in the pressed colour and becomes
	 * selectedPolygon when the touch ends as a tap.
	 */
	private long pressedPolygon = 0;
	/**
	 * Snapshot of pressedPolygon, selectedPolygon and selectedIndex taken by drawMap; the render
	 * thread redraws when the live values differ from it.
	 */
	private long prevPolygon = 0;
	private long prevSelectedPolygon = 0;
	private int prevModeShow = 0;
	private long selectedPolygon = 0;
	private long lastZoomTime;
	/**
	 * Percentages shown in the values panel; setProgress1 and setProgress2 clamp them to 0–100.
	 */
	private int progress1 = 0;
	private int progress2 = 0;
	/**
	 * Active interaction mode (MODE_SELECT, MODE_CONQUER or MODE_PAN). It decides region marking,
	 * fill colours, which mode button is highlighted and which button groups are shown.
	 */
	private int modeType = 0;
	/**
	 * modeParamX is the select type handed to applySelectionMode; modeParamY picks the turn stamp
	 * passed to the overlay.
	 */
	private int modeParamX = 0;
	private int modeParamY = 0;
	private int cachedMeasuredHeight = 0;
	private int cachedMeasuredWidth = 0;
	/**
	 * 1 turns on status mode: the status and level buttons get texts, and the status icon follows
	 * polygonSelectedStatus.
	 */
	private int statusMap = 0;
	/**
	 * With 0, tap reports take the owner code from the selected unit's owner session. With any
	 * other value they use countryCode. Values 0 and 1 also pick the status button icon.
	 */
	private int polygonSelectedStatus = 0; 
	/**
	 * 1 shows the values panel and values-group buttons; 0 lets tutorial-group buttons be pressed.
	 */
	private int showValues = 0;
	/**
	 * Also selects the level text of the second bar (0, 1 or 2), and is sent with each reported
	 * tap.
	 */
	private int configureFlag = 0;  // action to do on big buttons
	private boolean drawLabels = true;
	/**
	 * Zoom thresholds read from preferences, compared as percentages with scale*100. A value of 0
	 * selects the automatic rule in drawMap and drawPolygonLabel.
	 */
	private int flagZoomLevel = 0;
	private int nameZoomLevel = 0;
	private int borderZoomLevel = 0;
	/**
	 * Recomputed by drawMap each frame: 1 draws country borders with full owner colours, 0 hides
	 * borders and dims country fills.
	 */
	private int labelMode = 1;
	private Context context;
	private BitmapCache bitmapCache = null;
	private MapProjection mapData;
	private GameMap mapModel;
	/**
	 * Code of the selected country, empty for none. With none, the overlay shows no country flag.
	 */
	private String countryCode = "";
	/**
	 * Lane found for countryCode by setCountrySelection. The tap handler compares its id with the
	 * tapped region's owner.
	 */
	private Lane selectedPolygonData = null;
	/**
	 * Guards against a second ACTION_DOWN while a touch is in progress.
	 */
	private boolean touchActive = false;
	/**
	 * Id of the button pressed in the current touch, 0 for none. While non-zero it blocks region
	 * hits and dragging; it is reported and reset on ACTION_UP.
	 */
	private int selectedIndex = 0;
	/**
	 * Overlay buttons as MapButton objects. drawInfoPanel builds them when the list is empty,
	 * ACTION_DOWN hit-tests them, and refreshOverlay(true) clears them.
	 */
	public ArrayList items = new ArrayList();
	private int iconWidth;
	private int iconHeight;
	private int labelWidth;
	private int labelHeight;
	/**
	 * Set by scaleIconSizes after its single pass, so the size correction is applied once.
	 */
	private boolean iconSizesScaled;
	private int modeMapShow = MapButton.MAP_LEVEL_DEFAULT;
	private int modeFlagShow = MapButton.FLAG_LEVEL_PANEL;
	private int mapLayer = MapButton.LAYER_DEFAULT;
	/**
	 * City units looked up by code at construction. On each frame, drawMap measures the span
	 * between the regions of A and B into fitScale, and the span of C with itself into fitScaleY.
	 */
	private CityUnit thumbnailA = null;
	private CityUnit thumbnailB = null;
	private CityUnit thumbnailC = null;
	private MapRegion tutorialPolygon = null;
	/**
	 * thresholdB and thresholdC gate the SET and VALUES buttons against playerRank when the
	 * buttons are built.
	 */
	private int thresholdA = 0;
	private int thresholdB = 0;
	private int thresholdC = 0;
	private int playerRank = 0;
	private Tutorial tutorial = new Tutorial();
	private int darkMode = 0;
	/**
	 * Set by setCountrySelection and restoreView; the render thread then centres on the selected
	 * region during its next active pass and clears it.
	 */
	private boolean pendingCenter = false;
	
	//Touch handling
	public float panX = 0f, panY = 0f;
	/**
	 * True between onScaleBegin and onScaleEnd. It lets the render thread draw while the pan point
	 * differs from the last drawn one.
	 */
	public boolean scaling = false;
	/**
	 * Accumulated from drag steps and corrected by applyZoomAdjust. updateMatrix applies it after
	 * the pan translation.
	 */
	public float offsetX = 0f; // Pan offset during drag
	public float offsetY = 0f; // Pan offset during drag
	/**
	 * Values as of the last drawMap call. The render thread uses them to detect change, and
	 * applyZoomAdjust uses them as the "before" state of a zoom.
	 */
	private float prevOffsetX = 0f;
	private float prevOffsetY = 0f;
	private float prevScale = 5f;
	private float prevPanX = 0f;
	private float prevPanY = 0f;
	/**
	 * drawMap switches drawMode to 1 at a scale at or above this value and to 2 below it.
	 */
	private float scaleThreshold1 = 10f; //used with darkmode 1
	private float scaleThreshold2 = 50.1f; //used with darkmode 1
	private float labelScaleLimit = 10f;
	private float dragDeltaX = 0f;
	private float dragDeltaY = 0f;
	/**
	 * Non-zero while a two-finger gesture is active; it is first set to the x position of the
	 * first two-pointer move. It blocks panning and is cleared on ACTION_UP or on the first
	 * single-pointer move.
	 */
	private float pinchDelta = 0f;
	private float minScale = 0.1f; //minimum scale for zoom (1 = 100%)
    private float maxScale = 1000.0f;    // Maximum zoom level
    public float scale = 5.0f;           // Current zoom scale
	/**
	 * Latest per-event scale factor from the detector. The touch listener reports it while two
	 * pointers move.
	 */
	private float zoomFactor = 1f;
	/**
	 * Base stroke width; drawPolygons doubles it for the selected country or area and adds
	 * scale/maxScale.
	 */
	public float borderWidth = 1f;  // base stroke width of borders
	/**
	 * Set by zoomBy together with zoomPivotX, zoomPivotY and zoomTargetScale. The render thread
	 * applies them at the start of its next pass and clears the flag; until then zoomBy drops new
	 * requests.
	 */
	private boolean zoomPending = false;
	private float zoomPivotX=0f;
	private float zoomPivotY=0f;
	private float zoomTargetScale=0f;
	
	private boolean touchMoved = false;
	/**
	 * 1 draws and hit-tests with getBorders geometry, 2 with getIsoBorders; drawMap picks it from
	 * the scale.
	 */
	private int drawMode = 1;
	private ScaleGestureDetector scaleDetector;
	/**
	 * fitScale and fitScaleY are recomputed by drawMap each frame from the reference city units.
	 */
	private float fitScale = 0f;
	private float fitScaleY = 0f;
	private RenderThread renderThread;
	/**
	 * Lets the idle render loop keep redrawing a selected region so it blinks. It is set on
	 * selection and restore, and cleared on deselection.
	 */
	private boolean needsRefresh = false;
	/**
	 * Blink phase passed to drawMap. The idle loop toggles it between 2 and 3, and selection code
	 * resets it to 2.
	 */
	private int renderMode = 2;
	private SurfaceHolder surfaceHolder;
	
	// Logic
	public MapView(Context context, Activity activity, GameMap initialMap, String iconFilename, float scale, float offsetX, float offsetY, boolean oldMap, int darkMode, float panX, float panY, String polygonName, int themeId, int mapShow, int flagShow, int performanceA, int playerRank, int performanceB, int performanceC, boolean drawLabels)
	{
		super(context);
		
		// Tap tolerance and label offset are fixed pixel values and are not scaled by density.
		tapSlop = 20;
		labelOffset = 50;
		
		// Any exception during setup is swallowed, leaving the remaining fields at their defaults.
		try
		{					
			this.context = context;
			
			// Initialize data
			app = (TMApplication) activity.getApplication();			
			this.themeId = themeId;
			this.scale = scale;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.darkMode = darkMode;			
			this.panX = panX;
			this.panY = panY;		

			prevPanX = panX;
			prevPanY = panY;
			prevOffsetX = offsetX;
			prevOffsetY = offsetY;
			
			mapTitle = polygonName;				
			lastZoomTime = DateFormats.getActualTimeD();
			
			// The three zoom preferences are stored as text. If any one fails to parse, all three
			// fall back to 0, the automatic behaviour.
			AppPreferences appPreferences = new AppPreferences(context);
			String flagZoomText = appPreferences.getString(AppPreferences.KEY_FLAG_ZOOM, "0");
			String nameZoomText = appPreferences.getString(AppPreferences.KEY_NAME_ZOOM, "0");
			String borderZoomText = appPreferences.getString(AppPreferences.KEY_BORDER_ZOOM, "0");
			try
			{
				flagZoomLevel = ImageUtils.parseInt(flagZoomText);
				nameZoomLevel = ImageUtils.parseInt(nameZoomText);
				borderZoomLevel = ImageUtils.parseInt(borderZoomText);
			}
			catch (Exception e)
			{
				flagZoomLevel = 0;
				nameZoomLevel = 0;
				borderZoomLevel = 0;				
			}

			// These locals hold raw pixel sizes; the fields of the same names receive them divided
			// by density below.
			int iconWidth = this.context.getResources().getDimensionPixelSize(DimenIds.ICON_WIDTH);
			int iconHeight = this.context.getResources().getDimensionPixelSize(DimenIds.ICON_HEIGHT);
			int labelWidth = this.context.getResources().getDimensionPixelSize(DimenIds.LABEL_WIDTH);
			int labelHeight = this.context.getResources().getDimensionPixelSize(DimenIds.LABEL_HEIGHT);				
			
			modeMapShow = mapShow;
			modeFlagShow = flagShow;
			thresholdA = performanceA;
			thresholdB = performanceB;
			thresholdC = performanceC;
			this.playerRank = playerRank;
			this.drawLabels = drawLabels;
			
			// Scale icons according to display density
			DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
			float density = displayMetrics.density;
			// Pixel sizes are divided by density; for example, 48 px at density 2.0 gives 24.
			// scaleIconSizes may enlarge them later, once the view height is known.
			this.iconWidth = (int) (iconWidth / density);
			this.iconHeight = (int) (iconHeight / density);
			this.labelWidth = (int) (labelWidth / density);
			this.labelHeight = (int) (labelHeight / density);				
			iconSizesScaled = false;				
			// Without oldMap, a ScaleGestureDetector feeds zoomFactor and scaling. Old maps get
			// neither the detector nor the render thread and touch listener created below.
			if (!oldMap)
				 scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			
			// Cached bitmaps are cleared before this view starts filling the cache through
			// getIconBitmap and getPolygonBitmap.
			bitmapCache = BitmapCache.getInstance();
			bitmapCache.clear();				
			
			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;
			
			// The projection is sized to the display in pixels, not to the view, and takes the map
			// extent from the model.
			mapData = new MapProjection(context, screenWidth, screenHeight);
			mapData.setMapSize(initialMap.getMapSizeX(), initialMap.getMapSizeY());
			mapData.setDrawMode(drawMode);
			mapModel = initialMap;	
			
			// drawMap reads these three units on every frame to compute fitScale and fitScaleY.
			thumbnailA = initialMap.getCityUnitByCode("L_TH24");			
			thumbnailB = mapModel.getCityUnitByCode("L_TH16");			
			thumbnailC = mapModel.getCityUnitByCode("L_TH03");		
			
			// Select dummy
			resetSelection(0, 0);
			
			// The callbacks below reach renderThread through the field, which surfaceDestroyed
			// replaces with a new, unstarted thread.
			if (!oldMap)
			{
				renderThread = new RenderThread(getHolder(), this);
				surfaceHolder = getHolder();
				surfaceHolder.addCallback(new SurfaceHolder.Callback()
				{
					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
					{
						// There is no need to do something here
					}
					
					@Override
					public void surfaceCreated(SurfaceHolder holder)
					{
						// The tick is refreshed right before start, so the first passes count as
						// recent and draw at once.
						renderThread.setRunning(true);
						renderThread.setLastTick(DateFormats.getActualTimeD());					
						renderThread.start();
					}
					
					@Override
					public void surfaceDestroyed(SurfaceHolder holder)
					{
						// setRunning(false) ends the loop after its current pass. join waits up to
						// 1000 ms per try, and the loop repeats only if join throws. A thread starts
						// only once, so a fresh one waits for the next surfaceCreated.
						boolean retry = true;
						renderThread.setRunning(false);
						while (retry)
						{
							try
							{
								renderThread.join(1000);
								retry = false;
							}
							catch (Exception e)
							{
							}
						}
						renderThread = new RenderThread(getHolder(), MapView.this);
					}
				});			
				
				setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{					
						// The detector sees each event first, so zoomFactor is already up to date
						// when the MOVE branch reports it.
						scaleDetector.onTouchEvent(event);
						
						try
						{
							// Only the first pointer's position is used for hit tests and drags.
							PointF p = new PointF(event.getX(0), event.getY(0));
							int action = event.getAction() & MotionEvent.ACTION_MASK;
							
							switch (action)
							{
								case MotionEvent.ACTION_DOWN:
								{
									// A second ACTION_DOWN during an active touch is ignored.
									// touchActive is released on ACTION_UP or ACTION_POINTER_UP.
									if (touchActive)
									{
										return true;
									}
									touchActive = true;
									
									pressedPolygon = 0;
									downPoint.set(p.x, p.y);
									clickPoint.set(downPoint.x, downPoint.y);									
									
									// Buttons are hit-tested before regions. The first candidate
									// whose bounds strictly contain the point sets selectedIndex,
									// and that suppresses region hits and dragging for this touch.
									for (int i=0; i<items.size(); i++)
									{
										MapButton mb = (MapButton) items.get(i);			
										
										// A button is a candidate when it is enabled and its mode
										// is always shown, belongs to the values panel, or is
										// above modeMapShow. The group checks below then decide
										// whether it is currently pressable.
										if ((mb.mode == MapButton.MODE_ALWAYS || mb.mode == MapButton.MODE_VALUES || mb.mode > modeMapShow) && mb.enabled)  // last mode for configuration		
										{
											boolean sufficientSpace = mb.group == MapButton.GROUP_BASIC;
											if (mb.group == MapButton.GROUP_VALUES && showValues == 1)
												sufficientSpace = true;
											if (mb.group == MapButton.GROUP_TUTORIAL && showValues == 0 && !tutorial.isInactive())
												sufficientSpace = true;
											// Non-basic buttons also qualify when their panel is
											// showing and their group matches the active modeType
											// or is GROUP_ALWAYS.
											if (mb.group != MapButton.GROUP_BASIC && ((mb.group == MapButton.GROUP_VALUES && showValues == 1) || (mb.group == MapButton.GROUP_TUTORIAL && showValues == 0))
													&& ((modeType == MODE_SELECT && mb.group == MapButton.GROUP_SELECT) || (modeType == MODE_CONQUER && mb.group == MapButton.GROUP_CONQUER) || (modeType == MODE_PAN && mb.group == MapButton.GROUP_PAN) || mb.group == MapButton.GROUP_ALWAYS))  
											{
												sufficientSpace = true;
											}
											if (showValues == 1 && mb.id == MapButton.ID_MAP && mapLayer == MapButton.LAYER_LOG)  // only 1 allowed at once
												sufficientSpace = false;
											
											if (sufficientSpace && p.x > mb.left && p.x < mb.right && p.y > mb.top && p.y < mb.bottom)  // icon selected
											{
												selectedIndex = mb.id;
												break;
											}
										}										
									}	
									
									// Regions are searched in three passes, and the first positive
									// hitTest wins. Pass one covers regions off layer 0 that are
									// not ocean, neutral, area or special. Pass two covers
									// selectable regions off layer 1 of the same kinds. Pass three
									// runs only if nothing was hit and covers selectable regions
									// that are not ocean, country, area or special.
									if (selectedIndex == 0)  // search polygons to determine click target
									{										
										for (int i=0; i<mapData.regions.size(); i++)  // regular zones first
										{
											MapRegion region = (MapRegion) mapData.regions.get(i);												
											
											if (pressedPolygon != 0)
												break;
											
											if (region.getLayer() == 0 || region.getType() == GameMap.TYPE_OCEAN || region.getType() == GameMap.TYPE_NEUTRAL || region.getType() == GameMap.TYPE_AREA || region.getType() == GameMap.TYPE_SPECIAL)
											{
												continue;
											}	
											
											// contains is the coarse test; hitTest then checks
											// against the current drawMode geometry, and only a
											// positive key counts as a hit.
											if (region.contains(p.x, p.y))
											{   
												long key = region.hitTest(drawMode, p.x, p.y);
												
												if (key > 0)
												{													
													pressedPolygon=key;
													break;
												}												
											}							
										}										
										
										for (int i=0; i<mapData.regions.size(); i++)  // exceptions second
										{
											MapRegion region = (MapRegion) mapData.regions.get(i);												
											
											if (pressedPolygon != 0)
												break;
											
											if (region.getLayer() == 1 || region.isSelectable() == 0 || region.getType() == GameMap.TYPE_OCEAN || region.getType() == GameMap.TYPE_NEUTRAL || region.getType() == GameMap.TYPE_AREA || region.getType() == GameMap.TYPE_SPECIAL)
											{
												continue;
											}	
											
											if (region.contains(p.x, p.y))
											{   
												long key = region.hitTest(drawMode, p.x, p.y);
												
												if (key > 0)
												{													
													pressedPolygon=key;
													break;
												}												
											}							
										}										
										
										if (pressedPolygon == 0)
										{
											for (int i=0; i<mapData.regions.size(); i++)  // neutral tiles third
											{
												MapRegion region = (MapRegion) mapData.regions.get(i);												
												
												if (pressedPolygon != 0)
													break;
												
												if (region.isSelectable() == 0 || region.getType() == GameMap.TYPE_OCEAN || region.getType() == GameMap.TYPE_COUNTRY || region.getType() == GameMap.TYPE_AREA || region.getType() == GameMap.TYPE_SPECIAL)
												{
													continue;
												}	
												
												if (region.contains(p.x, p.y))
												{   
													long key = region.hitTest(drawMode, p.x, p.y);
													
													if (key > 0)
													{													
														pressedPolygon=key;
														break;
													}												
												}							
											}
										}
									}
									
									// Press time for the 600 ms tap limit checked in ACTION_UP.
									lastClickTime = DateFormats.getActualTimeD();
									break;
								}
								case MotionEvent.ACTION_MOVE:
								{
									lastMovePoint.set(p.x, p.y);
									
									// Distance is measured from the press position, so a slow
									// drift past 20 px still turns the touch into a drag.
									int xdiff = (int) Math.abs(p.x - clickPoint.x);
									int ydiff = (int) Math.abs(p.y - clickPoint.y);
									boolean noMove = xdiff <= tapSlop && ydiff <= tapSlop;
									
									if (selectedIndex == 0 && !noMove)  // no button action and no tap
									{
										if (!touchMoved)
										{
											// The step is measured since the previous move event,
											// because downPoint is moved to each move point at the
											// end of this case. The first single-pointer move
											// after a pinch clears pinchDelta and uses a zero
											// step, so the map does not jump.
											if (event.getPointerCount() == 1 && pinchDelta != 0f)
											{
												pinchDelta = 0f;
												dragDeltaX = 0f;
												dragDeltaY = 0f;
											}
											else if (event.getPointerCount() >= 2 && pinchDelta == 0f)
											{
												dragDeltaX = lastMovePoint.x - downPoint.x;
												dragDeltaY = lastMovePoint.y - downPoint.y;
											}
											else
											{
												dragDeltaX = lastMovePoint.x - downPoint.x;
												dragDeltaY = lastMovePoint.y - downPoint.y;
											}
											
											// Scale pinch
											if (event.getPointerCount() >= 2)
											{
												if (pinchDelta == 0f)
													pinchDelta = lastMovePoint.x;
												touchMoved = true;
											}
											
											// update offset
											float xOffsetMax = MapView.this.getMeasuredWidth();
											float minX = mapData.getMinX();
											float maxX = mapData.getMaxX();
											float yOffsetMax = MapView.this.getMeasuredHeight();
											float minY = mapData.getMinY();
											float maxY = mapData.getMaxY();
											
											if (pinchDelta == 0f)
											{
												// Example: view width 1000, minX −50, maxX 900 and a
												// step of −30 give left −60 and right 890. That is
												// minXOutsideLeft, which is not in the leftward
												// list, so the step is dropped.
												float left = dragDeltaX + minX + 20.0F;
												float right = dragDeltaX + maxX + 20.0F;
												float top = dragDeltaY + minY + 50.0F;
												float bottom = dragDeltaY + maxY + 50.0F;
												
												boolean maxXInsideScreen = left >= 0 && left < xOffsetMax && right >= 0 && right < xOffsetMax;  // total inside view
												boolean minXOutsideLeft = left < 0 && left < xOffsetMax && right >= 0 && right < xOffsetMax;
												boolean maxXOutsideRight = left >= 0 && left < xOffsetMax && right >= 0 && right >= xOffsetMax;
												boolean minXOutsideLeftMove = left < 0 && left < xOffsetMax && right >= 0 && right >= xOffsetMax;
												boolean minXAfterLeftMove = left < 0 && left < xOffsetMax && right < 0 && right < xOffsetMax;
												boolean maxXAfterRightMove = left >= 0 && left >= xOffsetMax && right >= 0 && right >= xOffsetMax;
												boolean minYInsideScreen = top >= 0 && top < yOffsetMax && bottom >= 0 && bottom < yOffsetMax;
												boolean maxYOutsideTop = top < 0 && top < yOffsetMax && bottom >= 0 && bottom < yOffsetMax;
												boolean minYOutsideBottom = top >= 0 && top < yOffsetMax && bottom >= 0 && bottom >= yOffsetMax;
												boolean maxYOutsideTopMove = top < 0 && top < yOffsetMax && bottom >= 0 && bottom >= yOffsetMax;
												boolean minYAfterBottomMove = top < 0 && top < yOffsetMax && bottom < 0 && bottom < yOffsetMax;
												boolean maxYAfterTopMove = top >= 0 && top >= yOffsetMax && bottom >= 0 && bottom >= yOffsetMax;
												
												// When the shifted extent would lie wholly beyond
												// one edge, the listener receives id 1000001 with
												// zeroed values; the offset rules below still run.
												if (minXAfterLeftMove || maxXAfterRightMove || minYAfterBottomMove || maxYAfterTopMove)  // map left the view
													itemClickListener.onItemClick(null, 1000001, false, false, 0, 0, 0, 0, "", "", 0, 0);											
												
												// Leftward steps are accepted only when the map is
												// inside the view, overflows the right edge, spans
												// the whole view or lies wholly to the right.
												// Rightward steps mirror this, and the Y axis
												// follows the same pattern for up and down.
												if (dragDeltaX < 0)  // drag left
												{	
													if (maxXInsideScreen || maxXOutsideRight || minXOutsideLeftMove || maxXAfterRightMove)  // restrict dragging limits for X axis
														MapView.this.offsetX += dragDeltaX;											
												}
												else if (maxXInsideScreen || minXOutsideLeft || minXOutsideLeftMove || minXAfterLeftMove)
												{
													MapView.this.offsetX += dragDeltaX;
												}									
												
												if (dragDeltaY < 0)  // drag up
												{															
													if (minYInsideScreen || minYOutsideBottom || maxYOutsideTopMove || maxYAfterTopMove)  // restrict dragging limits for Y axis
														MapView.this.offsetY += dragDeltaY;								
												}
												else if (minYInsideScreen || maxYOutsideTop || maxYOutsideTopMove || minYAfterBottomMove)
												{
													MapView.this.offsetY += dragDeltaY;
												}
											}
										}

										// Scale pinch
										if (event.getPointerCount() >= 2)
										{
											// The pinch is reported with id 1 for a factor above 1
											// and id 2 below 1; a factor of exactly 1 sends
											// nothing. The scale itself is not changed here.
											int zoomIn = zoomFactor > 1f ? 1 : 3;
											int modeId = zoomFactor < 1f ? 2 : zoomIn;
											if (zoomFactor != 1f)
												itemClickListener.onItemClick(null, modeId, true, false, zoomFactor, statusMap, selectedPolygon, polygonSelectedStatus, "", "", showValues, configureFlag);
										}	
									}

									// Moving downPoint here makes the next event's step relative
									// to this one.
									downPoint.set(lastMovePoint.x, lastMovePoint.y);
									break;
								}
								case MotionEvent.ACTION_UP:
								{
									int xdiff = (int) Math.abs(p.x - clickPoint.x);
									int ydiff = (int) Math.abs(p.y - clickPoint.y);
									long pressDuration = DateFormats.getActualTimeD() - lastClickTime;
									
									// A tap needs under 20 px on both axes from the press point
									// and under 600 ms. Other touches only reset the per-touch
									// state below.
									if (xdiff < tapSlop && ydiff < tapSlop && pressDuration < 600) // click action
									{		
										if (pressedPolygon != 0)  // item selected
										{
											long previousSelection = selectedPolygon;
											resetSelection(0, 0);
											
											// Tapping the region that is already selected, or any
											// region while the previous selection id is negative,
											// clears the selection. Any other pressed region
											// becomes selected and is marked by
											// applySelectionMode; resetSelection has just cleared
											// all marks.
											if (previousSelection != 0 && (previousSelection <= 0 || previousSelection == pressedPolygon))  // click over same item => deselect
											{
												selectedPolygon = 0;
												pressedPolygon = 0;	
												needsRefresh = false;
												refreshOverlay(false);
											}
											else  // select
											{											
												selectedPolygon = pressedPolygon;
												needsRefresh = true;
												renderMode = 2;
												applySelectionMode(modeType, modeParamX);
											}	
										}
										else if (selectedPolygon > 0 && selectedIndex == 0)  // deselect region
										{
											// A tap on empty map with no button pressed clears a
											// positive selection.
											selectedPolygon = 0;
											pressedPolygon = 0;	
											needsRefresh = false;
											refreshOverlay(false);
										}																	
										
										// performClick runs for each tap, whether on a button, a
										// region or empty map, before the listener is notified.
										v.performClick();
										
										// update selected items
										String regionCode = "";
										String ownerCode;
										long ownerId;
										
										// With status 0, the owner code comes from the selected
										// unit's owner session, or from countryCode when nothing
										// is selected. With other statuses it is countryCode. The
										// check below may still replace it.
										if (polygonSelectedStatus == 0)  // parent zone
										{
											if (selectedPolygon > 0)
											{
												CityUnit region = mapModel.getCityUnit(selectedPolygon);												
												regionCode = region.getInfo().getCode();
												ownerCode = mapModel.getSessionByOwner(region.getOwnerId()).getInfo().getCode();	
												ownerId = region.getOwnerId();
											}
											else
											{
												ownerCode = countryCode;												
												regionCode = "";
												ownerId = 0;
											}
										}	
										else  // sublayers
										{
											if (selectedPolygon > 0)
											{
												CityUnit region = mapModel.getCityUnit(selectedPolygon);												
												regionCode = region.getInfo().getCode();												
												ownerId = region.getOwnerId();
											}
											else
												ownerId = 0;
											ownerCode = countryCode;
										}
										
										// When labels are off and the tapped region's owner is the
										// current country selection, the owner code is replaced by
										// the code of lane L_LX, if that lane exists.
										if (!drawLabels && selectedPolygonData != null && selectedPolygonData.getInfo().getId() == ownerId)
										{
											Lane lane = mapModel.getLaneByCode("L_LX");
											if (lane != null)
												ownerCode = lane.getInfo().getCode();											
										}
										
										// The tap is reported with selectedIndex (0 when a region
										// or empty map was tapped), the mode state and the codes
										// worked out above.
										itemClickListener.onItemClick(null, selectedIndex, false, true, zoomFactor, statusMap, selectedPolygon, polygonSelectedStatus, regionCode, ownerCode, showValues, configureFlag);										
									}										
									
									// Per-touch state is cleared after each ACTION_UP, tap or not,
									// so the next touch starts with no pressed region or button.
									pinchDelta = 0f;
									pressedPolygon = 0;
									selectedIndex = 0;									
									touchActive = false; // Touch over	
									break;
								}								
								case MotionEvent.ACTION_POINTER_UP:
								{																	
									// Lifting an extra finger releases the touch guard without
									// clearing pinch or button state.
									touchActive = false;
									break;
								}
							}
						}
						catch (Exception e)
						{
						}
						
						// Each touch event refreshes the tick, keeping the render loop in its
						// active branch for the next second.
						renderThread.setLastTick(DateFormats.getActualTimeD());
						
						return true;
					}
				});
				
				renderThread.setLastTick(DateFormats.getActualTimeD());
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Scale listener
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			try
			{
				// getScaleFactor is the ratio since the previous scale event, so zoomFactor
				// describes only the latest step, not the whole gesture.
				zoomFactor = detector.getScaleFactor();
			}
			catch (Exception e)
			{
			}
						
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// While scaling is true, the render thread draws even if the pan point has changed
			// since the last frame.
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			try
			{
				scaling = false;
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Draw main screen layouts and buttons
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{					
			// The render thread calls this method, and renderMode is passed as the blink phase.
			drawMap(canvas, false, renderMode);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Refresh overlays on view
	 * @param refresh
	 */
	public void refreshOverlay(boolean refresh)
	{
		// Clearing items makes drawInfoPanel rebuild every button with current texts on the next
		// frame, and frameCounter 0 forces that frame.
		if (refresh)
			items.clear();
		// Old maps have no render thread.
		if (renderThread != null)
			renderThread.setLastTick(DateFormats.getActualTimeD());
		frameCounter = 0;
	}	
	
	@Override
	public boolean performClick()
	{
		super.performClick();
		return true;
	}	
	
	/**
	 * Set map rotation
	 * @param rotation
	 */
	public void setRotation(int rotation)
	{
		mapData.setRotation(rotation);
	}
	
	/**
	 * Set base label data based on country list input
	 * @param countries
	 */
	public void setPolygonNames(List countries, int performanceA, int playerRank, int performanceB, int performanceC, boolean debugFlag)
	{
		// The local name is stored only when debugFlag is true; otherwise the plain name is used.
		// The new thresholds affect the SET and VALUES buttons only when they are rebuilt, hence
		// refreshOverlay(true).
		for (int i=0; i<countries.size(); i++)
		{
			LabelItem region = (LabelItem) countries.get(i);
			String name = region.getLocalName();
			
			if (!debugFlag)
				name = region.getName();
			
			mapModel.setCountryName(region.getCode(), name);
		}

		thresholdA = performanceA;
		thresholdB = performanceB;
		thresholdC = performanceC;
		this.playerRank = playerRank;
		
		refreshOverlay(true);
	}
	
	/**
	 * Update country data depending on action type
	 */
	public void updateCountryData(String code, String value, int action, int performanceA, int playerRank, int performanceB, int performanceC, boolean refreshView, List list)
	{
		// One model field changes per call, and an unknown action only updates thresholds. Buttons
		// see the new thresholds only when refreshView rebuilds them.
		if (action == MapButton.ACTION_NAME)
			mapModel.setCountryName(code, value);
		else if (action == MapButton.ACTION_DESCRIPTION)
			mapModel.setCountryDescription(code, value);
		else if (action == MapButton.ACTION_LIST)
			mapModel.setCountryList(value, list);
		
		thresholdA = performanceA;
		thresholdB = performanceB;
		thresholdC = performanceC;
		this.playerRank = playerRank;
		
		refreshOverlay(refreshView);
	}
	
	/**
	 * Event to call when item is clicked
	 * @param listener
	 */
	public void setOnItemClickListener(ItemClickListener listener)
	{		
		itemClickListener = listener;
	}
	
	/**
	 * Add single log item
	 * @param item
	 */	
	public void addItem(Lane item, int availableRoutes)
	{
		if (item != null)
		{
			// The event copies id, code and name from the template registered for the lane's code,
			// with availableRoutes as its value. The values panel shows the newest entries that
			// fit.
			MapEvent eventSource = mapModel.getEventTemplate(item.getInfo().getCode());
			MapEvent eventData = new MapEvent(eventSource.getId(), eventSource.getCode(), eventSource.getName(), availableRoutes);
			mapModel.getLogEvents().add(eventData);
		}		
	}
	
	/**
	 * Clear all map items
	 */
	public void clearItems()
	{
		mapModel.getLogEvents().clear();
	}
	
	/**
	 * Set status
	 * @param code
	 * @param availableRoutes
	 */
	public void setItemStatus(String code, int availableRoutes)
	{
		// Only the first event with a matching code is updated; with no match the log is
		// unchanged.
		for (int i=0; i<mapModel.getLogEvents().size(); i++)  // search for item
		{
			MapEvent item = (MapEvent) mapModel.getLogEvents().get(i);			
			if (item.getCode().equals(code))
			{
				item.setValue(availableRoutes);
				break;
			}
		}
	}	
	
	/**
	 * Set map layer
	 * @param mapIndex
	 */
	public void setMapLayer(int mapIndex, boolean refreshView)
	{
		// An index of 0 keeps the current layer, so a caller can request a refresh without
		// changing the layer.
		if (mapIndex != 0)
			mapLayer = mapIndex;		
		if (refreshView)
			refreshOverlay(false);
	}
	
	/**
	 * Set status map enable/disable
	 * @param statusMap
	 */
	public void setStatusMap(int statusMap, boolean refreshView)
	{		
		// Changing status resets the selection status to 0, and turning status off also drops the
		// country selection.
		this.statusMap = statusMap;
		polygonSelectedStatus = 0;
		
		if (statusMap == 0)
		{
			countryCode = "";
			selectedPolygonData = null;
		}
		
		if (refreshView)
			refreshOverlay(true);
	}
	
	/**
	 * Set selected country code and its selection status
	 */
	public void setCountrySelection(String code, int status, boolean refreshView, boolean resetRender, boolean center)
	{
		countryCode = code;
		// An empty code leaves selectedPolygonData at its previous lane. Centring is deferred to
		// the render thread through pendingCenter.
		if (!code.equals(""))
			selectedPolygonData = mapModel.getLaneByCode(countryCode);
		polygonSelectedStatus = status;
		selectedPolygon = 0;
		pressedPolygon = 0;
		
		if (resetRender)
			renderMode = 2;
		if (refreshView)
			refreshOverlay(false);
		if (center)
			pendingCenter = true;
	}
	
	/**
	 * Get polygon selected status
	 * @return
	 */
	public int getPolygonSelectedStatusMap()
	{		
		return polygonSelectedStatus;
	}
	
	/**
	 * Get selected country code
	 */
	public String getPolygonCountryCodeSetMap()
	{		
		return countryCode;
	}
	
	/**
	 * Get selected polygon ID
	 * @return
	 */
	public long getSelectedPolygon()
	{		
		return selectedPolygon;
	}
	
	public int getStatusMap()
	{
		return statusMap;
	}
	
	public int getConfigureMapSetType()
	{
		return configureFlag;
	}
	
	public float getScale()
	{
		return scale;
	}
	
	public float getMinScale()
	{
		return minScale;
	}
	
	public float getMaxScale()
	{
		return maxScale;
	}
	
	/**
	 * Set configuration flag on big buttons (edit or lookup)
	 * @param flag
	 */
	public void setConfigureFlag(int flag, boolean refreshView)
	{		
		this.configureFlag = flag;
		
		if (refreshView)
			refreshOverlay(true);
	}
	
	public void setModeParams(int modeType, int modeParam1, int modeParam2, int statusMap, boolean updateView, int valuesStatus, int configureMapFlag)
	{
		this.modeType = modeType;
		this.modeParamX = modeParam1;
		this.modeParamY = modeParam2;
		this.statusMap = statusMap;
		this.showValues = valuesStatus;
		this.configureFlag = configureMapFlag;
			
		// Leaving status mode also resets the selection status. All region marks are then cleared
		// and rebuilt for the new mode around the current selection.
		if (statusMap == 0)
		{
			this.polygonSelectedStatus = 0;			
		}
		
		resetSelection(0, 0);
		
		applySelectionMode(this.modeType, this.modeParamX);
		
		if (updateView)
			refreshOverlay(false);
	}		
	
	/**
	 * Mark the selected region and its related regions depending on mode
	 */
	public void applySelectionMode(int modeType, int modeParam)
	{
		try
		{
			// Nothing is marked without a positive selection. An exception stops marking where it
			// occurred and is swallowed, so some regions may stay unmarked.
			if (selectedPolygon > 0)
			{
				MapRegion region = mapModel.getRegion(selectedPolygon);
				
				if (modeType == MODE_SELECT)  // transmission mode
				{
					// Marks are added on top of existing states; callers clear them first with
					// resetSelection.
					if (modeParam == SELECT_TYPE_A || modeParam == SELECT_TYPE_B)
					{
						region.setState(ENTRY_TYPE_A);
					}
					
					if ((modeParam == SELECT_TYPE_B || modeParam == SELECT_TYPE_C) && region.getNeighbors().size() > 0)
					{
						for (int i=0; i<region.getNeighbors().size(); i++)
						{
							Neighbor neighbor0 = (Neighbor) region.getNeighbors().get(i);
							mapModel.getRegion(neighbor0.getKey().getId()).setState(ENTRY_TYPE_D);
						}
					}
				}				
				else if (modeType == MODE_CONQUER)  // conquering mode
				{
					// The selected region gets dsSelfA, and other units of the selected session's
					// group get dsSelfB. Each related session's units then get that relation's
					// state code. Later writes win, so a relation can overwrite a dsSelfB mark.
					Session ts = mapModel.getSessionByRegion(region.getKey().getId());				
					ArrayList parentSessions = mapModel.getCityUnitsBySession(ts.getInfo().getGroupCode());
					
					mapModel.getRegion(region.getKey().getId()).setState(DiplomaticState.dsSelfA.getCode());
					
					for (int i=0; i<parentSessions.size(); i++)
					{
						CityUnit region0 = (CityUnit) parentSessions.get(i);
						
						if (region0.getInfo().getRegionId() != region.getKey().getId())
						{
							mapModel.getRegion(region0.getInfo().getRegionId()).setState(DiplomaticState.dsSelfB.getCode());
						}
					}
					ArrayList diplomaticStates = mapModel.getRelations(ts);
					
					for (int i=0; i<diplomaticStates.size(); i++)
					{
						Interval ds = (Interval) diplomaticStates.get(i);
						ArrayList dsRegions = mapModel.getCityUnitsBySession(ds.getCode());
						int st = ds.getState().getCode();
						
						// paint neighbouring region by relation status
						for (int j=0; j<dsRegions.size(); j++)
						{	
							CityUnit regionDS = (CityUnit) dsRegions.get(j);
							mapModel.getRegion(regionDS.getInfo().getRegionId()).setState(st);
						}
					}
				}
			}			
		}
		catch (Exception e)
		{			
		}		
	}
	
	/**
	 * Reset polygon status
	 */
	public void resetSelection(int mode, int diplomaticState)
	{
		try
		{
			// Mode 0 clears every region, or with a non-zero diplomaticState only the regions in
			// that state. Mode 1 clears just the selected region and its neighbours.
			if (mode == 0)
			{
				for (int i=0; i<mapData.regions.size(); i++)
				{
					MapRegion region = (MapRegion) mapData.regions.get(i);
					if (region.getState() > 0)
					{
						if (diplomaticState == 0)
							region.setState(0);
						else
						{
							if (region.getState() == diplomaticState)
								region.setState(0);
						}
					}
				}
			}

			if (mode == 1)  // selected item and its neighbours only
			{
				if (selectedPolygon > 0)
				{
					MapRegion region = mapModel.getRegion(selectedPolygon);										
					
					if (region.getNeighbors().size() > 0)
					{
						for (int i=0; i<region.getNeighbors().size(); i++)
						{
							Neighbor ng0 = (Neighbor) region.getNeighbors().get(i);
							mapModel.getRegion(ng0.getKey().getId()).setState(0);
						}
					}
					
					region.setState(0);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Configure tutorial structure with map buttons and bubble text lines
	 * @param tutorialId
	 */
	public void startTutorial(int tutorialId)
	{
		// Each step pairs a button id, which the tutorial highlights and keeps enabled, with its
		// hint text. An unknown type starts with no steps.
		if (tutorial != null)
		{
			tutorial.clear();  // clear cache
			TutorialType tutorialType;
			
			tutorialType = TutorialType.fromId(tutorialId);
			tutorial.setType(tutorialType);
			
			switch (tutorialType)
			{
				case TUTORIAL_CONQUERING_SINGLE_PROVINCE:
				{
					// add page1 bubbles
					tutorial.setTitle(getResources().getString(StringIds.TUTORIAL_SINGLE_PROVINCE_TITLE));
					tutorial.addStep(MapButton.ID_MAP, getResources().getString(StringIds.TUTORIAL_HINT_MAP));
					tutorial.addStep(MapButton.ID_STATUS, getResources().getString(StringIds.TUTORIAL_HINT_STATUS));		
					tutorial.addStep(MapButton.ID_PROVINCE, getResources().getString(StringIds.TUTORIAL_HINT_SELECT_PROVINCE));					
					tutorial.addStep(MapButton.ID_TUTORIAL_NEXT, getResources().getString(StringIds.TUTORIAL_HINT_FINISH));
					break;
				}
				case TUTORIAL_CONQUERING_COUNTRY_PROVINCES:
				{
					// add page1 bubbles
					tutorial.setTitle(getResources().getString(StringIds.TUTORIAL_COUNTRY_PROVINCES_TITLE));				
					tutorial.addStep(MapButton.ID_MAP, getResources().getString(StringIds.TUTORIAL_HINT_MAP));
					tutorial.addStep(MapButton.ID_LEVEL, getResources().getString(StringIds.TUTORIAL_HINT_LEVEL));					
					tutorial.addStep(MapButton.ID_STATUS, getResources().getString(StringIds.TUTORIAL_HINT_STATUS));		
					tutorial.addStep(MapButton.ID_PROVINCE, getResources().getString(StringIds.TUTORIAL_HINT_SELECT_COUNTRY));					
					tutorial.addStep(MapButton.ID_TUTORIAL_NEXT, getResources().getString(StringIds.TUTORIAL_HINT_FINISH));
					break;
				}				
				default:
					break;
			}			
			
			// Starting also resets map status and selection, so the tutorial begins on a plain
			// map.
			tutorial.start();
			resetState();
		}
	}
	
	/**
	 * Reset Tutorial parameters sequence (button messages and bubble text)
	 * @param updateView
	 */
	public void resetTutorial(boolean updateView)
	{
		// Rebuilding the buttons with refreshOverlay(true) restores the enabled flags that
		// drawInfoPanel switched off while the tutorial ran.
		if (tutorial != null)
		{			
			tutorial.clear();
			resetState();
		}
		
		if (updateView)
			refreshOverlay(true);
	}	
	
	public Tutorial getActualTutorial()
	{
		return tutorial;
	}
	
	/**
	 * Reset state before continue to draw routine
	 */
	private void resetState()
	{
		// needsRefresh and renderMode 2 let the idle loop resume blinking from phase 2.
		this.statusMap = 0;
		this.polygonSelectedStatus = 0;
		this.configureFlag = 0;
		this.countryCode = "";
		this.selectedPolygonData = null;
		this.pressedPolygon = 0;
		this.selectedPolygon = 0;
		
		this.needsRefresh = true;
		this.renderMode = 2;
		
		resetSelection(0, 0);
	}
	
	/**
	 * Set map show mode
	 * @param modeShow
	 */
	public void setModeMapShow(int modeShow, boolean updateView)
	{
		modeMapShow = modeShow;
		
		if (updateView)
			refreshOverlay(true);
	}
	
	/**
	 * Set flag show mode
	 * @param modeShow
	 */
	public void setModeFlagShow(int modeShow, boolean updateView)
	{
		modeFlagShow = modeShow;	
		
		if (updateView)
			refreshOverlay(true);
	}
	
	public int getModeMapShow()
	{
		return modeMapShow;
	}
	
	public int getModeFlagShow()
	{
		return modeFlagShow;
	}

	/**
	 * Lay out text, falling back to half the size when it does not fit
	 */
	private TextPaginator createTextLayout(Paint textPaint, String text, int width, int height)
	{
		// layout returns the laid-out height, and 0 triggers a retry at half the width and height.
		// The paginator keeps the result of its last layout, even if the retry also returns 0.
		int textH = 0;
		
		TextPaginator pag = new TextPaginator(textPaint);
		textH = pag.layout(text, width, height);			
		if (textH == 0)
			textH = pag.layout(text, width/2, height/2);
		
		return pag;
	}
	
	/**
	 * Draw static label box
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param textSize
	 * @param headText
	 * @param footText
	 * @param icon
	 */
	private void drawLabelBox(Canvas canvas, int x, int y, int w, int h, float textSize, String headText, String footText, Bitmap icon)
	{			
		Paint textPaint = new Paint();  // text		
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		TextPaginator pag = new TextPaginator(textPaint);
		TextPaginator pagSecond = new TextPaginator(textPaint);
		
		int textH = 0;
		int textW = 0;
		int iconH = 0;
		int iconW = 0;
		
		if (icon != null)
		{
			iconW = icon.getWidth();
			iconH = icon.getHeight();
		}		
		
		// The head text is retried at two thirds of the height when the first layout returns 0.
		textH = pag.layout(headText, w, h);			
		if (textH == 0)
			textH = pag.layout(headText, w, (int) (h/1.5f));
		// textW is the single-line width of the head text; it centres the text under the icon and
		// sizes the foot box.
		textW = (int) textPaint.measureText(headText, 0, headText.length());
		
		Paint rectPaint = new Paint();
		rectPaint.setColor(Color.BLUE);
		rectPaint.setStyle(Paint.Style.FILL);
		rectPaint.setAlpha(165);
		rectPaint.setAntiAlias(true);
		textH = textH + 2;
		
		// The icon is centred vertically on the text height, and the head text is drawn below it,
		// centred on the icon's middle. For example, icon width 40 and text width 100 put the text
		// 30 px left of x+2.
		int iconX = x + 2;
		int iconY = y + textH/2 - iconH/2;
		
		if (icon != null)   // icon label
			canvas.drawBitmap(icon, iconX, iconY, new Paint());	
		
		int textX = iconX + iconW/2 - textW/2;
		if (!headText.equals(""))
			pag.draw(canvas, textX, iconY + iconH + 1);			
		if (!footText.equals(""))
		{
			// The foot row sits one text height below y, inside a translucent blue rounded box as
			// wide as the head text.
			int footY = y + textH;
			canvas.drawRoundRect(new RectF(x, footY + 1, textW + x + 2, textH + footY + 1), 4, 4, rectPaint);							
			pagSecond.draw(canvas, x + 4 + iconW, footY + 2);
		}					
	}
	
	/**
	 * Scale icon sizes to the view height (once)
	 */
	private void scaleIconSizes()
	{
		// Runs once. Icon sizes are compared with 1/40 and label sizes with 1/20 of the cached
		// view height, and each may grow 1.5×, then 2× if still small. For example, height 2000
		// gives h2 = 50: an icon height of 10 becomes 15, then 30, while 24 becomes 36 and stops.
		if (!iconSizesScaled)
		{
			int h1 = getMapHeight(false, false)/20;
			int h2 = getMapHeight(false, false)/40;
			
			if (iconHeight*1.5 < h2)			
			{
				iconWidth = iconWidth * 150 / 100;
				iconHeight = iconHeight * 150 / 100;			
			}
			
			if ((double) iconHeight*2 < h2)
			{
				iconWidth = iconWidth * 200 / 100;
				iconHeight = iconHeight * 200 / 100;			
			}
			
			if (labelHeight*1.5 < h1)
			{
				labelWidth = labelWidth * 150 / 100;
				labelHeight = labelHeight * 150 / 100;			
			}
			
			if ((double) labelHeight*2 < h1)
			{
				labelWidth = labelWidth * 200 / 100;
				labelHeight = labelHeight * 200 / 100;			
			}
			
			iconSizesScaled = true;
		}
	}
	
	/**
	 * Get bitmap for icon
	 * @param typeCache
	 * @param resourceId
	 * @param iconWidth
	 * @param iconHeight
	 * @return
	 */
	private Bitmap getIconBitmap(int typeCache, int resourceId, float iconWidth, float iconHeight)
	{
		Bitmap bitmap;		
		String prefix = "b"; // big pic
		
		if (typeCache != 1)
			prefix = "s"; // small pic
		
		// typeCache 1 keys the bitmap as big, any other value as small. The key holds no size, so
		// a cached bitmap keeps the size of its first decode.
		String key = prefix + ImageUtils.toText(resourceId);
		BitmapDrawable buffImg = bitmapCache.get(key);
		
		if (buffImg == null)
		{
			// On a miss, the resource is decoded at the requested size and wrapped before caching.
			bitmap = ImageUtils.decodeResource(context.getResources(), resourceId, 1, (int) iconWidth, (int) iconHeight, "aaa", true).bitmap;				
			
			CountingBitmapDrawable bitmapDrawableWrapper = new CountingBitmapDrawable(getResources(), bitmap);						
			bitmapCache.put(key, bitmapDrawableWrapper);			
		}
		else
			bitmap = buffImg.getBitmap();
		
		return bitmap;		
	}
	
	/**
	 * Get bitmap for label
	 * @param lane
	 * @param iconWidth
	 * @param iconHeight
	 * @return
	 */
	private Bitmap getPolygonBitmap(Lane lane, float iconWidth, float iconHeight)
	{
		Bitmap bitmap;
		// The key joins width, height and lane id, so each size of a flag is cached separately.
		String key = ImageUtils.floatToString(iconWidth) + ImageUtils.floatToString(iconHeight) + ImageUtils.longToString(lane.getInfo().getId());
		CountingBitmapDrawable bitmapDrawableWrapper = bitmapCache.get(key);
		
		if (bitmapDrawableWrapper == null)
		{
			// Icon kind 0 decodes the lane's resource. Other kinds try BitmapLoader by lane id and
			// fall back to decoding the lane's icon file.
			if (lane.getInfo().getIconKind() == 0)
			{
				bitmap = ImageUtils.decodeResource(context.getResources(), lane.getIconResource(), 1, (int) iconWidth, (int) iconHeight, "aaa", true).bitmap;
			}
			else
			{
				ResourceBitmapDecoder decoder = new ResourceBitmapDecoder(context);	
				bitmap = BitmapLoader.loadBitmap(app, lane.getInfo().getId(), (int) iconWidth, (int) iconHeight, true);
				if (bitmap == null)   // fall back to the icon file
				{
					bitmap = decoder.decodeBitmap(lane.getInfo().getIconFile(), null, null, (int) iconWidth, (int) iconHeight);
				}
			}
			
			// A null bitmap is not cached, so the load is retried on the next call and null is
			// returned now.
			if (bitmap != null)
			{
				bitmapDrawableWrapper = new CountingBitmapDrawable(getResources(), bitmap);
			}
			
			if (bitmapDrawableWrapper != null)
				bitmapCache.put(key, bitmapDrawableWrapper);			
		}
		else
		{
			bitmap = bitmapDrawableWrapper.getBitmap();
		}		
		
		return bitmap;		
	}		
	
	/**
	 * Draw components layer
	 * @param canvas
	 * @param outBitmap 
	 */
	private Canvas drawMap(Canvas canvas, boolean outBitmap, int blinkPhase)
	{
		try
		{
			// Runs before the null check, so icon sizes are corrected on the first call even
			// without a canvas.
			scaleIconSizes();  // check for button scale correction	
			
			if (canvas == null)
				return null;
			
			if (darkMode == 1)
				canvas.drawRGB(0, 0, 0);
			else
				canvas.drawRGB(255, 255, 255);
			
			// With scaleThreshold1 at 10, a scale of 12 selects getBorders geometry (mode 1) and a
			// scale of 5 selects getIsoBorders (mode 2). Hit testing on touch uses the same
			// drawMode.
			if (scale >= scaleThreshold1)
				drawMode = 1;
			else
				drawMode = 2;
			
			// Bitmap output keeps the current projection; screen frames recompute it from pan,
			// scale and offsets.
			if (!outBitmap)
				updateMatrix();
			
			MapRegion regionA = mapModel.getRegion(thumbnailA.getInfo().getRegionId());
			MapRegion regionB = mapModel.getRegion(thumbnailB.getInfo().getRegionId());
			// fitScale is the projected span between the regions of thumbnailA and thumbnailB.
			// drawPolygonLabel compares it with the view width to decide automatic label and flag
			// display.
			fitScale = mapData.measureSpan(regionA, regionB);
			MapRegion regionC = mapModel.getRegion(thumbnailC.getInfo().getRegionId());
			fitScaleY = mapData.measureSpan(regionC, regionC);
			logDebugState("VON3");
			
			// The snapshot is taken before drawing, so the render thread compares later changes
			// against the state this frame is built from.
			prevOffsetX = offsetX;
			prevOffsetY = offsetY;
			prevScale = scale;			
			prevPanX = panX;
			prevPanY = panY;	
			prevPolygon = pressedPolygon;
			prevSelectedPolygon = selectedPolygon;
			prevModeShow = selectedIndex;
			
			MapRegion selectedRegion = mapModel.getRegion(selectedPolygon);
			if (tutorialPolygon == null)
				tutorialPolygon = mapModel.getRegionByCode("T_OC01");
			
			int mapHeightFull = getMapHeight(true, false);
			int viewHeight = getMapHeight(false, true);
			// With borderZoomLevel 0, borders show when the full map height (region T_OC01)
			// exceeds the view height. Otherwise the level is a percentage; for example, level 250
			// at scale 3 gives 300 ≥ 250, so labelMode is 1.
			if (borderZoomLevel == 0)
			{
				if (mapHeightFull > viewHeight)
					labelMode = 1;
				else
					labelMode = 0;
			}
			else if (borderZoomLevel <= scale * 100.0F)
				labelMode = 1;
			else
				labelMode = 0;
										
			// Paint order sets stacking: neutral and ocean regions first; then layer-0 countries
			// and areas except the selected one; then the selected country or area; then layer-1
			// countries and areas; then special regions; then labels and the overlay.
			for (int j=0; j<mapData.regions.size(); j++)  // first oceans/neutral tiles
            {
                MapRegion mapRegion = (MapRegion) mapData.regions.get(j);
                if (mapRegion != null && mapRegion.getType() == GameMap.TYPE_NEUTRAL || mapRegion.getType() == GameMap.TYPE_OCEAN)
                {
                	drawPolygons(canvas, mapRegion, mapRegion.getKey().getId() == selectedPolygon, mapRegion.getKey().getId() == pressedPolygon, outBitmap, blinkPhase);
                }
            }
				
			for (int j=0; j<mapData.regions.size(); j++)  // countries of the first layer
            {
                MapRegion mapRegion = (MapRegion) mapData.regions.get(j);
                if (mapRegion.getLayer() == 0 && (mapRegion.getType() == GameMap.TYPE_COUNTRY || mapRegion.getType() == GameMap.TYPE_AREA)
                		&& (selectedRegion != null && !selectedRegion.getKey().getCode().equals(mapRegion.getKey().getCode()) || selectedRegion == null))
                {
                	drawPolygons(canvas, mapRegion, mapRegion.getKey().getId() == selectedPolygon, mapRegion.getKey().getId() == pressedPolygon, outBitmap, blinkPhase);
                }
            }
			
			if (selectedRegion != null && (selectedRegion.getType() == GameMap.TYPE_COUNTRY || selectedRegion.getType() == GameMap.TYPE_AREA))  // selected on top
			{
				drawPolygons(canvas, selectedRegion, selectedRegion.getKey().getId() == selectedPolygon, selectedRegion.getKey().getId() == pressedPolygon, outBitmap, blinkPhase);
			}
			
			for (int j=0; j<mapData.regions.size(); j++)  // countries of the second layer
            {
                MapRegion mapRegion = (MapRegion) mapData.regions.get(j);
                if (mapRegion.getLayer() == 1 && (mapRegion.getType() == GameMap.TYPE_COUNTRY || mapRegion.getType() == GameMap.TYPE_AREA)
                		&& (selectedRegion != null && !selectedRegion.getKey().getCode().equals(mapRegion.getKey().getCode()) || selectedRegion == null))
                {
                	drawPolygons(canvas, mapRegion, mapRegion.getKey().getId() == selectedPolygon, mapRegion.getKey().getId() == pressedPolygon, outBitmap, blinkPhase);
                }
            }
			
			for (int j=0; j<mapData.regions.size(); j++)
            {
                MapRegion mapRegion = (MapRegion) mapData.regions.get(j);
                if (mapRegion.getType() == GameMap.TYPE_SPECIAL)
                {
                	drawPolygons(canvas, mapRegion, mapRegion.getKey().getId() == selectedPolygon, mapRegion.getKey().getId() == pressedPolygon, outBitmap, blinkPhase);
                }
            }
			
			// Each label has its own try block, so one failing unit does not stop the others.
			// Bitmap output skips labels.
			if (!outBitmap)  // polygon labels
			{
				for (int i=0; i<mapModel.getCityUnits().size(); i++)
				{
					CityUnit unit = (CityUnit) mapModel.getCityUnits().get(i);
					try
					{
						drawPolygonLabel(canvas, unit);
					}
					catch (Exception e)
					{
					}
				}
			}
			
			// The overlay is drawn last, using the turn stamp for modeParamY.
			drawInfoPanel(canvas, mapModel.getTurnStamp(modeParamY), selectedPolygon, blinkPhase);
		}
		catch (Exception e)
		{
		}  
		
		return canvas;
	}
	
	/**
	 * Draw label, flag and status icons of a city unit
	 */
	private void drawPolygonLabel(Canvas canvas, CityUnit region)
	{
		boolean showName;
		// A level of 0 shows the name or the flag once fitScale
		// reaches the view width. Otherwise the level is a percentage compared with scale*100.
		if (nameZoomLevel == 0 ? fitScale >= getMapWidth(false) : nameZoomLevel <= scale*100)
			showName = true;
		else
			showName = false;
		boolean showFlag;
		if (flagZoomLevel == 0 ? fitScale >= getMapWidth(false) : flagZoomLevel <= scale*100)
			showFlag = true;
		else
			showFlag = false;
		
		// Only country and neutral regions get labels. The name box and icon row are drawn for
		// countries only, while claim rows can also appear on neutral regions.
		MapRegion mapRegion = mapModel.getRegion(region.getInfo().getRegionId());
		if ((showName || showFlag) && (mapRegion.getType() == GameMap.TYPE_COUNTRY || mapRegion.getType() == GameMap.TYPE_NEUTRAL))
		{
			int x;
			int y;
			// A label point of 0 on either axis is treated as no label point, which then fails the
			// visibility test.
			if (mapRegion.getLabelPoint().x != 0 && mapRegion.getLabelPoint().y != 0)
			{
				x = (int) mapRegion.getLabelPoint().x; 
				y = (int) mapRegion.getLabelPoint().y;
			}
			else
			{
				x = -1;
				y = -1;
			}
			
			// The point must lie within the view widened by 20 px horizontally and 50 px
			// vertically.
			if (x + 20 > 0 && y + 50 > 0 && x - 20 < getMapWidth(false) && y - 50 < getMapHeight(false, true) && x != -1 && y != -1)  // visible element
			{
				// For example, iconWidth 24 gives w = 36, or 48 once fitScale reaches twice the
				// view width.
				float w = iconWidth * 1.5f;
				float h = iconHeight * 1.5f;
				if (fitScale >= getMapWidth(false) * 2)
				{
					w = iconWidth * 2f;
					h = iconHeight * 2f;
				}	
		
				if (modeFlagShow < MapButton.FLAG_LEVEL_LABELS)
				{
					Lane appLayer = mapModel.getLane(region.getOwnerId());
					Bitmap icon;
					// A flag is drawn only for lanes with a resource icon of kind 0, or with no
					// resource and kind 1; the overlay uses the same rule.
					if (showFlag && (appLayer.getIconResource() > 0 && appLayer.getInfo().getIconKind() == 0 || appLayer.getIconResource() == 0 && appLayer.getInfo().getIconKind() == 1))
						icon = getPolygonBitmap(appLayer, (int) w, (int) h);
					else
						icon = null;
					
					String caption = region.getName();
					if (modeType == MODE_CONQUER)  // for conquering mode
						caption = "";
					if (!showName)
						caption = "";
					
					if ((!caption.equals("") || icon != null) && mapRegion.getType() == GameMap.TYPE_COUNTRY)
					{
						int halfWidth = (int) ((w + 2f) / 2f);
						// The box is centred on the label point. The row of star, shield, tower
						// and flag icons starts half an icon width right of the point and about
						// two icon heights above it.
						drawLabelBox(canvas, x - halfWidth, y - (int) ((h + 2f) / 2f), (int) (w * 4f), (int) (w * 2f), h / 1.5f, caption, "", icon);
						
						Bitmap icon0 = region.getStarCount() > 0 ? getIconBitmap(2, DrawableIds.ICON_STAR, (int) w, (int) w) : null;
						Bitmap icon1 = region.getShieldCount() > 0 ? getIconBitmap(2, DrawableIds.ICON_SHIELD, (int) w, (int) w) : null;
						Bitmap icon2 = region.getTowerCount() > 0 ? getIconBitmap(2, DrawableIds.ICON_TOWER, (int) w, (int) w) : null;
						Bitmap icon3 = region.getFlagCount() > 0 ? getIconBitmap(2, DrawableIds.ICON_FLAG, (int) w, (int) w) : null;
						
						drawIconRow(canvas, x + halfWidth, y - (int) ((h * 4f + 2f) / 2f), icon0, icon1, icon2, icon3);
					}
					
					// Claims by owners other than the unit's owner are drawn as rows below the
					// label, row i at (i+2) line heights. Claims whose value text is empty are
					// skipped.
					if (region.getClaims().size() > 0)  // other owners below the label
					{
						int lineHeight = (int) h;
						for (int i=0; i<region.getClaims().size(); i++)
						{
							Claim claim = (Claim) region.getClaims().get(i);
							if (claim.getOwnerId() != region.getOwnerId())
							{
								Lane claimLayer = mapModel.getLane(claim.getOwnerId());
								Bitmap claimIcon = claimLayer.getIconResource() > 0 && claimLayer.getInfo().getIconKind() == 0 || claimLayer.getIconResource() == 0 && claimLayer.getInfo().getIconKind() == 1
										? getPolygonBitmap(claimLayer, (int) w, lineHeight) : null;
								String text = ImageUtils.toText(claim.getValue());
								if (!text.equals(""))
								{
									int iconSize = (int) w;
									drawLabelBox(canvas, x - (int) ((w + 2f) / 2f), (i + 2) * lineHeight + y - (int) ((h + 2f) / 2f), iconSize + 2, iconSize + 62, lineHeight + 2, text, "", claimIcon);
								}
							}
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Draw overlay bars, buttons, logs and tutorial panels
	 */
	private void drawInfoPanel(Canvas canvas, TurnStamp turnStamp, long pointer, int blinkPhase)
	{
		try
		{
			// Map overlay
			Paint fillPaint = new Paint();				
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(ImageUtils.getColor(context, ColorIds.PANEL));
			fillPaint.setAlpha(125);
			
			// Map sizes
			int mapWidth = getMapWidth(false);
			int semiWidth = mapWidth /2;
			int semiWidth1 = semiWidth /2;
			int semiWidth2 = semiWidth1 /2;
			int semiWidth3 = semiWidth2 /2;
			int h = getMapHeight(false, false);
			int h1 = h/15;
			int h2 = h/30;
			int h3 = h/45;
			int h4 = h/60;
			int viewHeight = getMapHeight(false, true);
			
			Paint textPaint = new Paint();  // text
			textPaint.setColor(Color.WHITE);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(h4);
			
			Lane appLayer;
			if (!countryCode.equals(""))
				appLayer = mapModel.getLaneByCode(countryCode);
			else
				appLayer = null;
			
			// A label width above one eighth of the view width is shrunk to 90% of that width,
			// keeping proportion. For example, labelWidth 200 with quarterWidth 135 gives factor
			// 0.675 and width 121.5.
			float buttonWidth = labelWidth;
			float buttonHeight = labelHeight;
			float quarterWidth = semiWidth2;
			float factor = quarterWidth / buttonWidth;
			if (buttonWidth > quarterWidth)
			{
				buttonWidth = buttonWidth*factor*0.9f;
				buttonHeight = buttonHeight*factor*0.9f;
			}
			
			Bitmap bitmap = null;
			if (appLayer != null)
			{
				if (appLayer.getIconResource() > 0 && appLayer.getInfo().getIconKind() == 0)
					bitmap = getPolygonBitmap(appLayer, (int) buttonWidth, (int) buttonHeight);
				else if (appLayer.getIconResource() == 0 && appLayer.getInfo().getIconKind() == 1)
					bitmap = getPolygonBitmap(appLayer, (int) buttonWidth, (int) buttonHeight);
			}				
			
			// MAP_LEVEL_BARS and higher hide the top and bottom bars and their texts.
			if (modeMapShow < MapButton.MAP_LEVEL_BARS)
			{
				// Main label
				Path path = new Path();
				path.moveTo(0, 0);
				path.lineTo(mapWidth, 0);
				path.lineTo(mapWidth, h1);
				path.lineTo(0, h1);
				path.lineTo(0, 0);
				canvas.drawPath(path, fillPaint);
			}				
			
			int iconShift;
			
			if (modeMapShow < MapButton.MAP_LEVEL_BARS)
			{
				// Main text
				if (bitmap != null)
				{
					iconShift = bitmap.getWidth();
					canvas.drawBitmap(bitmap, semiWidth2+2, 2, new Paint());
				}
				else
					iconShift = 0;
				
				// The title and the zoom percentage start a quarter of the width in; for example,
				// scale 5 prints 500.0%. With values shown, the second line adds the model total.
				TextPaginator pag = createTextLayout(textPaint, mapTitle + " ", semiWidth + 10, h1);
				int spaceWidth = semiWidth1 + 2;
				pag.draw(canvas, spaceWidth, 2);	
				
				String title = ImageUtils.formatFloat(scale*100f, "%.1f")+"%";				
				createTextLayout(textPaint, showValues == 1 ? title + " (" + ImageUtils.toText(mapModel.getTotalValue()) + ")" : title, semiWidth1, h1).draw(canvas, spaceWidth, 2 + h2);	
			}
			else
				iconShift = 0;
			
			// Buttons are built only when the list is empty. Afterwards only the two mode labels
			// are refreshed, and other texts stay until refreshOverlay(true) clears the list.
			if (items.size() == 0)  // create items
			{					
				// First bar
				String text;
				if (statusMap == 1)
				{
					if (polygonSelectedStatus == 0)
						text = getResources().getString(StringIds.TEXT_ALL);
					else if (polygonSelectedStatus == 1)
						text = getResources().getString(StringIds.TEXT_SELECTED);
					else
						text = "";
				}
				else
					text = "";
				
				// Status and map icons are decoded and scaled to square h1 bitmaps on each
				// rebuild.
				Bitmap bt1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.ICON_STATUS_OFF), h1, h1, true);	
				Bitmap bt2 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.ICON_STATUS_ON), h1, h1, true);	
				
				float firstTop = 0;
				float firstBottom = h1;
				
				items.add(new MapButton(MapButton.ID_STATUS, MapButton.GROUP_BASIC, text, MapButton.MODE_TOP, firstTop, firstTop, quarterWidth, firstBottom, bt1, bt2, null, true));
				items.add(new MapButton(MapButton.ID_EMPTY, MapButton.GROUP_BASIC, "", MapButton.MODE_TOP, semiWidth2*2, firstTop, quarterWidth, firstBottom, null, null, null, true));
				
				text = getResources().getString(StringIds.TEXT_MAP);
				if (showValues == 0)
				{
					if (statusMap == 1)
						text = getResources().getString(StringIds.TEXT_STATUS);
				}
				else
					text = getResources().getString(StringIds.TEXT_VALUES);
				
				Bitmap bt3 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.ICON_MAP), h1, h1, true);	
				Bitmap bt4 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.ICON_MAP_STATUS), h1, h1, true);	
				Bitmap bt5 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), DrawableIds.ICON_VALUES), h1, h1, true);	
				
				int rightStart = semiWidth + semiWidth1;
				float rightLeft = rightStart;
				float fullRight = mapWidth;
				items.add(new MapButton(MapButton.ID_MAP, MapButton.GROUP_BASIC, text, MapButton.MODE_TOP, rightLeft, firstTop, fullRight, firstBottom, bt3, bt4, bt5, true));
				
				// Second bar
				if (statusMap == 1)
				{
					String prefix = ImageUtils.toText(configureFlag) + ".";
					if (configureFlag == 0)
						text = prefix + getResources().getString(StringIds.TEXT_LEVEL) + " " + getResources().getString(StringIds.TEXT_BASIC);
					else if (configureFlag == 1)
						text = prefix + getResources().getString(StringIds.TEXT_LEVEL) + " " + getResources().getString(StringIds.TEXT_ADVANCED);
					else if (configureFlag == 2)
						text = prefix + getResources().getString(StringIds.TEXT_ALL) + " " + getResources().getString(StringIds.TEXT_ADVANCED);
					else
						text = prefix;
				}
				else
					text = "";
				
				int secondBottomInt = h1*2;
				float secondBottom = secondBottomInt;
				items.add(new MapButton(MapButton.ID_LEVEL, MapButton.GROUP_BASIC, text, MapButton.MODE_TOP, 0, firstBottom, semiWidth1, secondBottom, null, null, null, true));
				
				text = getResources().getString(StringIds.TEXT_SET);
				boolean btnActivated;
				// SET is enabled only with values hidden and a rank at or above thresholdB. VALUES
				// is enabled only with values hidden and a rank below thresholdC. A disabled
				// button also loses its text.
				if (showValues == 0 && playerRank >= thresholdB)
					btnActivated = true;
				else
				{
					text = "";
					btnActivated = false;
				}
				
				float setRight = semiWidth1 + semiWidth2;
				items.add(new MapButton(MapButton.ID_SET, MapButton.GROUP_BASIC, text, MapButton.MODE_TOP, semiWidth1, firstBottom, setRight, secondBottom, null, null, null, btnActivated));
				
				text = getResources().getString(StringIds.TEXT_VALUES);
				if (showValues == 0 && playerRank < thresholdC)
					btnActivated = true;
				else
				{
					text = "";
					btnActivated = false;
				}				
				
				float halfRight = semiWidth;
				items.add(new MapButton(MapButton.ID_VALUES, MapButton.GROUP_BASIC, text, MapButton.MODE_TOP, setRight, firstBottom, halfRight, secondBottom, null, null, null, btnActivated));
				
				float selectRight = semiWidth + semiWidth2;
				items.add(new MapButton(MapButton.ID_MODE_SELECT, MapButton.GROUP_BASIC, getResources().getString(StringIds.TEXT_MODE_SELECT), MapButton.MODE_TOP, halfRight, firstBottom, selectRight, secondBottom, null, null, null, true));
				items.add(new MapButton(MapButton.ID_MODE_CONQUER, MapButton.GROUP_BASIC, getResources().getString(StringIds.TEXT_MODE_CONQUER), MapButton.MODE_TOP, selectRight, firstBottom, rightLeft, secondBottom, null, null, null, true));
				
				float previousRight = rightStart + semiWidth2;
				items.add(new MapButton(MapButton.ID_PREVIOUS, MapButton.GROUP_BASIC, getResources().getString(StringIds.TEXT_PREVIOUS), MapButton.MODE_TOP, rightLeft, firstBottom, previousRight, secondBottom, null, null, null, true));
				items.add(new MapButton(MapButton.ID_NEXT, MapButton.GROUP_BASIC, getResources().getString(StringIds.TEXT_NEXT), MapButton.MODE_TOP, previousRight, firstBottom, fullRight, secondBottom, null, null, null, true));
				
				// Last bar
				int lastTop = viewHeight - secondBottomInt;
				float lastMiddle = viewHeight - h1;
				items.add(new MapButton(MapButton.ID_MAP_MODE, MapButton.GROUP_BASIC, getResources().getString(StringIds.TEXT_MODE)+" A"+ImageUtils.toText(modeMapShow), MapButton.MODE_ALWAYS, rightLeft, lastTop, fullRight, lastMiddle, null, null, null, true));
				items.add(new MapButton(MapButton.ID_FLAG_MODE, MapButton.GROUP_BASIC, getResources().getString(StringIds.TEXT_MODE)+" B"+ImageUtils.toText(modeFlagShow), MapButton.MODE_ALWAYS, rightLeft, lastMiddle, fullRight, viewHeight, null, null, null, true));
					
				// tutorial
				float tutorialLeft = mapWidth - semiWidth1 - 10;
				float tutorialTop = viewHeight - h1*3 - 10;
				float tutorialRight = mapWidth - 10;
				float tutorialBottom = lastTop - 10;
				items.add(new MapButton(MapButton.ID_TUTORIAL_NEXT, MapButton.GROUP_TUTORIAL, getResources().getString(StringIds.TEXT_CONTINUE), MapButton.MODE_TUTORIAL, tutorialLeft, tutorialTop, tutorialRight, tutorialBottom, null, null, null, true));
				items.add(new MapButton(MapButton.ID_VALUES_NEXT, MapButton.GROUP_VALUES, getResources().getString(StringIds.TEXT_CONTINUE), MapButton.MODE_VALUES, tutorialLeft, tutorialTop, tutorialRight, tutorialBottom, null, null, null, true));
			}
			else
			{
				for (int i=0; i<items.size(); i++)
				{
					MapButton item = (MapButton) items.get(i);
					
					if (item.id == MapButton.ID_MAP_MODE)
					{
						item.text = getResources().getString(StringIds.TEXT_MODE)+" A"+ImageUtils.toText(modeMapShow);
					}
					if (item.id == MapButton.ID_FLAG_MODE)
					{
						item.text = getResources().getString(StringIds.TEXT_MODE)+" B"+ImageUtils.toText(modeFlagShow);
					}
				}
			}
			
			Paint fillPaint2 = new Paint();
			Paint linePaint2 = new Paint();
			Paint linePaint3 = new Paint();
			
			fillPaint2.setStyle(Paint.Style.FILL);
			linePaint2.setStyle(Paint.Style.STROKE);
			linePaint2.setStrokeWidth(2);
			linePaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_OUTLINE));
			linePaint3.setStyle(Paint.Style.STROKE);
			linePaint3.setStrokeWidth(8);
			linePaint3.setColor(ImageUtils.getColor(context, ColorIds.HIGHLIGHT_OUTLINE));
			
			// Data bar
			if (modeMapShow < MapButton.MAP_LEVEL_BARS)
			{
				// With a selection, the bottom bar shows the unit's name and value, its owner
				// session's score, and the owner flag with the owner's name and region count.
				int barTop = viewHeight - h1*2;
				Path path = new Path();
				path.moveTo(0, barTop);
				path.lineTo(mapWidth, barTop);
				path.lineTo(mapWidth, viewHeight);
				path.lineTo(0, viewHeight);
				path.lineTo(0, barTop);
				canvas.drawPath(path, fillPaint);						
					
				if (selectedPolygon > 0)
				{						
					MapRegion region = mapModel.getRegion(selectedPolygon);
					CityUnit unit;
					Lane lane;
					Session session;
					// Only country and neutral regions have unit data. A missing owner lane falls
					// back to lane L_LX.
					if (region != null && region.getType() == GameMap.TYPE_COUNTRY || region != null && region.getType() == GameMap.TYPE_NEUTRAL)
					{
						unit = mapModel.getCityUnit(region.getKey().getId());
						lane = mapModel.getLane(unit.getOwnerId());
						if (lane == null)
							lane = mapModel.getLaneByCode("L_LX");
						session = mapModel.getSessionByOwner(lane.getInfo().getId());
					}
					else
					{
						lane = null;
						session = null;
						unit = null;
					}
						
					if (unit != null)
					{
						// First line - city data							
						if (region.getType() == GameMap.TYPE_COUNTRY || region.getType() == GameMap.TYPE_AREA)
						{
							createTextLayout(textPaint, unit.getName(), semiWidth - iconShift, h1).draw(canvas, semiWidth1, h1/4 + barTop);
							createTextLayout(textPaint, ImageUtils.formatAmount(region.getValue()), semiWidth1, h1).draw(canvas, semiWidth + semiWidth2, barTop + h1/4);
						}
						
						// Second line - session data
						if (session != null)
						{
							createTextLayout(textPaint, ImageUtils.formatAmount(mapModel.getSessionStats(session).score), semiWidth1, h1).draw(canvas, semiWidth2 + semiWidth, viewHeight - h1 + h1/4);
						}				
						
						// Third line - country data
						Bitmap flag;
						if (lane.getIconResource() > 0 && lane.getInfo().getIconKind() == 0 || lane.getIconResource() == 0 && lane.getInfo().getIconKind() == 1)
							flag = getPolygonBitmap(lane, (int) buttonWidth, (int) buttonHeight);
						else
							flag = getPolygonBitmap(mapModel.getLaneByCode("L_LX"), (int) buttonWidth, (int) buttonHeight);
						
						if (flag != null)
							canvas.drawBitmap(flag, 2, viewHeight - h1 - buttonHeight/2, new Paint());							
						
						String text = lane.getInfo().getName();	
						createTextLayout(textPaint,
								region.getType() != GameMap.TYPE_COUNTRY && region.getType() != GameMap.TYPE_AREA ? text
								: text + " (" + ImageUtils.toText(mapModel.getRegionCount(lane.getInfo().getId())) + ")", semiWidth, h1)
								.draw(canvas, semiWidth1, viewHeight - h1 + h1/4);
					}
				}					
			}
			
			// buttons
			Paint alphaPaint = new Paint();
			alphaPaint.setAlpha(125);
			Paint panePaint = linePaint3;  // outline of the highlighted button
			
			// While the tutorial runs, only the continue button and the highlighted step button
			// stay enabled. The highlight outline blinks: none in other phases, thin in phase 2,
			// thick in phase 3.
			if (!tutorial.isInactive())
			{			
				if (blinkPhase != 2 && blinkPhase != 3)
					panePaint = null;
				else if (blinkPhase == 2)
					panePaint = linePaint2;
				
				int highlightButton = tutorial.getActiveButton();	
				for (int i=0; i<items.size(); i++)  // only the tutorial buttons stay active
				{
					MapButton mapBtn = (MapButton) items.get(i);
					
					if (mapBtn.id == MapButton.ID_TUTORIAL_NEXT)
					{
						mapBtn.enabled = true;
					}
					else if (mapBtn.id == highlightButton)
					{
						mapBtn.enabled = true;
					}
					else
					{
						mapBtn.enabled = false;
					}
				}					
			}
			else
				panePaint = linePaint2;
			
			for (int i=0; i<items.size(); i++)
			{
				MapButton mapBtn = (MapButton) items.get(i);
				// A button is drawn when it is always shown, is a values button on the values
				// layer, is a tutorial button during a tutorial, or has a mode above modeMapShow.
				boolean show0 = mapBtn.mode == MapButton.MODE_ALWAYS || mapBtn.mode == MapButton.MODE_VALUES && mapLayer == MapButton.LAYER_VALUES;
				
				if (mapBtn.mode == MapButton.MODE_TUTORIAL ? !tutorial.isInactive() : mapBtn.mode > modeMapShow)
				{
					show0 = true;
				}
					
				if (show0)
				{
					Path buttonPath = new Path();
					buttonPath.moveTo(mapBtn.left, mapBtn.top);
					buttonPath.lineTo(mapBtn.right, mapBtn.top);
					buttonPath.lineTo(mapBtn.right, mapBtn.bottom);
					buttonPath.lineTo(mapBtn.left, mapBtn.bottom);
					buttonPath.lineTo(mapBtn.left, mapBtn.top);							
					
					boolean show2;
					// Fill colour goes to the pressed button first, then to the active mode's
					// button, else normal. Non-basic buttons are drawn only when their group
					// matches the active mode or is always shown, or through the values and
					// tutorial checks.
					if (mapBtn.group == MapButton.GROUP_BASIC)  // basic buttons
					{
						if (mapBtn.id == selectedIndex)
						{								
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_SELECTED));
						}
						else if ((modeType == MODE_SELECT && mapBtn.id == MapButton.ID_MODE_SELECT) || (modeType == MODE_CONQUER && mapBtn.id == MapButton.ID_MODE_CONQUER) || (modeType == MODE_PAN && mapBtn.id == MapButton.ID_MODE_PAN))
						{									
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_ACTIVE));
						}
						else
						{
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_NORMAL));
						}								
						show2 = true;
					}
					else
						show2 = false;
					
					if (mapBtn.group == MapButton.GROUP_VALUES)
					{
						if (mapBtn.id == selectedIndex)
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_SELECTED));
						else
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_NORMAL));
						
						if (mapLayer == MapButton.LAYER_VALUES && modeFlagShow < MapButton.FLAG_LEVEL_PANEL)
						{								
							show2 = true;
						}
					}
					if (mapBtn.group == MapButton.GROUP_TUTORIAL)
					{
						if (mapBtn.id == selectedIndex)
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_SELECTED));
						else
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_NORMAL));
						
						if (!tutorial.isInactive())
						{
							show2 = true;
						}
					}
					if (mapBtn.group != MapButton.GROUP_BASIC)  // other buttons
					{
						if (mapBtn.id == selectedIndex)
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_SELECTED));
						else
							fillPaint2.setColor(ImageUtils.getColor(context, ColorIds.BUTTON_NORMAL));
						
						if ((modeType == MODE_SELECT && mapBtn.group == MapButton.GROUP_SELECT) || (modeType == MODE_CONQUER && mapBtn.group == MapButton.GROUP_CONQUER) || (modeType == MODE_PAN && mapBtn.group == MapButton.GROUP_PAN) || mapBtn.group == MapButton.GROUP_ALWAYS)  
						{
							show2 = true;
						}
					}					
					if (show2)
					{
						fillPaint2.setAlpha(125);
						canvas.drawPath(buttonPath, fillPaint2);
						
						// Only the tutorial's active button uses panePaint; the others keep the
						// thin outline.
						int highlightButton = tutorial.getActiveButton();	
						
						if (mapBtn.id != highlightButton)
						{
							canvas.drawPath(buttonPath, linePaint2);
						}
						else
						{
							canvas.drawPath(buttonPath, panePaint);								
						}
						
						// draw text content inside buttons
						createTextLayout(textPaint, mapBtn.text, (int) (mapBtn.right - mapBtn.left - 4f), (int) (mapBtn.bottom - mapBtn.top - 4f)).draw(canvas, (int) mapBtn.left + 2, (int) mapBtn.top);
						
						// The status icon follows polygonSelectedStatus only in status mode. The
						// map icon shows the values, status or plain map state.
						if (mapBtn.id == MapButton.ID_STATUS)
						{
							Bitmap res;
							if (statusMap == 1)
							{										
								if (polygonSelectedStatus == 0)
									res = mapBtn.icon;
								else if (polygonSelectedStatus == 1)
									res = mapBtn.iconAlt;
								else
									res = null;
							}
							else
								res = null;
							
							if (res != null)
								canvas.drawBitmap(res, mapBtn.right - mapBtn.icon.getWidth(), mapBtn.top, alphaPaint); 
						}
						if (mapBtn.id == MapButton.ID_MAP)
						{									
							canvas.drawBitmap(showValues == 0 ? statusMap == 1 ? mapBtn.iconAlt : mapBtn.icon : mapBtn.iconExtra, mapBtn.right - mapBtn.icon.getWidth(), mapBtn.top, alphaPaint);
						}
					}							
				}
			}				
			
			// Event log - left bar
			if (modeFlagShow < MapButton.FLAG_LEVEL_EVENTS)
			{
				// The left bar lists flag events from the top, adding 2 px per row, and stops at
				// the first row that would reach the bar bottom.
				int barTop = h1*2;
				float barBottom = viewHeight - barTop;
				Path path = new Path();
				path.moveTo(0, barTop);
				path.lineTo(semiWidth1, barTop);
				path.lineTo(semiWidth1, barBottom);
				path.lineTo(0, barBottom);
				path.lineTo(0, barTop);
				canvas.drawPath(path, fillPaint);						
					
				if (mapModel.getFlagEvents().size() > 0)
				{
					int spaceWidth = 0;						
					for (int i=0; i<mapModel.getFlagEvents().size(); i++)  // flags text
					{
						MapEvent item = (MapEvent) mapModel.getFlagEvents().get(i);
						spaceWidth += 2;
						float rowTop = barTop + spaceWidth;
						
						if ((i + 2)*buttonHeight + rowTop >= barBottom)
							break;
						
						Lane lane = mapModel.getLaneByCode(item.getCode());
						if (lane != null)
						{
							Bitmap flag;
							if (lane.getIconResource() > 0 && lane.getInfo().getIconKind() == 0 || lane.getIconResource() == 0 && lane.getInfo().getIconKind() == 1)
								flag = getPolygonBitmap(lane, (int) buttonWidth, (int) buttonHeight);
							else
								flag = getPolygonBitmap(mapModel.getLaneByCode("L_LX"), (int) buttonWidth, (int) buttonHeight);
							
							if (flag != null)
								canvas.drawBitmap(flag, 2, (i+1)*buttonHeight + rowTop - buttonHeight/2, new Paint());							
							
							String name = item.getName();
							String eventCount = showValues == 1 ? " (" + ImageUtils.toText(item.getCount()) + ")" : "";
							String text = name + " " + ImageUtils.toText(item.getValue()) + eventCount;
							int flagWidth = (int) buttonWidth;
							createTextLayout(textPaint, text, semiWidth1-2-flagWidth-2, (int) (buttonHeight*1f)).draw(canvas, flagWidth + 4, (int) (rowTop + (i+1)*buttonHeight - textPaint.getTextSize()/2));
						}
					}
				}						
			}
						
			// Step numbers are shown 1-based; for example, index 0 of 4 steps prints 1/4.
			if (!tutorial.isInactive())  // tutorial panel
			{
				float panelLeft = semiWidth1 + 10;
				int panelTop = viewHeight - h1*4 + 10;
				float panelRight = mapWidth - 10;
				float panelBottom = viewHeight - h1*2 - 10;
				Path path = new Path();
				path.moveTo(panelLeft, panelTop);
				path.lineTo(panelRight, panelTop);
				path.lineTo(panelRight, panelBottom);
				path.lineTo(panelLeft, panelBottom);
				path.lineTo(panelLeft, panelTop);
				canvas.drawPath(path, fillPaint);			
				
				String text = getResources().getString(StringIds.TEXT_TUTORIAL_STEP) + " " + ImageUtils.toText(tutorial.getStepIndex()+1) + "/" + ImageUtils.toText(tutorial.getStepCount()) + " " + tutorial.getTitle();
				int textWidth = mapWidth - semiWidth1 - 2;
				int textHeight = (int) (buttonHeight*1f);
				int textX = semiWidth1 + semiWidth3 - 2;
				createTextLayout(textPaint, text, textWidth, textHeight).draw(canvas, textX, panelTop);						
				createTextLayout(textPaint, tutorial.getStepText(), textWidth, textHeight).draw(canvas, textX, panelTop + h3);						
			}
			
			// Values panel with progress and log
			if (modeFlagShow < MapButton.FLAG_LEVEL_PANEL && showValues == 1)
			{
				// The progress line drops its prefix at 100% and adds the rank in brackets when
				// progress2 is positive.
				if (mapLayer == MapButton.LAYER_LOG || mapLayer == MapButton.LAYER_VALUES)
				{
					float panelLeft = semiWidth1 + 10;
					int panelTop = h1*2;
					float top = panelTop + 10;
					float panelRight = mapWidth - 10;
					int panelBottom = viewHeight - panelTop;
					float bottom = panelBottom - 10;
					Path path = new Path();
					path.moveTo(panelLeft, top);
					path.lineTo(panelRight, top);
					path.lineTo(panelRight, bottom);
					path.lineTo(panelLeft, bottom);
					path.lineTo(panelLeft, top);
					canvas.drawPath(path, fillPaint);
					
					String rank = progress2 > 0 ? " [#" + ImageUtils.toText(progress2) + " %]" : "";
					String prefix = getResources().getString(StringIds.TEXT_PROGRESS) + " ";
					String text = (progress1 == 100 ? "" : prefix) + ImageUtils.toText(progress1) + " %" + rank;
					float lineHeight = 1.0f * buttonHeight;
					int textHeight = (int) lineHeight;
					createTextLayout(textPaint, text, semiWidth-12, textHeight).draw(canvas, semiWidth + semiWidth3 - 2, (int) (panelTop + lineHeight - textPaint.getTextSize()/2) + 10);
					
					// The first loop counts how many rows fit; the second draws the newest ones.
					// For example, 10 events with 4 fitting draw indices 6 to 9.
					if (mapModel.getLogEvents().size() > 0)
					{
						// count the lines that fit
						int spaceWidth = 0;
						int visibleLines = 0;
						for (int i=0; i<mapModel.getLogEvents().size(); i++)
						{
							spaceWidth += 2;
							if (panelTop + spaceWidth + (i + 2) * buttonHeight >= panelBottom)
								break;
							visibleLines++;
						}
						
						// show only the last visible lines
						int row = 0;
						spaceWidth = 0;
						for (int i=mapModel.getLogEvents().size() - visibleLines; i<mapModel.getLogEvents().size(); i++)
						{
							MapEvent item = (MapEvent) mapModel.getLogEvents().get(i);
							spaceWidth += 2;
							float rowTop = panelTop + spaceWidth;
							if ((row + 2) * buttonHeight + rowTop >= panelBottom)
								return;
							
							Lane lane = mapModel.getLaneByCode(item.getCode());
							Session info = mapModel.getSessionByCode(item.getCode());
							if (lane != null)
							{
								Bitmap flag;
								if ((lane.getIconResource() <= 0 || lane.getInfo().getIconKind() != 0) && (lane.getIconResource() != 0 || lane.getInfo().getIconKind() != 1))
									flag = getPolygonBitmap(mapModel.getLaneByCode("L_LX"), (int) buttonWidth, (int) buttonHeight);
								else
									flag = getPolygonBitmap(lane, (int) buttonWidth, (int) buttonHeight);
								
								if (flag != null)
									canvas.drawBitmap(flag, semiWidth1 + 12, (row + 1) * buttonHeight + rowTop - buttonHeight/2 + 10f, new Paint());							
								
								// Positive values get a plus sign, and -9999 prints no value.
								// Income and expense come from the session with the event's code.
								String sign = item.getValue() > 0 ? "+" : "";
								String value = sign + (item.getValue() == -9999 ? "" : ImageUtils.toText(item.getValue()));
								String line = item.getName() + " " + value + " (+" + info.getIncome() + "/-" + info.getExpense() + ")";
								ImageUtils.log("VON56", line, false);
								int flagWidth = (int) buttonWidth;
								TextPaginator pag = createTextLayout(textPaint, line, semiWidth - 2 - flagWidth - 2, textHeight);
								row++;
								pag.draw(canvas, semiWidth1 + 2 + flagWidth + 12, (int) (rowTop + row * buttonHeight - textPaint.getTextSize()/2) + 10);
							}
						}
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Add icon row
	 * @param g
	 * @param x
	 * @param y
	 * @param icon
	 * @param icon0
	 * @param icon1
	 * @param icon2
	 */
	private void drawIconRow(Canvas g, int x, int y, Bitmap icon, Bitmap icon0, Bitmap icon1, Bitmap icon2)
	{
		// Width is the sum of all present icons, and height is that of the last present one. With
		// no icons, the row is skipped.
		int iconWidth = 0;
		int iconHeight = 0;		
		int pad = 2;
		int frame = 4;		
		
	   Paint buttonPaint = new Paint();  // button transparency
	   buttonPaint.setColor(Color.BLUE);
	   buttonPaint.setStyle(Paint.Style.FILL);
	   buttonPaint.setAlpha(165);
	   buttonPaint.setAntiAlias(true);
	   if (icon != null)
	   {
		   iconWidth = icon.getWidth();
		   iconHeight = icon.getHeight();
	   }
	   if (icon0 != null)
	   {
		   iconWidth += icon0.getWidth();
		   iconHeight = icon0.getHeight();
	   }
	   if (icon1 != null)
	   {
		   iconWidth += icon1.getWidth();
		   iconHeight = icon1.getHeight();		   
	   }
	   if (icon2 != null)
	   {
		   iconWidth += icon2.getWidth();
		   iconHeight = icon2.getHeight();		   
	   }	   
	   
	   if (iconHeight == 0)
		   return;
	   
	   // One translucent rounded box spans the icons plus a 4 px frame. The icons are placed left
	   // to right from x+2 with their tops at y.
	   g.drawRoundRect(new RectF(x, y, x + iconWidth + frame, y + iconHeight), 4, 4, buttonPaint);
	   
	   int iconWidth1 = 0;
	   if (icon != null)
	   {
		   Paint buttonBitmapPaint = new Paint();
		   int v = iconHeight/2;
		   g.drawBitmap(icon, x + pad, y + v - v, buttonBitmapPaint);
		   iconWidth1 = icon.getWidth();
	   }
	   if (icon0 != null)
	   {
		   Paint buttonBitmapPaint = new Paint();
		   int v = iconHeight/2;
		   g.drawBitmap(icon0, x + pad + iconWidth1, y + v - v, buttonBitmapPaint);		  
		   iconWidth1 += icon0.getWidth();
	   }	   
	   if (icon1 != null)
	   {
		   Paint buttonBitmapPaint = new Paint();
		   int v = iconHeight/2;
		   g.drawBitmap(icon1, x + pad + iconWidth1, y + v - v, buttonBitmapPaint);
		   iconWidth1 += icon1.getWidth();
	   }
	   if (icon2 != null)
	   {
		   Paint buttonBitmapPaint = new Paint();
		   int v = iconHeight/2;
		   g.drawBitmap(icon2, x + pad + iconWidth1, y + v - v, buttonBitmapPaint);
	   }	   
	}
	
	/**
	 * Draw polygons
	 * @param canvas
	 * @param polygon
	 * @param selected  polygon is the selected one
	 * @param pressed  polygon is the pressed one
	 * @param skipBoundsTest  draw without visibility check
	 */
	private void drawPolygons(Canvas canvas, MapRegion polygon, boolean selected, boolean pressed, boolean skipBoundsTest, int blinkPhase)
	{
		try
		{
			ArrayList listBorders;
			ArrayList listPointIndexes;
			
			// Mode 1 uses getBorders and mode 2 getIsoBorders. Each border has a PointIndex of its
			// extreme points for the visibility test.
			if (drawMode == 1)  // mercator 
			{
				listBorders = polygon.getBorders();
				listPointIndexes = polygon.getBorderIndexes();
			}
			else
			{
				listBorders = null;
				listPointIndexes = null;
			}
			
			if (drawMode == 2)  // isometric
			{
				listBorders = polygon.getIsoBorders();
				listPointIndexes = polygon.getIsoBorderIndexes();
			}
			
			int touchedZone = 0;			
			
			for (int i=0; i<listBorders.size(); i++)  // polygon borders
			{
				Border border = (Border) listBorders.get(i);		
				PointIndex defPoint = (PointIndex) listPointIndexes.get(i);
				
				// Check if the polygon is in screen bounds
				if (border.points.get(defPoint.maxXIndex).x + 20.0F > 0.0F && border.points.get(defPoint.maxYIndex).y + 50.0F > 0.0F
						&& border.points.get(defPoint.minXIndex).x - 20.0F < getMapWidth(false)
						&& border.points.get(defPoint.minYIndex).y - 50.0F < getMapHeight(false, true) && !skipBoundsTest || skipBoundsTest)
				{
					// A border is drawn when its extreme points, widened by margins of 20 px and
					// 50 px, reach into the view, or always when skipBoundsTest is set.
					int lineColor;
					if (polygon.getType() != GameMap.TYPE_COUNTRY && polygon.getType() != GameMap.TYPE_AREA)
						lineColor = 0;
					else
						lineColor = ImageUtils.getColor(context, ColorIds.BORDER);
					if (polygon.getType() == GameMap.TYPE_OCEAN)
						lineColor = ImageUtils.getColor(context, ColorIds.OCEAN_TOP);
					if (polygon.getType() == GameMap.TYPE_NEUTRAL)
						lineColor = 0;
					
					Paint defaultFillPaint = new Paint();
					Paint defaultLinePaint = new Paint();
					
					int factor;
					// The selected country or area gets double stroke width. For example,
					// borderWidth 1, selected, scale 50 and maxScale 1000 give 2.05.
					if (selected && (polygon.getType() == GameMap.TYPE_COUNTRY || polygon.getType() == GameMap.TYPE_AREA))
						factor = 2;
					else
						factor = 1;
					
					int colorNum;
					if (darkMode == 1)
					{
						defaultFillPaint.setStyle(Paint.Style.FILL);
						defaultLinePaint.setStyle(Paint.Style.STROKE);
						float currentScale = scale;
						if (currentScale > scaleThreshold1)
						{
							if (currentScale > scaleThreshold2)
								defaultLinePaint.setStrokeWidth(borderWidth * factor + currentScale/maxScale);
							else
								defaultLinePaint.setStrokeWidth(borderWidth * factor + currentScale/maxScale);
						}
						else
						{
							defaultLinePaint.setStrokeWidth(borderWidth * factor + currentScale/maxScale);
						}
						
						// Fill comes from the owner lane of the city unit with this polygon's
						// code. A colour of 0 means none chosen yet and falls back to the defaults
						// below.
						CityUnit cityData = mapModel.getCityUnitByCode(polygon.getKey().getCode());
						Lane appLayer = mapModel.getLane(cityData.getOwnerId());
						
						if (appLayer != null)
						{
							if (appLayer.getType() != GameMap.TYPE_NEUTRAL && appLayer.getType() != GameMap.TYPE_COUNTRY && appLayer.getType() != GameMap.TYPE_SUBJECT && appLayer.getType() != GameMap.TYPE_AREA)
							{
								colorNum = 0;
							}
							else
							{
								// In select mode, marked regions blink in phases 2 and 3. States
								// A, B and D fill with the owner colour in phase 2 and at 80%
								// brightness in phase 3, with highlighted or plain borders
								// depending on state.
								if (modeType == MODE_SELECT && (blinkPhase == 2 || blinkPhase == 3) && polygon.getState() != 0)
								{
									if (polygon.getState() == ENTRY_TYPE_A || polygon.getState() == ENTRY_TYPE_C)
										lineColor = ImageUtils.getColor(context, ColorIds.BORDER_HIGHLIGHT);
									if (polygon.getState() == ENTRY_TYPE_B)
										lineColor = ImageUtils.getColor(context, ColorIds.BORDER_HIGHLIGHT);
									if (polygon.getState() == ENTRY_TYPE_B || polygon.getState() == ENTRY_TYPE_D)
										lineColor = ImageUtils.getColor(context, ColorIds.BORDER);
									if (polygon.getState() == ENTRY_TYPE_A || polygon.getState() == ENTRY_TYPE_B || polygon.getState() == ENTRY_TYPE_D)
									{
										if (blinkPhase == 2)
											colorNum = appLayer.getColor();
										else
											colorNum = 0;
										if (blinkPhase == 3)
											colorNum = ImageUtils.adjustBrightness(appLayer.getColor(), 0.8);
									}
									else
										colorNum = 0;
								}
								else
									colorNum = 0;
								
								// In conquer mode, unmarked regions take the neutral conquer
								// colour. Marked ones get colours for self, pact, peace, alliance
								// and war states during phases 2 and 3, and dsSelfA blinks.
								if (modeType == MODE_CONQUER)
								{
									if (polygon.getState() == 0)
										colorNum = ImageUtils.getColor(context, ColorIds.CONQUER_NEUTRAL);
									if ((blinkPhase == 2 || blinkPhase == 3) && polygon.getState() != 0)
									{
										DiplomaticState state = DiplomaticState.fromCode(polygon.getState());
										if (state == DiplomaticState.dsSelfA)
										{										
											lineColor = ImageUtils.getColor(context, ColorIds.BORDER_HIGHLIGHT);
											if (blinkPhase == 2)
												colorNum = ImageUtils.getColor(context, ColorIds.SELF_PRIMARY);
											if (blinkPhase == 3)
												colorNum = ImageUtils.getColor(context, ColorIds.SELF_SECONDARY);											
										}
										if (state == DiplomaticState.dsSelfB)
											colorNum = ImageUtils.getColor(context, ColorIds.SELF_SECONDARY);											
										if (state == DiplomaticState.dsPact)
											colorNum = ImageUtils.getColor(context, ColorIds.PACT);										
										if (state == DiplomaticState.dsPeace)
											colorNum = ImageUtils.getColor(context, ColorIds.PEACE);										
										if (state == DiplomaticState.dsAlliance)
											colorNum = ImageUtils.getColor(context, ColorIds.ALLIANCE);										
										if (state == DiplomaticState.dsWar)
											colorNum = ImageUtils.getColor(context, ColorIds.WAR);										
									}
								}
							}
							// Ocean and neutral owners, and special polygons, override the colour
							// in any mode.
							if (appLayer.getType() == GameMap.TYPE_OCEAN)
								colorNum = ImageUtils.getColor(context, ColorIds.OCEAN_TOP);
							if (appLayer.getType() == GameMap.TYPE_NEUTRAL)
							{
								if (polygon.getState() == ENTRY_TYPE_D)
									colorNum = ImageUtils.getColor(context, ColorIds.NEUTRAL_DEFAULT);
								else
									colorNum = ImageUtils.getColor(context, ColorIds.NEUTRAL_FILL);
							}
							if (polygon.getType() == GameMap.TYPE_SPECIAL)
								colorNum = ImageUtils.getColor(context, ColorIds.SPECIAL_FILL);
						}
						else
							colorNum = 0;
						
						// Defaults: countries use the owner colour, dimmed to 10% brightness when
						// labelMode is 0. Areas and neutral regions use the owner colour, or their
						// default colour when it is 0.
						if (colorNum == 0)  // default colors
						{
							if (polygon.getType() == GameMap.TYPE_COUNTRY)
							{							
								if (appLayer.getColor() != 0)
								{	
									if (labelMode > 0)
										colorNum = appLayer.getColor();
									else
										colorNum = ImageUtils.adjustBrightness(appLayer.getColor(), 0.1);
								}	
								else
									colorNum = ImageUtils.getColor(context, ColorIds.COUNTRY_DEFAULT);
							}	
							if (polygon.getType() == GameMap.TYPE_AREA)
							{
								colorNum = appLayer.getColor() != 0 ? appLayer.getColor() : ImageUtils.getColor(context, ColorIds.AREA_DEFAULT);
							}
							if (polygon.getType() == GameMap.TYPE_NEUTRAL)
							{
								if (appLayer.getColor() != 0)
									colorNum = appLayer.getColor();
								else
									colorNum = ImageUtils.getColor(context, ColorIds.NEUTRAL_DEFAULT);
							}	
						}	
						
						// A pressed polygon takes the select or conquer press colour, or the water
						// colour for ocean and neutral owners. Other modes clear it to 0.
						if (pressed)  // pressed polygon
						{
							if (modeType == MODE_SELECT)
							{
								colorNum = ImageUtils.getColor(context, ColorIds.SELECTED_SELECT);
								if (appLayer != null && (appLayer.getType() == GameMap.TYPE_OCEAN || appLayer.getType() == GameMap.TYPE_NEUTRAL))
									colorNum = ImageUtils.getColor(context, ColorIds.SELECTED_WATER);
							}
							else
								colorNum = 0;
							if (modeType == MODE_CONQUER)
							{
								colorNum = ImageUtils.getColor(context, ColorIds.SELECTED_CONQUER);
								if (appLayer != null && (appLayer.getType() == GameMap.TYPE_OCEAN || appLayer.getType() == GameMap.TYPE_NEUTRAL))
									colorNum = ImageUtils.getColor(context, ColorIds.SELECTED_WATER);
							}	
						}
					}
					else
					{
						// Outside dark mode, polygons are stroked 1 px in the light fill colour
						// instead of taking owner colours.
						defaultFillPaint.setColor(Color.BLACK);
						defaultFillPaint.setStyle(Paint.Style.STROKE);
						defaultFillPaint.setStrokeWidth(1f);
						colorNum = ImageUtils.getColor(context, ColorIds.LIGHT_FILL);					
					}
									
					defaultFillPaint.setColor(colorNum);
					defaultLinePaint.setColor(lineColor);
					
					// Ocean uses a vertical gradient over the view height. Countries and areas are
					// filled and, when labelMode is above 0, outlined; neutral and special
					// polygons are only filled.
					Path borderPath = PathBuilder.build(border);
					if (polygon.getType() == GameMap.TYPE_OCEAN)
					{					
						defaultFillPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), ImageUtils.getColor(context, ColorIds.OCEAN_TOP), ImageUtils.getColor(context, ColorIds.OCEAN_BOTTOM), Shader.TileMode.MIRROR));		
						canvas.drawPath(borderPath, defaultFillPaint);
					}
					
					if (polygon.getType() == GameMap.TYPE_COUNTRY || polygon.getType() == GameMap.TYPE_AREA)
					{
						canvas.drawPath(borderPath, defaultFillPaint);
						if (labelMode > 0)
							canvas.drawPath(borderPath, defaultLinePaint);  // country borders
					}
					
					if (polygon.getType() == GameMap.TYPE_NEUTRAL)  
					{					
						canvas.drawPath(borderPath, defaultFillPaint);
					}
					
					if (polygon.getType() == GameMap.TYPE_SPECIAL)  
					{					
						canvas.drawPath(borderPath, defaultFillPaint);
					}
					
					touchedZone = 1;
				}
			}  // polygon borders
			
			// The region is marked visible when at least one border passed the screen test, and
			// invisible otherwise.
			if (touchedZone != 0)
				polygon.setVisible(1);
			else
				polygon.setVisible(0);
		}
		catch (Exception e)
		{		
		}		
	}	
	
	/**
	 * Format the view state values for debugging
	 */	
	private void logDebugState(String sub)
	{				
		ImageUtils.floatToString(panX);
		ImageUtils.floatToString(panY);
		ImageUtils.floatToString(dragDeltaX);
		ImageUtils.floatToString(dragDeltaY);
		ImageUtils.floatToString(offsetX);
		ImageUtils.floatToString(offsetY);
		ImageUtils.formatFloat(scale, "%.2f");
		ImageUtils.formatFloat(prevScale, "%.2f");
		ImageUtils.floatToString(lastMovePoint.x);
		ImageUtils.floatToString(lastMovePoint.y);
		ImageUtils.floatToString(prevPanX);
		ImageUtils.floatToString(prevPanY);
		ImageUtils.floatToString(prevOffsetX);
		ImageUtils.floatToString(prevOffsetY);
	}			
	
	/**
	 * Update projection matrix
	 */	
	public void updateMatrix()
	{
		mapData.translate(drawMode, -panX, -panY);  // update global projection settings in base map - need to run first 
		mapData.setScale(drawMode, scale); // global projection (with zoom)
		mapData.applyOffset(drawMode, panX, panY); // projection for labels
		mapData.applyOffset(drawMode, offsetX, offsetY);  // overwrite global constants by custom values		
		
		// Afterwards the projection is fitted to region T_OC01.
		MapRegion region = mapModel.getRegionByCode("T_OC01");
		mapData.fitRegion(region);
	}	
	
	public void requestRedraw()
	{
		// touchMoved pauses drag handling in the touch listener until the render thread clears it
		// on its next pass.
		touchMoved = true;
		invalidate();
	}	
	
	/**
	 * Run thread and draw routines on surface
	 */
	protected class RenderThread extends Thread
	{
		private long lastDrawTime;
		private Canvas frameCanvas;
		private SurfaceHolder surfaceHolder;
		private MapView mapView;
		private boolean running;
		private long lastTickTime;
		private long lastRenderTime;
		
		public RenderThread(SurfaceHolder surfaceHolder, MapView mapView)
		{
			this.surfaceHolder = surfaceHolder;
			this.mapView = mapView;
			running = false;
			this.lastTickTime = DateFormats.getActualTimeD();
			this.lastRenderTime = 0;
		}
		
		public void setLastTick(long time)
		{
			lastTickTime = time;			
		}
		
		public void setRunning(boolean isRunning)
		{
			running = isRunning;
		}
		
		@Override
		public void run()
		{
			while (running)
			{
				frameCanvas = null;
				
				// A queued zoom is applied here on the render thread. The pan point moves to the
				// pivot, and applyZoomAdjust shifts the offset so the map point under the pivot
				// stays in place.
				if (zoomPending)  // apply zoom requested from outside
				{
					scale = zoomTargetScale;
					panX = zoomPivotX;
					panY = zoomPivotY;
					prevPanX = panX;
					prevPanY = panY;
					
					applyZoomAdjust();					
					
					renderThread.setLastTick(DateFormats.getActualTimeD());
					zoomPending = false;					
					logDebugState("VON2");
				}								
				
				// Clearing touchMoved lets the touch listener handle drags again.
				if (touchMoved)  // pan move
					touchMoved = false;
				
				// Active drawing needs both a tick within the last second and a change since the
				// last snapshot; frameCounter 0 satisfies both.
				boolean recent = DateFormats.getActualTimeD() - lastTickTime <= 1000 || frameCounter == 0;
				boolean changed = panX != prevPanX || panY != prevPanY || offsetX != prevOffsetX || offsetY != prevOffsetY || scale != prevScale
						|| prevPolygon != pressedPolygon || prevSelectedPolygon != selectedPolygon || prevModeShow != selectedIndex || frameCounter == 0;
				
				// Idle branch: after 50 ms it redraws only while a selected region or a tutorial
				// needs blinking, at most once per 500 ms. It toggles renderMode between 2 and 3
				// to alternate the blink phase.
				if (!(recent && changed))  // idle: redraw only when needed
				{
					try
					{
						Thread.sleep(50);
						
						if (!needsRefresh && tutorial.isInactive() || DateFormats.getActualTimeD() - lastRenderTime <= 500
								|| selectedPolygon <= 0 && tutorial.isInactive()
								|| mapModel.getRegion(selectedPolygon) == null && tutorial.isInactive())
						{
							continue;
						}
						
						try
						{
							if (!surfaceHolder.getSurface().isValid())
							{
								Thread.sleep(50);
							}
							else
							{
								frameCanvas = surfaceHolder.lockCanvas(null);
								
								if (renderMode == 2)
									renderMode = 3;
								else
									renderMode = 2;
								
								if (frameCanvas != null)
								{
									synchronized (surfaceHolder)
									{													
										drawMap(frameCanvas, false, renderMode);
										lastRenderTime = DateFormats.getActualTimeD();
									}
								}
							}
						}
						catch (Exception e)
						{	
						}	
						finally
						{
							// The canvas is posted only while the surface is valid; an
							// IllegalStateException from the unlock is ignored.
							if (frameCanvas != null)
							{
								try
								{
									if (surfaceHolder.getSurface().isValid())
										surfaceHolder.unlockCanvasAndPost(frameCanvas);
								}
								catch (IllegalStateException e)
								{		
								}
							}
						}
						continue;
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				try
				{
					// The pan point defaults to the view centre when either coordinate is 0, and
					// the offset is set so the region's base label point maps there at the current
					// scale. For example, pan 540, mapX 500 and scale 5 give offsetX 200. The
					// listener receives id 1000000 once per view.
					if (pendingCenter)  // center on selected polygon
					{
						PolygonBounds b;
						if (selectedPolygon > 0)
							b = getPolygonBounds(selectedPolygon);
						else
							b = null;
						
						if (b != null)
						{
							if (panX == 0 || panY == 0)
							{							
								panX = getMapWidth(false) / 2;
								panY = getMapHeight(false, true) / 2;	
								prevPanX = panX;
								prevPanY = panY;								
							}							
							offsetX = (panX - b.mapX) * scale;
							offsetY = (panY - b.mapY) * scale;
							
							if (!hintShown)
							{
								itemClickListener.onItemClick(null, 1000000, false, false, 0, 0, 0, 0, "", "", 0, 0);
								hintShown = true;								
							}														
						}
						
						pendingCenter = false;
					}
					
					if (!surfaceHolder.getSurface().isValid())
					{
						Thread.sleep(50);
						continue;
					}					
					
					// Outside a pinch, a pan point that differs from the last drawn one makes the
					// loop wait instead of drawing.
					if (!scaling)
					{
						if (panX != prevPanX)
						{
							Thread.sleep(50);
							continue;
						}
						if (panY != prevPanY)
						{
							Thread.sleep(50);
							continue;
						}
					}	
					
					float currentScale = scale;
					// Frame pacing depends on zoom: above scale 5 a frame may follow every 10 ms,
					// above 2 every 20 ms, otherwise every 50 ms. For example, scale 3 waits 20
					// ms.
					int frameInterval = currentScale > 5 ? 10 : currentScale > 2 ? 20 : 50;  // frame interval (ms)
					
					if (DateFormats.getActualTimeD() - lastDrawTime < frameInterval)
					{
						Thread.sleep(10);  
						continue;
					}
					
					frameCanvas = surfaceHolder.lockCanvas(null);									
					
					synchronized (surfaceHolder)
					{							
						// After the first frame, only refreshOverlay and restoreView set this
						// back to 0 to force a redraw.
						frameCounter++;
						mapView.onDraw(frameCanvas);
						lastDrawTime = DateFormats.getActualTimeD();
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					// The locked canvas is posted even when drawing threw.
					if (frameCanvas != null)
						surfaceHolder.unlockCanvasAndPost(frameCanvas);
				}
			}
		}		
	}	
	
	/**
	 * Correct the offset after a scale or pinch change
	 */
	private void applyZoomAdjust()
	{
		// The pivot is taken to map coordinates with the previous offset, scale and pan, then back
		// to screen with the current ones. The offset is then shifted by the drift, so that map
		// point stays under the pivot. Without a scale change or an active pinch, nothing moves.
		float mapX = mapData.toMapCoordinate(panX, prevOffsetX, prevScale, prevPanX);
		float mapY = mapData.toMapCoordinate(panY, prevOffsetY, prevScale, prevPanY);
		float screenX = mapData.toScreenCoordinate(mapX, offsetX, scale, panX);
		float screenY = mapData.toScreenCoordinate(mapY, offsetY, scale, panY);
		float currentPanX = panX;
		float currentPanY = panY;
		if (prevScale != scale || pinchDelta != 0f)
		{
			offsetX -= screenX - currentPanX;
			offsetY -= screenY - currentPanY;
		}
	}
	
	public void zoomBy(boolean baseZoom, boolean quickZoom, float scale)
	{
		// A quick zoom acts only when it comes within 100 ms of the previous zoom call; a later
		// one just restarts the timer and is dropped.
		if (quickZoom && (DateFormats.getActualTimeD() - lastZoomTime) > 100)
		{
			lastZoomTime = DateFormats.getActualTimeD();
			return;
		}
		lastZoomTime = DateFormats.getActualTimeD();
		
		float newScale;
		// Zooming in multiplies the scale by 1.2×scale up to maxScale; zooming out multiplies by
		// 0.9×scale down to minScale. For example, current scale 5 with argument 1 gives 6.0 in or
		// 4.5 out.
		if (baseZoom)
		{
			if ((getScale() * (scale * 1.2f)) < getMaxScale())  // zoom in
			{
				newScale = getScale() * (scale * 1.2f);
			}
			else
				newScale = getMaxScale();
		}
		else
		{
			if ((getScale() * (scale * 0.9f)) > getMinScale())  // zoom out
			{
				newScale = getScale() * (scale * 0.9f);
			}
			else
				newScale = getMinScale();			
		}
		
		// Only one request is queued at a time, and calls made while one is pending are dropped.
		// The pivot is the pan point, or the view centre when either pan coordinate is 0.
		if (!zoomPending)
		{
			if (panX != 0f && panY != 0f)
			{
				zoomPivotX = panX;
				zoomPivotY = panY;
			}
			else
			{
				zoomPivotX = getMapWidth(false) / 2;
				zoomPivotY = getMapHeight(false, true) / 2;
			}
			zoomTargetScale = newScale;
			zoomPending = true;
		}
	}
	
	/**
	 * Map height: view height (cached or current) or the height of the ocean polygon
	 */
	public int getMapHeight(boolean fullMap, boolean current)
	{
		int measuredHeight;
		// The first non-zero measured height is cached, and later size changes are not seen; with
		// current set, the live height is read instead.
		if (!fullMap)
		{
			if (current)
			{
				measuredHeight = getMeasuredHeight();
			}
			else
			{
				if (cachedMeasuredHeight == 0)
					cachedMeasuredHeight = getMeasuredHeight();
				measuredHeight = cachedMeasuredHeight;
			}
		}
		else
		{
			// The full height is the vertical distance between the first and third points of the
			// first border of region T_OC01, or the projection's maxY when that region is missing.
			MapRegion ocean = mapModel.getRegionByCode("T_OC01");
			float abs;
			if (ocean != null)
			{
				Border border = (Border) ocean.getBorders().get(0);
				Bounds first = border.points.get(0);
				Bounds third = border.points.get(2);
				abs = Math.abs(first.y - third.y);
			}
			else
			{
				abs = mapData.getMaxY();
			}
			measuredHeight = (int) abs;
		}
		return measuredHeight;
	}
	
	/**
	 * Map width: cached view width or the width of the ocean polygon
	 */
	public int getMapWidth(boolean fullMap)
	{
		int width;
		// Like the height, the first non-zero measured width is cached.
		if (!fullMap)
		{
			if (cachedMeasuredWidth == 0)
				cachedMeasuredWidth = getMeasuredWidth();
			width = cachedMeasuredWidth;
		}
		else
		{
			// The full width is the horizontal distance between the first and third points of the
			// first border of region T_OC01, or the projection's maxX without it.
			MapRegion ocean = mapModel.getRegionByCode("T_OC01");
			float abs;
			if (ocean != null)
			{
				Border border = (Border) ocean.getBorders().get(0);
				Bounds first = border.points.get(0);
				Bounds third = border.points.get(2);
				abs = Math.abs(first.x - third.x);
			}
			else
			{
				abs = mapData.getMaxX();
			}
			width = (int) abs;
		}
		return width;
	}
	
	/**
	 * Label position of a polygon
	 * @param polygonId
	 * @return
	 */
	public PolygonBounds getPolygonBounds(long polygonId)
	{
		// Linear search by region id; -1 and unknown ids return null. x and y are the projected
		// label point, and mapX and mapY its base coordinates, which centring uses.
		if (polygonId != -1)
		{
			for (int i=0; i<mapData.regions.size(); i++)
			{
				MapRegion region = (MapRegion) mapData.regions.get(i);
				if (polygonId == region.getKey().getId())
				{		
					return new PolygonBounds(region.getLabelPoint().x, region.getLabelPoint().y, region.getLabelPoint().baseX, region.getLabelPoint().baseY, region.getKey().getCode());
				}
			}
		}
		return null;
	}
	
	/**
	 * Label position of a polygon on map
	 */
	public class PolygonBounds
	{
		public float x;
		public float y;
		public float mapX;
		public float mapY;
		public String code;
		
		public PolygonBounds(float x, float y, float mapX, float mapY, String code)
		{
			this.x = x;
			this.y = y;
			this.mapX = mapX;
			this.mapY = mapY;
			this.code = code;
		}
	}	
	
	public void setProgress1(int progress1)
	{
		// Out-of-range values are clamped; for example, 120 becomes 100 and -5 becomes 0.
		if (progress1 < 0)
			progress1 = 0;
		else if (progress1 > 100)
			progress1 = 100;
		this.progress1 = progress1;
	}	
	
	public void setProgress2(int progress2)
	{
		if (progress2 < 0)
			progress2 = 0;
		else if (progress2 > 100)
			progress2 = 100;		
		this.progress2 = progress2;
	}	
	
	/**
	 * Restore view position
	 */
	public void restoreView(float offsetX, float offsetY, float scale, float panX, float panY, long selectedPolygon, boolean drawFrame)
	{
		// The render thread centres on the selection during its next active pass.
		pendingCenter = true;
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scale = scale;
		// prevScale and prevPan are set equal to the new values, so applyZoomAdjust below shifts
		// the offset only while a pinch is in progress.
		prevScale = scale;
		this.panX = panX;
		this.panY = panY;
		
		prevPanX = panX;
		prevPanY = panY;
		
		applyZoomAdjust();
		
		// A restored selection is shown in select mode with its marks rebuilt; existing marks are
		// not cleared first.
		if (selectedPolygon != 0)
		{
			this.selectedPolygon = selectedPolygon;
			needsRefresh = true;
			renderMode = 2;			
			modeType = MODE_SELECT;
			applySelectionMode(modeType, modeParamX);
		}
		
		// The render thread draws the frame on its next pass, as after refreshOverlay.
		if (drawFrame && renderThread != null)
		{
			renderThread.setLastTick(DateFormats.getActualTimeD());
			frameCounter = 0;
		}	
	}
}
