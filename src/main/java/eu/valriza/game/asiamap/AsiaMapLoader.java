/*
 * Loads an Asia map game in two chained background passes and reports the outcome to a listener.
 * createData picks the pass. When lanes or regions are missing it runs mode 1, which builds lanes
 * from the countries BitmapLoader returns and regions from a resource array of path records, links
 * neighbours and lane distances, then stores both in the loader's GameMap on the UI thread and
 * starts mode 2. Mode 2 assembles a separate GameMap with player setup, relations and city units
 * built by eight worker threads over index ranges. On completion it copies that map field by field
 * into the loader's GameMap, calls onLoaded and can post handler messages. Progress goes to an
 * optional reporter and ProgressBar, and failures reach onError as a message string.
 */
package eu.valriza.game.asiamap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import model.Article;
import model.City;
import model.Country;
import model.RelationRecord;
import app.track.AreaCalculator;
import app.track.Bounds;
import app.track.CityUnit;
import app.track.Distance;
import app.track.EntryKey;
import app.track.Lane;
import app.track.Location;
import app.track.LogEntry;
import app.track.MapRegion;
import app.track.Neighbor;
import app.track.RegionNode;
import app.track.Session;
import app.track.TrackPath;
import util.BitmapLoader;
import util.ImageUtils;
import util.LabelFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The constructor creates the GameMap, and the tasks below change it only through its setters,
 * never by assigning a new object.
 */
public class AsiaMapLoader {

    /**
     * Receives messages 31 and 61 from postMessage after a mode 2 load with keepExisting set;
     * while it is null those messages are dropped.
     */
    private Handler handler;

    /**
     * Of these callbacks, this class itself calls only onLoaded and onError.
     */
    public interface LoadListener {
        void onStart();
        void onPrepared();
        void onLoaded();
        void onUpdated();
        void onReset();
        void onFinished();
        void onError(String message);
        void onClosed();
    }

    private Context context;
    /**
     * Passed to every BitmapLoader lookup (countries, cities, articles, relations).
     */
    public TMApplication app;

    public GameMap mapState;

    /**
     * Holds the most recently started task; starting another one overwrites this reference without
     * cancelling the earlier task.
     */
    private DataLoadTask loadTask = null;

    LoadListener listener;

    /**
     * The application context must be a TMApplication, otherwise the cast throws a
     * ClassCastException.
     */
    public AsiaMapLoader(Context ctx) {
        this.mapState = new GameMap();
        this.context = ctx;
        this.app = ((TMApplication) ctx.getApplicationContext());
    }

    /**
     * Passing null regions and lanes makes the task start from its own empty lists, and progress
     * begins at 0. Any exception from building or executing the task is swallowed, so the caller
     * gets no signal that nothing started.
     */
    private void startTaskUnchecked(Context context, SplashActivity.SplashLoader.ProgressReporter callback, ProgressBar progressBar, long mapId, long gameId, int mode, boolean keepExisting, boolean forceReload) {
        try {
            loadTask = new DataLoadTask(context, callback, progressBar, mode, mapId, gameId, null, null, "", keepExisting, forceReload, 0);
            loadTask.execute();
        } catch (Exception e) {

        }
    }

    /**
     * Starts a task only when both lanes and regions are present; otherwise nothing runs and no
     * listener callback fires. The task receives the lists the GameMap returns, so mode 2 builds
     * on what is already loaded, and progressStart shifts the progress scale (70 when chained from
     * mode 1).
     */
    private void startTaskIfReady(Context context, SplashActivity.SplashLoader.ProgressReporter callback, ProgressBar progressBar, long mapId, long gameId, int mode, boolean keepExisting, boolean forceReload, int progressStart) {
        try {
            if (hasData()) {
                loadTask = new DataLoadTask(context, callback, progressBar, mode, mapId, gameId, mapState.getRegions(), mapState.getLanes(), "", keepExisting, forceReload, progressStart);
                loadTask.execute();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds one Lane per non-null country, with a formatted label and the drawable id looked up
     * from the flag name. An exception stops the loop and returns the lanes built so far.
     */
    private ArrayList loadLanes(Context context) {
        ArrayList data = new ArrayList();
        try {
            List countries = BitmapLoader.loadCountries(app);
            for (int i = 0; i < countries.size(); i++) {
                Country country = (Country) countries.get(i);
                if (country != null) {
                    String label = LabelFormatter.formatLabel(context, country.getName(), country.getPrefix(), country.getSuffix(), country.getCode());
                    int id = ImageUtils.getResourceId(context, country.getFlagName());
                    data.add(new Lane(new LogEntry(country.getId(), country.getCode(), label, country.getKind(), country.getImagePath()), country.getType(), country.getColor(), id, country.getNeighbours(), country.getCapitalCode()));
                }
            }
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * With forceReload the regions and lanes are emptied, which makes needsData true, so the next
     * createData goes through mode 1. Progress and history are cleared in both cases.
     */
    public void setReloadRequired(boolean forceReload) {
        if (forceReload) {
            mapState.clearRegions();
            mapState.clearLanes();
        }
        mapState.clearProgress();
        mapState.clearHistory();
    }

    /**
     * Returns true only when the data is already complete and no reload is asked. In every other
     * case it returns false and the outcome arrives later through the listener. An exception is
     * reported to onError.
     */
    public boolean createData(SplashActivity.SplashLoader.ProgressReporter callback, ProgressBar progressBar, long mapId, long gameId, boolean keepExisting, boolean reload, boolean forceReload) {
        boolean ready = false;
        try {
            GameMap state = mapState;
            if (state != null) {
                // The condition parses as (same map and city units present) or not hasData. A
                // matching map with city units and no reload fires onLoaded at once. Empty lanes
                // or regions make needsData true and lead to mode 1. A different map, or the same
                // map without city units while data is present, goes to mode 2.
                if (state.getMapId() == mapId && mapState.getCityUnits().size() != 0 || !hasData()) {
                    if (!needsData() && !reload) {
                        LoadListener current = this.listener;
                        if (current != null) {
                            current.onLoaded();
                        }
                        ready = true;
                    } else {
                        // base data has to be loaded first
                        mapState.clearProgress();
                        mapState.clearHistory();
                        mapState.setMapId(mapId);
                        // Mode 1 loads the base data; its completion handler then chains into mode
                        // 2 by itself.
                        startTaskUnchecked(context, callback, progressBar, mapId, gameId, 1, keepExisting, forceReload);
                    }
                } else {
                    mapState.setMapId(mapId);
                    mapState.clearProgress();
                    mapState.clearHistory();
                    // hasData is true on this branch, so startTaskIfReady does start a task; the
                    // progress scale begins at 0.
                    startTaskIfReady(context, callback, progressBar, mapId, gameId, 2, keepExisting, forceReload, 0);
                }
            }
        } catch (Exception e) {
            LoadListener current = this.listener;
            if (current != null) {
                current.onError("createData=" + e.getMessage());
            }
        }
        return ready;
    }

    public GameMap getGame() {
        return mapState;
    }

    /**
     * Reads ResourceIds.regionPaths, where each entry is the id of a nested typed array whose
     * fields are read by fixed index, and turns entries fromIndex to toIndex into MapRegions. An
     * exception ends the loop and returns the regions built so far.
     */
    public ArrayList loadDataItems(Context context, int fromIndex, int toIndex) {
        ArrayList data = new ArrayList();
        try {
            Resources res = context.getResources();
            TypedArray list = res.obtainTypedArray(ResourceIds.regionPaths);
            TypedArray item;
            TrackPath contourValue;
            TrackPath innerValue;
            String title;
            City city;
            // Both bounds are inclusive: 0 to 29 reads 30 entries, and a toIndex below fromIndex
            // reads none.
            int t = fromIndex;
            while (t <= toIndex) {
                int resId = list.getResourceId(t, 0);
                item = res.obtainTypedArray(resId);
                // The contour path comes first; a second inner path is parsed only when its field
                // is non-empty, otherwise the inner values reuse the same TrackPath object.
                contourValue = new TrackPath(context, item.getString(8), item.getString(17), item.getString(6));
                contourValue.parse(item.getString(0), 0, 1);
                if (!item.getString(9).equals("")) {
                    innerValue = new TrackPath(context, item.getString(9), "", item.getString(6));
                    innerValue.parse(item.getString(0), 0, 1);
                } else {
                    innerValue = contourValue;
                }

                // Entries whose key matches no city are skipped, but their nested array is still
                // recycled below.
                city = BitmapLoader.findCity(this.app, item.getString(0));
                if (city != null) {
                    title = LabelFormatter.formatTitle(city.getName(), city.getLocalName());
                    MapRegion region = new MapRegion(new Location(city.getId(), city.getKey(), title), title, item.getInt(3, 1), 400, 800, item.getString(4), item.getInt(5, 1), item.getInt(12, 1), item.getInt(11, 1), item.getInt(16, 1), contourValue.contours, contourValue.bounds, innerValue.contours, innerValue.bounds, contourValue.focus, contourValue.extent, 0, item.getString(10), 0);
                    // An area of 0 stands for "not set", so AreaCalculator derives it from the
                    // region's geometry.
                    if (region.getArea() == 0) {
                        region.setArea((int) (AreaCalculator.compute(region)));
                    }
                    data.add(region);
                }
                // Each nested TypedArray is recycled as soon as it has been read, and the outer
                // list after the loop.
                item.recycle();
                t++;
            }
            list.recycle();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * needsData and hasData are exact complements: either list being empty makes the first true
     * and the second false.
     */
    public boolean needsData() {
        return mapState.getLanes().size() == 0 || mapState.getRegions().size() == 0;
    }

    public boolean hasData() {
        return mapState.getLanes().size() != 0 && mapState.getRegions().size() != 0;
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        // Reports the number of records in the loader's GameMap.
        return "count=" + mapState.getRecords().size();
    }

    /**
     * doInBackground runs off the UI thread and keeps the message of any exception; onPostExecute
     * then reports it through onError and publishes nothing. regions and lanes stay empty
     * lists unless the caller passes non-null ones.
     */
    public class DataLoadTask extends AsyncTask<Void, String, Void> {

        /**
         * Set to 1 at the end of a mode 2 run.
         */
        private int loadState;

        private String error = null;

        private String tag;

        private int mode;

        private long gameId;
        private long mapId;

        /**
         * These lists are replaced by the caller's when non-null, so the task can then work on the
         * same list objects the loader's GameMap returned.
         */
        private ArrayList regions = new ArrayList();
        private ArrayList lanes = new ArrayList();
        private ArrayList results = new ArrayList();

        private List relations;

        /**
         * regionBuckets holds mode 1 regions per worker slot, and workerBuckets holds mode 2 city
         * units per worker slot; each worker writes only its own index.
         */
        private ArrayList[] regionBuckets;
        private ArrayList[] workerBuckets;

        private ProgressBar progressBar;

        private SplashActivity.SplashLoader.ProgressReporter callback;

        private Context context;

        private boolean keepExisting;
        private boolean forceReload;

        /**
         * Lower end of the progress scale; each step reports baseProgress plus a fraction of the
         * remaining distance to 100.
         */
        private int baseProgress = 0;

        /**
         * Shadows the loader's field of the same name: inside the task, plain mapState means this
         * one and AsiaMapLoader.this.mapState means the loader's. It is assigned only in mode 2.
         */
        private GameMap mapState;

        public DataLoadTask(Context ctx, SplashActivity.SplashLoader.ProgressReporter callback, ProgressBar pb, int mode, long mapId, long gameId, ArrayList regions, ArrayList lanes, String tag, boolean keepExisting, boolean forceReload, int progressStart) {
            this.context = ctx;
            this.callback = callback;
            this.progressBar = pb;
            this.mode = mode;
            this.mapId = mapId;
            this.gameId = gameId;
            loadState = 0;
            if (regions != null) {
                this.regions = regions;
            }
            if (lanes != null) {
                this.lanes = lanes;
            }
            this.tag = tag;
            this.keepExisting = keepExisting;
            this.forceReload = forceReload;
            this.baseProgress = progressStart;
        }

        /**
         * Uses the loader's handler; with no handler set, the message is silently skipped. arg1
         * and arg2 are always 0, and the payload travels in obj.
         */
        private void postMessage(int what, Object obj) {
            if (handler == null) {
                return;
            }
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = obj;
            handler.sendMessage(msg);
        }

        /**
         * A lane holds ";"-separated neighbour codes. For each code that names a lane with a
         * non-empty capital key and a region on both sides, a Distance to that lane's owner is added.
         * The distance is Euclidean between bounds x/y, so (0,0) and (3,4) give 5.
         */
        private void linkDistances(ArrayList lanes) {
            try {
                for (int i = 0; i < lanes.size(); i++) {
                    Lane li = (Lane) lanes.get(i);
                    String[] codes = li.getNeighborCodes().split(";");
                    if (codes.length > 0) {
                        // The lane's own capital region is looked up once per lane; if it is
                        // missing, no distance is added for any of that lane's neighbours.
                        MapRegion cur = findDataByKey(this.regions, li.getCapitalKey());
                        for (int j = 0; j < codes.length; j++) {
                            if (!codes[j].equals("")) {
                                Lane neighbor = findLaneByCode(lanes, codes[j]);
                                if (neighbor != null) {
                                    if (!neighbor.getCapitalKey().equals("")) {
                                        MapRegion dim = findDataByKey(this.regions, neighbor.getCapitalKey());
                                        if (dim != null && cur != null) {
                                            double dist = Math.sqrt( Math.pow(dim.getBounds().y - cur.getBounds().y, 2) + Math.pow(dim.getBounds().x - cur.getBounds().x, 2) );
                                            Distance d = new Distance(neighbor.getOwner(), dist);
                                            li.getItems().add(d);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Builds CityUnits for rNodes indexes fromIndex to toIndex inclusive. Nodes whose owner
         * has no matching lane entry are dropped, and an exception returns the units built so far.
         */
        private ArrayList buildRangeItems(int fromIndex, int toIndex, int workerIndex, ArrayList rNodes, List relations, ArrayList laneKeys) {
            ArrayList range = new ArrayList();
            try {
                int i = fromIndex;
                while (i <= toIndex) {
                    RegionNode item = (RegionNode) rNodes.get(i);
                    if (item != null) {
                        RelationRecord relation = findRelationByKey(relations, item.getKey());
                        // A relation for the node's key overrides the node's own owner key, so the
                        // owner is taken from the relation when one exists.
                        EntryKey entry = relation == null ? findEntryByName(laneKeys, item.getOwnerKey()) : findEntryByName(laneKeys, relation.getOwnerKey());
                        if (entry != null) {
                            CityUnit city = new CityUnit(entry.getCode(), new Location(item.getKind(), item.getKey(), item.getLabel()), item.getSize(), item.getValue(), 0, 0, 0, 0, 0, 0, null, 0);
                            range.add(city);
                        }
                    }
                    i++;
                }
            } catch (Exception e) {
            }
            return range;
        }

        /**
         * Adds a Neighbor to each region for every ";"-separated code that names a node in rNodes
         * and is not of GameMap.EXCLUDED_KIND. The distance is Euclidean between the node's and
         * the region's bounds x/y, so (1,1) and (4,5) give 5. rNodes is a copy of the regions, so
         * keys and bounds are read from the copies while neighbours are appended to the real
         * regions.
         */
        private void linkNeighbors(ArrayList rItems, ArrayList rNodes) {
            try {
                for (int i = 0; i <= rItems.size(); i++) {
                    MapRegion rt = (MapRegion) rItems.get(i);
                    String[] c = rt.getNeighborCodes().split(";");
                    if (c.length > 0) {
                        for (int j = 0; j < c.length; j++) {
                            if (!c[j].equals("")) {
                                RegionNode region = findNodeByName(rNodes, c[j]);
                                if (region != null) {
                                    if (region.getType() != GameMap.EXCLUDED_KIND) {
                                        double dist = Math.sqrt( Math.pow(region.getBounds().y - rt.getBounds().y, 2) + Math.pow(region.getBounds().x - rt.getBounds().x, 2) );
                                        Neighbor neighbor = new Neighbor(new Location(region.getKind(), region.getKey(), region.getLabel()), dist);
                                        rt.getNeighbors().add(neighbor);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Matches the code against the owner's label. These four lookups are linear scans that
         * return the first match, so duplicate keys resolve to the earliest entry, and they return
         * null when nothing matches.
         */
        private Lane findLaneByCode(ArrayList lanes, String code) {
            for (int i = 0; i < lanes.size(); i++) {
                Lane lane = (Lane) lanes.get(i);
                if (lane.getOwner().getLabel().equals(code)) {
                    return lane;
                }
            }
            return null;
        }

        private EntryKey findEntryByName(ArrayList nodeDetails, String name) {
            for (int i = 0; i < nodeDetails.size(); i++) {
                EntryKey entry = (EntryKey) nodeDetails.get(i);
                if (entry.getKey().equals(name)) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Region keys are kept as the location's timestamp value, so the comparison is made
         * against getTimestamp.
         */
        private MapRegion findDataByKey(ArrayList regionData, String key) {
            for (int i = 0; i < regionData.size(); i++) {
                MapRegion item = (MapRegion) regionData.get(i);
                if (item.getLocation().getTimestamp().equals(key)) {
                    return item;
                }
            }
            return null;
        }

        private RegionNode findNodeByName(ArrayList rNodes, String c) {
            for (int i = 0; i < rNodes.size(); i++) {
                RegionNode node = (RegionNode) rNodes.get(i);
                if (node.getKey().equals(c)) {
                    return node;
                }
            }
            return null;
        }

        /**
         * Returns the first relation whose region key equals key, or null; an exception during the
         * scan, such as a null list, also yields null.
         */
        private RelationRecord findRelationByKey(List relations, String key) {
            try {
                int i = 0;
                while (i < relations.size()) {
                    RelationRecord relation = (RelationRecord) relations.get(i);
                    if (!relation.getRegionKey().equals(key)) {
                        i++;
                    } else {
                        return relation;
                    }
                }
            } catch (Exception e) {}
            return null;
        }

        // mode 1 loads regions, mode 2 links their neighbours, mode 3 builds city units
        public class WorkerRunnable implements Runnable {

            /**
             * rNodes, relations and laneKeys are used only in modes 2 and 3 and are null for mode
             * 1.
             */
            private ArrayList rNodes;
            private List relations;
            private ArrayList laneKeys;
            private int mode;
            /**
             * Chooses which bucket slot this worker writes or links, so that parallel workers
             * never share a slot.
             */
            private int workerIndex;

            private int fromIndex;
            private int toIndex;

            public WorkerRunnable(int mode, int workerIndex, int fromIndex, int toIndex, ArrayList rNodes, List relations, ArrayList laneKeys) {
                this.mode = mode;
                this.workerIndex = workerIndex;
                this.fromIndex = fromIndex;
                this.toIndex = toIndex;
                this.rNodes = rNodes;
                this.relations = relations;
                this.laneKeys = laneKeys;
            }

            /**
             * Runs at most one step; a mode other than 1, 2 or 3 does nothing.
             */
            @Override
            public void run() {
                if (mode == 1) {
                    loadBucket();
                }
                if (mode == 2) {
                    linkBucket();
                }
                if (mode == 3) {
                    buildBucket();
                }
            }

            /**
             * On failure the stack trace is printed and the slot keeps the empty list the task put
             * there beforehand.
             */
            private void loadBucket() {
                try {
                    ArrayList bucket = loadDataItems(DataLoadTask.this.context, fromIndex, toIndex);
                    regionBuckets[workerIndex] = bucket;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * A failing worker leaves its slot at the empty list that was pre-filled in
             * doInBackground, so merging never meets a null.
             */
            private void buildBucket() {
                try {
                    ArrayList bucket = buildRangeItems(fromIndex, toIndex, workerIndex, rNodes, relations, laneKeys);
                    workerBuckets[workerIndex] = bucket;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Links the entire region bucket at this worker's index; fromIndex and toIndex play no
             * part here.
             */
            private void linkBucket() {
                try {
                    linkNeighbors(regionBuckets[workerIndex], rNodes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String toString() {
                return "workerIndex=" + workerIndex;
            }
        }

        /**
         * Runs mode 1 or mode 2. Each parallel stage starts its workers, calls shutdown and polls
         * isTerminated every 100 ms before reading the buckets. Any exception, an interrupt of the
         * sleep included, ends the run and is kept in error.
         */
        @Override
        protected Void doInBackground(Void... params) {

            ArrayList rNodes;
            RegionNode item;
            MapRegion record;
            Resources res;
            String statusTxt;

            try {

                statusTxt = AsiaMapLoader.this.context.getResources().getString(StringIds.loadingText);

                if (mode == 1) {
                    // progress runs from baseProgress up to 100
                    int progressStart = baseProgress;
                    // Example: with baseProgress 0 this gives 0 + (int)(100 × 0.01) = 1; with 70
                    // it gives 70 + (int)(0.3) = 70.
                    int progress = progressStart + (int) ((100 - progressStart) * 0.01);
                    if (callback != null) {
                        callback.report(ImageUtils.formatProgress(progress), statusTxt);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }

                    // Lanes are rebuilt from scratch in mode 1 and later serve linkDistances as
                    // well as the loader's GameMap.
                    lanes.clear();
                    lanes = loadLanes(context);

                    progressStart = baseProgress;
                    progress = progressStart + (int) ((100 - progressStart) * 0.1);
                    if (callback != null) {
                        callback.report(ImageUtils.formatProgress(progress), statusTxt);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }

                    res = context.getResources();
                    TypedArray pathList = res.obtainTypedArray(ResourceIds.regionPaths);
                    // With one bucket the whole array goes to a single worker: 30 entries give
                    // last = 29, and an empty array gives last = -1, so no entries are read.
                    int itemCount = pathList.length() / 1;

                    int bucketCount = 1;

                    regionBuckets = new ArrayList[bucketCount];
                    regionBuckets[0] = new ArrayList();

                    ExecutorService service = Executors.newFixedThreadPool(bucketCount);
                    int begin = 0;
                    int last = itemCount >= pathList.length() ? pathList.length() - 1 : itemCount;
                    pathList.recycle();
                    WorkerRunnable workItem = new WorkerRunnable(1, 0, begin, last, null, null, null);
                    service.execute(workItem);

                    // shutdown lets the queued worker finish; the polling loop below blocks this
                    // background thread until it has.
                    service.shutdown();
                    while (!(service.isTerminated())) {
                        Thread.sleep(100);
                    }

                    progressStart = baseProgress;
                    progress = progressStart + (int) ((100 - progressStart) * 0.5);
                    if (callback != null) {
                        callback.report(ImageUtils.formatProgress(progress), statusTxt);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }

                    // regions is emptied and refilled from the single bucket, so a rerun does not
                    // add regions twice.
                    regions.clear();
                    ArrayList bucket = regionBuckets[0];
                    for (int k = 0; k < bucket.size(); k++) {
                        record = (MapRegion) bucket.get(k);
                        regions.add(record);
                    }

                    // Same 8-way inclusive partition as in mode 2 below, here used for neighbour
                    // linking. One worker runs per region bucket, as linkNeighbors links the whole
                    // bucket of its index.
                    itemCount = regions.size() / 8;
                    service = Executors.newFixedThreadPool(8);
                    begin = 0;
                    int step = itemCount;

                    // linkBucket does not read begin or last, so these values have no effect on
                    // the linking.
                    last = itemCount >= regions.size() ? regions.size() - 1 : itemCount;
                    for (int m = 0; m < bucketCount; m++) {
                        rNodes = new ArrayList(regions.size());
                        for(int n = 0; n < regions.size(); n++) {
                            record = (MapRegion) regions.get(n);
                            item = new RegionNode(record.getLocation().getTimestamp(), record.getNeighborCodes(), record.getLocation().getKind(), record.getLocation().getLabel(), record.getOwnerKey(), record.getType(),
                                    record.getSize(), record.getValue(), new Bounds(record.getBounds().width, record.getBounds().height, record.getBounds().x, record.getBounds().y));
                            rNodes.add(item);
                        }
                        // Each worker gets its own RegionNode copies, taken from regions after
                        // they were refilled from the bucket.
                        workItem = new WorkerRunnable(2, m, begin, last, rNodes, null, null);
                        begin = begin + step + 1;
                        last = last + step + 1;
                        last = last >= regions.size() ? regions.size() - 1 : last;
                        service.execute(workItem);
                    }
                    // The progress step below is reported while the linking worker may still be
                    // running; the loop after it waits for the worker to finish.
                    service.shutdown();

                    progressStart = baseProgress;
                    progress = progressStart + (int) ((100 - progressStart) * 0.6);
                    if (callback != null) {
                        callback.report(ImageUtils.formatProgress(progress), statusTxt);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }

                    while (!(service.isTerminated())) {
                        Thread.sleep(100);
                    }
                    // The same MapRegion objects are collected again, now carrying the neighbour
                    // lists added by the workers.
                    regions.clear();
                    for (int m = 0; m < bucketCount; m++) {
                        ArrayList myData = regionBuckets[m];
                        for (int k = 0; k < myData.size(); k++) {
                            record = (MapRegion) myData.get(k);
                            regions.add(record);
                        }
                    }
                    // Must come after regions is refilled, since capitals are looked up in
                    // this.regions.
                    linkDistances(lanes);
                }

                if (mode == 2) {
                    int progressStart = baseProgress;
                    int progress = progressStart + (int) ((100 - progressStart) * 0.1);
                    if (callback != null) {
                        callback.report(ImageUtils.formatProgress(progress), statusTxt);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }

                    // Without forceReload the lanes handed in by the loader are kept as they are.
                    if (forceReload) {
                        lanes.clear();
                        lanes = loadLanes(context);
                    }

                    Article article = BitmapLoader.findArticle(app, mapId);
                    if (article != null) {
                        // Articles in state 1 or 2 are reset through BitmapLoader before the map
                        // is assembled.
                        if (article.getState() == 1 || article.getState() == 2) {
                            BitmapLoader.resetArticle(app, mapId);
                        }

                        // This task fills its own GameMap. The loader's shared state is touched
                        // only in onLoadFinished, which runs on the UI thread after the workers
                        // are done.
                        this.mapState = new GameMap();
                        this.mapState.setMapId(mapId);
                        this.mapState.setRegions(regions);
                        this.mapState.setLanes(lanes);
                        this.mapState.rebuild(2);

                        progressStart = baseProgress;
                        progress = progressStart + (int) ((100 - progressStart) * 0.3);
                        if (callback != null) {
                            callback.report(ImageUtils.formatProgress(progress), statusTxt);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }

                        // If no lane has this code, lane is null and the next call throws, which
                        // ends the run with an error.
                        Lane lane = mapState.findLane("L_TH");
                        mapState.setPlayerLane(1, lane.getOwner().getTimestamp());
                        mapState.setCurrentPlayer(1);

                        // Relations for this map id decide each city's owner in buildRangeItems.
                        relations = BitmapLoader.loadRelations(app, mapId);
                        int bucketCount = 8;
                        // Splits regions into eight inclusive ranges of step + 1 indexes each.
                        // With 20 regions step is 2: [0,2], [3,5] and so on up to [15,17], then
                        // [18,19] clamped, and the eighth begins at 21 past 19, so it is empty.
                        // Eight ranges of step + 1 exceed the count, so every index is covered.
                        // With 0 regions last is -1 and every range is empty.
                        int itemCount = regions.size() / bucketCount;
                        int step = itemCount;

                        int begin = 0;
                        int last = itemCount >= regions.size() ? regions.size() - 1 : itemCount;
                        ExecutorService service = Executors.newFixedThreadPool(8);
                        // Pre-filled with empty lists so the merge below can read every slot.
                        workerBuckets = new ArrayList[8];
                        for (int w = 0; w < 8; w++) {
                            workerBuckets[w] = new ArrayList();
                        }

                        // every worker gets its own copies of the shared data
                        for (int m = 0; m < bucketCount; m++) {
                            rNodes = new ArrayList(regions.size());
                            for (int n = 0; n < regions.size(); n++) {
                                record = (MapRegion) regions.get(n);
                                item = new RegionNode(record.getLocation().getTimestamp(), record.getNeighborCodes(), record.getLocation().getKind(), record.getLocation().getLabel(), record.getOwnerKey(), record.getType(),
                                        record.getSize(), record.getValue(), new Bounds(record.getBounds().width, record.getBounds().height, record.getBounds().x, record.getBounds().y));
                                rNodes.add(item);
                            }

                            List rels = new ArrayList();
                            for (int n = 0; n < relations.size(); n++) {
                                RelationRecord r = (RelationRecord) relations.get(n);
                                rels.add(new RelationRecord(r.getId(), r.getMapId(), r.getTurn(), r.getType(), r.getRegionKey(), r.getOwnerKey()));
                            }

                            ArrayList laneKeys = new ArrayList(lanes.size());
                            for (int n = 0; n < lanes.size(); n++) {
                                Lane r = (Lane) lanes.get(n);
                                laneKeys.add(new EntryKey(r.getOwner().getTimestamp(), r.getOwner().getLabel()));
                            }
                            // Mode 3 workers write workerBuckets[m] only.
                            WorkerRunnable workItem = new WorkerRunnable(3, m, begin, last, rNodes, rels, laneKeys);
                            begin = begin + step + 1;
                            last = last + step + 1;
                            last = last >= regions.size() ? regions.size() - 1 : last;
                            service.execute(workItem);
                        }

                        progressStart = baseProgress;
                        progress = progressStart + (int) ((100 - progressStart) * 0.7);
                        if (callback != null) {
                            callback.report(ImageUtils.formatProgress(progress), statusTxt);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }

                        // Waits here until all eight workers have finished, before the buckets are
                        // merged.
                        service.shutdown();
                        while (!(service.isTerminated())) {
                            Thread.sleep(100);
                        }

                        progressStart = baseProgress;
                        progress = progressStart + (int) ((100 - progressStart) * 0.95);
                        if (callback != null) {
                            callback.report(ImageUtils.formatProgress(progress), statusTxt);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(progress);
                        }

                        // Merging slots in index order keeps the city units in region order,
                        // because the ranges ascend.
                        results.clear();
                        for (int m = 0; m < workerBuckets.length; m++) {
                            ArrayList myData = workerBuckets[m];
                            for (int k = 0; k < myData.size(); k++) {
                                results.add(myData.get(k));
                            }
                        }

                        mapState.setCityUnits(results);

                        // One Session is added per non-null lane of the task's map.
                        for(int i=0; i < mapState.getLanes().size(); i++) {
                            Lane item3 = (Lane) mapState.getLanes().get(i);
                            if (item3 != null) {
                                Session s = new Session(item3.getOwner(), 10000, 0, 0);
                                mapState.addSession(s);
                            }
                        }

                        // For state 3 the turn is set from the article before applyState and
                        // recalculate run.
                        if (article.getState() == 3) {
                            mapState.rebuild(3);
                            mapState.rebuild(4);
                            mapState.setTurn(article.getTurn());
                            mapState.applyState(0, null);
                            mapState.recalculate();
                            mapState.applyState(1, null);
                        }

                    }

                    loadState = 1;

                    progressStart = baseProgress;
                    // Progress ends at exactly 100 whatever baseProgress was.
                    progress = progressStart + (int) ((100 - progressStart) * 1.0);
                    if (callback != null) {
                        callback.report(ImageUtils.formatProgress(progress), statusTxt);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                }

            } catch (Exception ex) {
                error = "doInBackground=" + ex.getMessage();
            }
            return null;
        }

        /**
         * Shows the bar before work starts; onLoadFinished hides it again.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        /**
         * Runs on the UI thread, so onLoadFinished is the only place where the task writes into
         * the loader's GameMap.
         */
        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        /**
         * publishProgress is not called by the shown code, so this path only forwards to
         * AsyncTask's base method.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            updateProgressText(values);
        }

        protected void updateProgressText(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The bar is hidden first, even when the task was cancelled or failed. An error from
         * doInBackground goes to onError, and nothing is copied.
         */
        protected void onLoadFinished(Void result) {

            // Collects a marker after each stage, so an error message shows how far the handler
            // got. For example "1;2;g1;" means the failure came in rebuild(1).
            String info = "";

            try {

                if (progressBar != null) progressBar.setVisibility(View.GONE);

                // cannot change anything if the task has been cancelled
                if (isCancelled()) return;

                if (error != null) {
                    if (AsiaMapLoader.this.listener != null) AsiaMapLoader.this.listener.onError(error);
                    return;
                }

                info = info + "1;";

                // Stores the base data, then chains into mode 2 at progress 70, which runs only if
                // both lists are non-empty.
                if (mode == 1 && AsiaMapLoader.this.mapState != null) {
                    info = info + "a;";
                    AsiaMapLoader.this.mapState.setRegions(regions);
                    AsiaMapLoader.this.mapState.setLanes(lanes);
                    AsiaMapLoader.this.mapState.rebuild(2);

                    info = info + "b;";
                    startTaskIfReady(context, callback, progressBar, mapId, gameId, 2, keepExisting, forceReload, 70);
                    info = info + "c;";
                }

                info = info + "2;";

                if (mode == 2) {
                    // Copy the result into the loader's own state field by field rather than
                    // replacing the object, so callers holding the GameMap from getGame() see
                    // the new data.
                    AsiaMapLoader.this.mapState.setMapId(this.mapState.getMapId());
                    AsiaMapLoader.this.mapState.setTurn(this.mapState.getTurn());
                    AsiaMapLoader.this.mapState.setCurrentPlayer(this.mapState.getCurrentPlayer());

                    // The loader keeps its existing lanes unless a forced reload took place or it
                    // has none.
                    if (forceReload || AsiaMapLoader.this.mapState.getLanes().isEmpty()) {
                        AsiaMapLoader.this.mapState.setLanes(lanes);
                        AsiaMapLoader.this.mapState.rebuild(2);
                    }
                    AsiaMapLoader.this.mapState.setCityUnits(this.mapState.getCityUnits());
                    AsiaMapLoader.this.mapState.setRecords(this.mapState.getRecords());
                    AsiaMapLoader.this.mapState.setEvents(this.mapState.getEvents());
                    AsiaMapLoader.this.mapState.setPaths(this.mapState.getPaths());
                    AsiaMapLoader.this.mapState.setOrders(this.mapState.getOrders());
                    AsiaMapLoader.this.mapState.setMoves(this.mapState.getMoves());

                    info = info + "g1;";
                    // rebuild(1), (3) and (4) run after every list has been copied in.
                    AsiaMapLoader.this.mapState.rebuild(1);
                    info = info + "g2;";
                    AsiaMapLoader.this.mapState.rebuild(3);
                    info = info + "g3;";
                    AsiaMapLoader.this.mapState.rebuild(4);

                    info = info + "h;";
                    Country country = null;
                    // No country lookup is made for a gameId of 0 or below, so message 31 then
                    // carries null.
                    if (gameId > 0) {
                        country = BitmapLoader.findCountry(app, gameId);
                    }
                    info = info + "i;";

                    // With keepExisting the order is message 31, then onLoaded, then message 61.
                    if (keepExisting) {
                        postMessage(31, country);
                    }

                    if (AsiaMapLoader.this.listener != null) AsiaMapLoader.this.listener.onLoaded();

                    info = info + "j;";
                    if (keepExisting) {
                        postMessage(61, null);
                    }
                }

            } catch (Exception e) {
                // The message carries the stage markers collected in info, followed by "$=" and
                // the exception message.
                if (AsiaMapLoader.this.listener != null) AsiaMapLoader.this.listener.onError("onPostExecute=" + info + "$=" + e.getMessage());
            }
        }
    }
}
