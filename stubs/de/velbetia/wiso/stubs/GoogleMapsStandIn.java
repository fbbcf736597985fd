/*
 * Stand-in for Google Play services' map renderer, which these machines lack: Robolectric shadows
 * (registered in src/test/resources/robolectric.properties) under the real play-services-maps classes.
 * MapView.onCreate shows nothing; MapView.getMapAsync hands the callback a real GoogleMap, and
 * MapsInitializer.initialize gives CameraUpdateFactory its camera delegate. Both delegates are proxies
 * that draw nothing; the map's records and prints what it is told (camera moves, markers, clear) in TOLD.
 */
package de.velbetia.wiso.stubs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

public final class GoogleMapsStandIn {

    /** What the map shown last was told, a line a call. */
    public static final List<String> TOLD = new ArrayList<>();

    @Implements(value = MapView.class, isInAndroidSdk = false)
    public static class ShadowMapView extends ShadowViewGroup {
        /** The map draws nothing, so Play services' notice that they are missing is not shown either. */
        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            TOLD.clear();
            GoogleMap map = new GoogleMap(delegate(IGoogleMapDelegate.class, true));
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(value = MapsInitializer.class, isInAndroidSdk = false)
    public static class ShadowMapsInitializer {
        @Implementation
        protected static int initialize(Context context) {
            CameraUpdateFactory.zza(delegate(ICameraUpdateFactoryDelegate.class, false));
            return 0;
        }
    }

    /** A delegate of the type that draws nothing; a camera update it makes is the text of the call that made it. */
    private static <T> T delegate(Class<T> type, boolean record) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            String call = m.getName() + "(" + describe(args) + ")";
            if (record) {
                TOLD.add(call);
                System.out.println("MAP: " + call);
            }
            Class<?> r = m.getReturnType();
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(call);
            return r.isInterface() ? delegate(r, false) : null;
        }));
    }

    private static String describe(Object[] args) {
        List<String> out = new ArrayList<>();
        for (Object a : args == null ? new Object[0] : args) {
            if (a instanceof IObjectWrapper) a = ObjectWrapper.unwrap((IObjectWrapper) a);
            if (a instanceof MarkerOptions) a = "\"" + ((MarkerOptions) a).getTitle() + "\" at " + ((MarkerOptions) a).getPosition();
            out.add(String.valueOf(a));
        }
        return String.join(", ", out);
    }
}
