package com.solvavia.tracker.model;

/**
 * Element type of GEODic's list; nothing reads its members.
 */
public class GEOData {
}
