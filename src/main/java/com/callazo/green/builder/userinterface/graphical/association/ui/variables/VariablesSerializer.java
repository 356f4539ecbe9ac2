/*
 * Converts between a list of Variable objects and a JSON array string using the Jackson
 * ObjectMapper it is given. An empty list becomes an empty string, and a null or empty string
 * becomes an empty list, so the empty case round-trips. Mapping errors are printed and swallowed,
 * giving an empty string or an empty list instead.
 */
package com.callazo.green.builder.userinterface.graphical.association.ui.variables;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VariablesSerializer
{
    private ObjectMapper mapper;

    public VariablesSerializer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public String serializeOut(List<Variable> variables)
    {
        String variablesAsJson = "";
        if (!variables.isEmpty()) {
            // Sort variables by name before saving them out
            variables.sort(Comparator.comparing(Variable::getName));
            try {
                variablesAsJson = mapper.writeValueAsString(variables);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return variablesAsJson;
    }

    public List<Variable> serializeIn(String variablesAsJson)
    {
        if(variablesAsJson != null && !variablesAsJson.isEmpty()) {
            try {
                // Builds the List<Variable> type so Jackson creates Variable elements rather than
                // generic maps.
                CollectionType collectionType = mapper.getTypeFactory().constructCollectionType(List.class, Variable.class);
                return mapper.readValue(variablesAsJson, collectionType);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return new ArrayList<>();
    }
}
