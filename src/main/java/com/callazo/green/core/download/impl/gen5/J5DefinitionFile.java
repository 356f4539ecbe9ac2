/*
 * Holds one definition file: its node, its name and its path. After construction, named
 * ReferencedRequest objects can be added to it. The requests are kept in a LinkedHashMap, so they
 * come back in the order their names were first added.
 */
package com.callazo.green.core.download.impl.gen5;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.impl.gen5.request.ReferencedRequest;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class J5DefinitionFile {
    private final CoreNode definitionNode;
    private final String name;
    private final Path filePath;

    private final Map<String,ReferencedRequest> optimizedCommunicationDefinitions;

    public J5DefinitionFile(CoreNode definitionNode, String name, Path filePath) {
        this.definitionNode = definitionNode;
        this.name = name;
        this.filePath = filePath;
        this.optimizedCommunicationDefinitions = new LinkedHashMap<>();
    }

    public CoreNode getDefinitionNode() {
        return definitionNode;
    }

    public String getName() {
        return name;
    }

    public Path getFilePath() {
        return filePath;
    }

    /**
     * Only the last path element is returned, so a path such as "defs/pump.json" gives
     * "pump.json". The composer uses this as the deployed file name.
     */
    public String getFileName() {
        return filePath.getFileName().toString();
    }

    /**
     * Adding a request under a name that already exists replaces the request but keeps the name's
     * original position in the iteration order.
     */
    public void addOptimizedCommunicationDefinition(String name, ReferencedRequest request){
        optimizedCommunicationDefinitions.put(name, request);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, ReferencedRequest> getOptimizedCommunicationDefinitions() {
        return optimizedCommunicationDefinitions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class comparison, so a subclass instance can compare equal
        // to this class.
        if (!(o instanceof J5DefinitionFile)) return false;
        J5DefinitionFile that = (J5DefinitionFile) o;
        return Objects.equals(getDefinitionNode(), that.getDefinitionNode()) && Objects.equals(getName(), that.getName())
                && Objects.equals(getFilePath(), that.getFilePath())
                && Objects.equals(optimizedCommunicationDefinitions, that.optimizedCommunicationDefinitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDefinitionNode(), getName(), getFilePath(), optimizedCommunicationDefinitions);
    }

    @Override
    public String toString() {
        return "J5DefinitionFile{" +
                "definitionNode=" + definitionNode +
                ", name='" + name + '\'' +
                ", filePath=" + filePath +
                ", optimizedCommunicationDefinitions=" + optimizedCommunicationDefinitions.size() +
                '}';
    }
}
