package com.callazo.logicbuilder.foundation.favorites;

// SKELETON-L1
public class FavoriteSymbolInstance
{
}
