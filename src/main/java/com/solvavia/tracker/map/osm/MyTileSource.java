/*
 * Builds each tile URL by plain string replacement on the base URL, so a template may place the
 * three placeholders in any order.
 */
package com.solvavia.tracker.map.osm;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Online tile source whose base URL is a full template: {z}, {x} and {y} are replaced by the
 * tile's zoom level and coordinates, wherever they appear in it.
 */
public class MyTileSource extends OnlineTileSourceBase {

    public MyTileSource(String name, int minZoom, int maxZoom, int tileSizePx, String ext, String[] baseUrls) {
        super(name, minZoom, maxZoom, tileSizePx, ext, baseUrls);
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        // getBaseUrl returns one of baseUrls, and ext is not appended here. For zoom 5, x 17 and y
        // 11, the template ".../{z}/{x}/{y}.png" becomes ".../5/17/11.png".
        return getBaseUrl()
                .replace("{z}", String.valueOf(aTile.getZoomLevel()))
                .replace("{x}", String.valueOf(aTile.getX()))
                .replace("{y}", String.valueOf(aTile.getY()));
    }
}
