package com.cydaren.digiclockyweatherwidget.model;

/**
 * The places a location search found, with the query that found them.
 */
public class LocationResult {
    /**
     * The query that was searched for. parseLocations leaves it null.
     */
    public String query;
    public LocationEntry[] locations;

    /**
     * This is an inner class, not a static one, so an entry is made from a LocationResult, as in
     * result.new LocationEntry().
     */
    public class LocationEntry {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
