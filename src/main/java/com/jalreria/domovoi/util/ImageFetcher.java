package com.jalreria.domovoi.util;

/**
 * GostiActivity holds a field of this type and calls nothing on it.
 */
public class ImageFetcher {
}
