package com.callazo.salamander.foundation.types;

/**
 * Which SAL libraries are loaded from the sals directory: every file, or only the latest version
 * of each library.
 */
public enum SalTypeToLoad {
    ALL,
    LATEST
}
