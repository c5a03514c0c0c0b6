package com.solvavia.tracker.model;

/**
 * Element type of POIDic's list; nothing reads its members.
 */
public class PoiPoint {
}
