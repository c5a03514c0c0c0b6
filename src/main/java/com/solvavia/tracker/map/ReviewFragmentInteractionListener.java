/*
 * Lets a host learn that a fragment's map view was created.
 */
package com.solvavia.tracker.map;

public interface ReviewFragmentInteractionListener {

  void fragmentMapViewCreated();
}
