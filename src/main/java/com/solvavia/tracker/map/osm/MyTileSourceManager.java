/*
 * Maps a map type key to a tile source with its URL template, zoom range and tile size.
 * MAP_TYPE_KEY and MAP_TYPE_STR are index-aligned arrays of seven entries each, pairing each
 * selectable key with its display name. The osm key is not among them, but getTileSource still
 * accepts it.
 */
package com.solvavia.tracker.map.osm;

public class MyTileSourceManager{
    public static String MAP_TYPE_KEY_GOOGLE_STREET = "googleStreet";
    public static String MAP_TYPE_KEY_GOOGLE_SATELLITE = "googleSatellite";
    public static String MAP_TYPE_KEY_GOOGLE_HYBRID = "googleHybird";
    public static String MAP_TYPE_KEY_THUNDERFOREST_OPEN_CYCLE = "thunderforestOpenCycle";
    public static String MAP_TYPE_KEY_THUNDERFOREST_TRANSPORT = "thunderforestTransport";
    public static String MAP_TYPE_KEY_ESRI_WORLDSTREET = "esriWorldStreet";
    public static String MAP_TYPE_KEY_ESRI_WORLD_IMAGERY = "esriWorldImagery";
    public static String MAP_TYPE_KEY_OSM = "osm";

    /**
     * Keep this in the same order as MAP_TYPE_STR; entry i of one labels entry i of the other.
     */
    public static String[] MAP_TYPE_KEY = {
            MAP_TYPE_KEY_GOOGLE_STREET,
            MAP_TYPE_KEY_GOOGLE_SATELLITE,
            MAP_TYPE_KEY_GOOGLE_HYBRID,
            MAP_TYPE_KEY_THUNDERFOREST_OPEN_CYCLE,
            MAP_TYPE_KEY_THUNDERFOREST_TRANSPORT,
            MAP_TYPE_KEY_ESRI_WORLDSTREET,
            MAP_TYPE_KEY_ESRI_WORLD_IMAGERY};
    public static String[] MAP_TYPE_STR = {
            "Google Street",
            "Google Satellite",
            "Google Hybrid",
            "Thunderforest OpenCycle",
            "Thunderforest Transport",
            "Esri WorldStreet",
            "Esri WorldImagery"};

    /**
     * Starts from zoom 0 to 18 and 256-pixel tiles. The three lyrs= URLs raise this to zoom 22 and
     * 512-pixel tiles, and osm raises it to zoom 20. A null key throws at the first equals.
     */
    public static MyTileSource  getTileSource(String mapTypeKey){

            MyTileSource tileSource = null;
            int maxZoomLevel = 18;
            int tileSize = 256;
            int minZoomLevel = 0;

            String baseUrl = null;
            if (mapTypeKey.equals(MAP_TYPE_KEY_ESRI_WORLDSTREET)){
                // The two ESRI_ templates put {y} before {x}; the others put x before y.
                baseUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/{z}/{y}/{x}";
            }else if (mapTypeKey.equals(MAP_TYPE_KEY_ESRI_WORLD_IMAGERY)){
                baseUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
            }else if(mapTypeKey.equals(MAP_TYPE_KEY_GOOGLE_HYBRID)){
                baseUrl = "http://www.google.com/maps/vt?lyrs=y@189&gl=us&x={x}&y={y}&z={z}";
                maxZoomLevel = 22;
                tileSize = 512;
            }else if (mapTypeKey.equals(MAP_TYPE_KEY_GOOGLE_SATELLITE)){
                baseUrl = "http://www.google.com/maps/vt?lyrs=s@189&gl=us&x={x}&y={y}&z={z}";
                maxZoomLevel = 22;
                tileSize = 512;
            }else if (mapTypeKey.equals(MAP_TYPE_KEY_GOOGLE_STREET)){
                baseUrl = "http://www.google.com/maps/vt?lyrs=m@189&gl=us&x={x}&y={y}&z={z}";
                maxZoomLevel = 22;
                tileSize = 512;
            }else if (mapTypeKey.equals(MAP_TYPE_KEY_OSM)){
                baseUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
                maxZoomLevel = 20;
            }else if (mapTypeKey.equals(MAP_TYPE_KEY_THUNDERFOREST_OPEN_CYCLE)){
                maxZoomLevel = 18;
                baseUrl = "https://a.tile.thunderforest.com/cycle/{z}/{x}/{y}.png";
            }else if (mapTypeKey.equals(MAP_TYPE_KEY_THUNDERFOREST_TRANSPORT)){
                maxZoomLevel = 18;
                baseUrl = "https://a.tile.thunderforest.com/transport/{z}/{x}/{y}.png";
            }
            // An unknown key, e.g. "foo", falls back to the osm URL but keeps zoom 0 to 18 and
            // 256-pixel tiles, and the key becomes the source's name.
            if (baseUrl == null)
                baseUrl = "https://c.tile.openstreetmap.org/{z}/{x}/{y}.png";
            // Every source gets ".png" and exactly one base URL.
            tileSource = new MyTileSource(mapTypeKey, minZoomLevel, maxZoomLevel, tileSize,
                    ".png", new String[]{baseUrl});

        return tileSource;
    }
}
