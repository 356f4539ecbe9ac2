package com.callazo.thirdparty.foundation.properties;

// SKELETON-L1
public interface InternationalizedEnumerationChoice
{
}
