package com.callazo.green.gcp.executor.datatypes;

import com.callazo.green.gcp.executor.microblocks.MbBAVPx1;

import java.lang.reflect.Field;

/**
 * Resolves path expressions to public fields by reflection; field names must be lowercase because
 * every lookup lowercases the name.
 */
public class GQLAccessibleBase implements GQLAccessible
{
	/**
	 * While true, any failed lookup yields an accessor that reads "<unhandled>" and ignores writes
	 * instead of throwing.
	 */
	static final boolean ignoreBadExpressionsForDebuggingExpediency = true;

	/**
	 * Binds one reflected field to its owning instance; a null field and null object together mark
	 * an unresolved expression.
	 */
	private class MyGQLAccessor implements GQLAccessor
	{
		private Field field;
		private Object object;

		MyGQLAccessor(Field field, Object object)
		{
			this.field = field;
			this.object = object;
		}

		@Override
		public String get() throws Exception
		{
			// note: never sure where null object fits in. 
			// Needed it for MathBlocks since
			// couldn't do the 'set' version so needed
			// to make sure 'get' returned something.
			if (field == null && object == null)
			{
				// Placeholder for an expression that could not be resolved, so callers always get
				// a string back.
				return "<unhandled>";
			}
			
			// A reference field holding null throws NullPointerException here; primitives are
			// boxed first and never null.
			return field.get(object).toString();
		}

		@Override
		public void set(String value) throws Exception
		{
			if (field == null && object == null)
			{
				// Writes to an unresolved expression are silently dropped.
				return;
			}
			
			// Dispatch is by type name, so primitives compare against "float", "int" and so on,
			// not wrapper classes. Unparsable text throws NumberFormatException from the parse
			// call.
			String fieldClassName = field.getType().getName();
			if (fieldClassName.equals("java.lang.String"))
			{
				field.set(object, value);
			}
			else if (fieldClassName.equals("float"))
			{
				field.setFloat(object, Float.parseFloat(value));
			}
			else if (fieldClassName.equals("int"))
			{
				field.setInt(object, Integer.parseInt(value));
			}
			else if (fieldClassName.equals("short"))
			{
				field.setShort(object, Short.parseShort(value));
			}
			else if (fieldClassName.equals("byte"))
			{
				field.setByte(object, Byte.parseByte(value));
			}
			else if (fieldClassName.equals("boolean"))
			{
				// Boolean.valueOf treats anything other than "true", ignoring case, as false, so
				// bad input never throws here.
				field.setBoolean(object, Boolean.valueOf(value));
			}
			else if (fieldClassName.equals("int"))
			{
				field.setInt(object, Integer.parseInt(value));
			}
			else if (fieldClassName.equals("char"))
			{
				// Only the first character is stored; an empty string throws
				// StringIndexOutOfBoundsException.
				field.setChar(object, value.charAt(0));
			}
			else
			{
				// TODO long and double
				throw new Exception("internal error: unsupported variable class name " + fieldClassName);
			}
		}
	}

	@Override
	public void evalAndSet(String expression, String value) throws Exception
	{
		GQLAccessor accessor = getGQLAccessor(expression);
		accessor.set(value);
	}

	@Override
	public String eval(String expression) throws Exception
	{
		GQLAccessor accessor = getGQLAccessor(expression);
		return accessor.get();
	}

	@Override
	public GQLAccessor getGQLAccessor(String expression) throws Exception
	{
		try {
			// '/' is checked before '.', so in "a.b/c" the first segment is "a.b", and getField
			// then fails on that name.
			if (expression.indexOf('/') != -1)
			{
				// there is slash such as "output2/value"
				// or "analog[12]/present_value"
				String childName = expression.substring(0, expression.indexOf('/'));
				// canonicalize
				childName = childName.toLowerCase();
				String subExpression = expression.substring(expression.indexOf('/') + 1);
				
				// An empty child name, as in "/x", throws StringIndexOutOfBoundsException here,
				// which the catch below absorbs.
				if (childName.charAt(0) == '~')
				{
					// if the first character of the child name is a tilde
					// '~', this indicates the the next part is a calculated
					// name. thus format is "~calculatedname:grandchildexpression"
					// convert calculated name to an "array specifier"
					// aka '[n]'
					// calculated names must follow the convention
					// of "~x:" where x is the index.
					//   this will work:
					//     analog1/output~0:value
					//   this will not:
					//     analog1/output~xy:value
					//
					childName = "_" + childName.substring(1);
				}

				// getField only sees public fields, including inherited ones, so private state can
				// never be addressed.
				Field field = getClass().getField(childName);
				if (!GQLAccessibleBase.class.isAssignableFrom(field.getType()))
				{
					throw new Exception("child for " + childName + " is not GQL accessible");
				}
				
				Object childObject = field.get(this);
				if (childObject == null)
				{
					throw new Exception("internal error: found null child for " + expression);
				}
				
				// Recursion handles each path segment in turn, e.g. "a/b.c" resolves a, then b,
				// then c.
				return ((GQLAccessible)childObject).getGQLAccessor(subExpression);
			}
			else if (expression.indexOf('.') != -1)
			{
				// there is a period such as "os.present_value"
				String childName = expression.substring(0, expression.indexOf('.'));
				String subExpression = expression.substring(expression.indexOf('.') + 1);
				
				Field field = getClass().getField(childName.toLowerCase());
				if (!GQLAccessibleBase.class.isAssignableFrom(field.getType()))
				{
					throw new Exception("child for " + childName + " is not GQL accessible");
				}
				
				Object childObject = field.get(this);
				if (childObject == null)
				{
					throw new Exception("internal error: found null child for " + expression);
				}
				
				return ((GQLAccessible)childObject).getGQLAccessor(subExpression);
			}
			else
			{
                // Alias: for this block type the name "Relinquish_Default" maps to the
                // locked_value field, and only with that exact casing.
                if (this instanceof MbBAVPx1)
                {
                    if (expression.equals("Relinquish_Default"))
                    {
                        expression = "locked_value";
                    }
                }


				Field field = getClass().getField(expression.toLowerCase());
				
				if (GQLAccessibleBase.class.isAssignableFrom(field.getType()))
				{
					// if this is a child GQL accessible, then we'll
					// assume that we implicitly want the 'value'
					// of that object
					Object childObject = field.get(this);
					if (childObject == null)
					{
						throw new Exception("internal error: found null child for " + expression);
					}

					// A bare name that refers to a nested accessible object resolves to that
					// object's "value" field.
					return ((GQLAccessible)childObject).getGQLAccessor("value");
				}
				return new MyGQLAccessor(field, this);
			}
		}
		catch (Exception e)
		{
			// LOOK once all the blocks are added, stop ignoring
			// bad expressions and see if everything in code has associated
			// microblock. not going to bother until then since
			// we don't know where the items could be used before
			// corresponding microblock add.
			if (ignoreBadExpressionsForDebuggingExpediency)
			{
				// Absorbs every exception above, including NoSuchFieldException and null-child
				// errors.
				return new MyGQLAccessor(null, null);
			}
			throw e;
		}
	}
}
