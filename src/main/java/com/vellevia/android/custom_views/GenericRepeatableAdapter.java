/*
 * An abstract class that declares no fields or methods.
 */
package com.vellevia.android.custom_views;

public abstract class GenericRepeatableAdapter
{
}
