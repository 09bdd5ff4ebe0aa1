package com.meldelix.sdk.economy.core;

import java.lang.reflect.Field;

/**
 * 
 * Helpers for setting declared fields of an object through reflection.
 * 
 */
class ReflectionUtils
{
	/**
	 * 
	 * Get an accessible field with the given name in the given instance.
	 * 
	 * @param instance
	 * @param name
	 * 
	 * @return {@link Field}
	 * 
	 * @throws NoSuchFieldException
	 */
	private static Field getAccessibleField(final Object instance, final String name)
	    			 throws NoSuchFieldException
	{
		// getDeclaredField searches only the runtime class itself. A field declared in a
		// superclass, or any lookup on a subclass instance, throws NoSuchFieldException.
		final Field field = instance.getClass().getDeclaredField(name);
		
		// Needed so private and final fields can be written. Session relies on this to assign its
		// final fields while deserializing.
		field.setAccessible(true);
		
		return field;
	}

	/**
	 * 
	 * Make the field with the given name accessible and then set the field's
	 * values within the provided java object to the value given.
	 * 
	 * @param instance
	 * @param name
	 * @param value
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void setIntField(final Object instance, final String name, final int value)
	    			 throws NoSuchFieldException, IllegalAccessException
	{
		final Field field = getAccessibleField(instance, name);
		
		// Throws IllegalArgumentException if the field's type cannot accept an int value.
		field.setInt(instance, value);
	}
	
	/**
	 * 
	 * Make the field with the given name accessible and then set the field's
	 * values within the provided java object to the value given.
	 * 
	 * @param instance
	 * @param name
	 * @param value
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void setLongField(final Object instance, final String name, final long value)
	    			 throws NoSuchFieldException, IllegalAccessException
	{
		final Field field = getAccessibleField(instance, name);
		
		// Throws IllegalArgumentException if the field's type cannot accept a long value.
		field.setLong(instance, value);
	}
	
	/**
	 * 
	 * Make the field with the given name accessible and then set the field's
	 * values within the provided java object to the value given.
	 * 
	 * @param instance
	 * @param name
	 * @param value
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void setObjectField(final Object instance, final String name, final Object value)
	    			 throws NoSuchFieldException, IllegalAccessException
	{
		final Field field = getAccessibleField(instance, name);
		
		// The value must be assignable to the field's type, otherwise IllegalArgumentException is
		// thrown.
		field.set(instance, value);
	}
	
}
