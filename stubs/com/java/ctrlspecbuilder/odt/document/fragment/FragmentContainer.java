/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

/**
 * Content that holds other fragments.
 */
public interface FragmentContainer {
    void addFragment(Fragment fragment);
}
