package com.callazo.green.addonsupport.view.control.properties;

import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * A converter/serializer class responsible for converting a
 * {@link ImmutableControlStorage} instance to a JSON string.
 * <p/>
 * Resources are written as their data names.
 */
public class ControlStorageToJsonConverter
{
  /**
   * Converts a {@link ImmutableControlStorage} instance to a json string
   *
   * @param controlStorage the {@link ImmutableControlStorage} to convert
   * @return a json string representing {@code ControlStorage}
   */
  public String convertToJson(ImmutableControlStorage controlStorage) throws JSONException
  {
    StringWriter stringWriter = new StringWriter();
    JSONWriter jsonWriter = new JSONWriter(stringWriter);

    jsonWriter.object();
    // The visitor writes straight into the open object, so the visit must stay between object()
    // and endObject().
    controlStorage.visitProperties(new JsonPropertyVisitor(jsonWriter));
    jsonWriter.endObject();

    return stringWriter.toString();
  }

  private class JsonPropertyVisitor implements PropertyVisitor
  {
    private JSONWriter jsonWriter;

    public JsonPropertyVisitor(JSONWriter jsonWriter)
    {
      this.jsonWriter = jsonWriter;
    }

    @Override
    public void visitProperty(String propertyID, String value)
    {
      try
      {
        jsonWriter.key(propertyID).value(value);
      }
      catch (JSONException e)
      {
        // PropertyVisitor methods cannot throw checked exceptions, so JSON errors such as a
        // duplicate or null key are rethrown unchecked.
        throw new RuntimeException(e);
      }
    }

    /**
     * Resource grouping needs no JSON structure; resources are written as flat keys beside regular
     * properties.
     */
    @Override
    public void beginVisitingResources()
    {

    }

    @Override
    public void endVisitingResources()
    {

    }

    @Override
    public void visitResource(String propertyID, String dataName, byte[] data)
    {
      try
      {
        // Only the data name is emitted, never the bytes, so the JSON holds a name in place of
        // each resource's content.
        jsonWriter.key(propertyID).value(dataName);
      }
      catch (JSONException e)
      {
        throw new RuntimeException(e);
      }
    }
  }
}
