/*
 * Supplies the CMnet-specific pieces of a level-5 logic page build on top of
 * LogicPageBuilder_lvl5. It places microblocks under legacy_fb/ospace and redraws the equipment's
 * logic image on every verification instead of reusing an existing file. It also returns two fixed
 * code snippets that the base class embeds: one locates the blocks node under the definition, and
 * one builds the jump target for a popup.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.MicroblockOrderHelper;
import com.callazo.green.core.main.Core;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

    public final class CMnetLogicPageBuilder_lvl5 extends LogicPageBuilder_lvl5
    {
        private final static CJTrace trace = new CJTrace(CMnetLogicPageBuilder_lvl5.class);

        public CMnetLogicPageBuilder_lvl5(){}

        public CMnetLogicPageBuilder_lvl5(EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper)
        {
            super(defBuilder, mbOrderHelper);
        }

        @Override
        protected String getMicroblockPath(String microBlockName)
        {
            // Prefixes the name with a fixed relative path, so "PID1" becomes
            // "legacy_fb/ospace/PID1".
            return "legacy_fb/ospace/" + microBlockName;
        }

        @Override
        protected File verifyImageFile(CoreNode imageNode, String equipmentName) throws InvalidGCPNodeException
        {
            try{
                 File imageFile = getImageFile(equipmentName);

                 // Deleting first makes the exists() check below reflect only the new render,
                 // never a stale image left from an earlier build.
                 if (imageFile.exists()) imageFile.delete();
                 // always rebuild the image
                 buildLogicPageGraphic(imageFile);


                 // The converter returned without creating the file, so the node is rejected with
                 // a message naming the equipment file path.
                 if (!imageFile.exists())
                 {
                     String pathToEquipment = Core.getSystemDirectory().getCanonicalPath() + File.separator + EquipmentDefinitionBuilder.getEquipmentFilePath(equipmentName);
                     String msg = "Error: image file \"" + imageFile + "\" does not exist either alone or in \"" + pathToEquipment + "\". ";
                     trace.error(msg);
                     throw new CJMissingImageFileException(msg);
                 }

                 return imageFile;
            } catch (IOException ioex) {
                 throw new InvalidGCPNodeException(ioex.getMessage());
            }
        }

        /**
         * Draws the logic image for the current equipment's .equipment file and processes it for
         * printing, passing black's RGB value. It then writes the result to imageFile.
         */
        private void buildLogicPageGraphic(File imageFile)
            throws InvalidGCPNodeException
        {
            LogicPageGraphicConverter logicPageGraphicConverter = new LogicPageGraphicConverter();
            BufferedImage logicImage = logicPageGraphicConverter.drawLogicImage(equipmentName + ".equipment");
            BufferedImage transparentImage = processImageForPrintability(imageFile.getName(), logicImage, Color.black.getRGB());
            logicPageGraphicConverter.saveImageAsFile(transparentImage, imageFile);
        }

        @Override
        String getFindBlocksCode()
        {
            // Yields a statement that walks this.location through ~definition, the logic-info
            // child and blocks; it ends with a semicolon.
            return "this.location.getChild(\"~definition\")" +
                       ".getChild(\"" +  RefName.LOGIC_INFO + "\")" +
                       ".getChild(\"blocks\");";
        }

        @Override
        String getJumpLocationCode()
        {
            // The text holds a comma and a quoted literal, so it forms two comma-separated
            // expressions: the legacy_fb/ospace child named by refName, and "logic-popup-set".
            return "location." +
                        "getChild(\"legacy_fb\")." +
                        "getChild(\"ospace\")." +
                        "getChild(refName)" +
                        ", \"logic-popup-set\"";
        }

    }
