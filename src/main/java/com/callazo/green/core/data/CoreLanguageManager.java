package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.utility.SystemDateTimeHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoreLanguageManager extends LanguageManager
    {
        private static final String ACTIVE_LOCALES_PATH = "$cfg/activelocales";
        private static CoreLanguageManager singleton = new CoreLanguageManager();

        public static CoreLanguageManager getCoreLanguageManager()
            {
                return singleton;
            }

        private final List<LangInfo> activeLanguages = new ArrayList<>();
        private final List<LangInfo> unmodActiveLangs = Collections.unmodifiableList(activeLanguages);

        public static DateFormat getSystemDateFormat()
            {
                return SystemDateTimeHelper.getSystemDateFormat();
            }

        /**
         * Initializes the LanguageManager from the active locales in the $cfg tree.
         */
        public void init()
            {
                try (CoreDataSession session = CoreDataSession.open())
                    {
                        // Sorted order matters: the first child becomes the system language in
                        // setSystemLang.
                        List<CoreNode> langNodes = session.getRoot().evalToNode(ACTIVE_LOCALES_PATH).getSortedChildren();
                        for (CoreNode lang : langNodes)
                            {
                                String langExt = lang.getValueString();
                                String encoding = lang.getChild("encoding").getValueString();
                                // init appends without clearing, so calling it twice without
                                // uninit duplicates entries; reinit clears first.
                                activeLanguages.add(new LangInfo(langExt, encoding));
                                NodeAttribute.createLanguageAttributes(langExt);
                            }
                    }
                catch (Exception e)
                    {
                        // Missing active locales: fall back to English below.
                    }
                // English attributes are always created, even when English is not active, so
                // English stays usable as the fallback system language.
                LangInfo englishLangInfo = getActiveLangInfo(ENGLISH_LANG_INFO.getLangExt());
                if (englishLangInfo == null)
                    {
                        NodeAttribute.createLanguageAttributes(ENGLISH_LANG_INFO.getLangExt());
                    }
                setSystemLang();
            }

        /**
         * Clears internal data structures used by this LanguageManager.
         */
        void uninit()
            {
                activeLanguages.clear();
                synchronized (this)
                    {
                        systemLangInfo = ENGLISH_LANG_INFO;
                        sysLangResource = null;
                        otherLangResources.clear();
                    }
                NodeAttribute.removeLanguageAttributes();
            }

        /**
         * Re-initializes the active languages from the $cfg tree and drops the cached language resources.
         */
        public void reinit()
            {
                try (CoreDataSession session = CoreDataSession.open())
                    {
                        List<CoreNode> langNodes = session.getRoot().evalToNode(ACTIVE_LOCALES_PATH).getSortedChildren();
                        // Clearing happens only after the path has been evaluated, so if that
                        // lookup throws, the previous list is kept.
                        activeLanguages.clear();
                        for (CoreNode lang : langNodes)
                            {
                                String langExt = lang.getValueString();
                                String encoding = lang.getChild("encoding").getValueString();
                                activeLanguages.add(new LangInfo(langExt, encoding));
                                NodeAttribute.createLanguageAttributes(langExt);
                            }
                    }
                catch (Exception e)
                    {
                        // Keep the current state if the active locales cannot be read.
                    }
                LangInfo englishLangInfo = getActiveLangInfo(ENGLISH_LANG_INFO.getLangExt());
                if (englishLangInfo == null)
                    {
                    	NodeAttribute.createLanguageAttributes(ENGLISH_LANG_INFO.getLangExt());
                    }
                setSystemLang();
                // Cached resources are dropped after the system language is chosen again, since
                // the language set or order may have changed.
                synchronized (this)
                    {
                        sysLangResource = null;
                        otherLangResources.clear();
                    }
            }

        /**
         * Activates the given language.
         * This adds the given entry to the cfg nodes under $cfg/activelocales and also adds the newly activated
         * language to the internal activeLanguages list.
         *
         * @param entry The entry representing the language.
         * @throws Exception If internal errors occur.
         */
        public void activateLanguage(LangInfo entry) throws Exception
            {
                if (isActiveLanguage(entry.getLangExt()))
                    {
                        // already active.
                        return;
                    }
                // Nodes are created and the in-memory list is updated before commit; if commit
                // throws, activeLanguages already holds the entry.
                try (CoreDataSession session = CoreDataSession.open(1))
                    {
                        CoreNode localeRoot = session.getExpectedNode(ACTIVE_LOCALES_PATH);
                        CoreNode newLocaleNode = localeRoot.createNewChild(entry.getLangExt());
                        // The node value holds the extension that init and reinit read back as
                        // langExt.
                        newLocaleNode.setValueString(entry.getLangExt());
                        newLocaleNode.getExpectedChild("encoding").setValueString(entry.getEncoding());
                        NodeAttribute.createLanguageAttributes(entry.getLangExt());
                        // Appended at the end, so activating a language never changes the system
                        // language.
                        activeLanguages.add(entry);
                        session.commit();
                    }
            }

        /**
         * Deactivates the given language.
         * This removes the entry for the given language from the cfg nodes under $cfg/activelocales and also removes
         * the language from the internal activeLanguages list.
         *
         * @param langExt The language extension (e.g, en, ch, de, or fr) representing the language to deactivate.
         * @throws Exception If internal errors occur.
         */
        public void deactivateLanguage(String langExt) throws Exception
            {
                LangInfo oldEntry = getActiveLangInfo(langExt);
                if (oldEntry == null)
                    {
                        // not active.
                        return;
                    }
                try (CoreDataSession session = CoreDataSession.open(1))
                    {
                        CoreNode localeRoot = session.getExpectedNode(ACTIVE_LOCALES_PATH);
                        // The node is looked up by langExt as given, without lower-casing, unlike
                        // setSystemLocale.
                        CoreNode oldLocaleNode = localeRoot.getChild(langExt);
                        oldLocaleNode.delete();
                        // Deactivating the current system language does not change systemLangInfo
                        // here; only a later reinit or init picks a new one.
                        activeLanguages.remove(oldEntry);
                        session.commit();
                    }
            }

        @Override
        public LangInfo findLangInfo(String langExt)
            {
            	// Active entries are searched first, so a language activated beyond the superclass
            	// list is still found.
            	LangInfo info = getActiveLangInfo(langExt);
            	if (info != null) return info;
            	return super.findLangInfo(langExt);
            }

        private LangInfo getActiveLangInfo(String langExt)
            {
                for (LangInfo entry : activeLanguages)
                    {
                        // Matching is exact and case-sensitive; a null langExt throws
                        // NullPointerException.
                        if (langExt.equals(entry.getLangExt()))
                            {
                                return entry;
                            }
                    }
                return null;
            }

        private void setSystemLang()
            {
                // An empty list happens when the active locales cannot be read or none are
                // configured.
                if (activeLanguages.size() == 0)
                    {
                        // No active languages: default to English.
                        systemLangInfo = ENGLISH_LANG_INFO;
                    }
                else
                    {
                        systemLangInfo = activeLanguages.get(0);
                    }
                // The date format follows the system language's locale, with MEDIUM date and time
                // styles.
                systemDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, systemLangInfo.getLangLocale());
            }

        public boolean isActiveLanguage(String langExt)
            {
                return getActiveLangInfo(langExt) != null;
            }

        /**
         * Returns a List of all known languages.
         * This extends the list of available languages from the superclass by also including any activated
         * languages that are not among them.
         *
         * @return a List of all known languages.
         */
        @Override
        public List<LangInfo> getKnownLanguages()
            {
                List<LangInfo> knownLangs = new ArrayList<>(super.getAvailableLanguages());
                for (LangInfo langInfo : activeLanguages)
                    {
                        // Uses LangInfo.equals, so an active entry equal to an available one is
                        // not listed twice.
                        if (!knownLangs.contains(langInfo))
                            {
                                knownLangs.add(langInfo);
                            }
                    }

                return knownLangs;
            }

        public List<LangInfo> getActiveLanguages()
            {
                // Read-only live view: callers see later activations and deactivations but cannot
                // modify the list.
                return unmodActiveLangs;
            }

        /**
         * Sets the system locale.
         *
         * @param newLangExt The new system locale
         * @throws CJException If newLangExt is not an active locale or internal errors occur.
         */
        public void setSystemLocale(String newLangExt) throws CJException
            {
                LangInfo newSystemLangInfo = getActiveLangInfo(newLangExt);
                if (newSystemLangInfo == null)
                    {
                        throw new CJException("Cannot set system locale to a non-active language");
                    }
                // Identity comparison is enough because both values come from the same
                // activeLanguages entries.
                if (newSystemLangInfo == systemLangInfo)
                    {
                        // Nothing to do.
                        return;
                    }

                // First make the change in the $cfg database.
                try (CoreDataSession session = CoreDataSession.open(1))
                    {
                        CoreNode localesParent = session.getRoot().evalToNode(ACTIVE_LOCALES_PATH);
                        // Index 0 of the sorted children is taken as the current system language,
                        // matching setSystemLang, which treats the first active entry as system;
                        // an empty $cfg/activelocales makes get(0) throw.
                        CoreNode oldSystemNode = localesParent.getSortedChildren().get(0);
                        // Child nodes are looked up by lower-cased extension, so a mixed-case
                        // newLangExt still finds the node that activateLanguage created.
                        CoreNode newSystemNode = localesParent.getChild(newLangExt.toLowerCase());
                        // Sort 0 puts the new system language first, so the next init or reinit,
                        // which reads sorted children, picks it as system language.
                        newSystemNode.setSort(0);
                        // The old first node is moved to the next free sort position after it, so
                        // no two children keep sort 0.
                        oldSystemNode.setSort(localesParent.getNextSortNumber(oldSystemNode));
                        session.commit();
                    }

                // Move the new system language to the front of the active languages.
                activeLanguages.remove(newSystemLangInfo);
                // Index 0 of activeLanguages is the system language; this keeps the in-memory
                // order in step with the $cfg sort order written above.
                activeLanguages.add(0, newSystemLangInfo);

                // Swap the cached resource of the old system language with that of the new one.
                synchronized (this)
                    {
                        otherLangResources.put(systemLangInfo.getLangLocale(), sysLangResource);
                        systemLangInfo = newSystemLangInfo;
                        // Takes the new language's cached resource out of the other-language map, if any;
                        // a null result leaves sysLangResource empty.
                        sysLangResource = otherLangResources.remove(systemLangInfo.getLangLocale());
                    }

                // Update the system date format
                systemDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, systemLangInfo.getLangLocale());
            }

        private CoreLanguageManager()
            {
                // Registers itself with the base class; this runs once, when the static singleton
                // is built.
                LanguageManager.setLanguageManager(this);
            }
    }
