package com.callazo.green.addonsupport.access.location.navigable;

import com.callazo.green.addonsupport.access.location.LocationBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * The NavigableLocationManager manages creation, editing and deletion of NavigableLocations.
 * A NavigableLocation is a special location that the addon specifies as a location. Such locations
 * will automatically appear in the Locations view for all differed users with editor and manager privileges.
 * Other users will only see the locations if they have been granted access through normal privileges
 * checks. Each location has two names: one that is unique reference for create and editing
 * and one that is displayed to the user in the user interface.
 */
public interface NavigableLocationManager {

    /**
     * Creates a navigable location with the specified reference name. Once created, this new
     * location will appear in the interface (i.e. in the Locations view) for the administrator
     * and for any user granted access when using the {@link LocationAcceptors.NavigableLocationAcceptor}.
     * <p>
     * The call to this method returns a LocationBuilder which is then used to set other properties of the new location,
     * such as parent, description and user data. The build() method of the returned value completes the construction
     * of the NavigableLocation. The following is an example of using this method:
     * <pre>
     * accessSource.runWriteAction(FieldAccessFactory.newDisplayInfo("Building your branch on the maple tree"), new WriteAction()
     * {
     *     public void execute(@NotNull WriteNavigableLocationCollection nlc) throws Exception
     *     {
     *         NavigableLocationManager nlm = nlc.getManager();
     *
     *         // first find the base GEO "equipment" node
     *         SystemTree geo = accessSource.getTree(SystemTree.Geographic);
     *         Equipment rootEquipment = geo.resolve("Source.Equipment", Equipment.class);
     *
     *         // now create our new location
     *         nlm.createLocation("MyPlantId", "Plantation")
     *            .setParent(rootEquipment)                      // set the parent for this location
     *            .setDescription("A verdant planting space")    // set the description
     *            .setIconUrl("/resources/my_plant_icon.png")
     *            .setUserData("Blight keep away!!")             // user data
     *            .build();                                      // finish
     *     }
     * });
     * </pre>
     *
     * @param referenceName a unique addon-provided name for this location.
     * @param displayName   The name that will be presented to users in the interface for this location.
     * @return the LocationBuilder to be used to set other values
     */
    @NotNull
    LocationBuilder<String> createLocation(@NotNull String referenceName, @NotNull String displayName);

    /**
     * Delete an existing location based on the reference name.
     *
     * @param referenceName the reference name used to create the location (see {@link #createLocation(String, String)}).
     */
    void deleteLocation(@NotNull String referenceName);

    /**
     * Obtains a {@link LocationEditor} by which the properties of an existing navigable location's
     * fields can be modified. That is, the location should have already been created by
     * {@link #createLocation(String, String)}. If an editor is obtained for a location that no
     * longer exists, the editor operations are no-ops.
     *
     * @param referenceName the reference name used to create the location (see {@link #createLocation(String, String)}).
     * @return the LocationEditor by which the location properties are changed.
     */
    @NotNull
    LocationEditor editLocation(@NotNull String referenceName);
}
