/*
 * Replaces the Play services map, location and location-settings classes under Robolectric with
 * dynamic proxies. Each map the app receives records the shapes and listeners it sets in a Drawing
 * added to maps, and location answers come from the static fix and the phone's GPS setting.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' map and location (no Play services run here; the served
 * libraries stay): a map fragment hands the app a GoogleMap that keeps its own markers, polygons,
 * polylines and circles (markers with title, snippet, tag and info window; shapes with their
 * options), the fused location client answers with {@link #fix}, and the location settings check
 * answers from the phone's GPS setting (off: a resolution that opens the location settings).
 * Registered as Robolectric shadows in robolectric.properties.
 */
public class PlayServices {

    /** A shape the app added: its options, and for markers the state the app changes. */
    public static class Shape {
        public final Object options;
        public final Map<String, Object> state = new HashMap<>();
        public boolean removed;

        Shape(Object options) {
            this.options = options;
        }
    }

    /** One map the app was handed: the shapes it added and the listeners it set. */
    public static class Drawing {
        public final List<Shape> markers = new ArrayList<>(), polygons = new ArrayList<>(),
                polylines = new ArrayList<>(), circles = new ArrayList<>();
        public final Map<String, Object> listeners = new HashMap<>();

        /** Calls the app's listener set with setOnMarkerClickListener (or another marker listener). */
        public Object tap(String listener, Shape marker) throws Exception {
            Object stub = listeners.get(listener);
            for (Method m : stub.getClass().getMethods()) {
                if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == zzx.class) {
                    m.setAccessible(true);
                    return m.invoke(stub, marker.state.get("delegate"));
                }
            }
            throw new IllegalStateException("no marker method on " + listener);
        }
    }

    /** The maps handed out, the newest last. */
    public static final List<Drawing> maps = new ArrayList<>();
    public static LatLng camera;
    /**
     * The default fix is stamped once, when the class loads, so its time does not advance between
     * calls unless a test assigns a new Location.
     */
    public static Location fix = location(37.7749, -122.4194);

    public static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** A fresh map; the factories the app calls are set up to hand it camera updates and icons. */
    public static GoogleMap map() {
        Drawing d = new Drawing();
        maps.add(d);
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> ObjectWrapper.wrap(a != null && a.length > 0 ? a[0] : m.getName())));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (m, a) -> ObjectWrapper.wrap(m.getName())));
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (m, a) -> {
            String name = m.getName();
            switch (name) {
                case "addMarker":
                    return marker(add(d.markers, a[0]), (MarkerOptions) a[0], d.markers);
                case "addPolygon":
                    return shape(m.getReturnType(), add(d.polygons, a[0]), "zzo");
                case "addPolyline":
                    return shape(m.getReturnType(), add(d.polylines, a[0]), "zzo");
                case "addCircle":
                    return shape(m.getReturnType(), add(d.circles, a[0]), "zzn");
                case "clear":
                    // Clearing empties the lists but leaves each shape's removed flag false, so a
                    // Shape a test kept still reads as not removed.
                    for (List<Shape> shapes : List.of(d.markers, d.polygons, d.polylines, d.circles)) shapes.clear();
                    return null;
                case "moveCamera":
                case "animateCamera":
                    Object target = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    // Only updates whose first argument was a LatLng change camera. Zoom, bounds
                    // and scroll updates wrap something else and are dropped, while the real map
                    // applies them.
                    if (target instanceof LatLng) camera = (LatLng) target;
                    return null;
            }
            if (name.startsWith("setOn") && a != null && a.length == 1) d.listeners.put(name, a[0]);
            return null;
        }));
    }

    static Shape add(List<Shape> shapes, Object options) {
        Shape shape = new Shape(options);
        shapes.add(shape);
        return shape;
    }

    /** Marker delegate: the methods Marker calls, by their names in play-services-maps 18.0.2. */
    static zzx marker(Shape shape, MarkerOptions options, List<Shape> markers) {
        shape.state.put("title", options.getTitle());
        shape.state.put("snippet", options.getSnippet());
        shape.state.put("position", options.getPosition());
        shape.state.put("visible", options.isVisible());
        shape.state.put("infoWindow", false);
        zzx[] self = new zzx[1];
        self[0] = proxy(zzx.class, (m, a) -> {
            switch (m.getName()) {
                case "zzh": return shape.state.get("tag");
                case "zzx": shape.state.put("tag", a[0]); return null;
                case "zzk": return shape.state.get("snippet");
                case "zzw": shape.state.put("snippet", a[0]); return null;
                case "zzl": return shape.state.get("title");
                case "zzy": shape.state.put("title", a[0]); return null;
                case "zzi": return shape.state.get("position");
                case "zzu": shape.state.put("position", a[0]); return null;
                case "zzs": shape.state.put("icon", a[0]); return null;
                case "zzB": shape.state.put("infoWindow", true); return null;
                case "zzm": shape.state.put("infoWindow", false); return null;
                case "zzF": return shape.state.get("infoWindow");
                case "zzz": shape.state.put("visible", a[0]); return null;
                case "zzn": shape.removed = markers.remove(shape); return null;
                case "zzg": return System.identityHashCode(shape);
                case "zzC": return a[0] == self[0];
                case "zzj": return "m" + System.identityHashCode(shape);
            }
            return null;
        });
        shape.state.put("delegate", self[0]);
        return self[0];
    }

    /** Polygon, polyline or circle delegate: only remove (by its name there) does anything. */
    static Object shape(Class<?> delegate, Shape shape, String remove) {
        return proxy(delegate, (m, a) -> {
            if (m.getName().equals(remove) && a == null) shape.removed = true;
            return null;
        });
    }

    /** The Marker the app holds for a marker shape. */
    public static Marker markerOf(Shape shape) {
        return new Marker((zzx) shape.state.get("delegate"));
    }

    public static Drawing latest() {
        return maps.get(maps.size() - 1);
    }

    interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
            }
            Object result = answer.answer(m, a);
            // Methods left unanswered return false or zero for primitive returns. Interface
            // returns other than IObjectWrapper get another do-nothing proxy rather than null, so
            // the app can call methods on the delegates it gets back.
            if (result != null || !m.getReturnType().isPrimitive()) {
                if (result == null && m.getReturnType().isInterface() && m.getReturnType() != IObjectWrapper.class) return proxy(m.getReturnType(), (m2, a2) -> null);
                return result;
            }
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == void.class ? null : r == float.class ? (Object) 0f
                    : r == double.class ? (Object) 0d : r == long.class ? (Object) 0L : (Object) 0;
        });
    }

    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        /** The map's view: its controls (ids 1 and 2, as the Maps SDK lays them out) in a RelativeLayout. */
        @Implementation
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = inflater.getContext();
            RelativeLayout controls = new RelativeLayout(context);
            for (int id = 1; id <= 2; id++) {
                View control = new View(context);
                control.setId(id);
                controls.addView(control, new RelativeLayout.LayoutParams(48, 48));
            }
            FrameLayout view = new FrameLayout(context);
            view.addView(controls);
            return view;
        }

        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            // Each call builds a fresh map, adds it to maps and posts it to the main looper, so
            // the app only receives it once that looper runs.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map()));
        }
    }

    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return proxy(FusedLocationProviderClient.class, (m, a) -> {
                // getLastLocation answers with whatever fix holds at that moment. Every other Task
                // method, location update requests included, completes at once with null and never
                // calls the app back, unlike Play services, which delivers updates.
                if (m.getName().equals("getLastLocation")) return Tasks.forResult(fix);
                return m.getReturnType() == Task.class ? Tasks.forResult(null) : null;
            });
        }
    }

    /** The location settings check: answered from the phone's GPS setting, as Play services does. */
    @Implements(className = "com.google.android.gms.internal.location.zzcc")
    public static class ShadowSettingsApi {
        @Implementation
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            Context context = RuntimeEnvironment.getApplication();
            Status status = context.getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? new Status(LocationSettingsStatusCodes.SUCCESS)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, PendingIntent.getActivity(context, 0,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
            return PendingResults.immediatePendingResult(new LocationSettingsResult(status, null));
        }
    }
}
