package com.fentevik.carservice.util;

/**
 * Indicators for states of the car
 */
public enum CarIndicator {

    /**
     * Light indicators are named by area, function and side. The rear brake lights also have a
     * center entry.
     */
    LIGHTS_FRONT_TURN_LEFT,

    LIGHTS_FRONT_TURN_RIGHT,

    LIGHTS_FRONT_PARKING_LEFT,

    LIGHTS_FRONT_PARKING_RIGHT,

    LIGHTS_FRONT_LOW_BEAM_LEFT,

    LIGHTS_FRONT_LOW_BEAM_RIGHT,

    LIGHTS_FRONT_HIGH_BEAM_LEFT,

    LIGHTS_FRONT_HIGH_BEAM_RIGHT,

    LIGHTS_FRONT_FOG_LEFT,

    LIGHTS_FRONT_FOG_RIGHT,

    LIGHTS_REAR_TURN_LEFT,

    LIGHTS_REAR_TURN_RIGHT,

    LIGHTS_REAR_BRAKE_LEFT,

    LIGHTS_REAR_BRAKE_CENTER,

    LIGHTS_REAR_BRAKE_RIGHT,

    LIGHTS_REAR_LAMP_LEFT,

    LIGHTS_REAR_LAMP_RIGHT,

    LIGHTS_REAR_REVERSE_LEFT,

    LIGHTS_REAR_REVERSE_RIGHT,

    LIGHTS_REAR_FOG_LEFT,

    LIGHTS_REAR_FOG_RIGHT,

    SERVICE_KEY_BATTERY_LOW,

    SERVICE_BRAKE_SWITCH,

    LEVELS_WASHING_WATER,

    LEVELS_COOLANT,

    /**
     * Fuel and range each have separate low and critical indicators.
     */
    LEVELS_FUEL_LOW,

    LEVELS_FUEL_CRITICAL,

    LEVELS_RANGE_LOW,

    LEVELS_RANGE_CRITICAL,

    STATE_DOOR_OPEN,

    STATE_REAR_DOOR_OPEN,

    STATE_PARKING_BRAKE_ON,

    /**
     * The engine of the car is cold
     */
    ENGINE_COLD,

    /**
     * The engine of the car is hot
     */
    ENGINE_HOT,

    /**
     * Danger of ice on the street
     */
    ICE_WARNING_SIMPLE,

    /**
     * Ice-warning forecast
     */
    ICE_WARNING_FORECAST,

    /**
     * Incoming call
     */
    INCOMING_CALL;

}
