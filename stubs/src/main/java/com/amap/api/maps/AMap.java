// Stand-in for AMap's map controller: keeps the camera, the markers, the info window and the
// listeners of its MapView; camera moves and drags call the camera listeners.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** True consumes the click; otherwise the marker's info window is shown. */
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        /** status 1: the map was drawn; 0: the view has no size yet and bitmap is null. */
        void onMapScreenShot(Bitmap bitmap, int status);
    }

    /** An icon-less marker or fix is drawn as a dot of this radius (px). */
    private static final float DOT = 12;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Starts over Beijing at zoom 10, as the SDK's map does.
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0);
    private OnCameraChangeListener cameraListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private LocationSource locationSource;
    private MyLocationStyle myLocationStyle;
    private volatile Location myLocation;
    private float myLocationRotateAngle;
    private int myLocationType;
    private boolean myLocationEnabled;
    private int centerX, centerY;
    private Marker infoMarker;
    private View infoWindow;
    private float lastX, lastY;
    private boolean dragging;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (infoWindow != null) {
                view.requestLayout();
            }
            view.invalidate();
        }
    };

    AMap(MapView view) {
        this.view = view;
        paint.setColor(Color.RED);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves at once, then calls onCameraChange and onCameraChangeFinish. */
    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        refresh();
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        refresh();
        return marker;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /** Enabling activates the location source; each fix it reports is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled && locationSource != null) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    refresh();
                }
            });
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setMyLocationRotateAngle(float angle) {
        myLocationRotateAngle = angle;
        refresh();
    }

    /**
     * Recorded only; in AMap the type decides whether the camera follows or rotates with each fix,
     * but this stub never moves the camera for a fix.
     */
    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    /** Recorded; the plain view keeps the camera target at its centre. */
    public void setPointToCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /** Hands back, on the main thread, a bitmap of the map view as drawn now. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(bitmap));
                }
                listener.onMapScreenShot(bitmap);
                listener.onMapScreenShot(bitmap, bitmap != null ? 1 : 0);
            }
        });
    }

    // Used by Marker.

    /** Redraws on the main thread; callable from any thread. */
    public void refresh() {
        view.post(redraw);
    }

    /** The adapter's view (or, without one, the title and snippet) is shown above the marker. */
    public void showInfoWindow(final Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.removeView(infoWindow);
        infoMarker = marker;
        infoWindow = window;
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void markerToTop(Marker marker) {
        if (markers.remove(marker)) {
            markers.add(marker);
            refresh();
        }
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoMarker) {
            view.removeView(infoWindow);
            infoWindow = null;
            infoMarker = null;
        }
        refresh();
    }

    /** Used by the navi route overlay: the map's width and height on screen (px). */
    public int[] getViewSize() {
        return new int[] {view.getWidth(), view.getHeight()};
    }

    // Used by MapView.

    void draw(Canvas canvas) {
        // Fills the view with one flat colour; unlike AMap, no map tiles, roads or labels are
        // drawn, so only the location fix and the markers appear.
        canvas.drawColor(0xFFF2EFE9);
        Location fix = myLocation;
        // Only the style's icon is drawn at the fix; AMap also draws an accuracy circle in the
        // style's stroke and fill colours, which this stub leaves out.
        if (myLocationEnabled && fix != null) {
            drawIcon(canvas, myLocationStyle != null ? myLocationStyle.getMyLocationIcon() : null,
                    new LatLng(fix.getLatitude(), fix.getLongitude()), 0.5f, 0.5f, myLocationRotateAngle);
        }
        for (Marker m : markers) {
            if (m.getPosition() != null) {
                drawIcon(canvas, m.getIcon(), m.getPosition(), m.getAnchorU(), m.getAnchorV(), m.getRotateAngle());
            }
        }
    }

    void placeInfoWindow() {
        if (infoWindow == null || infoMarker.getPosition() == null) {
            return;
        }
        float[] p = toScreen(infoMarker.getPosition());
        Bitmap icon = bitmap(infoMarker.getIcon());
        float above = icon != null ? icon.getHeight() * infoMarker.getAnchorV() : DOT;
        int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
        int left = Math.round(p[0] - w / 2f), top = Math.round(p[1] - above) - h;
        infoWindow.layout(left, top, left + w, top + h);
    }

    /** A drag pans the camera and calls the camera listeners; a tap on a marker clicks it. */
    boolean touch(MotionEvent event) {
        // Only single-pointer drags and taps are handled; unlike AMap, pinch, double-tap and
        // two-finger rotate gestures do not zoom or turn the map.
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (x != lastX || y != lastY) {
                    if (!dragging && cameraListener != null) {
                        cameraListener.onCameraChange(camera);
                    }
                    dragging = true;
                    pan(x - lastX, y - lastY);
                    if (cameraListener != null) {
                        cameraListener.onCameraChange(camera);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (cameraListener != null) {
                        cameraListener.onCameraChangeFinish(camera);
                    }
                } else {
                    click(x, y);
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void click(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (m.getPosition() == null) {
                continue;
            }
            float[] p = toScreen(m.getPosition());
            Bitmap icon = bitmap(m.getIcon());
            float w = icon != null ? icon.getWidth() : 2 * DOT, h = icon != null ? icon.getHeight() : 2 * DOT;
            float left = p[0] - w * (icon != null ? m.getAnchorU() : 0.5f);
            float top = p[1] - h * (icon != null ? m.getAnchorV() : 0.5f);
            if (x >= left && x <= left + w && y >= top && y <= top + h) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    m.showInfoWindow();
                }
                return;
            }
        }
    }

    private void drawIcon(Canvas canvas, BitmapDescriptor descriptor, LatLng at, float u, float v, float angle) {
        float[] p = toScreen(at);
        Bitmap icon = bitmap(descriptor);
        canvas.save();
        // The SDK's angles count counter-clockwise; the canvas turns clockwise.
        canvas.rotate(-angle, p[0], p[1]);
        if (icon != null) {
            canvas.drawBitmap(icon, p[0] - icon.getWidth() * u, p[1] - icon.getHeight() * v, null);
        } else {
            canvas.drawCircle(p[0], p[1], DOT, paint);
        }
        canvas.restore();
    }

    private Bitmap bitmap(BitmapDescriptor descriptor) {
        return descriptor == null ? null : descriptor.getBitmap(view.getContext());
    }

    /** Width of the whole world in pixels at the camera's zoom (Web Mercator, 256 px at zoom 0). */
    private double world() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    /**
     * The camera's bearing is ignored here, so the map and markers are never drawn rotated, unlike
     * AMap.
     */
    private float[] toScreen(LatLng p) {
        LatLng t = camera.target;
        return new float[] {
            (float) (view.getWidth() / 2.0 + (p.longitude - t.longitude) / 360 * world()),
            (float) (view.getHeight() / 2.0 - (mercator(p.latitude) - mercator(t.latitude)) / (2 * Math.PI) * world())
        };
    }

    private void pan(float dx, float dy) {
        LatLng t = camera.target;
        double lat = Math.toDegrees(Math.atan(Math.sinh(mercator(t.latitude) + dy / world() * 2 * Math.PI)));
        camera = new CameraPosition(new LatLng(lat, t.longitude - dx / world() * 360), camera.zoom, camera.bearing);
        refresh();
    }
}
