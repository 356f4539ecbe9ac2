/*
 * Keeps the named groups that discovered objects are placed into, and the members of those groups,
 * on top of the inherited discovered-objects editing. Groups, members and generation targets
 * change only through this class, and most changes call setModified and then tell the registered
 * GroupObserver instances what changed. When the discovered-objects source removes objects, the
 * matching members are dropped from every group, so groups never point at objects that are gone.
 * Callers supply small interaction interfaces for confirmations, destination choices, directory
 * prompts and error reports, which keeps the flow free of any particular UI. Control program files
 * are written one per group into a directory the user picks.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.EditingCompleteObserver;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.thirdparty.foundation.filters.GroupingFilter;
import com.callazo.thirdparty.foundation.filters.editor.GroupingFilterEditor;
import com.callazo.thirdparty.foundation.generator.ControlProgramGenerator;
import com.callazo.thirdparty.foundation.properties.GroupPropertiesEditor;
import com.callazo.thirdparty.foundation.properties.MemberPropertiesEditor;
import com.callazo.thirdparty.foundation.properties.MultipleMemberPropertiesEditor;
import com.callazo.thirdparty.foundation.symbols.Symbol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the GroupLord and VisibilityLord handed to the property and filter editors it creates,
 * so those editors can query and change groups through this instance.
 */
public class DiscoveredObjectsGroupingEditor extends DiscoveredObjectsEditor implements GroupLord, VisibilityLord
{
    /**
     * Callback set for group changes; each fire method below calls exactly one of these methods on
     * every registered observer.
     */
    public interface GroupObserver
    {
        void groupMembershipChanged(DiscoveredObjectGroup group);
        void groupMembersModified(List<DiscoveredObjectGroupMember> groupMembers);
        void groupRemoved(DiscoveredObjectGroup group);
        void groupsAdded(List<DiscoveredObjectGroup> addedGroups);
        void groupModified(DiscoveredObjectGroup group);
    }

    /**
     * Holds the group observers and the inEventQueue choice each one was registered with.
     */
    private ObserverLord<GroupObserver> groupObserverLord = new ObserverLord<GroupObserver>();

    /**
     * Kept sorted by name by addGroupInternal; every lookup below is a linear scan of this list.
     */
    private List<DiscoveredObjectGroup> groups = new ArrayList<DiscoveredObjectGroup>();

    /**
     * Turns free display text into a reference name for new members; the second argument is passed
     * through as given.
     */
    private ReferenceNameValidator referenceNameValidator = new ReferenceNameValidator("Reference Name", false);

    public DiscoveredObjectsGroupingEditor(Foundation foundation)
    {
        super(foundation);

        // Listen for objects removed from discovered objects lord
        // because we have to also remove the object from any groups it belongs to
        discoveredObjectsLord.addObjectObserver(new DiscoveredObjectsLord.ObjectObserver()
        {
            @Override
            public void devicesAdded(List<DiscoveredDevice> addedObjects)
            {
            }

            @Override
            public void devicesRemoved(List<DiscoveredDevice> removedDevices)
            {
            }

            @Override
            public void objectsAdded(List<DiscoveredObject> addedObjects)
            {
            }

            @Override
            public void objectsRemoved(List<DiscoveredObject> removedObjects)
            {
                Iterator<DiscoveredObjectGroup> groupIterator = groups.iterator();
                while (groupIterator.hasNext())
                {
                    DiscoveredObjectGroup group = groupIterator.next();
                    // Only groups that really lost a member get a membership notification, so
                    // untouched groups stay quiet.
                    if (group.removeObjectsInternal(removedObjects))
                    {
                        fireGroupMembersChangedNotification(group);
                    }
                }
            }
        }, false);
    }


    @Override
    public void clear()
    {
        // first remove the groups so any listeners can listen on the removal
        removeGroups(new ArrayList<DiscoveredObjectGroup>(groups), new RemoveGroupInteraction()
        {
            @Override
            public boolean confirmRemoval()
            {
                // Clearing confirms without asking, so every group is removed and each observer
                // gets groupRemoved.
                return true;
            }
        });
        super.clear();
    }

    public void addGroupObserver(GroupObserver observer, boolean inEventQueue)
    {
        groupObserverLord.addObserver(observer, inEventQueue);
    }

    public void removeGroupObserver(GroupObserver observer)
    {
        groupObserverLord.removeObserver(observer);
    }

    public List<DiscoveredObjectGroup> getGroups()
    {
        // Read-only view of the live list: callers see later additions and removals but cannot
        // change the list themselves.
        return Collections.unmodifiableList(groups);
    }

    public DiscoveredObjectGroup findGroup(final String name)
    {
        // Exact, case-sensitive match on the group name; returns null when no group matches, and a
        // null name throws on the equals call.
        return ListUtil.find(groups, new ListUtil.Criteria<DiscoveredObjectGroup>()
        {
            @Override
            public boolean matches(DiscoveredObjectGroup group)
            {
                return name.equals(group.getName());
            }
        });
    }

    @Override
    public boolean isInGroup(final DiscoveredObject object)
    {
        // True as soon as any one group holds the object; which group holds it is not reported.
        DiscoveredObjectGroup group = ListUtil.find(groups, new ListUtil.Criteria<DiscoveredObjectGroup>()
        {
            @Override
            public boolean matches(DiscoveredObjectGroup group)
            {
                return group.isInGroup(object);
            }
        });
        return group != null;
    }

    /**
     * Lets the caller show the properties editor for a new group, in whatever way it chooses.
     */
    public interface AddGroupInteraction
    {
        void editGroupProperties(GroupPropertiesEditor editor);
    }

    public void addGroup(AddGroupInteraction addGroupInteraction)
    {
        // The group is built and named before the user sees it, but it joins the list only if the
        // editor is completed with saved settings.
        final DiscoveredObjectGroup group = new DiscoveredObjectGroup();
        // Gives control_program when that name is free, otherwise control_program2,
        // control_program3 and so on, since the numeric prefix here is empty.
        String name = generateUniqueGroupName("control_program", "");
        group.setNameInternal(name);

        GroupPropertiesEditor groupEditor = new GroupPropertiesEditor(true, false, group, this);
        groupEditor.addEditingCompleteObserver(new EditingCompleteObserver<PropertiesEditor>()
        {
            public void editingSuccessfullyCompleted(PropertiesEditor editor, boolean savedSettings)
            {
                // A cancelled editor, or one completed without saving, discards the group: it is
                // never listed, never marks the model modified and is never announced.
                if (savedSettings)
                {
                    addGroupInternal(group);
                    setModified();
                    fireGroupsAddedNotificationInternal(ListUtil.createList(group));
                }
            }
        });

        addGroupInteraction.editGroupProperties(groupEditor);
    }

    /**
     * Sends the whole list in one groupsAdded call, so a batch of new groups reaches each observer
     * once.
     */
    public void fireGroupsAddedNotificationInternal(final List<DiscoveredObjectGroup> groups)
    {
        groupObserverLord.notifyObservers(new ObserverLord.ObserverNotification<GroupObserver>()
        {
            @Override
            public void notify(GroupObserver observer)
            {
                observer.groupsAdded(groups);
            }
        });
    }

    void addGroupInternal(DiscoveredObjectGroup group)
    {
        // Sorting after every insert keeps the list ordered by name. Names compare with
        // String.compareTo, so the order is case-sensitive and character by character:
        // control_program10 comes before control_program2.
        groups.add(group);
        // sort the groups by name
        Collections.sort(groups, new Comparator<DiscoveredObjectGroup>()
        {
            @Override
            public int compare(DiscoveredObjectGroup g1, DiscoveredObjectGroup g2)
            {
                return g1.getName().compareTo(g2.getName());
            }
        });
    }

    /**
     * Returns baseName unchanged when it is free. Otherwise it appends the prefix and a counter
     * from 2 upward until a name is unused: with base ahu and prefix _, if ahu and ahu_2 exist the
     * result is ahu_3.
     */
    String generateUniqueGroupName(String baseName, String numericPrefix)
    {
        if (findGroup(baseName) == null)
        {
            return baseName;
        }
        int index = 2;
        String name;
        do
        {
            name = baseName + numericPrefix + index;
            index++;
        }
        while (findGroup(name) != null);

        return name;
    }

    /**
     * Public so group property editors holding this instance can announce edits they made to a
     * group.
     */
    public void fireGroupModified(final DiscoveredObjectGroup group)
    {
        groupObserverLord.notifyObservers(new ObserverLord.ObserverNotification<GroupObserver>()
        {
            @Override
            public void notify(GroupObserver observer)
            {
                observer.groupModified(group);
            }
        });
    }

    /**
     * Public counterpart for member property edits; the list is passed to observers as given.
     */
    public void fireGroupMembersModified(final List<DiscoveredObjectGroupMember> members)
    {
        groupObserverLord.notifyObservers(new ObserverLord.ObserverNotification<GroupObserver>()
        {
            @Override
            public void notify(GroupObserver observer)
            {
                observer.groupMembersModified(members);
            }
        });
    }

    /**
     * Private because membership changes are made only here, after the matching list work is done.
     */
    private void fireGroupMembersChangedNotification(final DiscoveredObjectGroup group)
    {
        groupObserverLord.notifyObservers(new ObserverLord.ObserverNotification<GroupObserver>()
        {
            @Override
            public void notify(GroupObserver observer)
            {
                observer.groupMembershipChanged(group);
            }
        });
    }

    /**
     * Asked once per removeGroups call, not once per group.
     */
    public interface RemoveGroupInteraction
    {
        boolean confirmRemoval();
    }

    public void removeGroup(DiscoveredObjectGroup groupToRemove, RemoveGroupInteraction removeGroupInteraction)
    {
        removeGroups(ListUtil.createList(groupToRemove), removeGroupInteraction);
    }

    /**
     * An empty list returns before the confirmation is asked; a refused confirmation leaves every
     * group in place.
     */
    public void removeGroups(final List<DiscoveredObjectGroup> groupsToRemove, final RemoveGroupInteraction removeGroupInteraction)
    {
        if (groupsToRemove.isEmpty())
        {
            return;
        }
        if (!removeGroupInteraction.confirmRemoval())
        {
            return;
        }

        final Iterator<DiscoveredObjectGroup> iterator = groupsToRemove.iterator();
        while (iterator.hasNext())
        {
            final DiscoveredObjectGroup group = iterator.next();
            // remove from internal list
            groups.remove(group);
            // The model is marked modified and observers are told about each group in turn, in the
            // order of the argument list.
            setModified();

            // notify observers group removed
            groupObserverLord.notifyObservers(new ObserverLord.ObserverNotification<GroupObserver>()
            {
                @Override
                public void notify(GroupObserver observer)
                {
                    observer.groupRemoved(group);
                }
            });
        }
    }

    /**
     * Fires a membership notification for the group once the member is added. If the object type
     * has no default symbol, the exception propagates first and no notification is sent.
     */
    public DiscoveredObjectGroupMember addGroupMember(DiscoveredObjectGroup group, DiscoveredObject object)
    {
        DiscoveredObjectGroupMember member = addGroupMemberInternal(group, object);
        // notify about change
        fireGroupMembersChangedNotification(group);

        return member;
    }

    /**
     * Adds every object before sending one membership notification for the group. A null group or
     * an empty list does nothing and sends nothing.
     */
    public void addGroupMembers(DiscoveredObjectGroup group, List<DiscoveredObject> objects)
    {
        if (group == null || objects.isEmpty())
        {
            return;
        }
        Iterator<DiscoveredObject> iterator = objects.iterator();
        while (iterator.hasNext())
        {
            DiscoveredObject discoveredObject = iterator.next();
            // If an object type is unsupported, the exception leaves the members already added in
            // place and no notification is sent.
            addGroupMemberInternal(group, discoveredObject);
        }

        // notify about change
        fireGroupMembersChangedNotification(group);
    }

    /**
     * The same objects are added to each group, and each group gets its own notification.
     */
    public void addGroupMembers(List<DiscoveredObjectGroup> groups, List<DiscoveredObject> objects)
    {
        Iterator<DiscoveredObjectGroup> iterator = groups.iterator();
        while (iterator.hasNext())
        {
            DiscoveredObjectGroup group = iterator.next();
            addGroupMembers(group, objects);
        }
    }

    /**
     * The member's reference name is made unique only within the target group, so the same object
     * can carry the same reference name in several groups.
     */
    private DiscoveredObjectGroupMember addGroupMemberInternal(DiscoveredObjectGroup group, DiscoveredObject discoveredObject)
    {
        // The default symbol for the object's type decides whether the type is supported; a null
        // result ends in the exception below.
        Symbol symbol = symbolLord.getDefaultSymbol(discoveredObject.getObjectType());
        if (symbol != null)
        {
            String displayName = discoveredObject.getUsefulName();
            String referenceName = generateUniqueReferenceName(displayName, group);

            GeneratorObjectInfo generatorObjectInfo = new GeneratorObjectInfo(symbol, referenceName, displayName);

            setModified();

            // add by internal method in group
            return group.addObjectInternal(discoveredObject, generatorObjectInfo);
        }
        else
        {
            throw new IllegalArgumentException("BACnet Object type '" + discoveredObject.getObjectType() + "' is not supported");
        }
    }

    /**
     * Example: if the validator turns the display name into zone_temp and zone_temp and
     * zone_temp_2 are already used in the group, the loop tries zone_temp_2 and then settles on
     * zone_temp_3.
     */
    private String generateUniqueReferenceName(String baseName, DiscoveredObjectGroup group)
    {
        // first make sure base reference name is valid
        String baseReferenceName = referenceNameValidator.generateReferenceNameBasedOnText(baseName, false);
        String referenceName = baseReferenceName;
        int counter = 2;
        while (isReferenceNameInUse(group, referenceName))
        {
            // The counter starts at 2, so the first clash gives the _2 suffix; the post-increment
            // moves it on for the next try.
            referenceName = baseReferenceName + "_" + counter++;
        }
        return referenceName;
    }

    private boolean isReferenceNameInUse(DiscoveredObjectGroup group, final String referenceName)
    {
        // Linear scan over the group's current members, comparing reference names exactly.
        DiscoveredObjectGroupMember discoveredObjectGroupMember = ListUtil.find(group.getMembers(), new ListUtil.Criteria<DiscoveredObjectGroupMember>()
        {
            @Override
            public boolean matches(DiscoveredObjectGroupMember object)
            {
                return referenceName.equals(object.getGeneratorObjectInfo().getReferenceName());
            }
        });
        return discoveredObjectGroupMember != null;
    }

    /**
     * Lets the caller choose the destination group, or be told that there is no other group to
     * choose.
     */
    public interface MoveInteraction
    {
        DiscoveredObjectGroup promptForDestinationGroup(List<DiscoveredObjectGroup> groupChoices);

        void reportNoOtherGroup();
    }

    public void moveGroupMembers(List<DiscoveredObjectGroupMember> members, MoveInteraction moveInteraction)
    {
        moveOrCopyGroupMembers(members, moveInteraction, false);
    }

    public void moveAllGroupMembers(List<DiscoveredObjectGroup> sourceGroups, MoveInteraction moveInteraction)
    {
        moveOrCopyAllGroupMembers(moveInteraction, sourceGroups, false);
    }

    public void copyGroupMembers(List<DiscoveredObjectGroupMember> members, MoveInteraction moveInteraction)
    {
        moveOrCopyGroupMembers(members, moveInteraction, true);
    }

    public void copyAllGroupMembers(List<DiscoveredObjectGroup> sourceGroups, MoveInteraction moveInteraction)
    {
        moveOrCopyAllGroupMembers(moveInteraction, sourceGroups, true);
    }

    /**
     * Shared by move and copy; isCopy picks which one happens to each member once the destination
     * is chosen.
     */
    private void moveOrCopyGroupMembers(List<DiscoveredObjectGroupMember> members, MoveInteraction moveInteraction, boolean isCopy)
    {
        if (members.isEmpty())
        {
            return;
        }
        // With fewer than two groups there is nowhere else to go, so the caller is told and
        // nothing changes.
        if (groups.size() < 2)
        {
            moveInteraction.reportNoOtherGroup();
            return;
        }

        List<DiscoveredObjectGroup> groupsChoices = new ArrayList<DiscoveredObjectGroup>(groups);

        // The groups the members already belong to are left out of the choices unless the members
        // come from every group. With groups A, B and C and members from A, the choices are B and
        // C; with members from all three, all three are offered.
        List<DiscoveredObjectGroup> existingGroups = DiscoveredObjectGroup.getUniqueGroups(members);
        if (existingGroups.size() != groups.size())
        {
            groupsChoices.removeAll(existingGroups);
        }

        // A null answer means the user cancelled, and nothing is moved or copied.
        DiscoveredObjectGroup group = moveInteraction.promptForDestinationGroup(groupsChoices);
        if (group == null)
        {
            return;
        }

        moveOrCopyGroupMembersInternal(group, members, isCopy);
    }

    private void moveOrCopyAllGroupMembers(MoveInteraction moveInteraction, List<DiscoveredObjectGroup> sourceGroups, boolean isCopy)
    {
        // Collects members from all source groups into one new list, so each member is offered for
        // a single destination prompt.
        List<DiscoveredObjectGroupMember> members = new ArrayList<DiscoveredObjectGroupMember>();
        Iterator<DiscoveredObjectGroup> iterator = sourceGroups.iterator();
        while (iterator.hasNext())
        {
            DiscoveredObjectGroup group = iterator.next();
            members.addAll(group.getMembers());
        }

        moveOrCopyGroupMembers(members, moveInteraction, isCopy);
    }

    private void moveOrCopyGroupMembersInternal(DiscoveredObjectGroup destinationGroup, List<DiscoveredObjectGroupMember> members, boolean isCopy)
    {
        List<DiscoveredObjectGroup> affectedGroups = new ArrayList<DiscoveredObjectGroup>();
        Iterator<DiscoveredObjectGroupMember> iterator = members.iterator();
        // The destination is listed first, so it is always notified, even when no member is added
        // to it.
        affectedGroups.add(destinationGroup);
        while (iterator.hasNext())
        {
            DiscoveredObjectGroupMember member = iterator.next();
            if (isCopy)
            {
                copySingleGroupMemberInternal(destinationGroup, member, affectedGroups);
            }
            else
            {
                moveSingleGroupMemberInternal(destinationGroup, member, affectedGroups);
            }
            // setModified runs once per member, after each member has been moved or copied.
            setModified();
        }

        // fire each group affected an event to let them know what has happened
        // this could include the dest group
        Iterator<DiscoveredObjectGroup> groupIterator = affectedGroups.iterator();
        while (groupIterator.hasNext())
        {
            DiscoveredObjectGroup group = groupIterator.next();
            fireGroupMembersChangedNotification(group);
        }
    }

    private void moveSingleGroupMemberInternal(DiscoveredObjectGroup destinationGroup, DiscoveredObjectGroupMember memberToMove, List<DiscoveredObjectGroup> affectedGroups)
    {
        // The member is taken out of its group before it is re-added to the destination. The group
        // returned by getParentGroup is recorded so it is notified later.
        memberToMove.getParentGroup().removeMembersInternal(ListUtil.createList(memberToMove));
        if (!affectedGroups.contains(memberToMove.getParentGroup()))
        {
            affectedGroups.add(memberToMove.getParentGroup());
        }
        // The existing GeneratorObjectInfo goes along unchanged, so the moved member keeps its
        // reference name with no uniqueness check in the destination.
        destinationGroup.addObjectInternal(memberToMove.getDiscoveredObject(), memberToMove.getGeneratorObjectInfo());
    }

    private void copySingleGroupMemberInternal(DiscoveredObjectGroup destinationGroup, DiscoveredObjectGroupMember memberToCopy, List<DiscoveredObjectGroup> affectedGroups)
    {
        // create a copy of the generate object info
        destinationGroup.addObjectInternal(memberToCopy.getDiscoveredObject(), new GeneratorObjectInfo(memberToCopy.getGeneratorObjectInfo()));
        if (!affectedGroups.contains(destinationGroup))
        {
            affectedGroups.add(destinationGroup);
        }
    }

    public void removeGroupMember(DiscoveredObjectGroupMember member)
    {
        removeGroupMembers(ListUtil.createList(member));
    }

    /**
     * Works for members from several groups at once; each group that lost a member is notified
     * once.
     */
    public void removeGroupMembers(List<DiscoveredObjectGroupMember> members)
    {
        // work out affected groups so we only fire events to these
        HashMap<DiscoveredObjectGroup, Object> affectedGroupMap = new HashMap<DiscoveredObjectGroup, Object>();
        Iterator<DiscoveredObjectGroupMember> iterator = members.iterator();
        while (iterator.hasNext())
        {
            DiscoveredObjectGroupMember member = iterator.next();
            DiscoveredObjectGroup parentGroup = member.getParentGroup();
            affectedGroupMap.put(parentGroup, null);
            parentGroup.removeMemberInternal(member);
            setModified();
        }

        // fire events
        Iterator<DiscoveredObjectGroup> groupIterator = affectedGroupMap.keySet().iterator();
        while (groupIterator.hasNext())
        {
            DiscoveredObjectGroup group = groupIterator.next();
            fireGroupMembersChangedNotification(group);
        }
    }

    /**
     * Buckets members by the object type of their discovered object. Within each bucket, members
     * keep the order of the input list.
     */
    private HashMap<BACnetObjectType, List<DiscoveredObjectGroupMember>> aggregateObjectTypes(List<DiscoveredObjectGroupMember> members)
    {
        HashMap<BACnetObjectType, List<DiscoveredObjectGroupMember>> objectTypeToMembersMap = new HashMap<BACnetObjectType, List<DiscoveredObjectGroupMember>>();
        Iterator<DiscoveredObjectGroupMember> iterator = members.iterator();
        while (iterator.hasNext())
        {
            DiscoveredObjectGroupMember member = iterator.next();
            List<DiscoveredObjectGroupMember> membersForType = objectTypeToMembersMap.get(member.getDiscoveredObject().getObjectType());
            if (membersForType == null)
            {
                membersForType = new ArrayList<DiscoveredObjectGroupMember>();
                objectTypeToMembersMap.put(member.getDiscoveredObject().getObjectType(), membersForType);
            }
            membersForType.add(member);
        }
        return objectTypeToMembersMap;
    }

    /**
     * Adds the directory prompt and the overwrite confirmation to the generator's own interaction;
     * the generator reports errors through reportError.
     */
    public interface GenerateControlProgramInteraction extends ControlProgramGenerator.Interaction
    {
        File promptForDirectory();

        boolean promptToConfirmOverwriteFiles(List<File> existingFiles);

        @Override
        void reportError(String message);
    }

    public void generateControlPrograms(List<DiscoveredObjectGroup> groups, GenerateControlProgramInteraction interaction)
    {
        // The user is asked for a directory once for the whole batch; a null result stops the run
        // before any file is written.
        File directory = getDestinationDirectory(groups, interaction);

        // user cancelled
        if (directory == null)
        {
            return;
        }

        // One generator instance writes every group's file, in the order of the list given.
        ControlProgramGenerator generator = new ControlProgramGenerator(foundation);

        Iterator<DiscoveredObjectGroup> iterator = groups.iterator();
        while (iterator.hasNext())
        {
            DiscoveredObjectGroup group = iterator.next();
            File file = getGroupFile(directory, group);

            generator.generateControlProgram(file, group, interaction);
        }
    }

    private File getDestinationDirectory(List<DiscoveredObjectGroup> groups, GenerateControlProgramInteraction interaction)
    {
        boolean keepAsking = true;
        int askCount = 0;
        File directory = null;
        // The loop goes round again only when the user picks something that is not a directory. A
        // cancel, an accepted directory or a refused overwrite all leave keepAsking false and end
        // it.
        while (keepAsking && askCount < 100)
        {
            keepAsking = false;
            File returnedFile = interaction.promptForDirectory();
            // Cancel leaves directory null, which the caller takes as a request to stop.
            if (returnedFile == null)
            {
                // user cancelled
            }
            else
            {
                if (!returnedFile.isDirectory())
                {
                    interaction.reportError("You must select a directory.");
                    keepAsking = true;
                }
                else
                {
                    // get any conflicts
                    List<File> existingFiles = getExistingDestinationFiles(returnedFile, groups);
                    if (!existingFiles.isEmpty())
                    {
                        boolean doOverwrite = interaction.promptToConfirmOverwriteFiles(existingFiles);
                        if (!doOverwrite)
                        {
                            // Refusing to overwrite ends the loop without a directory, so the
                            // whole run is cancelled rather than asking again.
                            continue;
                        }
                        else
                        {
                            // user is ok so break out
                            directory = returnedFile;
                        }
                    }
                    else
                    {
                        // all ok
                        directory = returnedFile;
                    }
                }
            }
        }
        return directory;
    }

    /**
     * Finds the existing files that generation would overwrite in the directory, at most one per
     * group, using the same file naming as generation.
     */
    private List<File> getExistingDestinationFiles(File directory, List<DiscoveredObjectGroup> groups)
    {
        List<File> existingFiles = new ArrayList<File>();

        Iterator<DiscoveredObjectGroup> iterator = groups.iterator();
        while (iterator.hasNext())
        {
            DiscoveredObjectGroup group = iterator.next();
            File file = getGroupFile(directory, group);

            if (file.exists())
            {
                existingFiles.add(file);
            }
        }

        return existingFiles;
    }

    private File getGroupFile(File directory, DiscoveredObjectGroup group)
    {
        // Example: group ahu_1 in directory out maps to out/ahu_1.equipment. Two groups with the
        // same name would map to the same file.
        return new File(directory,  group.getName() + ".equipment");
    }

    public GroupPropertiesEditor createGroupEditor(DiscoveredObjectGroup group)
    {
        // The editor is wired to the inherited ModifiedEditingCompleteObserver, the same
        // completion handling the member editors below use.
        GroupPropertiesEditor editor = new GroupPropertiesEditor(true, true, group, this);

        editor.addEditingCompleteObserver(new DiscoveredObjectsEditor.ModifiedEditingCompleteObserver());

        return editor;
    }

    public MemberPropertiesEditor createSingleGroupMemberEditor(DiscoveredObjectGroupMember member, LanguageInfo applicationLanguageInfo)
    {
        MemberPropertiesEditor editor = new MemberPropertiesEditor(true, symbolLord, member, this, applicationLanguageInfo);
        editor.addEditingCompleteObserver(new DiscoveredObjectsEditor.ModifiedEditingCompleteObserver());
        return editor;
    }

    public MultipleMemberPropertiesEditor createMultipleGroupMembersEditor(List<DiscoveredObjectGroupMember> members, LanguageInfo applicationLanguageInfo)
    {
        MultipleMemberPropertiesEditor editor = new MultipleMemberPropertiesEditor(true, symbolLord, members, this, applicationLanguageInfo);
        editor.addEditingCompleteObserver(new DiscoveredObjectsEditor.ModifiedEditingCompleteObserver());
        return editor;
    }

    /**
     * A null object gives an empty list. Each group contributes at most the one member getMember
     * returns, and the result follows the name order of the groups.
     */
    public List<DiscoveredObjectGroupMember> findUsagesInGroups(DiscoveredObject object)
    {
        List<DiscoveredObjectGroupMember> usages = new ArrayList<DiscoveredObjectGroupMember>();
        if (object != null)
        {
            Iterator<DiscoveredObjectGroup> iterator = groups.iterator();
            while (iterator.hasNext())
            {
                DiscoveredObjectGroup group = iterator.next();
                DiscoveredObjectGroupMember member = group.getMember(object);
                if (member != null)
                {
                    usages.add(member);
                }
            }
        }
        return usages;
    }

    public GroupingFilterEditor editFilter(GroupingFilter filter)
    {
        GroupingFilterEditor filterEditor = new GroupingFilterEditor(filter, this);
        // The end-of-edit observers are registered through the inherited helper, in the same way
        // as for the other filter editors.
        setupFilterEditorEndEditObservers(filter, filterEditor);
        return filterEditor;
    }


    /**
     * Static helper that needs no editor state. It returns each distinct parent group once, in
     * first-seen order; the contains check is linear, which is fine for short member lists.
     */
    public static List<DiscoveredObjectGroup> getMemberGroups(List<DiscoveredObjectGroupMember> members)
    {
        List<DiscoveredObjectGroup> groups = new ArrayList<DiscoveredObjectGroup>();
        Iterator<DiscoveredObjectGroupMember> iterator = members.iterator();
        while (iterator.hasNext())
        {
            final DiscoveredObjectGroupMember discoveredObjectGroupMember = iterator.next();
            DiscoveredObjectGroup group = discoveredObjectGroupMember.getParentGroup();
            if (!groups.contains(group))
            {
                groups.add(group);
            }
        }
        return groups;
    }
    
}
