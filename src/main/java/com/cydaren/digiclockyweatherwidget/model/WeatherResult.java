package com.cydaren.digiclockyweatherwidget.model;

/**
 * Current weather at one place. location is null when the answer names no place.
 */
public class WeatherResult {
    public String location;
    public Temperature temperature;
    public Weather weather;

    public static class Temperature {
        /**
         * In kelvin, the service's unit when no units parameter is sent. requestWeather sends
         * none.
         */
        private final float kelvin;

        public Temperature(float kelvin) {
            this.kelvin = kelvin;
        }

        public float getKelvin() {
            return kelvin;
        }
    }

    public static class Weather {
        private final String icon;

        public Weather(String icon) {
            this.icon = icon;
        }

        /** The service's icon code, such as 01d. */
        public String getIcon() {
            return icon;
        }
    }
}
