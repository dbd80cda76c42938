package com.vellevia.models;

/**
 * This interface is used to indicate that certain data (ideally models) should be cached locally.
 */
public interface Cacheable {

}
