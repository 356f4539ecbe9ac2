/*
 * Moves two file-name settings from the config tree into system.properties within a single data
 * session. The audit log file name and the event archive file name are each copied into a
 * Properties set only when their enable flag is true. Both name nodes are deleted whether they are
 * enabled or not. The file is updated only if at least one name was copied, and the session is
 * committed after that. Any database or expression error, or any file error, aborts the upgrade.
 */
package com.callazo.green.core.upgrade.sr21.step;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * This step will remove the file name properties stored in the database and put the enabled ones
 * in the system.properties file instead.  The user will be notified by a message.
 */
public class MoveArchiveFileName implements Step
{
    @Override
    public void execute()
    {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Removing event archive filename from database.");
        try (CoreDataSession session = CoreDataSession.open(uCtx.getUserSession(), 1))
        {
            boolean modified = false;
            Properties newProperties = new Properties();

            CoreNode auditLogFileName       = session.getRoot().evalToNode("/trees/config/system/auditlogging/auditlogfile/logfilename");
            CoreNode auditLogFileEnable     = session.getRoot().evalToNode("/trees/config/system/auditlogging/auditlogfile/logenable");
            // If logging is disabled, the file name is dropped but its node is still deleted
            // below.
            if (auditLogFileEnable.asBoolean().getValue())
            {
                String filename = auditLogFileName.getValueString();
                newProperties.setProperty("auditlog.filename", filename);
                uCtx.getReporter().reportMessage("Set 'auditlog.filename=" + filename + "' in system.properties", Color.blue);
                modified = true;
            }
            // Only the name node is removed; the logenable node stays in the tree.
            auditLogFileName.delete();

            CoreNode archiveEnable          = session.getRoot().evalToNode("/trees/config/system/eventdeletion/archiveenable");
            CoreNode archiveFilename        = session.getRoot().evalToNode("/trees/config/system/eventdeletion/archivefilename");
            // The archive pair follows the same rule: its name is copied only when enabled, and it
            // is deleted either way.
            if (archiveEnable.asBoolean().getValue())
            {
                String filename = archiveFilename.getValueString();
                newProperties.setProperty("alarm_archive.filename", filename);
                uCtx.getReporter().reportMessage("Set 'alarm_archive.filename=" + filename + "' in system.properties", Color.blue);
                modified = true;
            }
            archiveFilename.delete();

            // If neither feature was enabled, system.properties is not touched at all.
            if (modified) {
                File systemProperties = new File(Core.getSystemDirectory(), "system.properties");
                PropertyFileUtils.updatePropertyFile(systemProperties, newProperties);
            }
            // The commit comes after the file update, so an IOException throws before it and the
            // deletions are not committed in this session.
            session.commit();
        } catch (CoreDatabaseException|CoreExpressionException|CJDataValueException e) {
            throw new UpgradeFailedException("An unexpected error occurred with database.", e);
        } catch (IOException e) {
            throw new UpgradeFailedException("Error with 'system.properties' file.", e);
        }
    }
}
