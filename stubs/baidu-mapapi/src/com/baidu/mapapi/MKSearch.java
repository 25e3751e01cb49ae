/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Answers from the stand-in's place table. Results reach the listener of the last init on the main
 * looper: error 0, or 100 when nothing matches.
 */
public class MKSearch {
    static final int NOT_FOUND = 100;
    private static int pageCapacity = 10;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MKSearchListener listener;
    private String[] lastKeys;
    private GeoPoint lastPoint;
    private int lastRadius;
    private boolean lastMulti;

    public static int setPoiPageCapacity(int capacity) {
        pageCapacity = Math.max(1, capacity);
        return pageCapacity;
    }

    public boolean init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
        return true;
    }

    /**
     * Unlike a real reverse geocoder, which describes the queried point itself, this gives the
     * address of the nearest place in the table however far away, with geoPt kept as the queried
     * point.
     */
    public int reverseGeocode(final GeoPoint point) {
        Places.Place nearest = null;
        for (Places.Place place : Places.ALL) {
            if (nearest == null || place.metresFrom(point) < nearest.metresFrom(point)) {
                nearest = place;
            }
        }
        deliverAddress(address(nearest, point));
        return 0;
    }

    /**
     * Only an address whose text matches a table entry resolves; any other gives null with error
     * 100, whereas the real service geocodes arbitrary addresses.
     */
    public int geocode(String addr, String city) {
        Places.Place found = null;
        String text = addr == null ? "" : addr.trim();
        for (Places.Place place : Places.ALL) {
            boolean inCity = city == null || city.isEmpty() || place.city.contains(city) || city.contains(place.city);
            boolean matches = !text.isEmpty() && (place.address().contains(text) || text.contains(place.name)
                    || text.contains(place.district + place.street) || text.contains(place.street + place.number));
            if (inCity && matches) {
                found = place;
                break;
            }
        }
        deliverAddress(found == null ? null : address(found, found.point()));
        return 0;
    }

    public int poiSearchNearBy(String key, GeoPoint center, int radius) {
        return search(new String[] {key}, center, radius, false, 0);
    }

    public int poiMultiSearchNearBy(String[] keys, GeoPoint center, int radius) {
        return search(keys, center, radius, true, 0);
    }

    public int goToPoiPage(int index) {
        return lastKeys == null ? -1 : search(lastKeys, lastPoint, lastRadius, lastMulti, index);
    }

    private int search(String[] keys, GeoPoint center, int radius, boolean multi, int page) {
        lastKeys = keys;
        lastPoint = center;
        lastRadius = radius;
        lastMulti = multi;
        MKPoiResult result = new MKPoiResult();
        if (multi) {
            result.multi = new ArrayList<>();
            for (String key : keys) {
                MKPoiResult one = page(matches(key, center, radius), page);
                if (!one.pois.isEmpty()) {
                    result.multi.add(one);
                }
            }
            result.pageIndex = page;
            result.numPages = 1;
            deliverPoi(result, result.multi.isEmpty() ? NOT_FOUND : 0);
        } else {
            result = page(matches(keys[0], center, radius), page);
            deliverPoi(result, result.pois.isEmpty() ? NOT_FOUND : 0);
        }
        return 0;
    }

    private static List<Places.Place> matches(String key, final GeoPoint center, int radius) {
        List<Places.Place> found = new ArrayList<>();
        String k = key == null ? "" : key.trim();
        for (Places.Place place : Places.ALL) {
            if (place.metresFrom(center) <= radius && (k.isEmpty() || place.name.contains(k) || place.category.contains(k))) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(p -> p.metresFrom(center)));
        return found;
    }

    private static MKPoiResult page(List<Places.Place> places, int page) {
        MKPoiResult result = new MKPoiResult();
        result.pageIndex = page;
        result.numPages = Math.max(1, (places.size() + pageCapacity - 1) / pageCapacity);
        for (int i = page * pageCapacity; i < Math.min(places.size(), (page + 1) * pageCapacity); i++) {
            result.pois.add(places.get(i).info());
        }
        return result;
    }

    private static MKAddrInfo address(Places.Place place, GeoPoint point) {
        if (place == null) {
            return null;
        }
        MKAddrInfo info = new MKAddrInfo();
        info.geoPt = point;
        info.strAddr = place.address();
        info.addressComponents.province = place.province;
        info.addressComponents.city = place.city;
        info.addressComponents.district = place.district;
        info.addressComponents.street = place.street;
        info.addressComponents.streetNumber = place.number;
        return info;
    }

    private void deliverAddress(final MKAddrInfo info) {
        final MKSearchListener target = listener;
        main.post(() -> {
            if (target != null) {
                target.onGetAddrResult(info, info == null ? NOT_FOUND : 0);
            }
        });
    }

    private void deliverPoi(final MKPoiResult result, final int error) {
        final MKSearchListener target = listener;
        main.post(() -> {
            if (target != null) {
                target.onGetPoiResult(result, 0, error);
            }
        });
    }
}
