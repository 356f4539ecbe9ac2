/*
 * Adapts one native save to the callbacks that the compiled serializer expects during the compile
 * step. It collects compile errors in its base class and replays them onto the native save's
 * interaction through reportCompileErrors. It answers value-set, language and override queries
 * from the control program and the owning NativeCompiledSerializer. The downloadSignature field is
 * the one piece of state passed back: postProcessDom fills it and addDownloadSignature reads it.
 */
package com.callazo.logicbuilder.foundation.serialize.nativecompiledformat;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;

class CompileNativeSerializeInteraction extends BasicSerializeErrorInteraction implements SerializeErrorInteraction,
                                                                                          CompiledSerializer.BaselineInteraction
{
  private NativeCompiledSerializer nativeCompiledSerializer;
  private ControlProgram controlProgram;
  /**
   * Null until InternalCompiledSerializer.postProcessDom stores the signature computed from the
   * compiled document. After that, NativeCompiledSerializer.addDownloadSignature reads it to write
   * the signature entry.
   */
  public Integer downloadSignature;

  CompileNativeSerializeInteraction(NativeCompiledSerializer nativeCompiledSerializer, ControlProgram controlProgram, NativeSerializer.NativeOutSerializerInteraction inter)
  {
    // Errors are worded using the language info of the native save that created this interaction.
    super(inter.getLanguageInfo());
    this.nativeCompiledSerializer = nativeCompiledSerializer;
    this.controlProgram = controlProgram;
  }

  /**
   * Forwards each collected error, in order, to the native interaction so that the user sees the
   * compile errors next to the save errors.
   */
  public void reportCompileErrors(NativeSerializer.NativeOutSerializerInteraction interactionToReportTo)
  {
    for (ErrorHolder errorHolder : getErrors())
      interactionToReportTo.reportSerializationError(errorHolder);
  }

  public ValueSetIdentifier getDefaultValueSetIdentifier()
  {
    return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
  }

  public List<ValueSetIdentifier> getValueSetIdentifiersToCompile()
  {
    return controlProgram.getValueSetLord().getValueSetIdentifiers();
  }

  public LanguageInfo getLanguageInfo(Locale locale)
  {
    // Builds a new LanguageInfo on every call from the serializer's resource lookup and its font
    // relation for the given locale.
    return new LanguageInfo(nativeCompiledSerializer.getResourceLookup(), nativeCompiledSerializer.getLanguageFontRelations().getLanguageFontRelation(locale));
  }

  public void notifySerializationComplete(ControlProgram controlProgram)
  {

  }

  public void cannotCompileErrorsExist(ErrorList errorList)
  {

  }

  public boolean overrideCompileErrors(EquipmentClassification equipClasses)
  {
    // The equipment classes are ignored; whether errors are overridden depends only on the control
    // program's flag.
    return controlProgram.areZNRulesOverriden();
  }

  public boolean saveSource()
  {
    // Always false: the compiled part keeps no source copy of its own.
    return false;
  }

  public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler)
  {
  }

  public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator)
  {

  }
}
