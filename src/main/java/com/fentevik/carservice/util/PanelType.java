/*
 * Lists panel kinds: an EHU panel and four climate-control panels.
 */
package com.fentevik.carservice.util;

/**
 * Types of panels
 */
public enum PanelType {

    EHU,

    CLIMATE_TEMPERATURE,

    CLIMATE_DIRECTION,

    CLIMATE_FAN_SPEED,

    CLIMATE_RESIDUAL;
}
