package com.fentevik.carservice.util;

/**
 * Enumeration for available car modules
 */
public enum CarModel {

    /** Opel Astra H */
    ASTRA_H,

    /** Opel Corsa D */
    CORSA_D,

    /** Opel Vectra C */
    VECTRA_C
}
