/*
 * Pairs a driver name with its raw bytes and orders drivers by name: first by the text before the
 * last underscore, then by the version text between that underscore and the last dot.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.service.SalamanderService;
import com.callazo.salamander.service.SalamanderServiceProvider;

public class Driver extends Instance implements Comparable{

	/**
	 * Each driver obtains the service when constructed; compareTo asks it whether a version is a
	 * discovered driver.
	 */
	private SalamanderService salamanderService = SalamanderServiceProvider.instance().provide();
	private String name;
    private byte[] data;

    public Driver(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

	/**
	 * Names are expected in the form prefix_version.ext; without '_' or '.' this throws. Different
	 * prefixes are ordered by their prefix strings.
	 */
	public int compareTo(Object o) {
		Driver driverToCompare = (Driver) o;
		String compareName = driverToCompare.getName();
		String driverPrefix = this.name.substring(0,this.name.lastIndexOf('_'));
		String comparePrefix = compareName.substring(0, compareName.lastIndexOf('_'));
		if (!driverPrefix.equals(comparePrefix)) {
			return driverPrefix.compareTo(comparePrefix);
		}
		else {
			String driverVersion = this.name.substring(this.name.lastIndexOf('_')+1, this.name.lastIndexOf('.'));
			// For a version the service reports as discovered, everything from the first '#' on is
			// dropped before comparing, and such a version must contain a '#'.
			if (salamanderService.isDiscoveredDriver(driverVersion)) {
				driverVersion = driverVersion.substring(0, driverVersion.indexOf('#'));
			}
			String compareVersion = compareName.substring(compareName.lastIndexOf('_')+1, compareName.lastIndexOf('.'));
			if (salamanderService.isDiscoveredDriver(compareVersion)) {
				compareVersion = compareVersion.substring(0, compareVersion.indexOf('#'));
			}
			// Versions compare as plain strings, so a version "10" sorts before "9".
			return driverVersion.compareTo(compareVersion);
		}
	}
}
