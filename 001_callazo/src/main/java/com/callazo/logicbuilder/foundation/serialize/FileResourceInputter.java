package com.callazo.logicbuilder.foundation.serialize;

// SKELETON-L1
public class FileResourceInputter
{
}
