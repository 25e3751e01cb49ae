/* Stand-in for the Baidu map SDK 1.x (com.baidu.mapapi): only the members the app calls. */
package com.baidu.mapapi;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's place table: a few places of each kind close together in Shenzhen, spelled as the
 * app's FinalData spells provinces, cities and districts.
 */
final class Places {
    static final class Place {
        final String name, category, street, number, district, phone;
        final double lat, lon;
        final int type;
        final String province = "广东省", city = "深圳市";

        Place(String name, String category, int type, String district, String street, String number, String phone, double lat, double lon) {
            this.name = name;
            this.category = category;
            this.type = type;
            this.district = district;
            this.street = street;
            this.number = number;
            this.phone = phone;
            this.lat = lat;
            this.lon = lon;
        }

        String address() {
            return province + city + district + street + number;
        }

        GeoPoint point() {
            return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
        }

        float metresFrom(GeoPoint p) {
            float[] result = new float[1];
            Location.distanceBetween(p.getLatitudeE6() / 1e6, p.getLongitudeE6() / 1e6, lat, lon, result);
            return result[0];
        }

        MKPoiInfo info() {
            MKPoiInfo info = new MKPoiInfo();
            info.name = name;
            info.address = address();
            info.phoneNum = phone;
            info.pt = point();
            info.ePoiType = type;
            return info;
        }
    }

    /**
     * Unlike the real SDK, whose place search asks Baidu's online service, this stub holds a fixed
     * table of 17 places: 15 in 南山区 and 2 in 福田区.
     */
    static final List<Place> ALL = new ArrayList<>();

    static {
        ALL.add(new Place("海岸城购物中心", "超市", 0, "南山区", "文心五路", "33号", "0755-86126888", 22.5170, 113.9360));
        ALL.add(new Place("华润万家超市", "超市", 0, "南山区", "南海大道", "2163号", "0755-26012345", 22.5200, 113.9320));
        ALL.add(new Place("好乐迪KTV", "KTV", 0, "南山区", "南新路", "1088号", "0755-26543210", 22.5190, 113.9290));
        ALL.add(new Place("潮汕餐馆", "餐馆", 0, "南山区", "桂庙路", "12号", "0755-26660001", 22.5215, 113.9305));
        ALL.add(new Place("南海饭店", "饭店", 0, "南山区", "工业一路", "1号", "0755-26692888", 22.5230, 113.9350));
        ALL.add(new Place("南山酒店", "酒店", 0, "南山区", "南山大道", "2001号", "0755-26588888", 22.5250, 113.9260));
        ALL.add(new Place("青年旅馆", "旅馆", 0, "南山区", "学府路", "66号", "0755-26110022", 22.5260, 113.9380));
        ALL.add(new Place("深圳湾公园", "景点", 0, "南山区", "滨海大道", "1号", "0755-86500000", 22.5130, 113.9410));
        ALL.add(new Place("招商银行南山支行", "银行", 0, "南山区", "南海大道", "1788号", "95555", 22.5180, 113.9330));
        ALL.add(new Place("桂庙新村公交站", "公交站", 1, "南山区", "南海大道", "桂庙段", "0755-00000001", 22.5205, 113.9312));
        ALL.add(new Place("深大公交站", "公交站", 1, "南山区", "南海大道", "深大段", "0755-00000002", 22.5320, 113.9340));
        ALL.add(new Place("后海地铁站", "地铁站", 3, "南山区", "后海大道", "地铁口", "0755-00000003", 22.5140, 113.9390));
        ALL.add(new Place("深大地铁站", "地铁站", 3, "南山区", "深南大道", "地铁口", "0755-00000004", 22.5400, 113.9360));
        ALL.add(new Place("麦当劳南油店", "餐馆", 0, "南山区", "南油大道", "8号", "0755-26400400", 22.5195, 113.9325));
        ALL.add(new Place("欢乐海岸", "景点", 0, "南山区", "白石路", "8号", "0755-86280000", 22.5225, 113.9340));
        ALL.add(new Place("会展中心", "景点", 0, "福田区", "福华三路", "111号", "0755-82848888", 22.5310, 114.0560));
        ALL.add(new Place("福田餐馆", "餐馆", 0, "福田区", "福华路", "20号", "0755-82000000", 22.5350, 114.0600));
    }

    private Places() {
    }
}
