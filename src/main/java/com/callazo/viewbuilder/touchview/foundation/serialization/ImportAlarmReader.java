/*
 * Imports alarm definitions from a control-program zip into a touch view. importAlarms opens the
 * file, requires an alarms-info.json entry, reads it as UTF-8 text and has Jackson bind it to a
 * list of AlarmBean records. createTouchViewAlarms then turns each bean into a TouchViewAlarm,
 * stores its description as a new value in every language, and hands the full list to the view. A
 * missing entry and any IOException during reading or parsing both surface as
 * TouchViewIOException.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.viewbuilder.touchview.foundation.serialization.support.JacksonUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ZipUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAlarm;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class ImportAlarmReader {

    private ZipUtilityFactory zipUtilityFactory;


    protected ObjectMapper objectMapper;

    @Autowired
    public ImportAlarmReader(JacksonUtilityFactory jacksonUtilityFactory, ZipUtilityFactory zipUtilityFactory) {

        // Only the configured mapper is kept; the Jackson factory itself is not stored.
        objectMapper = jacksonUtilityFactory.createObjectMapper();
        this.zipUtilityFactory = zipUtilityFactory;
    }

    public void importAlarms(File cpFile, TouchViewAdapter touchView) throws Exception {
        // try-with-resources closes the zip even when the entry is missing or parsing fails.
        try (ZipFile cpZipFile = zipUtilityFactory.openZipFile(cpFile)) {
            ZipEntry alarmsInfoEntry = cpZipFile.getEntry("alarms-info.json");
            if (alarmsInfoEntry == null) {
                throw new TouchViewIOException("Control program does not contain alarms information!");
            }
            // The entry stream is closed inside convert, where the BufferedReader wraps it.
            InputStream inputStream = zipUtilityFactory.createInputStreamFromZipEntry(cpZipFile, alarmsInfoEntry);
            // convert joins the lines without separators, which JSON tolerates because line breaks
            // there are only whitespace between tokens.
            String jsonResultData = convert(inputStream);
            // The shared type reference keeps the element type List<AlarmBean>, which erasure
            // would otherwise lose, so each element is bound as an AlarmBean and not as a map.
            ObjectReader reader = objectMapper.reader(AlarmListTypeReference.INSTANCE);
            List<AlarmBean> alarms = reader.readValue(jsonResultData);
            createTouchViewAlarms(touchView, alarms);
        } catch (IOException e) {
            throw new TouchViewIOException("Error reading alarms from control program.", e);
        }
    }

    private void createTouchViewAlarms(TouchViewAdapter touchView, List<AlarmBean> alarms) {
        List<TouchViewAlarm> touchViewAlarms = new ArrayList<>();
        for(AlarmBean alarmBean : alarms) {
            TouchViewAlarm touchViewAlarm = new TouchViewAlarm();
            touchViewAlarm.setAlarmId(alarmBean.getAlarmId());
            // isCritical arrives as text; parseBoolean gives true for "true" or "TRUE" and false
            // for null, "yes" or anything else.
            touchViewAlarm.setUseHorn(Boolean.parseBoolean(alarmBean.getIsCritical()));
            // The alarm stores the returned key, not the description text, so the description can
            // be looked up per language.
            LanguageValueKey valueKey = touchView.addNewValueToAllLanguages(alarmBean.getDescription());
            touchViewAlarm.setLanguageValueKey(valueKey);
            touchViewAlarms.add(touchViewAlarm);
        }
        // An empty JSON array still leads to this call, with an empty list.
        touchView.setAlarms(touchViewAlarms);
    }

    private String convert(InputStream inputStream) {

        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Jackson fills this bean through its setters, so the JSON properties must be named alarmId,
     * description and isCritical.
     */
    public static class AlarmBean {
        String alarmId;
        String description;
        String isCritical;

        public String getAlarmId() {
            return alarmId;
        }

        public void setAlarmId(String alarmId) {
            this.alarmId = alarmId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getIsCritical() {
            return isCritical;
        }

        public void setIsCritical(String isCritical) {
            this.isCritical = isCritical;
        }
    }

    /**
     * One instance can be reused, and equals treats every instance of this class as equal.
     */
    public static class AlarmListTypeReference extends TypeReference<List<AlarmBean>> {
        public static final AlarmListTypeReference INSTANCE = new AlarmListTypeReference();

        private AlarmListTypeReference() {
        }

        @Override
        public boolean equals(Object that) {
            return that instanceof AlarmListTypeReference;
        }
    }
}
